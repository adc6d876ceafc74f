/*
 * Collects business-group records (im_bgrecord objects), each keyed by a setting id and a group
 * value, and writes them to the database in batches. Callers first set the setting id and the
 * relation fields, then feed rows or prebuilt records through the addGroupRecord overloads, which
 * store records in groupRecordMap and skip entry ids already held. saveRecord then loads stored
 * records with matching keys and appends only unseen entry ids to them. It recomputes completion
 * for each record it writes and saves changed stored records before brand-new ones. All state
 * lives in the instance, so each holder serves one save run.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 分组维度公共方法
 */
public class BizGroupRecordHolder {

	/**
	 * Columns loaded for stored records in initExistGroupRecord; bgsetting.id and groupvalue build
	 * the settingId#groupValue lookup key, and isdel decides which entry ids count as present.
	 */
	public static final String GROUPRCORD_SELECTFIELD = "bgsetting.id,groupvalue,iscompleted,createtime,updatetime,type,bizbillid,bizentryid,billno,bookdate,bizdate,material.id,owner.id,baseqty,islastentry,ischargeoffed,formid,isdel";

	/**
	 * Entry columns copied by copyEntry when a pending entry is appended to a stored record; a
	 * field missing from this list is not carried over.
	 */
	public static final String[] ENTRYFIELD = { "type", "bizbillid", "bizentryid", "billno", "bookdate", "bizdate",
			"material", "owner", "baseqty", "islastentry", "ischargeoffed", "formid" };

	// 分组记录，BizGroupSettingId->GroupValue->分组记录
	private Map<Long, Map<String, DynamicObject>> groupRecordMap = new HashMap<>(4);

	// 存储数据的使用的分组记录，Settingid#Groupvalue->分组记录
	private Map<String, DynamicObject> existGroupRecordMap = new HashMap<>(4);
	// 存储数据的使用的分组记录分录id，Settingid#Groupvalue->分录id
	private Map<String, Set<Long>> existGroupRecordBizEntryIdMap = new HashMap<>(4);

	// 分组记录明细id集合
	private Set<String> hasRecordBizEntryIds = new HashSet<>(16);
	// 分组记录单据id集合
	private Set<Long> hasRecordBizBillIds = new HashSet<>(16);

	/**
	 * Setting id that every record added through either addGroupRecord overload is filed under,
	 * and the prefix of the entry-id dedup keys, so it must be set before those calls.
	 */
	private Long bizGroupSettingId = 0L;
	/**
	 * Row column names read in this order to build the group value; changing the order changes the
	 * keys and so which stored records match.
	 */
	private String[] relfields = new String[0];

	/**
	 * Default number of records per save call; saveRecord replaces it when the cal_dbparam key
	 * bizgroup_save_size exists.
	 */
	private int BATCHSIZE = 1000;
	/**
	 * Stored records that received new entries, filled by addEntrySetComplete and saved first.
	 */
	private List<DynamicObject> updateRecords = new ArrayList<>(16);
	/**
	 * Records with no stored counterpart, filled by addEntrySetComplete and saved after the
	 * updates.
	 */
	private List<DynamicObject> newRecords = new ArrayList<>(16);

	/**
	 * 设置分组方案
	 * 
	 * @param bizGroupSetting 分组方案
	 */
	public void setBizGroupSetting(Long bizGroupSetting) {
		this.bizGroupSettingId = bizGroupSetting;
	}

	/**
	 * 设置关联字段
	 * 
	 * @param relfields 关联字段
	 */
	public void setRelfields(String[] relfields) {
		this.relfields = relfields;
	}

	/**
	 * 返回分组记录中的单据id集合
	 * 
	 * @return
	 */
	public Set<Long> getHasRecordBizBillIds() {
		return hasRecordBizBillIds;
	}

	/**
	 * 添加分组记录
	 * 
	 * @param records
	 */
	public void addGroupRecord(Set<DynamicObject> records) {
		// Empty or null input leaves all maps untouched.
		if (records == null || records.isEmpty()) {
			return;
		}

		for (DynamicObject record : records) {
			// Each record is filed under the current setting id, not under the bgsetting value the
			// record itself holds, and replaces any record already held for the same group value.
			Map<String, DynamicObject> map = groupRecordMap.computeIfAbsent(bizGroupSettingId, k -> new HashMap<>(16));
			String groupValue = record.getString("groupvalue");
			map.put(groupValue, record);
			DynamicObjectCollection entry = record.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryRow : entry) {
				hasRecordBizBillIds.add(entryRow.getLong("bizbillid"));
			}
		}
	}

	/**
	 * 创建分组记录
	 * 
	 * @param row
	 */
	public void addGroupRecord(Row row) {
		// 目标获取字段
		Long dest_bizbillid = row.getLong("dest_bizbillid");
		Long dest_bizentryid = row.getLong("dest_bizentryid");
		String dest_billno = row.getString("dest_billno");
		Date dest_bookdate = row.getDate("dest_bookdate");
		Date dest_bizdate = row.getDate("dest_bizdate");
		Long dest_material = row.getLong("dest_material");
		Long dest_owner = row.getLong("dest_owner");
		BigDecimal dest_baseqty = row.getBigDecimal("dest_baseqty");
		boolean dest_islastentry = row.getBoolean("dest_islastentry");
		boolean dest_ischargeoffed = row.getBoolean("dest_ischargeoffed");
		String dest_formid = row.getString("dest_formid");
		// 来源获取字段
		Long src_bizbillid = row.getLong("src_bizbillid");
		Long src_bizentryid = row.getLong("src_bizentryid");
		String src_billno = row.getString("src_billno");
		Date src_bookdate = row.getDate("src_bookdate");
		Date src_bizdate = row.getDate("src_bizdate");
		Long src_material = row.getLong("src_material");
		Long src_owner = row.getLong("src_owner");
		BigDecimal src_baseqty = row.getBigDecimal("src_baseqty");
		boolean src_islastentry = row.getBoolean("src_islastentry");
		boolean src_ischargeoffed = row.getBoolean("src_ischargeoffed");
		String src_formid = row.getString("src_formid");

		// Reads one value per relation field; with relfields {"a","b"} and row values "10" and
		// "20" the joined group value becomes "10#20".
		List<String> groupValues = new ArrayList<>(16);
		for (String relfield : relfields) {
			groupValues.add(row.getString(relfield));
		}

		// 组织分组标志
		String groupValue = String.join("#", groupValues);
		Map<String, DynamicObject> map = groupRecordMap.computeIfAbsent(bizGroupSettingId, k -> new HashMap<>(16));
		// All rows with the same group value share one record, so their source and target entries
		// gather in one entry collection.
		DynamicObject groupRecord = map.get(groupValue);
		// 创建分组记录单据
		if (groupRecord == null) {
			groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
			groupRecord.set("bgsetting", bizGroupSettingId);
			groupRecord.set("groupvalue", groupValue);
			groupRecord.set("createtime", TimeServiceHelper.now());
			groupRecord.set("updatetime", TimeServiceHelper.now());
			map.put(groupValue, groupRecord);
		}

		// 新增記錄分录
		DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");
		// 来源单据分录
		addRecordEntry(src_bizbillid, src_bizentryid, src_billno, src_bookdate, src_bizdate, src_material, src_owner,
				src_baseqty, src_islastentry, src_ischargeoffed, src_formid, entryentity, "0");
		// 目标单据分录
		addRecordEntry(dest_bizbillid, dest_bizentryid, dest_billno, dest_bookdate, dest_bizdate, dest_material,
				dest_owner, dest_baseqty, dest_islastentry, dest_ischargeoffed, dest_formid, entryentity, "1");
	}

	/**
	 * 组织分录
	 * 
	 * @param type
	 * @param bizbillid
	 * @param bizentryid
	 * @param billno
	 * @param bookdate
	 * @param bizdate
	 * @param material
	 * @param owner
	 * @param baseqty
	 * @param islastentry
	 * @param ischargeoffed
	 * @param formid
	 * @param entryentity
	 */
	private void addRecordEntry(Long bizbillid, Long bizentryid, String billno, Date bookdate, Date bizdate,
			Long material, Long owner, BigDecimal baseqty, boolean islastentry, boolean ischargeoffed, String formid,
			DynamicObjectCollection entryentity, String type) {
		// Set.add returns false for a key it already holds, so with setting 5 an entry id 100 seen
		// before as "5#100" is skipped, even when it came from a different row or group.
		if (!hasRecordBizEntryIds.add(bizGroupSettingId + "#" + bizentryid)) {
			return;
		}

		// The bill id is recorded only when a new entry is actually written.
		hasRecordBizBillIds.add(bizbillid);
		DynamicObject entry = entryentity.addNew();
		// 类型：0 来源，1 目标
		entry.set("type", type);
		entry.set("bizbillid", bizbillid);
		entry.set("bizentryid", bizentryid);
		entry.set("billno", billno);
		entry.set("bookdate", bookdate);
		entry.set("bizdate", bizdate);
		entry.set("material", material);
		entry.set("owner", owner);
		entry.set("baseqty", baseqty);
		entry.set("islastentry", islastentry);
		entry.set("ischargeoffed", ischargeoffed);
		entry.set("formid", formid);
		// formid_id receives the same string as formid.
		entry.set("formid_id", formid);
		// 是否失效
		entry.set("isdel", Boolean.FALSE);
	}

	/**
	 * 保存数据库
	 */
	public void saveRecord() {
		// Without any added records there is nothing to look up or save, so the database is not
		// touched.
		if (groupRecordMap.isEmpty()) {
			return;
		}

		// Must run first: it fills the maps that addEntrySetComplete uses to decide between
		// appending to a stored record and saving a new one.
		initExistGroupRecord();
		addEntrySetComplete();// 追加分录，并且判断是否闭环

		// The stored value is parsed as an int; a value that is not an integer makes parseInt
		// throw before anything is saved.
		DynamicObject calDBParam = QueryServiceHelper.queryOne("cal_dbparam", "id,value",
				new QFilter("key", "=", "bizgroup_save_size").toArray());
		if (calDBParam != null) {
			BATCHSIZE = Integer.parseInt(calDBParam.getString("value"));
		}

		// Each list is saved in its own batches, so a stored record and a new record never share a
		// save call.
		save2DB(updateRecords);
		save2DB(newRecords);

	}

	private void save2DB(List<DynamicObject> records) {
		if (!records.isEmpty()) {
			// Guava partition splits into consecutive sublists; 2500 records with a batch size of
			// 1000 give save calls of 1000, 1000 and 500.
			Lists.partition(records, BATCHSIZE)
					.forEach(list -> SaveServiceHelper.save(list.toArray(new DynamicObject[] {})));
		}
	}

	/**
	 * 追加分录，并且判断是否闭环
	 */
	private void addEntrySetComplete() {
		// 分录
		for (Entry<Long, Map<String, DynamicObject>> mapEntry : groupRecordMap.entrySet()) {
			Long settingid = mapEntry.getKey();
			Map<String, DynamicObject> value = mapEntry.getValue();
			for (Entry<String, DynamicObject> mapEntry2 : value.entrySet()) {
				String groupvalue = mapEntry2.getKey();
				DynamicObject groupRecord = mapEntry2.getValue();

				String key = settingid + "#" + groupvalue;
				DynamicObject existRecord = existGroupRecordMap.get(key);
				// No stored record for this setting and group value: completion is computed on the
				// pending record and it is saved as new.
				if (existRecord == null) {
					BizGroupRecordCompletedHelper.resolveGroupRecordComplted(groupRecord);
					newRecords.add(groupRecord);
				} else {
					// The set is the live one from initExistGroupRecord, so adding an id also
					// blocks a second copy within the same pending record.
					Set<Long> bizentryids = existGroupRecordBizEntryIdMap.get(key);

					DynamicObjectCollection existEntry = existRecord.getDynamicObjectCollection("entryentity");
					DynamicObjectCollection entry = groupRecord.getDynamicObjectCollection("entryentity");
					boolean isAddNew = false;
					for (DynamicObject entryRow : entry) {
						Long bizentryid = entryRow.getLong("bizentryid");
						if (bizentryids.add(bizentryid)) {
							DynamicObject newEntry = existEntry.addNew();
							copyEntry(newEntry, entryRow);
							isAddNew = true;
						}
					}
					// A stored record whose pending entries were all present already gets no new
					// updatetime and is not saved.
					if(isAddNew) {
						// 更新日期
						existRecord.set("updatetime", TimeServiceHelper.now());
						// 计算闭环
						BizGroupRecordCompletedHelper.resolveGroupRecordComplted(existRecord);
						updateRecords.add(existRecord);
					}
				}
			}
		}
	}

	/**
	 * 复制分录
	 * 
	 * @param newEntry
	 * @param oldEntry
	 */
	private void copyEntry(DynamicObject newEntry, DynamicObject oldEntry) {
		for (String field : ENTRYFIELD) {
			newEntry.set(field, oldEntry.get(field));
		}
	}

	/**
	 * 批量查询已经存在的分组记录
	 */
	private void initExistGroupRecord() {
		Set<Long> setIds = new HashSet<>(16);
		Set<String> groupValues = new HashSet<>(16);
		for (Entry<Long, Map<String, DynamicObject>> mapEntry : groupRecordMap.entrySet()) {
			setIds.add(mapEntry.getKey());
			groupValues.addAll(mapEntry.getValue().keySet());
		}

		// Filtering each column by IN can also load records whose setting and group value pair was
		// never added; those only land in the lookup maps and are never matched.
		QFilter filter = new QFilter("bgsetting", "in", setIds);
		filter.and("groupvalue", "in", groupValues);
		DynamicObject[] existRecords = BusinessDataServiceHelper.load("im_bgrecord", GROUPRCORD_SELECTFIELD,
				filter.toArray());
		if (existRecords != null) {
			for (DynamicObject existRecord : existRecords) {
				Long settingid = existRecord.getLong("bgsetting.id");
				String groupvalue = existRecord.getString("groupvalue");
				String key = settingid + "#" + groupvalue;
				existGroupRecordMap.put(key, existRecord);
				DynamicObjectCollection entry = existRecord.getDynamicObjectCollection("entryentity");
				Set<Long> bizEntryids = new HashSet<>(16);
				for (DynamicObject entryRow : entry) {
					// Entries flagged isdel are left out, so the same business entry id can be
					// appended again as a fresh entry.
					boolean isdel = entryRow.getBoolean("isdel");
					if (!isdel) {
						bizEntryids.add(entryRow.getLong("bizentryid"));
					}
				}
				// 分录id
				existGroupRecordBizEntryIdMap.put(key, bizEntryids);
			}
		}
	}
}
