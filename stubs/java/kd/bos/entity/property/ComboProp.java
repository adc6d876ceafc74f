// Stand-in for the host platform (kd.bos): a combo field and its items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private final List<ValueMapItem> comboItems;

	public ComboProp(String name, String displayName, IDataEntityType parent, List<ValueMapItem> comboItems) {
		super(name, displayName, "combo", parent);
		this.comboItems = comboItems;
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}
}
