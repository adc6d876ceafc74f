/*
 * Maintains a bill-grouping setting form whose header group type decides which parts are active:
 * only the cross-bill/return type uses per-bill filters, relation field columns, copying and
 * validation. Row i of the group bill entry names a business object and owns column i of the
 * relation entry (fieldkey i and fieldname i, for i from 0 to 4), so loading, renaming, deleting
 * and re-selecting group rows must keep those columns aligned. Clicks open a filter designer or a
 * field picker, and closedCallBack writes their results back, routed by the action id set to the
 * clicked field key. The validate operation looks up a bill by number and writes filter check
 * messages and the mapped field values into the validatebill entry.
 */
package kd.scmc.im.cal.formplugin.bizgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.cal.common.helper.BillTreeBuildParameter;
import kd.scmc.im.cal.common.helper.CalDebugModelHelper;
import kd.scmc.im.cal.common.helper.EntityParseHelper;
import kd.scmc.im.cal.common.helper.FilterInfoChecker;

/**
 * Also acts as the F7 listener for the formid field, which registerListener attaches so
 * beforeF7Select can narrow the objects offered.
 */
public class BizGroupSettingPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {



    /**
     * Values of the header grouptype field; the code compares against MULBILL_TYPE almost
     * everywhere, and the other two only decide which reltype options initRelType keeps.
     */
    public static final String MULBILL_TYPE = "A";//跨单/退回
    public static final String CHARGEOFFBILL_TYPE = "B";//冲回
    public static final String SINBILL_TYPE = "C";//一单双方向

    /**
     * Values of the reltype combo, not of grouptype, so sharing letters with the group type codes
     * causes no clash; initRelType offers these three for the single-bill type.
     */
    public static final String SIN2SIN_TYPE = "A";//单-单
    public static final String SIN2MUL_TYPE = "B";//单-多
    public static final String MUL2SIN_TYPE = "C";//多-单

    /**
     * The two reltype values initRelType keeps for the charge-off group type.
     */
    public static final String SRCBILL_TYPE = "D";//源头单据
    public static final String MINBILL_TYPE = "E";//最小单据

    public static final String KEY_GROUPBILLENTRY = "groupbillentry";
    public static final String KEY_RELATIONENTRY = "relationentry";


    /**
     * Number of relation columns; the suffixes 0 to 4 on relation, fieldkey and fieldname controls
     * match this count.
     */
    public static final int GROUPBILLMAXCOUNT = 5;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // filter and cfilter open the filter designer and each fieldkeyN opens the field picker;
        // click routes them by key.
        addClickListeners("filter", "cfilter", "fieldkey0", "fieldkey1", "fieldkey2", "fieldkey3", "fieldkey4","validate");
        BasedataEdit formid = this.getControl("formid");
        // Lets beforeF7Select restrict the business objects the formid lookup shows.
        formid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //单据过滤条件文本框锁定状态
        //一单双方向没有过滤条件
        String grouptype = (String) this.getModel().getValue("grouptype");
        // A null or unknown grouptype also takes this branch; initRelType then leaves reltype with
        // no options.
        if (!MULBILL_TYPE.equals(grouptype)){
            //单据类型值过滤成配置中的类型
            initRelType(grouptype);
            //关系类型为必填
            ((ComboEdit)this.getView().getControl("reltype")).setMustInput(true);
        }else {
            // For cross-bill/return the filter text and type are required instead of reltype.
            TextEdit filter = this.getView().getControl("filter");
            filter.setMustInput(true);
            ComboEdit type = this.getView().getControl("type");
            type.setMustInput(true);
        }
        //关系实体的字段列根据主分录的个数进行前端隐藏
        setRelEntryVisable();
        // The validation area is shown only in debug mode, so doValidate is reachable only there.
        if(CalDebugModelHelper.isDebugModel()){
            this.getView().setVisible(true,"group_validate");
        }else {
            this.getView().setVisible(false,"group_validate");
        }
    }

    /**
     * Rebuilds the reltype dropdown from the property's own items: charge-off keeps D and E,
     * single-bill keeps A, B and C, and any other group type gets an empty list.
     */
    private void initRelType(String grouptype) {
        ComboProp reltype = (ComboProp) this.getModel().getProperty("reltype");
        List<ValueMapItem> comboItems = reltype.getComboItems();
        List<ComboItem> items = new ArrayList<>(8);
        if (CHARGEOFFBILL_TYPE.equals(grouptype)){
            for (ValueMapItem comboItem : comboItems) {
                String key = (String) comboItem.getValue();
                if (SRCBILL_TYPE.equals(key) || (MINBILL_TYPE.equals(key))){
                    items.add(new ComboItem(comboItem.getName(),key));
                }
            }
        }else if (SINBILL_TYPE.equals(grouptype)){
            for (ValueMapItem comboItem : comboItems) {
                String key = (String) comboItem.getValue();
                if (SIN2SIN_TYPE.equals(key) || SIN2MUL_TYPE.equals(key) || MUL2SIN_TYPE.equals(key)){
                    items.add(new ComboItem(comboItem.getName(),key));
                }
            }
        }
        ComboEdit co = this.getView().getControl("reltype");
        co.setComboItems(items);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Headers, column visibility and filter descriptions are rebuilt only for
        // cross-bill/return, because only that type uses relation columns.
        super.afterLoadData(e);
        //初始化关系实体的主分录字段标头
        //关系实体主分录按照描述配置显示
        String grouptype = (String) this.getModel().getValue("grouptype");

        if (MULBILL_TYPE.equals(grouptype)){
            //关系实体的字段列根据主分录的配置名称进行动态切换显示
            initRelationEntryHead();
            //关系实体的字段列根据主分录的个数进行前端隐藏
            setRelEntryVisable();
            setNameAndFilter();
        }
        // The value writes made while restoring descriptions would otherwise mark a freshly loaded
        // form as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 根据成组单据分录回显过滤条件描述和关系字段名称
     */
    private void setNameAndFilter (){
        // Row i of the group entry supplies the object id for its own filter texts and for
        // relation column i; rows without a business object are skipped and keep whatever text
        // they hold.
        DynamicObjectCollection groupbillentry = this.getModel().getEntryEntity(KEY_GROUPBILLENTRY);
        for (int i = 0; i < groupbillentry.size(); i++) {
            DynamicObject groupbill = groupbillentry.get(i);
            DynamicObject formid = groupbill.getDynamicObject("formid");
            if (formid == null){
                continue;
            }
            String filter = groupbill.getString("filterjson_tag");
            String cfilter = groupbill.getString("cfilterjson_tag");
            String formidStr = formid.getString("id");
            setFilterTran(filter,formidStr,"filter",i);
            setFilterTran(cfilter,formidStr,"cfilter",i);
            // Passes the relation column pair fieldkey i and fieldname i to EntityParseHelper with
            // the row's object id.
            EntityParseHelper.bindColNames(getModel(),KEY_RELATIONENTRY,formidStr,"fieldkey" + i, "fieldname" + i);
        }
    }

    /**
     * Turns stored filter JSON into readable text for one group row; with no object id there is no
     * metadata to describe fields against, so nothing is written.
     */
    private void setFilterTran(String filter,String formidStr,String filterTranKey,int index){
        if (StringUtils.isEmpty(formidStr)){
            return;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        CRCondition condition = new CRCondition();
        condition.setFilterCondition(filterCondition);
        String exprTran = tranFormula(condition, formidStr);
        // Long descriptions are cut to fit: a 620-character text becomes its first 500 characters
        // plus "...", 503 in all.
        exprTran = exprTran.length() > 500?exprTran.substring(0,500) + "...":exprTran;
        this.getModel().setValue(filterTranKey,exprTran,index);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        // One preset row anywhere in the selection aborts the whole deletion, since the exception
        // stops the operation before any row is removed.
        if("deleteentry".equals(opKey)){//删除单据分录时判断选中的分录是否是预设的 预设的不允许删除
            EntryGrid entrygrid = this.getView().getControl(KEY_GROUPBILLENTRY);
            int[] selectRows = entrygrid.getSelectRows();
            // No selection means nothing to check, and the deletion proceeds.
            if (selectRows == null){
                return;
            }
            for (int i : selectRows) {
                boolean eispreset = (boolean)this.getModel().getValue("eispreset",i);
                if(eispreset){
                    throw new KDBizException(ResManager.loadKDString("预设数据不允许删除。","BizGroupSettingPlugin_2","scmc-im-cal",new Object[0]));
                }
            }
        }else if ("copy".equals(opKey)){
            String grouptype = (String)this.getModel().getValue("grouptype");
            if (!MULBILL_TYPE.equals(grouptype)){
                // Copying is refused for the charge-off and single-bill types.
                throw new KDBizException(ResManager.loadKDString("成组类型为“一单双方向”或者“冲回”不允许复制。","BizGroupSettingPlugin_7","scmc-im-cal",new Object[0]));
            }
        }else if ("validate".equals(opKey)){
            // Validation runs before the operation, so its exceptions stop it with the message
            // shown.
            doValidate();
        }
    }

    private void doValidate(){
        // Row i of validatebill is checked against group row i: its business object, its two
        // filters and relation column i.
        DynamicObjectCollection bills = this.getModel().getEntryEntity("validatebill");
        // With no bills entered the method returns before the group type is checked, so nothing is
        // reported.
        if (bills.isEmpty()){
            return;
        }
        String grouptype = (String)this.getModel().getValue("grouptype");
        if (!(MULBILL_TYPE.equals(grouptype))){
            String msg = ResManager.loadKDString("仅支持“跨单/退回”成组类型进行验证。","BizGroupSettingPlugin_5","scmc-im-cal",new Object[0]);
            throw new KDBizException(msg);
        }
        for (int i = 0; i < bills.size(); i++) {
            //设置单据名称
            this.getModel().setValue("billname",this.getModel().getValue("groupbillname",i),i);
            DynamicObject bill = bills.get(i);
            String billno = bill.getString("billno");
            // Throws when group row i has no business object, so such a row stops validation
            // instead of being skipped.
            String formid = getgroupBillFormid(i);
            if (StringUtils.isEmpty(billno) || StringUtils.isEmpty(formid)){
                continue;
            }
            String filter = (String)this.getModel().getValue("filterjson_tag",i);
            String cfilter = (String)this.getModel().getValue("cfilterjson_tag",i);
            //按照单据编号查询单据id
            DynamicObject billinfo = QueryServiceHelper.queryOne(formid,"id",new QFilter("billno","=",billno).toArray());
            if (billinfo == null){
                String msg = String.format(ResManager.loadKDString("通过单据编号“%1$s”未查询到单据，请录入正确的单据编号。","BizGroupSettingPlugin_4","scmc-im-cal",new Object[0]), billno);
                // A number not found stops the loop; rows already handled keep the results written
                // to them.
                throw new KDBizException(msg);
            }
            Set<Long> ids = new HashSet<Long>(4);
            ids.add(billinfo.getLong("id"));
            // The checker is loaded once with the single bill id and reused for both filters by
            // swapping the filter string.
            FilterInfoChecker checker = new FilterInfoChecker(formid, ids);
            checker.loadSyncBillsByID();
            if (!StringUtils.isEmpty(filter)){
                checker.setFilterStr(filter);
                Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
                if (!checkErrorInfo.isEmpty()){
                    // Only the first message in the error map is shown for that row.
                    this.getModel().setValue("filterinfo",checkErrorInfo.values().iterator().next(),i);
                }
            }
            if (!StringUtils.isEmpty(cfilter)){
                checker.setFilterStr(cfilter);
                Map<Long, String> checkErrorInfo = checker.doCheckErrorInfo();
                if (!checkErrorInfo.isEmpty()){
                    this.getModel().setValue("cfilterinfo",checkErrorInfo.values().iterator().next(),i);
                }
            }
            // Reads the relation-mapped fields of that one bill; entry-level fields can return
            // several rows.
            QFilter billFilter = new QFilter("id","in",billinfo.getLong("id"));
            String selectFields = getSelectFields(i, formid);
            StringBuilder builder = new StringBuilder();
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), formid, selectFields, billFilter.toArray(), null)){
                String[] fieldNames = dataSet.getRowMeta().getFieldNames();
                for (Row row : dataSet) {
                    for (String fieldName : fieldNames) {
                        // Each result row becomes one line such as "billno:X001;qty:5;" followed
                        // by CRLF.
                        builder.append(fieldName).append(":").append(row.get(fieldName)).append(";");
                    }
                    builder.append("\r\n");
                }
            }
            this.getModel().setValue("relinfo",builder.toString(),i);
        }
        this.getView().updateView("validatebill");
    }

    /**
     * Collects column i of every relation row as a select list, each field qualified by
     * getFullField and separated by commas.
     */
    private String getSelectFields(int i, String formid) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formid);
        //获取关系分录中所有的字段fieldkey
        DynamicObjectCollection relationEntry = this.getModel().getEntryEntity(KEY_RELATIONENTRY);
        List<String> selects = new ArrayList<>(4);
        for (DynamicObject dynamicObject : relationEntry) {
            String fieldkey = dynamicObject.getString("fieldkey" + i);
            // A row that maps no field of this column adds nothing to the query.
            if (StringUtils.isEmpty(fieldkey)){
                continue;
            }
            //将实体编码拼接起来 方便后续查询
            String fullField = getFullField(fieldkey,dataEntityType);
            selects.add(fullField);
        }
        return String.join(",", selects);
    }

    /**
     * 获取标准字段的全路径，可以精确到分录防止字段id相同返回结果不对
     */
    private String getFullField(String fieldkey,MainEntityType mainEntityType) {
        // Only the first dot-separated segment is looked up, so for a key like "material.number"
        // the parent is that of material.
        IDataEntityProperty bizEntity = mainEntityType.findProperty(fieldkey.split("\\.")[0]);
        IDataEntityType parentyCalEntity = bizEntity.getParent();
        StringBuilder fullField = new StringBuilder();
        // For a material field on entry billentry this yields "billentry.material.number as
        // material.number", and the alias keeps the result key equal to the stored field key.
        if (parentyCalEntity instanceof SubEntryType){
            //如果是二级分录那么添加主实体名称+分录名称+字段 最后还有别名
            fullField.append(parentyCalEntity.getParent().getName()).append(".").append(parentyCalEntity.getName()).append(".").append(fieldkey);
        }else if (parentyCalEntity instanceof EntryType){
            //如果是一级分录 一级分录名称+字段 最后还有别名
            fullField.append(parentyCalEntity.getName()).append(".").append(fieldkey);
        }else {
            //如果是主实体则直接拼接上字段名称
            fullField.append(fieldkey);
        }
        //最后增加别名 使返回结果的key为字段编码
        fullField.append(" as ").append(fieldkey);
        return fullField.toString();
    }

    /**
     * 初始化关系实体的主分录字段标头
     */
    private void initRelationEntryHead() {
        //关系实体主分录按照描述单据名称配置显示
        //根据模式的不同，关系实体字段标头显示不一样
        String grouptype = (String)this.getModel().getValue("grouptype");

        // Only cross-bill/return shows group names as relation headers.
        if (!MULBILL_TYPE.equals(grouptype)){
            //不是跨单/退回就不显示关系字段单据字段了
            return;
        }//设置跨单/退回的分录名称显示
        DynamicObjectCollection groupbillentry = this.getModel().getEntryEntity(KEY_GROUPBILLENTRY);
        EntryGrid entrygrid = this.getView().getControl(KEY_RELATIONENTRY);
        if (groupbillentry.size() < 1){
            return;
        }
        for (int i = 0; i < groupbillentry.size(); i++) {
            DynamicObject groupbill = groupbillentry.get(i);
            String groupbillname = groupbill.getString("groupbillname");
            // Header of relation column i comes from group row i's name.
            entrygrid.setColumnProperty("relation" + i,"header", groupbillname);
            // 63 is the same vi value setRelEntryVisable uses for shown columns, where 0 hides
            // them.
            entrygrid.setColumnProperty("relation" + i,"vi", 63);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // The order matters: shifting runs before setRelEntryVisable, whose clearing of columns
        // beyond the new row count would otherwise erase data still to be moved. Deleting row 0 of
        // 3 moves column 1 to 0 and 2 to 1, then clears columns 2 to 4.
        if (KEY_GROUPBILLENTRY.equals(entryName)){ // 主分录按照顺序顶替了，动态列不变
            initRelationEntryHead();
            setRelationEntryValue(e);
            setRelEntryVisable();
        }
    }

    /**
     * 删除单据后关系实体列数据需要设置
     */
    private void setRelationEntryValue(AfterDeleteRowEventArgs e){
        // Indexes of the group rows just deleted; with none, the relation columns are left
        // untouched.
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs != null && rowIndexs.length > 0){//如果删除前面的单据 后面的下拉字段需要往前移动 影响的字段为 映射字段+字段中文 大字段
            int rCount = this.getModel().getEntryRowCount(KEY_RELATIONENTRY);
            // Deleted indexes are taken from the last one back. For each, every column from it onward
            // takes the values of the next one, up to column 4. Example: deleting group rows 0 and 2
            // of 4 leaves the old columns 1 and 3 in columns 0 and 1.
            int[] sortedIndexs = rowIndexs.clone();
            // Handling higher indexes first means each lower index still points at its original
            // column when its turn comes.
            Arrays.sort(sortedIndexs);
            for (int k = sortedIndexs.length - 1; k >= 0; k--) {
                int rowIndex = sortedIndexs[k];
                // Column 4 is copied into column 3 but not cleared itself; setRelEntryVisable
                // clears it once it lies beyond the group row count.
                for (int i = rowIndex; i < 4; i++) {
                    for (int j = 0; j < rCount; j++) {
                        this.getModel().setValue("fieldkey" + i,this.getModel().getValue("fieldkey" + (i + 1),j),j);//映射字段
                        this.getModel().setValue("fieldname" + i,this.getModel().getValue("fieldname" + (i + 1),j),j);//中文字段
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The changed row is taken to be the current group row; its new name is pushed to the
        // matching relation column header and redrawn with updateColFmt.
        if (key.equals("groupbillname")){
            //成组单据名称变化时同步更新关系实体对应列的标头
            int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("groupbillname",index);
            EntryGrid entrygrid = this.getView().getControl(KEY_RELATIONENTRY);
            entrygrid.setColumnProperty("relation" + index,"header", name.getLocaleValue());
            entrygrid.setColumnProperty("relation" + index,"vi", 63);
            entrygrid.updateColFmt("relation" + index);
            setRelEntryVisable();
        }else if (key.startsWith("fieldkey")){ //单据字段清空时，对应的字段名称也清空
            // Clearing fieldkey2 in the current relation row clears fieldname2 in that row, found
            // by replacing "key" with "name".
            int index = this.getModel().getEntryCurrentRowIndex(KEY_RELATIONENTRY);
            String value = (String)this.getModel().getValue(key,index);
            String nameKey = key.replace("key","name");
            if (StringUtils.isEmpty(value)){
                this.getModel().setValue(nameKey,null,index);
            }
        }else if (key.equals("formid")){
            int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
            this.getModel().setValue("filter",null,index);
            this.getModel().setValue("filterjson_tag",null,index);
            this.getModel().setValue("cfilter",null,index);
            this.getModel().setValue("cfilterjson_tag",null,index);
            int size = getModel().getEntryRowCount(KEY_RELATIONENTRY);
            if(size == 0){
                return;
            }
            // The clears are made between beginInit and endInit, and updateView then redraws the
            // relation entry so the emptied cells show.
            this.getModel().beginInit();
            for (int i = 0; i < size; i++) {
                getModel().setValue("fieldkey" + index,null,i);
                getModel().setValue("fieldname" + index,null,i);
            }
            this.getModel().endInit();
            this.getView().updateView(KEY_RELATIONENTRY);
        }else if (key.equals("filter")){//过滤条件清空时同时清除对应的JSON
            int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
            String filter = (String)this.getModel().getValue("filter",index);
            if (StringUtils.isEmpty(filter)){
                this.getModel().setValue("filterjson_tag",null,index);
            }
        }else if (key.equals("cfilter")){
            int index = this.getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
            String filter = (String)this.getModel().getValue("cfilter",index);
            if (StringUtils.isEmpty(filter)){
                this.getModel().setValue("cfilterjson_tag",null,index);
            }
        }
    }

    /**
     * 根据成组单据分录行数控制关系实体列的显示
     */
    private void setRelEntryVisable() {
        // Shows columns below the group row count and hides the rest, clearing hidden columns in
        // every relation row; with 3 group rows, columns 0 to 2 show and 3 and 4 are hidden and
        // emptied.
        EntryGrid entrygrid = this.getView().getControl(KEY_RELATIONENTRY);
        int gCount = this.getModel().getEntryRowCount(KEY_GROUPBILLENTRY);
        int rCount = this.getModel().getEntryRowCount(KEY_RELATIONENTRY);
        for (int i = 0; i < GROUPBILLMAXCOUNT; i++) {
            if (i < gCount){
                entrygrid.setColumnProperty("relation" + i,"vi",63);
            }else {
                entrygrid.setColumnProperty("relation" + i,"vi",0);
                //隐藏的关联实体列清除对应的数据
                if (rCount != 0){
                    for (int j = 0; j < rCount; j++) {
                        this.getModel().setValue("fieldkey"+i,null, j);
                        this.getModel().setValue("fieldname"+i, null, j);
                    }
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if(source instanceof TextEdit){
            // Filter dialogs act on the current group row; the action id set to the clicked key
            // tells closedCallBack which field to fill.
            int groupBillIndex =getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
            if ("filter".equals(fieldKey) || "cfilter".equals(fieldKey)){
                String entityObjectId = getgroupBillFormid(groupBillIndex);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cal_billfilter");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The stored JSON, not the display text, is passed so the designer reopens with
                // the previous conditions.
                String filterstr = (String)this.getModel().getValue(fieldKey+"json_tag", groupBillIndex);
                showParameter.getCustomParams().put("entityNumber",entityObjectId);
                showParameter.getCustomParams().put("billfilterstr",filterstr);
                showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
                this.getView().showForm(showParameter);
            }else if (fieldKey.startsWith("fieldkey")){ //显示字段选择器
                //取出选中的业务对象 递归所有字段
                int index = Integer.parseInt(fieldKey.replaceAll("fieldkey",""));
                String entityObjectId = getgroupBillFormid(index);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityObjectId);
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
                // The primary key field is offered too, so a bill id can be mapped as a relation
                // field.
                parameter.setIncludePKField(true);
                TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);//构建树根节点(单据节点)
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cal_bd_selectfield");
                String nodesJson = SerializationUtils.toJsonString(srcBillNode);
                showParameter.getCustomParams().put("treenodes",nodesJson);
                showParameter.setCloseCallBack(new CloseCallBack(this,fieldKey));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("save".equals(key)){
            if (e.getOperationResult().isSuccess()){
                // Redraws the whole view only after a successful save.
                this.getView().updateView();
            }
        }
    }

    /**
     * Keeps only the description part, the second element, of the built filter script; descs holds
     * at most one entry, so the join returns that text or an empty string. Callers pass a
     * CRCondition, which the cast requires.
     */
    protected String tranFormula(CRFormula formulaObj, String entityNumber) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);

        FilterCondition filterCondition = ((CRCondition)formulaObj).getFilterCondition();
        // A missing condition or one with no rows gives an empty description.
        if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
            FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
            String[] scripts = filterBuilder.buildFilterScript();
            List<String> descs = new ArrayList<>();
            if (StringUtils.isNotEmpty(scripts[1])) {
                descs.add(scripts[1]);
            }

            return String.join(ResManager.loadKDString(" 且 ","BizGroupSettingPlugin_8","scmc-im-cal",new Object[0]), descs);
        } else {
            return "";
        }
    }


    /**
     * 返回下标对应的成组分录中的业务对象id
     */
    private String getgroupBillFormid(int groupBillIndex) {
        // Every row-indexed lookup here throws the "select a business object" error when the row
        // has none.
        DynamicObject formentity = (DynamicObject)this.getModel().getValue("formid", groupBillIndex);
        if (formentity == null){
            throw new KDBizException(ResManager.loadKDString("请选择业务对象。","BizGroupSettingPlugin_1","scmc-im-cal",new Object[0]));
        }
        return (String)formentity.getPkValue();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the field key set when the dialog was opened; a dialog closed without
        // data returns null and changes nothing.
        String fieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null){
            return;
        }
        if ("filter".equals(fieldKey) || "cfilter".equals(fieldKey)){
            Map<String, Object> returnDataMap = (Map<String, Object>)returnData;
            //单据过滤对象 还需要将json一起存起来  取的时候从json取出来
            if(returnData != null){
                // The designer returns its JSON under "filter"; an empty value blanks both the
                // description and the stored JSON.
                if (!StringUtils.isEmpty((String)returnDataMap.get("filter"))){
                    String filter = (String)returnDataMap.get("filter");
                    int groupBillIndex =getModel().getEntryCurrentRowIndex(KEY_GROUPBILLENTRY);
                    String entityObjectId = getgroupBillFormid(groupBillIndex);
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                    CRCondition condition = new CRCondition();
                    condition.setFilterCondition(filterCondition);
                    String exprTran = tranFormula(condition, entityObjectId);
                    exprTran = exprTran.length() > 500?exprTran.substring(0,500) + "...":exprTran;
                    // Written without a row index, so the current group row, the one the click
                    // used, receives the description and JSON.
                    getModel().setValue(fieldKey,exprTran);
                    getModel().setValue(fieldKey + "json_tag",filter);
                }else {
                    getModel().setValue(fieldKey,"");
                    getModel().setValue(fieldKey + "json_tag","");
                }
            }
        }else  if (fieldKey.startsWith("fieldkey")){
            // The picker returns the chosen field key; an empty choice leaves the row as it was.
            if (StringUtils.isEmpty((String)returnData)){
                return;
            }
            int index = Integer.parseInt(fieldKey.replaceAll("fieldkey",""));
            String entityObjectId = getgroupBillFormid(index);
            // The caption is built from the object of the group row named by the key's digit, then
            // both key and caption go into the current relation row.
            String fieldCaption = EntityParseHelper.buildPropFullCaption(EntityMetadataCache.getDataEntityType(entityObjectId),(String) returnData);
            int row = this.getModel().getEntryCurrentRowIndex(KEY_RELATIONENTRY);
            this.getModel().setValue(fieldKey,returnData,row);
            this.getModel().setValue("fieldname"+index,fieldCaption,row);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String sourceID = beforeF7SelectEvent.getProperty().getName();
        // Any property whose name contains "formid" gets the narrowed list; registerListener
        // attaches only the formid field.
        if(sourceID.contains("formid")){
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            //过滤出已经设置了取数规则的动态对象
            Set<String> ids = new HashSet<>(16);
            // Every business object already used as a source bill in cal_calbillrule is collected,
            // and only those are offered.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_calbillrule", "sourcebill", null, null)){
                for (Row row : dataSet) {
                    ids.add(row.getString("sourcebill"));
                }
            }
            ids.remove("im_initbill");//期初暂存对象 需要将该对象过滤掉
            QFilter entityFilter = new QFilter("id","in",ids);
            showParameter.getListFilterParameter().setFilter(entityFilter);
        }
    }
}
