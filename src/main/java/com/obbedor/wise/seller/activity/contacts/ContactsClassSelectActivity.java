/*
 * Shows a drill-down list of customer or supplier classes, lets the user pick one and hands it
 * back to the caller, and in modes 3 and 4 also lets the user add, rename and delete classes.
 * Pages are requested through CustomBusiness or SupplierBusiness. Their answers arrive
 * asynchronously in handle, which builds the rows into rootLayout. classStack holds the path from
 * the root to the level shown and drives the breadcrumb bar that refreshGuide draws. The top
 * entry's ClassId is kept in parentClassId, which is both the level queried and the parent of new
 * classes. Each change of level resets curPageIndex to 0 before calling queryContactsClass, and
 * isloading lets only one query run at a time.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.views.ProductClassListGuideView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The choice goes back through setResult, with actionType as the result code and ClassId and
 * ClassName extras; the root "all" row returns an empty ClassId.
 */
public class ContactsClassSelectActivity extends BaseActivity implements
        View.OnClickListener {
    private String tag = "ContactsClassSelectActivity";
    SaleAndStorageBusiness saleAndStorageBusiness = null;

    private CustomBusiness customBusiness = null;
    private SupplierBusiness supplierBusiness = null;
    LinearLayout guideLayout = null;
    LinearLayout rootLayout = null;
    ImageView noDataView = null;

    /**
     * ClassId of the level whose children are listed, empty at the root. It is set from a tapped
     * crumb, a drilled row or the crumb left after back, and it serves both as the query filter
     * and as the parent of classes saved from the dialog.
     */
    String parentClassId = "";
    private Dialog editDialog = null;
    private TextView titleView;
    private Button noButton;
    private Button yesButton;
    private EditText classNameEdit;
    /**
     * The caller's current choice, read from the "ClassId" extra. Rows whose ClassId equals it get
     * the checked icon, and in modes 111 and 222 an empty value checks the root "all" row.
     */
    String classId = "";

    /**
     * Tapping a leaf row in modes 111 and 222 adds its id here; a second tap removes it.
     */
    private ArrayList<String> selectedClassIds = new ArrayList<String>();
    /**
     * Class JSON objects from the root down. Index 0 is the root entry with an empty ClassId that
     * refreshGuide adds, so a size of 1 means the root level. An entry is pushed when a row is
     * drilled into, the list is truncated by crumb taps and the top is popped by back.
     */
    List<JSONObject> classStack = new ArrayList<JSONObject>();

    /**
     * Empty when the dialog adds a class; otherwise the id of the class being renamed. It is
     * passed as the first argument of the save call.
     */
    private String editingClassId = "";

    /**
     * Mode from the "ActionType" extra. 111 and 222 pick customer or supplier classes only; 3 and
     * 4 pick them and also allow add, rename and delete. It selects the business object and the
     * title, and is used as the result code.
     */
    private int actionType = 111;
    private String titleText = "选择分类";

    /**
     * Rows requested per page. A page shorter than this ends paging: 50 rows sets hasNext, 37 rows
     * clears it.
     */
    public static final int Page_Size = 50;
    public boolean hasNext = false;
    /**
     * Number of the last page requested. 0 means the next query fetches page 1, and in handle it
     * marks a pending answer as stale.
     */
    public int curPageIndex = 0;
    public boolean isloading = false;

    /**
     * Row whose rename/delete panel was opened by a long press. A new long press hides the
     * previous panel, so at most one is open; quickBtnShown lets back close it before leaving the
     * level.
     */
    private View selectedItemView = null;
    private boolean quickBtnShown = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_class_select_list);
        initView();
    }

    private void initView() {
        // A missing extra defaults to 111, and a missing "ClassId" extra leaves classId null.
        actionType = getIntent().getIntExtra("ActionType", 111);
        classId = getIntent().getStringExtra("ClassId");

        customBusiness = new CustomBusiness(this);
        supplierBusiness = new SupplierBusiness(this);

        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.titleBar);

        // Any actionType outside 111, 222, 3 and 4 keeps the default title.
        if(actionType == 111){
            titleText = "客户分类";
        }else if(actionType == 222){
            titleText = "供应商分类";
        }else if(actionType == 3){
            titleText = "选择客户分类";
        }else if(actionType == 4){
            titleText = "选择供应商分类";
        }

        titleBar.setTitle(titleText);
        // Only modes 3 and 4 get the add button, which matches saveClass sending a save only in
        // those modes.
        if(3 == actionType || 4 == actionType){
            titleBar.setBtnRightFirst(R.drawable.title_add_btn, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    showAddClassDialog();
                }
            }, "新增分类");
        }
        guideLayout = (LinearLayout) findViewById(R.id.llGuide);
        rootLayout = (LinearLayout) findViewById(R.id.llRoot);
        noDataView = (ImageView) findViewById(R.id.llNoData);

        // This runs before the stack is seeded, but parentClassId is still empty, so page 1 of the
        // root classes is requested. The clear and refreshGuide then put the root crumb in place
        // while the answer is pending.
        queryContactsClass();
        classStack.clear();
        refreshGuide();

        // A load-more tap reaches onClick, which queries without resetting the page, so the next
        // page is appended.
        findViewById(R.id.load_more).setOnClickListener(this);
    }

    /**
     * 显示新增分类对话框
     */
    private void showAddClassDialog() {
        // The dialog is built once and reused. titleView and classNameEdit are set only by
        // initEditDialog, so this guard must run before they are touched.
        if(editDialog == null) {
            editDialog = initEditDialog();
        }
        titleView.setText("新增分类");
        // An empty id makes the save create a new class under parentClassId.
        editingClassId = "";
        classNameEdit.setText("");
        showEditDialog();
    }

    /**
     * 显示编辑分类对话框
     */
    private void showEditDialog() {
        VdsAgent.showDialog(editDialog);

        classNameEdit.requestFocus();
    }

    /**
     * 初始化编辑分类对话框
     */
    public Dialog initEditDialog() {
        // Inflates the form and stores its views in fields for the two show methods. No dismisses
        // the dialog. Yes only validates and sends the save; the dialog stays open until handle
        // gets a successful save answer, so a failed validation or save keeps the typed name.
        LayoutInflater mLInflater = this.getLayoutInflater();
        View view = mLInflater.inflate(R.layout.class_save, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        titleView = (TextView)view.findViewById(R.id.class_title);
        noButton = (Button) view.findViewById(R.id.btn_no);
        yesButton = (Button) view.findViewById(R.id.btn_yes);
        classNameEdit = (EditText) view.findViewById(R.id.className);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                saveClass();
            }
        });

        return dialog;
    }

    /**
     * 保存分类
     */
    private void saveClass(){
        // Builds a one-rule list for Validator in which the name, labeled "分类名称", must be filled
        // in. If the result forbids execution, its error message is alerted and nothing is sent.
        try {
            String className = classNameEdit.getText().toString().trim();

            JSONArray ja = new JSONArray();
            JSONObject jObj = new JSONObject();
            jObj.put(Validator.Param_Tip,"分类名称");
            jObj.put(Validator.Param_MustInput,true);
            jObj.put(Validator.Param_Value,className);
            ja.put(jObj);

            JSONObject validateResult = Validator.validatorData(ja);
            boolean caExecute = validateResult.getBoolean(Validator.Param_CanExecute);

            if(!caExecute) {
                alert(validateResult.getString(Validator.Param_ErrorMsg));
                return;
            }

            // The ids of the logged-in user from the UserLoginInfo singleton go along with the
            // save.
            UserLoginInfo loginInfo = UserLoginInfo.getInstances();
            String contactId = loginInfo.getContactId();
            String sobId = loginInfo.getSobId();
            String userId = loginInfo.getUserId();
            String branchId = loginInfo.getBranchId();

            // Apostrophes are stripped from the name, so "Tom's" is sent as "Toms"; the answer
            // arrives in handle. Modes 111 and 222 send nothing, but the dialog opens only in 3
            // and 4.
            if(3 == actionType) {
                customBusiness.saveCustomClass(editingClassId, parentClassId, className.trim().replace("'", ""),
                        contactId, sobId, branchId, userId);
            }else if(4 == actionType) {
                supplierBusiness.saveSupplierClass(editingClassId, parentClassId, className.trim().replace("'", ""),
                        contactId, sobId, branchId, userId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the breadcrumb bar from classStack, first seeding an empty stack with the root "全部"
     * entry. Only the last five entries are drawn: with 7 entries, start is 2 and indices 2 to 6
     * are shown.
     */
    private void refreshGuide() {
        try {
            if (classStack.size() == 0) {
                JSONObject allClassItem = new JSONObject();
                allClassItem.put("ClassId", "");
                allClassItem.put("ClassName", "全部");
                classStack.add(allClassItem);
            }
            guideLayout.removeAllViews();
            int start = 0;
            if(classStack.size() > 5) {
                start = classStack.size() - 5;
            }
            for (int i = start ; i < classStack.size(); i++) {
                JSONObject classData = classStack.get(i);
                // This is the index in the full stack, not among the drawn crumbs, so truncation
                // still works when early crumbs are hidden.
                final int position = i;
                String className = classData.getString("ClassName");
                final String itemClassId = classData.getString("ClassId");
                ProductClassListGuideView guideBtn;
                // Style 0 marks the first drawn crumb, 2 the last and 1 those between; a lone
                // entry gets style 0.
                if (i == start) {
                    guideBtn = ProductClassListGuideView.create(this, className,
                            itemClassId,
                            0);
                } else {
                    if (i == classStack.size() - 1) {
                        guideBtn = ProductClassListGuideView.create(this,
                                className, itemClassId,
                                2);
                    } else {
                        guideBtn = ProductClassListGuideView.create(this,
                                className, itemClassId,
                                1);
                    }
                }
                guideBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Drops every entry above the tapped one so that it becomes the top, then
                        // lists its children from page 1. Tapping the current top simply reloads
                        // it.
                        for (int i = classStack.size() - 1; i > position; i--) {
                            classStack.remove(i);
                        }
                        refreshGuide();

                        parentClassId = itemClassId;
                        curPageIndex = 0;
                        queryContactsClass();
                    }
                });
                guideLayout.addView(guideBtn);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row and sets its name, hiding the child arrow for classes without children.
     * Callers attach the listeners and adjust the separators.
     */
    private View createClassItemView(String name, boolean hasSubClass) {
        View view = this.getLayoutInflater()
                .inflate(R.layout.contacts_class_select_list_item, null);
        ((TextView)view.findViewById(R.id.txtName)).setText(name);
        if(!hasSubClass) {
            view.findViewById(R.id.has_child_icon).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is used in this order: an open rename/delete panel is closed first; below the root,
        // one level is popped; only at the root does the default handling run.
        boolean processed;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(quickBtnShown) {
                if(selectedItemView != null) {
                    selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
                }
                quickBtnShown = false;
                processed = true;
            } else if(classStack.size() > 1) {
                // After the pop, the new top's ClassId becomes the level queried from page 1. If
                // reading it fails, classId stays empty and the root is queried.
                classStack.remove(classStack.size() - 1);
                String classId = "";
                try {
                    classId = classStack.get(classStack.size() - 1).getString("ClassId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshGuide();

                parentClassId = classId;
                curPageIndex = 0;
                queryContactsClass();
                processed = true;
            }else{
                processed = super.onKeyDown(keyCode, event);
            }
        }else{
            processed = super.onKeyDown(keyCode, event);
        }
        return processed;
    }

    /**
     * Requests the next page of children of parentClassId from the business object that matches
     * actionType; the answer arrives in handle.
     */
    public void queryContactsClass() {
        if(!isloading) {
            isloading = true;

            // The page index is advanced before the request, so callers that want the first page
            // reset curPageIndex to 0 first. Page 1 also clears the rows already shown. The
            // isloading flag drops any call made while a query is pending; a first-page call dropped
            // so is sent by handle when the pending answer arrives. Only handle clears that flag,
            // when a query response arrives, whether it succeeded or failed.
            curPageIndex++;
            try {
                if(curPageIndex == 1) {
                    rootLayout.removeAllViews();
                }
                if(111 == actionType
                        || 3 == actionType){
                    customBusiness.queryCustomClassByParentId(parentClassId,
                            curPageIndex,Page_Size);
                }
                else if(222 == actionType
                        || 4 == actionType) {
                    supplierBusiness.querySupplierClassByParentId(parentClassId, curPageIndex, Page_Size);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateLoadMoreVisibility() {
        if(hasNext) {
            findViewById(R.id.load_more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.load_more).setVisibility(View.GONE);
        }
    }

    /**
     * Takes answers from the business objects and dispatches on the action name: query pages,
     * saves and removals. A failure of any action shows its message in a dialog, and a failed
     * query also clears isloading so later queries can run.
     */
    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData businessData = (BusinessData) data;
                if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if (CustomBusiness.ACT_QueryCustomClassByParentClassId
                            .equals(businessData.getActionName())
                            || SupplierBusiness.ACT_QuerySupplierClassByParentClassId
                            .equals(businessData.getActionName())) {
                        // A row, crumb or back pressed while this page was pending reset the page
                        // index and had its query dropped: this answer is for the level left, so
                        // it is dropped and the level now shown is queried.
                        if(curPageIndex == 0) {
                            isloading = false;
                            queryContactsClass();
                            return;
                        }

                        JSONArray data_list = businessData.getData().getJSONArray("Data");
                        if (data_list != null && data_list.length() > 0) {
                            setNoData(false);

                            // A full page means more rows may follow. If the class count is
                            // exactly 50, page 2 comes back empty and the else branch then hides
                            // load more.
                            if(data_list.length() < Page_Size) {
                                hasNext = false;
                            } else {
                                hasNext = true;
                            }
                            updateLoadMoreVisibility();

                            // In modes 111 and 222, page 1 at the root starts with an "all" row
                            // whose check icon returns an empty ClassId and ClassName. The row is
                            // added only when the root returns rows.
                            if(actionType != 3
                                    && actionType != 4
                                    && curPageIndex == 1 && classStack.size() == 1) {
                                //第一页的时候添加全部
                                View item_all = this.createClassItemView("全部",false);
                                item_all.findViewById(R.id.select_icon).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        Intent data = new Intent();
                                        data.putExtra("ClassId", "");
                                        data.putExtra("ClassName", "");
                                        setResult(actionType,data);
                                        finish();
                                    }
                                });
                                ImageView all_select = (ImageView)item_all.findViewById(R.id.select_icon);
                                if(StringUtil.isStringEmpty(classId)) {
                                    all_select.setImageResource(R.drawable.checked_s);
                                }
                                rootLayout.addView(item_all);
                            }


                            for (int i = 0; i < data_list.length(); i++) {
                                final JSONObject jsonObj = data_list.getJSONObject(i);


                                final String className = jsonObj.getString("ClassName");
                                final String itemClassId = jsonObj.getString("ClassId");
                                final String isSys = jsonObj.getString("IsSys");

                                boolean hasChild = false;
                                if(jsonObj.getInt("ChildCount") > 0) {
                                    hasChild = true;
                                }
                                final boolean hasChildFinal = hasChild;
                                View view = this.createClassItemView(className,hasChild);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        // In modes 3 and 4 every non-system row opens as a level,
                                        // even a leaf, so classes can be added under it. In 111
                                        // and 222 only rows with children open, and tapping a leaf
                                        // toggles its id in selectedClassIds.
                                        if(hasChildFinal || 3 == actionType || 4 == actionType) {
                                            // 系统分类不允许编辑、删除或添加子分类
                                            if("0".equals(isSys)) {
                                                // The rows are cleared at once and this row's JSON
                                                // is pushed as the new top crumb. Its ClassId
                                                // becomes parentClassId, and page 1 of its children
                                                // is requested.
                                                rootLayout.removeAllViews();
                                                parentClassId = itemClassId;

                                                classStack.add(jsonObj);

                                                refreshGuide();

                                                curPageIndex = 0;
                                                queryContactsClass();
                                            } else {
                                                AndroidUtil.showToastMessage(ContactsClassSelectActivity.this,"默认分类为系统初始化分类，不允许编辑、删除或添加子分类",Toast.LENGTH_LONG);
                                            }
                                        } else {
                                            if(selectedClassIds.contains(itemClassId))
                                                selectedClassIds.remove(itemClassId);
                                            else
                                                selectedClassIds.add(itemClassId);
                                        }
                                    }
                                });
                                if(3 == actionType || 4 == actionType) {
                                    // Returning true uses up the long press, so the row's click
                                    // does not also fire and open it.
                                    view.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            // 系统分类不允许编辑、删除或添加子分类
                                            if("0".equals(isSys)) {
                                                if(selectedItemView != null) {
                                                    selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
                                                }
                                                selectedItemView = v;
                                                quickBtnShown = true;
                                                v.findViewById(R.id.quick_btn).setVisibility(View.VISIBLE);
                                            } else {
                                                AndroidUtil.showToastMessage(ContactsClassSelectActivity.this,"默认分类为系统初始化分类，不允许编辑、删除或添加子分类",Toast.LENGTH_LONG);
                                            }
                                            return true;
                                        }
                                    });

                                    view.findViewById(R.id.rename).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(View v) {
                                            VdsAgent.onClick(this, v);
                                            // The panel belongs to this row, so selectedItemView,
                                            // set by its long press, is this row.
                                            selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
                                            quickBtnShown = false;

                                            showEditClassDialog(itemClassId,className);
                                        }
                                    });
                                    view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(View v) {
                                            VdsAgent.onClick(this, v);
                                            // A class with children is not removed from here; only
                                            // childless classes reach the confirm prompt.
                                            if(hasChildFinal) {
                                                alert("该分类有子分类，不能删除");
                                            } else {
                                                selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
                                                quickBtnShown = false;

                                                confirmDeleteClass(itemClassId);
                                            }
                                        }
                                    });
                                }
                                final ImageView selectIcon = (ImageView)view.findViewById(R.id.select_icon);
                                // Tapping the check icon ends the screen and returns the chosen
                                // ClassId and ClassName, with actionType as the result code.
                                view.findViewById(R.id.select_icon).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    @Instrumented
                                    public void onClick(View v) {
                                        VdsAgent.onClick(this, v);
                                        selectIcon.setImageResource(R.drawable.checked_s);
                                        Intent data = new Intent();
                                        data.putExtra("ClassId", itemClassId);
                                        data.putExtra("ClassName", className);
                                        setResult(actionType,data);
                                        baseAct.finish();
                                    }
                                });
                                // The last row of each page hides its bottom separator, and the
                                // first row of any later page shows a top one, so appended pages
                                // stay divided; for example, page 2's first row gets a top line.
                                if(i == data_list.length() - 1) {
                                    view.findViewById(R.id.bottom_line).setVisibility(View.GONE);
                                }
                                if(curPageIndex != 1 && i == 0) {
                                    view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
                                }
                                // The caller's current choice is drawn checked; a null classId
                                // matches no row.
                                if(itemClassId.equals(classId)) {
                                    selectIcon.setImageResource(R.drawable.checked_s);
                                }
                                rootLayout.addView(view);
                            }
                        } else {
                            // An empty page ends paging, and only an empty first page swaps the
                            // list for the no-data image.
                            hasNext = false;
                            updateLoadMoreVisibility();
                            if(curPageIndex == 1) {
                                this.setNoData(true);
                            }
                        }


                        isloading = false;
                    }else if(CustomBusiness.ACT_SaveCustomerClass.equals(businessData.getActionName())
                            || SupplierBusiness.ACT_SaveSupplierClass.equals(businessData.getActionName())) {

                        // A successful save closes the dialog and reloads the current level from
                        // page 1, so the new or renamed class appears; a removal triggers the same
                        // reload below.
                        Toast toast = Toast.makeText(baseContext,businessData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
                        VdsAgent.showToast(toast);
                        editDialog.dismiss();
                        quickBtnShown = false;
                        curPageIndex = 0;
                        queryContactsClass();

                    }else if(CustomBusiness.ACT_RemoveCustomerClass.equals(businessData.getActionName())
                            || SupplierBusiness.ACT_RemoveSupplierClass.equals(businessData.getActionName())) {

                        Toast toast = Toast.makeText(baseContext,businessData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
                        VdsAgent.showToast(toast);
                        quickBtnShown = false;
                        curPageIndex = 0;
                        queryContactsClass();

                    }
                }else {
                    if(CustomBusiness.ACT_QueryCustomClassByParentClassId
                            .equals(businessData.getActionName())
                            || SupplierBusiness.ACT_QuerySupplierClassByParentClassId
                            .equals(businessData.getActionName())) {
                        isloading = false;
                    }
                    sendMessageToActivity(businessData.getData()
                            .getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation, then sends the removal in mode 3 or 4; handle reloads the level when
     * the answer arrives. A JSONException from the call is ignored.
     */
    private void confirmDeleteClass(final String classId) {
        confirm("确定要删除该分类？", new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                try {
                    if(3 == actionType)
                        customBusiness.removeCustomClass(classId);
                    else if(4 == actionType)
                        supplierBusiness.removeSupplierClass(classId);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Reuses the dialog as showAddClassDialog does, but fills in the name and records classId, so
     * the save is sent with that class's id.
     */
    private void showEditClassDialog(String classId,String className) {
        if(editDialog == null) {
            editDialog = initEditDialog();
        }
        titleView.setText("编辑分类");
        editingClassId = classId;
        classNameEdit.setText(className);
        showEditDialog();
    }

    /**
     * When isNoData is true, hides the list and shows the no-data image and last_line; otherwise
     * it does the reverse.
     */
    public void setNoData(boolean isNoData) {
        if (isNoData) {
            findViewById(R.id.class_list).setVisibility(View.GONE);
            if(3 == this.actionType || 4 == this.actionType)
                noDataView.setImageResource(R.drawable.no_data_img);
            else
                noDataView.setImageResource(R.drawable.no_data_img);
            noDataView.setVisibility(View.VISIBLE);
            findViewById(R.id.last_line).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.class_list).setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            findViewById(R.id.last_line).setVisibility(View.GONE);
        }
    }

    /**
     * Only the load-more view is handled. Because curPageIndex is not reset, the query fetches the
     * following page and its rows are appended; a tap made while a query is pending is dropped.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if(v.getId() == R.id.load_more) {
            queryContactsClass();
        }
    }
}
