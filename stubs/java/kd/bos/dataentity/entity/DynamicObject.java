// Stand-in for the host platform (kd.bos): a schemaless data object holding its values by name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * This object is built from an entity name alone, and set stores any name without a check. The
	 * platform's DynamicObject is built from its entity type instead.
	 */
	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	/** A dotted name walks through referenced objects; a reference held as its bare id answers "x.id". */
	public Object get(String name) {
		if (values.containsKey(name) || !name.contains(".")) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		Object ref = values.get(name.substring(0, dot));
		String rest = name.substring(dot + 1);
		if (ref instanceof DynamicObject) {
			return ((DynamicObject) ref).get(rest);
		}
		return "id".equals(rest) ? ref : null;
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null ? 0L : new BigDecimal(value.toString()).longValue();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
	}

	public Object getPkValue() {
		return values.get("id");
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
