// Stand-in for the host platform (kd.bos): saves into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
	private static final AtomicLong NEXT_ID = new AtomicLong(100001L);
	/** The size of each save call, in order, as the host's operation log would show it. */
	public static final List<Integer> BATCHES = new ArrayList<>();

	/** Gives an id to every object and entry row that has none, and replaces a stored object of the same id. */
	public static DynamicObject[] save(DynamicObject[] objects) {
		BATCHES.add(objects.length);
		for (DynamicObject obj : objects) {
			giveIds(obj);
			BusinessDataServiceHelper.store(obj.getEntityName()).put(obj.getPkValue(), obj);
		}
		return objects;
	}

	private static void giveIds(DynamicObject obj) {
		if (obj.getPkValue() == null) {
			obj.set("id", NEXT_ID.getAndIncrement());
		}
		for (Object value : new ArrayList<>(obj.getValues().values())) {
			if (value instanceof DynamicObjectCollection) {
				((DynamicObjectCollection) value).forEach(SaveServiceHelper::giveIds);
			}
		}
	}
}
