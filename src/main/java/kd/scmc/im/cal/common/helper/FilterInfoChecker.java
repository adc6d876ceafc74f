/*
 * Finds which bills of one form fail a stored filter and builds a message for each.
 * loadSyncBillsByID must run before doCheckErrorInfo, because the check loops over the bills it
 * loaded. setFilterStr supplies the FilterCondition JSON. The passing ids come from one query that
 * combines the id list with the filter's QFilter. Every loaded bill missing from that result gets
 * a message with its bill number and the filter's readable text.
 */
package kd.scmc.im.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 检查单据是否满足过滤条件
 */
public class FilterInfoChecker {

	private String formId;
	private Set<Long> billIds;
	private DynamicObject[] bills;
	private String filterStr;

	public FilterInfoChecker(String formId, Set<Long> billIds) {
		this.formId = formId;
		this.billIds = billIds;
	}

	/**
	 * 加载单据
	 */
	public void loadSyncBillsByID() {
		bills = BusinessDataServiceHelper.load(formId, "id,billno", new QFilter("id", "in", billIds).toArray());
	}

	/**
	 * 设置过滤条件（FilterCondition 的 JSON）
	 */
	public void setFilterStr(String filterStr) {
		this.filterStr = filterStr;
	}

	/**
	 * 返回不满足过滤条件的单据：单据id->错误信息；都满足时为空
	 */
	public Map<Long, String> doCheckErrorInfo() {
		Map<Long, String> errorInfo = new HashMap<>(4);
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
		// A filter that is null or has no rows fails no bill, so the map comes back empty.
		if (filterCondition == null || filterCondition.getFilterRow().isEmpty()) {
			return errorInfo;
		}
		FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(formId), filterCondition);
		// 满足过滤条件的单据：任一分录行满足即可
		Set<Long> passIds = new HashSet<>(16);
		// A bill passes if any of its entry rows matches, because the query returns one id per
		// matching row and the ids are collected into a set.
		QFilter[] filters = { new QFilter("id", "in", billIds), filterBuilder.getQFilter() };
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), formId, "id", filters, null)) {
			for (Row row : dataSet) {
				passIds.add(row.getLong("id"));
			}
		}
		// Element 1 of the script pair is the readable text that goes into each message.
		String desc = filterBuilder.buildFilterScript()[1];
		for (DynamicObject bill : bills) {
			if (!passIds.contains(bill.getLong("id"))) {
				String msg = ResManager.loadKDString("单据“%1$s”不满足过滤条件：%2$s", "FilterInfoChecker_0", "scmc-im-cal", new Object[0]);
				errorInfo.put(bill.getLong("id"), String.format(msg, bill.getString("billno"), desc));
			}
		}
		return errorInfo;
	}
}
