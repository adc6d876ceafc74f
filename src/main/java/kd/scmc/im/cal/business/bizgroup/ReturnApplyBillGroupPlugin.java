/*
 * Builds business-group records that link blue sales-out entries (im_saloutbill) to red sales-out
 * entries through return-apply entries (sm_returnapply). createGroupRecord starts either from red
 * bills, tracing back through return applies to blue bills, or from blue bills, tracing forward
 * through return applies to red bills. Either way it ends up with three datasets that createRecord
 * joins by entry id. createRecord then groups the joined rows by blue entry id into im_bgrecord
 * objects, adding each entry id only once per call. The records are returned unsaved, each filed
 * under the setting id from getSettingId.
 */
package kd.scmc.im.cal.business.bizgroup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

public class ReturnApplyBillGroupPlugin implements IInvGroupBillExpand {

	/**
	 * Red-bill columns; billentry.srcbillentity has no alias and is read under that name in
	 * getReturnApplyBillByDownRedBill, while the aliased source ids drive the lookups and joins.
	 */
	public static final String DEST_SELECT = "id as dest_bizbillid,"
			+ "billentry.id as dest_bizentryid,"
			+ "billno as dest_billno,"
			+ "bookdate as dest_bookdate,"
			+ "biztime as dest_bizdate,"
			+ "billentry.material.masterid as dest_material,"
			+ "billentry.outowner as dest_owner,"
			+ "billentry.baseqty as dest_baseqty,"
			+ "ischargeoffed as dest_ischargeoffed,"
			+ "billentry.srcbillid as saloutsrcbillid,"
			+ "billentry.srcbillentryid as saloutsrcbillentryid,"
			+ "billentry.srcbillentity";
	
	/**
	 * Blue-bill columns; the src_ aliases match the names createRecord reads from the joined rows.
	 */
	public static final String SRC_SELECT = "id as src_bizbillid,"
			+ "billentry.id as src_bizentryid,"
			+ "billno as src_billno,"
			+ "bookdate as src_bookdate,"
			+ "biztime as src_bizdate,"
			+ "billentry.material.masterid as src_material,"
			+ "billentry.outowner as src_owner,"
			+ "billentry.baseqty as src_baseqty,"
			+ "ischargeoffed as src_ischargeoffed";
	
	/**
	 * Return-apply columns; applybillentryid joins to red entries and applysrcbillentryid joins to
	 * blue entries.
	 */
	public static final String APPLYBILL_SELECT = "id as applybillid,"
			+ "billentry.id as applybillentryid,"
			+ "billentry.srcbillentryid as applysrcbillentryid,"
			+ "billentry.srcbillid as applysrcbillid,"
			+ "billentry.srcbillentity as  applysrcbillentity";
	
	/**
	 * Entry ids already written in the current call; cleared at the start of each
	 * createGroupRecord, so deduplication never spans calls.
	 */
	private Set<Long> hasRecordBizEntryIds;
	
	@Override
	public Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters,boolean isByDestBill) {
		//构建记录信息
		hasRecordBizEntryIds = new HashSet<>(16);
		DataSet destSalOutBill;
		DataSet returnApplyBill;
		DataSet srcSalOutBill;
		// The ids passed in are red bill ids in this branch and blue bill ids in the other;
		// findQFilters narrow only the bills found by the trace, never the starting ones.
		if(isByDestBill) {
			//红字销售出库单
			destSalOutBill = getDestSalOutBill(new QFilter[] {new QFilter("id", "in", bizBillIds)});
			//红字销售出库单--》退货申请单
			returnApplyBill = getReturnApplyBillByDownRedBill(destSalOutBill.copy());
			//退货申请单--》蓝字销售出库单
			srcSalOutBill= getSrcSalOutBillByDownApplyBill(returnApplyBill.copy(),findQFilters);
			
		}else {
			//蓝字销售出库单
			srcSalOutBill = getSrcSalOutBill(new QFilter[] {new QFilter("id", "in", bizBillIds)});
			//蓝字销售出库单--》退货申请单
			returnApplyBill = getReturnApplyBillByUpBlueBill(bizBillIds);
			//退货申请单--》红字销售出库单
			destSalOutBill = getDestSalOutBillByUpApplyBill(returnApplyBill.copy(),findQFilters);
		}
		//分组
		return createRecord(destSalOutBill,returnApplyBill,srcSalOutBill);
	}
	
	/**
	 * 退货申请单下推
	 * @param returnApplyBill 退货申请单数据集
	 * @param findQFilters 筛选work空间的动态条件
	 * @return
	 */
	private DataSet getDestSalOutBillByUpApplyBill(DataSet returnApplyBill,List<QFilter> findQFilters) {
		// The dataset passed here is a copy, so reading it through leaves the caller's dataset for
		// the joins in createRecord.
		Set<Long> returnApplyIds = new HashSet<>(16);
		for(Row row:returnApplyBill) {
			returnApplyIds.add(row.getLong("applybillid"));
		}
		
		List<QFilter> filters = new ArrayList<>(4);
		// Only red entries whose source entity is sm_returnapply and whose source bill is one of
		// the found applies are selected.
		filters.add(new QFilter("billentry.srcbillentity","=","sm_returnapply"));
		filters.add(new QFilter("billentry.srcbillid","in",returnApplyIds));
		if(findQFilters != null  && !findQFilters.isEmpty()) {
			filters.addAll(findQFilters);
		}
		return getDestSalOutBill(filters.toArray(new QFilter[0]));
	}
	
	/**
	 * 蓝字销售出库单上推退货申请单
	 * @param salOutBillids 蓝字销售出库单ids
	 * @return
	 */
	private DataSet getReturnApplyBillByUpBlueBill(Set<Long> salOutBillids) {
		// No findQFilters apply here; they reach only the red-bill query in
		// getDestSalOutBillByUpApplyBill.
		QFilter filter = new QFilter("billentry.srcbillid","in",salOutBillids);
		filter.and("billentry.srcbillentity","=","im_saloutbill");
		return getReturnApplyBill(filter);
	}

	
	/**
	 * 构建记录信息
	 * @param destSalOutBill 红字销售出库单单
	 * @param returnApplyBill 退货申请单数据集
	 * @param srcSalOutBill 蓝字销售出库单
	 * @return
	 */
	private Set<DynamicObject> createRecord(DataSet destSalOutBill, DataSet returnApplyBill, DataSet srcSalOutBill) {
		Map<String,DynamicObject> map = new HashMap<>(16);
		// Inner join of red entries to apply entries on the red entry's source entry id; red
		// entries without a matching apply entry drop out.
		DataSet dataSet = destSalOutBill.join(returnApplyBill, JoinType.INNER).on("saloutsrcbillentryid", "applybillentryid")
		.select(destSalOutBill.getRowMeta().getFieldNames(),returnApplyBill.getRowMeta().getFieldNames()).finish();
		
		// Second inner join to blue entries on the apply entry's source entry id, so only complete
		// blue-apply-red chains produce rows.
		dataSet = dataSet.join(srcSalOutBill, JoinType.INNER).on("applysrcbillentryid", "src_bizentryid")
				.select(dataSet.getRowMeta().getFieldNames(),srcSalOutBill.getRowMeta().getFieldNames()).finish();

		for(Row row:dataSet) {
            // 目标获取字段
            Long dest_bizbillid = row.getLong("dest_bizbillid");
            Long dest_bizentryid = row.getLong("dest_bizentryid");
            String dest_billno = row.getString("dest_billno");
            Date dest_bookdate = row.getDate("dest_bookdate");
            Date dest_bizdate = row.getDate("dest_bizdate");
            Long dest_material = row.getLong("dest_material");
            Long dest_owner = row.getLong("dest_owner");
            BigDecimal dest_baseqty = row.getBigDecimal("dest_baseqty");
            // Neither side reads islastentry from the data: both entries get false and the fixed
            // form id im_saloutbill.
            boolean dest_islastentry = false;
            boolean dest_ischargeoffed = row.getBoolean("dest_ischargeoffed");
            String dest_formid = "im_saloutbill";
            // 来源获取字段
            Long src_bizbillid = row.getLong("src_bizbillid");
            Long src_bizentryid = row.getLong("src_bizentryid");
            String src_billno = row.getString("src_billno");
            Date src_bookdate = row.getDate("src_bookdate");
            Date src_bizdate = row.getDate("src_bizdate");
            Long src_material = row.getLong("src_material");
            Long src_owner = row.getLong("src_owner");
            BigDecimal src_baseqty = row.getBigDecimal("src_baseqty");
            boolean src_islastentry = false;
            boolean src_ischargeoffed = row.getBoolean("src_ischargeoffed");
            String src_formid = "im_saloutbill";

            // 组织分组标志
            String groupValue = src_bizentryid+"#";
            DynamicObject groupRecord = map.get(groupValue);
            //创建分组记录单据
            if(groupRecord==null){
                groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
                groupRecord.set("bgsetting", getSettingId());
                groupRecord.set("groupvalue", groupValue);
                groupRecord.set("createtime", TimeServiceHelper.now());
                groupRecord.set("updatetime", TimeServiceHelper.now());
                map.put(groupValue,groupRecord);
            }

            //新增記錄分录
            DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");
            //来源单据分录
            addRecordEntry(src_bizbillid,src_bizentryid,src_billno,src_bookdate,src_bizdate,src_material,src_owner,src_baseqty,src_islastentry,src_ischargeoffed,src_formid,entryentity,"0");
            //目标单据分录
            addRecordEntry(dest_bizbillid,dest_bizentryid,dest_billno,dest_bookdate,dest_bizdate,dest_material,dest_owner,dest_baseqty,dest_islastentry,dest_ischargeoffed,dest_formid,entryentity, "1");
        }
		
		// One record per distinct blue entry id; nothing is saved here.
		return new HashSet<>(map.values());
	}
	
	/**
	 * 组织分录
	 * @param bizbillid 关联业务单据id
	 * @param bizentryid 关联业务单据分录id
	 * @param billno 关联业务单据编号
	 * @param bookdate 记账日
	 * @param bizdate 业务日期
	 * @param material 物料id
	 * @param owner 货主
	 * @param baseqty 基本数量
	 * @param islastentry 最后一条业务分组记录是否已发赤字
	 * @param ischargeoffed 	完全冲减标记
	 * @param formid 业务场景
	 * @param entryentity
	 */
	private void addRecordEntry(Long bizbillid,Long bizentryid,String billno,Date bookdate,Date bizdate,Long material,
			Long owner,BigDecimal baseqty, boolean islastentry, boolean ischargeoffed,String formid,DynamicObjectCollection entryentity,String type) {
		// Keyed by entry id alone: the blue entry of a group is written only on its first row, and
		// a red entry reached through more than one chain is written once.
		if (!hasRecordBizEntryIds.add(bizentryid)) {
			return;
		}
		
        DynamicObject entry = entryentity.addNew();
        //类型：0 来源，1 目标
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
        //是否失效
        entry.set("isdel", Boolean.FALSE);
    }
	
	/**
	 * 蓝字销售出库单下推
	 * @param returnApplyBill 退货申请单数据集
	 * @param findQFilters 筛选work空间的动态条件
	 * @return
	 */
	private DataSet getSrcSalOutBillByDownApplyBill(DataSet returnApplyBill, List<QFilter> findQFilters) {
		Set<Long> srcBillIds = new HashSet<>(16);
		for(Row row:returnApplyBill) {
			String entity = row.getString("applysrcbillentity");
			// Apply entries whose source is not a sales-out bill add no blue bill id.
			if("im_saloutbill".equals(entity)) {
				srcBillIds.add(row.getLong("applysrcbillid"));
			}
		}
		
		QFilter filter = new QFilter("id","in",srcBillIds);
		List<QFilter> allFilter = new ArrayList<>(4);
		allFilter.add(filter);
		if(findQFilters != null && !findQFilters.isEmpty()) {
			allFilter.addAll(findQFilters);
		}
		
		return getSrcSalOutBill(allFilter.toArray(new QFilter[0]));
	}
	
	private DataSet getSrcSalOutBill(QFilter[] allFilter) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill", SRC_SELECT, allFilter, null);
	}

	/**
	 * 红字销售出库单上推
	 * @param destSalOutBill 红字销售出库单单
	 * @return
	 */
	private DataSet getReturnApplyBillByDownRedBill(DataSet destSalOutBill) {
		Set<Long> returnApplyIds = new HashSet<>(16);
		for(Row row:destSalOutBill) {
			// Only red entries whose source entity is sm_returnapply add an apply id; other
			// entries are ignored here.
			String entity = row.getString("billentry.srcbillentity");
			if("sm_returnapply".equals(entity)) {
				returnApplyIds.add(row.getLong("saloutsrcbillid"));
			}
		}
		
		QFilter filter = new QFilter("id","in",returnApplyIds);
		
		return getReturnApplyBill(filter);
	}
	
	/**
	 * 查询退货申请单
	 * @param filter
	 * @return
	 */
	private DataSet getReturnApplyBill(QFilter filter) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "sm_returnapply",APPLYBILL_SELECT , filter.toArray(), null);
	}

	/**
	 * 查询红字蓝字销售出库单
	 * 
	 * @param filters
	 * @return
	 */
	private DataSet getDestSalOutBill(QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill", DEST_SELECT, filters, null);
	}
	
	@Override
	public Long getSettingId() {
		// Fixed setting id written as bgsetting on every record this plugin creates.
		return 1701657031800350720L;
	}

}
