// Stand-in for the host platform (kd.bos): metadata read from <entity>.json on the classpath, plainest form:
// {"caption": ..., "fields": {key: {"caption": ..., "type": "text|localetext|boolean|decimal|date|ref|combo|entry",
// "items": {value: name} for a combo, "fields": {...} for an entry}}}
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

	public static MainEntityType getDataEntityType(String entityName) {
		return CACHE.computeIfAbsent(entityName, EntityMetadataCache::read);
	}

	@SuppressWarnings("unchecked")
	private static MainEntityType read(String entityName) {
		try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/" + entityName + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("No metadata for " + entityName);
			}
			Map<String, Object> meta = new ObjectMapper().readValue(in, Map.class);
			MainEntityType type = new MainEntityType(entityName, (String) meta.get("caption"));
			fill(type, (Map<String, Map<String, Object>>) meta.get("fields"));
			return type;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void fill(EntityType type, Map<String, Map<String, Object>> fields) {
		fields.forEach((key, field) -> {
			String caption = (String) field.get("caption");
			String kind = (String) field.getOrDefault("type", "text");
			if ("entry".equals(kind)) {
				EntryType entry = type instanceof EntryType ? new SubEntryType(key, caption, type)
						: new EntryType(key, caption, type);
				fill(entry, (Map<String, Map<String, Object>>) field.get("fields"));
				type.getProperties().put(key, new EntryProp(key, type, entry));
			} else if ("combo".equals(kind)) {
				List<ValueMapItem> items = new ArrayList<>();
				((Map<String, String>) field.get("items")).forEach((value, name) -> items.add(new ValueMapItem(value, name)));
				type.getProperties().put(key, new ComboProp(key, caption, type, items));
			} else {
				type.getProperties().put(key, new FieldProp(key, caption, kind, type));
			}
		});
	}
}
