/*
 * Reports whether calculation debug mode is on by reading the debugmodel row of cal_dbparam. A
 * missing row, or any value other than true (case ignored), means off.
 */
package kd.scmc.im.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算调试模式
 */
public class CalDebugModelHelper {

	/**
	 * 是否调试模式：cal_dbparam 中 debugmodel 的值为 true
	 */
	public static boolean isDebugModel() {
		DynamicObject calDBParam = QueryServiceHelper.queryOne("cal_dbparam", "id,value",
				new QFilter("key", "=", "debugmodel").toArray());
		return calDBParam != null && "true".equalsIgnoreCase(calDBParam.getString("value"));
	}
}
