// Stand-in for the host platform (kd.bos): the data layer, one in-memory store of objects by entity name.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	/** Entity name -> id -> stored object. */
	public static final Map<String, Map<Object, DynamicObject>> STORE = new LinkedHashMap<>();

	public static Map<Object, DynamicObject> store(String entityName) {
		return STORE.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(entityName);
	}

	/** Gives the whole stored objects whose header meets the filters. */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return store(entityName).values().stream()
				.filter(obj -> filters == null || Arrays.stream(filters).allMatch(f -> f.test(obj::get)))
				.toArray(DynamicObject[]::new);
	}
}
