// Stand-in for the host platform (kd.bos): a field with its caption and type (text, localetext, boolean, ref, ...).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {
	private final String name;
	private final String displayName;
	private final String type;
	private final IDataEntityType parent;

	public FieldProp(String name, String displayName, String type, IDataEntityType parent) {
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	public String getType() {
		return type;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}
}
