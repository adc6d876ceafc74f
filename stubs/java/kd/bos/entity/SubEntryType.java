// Stand-in for the host platform (kd.bos): the type of an entry inside an entry.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

	public SubEntryType(String name, String displayName, IDataEntityType parent) {
		super(name, displayName, parent);
	}
}
