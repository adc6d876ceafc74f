/*
 * Tests the form plugin of the im_bgsetting grouping setting by replaying host events against a
 * saved setting. The fixture builds a cross-bill setting with three group rows: red outbound with
 * a filter, return application with a 60-row filter, and a preset blue outbound. It also adds two
 * relation rows whose fieldkeyN column belongs to group row N. open() saves the setting and runs
 * the listener, load and bind events. Helpers pass operations, row deletions and dialog answers to
 * the plugin. The tests cover what is shown on open, how columns shift when group rows are
 * deleted, edit cascades, both dialogs, the business-object list filter, validation and refresh
 * after save.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizGroupSettingPluginTest {

	/**
	 * A one-row filter, baseqty < 0, which is shown as 基本数量 < 0.
	 */
	private static final String LESS_THAN_ZERO = filter(1, "<");
	private final BizGroupSettingPlugin plugin = new BizGroupSettingPlugin();
	private IFormView view;
	private IDataModel model;
	private DynamicObject setting;

	/** A cross-bill setting: group rows red outbound (filter), return application, blue outbound (preset); two relation rows. */
	@BeforeEach
	void setting() {
		BusinessDataServiceHelper.STORE.clear();
		setting = new DynamicObject("im_bgsetting");
		setting.set("grouptype", "A");
		groupRow("红字出库", "im_saloutbill", LESS_THAN_ZERO);
		// Sixty rows give a readable text long enough to be cut on open.
		groupRow("退货申请", "sm_returnapply", filter(60, ">"));
		// The preset flag makes this row refuse deletion.
		groupRow("蓝字出库", "im_saloutbill", null).set("eispreset", true);
		// Relation row 0 uses srcbillentryid on red outbound, id on the return application and
		// billno on blue outbound. Row 1 uses billno, billno and baseqty.
		relationRow("srcbillentryid", "id", "billno");
		relationRow("billno", "billno", "baseqty");
	}

	@Test
	void opensAStoredCrossBillSetting() {
		open();
		EntryGrid grid = view.getControl("relationentry");
		String[] headers = { "红字出库", "退货申请", "蓝字出库" };
		for (int i = 0; i < 5; i++) {
			// The three group rows fill relation0 to relation2 with their names and vi 63.
			// relation3 and relation4 get no header and vi 0.
			assertEquals(i < 3 ? headers[i] : null, grid.getColumnProperty("relation" + i, "header"));
			assertEquals(i < 3 ? 63 : 0, grid.getColumnProperty("relation" + i, "vi"));
		}
		assertEquals("基本数量 < 0", model.getValue("filter", 0));
		String longFilter = (String) model.getValue("filter", 1);
		// The 60-row text is cut to 503 characters, including the trailing ....
		assertEquals(503, longFilter.length());
		assertTrue(longFilter.startsWith("基本数量 > 0 且 基本数量 > 1") && longFilter.endsWith("..."));
		// Each caption comes from its group row's form: srcbillentryid in im_saloutbill sits in
		// the entry shown as 物料明细, and id on sm_returnapply is the header key 主键.
		assertEquals("物料明细.来源单据分录ID", model.getValue("fieldname0", 0));
		assertEquals("主键", model.getValue("fieldname1", 0));
		assertEquals("物料明细.基本数量", model.getValue("fieldname2", 1));
		// Filling these display values on open leaves the model unchanged.
		assertFalse(model.getDataChanged());
	}

	@Test
	void bindSetsMustInputAndRelationTypesByGroupType() {
		open();
		// For type A, filter and type are required and reltype is not. group_validate stays hidden
		// while no debugmodel parameter exists.
		assertTrue(((TextEdit) view.getControl("filter")).isMustInput());
		assertTrue(((ComboEdit) view.getControl("type")).isMustInput());
		assertFalse(((ComboEdit) view.getControl("reltype")).isMustInput());
		assertEquals(false, view.isVisible("group_validate"));
		DynamicObject debug = new DynamicObject("cal_dbparam");
		debug.set("key", "debugmodel");
		debug.set("value", "true");
		SaveServiceHelper.save(new DynamicObject[] { debug });
		// Each pair is a group type and the reltype combo values expected for it: B gives D,E and
		// C gives A,B,C. Both make reltype required.
		for (String[] type : new String[][] { { "B", "D,E" }, { "C", "A,B,C" } }) {
			setting.set("grouptype", type[0]);
			open();
			ComboEdit reltype = view.getControl("reltype");
			assertTrue(reltype.isMustInput());
			List<String> items = new ArrayList<>();
			for (ComboItem item : reltype.getComboItems()) {
				items.add(item.getValue());
			}
			assertEquals(type[1], String.join(",", items));
			// With debugmodel saved as true, group_validate is shown for both types.
			assertEquals(true, view.isVisible("group_validate"));
		}
	}

	@Test
	void deletingGroupRowsRefusesPresetRowsAndShiftsRelationColumns() {
		open();
		EntryGrid groupGrid = view.getControl("groupbillentry");
		// Rows 1 and 2 include the preset blue row, so the whole delete is refused. Row 1 alone is
		// accepted.
		groupGrid.selectRows(1, 2);
		KDBizException refused = assertThrows(KDBizException.class, () -> operate("deleteentry"));
		assertEquals("预设数据不允许删除。", refused.getMessage());
		groupGrid.selectRows(1);
		operate("deleteentry");
		// After the return-application row is removed, blue outbound moves to relation1 and
		// relation2 goes. Old column 2 moves to column 1 (billno on relation row 0, baseqty with
		// its caption on row 1), and column 2 is cleared.
		deleteGroupRows(1);
		EntryGrid grid = view.getControl("relationentry");
		assertEquals("蓝字出库", grid.getColumnProperty("relation1", "header"));
		assertEquals(0, grid.getColumnProperty("relation2", "vi"));
		assertEquals("billno", model.getValue("fieldkey1", 0));
		assertEquals("物料明细.基本数量", model.getValue("fieldname1", 1));
		assertNull(model.getValue("fieldkey2", 1));
		assertNull(model.getValue("fieldname2", 1));
	}

	@Test
	void deletingTwoGroupRowsApartShiftsEachColumnPastBoth() {
		// Row 2 is made deletable, a fourth group row is added, and fieldkey3 of relation row 0 is
		// set, so four columns hold srcbillentryid, id, billno and baseqty.
		setting.getDynamicObjectCollection("groupbillentry").get(2).set("eispreset", false);
		groupRow("退货申请二", "sm_returnapply", null);
		setting.getDynamicObjectCollection("relationentry").get(0).set("fieldkey3", "baseqty");
		open();
		((EntryGrid) view.getControl("groupbillentry")).selectRows(0, 2);
		operate("deleteentry");
		// Deleting rows 0 and 2 keeps old columns 1 (id) and 3 (baseqty). Each column shifts left
		// by the number of deleted rows before it, so they land in columns 0 and 1.
		deleteGroupRows(0, 2);
		assertEquals("id", model.getValue("fieldkey0", 0));
		assertEquals("baseqty", model.getValue("fieldkey1", 0));
		assertNull(model.getValue("fieldkey2", 0));
	}

	@Test
	void copyIsRefusedUnlessCrossBill() {
		open();
		// Copy on type A passes without an exception. On type B it is refused.
		operate("copy");
		setting.set("grouptype", "B");
		open();
		assertThrows(KDBizException.class, () -> operate("copy"));
	}

	@Test
	void editsKeepDependentFieldsInStep() {
		open();
		model.setEntryCurrentRowIndex("groupbillentry", 1);
		// Renaming group row 1 renames relation column 1's header.
		model.setValue("groupbillname", "退货");
		assertEquals("退货", ((EntryGrid) view.getControl("relationentry")).getColumnProperty("relation1", "header"));
		model.setEntryCurrentRowIndex("relationentry", 1);
		// Clearing a field key clears only its caption in that row. Other columns and rows keep
		// theirs.
		model.setValue("fieldkey0", null);
		assertNull(model.getValue("fieldname0", 1));
		assertEquals("主键", model.getValue("fieldname1", 0));
		model.setEntryCurrentRowIndex("groupbillentry", 0);
		// Changing row 0's business object clears that row's filter text and JSON, and column 0's
		// key and caption in the relation rows, while other columns keep theirs. Only
		// relationentry is refreshed.
		model.setValue("formid", entityObject("sm_returnapply"));
		assertNull(model.getValue("filter", 0));
		assertNull(model.getValue("filterjson_tag", 0));
		assertNull(model.getValue("fieldkey0", 0));
		assertNull(model.getValue("fieldname0", 0));
		assertEquals("billno", model.getValue("fieldkey1", 1));
		assertEquals(List.of("relationentry"), view.updated);
		model.setEntryCurrentRowIndex("groupbillentry", 1);
		// Emptying the filter text also clears its stored JSON.
		model.setValue("filter", "");
		assertNull(model.getValue("filterjson_tag", 1));
	}

	@Test
	void filterDialogOpensWithTheStoredFilterAndWritesItsAnswer() {
		open();
		// Clicking cfilter on row 0 opens cal_billfilter as a modal for im_saloutbill. No
		// cfilterjson_tag is stored, so no filter string is passed.
		view.click("cfilter");
		FormShowParameter shown = view.shown.get(0);
		assertEquals("cal_billfilter", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertEquals("im_saloutbill", shown.getCustomParams().get("entityNumber"));
		assertNull(shown.getCustomParams().get("billfilterstr"));
		view.click("filter");
		// Clicking filter passes the stored filterjson_tag, so the dialog starts from the current
		// filter.
		assertEquals(LESS_THAN_ZERO, view.shown.get(1).getCustomParams().get("billfilterstr"));
		String picked = filter(2, ">=");
		answer(view.shown.get(1), Map.of("filter", picked));
		assertEquals("基本数量 >= 0 且 基本数量 >= 1", model.getValue("filter", 0));
		assertEquals(picked, model.getValue("filterjson_tag", 0));
		// A null return value leaves the stored JSON as it was. An empty filter string, sent next,
		// sets both the text and the JSON to empty.
		answer(view.shown.get(1), null);
		assertEquals(picked, model.getValue("filterjson_tag", 0));
		answer(view.shown.get(1), Map.of("filter", ""));
		assertEquals("", model.getValue("filter", 0));
		assertEquals("", model.getValue("filterjson_tag", 0));
		// A row with no business object cannot open the filter dialog, and the refusal carries a
		// message.
		model.getEntryEntity("groupbillentry").get(0).set("formid", null);
		KDBizException refused = assertThrows(KDBizException.class, () -> view.click("filter"));
		assertEquals("请选择业务对象。", refused.getMessage());
	}

	@Test
	void fieldDialogOffersTheGroupRowFieldsAndWritesTheChosenField() {
		open();
		model.setEntryCurrentRowIndex("relationentry", 1);
		// The field dialog for column 1 offers the tree of sm_returnapply, group row 1's object.
		// It holds header fields id and billno and the billentry entry with its fields. The chosen
		// key and its full caption are written to relation row 1.
		view.click("fieldkey1");
		FormShowParameter shown = view.shown.get(0);
		assertEquals("cal_bd_selectfield", shown.getFormId());
		Map<?, ?> tree = SerializationUtils.fromJsonString((String) shown.getCustomParams().get("treenodes"), Map.class);
		assertEquals("sm_returnapply", tree.get("id"));
		assertEquals("[id, billno, billentry]", ids(tree));
		assertEquals("[material, baseqty, srcbillid, srcbillentryid, srcbillentity]", ids((Map<?, ?>) ((List<?>) tree.get("children")).get(2)));
		answer(shown, "baseqty");
		assertEquals("baseqty", model.getValue("fieldkey1", 1));
		assertEquals("物料明细.基本数量", model.getValue("fieldname1", 1));
	}

	@Test
	void businessObjectListOffersObjectsWithRulesButNotInitBill() {
		// Rules are saved for im_saloutbill twice, im_initbill and sm_returnapply. The F7 filter
		// accepts objects that have a rule, except im_initbill, and rejects im_purinbill, which
		// has none.
		for (String sourcebill : new String[] { "im_saloutbill", "im_initbill", "sm_returnapply", "im_saloutbill" }) {
			DynamicObject rule = new DynamicObject("cal_calbillrule");
			rule.set("sourcebill", sourcebill);
			SaveServiceHelper.save(new DynamicObject[] { rule });
		}
		open();
		QFilter filter = ((BasedataEdit) view.getControl("formid")).showF7().getListFilterParameter().getFilter();
		assertTrue(filter.test(field -> "im_saloutbill"));
		assertTrue(filter.test(field -> "sm_returnapply"));
		assertFalse(filter.test(field -> "im_initbill"));
		assertFalse(filter.test(field -> "im_purinbill"));
	}

	@Test
	void validateReportsFiltersAndRelationValuesOfEachBill() {
		// R1 gets two entries citing source entries 501 and 502. Its group row also gets a
		// cfilter, baseqty > 0, which its -3 rows fail.
		DynamicObject red = bill("im_saloutbill", "R1");
		red.getDynamicObjectCollection("billentry").get(0).set("srcbillentryid", 501L);
		red.getDynamicObjectCollection("billentry").addNew().set("srcbillentryid", 502L);
		setting.getDynamicObjectCollection("groupbillentry").get(0).set("cfilterjson_tag", filter(1, ">"));
		setting.getDynamicObjectCollection("validatebill").addNew().set("billno", "R1");
		open();
		// For each validated bill, validation writes the group row name, the filter results, and
		// one line per entry of field:value pairs. The pairs follow relation-row order and each
		// line ends in CRLF.
		operate("validate");
		assertEquals("红字出库", model.getValue("billname", 0).toString());
		// R1's rows hold -3, so baseqty < 0 passes and filterinfo stays empty, while the failed
		// baseqty > 0 is reported.
		assertNull(model.getValue("filterinfo", 0));
		assertEquals("单据“R1”不满足过滤条件：基本数量 > 0", model.getValue("cfilterinfo", 0));
		assertEquals("srcbillentryid:501;billno:R1;\r\nsrcbillentryid:502;billno:R1;\r\n", model.getValue("relinfo", 0));
		assertEquals(List.of("validatebill"), view.updated);
		model.setValue("billno", "R9", 0);
		// An unknown bill number is refused, and so is any group type other than A.
		KDBizException unknown = assertThrows(KDBizException.class, () -> operate("validate"));
		assertEquals("通过单据编号“R9”未查询到单据，请录入正确的单据编号。", unknown.getMessage());
		model.setValue("grouptype", "C");
		KDBizException other = assertThrows(KDBizException.class, () -> operate("validate"));
		assertEquals("仅支持“跨单/退回”成组类型进行验证。", other.getMessage());
	}

	@Test
	void validateSelectsHeaderEntryAndSubEntryFieldsByFullPath() {
		// test_subentrybill holds qty on billentry and lot on its subentry. Column 0 of the three
		// relation rows selects qty, billno and lot in that order.
		DynamicObject bill = bill("test_subentrybill", "T1");
		bill.getDynamicObjectCollection("billentry").get(0).set("qty", BigDecimal.TEN);
		bill.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("subentry").addNew().set("lot", "L1");
		setting.getDynamicObjectCollection("groupbillentry").get(0).set("formid", entityObject("test_subentrybill"));
		setting.getDynamicObjectCollection("groupbillentry").get(0).set("filterjson_tag", null);
		setting.getDynamicObjectCollection("relationentry").addNew().set("fieldkey0", "lot");
		setting.getDynamicObjectCollection("relationentry").get(0).set("fieldkey0", "qty");
		setting.getDynamicObjectCollection("validatebill").addNew().set("billno", "T1");
		open();
		operate("validate");
		// Header billno, entry qty and sub-entry lot are all resolved into one line per entry, in
		// relation-row order.
		assertEquals("qty:10;billno:T1;lot:L1;\r\n", model.getValue("relinfo", 0));
		model.setValue("fieldkey0", null, 1);
		// Clearing relation row 1's key drops billno from the line.
		operate("validate");
		assertEquals("qty:10;lot:L1;\r\n", model.getValue("relinfo", 0));
	}

	@Test
	void viewIsRefreshedOnlyAfterASuccessfulSave() {
		open();
		// A failed save leaves the view alone. A successful one records a single update with an
		// empty key.
		plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "save", new OperationResult(false)));
		assertEquals(List.of(), view.updated);
		plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "save", new OperationResult(true)));
		assertEquals(List.of(""), view.updated);
	}

	/** The host's part: register listeners, load the stored setting, bind. */
	private void open() {
		// The setting is saved first so that model.load finds it by primary key. Calling open()
		// again after changing setting picks up those changes.
		SaveServiceHelper.save(new DynamicObject[] { setting });
		view = new IFormView("im_bgsetting", plugin);
		model = view.getModel();
		plugin.registerListener(new EventObject(view));
		model.load(setting.getPkValue());
		plugin.afterLoadData(new EventObject(view));
		plugin.afterBindData(new EventObject(view));
	}

	private void operate(String key) {
		// Only beforeDoOperation is fired, so a refusal surfaces as the KDBizException it throws.
		plugin.beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate(key)));
	}

	/** The host's part of a delete: remove the rows, last first, then tell the plugin. */
	private void deleteGroupRows(int... rows) {
		// Rows are removed from the last index down so the earlier indices stay valid. The plugin
		// then gets the original indices.
		for (int k = rows.length - 1; k >= 0; k--) {
			model.getEntryEntity("groupbillentry").remove(rows[k]);
		}
		plugin.afterDeleteRow(new AfterDeleteRowEventArgs((EntryProp) model.getProperty("groupbillentry"), rows));
	}

	private void answer(FormShowParameter shown, Object returnData) {
		// The action id is taken from the shown form's close callback, so the answer reaches the
		// handler of the dialog the plugin opened.
		plugin.closedCallBack(new ClosedCallBackEvent(view, shown.getCloseCallBack().getActionId(), returnData));
	}

	private DynamicObject groupRow(String name, String formid, String filterJson) {
		DynamicObject row = setting.getDynamicObjectCollection("groupbillentry").addNew();
		row.set("groupbillname", new OrmLocaleValue(name));
		row.set("formid", entityObject(formid));
		row.set("filterjson_tag", filterJson);
		return row;
	}

	private void relationRow(String... fieldkeys) {
		DynamicObject row = setting.getDynamicObjectCollection("relationentry").addNew();
		for (int i = 0; i < fieldkeys.length; i++) {
			row.set("fieldkey" + i, fieldkeys[i]);
		}
	}

	private static DynamicObject bill(String entity, String billno) {
		DynamicObject bill = new DynamicObject(entity);
		bill.set("billno", billno);
		bill.getDynamicObjectCollection("billentry").addNew().set("baseqty", BigDecimal.valueOf(-3));
		return SaveServiceHelper.save(new DynamicObject[] { bill })[0];
	}

	private static DynamicObject entityObject(String number) {
		DynamicObject obj = new DynamicObject("bos_entityobject");
		obj.set("id", number);
		return obj;
	}

	/** A filter of rows "baseqty cp 0", "baseqty cp 1", ... */
	private static String filter(int rows, String cp) {
		FilterCondition condition = new FilterCondition();
		for (int i = 0; i < rows; i++) {
			// Row i compares baseqty with i, so filter(2, ">=") reads 基本数量 >= 0 且 基本数量 >= 1.
			condition.getFilterRow().add(new SimpleFilterRow("baseqty", cp, i));
		}
		return SerializationUtils.toJsonString(condition);
	}

	/**
	 * Lists the ids of a tree node's direct children, in order.
	 */
	private static String ids(Map<?, ?> node) {
		List<Object> ids = new ArrayList<>();
		for (Object child : (List<?>) node.get("children")) {
			ids.add(((Map<?, ?>) child).get("id"));
		}
		return ids.toString();
	}
}
