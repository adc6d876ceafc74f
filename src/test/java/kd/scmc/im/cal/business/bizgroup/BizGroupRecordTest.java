/*
 * Tests how blue sales outbound bills, return applications and red outbound bills are grouped into
 * im_bgrecord records. The fixture saves chains in which return applications cite blue entries and
 * red bills cite application entries. The tests run ReturnApplyBillGroupPlugin from either end
 * with a filter that narrows only the other end. They also drive BizGroupRecordHolder directly
 * with DataSet rows, and check re-saving, save batch sizes and the completion rule. Records are
 * compared as group value mapped to a list of type:billno entries, where type 0 is a source row
 * and type 1 a target row.
 */
package kd.scmc.im.cal.business.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

class BizGroupRecordTest {

	private final IInvGroupBillExpand plugin = new ReturnApplyBillGroupPlugin();
	private DynamicObject b1, b2, b3, r1, r2, r3, r4;

	/** Blue B1 (two entries), B2, B3; returns A1 (B1e0, B2e0), A2 (B3e0), A3 (no source); red R1 (two entries on A1e0), R2, R3, R4 (on A3). */
	@BeforeEach
	void bills() {
		// The shared store and the recorded save batches are emptied, so each test sees only the
		// bills saved below and only its own batches.
		BusinessDataServiceHelper.STORE.clear();
		SaveServiceHelper.BATCHES.clear();
		b1 = save(bill("im_saloutbill", "B1", entry(10, null, 0), entry(6, null, 0)));
		b2 = save(bill("im_saloutbill", "B2", entry(8, null, 0)));
		b3 = save(bill("im_saloutbill", "B3", entry(3, null, 0)));
		// Return applications are saved after the blue bills they cite and before the red bills
		// that cite them, because entry() reads entry ids from bills already saved.
		DynamicObject a1 = save(bill("sm_returnapply", "A1", entry(5, b1, 0), entry(8, b2, 0)));
		DynamicObject a2 = save(bill("sm_returnapply", "A2", entry(3, b3, 0)));
		// A3's entry has no source, so the chain from R4 has no blue bill at its end.
		DynamicObject a3 = save(bill("sm_returnapply", "A3", entry(1, null, 0)));
		// Both R1 rows cite A1 entry 0, which cites B1 entry 0. They land in one group, which is
		// why 1:R1 appears twice in the expected values.
		r1 = save(bill("im_saloutbill", "R1", entry(-2, a1, 0), entry(-3, a1, 0)));
		r2 = save(bill("im_saloutbill", "R2", entry(-8, a1, 1)));
		r3 = save(bill("im_saloutbill", "R3", entry(-3, a2, 0)));
		r4 = save(bill("im_saloutbill", "R4", entry(-1, a3, 0)));
	}

	@Test
	void groupsFromRedBillsNarrowingTheBlueBillsOnly() {
		Set<DynamicObject> records = plugin.createGroupRecord(ids(r1, r2, r3, r4),
				List.of(new QFilter("billno", "in", List.of("B1", "B3"))), true);
		// Groups are keyed by the blue entry id plus #. B1e0 collects R1's two rows and B3e0
		// collects R3. The filter keeps only B1 and B3 at the blue end, and the red start set is
		// not narrowed, so B2's group (via R2) does not appear.
		assertEquals(Map.of(entryId(b1, 0) + "#", "0:B1,1:R1,1:R1", entryId(b3, 0) + "#", "0:B3,1:R3"), byGroup(records));
		for (DynamicObject record : records) {
			assertEquals(plugin.getSettingId(), record.get("bgsetting"));
		}
	}

	@Test
	void groupsFromBlueBillsNarrowingTheRedBillsOnly() {
		Set<DynamicObject> records = plugin.createGroupRecord(ids(b1, b2, b3),
				List.of(new QFilter("billno", "in", List.of("R1", "R2"))), false);
		// From the blue side, the filter keeps only R1 and R2 at the red end. B3 is reached only
		// through R3, so it forms no group. B1 entry 1 is cited by no application, so it forms
		// none either.
		assertEquals(Map.of(entryId(b1, 0) + "#", "0:B1,1:R1,1:R1", entryId(b2, 0) + "#", "0:B2,1:R2"), byGroup(records));
	}

	@Test
	void holderGroupsRowsByRelationFieldsOncePerSettingAndEntry() {
		// Source-side and target-side columns use src_ and dest_ prefixes. The two trailing rel_
		// columns are the relation fields the holder groups by.
		String[] names = { "src_bizbillid", "src_bizentryid", "src_billno", "src_bookdate", "src_bizdate", "src_material",
				"src_owner", "src_baseqty", "src_islastentry", "src_ischargeoffed", "src_formid", "dest_bizbillid",
				"dest_bizentryid", "dest_billno", "dest_bookdate", "dest_bizdate", "dest_material", "dest_owner",
				"dest_baseqty", "dest_islastentry", "dest_ischargeoffed", "dest_formid", "rel_a", "rel_b" };
		List<Object[]> rows = new ArrayList<>();
		// Rows 1 and 2 share source S1 and relation values x and y, so they make one group that
		// holds S1 once with targets T1 and T2. Row 3 makes group x#z.
		rows.add(row(1L, 11L, "S1", 2L, 21L, "T1", "x", "y"));
		rows.add(row(1L, 11L, "S1", 3L, 31L, "T2", "x", "y"));
		rows.add(row(4L, 41L, "S4", 5L, 51L, "T5", "x", "z"));
		BizGroupRecordHolder holder = new BizGroupRecordHolder();
		holder.setRelfields(new String[] { "rel_a", "rel_b" });
		// The same rows are added under settings 7 and 8. The expected map shows a separate record
		// for each setting, with each source entry stored once per record although two rows carry
		// it.
		for (long setting : new long[] { 7L, 8L }) {
			holder.setBizGroupSetting(setting);
			for (Row row : new DataSet(names, rows)) {
				holder.addGroupRecord(row);
			}
		}
		holder.saveRecord();
		Map<String, String> groups = new TreeMap<>();
		for (DynamicObject record : BusinessDataServiceHelper.store("im_bgrecord").values()) {
			groups.put(record.get("bgsetting") + "/" + record.get("groupvalue"), entries(record));
		}
		// The group value joins the relation values with #: x and y become x#y.
		assertEquals(Map.of("7/x#y", "0:S1,1:T1,1:T2", "7/x#z", "0:S4,1:T5", "8/x#y", "0:S1,1:T1,1:T2", "8/x#z",
				"0:S4,1:T5"), groups);
		// Bill ids from both sides of every added row (1 to 5) are reported as having a record.
		assertEquals(Set.of(1L, 2L, 3L, 4L, 5L), holder.getHasRecordBizBillIds());
	}

	@Test
	void holderSavesPluginRecordsUnderTheHeldSetting() {
		// Starting from R2 alone reaches B2 entry 0 (8) through A1 entry 1. R2's -8 counts as 8
		// and covers it, so the record is complete.
		group(plugin.createGroupRecord(ids(r2), null, true));
		DynamicObject stored = BusinessDataServiceHelper.store("im_bgrecord").values().iterator().next();
		assertEquals(plugin.getSettingId(), stored.getLong("bgsetting.id"));
		assertEquals("0:B2,1:R2", entries(stored));
		assertEquals(true, stored.get("iscompleted"));
	}

	@Test
	void savingAgainAppendsOnlyMissingEntries() {
		// Only R1 is kept at the red end, so the B1e0 record holds B1 and R1's two rows: 2 + 3 of
		// 10.
		group(plugin.createGroupRecord(ids(b1), List.of(new QFilter("billno", "=", "R1")), false));
		DynamicObject stored = BusinessDataServiceHelper.store("im_bgrecord").values().iterator().next();
		// Entry 2 is R1's second row (3). At 5 of 10, with no flags, the record was already
		// incomplete.
		stored.getDynamicObjectCollection("entryentity").get(2).set("isdel", true);
		assertEquals(false, stored.get("iscompleted"));
		// B1e0 and R1e0 are stored, R1e1 is stored but deleted, a new red entry comes
		DynamicObject r5 = save(bill("im_saloutbill", "R5", entry(-5, BusinessDataServiceHelper.store("sm_returnapply").values().iterator().next(), 0)));
		SaveServiceHelper.BATCHES.clear();
		// Regrouping R1 and R5 adds R1's deleted row again, plus R5, to the one existing record,
		// so it goes from three entries to five. The live quantities 2 + 3 + 5 = 10 cover B1's 10,
		// so the record becomes complete. That one record is saved in a single batch of 1.
		group(plugin.createGroupRecord(ids(r1, r5), null, true));
		assertEquals(1, BusinessDataServiceHelper.store("im_bgrecord").size());
		assertEquals("0:B1,1:R1,1:R1,1:R1,1:R5", entries(stored));
		assertEquals(true, stored.get("iscompleted"));
		assertEquals(List.of(1), SaveServiceHelper.BATCHES);
		SaveServiceHelper.BATCHES.clear();
		// A second identical run finds every entry stored and live, so nothing is saved and no
		// batch is recorded.
		group(plugin.createGroupRecord(ids(r1, r5), null, true));
		assertEquals(List.of(), SaveServiceHelper.BATCHES);
	}

	@Test
	void savesInBatchesOfTheParameterSize() {
		// The bizgroup_save_size row in cal_dbparam sets the save batch size to 2.
		DynamicObject param = new DynamicObject("cal_dbparam");
		param.set("key", "bizgroup_save_size");
		param.set("value", "2");
		save(param);
		DynamicObject b4 = save(bill("im_saloutbill", "B4", entry(1, null, 0), entry(1, null, 0), entry(1, null, 0)));
		DynamicObject a4 = save(bill("sm_returnapply", "A4", entry(1, b4, 0), entry(1, b4, 1), entry(1, b4, 2)));
		DynamicObject r6 = save(bill("im_saloutbill", "R6", entry(-1, a4, 0), entry(-1, a4, 1), entry(-1, a4, 2)));
		SaveServiceHelper.BATCHES.clear();
		// R2, R3 and R6 lead to five records: B2e0, B3e0, and one for each of B4's three entries,
		// each reached through its own A4 and R6 row. With size 2 they are saved as 2, 2, 1.
		group(plugin.createGroupRecord(ids(r2, r3, r6), null, true));
		assertEquals(List.of(2, 2, 1), SaveServiceHelper.BATCHES);
	}

	@Test
	void completionRule() {
		assertFalse(completed(rec("0", 5, false, false)), "no target entry");
		assertFalse(completed(rec("1", -5, false, false)), "no source entry");
		// Quantities are compared as absolute values, so -4 counts as 4, which is short of 10.
		// Adding -6 in the next case brings the target to 10, which covers the source.
		assertFalse(completed(rec("0", 10, false, false), rec("1", -4, false, false)), "target short of source");
		assertTrue(completed(rec("0", 10, false, false), rec("1", -4, false, false), rec("1", -6, false, false)), "covered");
		// A last-entry or charged-off flag on any counted row, source or target, completes the
		// record whatever the quantities.
		assertTrue(completed(rec("0", 10, false, false), rec("1", -4, true, false)), "last entry");
		assertTrue(completed(rec("0", 10, false, true), rec("1", -4, false, false)), "charged off");
		DynamicObject deleted = rec("1", -6, true, false);
		deleted.set("isdel", true);
		// The -6 row is flagged isdel and skipped, and its last-entry flag with it, so only 4 of
		// 10 counts.
		assertFalse(completed(rec("0", 10, false, false), rec("1", -4, false, false), deleted), "deleted entry not counted");
	}

	/**
	 * Builds an unsaved record from the given entries and returns the flag the helper computes.
	 */
	private static boolean completed(DynamicObject... entries) {
		DynamicObject record = new DynamicObject("im_bgrecord");
		record.getDynamicObjectCollection("entryentity").addAll(List.of(entries));
		BizGroupRecordCompletedHelper.resolveGroupRecordComplted(record);
		return record.getBoolean("iscompleted");
	}

	private static DynamicObject rec(String type, int qty, boolean islastentry, boolean ischargeoffed) {
		DynamicObject entry = new DynamicObject(null);
		entry.set("type", type);
		entry.set("baseqty", BigDecimal.valueOf(qty));
		entry.set("islastentry", islastentry);
		entry.set("ischargeoffed", ischargeoffed);
		return entry;
	}

	private void group(Set<DynamicObject> records) {
		BizGroupRecordHolder holder = new BizGroupRecordHolder();
		holder.setBizGroupSetting(plugin.getSettingId());
		holder.addGroupRecord(records);
		holder.saveRecord();
	}

	/**
	 * Builds one DataSet row in the column order of names. For the source: bill, entry and number,
	 * two null dates, material 1, owner 1, qty 1, both flags false and form im_saloutbill. The
	 * target follows in the same layout, then the two relation values.
	 */
	private static Object[] row(long srcBill, long srcEntry, String srcNo, long destBill, long destEntry, String destNo,
			String relA, String relB) {
		return new Object[] { srcBill, srcEntry, srcNo, null, null, 1L, 1L, BigDecimal.ONE, false, false, "im_saloutbill",
				destBill, destEntry, destNo, null, null, 1L, 1L, BigDecimal.ONE, false, false, "im_saloutbill", relA, relB };
	}

	/**
	 * A map keyed by group value lets the assertions compare records whatever the set's iteration
	 * order.
	 */
	private static Map<String, String> byGroup(Set<DynamicObject> records) {
		Map<String, String> groups = new TreeMap<>();
		for (DynamicObject record : records) {
			groups.put(record.getString("groupvalue"), entries(record));
		}
		return groups;
	}

	/**
	 * Lists the entries in stored order as type:billno, so repeated rows such as 1:R1,1:R1 stay
	 * visible.
	 */
	private static String entries(DynamicObject record) {
		List<String> entries = new ArrayList<>();
		for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
			entries.add(entry.get("type") + ":" + entry.get("billno"));
		}
		return String.join(",", entries);
	}

	private static Set<Long> ids(DynamicObject... bills) {
		Set<Long> ids = new java.util.HashSet<>();
		for (DynamicObject bill : bills) {
			ids.add(bill.getLong("id"));
		}
		return ids;
	}

	private static long entryId(DynamicObject bill, int index) {
		return bill.getDynamicObjectCollection("billentry").get(index).getLong("id");
	}

	private static DynamicObject save(DynamicObject obj) {
		return SaveServiceHelper.save(new DynamicObject[] { obj })[0];
	}

	private static DynamicObject bill(String entity, String billno, DynamicObject... entries) {
		DynamicObject bill = new DynamicObject(entity);
		bill.set("billno", billno);
		bill.getDynamicObjectCollection("billentry").addAll(List.of(entries));
		return bill;
	}

	/** An entry of qty whose source is entry srcIndex of srcBill (a sales outbound bill or a return application). */
	private static DynamicObject entry(int qty, DynamicObject srcBill, int srcIndex) {
		DynamicObject entry = new DynamicObject(null);
		entry.set("baseqty", BigDecimal.valueOf(qty));
		entry.set("ischargeoffed", false);
		if (srcBill != null) {
			// The source entity is read from the saved bill, so the same helper links to outbound
			// bills and return applications alike.
			entry.set("srcbillentity", srcBill.getEntityName());
			entry.set("srcbillid", srcBill.get("id"));
			entry.set("srcbillentryid", entryId(srcBill, srcIndex));
		}
		return entry;
	}
}
