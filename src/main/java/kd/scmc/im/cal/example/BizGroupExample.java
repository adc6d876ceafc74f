/*
 * Runs the grouping flow from main. It saves blue sales outbound bills, a return application that
 * cites their entries, and red outbound bills that cite the application. It then has
 * ReturnApplyBillGroupPlugin build group records from the red side and again from the blue side,
 * and saves each set through BizGroupRecordHolder. It prints every stored im_bgrecord with its
 * entries. Last, it builds and saves a cross-bill im_bgsetting, opens it through
 * BizGroupSettingPlugin by replaying the load and bind events in order, and prints the relation
 * headers, filter texts, field captions and the data-changed flag.
 */
package kd.scmc.im.cal.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.im.cal.business.bizgroup.BizGroupRecordHolder;
import kd.scmc.im.cal.business.bizgroup.ReturnApplyBillGroupPlugin;
import kd.scmc.im.cal.formplugin.bizgroup.BizGroupSettingPlugin;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

/**
 * 示例：代替宿主平台保存几张单据，调用分组插件与分组方案表单插件，并打印结果
 * The start: does the host's part on the host stand-in (stubs/) and prints what comes back.
 */
public class BizGroupExample {

	public static void main(String[] args) {
		// 蓝字销售出库单
		DynamicObject blue1 = bill("im_saloutbill", "XSCK-001", entry(10, null, null, 0), entry(5, null, null, 0));
		DynamicObject blue2 = bill("im_saloutbill", "XSCK-002", entry(8, null, null, 0));
		// The blue bills are saved first so that entry() can read the ids of their entries when
		// the application rows point at them. The application is likewise saved before the red
		// bills.
		save(blue1, blue2);
		// 退货申请单
		DynamicObject apply = bill("sm_returnapply", "THSQ-001", entry(4, "im_saloutbill", blue1, 0),
				entry(8, "im_saloutbill", blue2, 0));
		save(apply);
		// 红字销售出库单
		DynamicObject red1 = bill("im_saloutbill", "XSCK-R01", entry(-4, "sm_returnapply", apply, 0));
		// R01 cites application entry 0 (4 of XSCK-001's 10) and R02 cites entry 1 (all 8 of
		// XSCK-002), so each source entry has one red bill behind it.
		DynamicObject red2 = bill("im_saloutbill", "XSCK-R02", entry(-8, "sm_returnapply", apply, 1));
		save(red1, red2);

		IInvGroupBillExpand plugin = new ReturnApplyBillGroupPlugin();
		// 从红字单据分组，再从蓝字单据分组
		group(plugin, plugin.createGroupRecord(Set.of(red1.getLong("id")), null, true));
		group(plugin, plugin.createGroupRecord(Set.of(blue1.getLong("id"), blue2.getLong("id")), null, false));
		System.out.println("== im_bgrecord ==");
		for (DynamicObject record : BusinessDataServiceHelper.store("im_bgrecord").values()) {
			System.out.println("setting " + record.get("bgsetting") + ", group " + record.get("groupvalue")
					+ ", completed " + record.get("iscompleted"));
			for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
				System.out.println("  type " + entry.get("type") + " " + entry.get("billno") + " entry "
						+ entry.get("bizentryid") + " qty " + entry.get("baseqty"));
			}
		}

		// 打开一个跨单/退回的分组方案
		FilterCondition filter = new FilterCondition();
		// A single condition, baseqty < 0, picks the negative (red) outbound rows. Below, it is
		// attached only to group row 0.
		filter.getFilterRow().add(new SimpleFilterRow("baseqty", "<", 0));
		DynamicObject setting = new DynamicObject("im_bgsetting");
		setting.set("number", "BG-001");
		// Type A is what the comment above calls cross-bill/return. The settings test shows that
		// copy and validate are refused for the other types.
		setting.set("grouptype", "A");
		DynamicObjectCollection groupBills = setting.getDynamicObjectCollection("groupbillentry");
		String[][] bills = { { "红字出库", "im_saloutbill" }, { "退货申请", "sm_returnapply" } };
		for (String[] groupBill : bills) {
			DynamicObject row = groupBills.addNew();
			row.set("groupbillname", new OrmLocaleValue(groupBill[0]));
			DynamicObject formid = new DynamicObject("bos_entityobject");
			formid.set("id", groupBill[1]);
			row.set("formid", formid);
		}
		// filterjson_tag keeps the serialized FilterCondition. On open, the form shows it as text
		// in the filter column, 基本数量 < 0 in the settings test.
		groupBills.get(0).set("filterjson_tag", SerializationUtils.toJsonString(filter));
		DynamicObject relation = setting.getDynamicObjectCollection("relationentry").addNew();
		// A relation row holds one field key per group row, by index: fieldkey0 belongs to row 0
		// (red outbound, srcbillentryid) and fieldkey1 to row 1 (return application, id). This
		// links a red entry to the application entry it cites.
		relation.set("fieldkey0", "srcbillentryid");
		relation.set("fieldkey1", "id");
		save(setting);

		// The calls below replay the host's open sequence in this order: register listeners, load
		// the saved setting by primary key, then afterLoadData and afterBindData. After that, the
		// values printed below are filled.
		BizGroupSettingPlugin settingPlugin = new BizGroupSettingPlugin();
		IFormView view = new IFormView("im_bgsetting", settingPlugin);
		settingPlugin.registerListener(new EventObject(view));
		view.getModel().load(setting.getPkValue());
		settingPlugin.afterLoadData(new EventObject(view));
		settingPlugin.afterBindData(new EventObject(view));
		System.out.println("== im_bgsetting " + setting.get("number") + " ==");
		EntryGrid grid = view.getControl("relationentry");
		// All GROUPBILLMAXCOUNT relation columns are printed. As the settings test shows, columns
		// past the last group row have no header and vi 0.
		for (int i = 0; i < BizGroupSettingPlugin.GROUPBILLMAXCOUNT; i++) {
			System.out.println("relation" + i + ": header " + grid.getColumnProperty("relation" + i, "header")
					+ ", vi " + grid.getColumnProperty("relation" + i, "vi"));
		}
		for (int i = 0; i < groupBills.size(); i++) {
			System.out.println("filter " + i + ": " + view.getModel().getValue("filter", i));
		}
		System.out.println("fieldname0: " + view.getModel().getValue("fieldname0", 0) + ", fieldname1: "
				+ view.getModel().getValue("fieldname1", 0));
		// The settings test asserts false here as well after open: filling display values does not
		// mark the model changed.
		System.out.println("data changed: " + view.getModel().getDataChanged());
	}

	/**
	 * A fresh holder bound to the plugin's setting id takes the record set and saves it, so the
	 * records are stored under that setting.
	 */
	private static void group(IInvGroupBillExpand plugin, Set<DynamicObject> records) {
		BizGroupRecordHolder holder = new BizGroupRecordHolder();
		holder.setBizGroupSetting(plugin.getSettingId());
		holder.addGroupRecord(records);
		holder.saveRecord();
	}

	private static DynamicObject bill(String entity, String billno, DynamicObject... entries) {
		DynamicObject bill = new DynamicObject(entity);
		bill.set("billno", billno);
		bill.set("bookdate", new Date());
		bill.set("biztime", new Date());
		bill.getDynamicObjectCollection("billentry").addAll(Arrays.asList(entries));
		return bill;
	}

	/**
	 * All entries share material 1001 and owner 2001. When srcBill is not null, the entry points
	 * at entry srcIndex of that bill by entity name, bill id and entry id.
	 */
	private static DynamicObject entry(int qty, String srcEntity, DynamicObject srcBill, int srcIndex) {
		DynamicObject entry = new DynamicObject(null);
		DynamicObject material = new DynamicObject("bd_material");
		material.set("id", 1001L);
		material.set("masterid", 1001L);
		entry.set("material", material);
		entry.set("outowner", 2001L);
		entry.set("baseqty", BigDecimal.valueOf(qty));
		if (srcBill != null) {
			entry.set("srcbillentity", srcEntity);
			entry.set("srcbillid", srcBill.get("id"));
			entry.set("srcbillentryid", srcBill.getDynamicObjectCollection("billentry").get(srcIndex).get("id"));
		}
		return entry;
	}

	private static void save(DynamicObject... objects) {
		SaveServiceHelper.save(objects);
	}
}
