package kd.scmc.im.cal.business.bizgroup;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 分组记录闭环判断
 */
public class BizGroupRecordCompletedHelper {

	/**
	 * 计算分组记录是否闭环（iscompleted）
	 * A group is complete when it has a source entry (type 0) and a target entry (type 1), and one of
	 * them is the last entry or charged off, or the target quantities cover the source quantities.
	 * Entries flagged isdel are not counted.
	 *
	 * @param groupRecord 分组记录
	 */
	public static void resolveGroupRecordComplted(DynamicObject groupRecord) {
		BigDecimal srcQty = BigDecimal.ZERO;
		BigDecimal destQty = BigDecimal.ZERO;
		boolean hasSrc = false;
		boolean hasDest = false;
		boolean isFlagged = false;
		for (DynamicObject entry : groupRecord.getDynamicObjectCollection("entryentity")) {
			// 失效分录不参与计算
			if (entry.getBoolean("isdel")) {
				continue;
			}
			BigDecimal baseqty = (BigDecimal) entry.get("baseqty");
			baseqty = baseqty == null ? BigDecimal.ZERO : baseqty.abs();
			String type = entry.getString("type");
			if ("0".equals(type)) {
				hasSrc = true;
				srcQty = srcQty.add(baseqty);
			} else if ("1".equals(type)) {
				hasDest = true;
				destQty = destQty.add(baseqty);
			} else {
				continue;
			}
			isFlagged = isFlagged || entry.getBoolean("islastentry") || entry.getBoolean("ischargeoffed");
		}
		groupRecord.set("iscompleted", hasSrc && hasDest && (isFlagged || destQty.compareTo(srcQty) >= 0));
	}
}
