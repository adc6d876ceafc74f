// Stand-in for the host platform (kd.bos): the data model of a form (a class here, an interface in the host).
// It holds one object of the form's metadata and a current row per entry.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IDataModel {
	private final MainEntityType entityType;
	private final AbstractBillPlugIn plugin;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private DynamicObject dataEntity;
	private boolean dataChanged;
	private boolean init;

	public IDataModel(MainEntityType entityType, AbstractBillPlugIn plugin) {
		this.entityType = entityType;
		this.plugin = plugin;
		this.dataEntity = new DynamicObject(entityType.getName());
	}

	/** Loads the stored object of this id. */
	public void load(Object pk) {
		dataEntity = BusinessDataServiceHelper.store(entityType.getName()).get(pk);
		currentRows.clear();
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public IDataEntityProperty getProperty(String key) {
		return entityType.findProperty(key);
	}

	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	public Object getValue(String key) {
		return getValue(key, currentRow(key));
	}

	/** An unset boolean reads false. */
	public Object getValue(String key, int row) {
		Object value = holder(key, row).get(key);
		return value == null && "boolean".equals(((FieldProp) getProperty(key)).getType()) ? Boolean.FALSE : value;
	}

	/** Without a row the value goes to the entry's current row. A change marks the data changed. */
	public void setValue(String key, Object value) {
		setValue(key, value, currentRow(key));
	}

	public void setValue(String key, Object value, int row) {
		FieldProp prop = (FieldProp) getProperty(key);
		if (value instanceof String && "localetext".equals(prop.getType())) {
			value = new OrmLocaleValue((String) value);
		}
		Object old = getValue(key, row);
		holder(key, row).set(key, value);
		if (!Objects.equals(String.valueOf(old), String.valueOf(value))) {
			dataChanged = true;
			if (!init) {
				plugin.propertyChanged(new PropertyChangedArgs(prop));
			}
		}
	}

	public boolean getDataChanged() {
		return dataChanged;
	}

	public void setDataChanged(boolean dataChanged) {
		this.dataChanged = dataChanged;
	}

	public void beginInit() {
		init = true;
	}

	public void endInit() {
		init = false;
	}

	private String entryOf(String key) {
		IDataEntityType parent = getProperty(key).getParent();
		return parent instanceof EntryType ? parent.getName() : null;
	}

	private int currentRow(String key) {
		String entry = entryOf(key);
		return entry == null ? -1 : getEntryCurrentRowIndex(entry);
	}

	private DynamicObject holder(String key, int row) {
		String entry = entryOf(key);
		return entry == null ? dataEntity : getEntryEntity(entry).get(row);
	}
}
