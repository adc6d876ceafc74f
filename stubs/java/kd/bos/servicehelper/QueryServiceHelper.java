// Stand-in for the host platform (kd.bos): queries over the in-memory store, one row per entry row named.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DataSet dataSet = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, null);
		for (Row row : dataSet) {
			DynamicObject obj = new DynamicObject(entityName);
			for (String field : dataSet.getRowMeta().getFieldNames()) {
				obj.set(field, row.get(field));
			}
			return obj;
		}
		return null;
	}

	/** A select item is "path" or "path as alias"; a path ending at a reference gives its id. */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		// The algoKey and orderBys arguments are ignored here, so rows come in store order and
		// then entry-row order, unlike the host's query, which sorts its rows by orderBys.
		List<String> paths = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			String[] parts = item.trim().split("(?i)\\s+as\\s+");
			paths.add(parts[0].trim());
			columns.add(parts[parts.length - 1].trim());
		}
		List<String> named = new ArrayList<>(paths);
		if (filters != null) {
			for (QFilter filter : filters) {
				named.addAll(filter.getFields());
			}
		}
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject obj : BusinessDataServiceHelper.store(entityName).values()) {
			for (Map<String, DynamicObject> scope : scopes(obj, named)) {
				boolean match = true;
				for (int i = 0; filters != null && i < filters.length && match; i++) {
					match = filters[i].test(path -> value(obj, scope, path));
				}
				if (match) {
					rows.add(paths.stream().map(path -> value(obj, scope, path)).toArray());
				}
			}
		}
		return new DataSet(columns.toArray(new String[0]), rows);
	}

	/** One scope per combination of rows of the entries the paths name: entry path -> entry row. */
	private static List<Map<String, DynamicObject>> scopes(DynamicObject obj, List<String> paths) {
		Set<String> entries = new LinkedHashSet<>();
		for (String path : paths) {
			DynamicObject cur = obj;
			String prefix = "";
			for (String seg : path.split("\\.")) {
				Object value = cur.getValues().get(seg);
				prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
				if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
					entries.add(prefix);
					cur = ((DynamicObjectCollection) value).get(0);
				} else if (value instanceof DynamicObject) {
					cur = (DynamicObject) value;
				} else {
					break;
				}
			}
		}
		List<Map<String, DynamicObject>> scopes = new ArrayList<>();
		scopes.add(new LinkedHashMap<>());
		for (String entry : entries) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> scope : scopes) {
				int dot = entry.lastIndexOf('.');
				DynamicObject parent = dot < 0 ? obj : scope.get(entry.substring(0, dot));
				for (DynamicObject row : parent.getDynamicObjectCollection(entry.substring(dot + 1))) {
					Map<String, DynamicObject> copy = new LinkedHashMap<>(scope);
					copy.put(entry, row);
					next.add(copy);
				}
			}
			scopes = next;
		}
		return scopes;
	}

	private static Object value(DynamicObject obj, Map<String, DynamicObject> scope, String path) {
		DynamicObject cur = obj;
		String rest = path;
		for (Map.Entry<String, DynamicObject> entry : scope.entrySet()) {
			if (path.startsWith(entry.getKey() + ".")) {
				cur = entry.getValue();
				rest = path.substring(entry.getKey().length() + 1);
			}
		}
		Object value = cur.get(rest);
		return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
	}
}
