/*
 * Carries the options for building a bill's field tree: the main entity type to walk, and whether
 * its primary-key field is listed. The key field is left out unless setIncludePKField(true) is
 * called.
 */
package kd.scmc.im.cal.common.helper;

import kd.bos.entity.MainEntityType;

/**
 * 单据字段树构建参数
 */
public class BillTreeBuildParameter {

	private MainEntityType mainEntityType;
	// 是否包含主键字段
	private boolean includePKField = false;

	public BillTreeBuildParameter(MainEntityType mainEntityType) {
		this.mainEntityType = mainEntityType;
	}

	public MainEntityType getMainEntityType() {
		return mainEntityType;
	}

	public boolean isIncludePKField() {
		return includePKField;
	}

	public void setIncludePKField(boolean includePKField) {
		this.includePKField = includePKField;
	}
}
