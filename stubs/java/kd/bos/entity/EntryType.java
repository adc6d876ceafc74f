// Stand-in for the host platform (kd.bos): the type of an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {

	public EntryType(String name, String displayName, IDataEntityType parent) {
		super(name, displayName, parent);
	}
}
