package kd.sdk.scmc.im.extpoint;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 业务分组扩展点：由扩展插件构建分组记录
 * Extension point for business grouping: an extension plugin builds the group records itself.
 */
public interface IInvGroupBillExpand {

	/**
	 * 构建分组记录
	 * 
	 * @param bizBillIds   起始单据id
	 * @param findQFilters 只作用于另一端单据的筛选条件
	 * @param isByDestBill true 时从目标单据（红字）出发，否则从来源单据（蓝字）出发
	 * @return 分组记录（im_bgrecord）
	 */
	Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters, boolean isByDestBill);

	/**
	 * 分组记录所属的分组方案id
	 */
	Long getSettingId();
}
