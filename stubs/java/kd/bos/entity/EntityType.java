// Stand-in for the host platform (kd.bos): a type with its fields, in the order the metadata gives them.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityType implements IDataEntityType {
	private final String name;
	private final String displayName;
	private final IDataEntityType parent;
	private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

	public EntityType(String name, String displayName, IDataEntityType parent) {
		this.name = name;
		this.displayName = displayName;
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

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public Map<String, IDataEntityProperty> getProperties() {
		return properties;
	}
}
