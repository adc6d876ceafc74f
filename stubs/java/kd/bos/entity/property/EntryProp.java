// Stand-in for the host platform (kd.bos): the field that holds an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
	private final EntryType itemType;

	public EntryProp(String name, IDataEntityType parent, EntryType itemType) {
		super(name, itemType.getDisplayName(), "entry", parent);
		this.itemType = itemType;
	}

	public EntryType getItemType() {
		return itemType;
	}
}
