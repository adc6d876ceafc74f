/*
 * Reads bill metadata for field pickers and captions. buildBillTreeNodes walks a bill's properties
 * recursively into a tree with header fields and entries at the top and each entry's fields under
 * it. buildPropFullCaption turns a field key into a readable name prefixed by its enclosing
 * entries. bindColNames writes that name into a grid entry for every row whose key column is
 * filled, so a stored key shows its readable path.
 */
package kd.scmc.im.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.util.StringUtils;

/**
 * 实体元数据解析
 */
public class EntityParseHelper {

	/**
	 * 构建单据字段树：单据节点下为表头字段与分录节点，分录节点下为分录字段
	 * 
	 * @param parameter 构建参数
	 * @return 单据节点
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType mainEntityType = parameter.getMainEntityType();
		TreeNode billNode = new TreeNode("", mainEntityType.getName(), mainEntityType.getDisplayName());
		// 不包含主键时跳过主键字段
		IDataEntityProperty skipField = parameter.isIncludePKField() ? null : mainEntityType.getPrimaryKey();
		// The top-level key is dropped by reference, since addFieldNodes compares with ==. Nested
		// entries are given null, so nothing is skipped inside them.
		addFieldNodes(billNode, mainEntityType.getName(), mainEntityType, skipField);
		return billNode;
	}

	private static void addFieldNodes(TreeNode parentNode, String parentId, EntityType entityType,
			IDataEntityProperty skipField) {
		for (IDataEntityProperty prop : entityType.getProperties().values()) {
			if (prop == skipField) {
				continue;
			}
			TreeNode node = new TreeNode(parentId, prop.getName(), prop.getDisplayName());
			// An entry property recurses into its item type, so its fields become children of the
			// entry node, and each child's parent id is the entry name.
			if (prop instanceof EntryProp) {
				addFieldNodes(node, prop.getName(), ((EntryProp) prop).getItemType(), null);
			}
			parentNode.addChild(node);
		}
	}

	/**
	 * 字段全名：分录字段前加分录名称（子分录再加其上级分录名称），以“.”连接
	 * 
	 * @param mainEntityType 单据元数据
	 * @param fieldPath      字段标识
	 */
	public static String buildPropFullCaption(MainEntityType mainEntityType, String fieldPath) {
		// Only the part before the first dot is looked up, so a key such as a.b is captioned from
		// field a.
		IDataEntityProperty prop = mainEntityType.findProperty(fieldPath.split("\\.")[0]);
		String caption = prop.getDisplayName();
		// Each enclosing entry adds its name in front, and the loop stops at the first parent that
		// is not an entry. For example, srcbillentryid in im_saloutbill sits in the entry shown as
		// 物料明细, whose parent is the bill, giving 物料明细.来源单据分录ID. A header field such as id keeps
		// its own name, 主键.
		for (IDataEntityType parent = prop.getParent(); parent instanceof EntryType; parent = parent.getParent()) {
			caption = parent.getDisplayName() + "." + caption;
		}
		return caption;
	}

	/**
	 * 按分录行的字段标识回写字段全名
	 * 
	 * @param model     数据模型
	 * @param entryKey  分录标识
	 * @param formId    字段所属业务对象
	 * @param keyField  字段标识所在字段
	 * @param nameField 字段全名所在字段
	 */
	public static void bindColNames(IDataModel model, String entryKey, String formId, String keyField,
			String nameField) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
		DynamicObjectCollection rows = model.getEntryEntity(entryKey);
		for (int i = 0; i < rows.size(); i++) {
			String fieldKey = rows.get(i).getString(keyField);
			// Rows with an empty key are left as they are, so their name cell is not cleared.
			if (StringUtils.isNotEmpty(fieldKey)) {
				model.setValue(nameField, buildPropFullCaption(mainEntityType, fieldKey), i);
			}
		}
	}
}
