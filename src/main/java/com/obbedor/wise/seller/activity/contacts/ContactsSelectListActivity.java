/*
 * Shows a paged list of customers or suppliers and returns the one the user taps to the calling
 * screen. The intent's boolean "ActionType" picks customer or supplier mode, and other extras
 * control the title, the already-related row, the add button and branch filtering. Keyword search,
 * the category picker and the sliding filter menu each change queryType, classId or searchKeyword
 * and then call reLoad; query() turns that state plus the filter fields into a CustomBusiness or
 * SupplierBusiness call. Results come back through handle(), which adds rows to the list. The
 * chosen row, a cleared relation or a cancel is sent back with setResult codes 5 or 2.
 */
package com.obbedor.wise.seller.activity.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.SearchFormEditText;
import com.obbedor.app.core.views.SearchRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.ContactsSelectListDataAdapter;
import com.obbedor.wise.seller.business.CustomBusiness;
import com.obbedor.wise.seller.business.SupplierBusiness;
import com.obbedor.wise.seller.order.contacts.CustomSupplierOrderDetailActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContactsSelectListActivity extends BaseListActivity implements
        View.OnClickListener {
    private String tag = "CustomListActivity";

    CustomBusiness customBusiness = null;
    SupplierBusiness supplierBusiness = null;
    private TitleBarView titleBar = null;
    private SearchFormEditText codeEdit = null;
    private SearchFormEditText nameEdit = null;
    private SearchFormEditText linkEdit = null;
    private SearchFormEditText telEdit = null;
    private SearchDropDownView stopSearchView = null;

    /**
     * Chooses which business object query() calls, which adapter columns are used and which result
     * extras onItemClick fills; set from the intent before any view setup.
     */
    private boolean isCustomMode = true;

    private String classId = "";
    /**
     * Search mode sent to the server: the title-bar keyword search sets "1", while the filter
     * menu's finish button and the category picker set "2".
     */
    private String queryType = "1";// 查询类型(1:查询所有客户：2:根据类别查询)
    private View filterMenuView = null;
    private String searchKeyword = "";
    private String relateId = "";
    private String relateName = "";
    private String shareStateId ="";
    /**
     * Sent back unchanged in the result, and it also picks the relation argument of query(): true
     * sends an empty string, false sends "1".
     */
    private boolean showRelate = false;
    private boolean isTemporaryClient = false;
    private String customMenuId = "120101";
    private String supplierMenuId = "120102";
    /**
     * True only when the caller passed an OldId that differs from Id while Id is empty; the
     * already-related row then shows OldName and tapping it returns the old relation instead of an
     * empty one.
     */
    private boolean hasOldRelate=false;//列表前已有关联客户
    /**
     * 此处是选择客户
     */
    public static String IsAudit = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the mode already holds the intent value while the base
        // class sets itself up; a missing extra means supplier mode.
        isCustomMode = this.getIntent().getBooleanExtra("ActionType", false);
        super.onCreate(savedInstanceState);
        IsAudit = "0";
        setupViews();
        // The flag is cleared so that the reLoad call below runs a fresh first load once the views
        // and filter defaults are in place.
        isRunReloadOnce = false;
        reLoad();
    }

    private void setupViews() {
        // The filter panel lives in the sliding menu, and the lookups below search its view tree
        // for the form fields rather than the activity's own layout.
        slidingMenu = this.initSlidingMenu(R.layout.custom_supplier_list_menu);
        filterMenuView = slidingMenu.getMenu();
        supplierBusiness=new SupplierBusiness(this);
        customBusiness=new CustomBusiness(this);

        this.titleBar = (TitleBarView) this.findViewById(R.id.titleBar);

        // Product type 1 shows the branch and share-state filters; every other type hides the
        // branch row and its top divider and leaves share-state as the layout has it.
        if (1 == BusiUtil.getProductType()) {
            this.filterMenuView.findViewById(R.id.branch).setVisibility(View.VISIBLE);
            this.filterMenuView.findViewById(R.id.share_state).setVisibility(View.VISIBLE);
        }else{
            this.filterMenuView.findViewById(R.id.branch).setVisibility(View.GONE);
            this.filterMenuView.findViewById(R.id.top_line).setVisibility(View.GONE);
        }
        this.codeEdit = (SearchFormEditText) this.filterMenuView
                .findViewById(R.id.code);
        this.nameEdit = (SearchFormEditText) this.filterMenuView
                .findViewById(R.id.name);
        this.linkEdit = (SearchFormEditText) this.filterMenuView
                .findViewById(R.id.link);
        this.telEdit = (SearchFormEditText) this.filterMenuView
                .findViewById(R.id.tel);

        this.stopSearchView = (SearchDropDownView) this.filterMenuView
                .findViewById(R.id.stop_search);

        // "0" is the default stop filter, and query() sends it as isStop unless the intent
        // supplies "IsShowStop".
        stopSearchView.setText("0");// 默认为启用

        if (this.getIntent().hasExtra("OldId")) {//原关联与传入的不同且当前未关联时，显示原关联
            String relateId = this.getIntent().getStringExtra("Id");
            String oldRelateId = this.getIntent().getStringExtra("OldId");
            // Both Id and OldId are read without a null check, so a caller that passes OldId is
            // expected to pass Id too; the comparison ignores case.
            if (!relateId.toLowerCase().equals(oldRelateId.toLowerCase())
                && StringUtil.isStringEmpty(relateId))
                hasOldRelate=true;
        }
        // An "IsAudit" extra retitles the filter panel and hides the stop filter; because it also
        // sets IsAudit, the search button's hint text below depends on this step running first.
        if (this.getIntent().hasExtra("IsAudit")) {
            IsAudit = this.getIntent().getStringExtra("IsAudit");
            ((TextView) this.filterMenuView.findViewById(R.id.title)).setText("筛选客户");
            this.stopSearchView.setVisibility(View.GONE);
        }

        if (this.getIntent().hasExtra("IsFromCustom")) {
            ((TextView) this.filterMenuView.findViewById(R.id.title)).setText("筛选供应商");
        }

        relateId = this.getIntent().getStringExtra("Id");
        relateName = this.getIntent().getStringExtra("Name");
        showRelate = this.getIntent().getBooleanExtra("ShowRelate", false);
        isTemporaryClient = this.getIntent().getBooleanExtra("IsTemporaryClient", false);


        // The already-related row appears only when an Id is passed; its click listener is
        // attached anyway, because the hasOldRelate step further down can make the row visible
        // too.
        if (StringUtil.isStringNotEmpty(relateId)) {
            this.findViewById(R.id.already_relate).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.relateName))
                    .setText(relateName);
        }
        this.findViewById(R.id.already_relate).setOnClickListener(this);

        // A non-empty "Title" extra wins; otherwise the title follows the mode, so supplier mode
        // shows 关联供应商 and customer mode shows 关联客户.
        String title = this.getIntent().getStringExtra("Title");
        if (StringUtil.isStringEmpty(title)) {
            if (!isCustomMode) {
                titleBar.setTitle("关联供应商");
            } else {
                titleBar.setTitle("关联客户");
            }
        } else {
            titleBar.setTitle(title);
        }

        titleBar.setBtnRightFirst(R.drawable.title_search_btn,
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Two-step search: the first tap only opens the search field, and a tap
                        // while it is open reads the keyword, switches to keyword mode "1" and
                        // reloads from page one.
                        if (titleBar.getSearchIsShow()) {
                            searchKeyword = titleBar.getSearchValue();
                            queryType = "1";
                            reLoad();
                        } else {
                            titleBar.showSearchCondition(true,
                                    "名称、编号、联系人、电话");
                        }
                    }
                }, IsAudit.equals("1") ? "搜索客户" : "搜索往来单位");

        titleBar.setOnEditorFinishEvent(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Search, Go and the bare Enter action (IME_NULL) all behave like the search
                // button; returning true for every action consumes the editor event even when no
                // search runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    if (titleBar.getSearchIsShow()) {
                        searchKeyword = titleBar.getSearchValue();
                        queryType = "1";
                        reLoad();
                    } else {
                        titleBar.showSearchCondition(true,
                                "名称、编号、联系人、电话");
                    }
                }
                return true;
            }
        });

        // The add button appears only when the caller asks for it with "ShowAdd" and the user
        // holds add/edit permission on the mode's menu id; in each mode at most one of the two
        // blocks below applies.
        if (this.getIntent().getBooleanExtra("ShowAdd", false)) {

            if (isCustomMode && BusiUtil.getPermByMenuId(customMenuId, BusiUtil.PERM_ADD_EDIT)) {
                titleBar.setBtnRightSecond(R.drawable.title_add_btn,
                        new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                Intent it = new Intent();
                                it.putExtra("is_custom", isCustomMode);
                                // The branch id is forwarded only when both "BranchId" and
                                // "IsSelectContact" are present, which is the same pair that
                                // query() uses to switch on branch-restricted selection.
                                if (getIntent().hasExtra("BranchId") && getIntent().hasExtra("IsSelectContact")) {
                                    it.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
                                }
                                // For product type 51 the new-customer screen is opened by
                                // explicit class with "isFromSelectCustom"; otherwise it is opened
                                // by action, which is also the only route the supplier button
                                // below uses.
                                if (BusiUtil.getProductType() == 51) {
                                    it.setClass(ContactsSelectListActivity.this, CustomSupplierOrderDetailActivity.class);
                                    it.putExtra("isFromSelectCustom", true);
                                } else {
                                    it.setAction(WiseActions.CustomSupplierDetailActivity_Action);
                                }

                                startActivity(it);
                            }
                        }, "新增客户");
            }

            if (!isCustomMode && BusiUtil.getPermByMenuId(supplierMenuId, BusiUtil.PERM_ADD_EDIT)) {
                titleBar.setBtnRightSecond(R.drawable.title_add_btn,
                        new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                Intent it = new Intent();
                                it.setAction(WiseActions.CustomSupplierDetailActivity_Action);
                                it.putExtra("is_custom", isCustomMode);
                                if (getIntent().hasExtra("BranchId") && getIntent().hasExtra("IsSelectContact")) {
                                    it.putExtra("BranchId", getIntent().getStringExtra("BranchId"));
                                }
                                startActivity(it);
                            }
                        }, "新增供应商");
            }

        }

        // The "more" popup matches listeners and tab names by position, so the first listener runs
        // for 按分类查看 and the second for 筛选; both lists must keep the same order and length.
        List<View.OnClickListener> listeners = new LinkedList<View.OnClickListener>();
        listeners.add(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                titleBar.popupWindow.dismiss();
                Intent it = new Intent();
                it.setAction(WiseActions.ContactsClassSelectActivity_Action);
                it.putExtra("ClassId", classId);
                // The category picker gets 111 for customers or 222 for suppliers, as an extra and
                // as the request code; onActivityResult reads a ClassId from either code and
                // reloads in category mode "2".
                it.putExtra("ActionType", isCustomMode ? 111 : 222);
                startActivityForResult(it, isCustomMode ? 111 : 222);

            }
        });

        listeners.add(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                titleBar.popupWindow.dismiss();
                slidingMenu.showMenu();
            }
        });

        List<String> tabNameList = new LinkedList<String>();
        tabNameList.add("按分类查看");
        tabNameList.add("筛选");

        if (isCustomMode) {
            stopSearchView.setLabel("显示停用客户");
        } else {
            stopSearchView.setLabel("显示停用供应商");
        }
        titleBar.setBtnRightThird(R.drawable.title_more_btn, listeners,
                tabNameList, "更多");

        // The finish button and the row that wraps it share one listener, and the row takes its
        // pressed state from its children, so a tap on either closes the panel and runs a filtered
        // query.
        LinearLayout llFinishBtn = (LinearLayout) filterMenuView.findViewById(R.id.ll_finish_btn);
        llFinishBtn.setOnClickListener(finishClickListener);
        llFinishBtn.setAddStatesFromChildren(true);

        Button finishBtn = (Button) filterMenuView
                .findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(finishClickListener);

        // 清除按钮回调
        filterMenuView.findViewById(R.id.clear_btn).setOnClickListener(this);

        // When the user's share flag for the current mode is not true, including when it is unset,
        // the share-state filter starts at "0" / 未共享 instead of the layout default.
        if ((isCustomMode && UserLoginInfo.getInstances().getIsShareCustomer() != true)
                || (!isCustomMode
                && UserLoginInfo.getInstances().getIsShareSupplier() != true)) {
            SearchDropDownView sdv = ((SearchDropDownView) filterMenuView.findViewById(R.id.share_state));
            sdv.setText("0", "未共享");
        }

        // Runs after the Id check, so the old relation's name replaces any current name, and the
        // check mark is made invisible while keeping its space in the layout.
        if (hasOldRelate) {
            this.findViewById(R.id.already_relate).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.relateName)).setText(this.getIntent().getStringExtra("OldName"));
            this.findViewById(R.id.ll_check).setVisibility(View.INVISIBLE);
        }

        // A preset "searchkey" opens the search field with that keyword and loads keyword results
        // right away. It also replaces the back button with one that returns code 2 and flags that
        // the search came from a button, the same way onKeyDown does.
        if (this.getIntent().hasExtra("searchkey")) {
            titleBar.showSearchCondition(true, "");
            titleBar.setSercherValue(this.getIntent().getStringExtra("searchkey"));
            searchKeyword = this.getIntent().getStringExtra("searchkey");
            queryType = "1";
            reLoad();
            titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent i = new Intent();
                    i.putExtra("IsFromSearchButton", ContactsSelectListActivity.this.getIntent().hasExtra("searchkey"));
                    setResult(2, i);
                    finish();
                }
            });
        }
    }

    /**
     * Closes the filter panel and reloads in mode "2", so query() reads the filter fields that are
     * current at the moment of the tap.
     */
    private View.OnClickListener finishClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            slidingMenu.toggle();
            queryType = "2";
            reLoad();
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is ignored. Request 6 sets the share-state filter, 2 sets the
        // branch filter only when an Id comes back, and 111 or 222 takes the chosen class and
        // reloads at once; the first two only update the panel and wait for the finish button.
        if (null != data) {
            if (6 == requestCode) {//共享状态
                shareStateId = data.getStringExtra("Id");
                String shareStateName = data.getStringExtra("Name");
                SearchDropDownView sdv = ((SearchDropDownView) filterMenuView.findViewById(R.id.share_state));
                sdv.setText(shareStateId, shareStateName);
            } else if (2 == requestCode) {
                //往来单位机构筛选
                if (data.hasExtra("Id")) {
                    SearchDropDownView sdv = ((SearchDropDownView) filterMenuView.findViewById(R.id.branch));
                    sdv.setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
                }
            } else if (111 == requestCode || 222 == requestCode) {
                classId = data.getStringExtra("ClassId");// 分类类型
                queryType = "2";
                reLoad();
            }
        }
        // The base class is called for every result, including a null one, after this screen has
        // handled the codes it knows.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the text fields, stop, share-state, branch and remark filters to empty or default
     * values. classId, queryType and the title-bar keyword are left as they are, and share-state
     * goes to 全部 even where setupViews had preset 未共享.
     */
    private void resetFilterFields() {
        this.codeEdit.setText("");
        this.nameEdit.setText("");
        this.linkEdit.setText("");
        this.telEdit.setText("");

        ((SearchDropDownView) this.filterMenuView
                .findViewById(R.id.stop_search)).setText("0");

        ((SearchDropDownView) this.filterMenuView
                .findViewById(R.id.share_state)).setText("", "全部");

        ((SearchDropDownView) this.filterMenuView
                .findViewById(R.id.branch)).setText("", "");
        ((SearchRemarkEditText) this.filterMenuView
                .findViewById(R.id.remark)).setText("");
    }

    /**
     * 查询
     */
    @Override
    public void query() {
        try {
            // Every filter value is read fresh on each call, so fields edited in the panel take
            // effect at the next reLoad or page load, not when they are typed.
            String code = this.codeEdit.getText().toString();
            String CustomName = this.nameEdit.getText().toString();
            String CustomLink = this.linkEdit.getText().toString();
            String CustomTel = this.telEdit.getText().toString();
            String ContactId = UserLoginInfo.getInstances().getContactId();
            String SobId = UserLoginInfo.getInstances().getSobId();
            String Remark = ((SearchRemarkEditText) this.filterMenuView
                    .findViewById(R.id.remark)).getText().toString();

            String ShareState = ((SearchDropDownView) this.filterMenuView
                    .findViewById(R.id.share_state)).getSelectValue();

            String userBranchId = "";
            String SelectContactBranch = "";
            String SuperiorBranch = "";
            String SuperiorBranchId = "";
            // When the caller passes both "BranchId" and "IsSelectContact", its branch becomes
            // SuperiorBranchId and SelectContactBranch becomes "1". Without them,
            // SelectContactBranch stays empty and only the branch filter is sent.
            if (this.getIntent().hasExtra("BranchId") && this.getIntent().hasExtra("IsSelectContact")) {
                SuperiorBranchId = this.getIntent().getStringExtra("BranchId");
                SelectContactBranch = "1";
            } else {
                SuperiorBranch = ((SearchDropDownView) this.filterMenuView
                        .findViewById(R.id.branch)).getSelectValue();
            }

            // Admins and system-branch users send an empty userBranchId. Everyone else sends their
            // own branch id.
            if (UserLoginInfo.getInstances().getIsAdmin() || UserLoginInfo.getInstances().getIsSysBranch())
                userBranchId = "";
            else
                userBranchId = UserLoginInfo.getInstances().getBranchId();

            // The trim is stored back into the field, so a keyword such as "  abc " is sent as
            // "abc" on this page and on every later page.
            searchKeyword = searchKeyword.trim();
            // In branch-restricted selection the branch filter is still read here, so both paths
            // send the panel's branch choice as SuperiorBranch; only SuperiorBranchId and
            // SelectContactBranch differ.
            if ("1".equals(SelectContactBranch))
                SuperiorBranch = ((SearchDropDownView) this.filterMenuView
                        .findViewById(R.id.branch)).getSelectValue();
            String isStop = stopSearchView.getText();
            // A caller-supplied "IsShowStop" overrides the stop filter, which is why an "IsAudit"
            // caller can hide that filter without losing the value.
            if (this.getIntent().hasExtra("IsShowStop")) {
                isStop = this.getIntent().getStringExtra("IsShowStop");
            }
            // Both calls pass curPageIndex with the large page size, so the base list's paging
            // decides which page is fetched. The customer call also leads with IsAudit and takes
            // extra empty trailing arguments that the supplier call does not have.
            if (isCustomMode) {
                customBusiness.queryCustom(IsAudit, SuperiorBranch, userBranchId, SelectContactBranch, SuperiorBranchId,
                        ShareState, queryType, searchKeyword, classId, Remark,
                        code, CustomName, CustomLink, CustomTel, "", "",
                        ContactId, SobId, curPageIndex,
                        APPConstants.PageBigSize, relateId,
                        (showRelate ? "" : "1"), isStop, "", "", "", "","","");
            } else {
                supplierBusiness.querySupplier(SuperiorBranch, userBranchId, SelectContactBranch, SuperiorBranchId,
                        ShareState, queryType, searchKeyword, classId, Remark,
                        code, CustomName, CustomLink, CustomTel, ContactId, SobId,
                        curPageIndex, APPConstants.PageBigSize, relateId,
                        (showRelate ? "" : "1"), isStop, "", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base query runs after the request is issued, including when reading the JSON-based
        // parameters throws.
        super.query();
    }

    @Override
    public int getLayout() {
        return R.layout.contacts_select_list;
    }


    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData business = (BusinessData) data;
                // Successful query results of either mode are added to the list, and the filter
                // panel is closed if a filtered search left it open. A successful remove shows the
                // server message and then reloads.
                if (business.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if (CustomBusiness.ACT_QueryCustom.equals(business.getActionName())) {
                        this.addData(business, "");
                        if(slidingMenu.isMenuShowing()){
                            slidingMenu.toggle();
                        }
                    } else if (SupplierBusiness.ACT_QuerySupplier.equals(business.getActionName())) {
                        this.addData(business, "");
                        if(slidingMenu.isMenuShowing()){
                            slidingMenu.toggle();
                        }
                    } else if (CustomBusiness.ACT_RemoveCustom.equals(business.getActionName()) ||
                            (SupplierBusiness.ACT_RemoveSupplier.equals(business.getActionName()))) {
                        sendMessageToActivity(
                                business.getData().getString(
                                        BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                        this.reLoad();
                    }
                } else {
                    // A failed query whose request state equals the timeout code asks whether to
                    // retry; confirming shows the list again, hides the empty view and refreshes,
                    // and cancelling does nothing. Any other failure just shows the server
                    // message.
                    if (CustomBusiness.ACT_QueryCustom.equals(business.getActionName()) || SupplierBusiness.ACT_QuerySupplier.equals(business.getActionName())) {
                        if (BusinessData.TimeOutCode.equals(business.getData().getString(BusinessData.RequstState))) {
                            confirm(getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    mPullDownView.setVisibility(View.VISIBLE);
                                    llNoDataRoot.setVisibility(View.GONE);
                                    onRefresh();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                }
                            });
                        } else {
                            sendMessageToActivity(
                                    business.getData().getString(
                                            BusinessData.RP_Message),
                                    MessageType.SHOW_DIALOG);
                        }
                    } else {
                        sendMessageToActivity(business.getData().getString(
                                        BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
        // The adapter receives the same listData the base list fills and the mode flag, so it can
        // show client or supplier columns.
        return new ContactsSelectListDataAdapter(this, listData, isCustomMode);
    }

    @Override
    public void initListItemKey() {
        // Client and supplier id/name keys are both registered whatever the mode, together with
        // the contact fields that onItemClick copies into the result for customers.
        listItemKey.clear();
        listItemKey.add(ContactsSelectListDataAdapter.PARAM_ClientName);
        listItemKey.add(ContactsSelectListDataAdapter.PARAM_ClientId);

        listItemKey.add(ContactsSelectListDataAdapter.PARAM_SupplierName);
        listItemKey.add(ContactsSelectListDataAdapter.PARAM_SupplierId);

        listItemKey.add("ReceDate");
        listItemKey.add("ClientLink");
        listItemKey.add("ClientTel");
        listItemKey.add("ClientAddress");
        listItemKey.add("IsStop");
        listItemKey.add("ClientRank");
    }

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        try {
            // Taps during a refresh are ignored, and the search state is cleared before the result
            // is built.
            if (!getIsRefreshing()) {
                resetSearchState();

                String relateId;
                String relateName;
                Intent it = new Intent();
                if (isCustomMode) {
                    // The index is checked against listData in both modes, because a position past
                    // the data, for example a footer row, must not be read.
                    if (position >= listData.size()) return;

                    relateId = listData.get(position)
                            .get(ContactsSelectListDataAdapter.PARAM_ClientId)
                            .toString();
                    relateName = listData.get(position)
                            .get(ContactsSelectListDataAdapter.PARAM_ClientName)
                            .toString();

                    String ClientLink = BusiUtil.getValueFromMap(listData.get(position), "ClientLink");
                    String ClientTel = BusiUtil.getValueFromMap(listData.get(position), "ClientTel");
                    String ClientAddress = BusiUtil.getValueFromMap(listData.get(position), "ClientAddress");
                    // ClientRank is read only when the row has that key, so a row without it
                    // returns an empty string. A name containing 线上临时客户 also sets TemporaryClient.
                    String ClientRank = listData.get(position).containsKey("ClientRank") ? BusiUtil.getValueFromMap(listData.get(position), "ClientRank") : "";
                    it.putExtra("ClientLink", ClientLink);
                    it.putExtra("ClientTel", ClientTel);
                    it.putExtra("ReceAddress", ClientAddress);
                    it.putExtra("ClientRank", ClientRank);
                    if (relateName.contains("线上临时客户"))
                        it.putExtra("TemporaryClient", true);
                } else {
                    if (position >= listData.size()) return;

                    relateId = listData.get(position)
                            .get(ContactsSelectListDataAdapter.PARAM_SupplierId)
                            .toString();
                    relateName = listData.get(position)
                            .get(ContactsSelectListDataAdapter.PARAM_SupplierName)
                            .toString();
                }
                it.putExtra("IsTemporaryClient", this.isTemporaryClient);
                it.putExtra("RelateId", relateId);
                it.putExtra("RelateName", relateName);
                it.putExtra("ShowRelate", showRelate);
                it.putExtra("IsFromSearchButton", this.getIntent().hasExtra("searchkey"));
                // Result code 5 returns the chosen id and name, the caller's ShowRelate and
                // IsTemporaryClient flags, and whether the screen started from a preset search.
                this.setResult(5, it);
                this.finish();
            }
        } catch (Exception e) {

        }
    }

    /**
     * 恢复查询状态
     */
    private void resetSearchState() {
        // Clears focus from the text filters and returns to keyword mode "1" with no category, no
        // keyword and no remark; the other filter fields keep their values.
        this.codeEdit.clearFocus();
        this.nameEdit.clearFocus();
        this.linkEdit.clearFocus();
        this.telEdit.clearFocus();
        classId = "";
        queryType = "1";
        titleBar.hideSearch();
        searchKeyword = "";

        ((SearchRemarkEditText) this.filterMenuView
                .findViewById(R.id.remark)).setText("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back first closes an open filter panel. Only when the panel is closed does it leave with
        // result code 2 and the IsFromSearchButton flag. In both cases the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(slidingMenu.isMenuShowing()){
                slidingMenu.toggle();
            }else{
                Intent i = new Intent();
                i.putExtra("IsFromSearchButton", this.getIntent().hasExtra("searchkey"));
                this.setResult(2, i);
                this.finish();
            }
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void setNoData(boolean isNoData) {
        // Switches between the pull-down list and the empty-state view, so exactly one of the two
        // is visible.
        if (isNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.clear_btn:
                resetFilterFields();
                break;
            // Tapping the already-related row returns code 5 with an empty id and name, which
            // clears the relation. When hasOldRelate is set, it returns OldId and OldName instead.
            case R.id.already_relate:
                String id = "";
                String name = "";
                if (hasOldRelate) {
                    id = this.getIntent().getStringExtra("OldId");
                    name = this.getIntent().getStringExtra("OldName");
                }
                Intent it = new Intent();
                it.putExtra("RelateId", id);
                it.putExtra("RelateName", name);
                setResult(5, it);
                finish();
                break;
            default:
                break;
        }
    }
}
