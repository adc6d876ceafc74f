// Stand-in for the host platform (kd.bos): the rows of an entry.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(null);
		add(row);
		return row;
	}
}
