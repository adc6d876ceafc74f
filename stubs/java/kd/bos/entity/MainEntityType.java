// Stand-in for the host platform (kd.bos): the type of a whole bill.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	public MainEntityType(String name, String displayName) {
		super(name, displayName, null);
	}

	public IDataEntityProperty getPrimaryKey() {
		return getProperties().get("id");
	}

	/** Finds a field by name on the header or in any entry. */
	public IDataEntityProperty findProperty(String name) {
		return find(this, name);
	}

	private static IDataEntityProperty find(EntityType type, String name) {
		IDataEntityProperty prop = type.getProperties().get(name);
		for (IDataEntityProperty p : type.getProperties().values()) {
			if (prop == null && p instanceof EntryProp) {
				prop = find(((EntryProp) p).getItemType(), name);
			}
		}
		return prop;
	}
}
