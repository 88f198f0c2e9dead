/*
 * Shows a paged list of receivable or payable records for one contact, with filters and a search
 * box, and opens each record's detail screen. onCreate reads the Type and is_pay extras, builds
 * the title bar and the sliding filter menu, then calls query. query sends every filter through
 * SalesProfitBusiness, and the results come back in handle. handle reshapes the rows with
 * buildListArray before passing them to addData. A long press can void a record through
 * FinanacialManagementBusiness, and the reply to that request makes handle reload the list. The
 * static type and isPay fields and the instance fields queryType and searchValue carry the mode
 * between all of these steps.
 */
package com.obbedor.wise.seller.money.recivepay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.business.SalesProfitBusiness;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePayAddedListActivity extends BaseListActivity
{
    /**
     * Screen mode, "1", "2" or "3", which picks the title, the detail screen opened on a tap and
     * what a long press does. It is static, so every instance shares it. Each onCreate overwrites
     * it with the Type extra, which makes it null if that extra is absent, and then no title or
     * tap branch matches.
     */
    public static String type = "1";
    /**
     * The title-bar search sets this to "1" together with searchValue. The menu's finish button
     * sets it to "2", and so does the presence of date extras at start-up. query sends it as the
     * first argument.
     */
    private String queryType = "1";
    private String searchValue = "";
    /**
     * One listener is shared by the finish container and the finish button, so tapping either one
     * runs the same filter query.
     */
    private View.OnClickListener onFinishClickListener = this::onFinishButtonClick;

    /**
     * Switches to filter mode and drops any typed search text before reloading, so the menu
     * filters are not mixed with the title-bar search.
     */
    private void onFinishButtonClick(View v) {
        queryType = "2";
        searchValue = "";
        reLoad();
    }
	
    /**
     * Both business objects stay null until initTitleAndMenu creates them. query uses
     * salesProfitBusiness, so it must not run before that.
     */
    SalesProfitBusiness salesProfitBusiness = null;
    FinanacialManagementBusiness financialManagementBusiness = null;

    /**
     * The inflated sliding-menu content. Every filter read and write goes through it, so it has to
     * be set before reLoad, query or clearSearchFields run.
     */
    private View menuView = null;

    // 跳转详情使用，详情需要区分应付欠款
    public static boolean isPay = false;
    
    /**
     * The order matters. type is assigned before super.onCreate, so any override the base class
     * calls while creating already sees the new mode. initTitleAndMenu has to run before query,
     * because query reads menuView and salesProfitBusiness.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	type = this.getIntent().getStringExtra("Type");
        super.onCreate(savedInstanceState);
        isPay = getIntent().getBooleanExtra("is_pay", false);
        initTitleAndMenu();

        query();
    }

    /**
     * Checks both date ranges before the base reload. If a start is after its end, the code shows
     * an alert and returns without reloading. A range is checked only when both of its ends are
     * filled in.
     */
    @Override
    public void reLoad() {
        //日期校验
        String createStartDate = ((SearchDropDownView) menuView.findViewById(R.id.createStartDate)).getText();
        String createEndDate = ((SearchDropDownView) menuView.findViewById(R.id.createEndDate)).getText();
        if (StringUtil.isStringNotEmpty(createStartDate) && StringUtil.isStringNotEmpty(createEndDate))
        {
            // The dates are compared as strings, so this works as a date check only when both
            // strings share the same fixed-width, most-significant-first format. Equal dates
            // compare as 0 and pass, so a one-day range is allowed.
            if (createStartDate.compareTo(createEndDate) >= 1) {
                alert("制单开始日期不能大于制单结束日期");
                return;
            }
        }

        String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
        String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();
        if (StringUtil.isStringNotEmpty(saleStartDate) && StringUtil.isStringNotEmpty(saleEndDate))
        {
            if (saleStartDate.compareTo(saleEndDate) >= 1) {
                alert("业务开始日期不能大于业务结束日期");
                return;
            }
        }

        // Reached only when neither range is reversed.
        super.reLoad();

    }

    private void initTitleAndMenu()
    {
        // The menu must be created before menuView can be taken from it, and all the later
        // findViewById calls depend on menuView.
        slidingMenu = initSlidingMenu(R.layout.receive_pay_added_list_menu);
        menuView = slidingMenu.getMenu();

        TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);

        // The title depends on type and isPay together. Type "1" means adding a debt, "2" means
        // paying or collecting one, and "3" always uses the same title whichever way isPay is set.
        // operator_user gets view type "55" only in the receivable add mode.
        if ("1".equals(type)) {
            if (isPay) {
                titleBar.setTitle("增加应付欠款");
            } else {
                titleBar.setTitle("增加应收欠款");
                ((SearchDropDownView) menuView.findViewById(R.id.operator_user)).setViewType("55");
            }
        }else if ("2".equals(type)) {
        	if (isPay) {
                titleBar.setTitle("支付欠款");
            } else {
                titleBar.setTitle("收回欠款");
            }
        }else if ("3".equals(type)) {
        	titleBar.setTitle("优惠");
        }

        // The first tap only opens the search field with its hint. A tap while the field is
        // showing takes the typed value, switches to search mode "1" and reloads.
        titleBar.setBtnRightFirst(R.drawable.title_search_btn, new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(titleBar.getSearchIsShow())
                {
                    searchValue = titleBar.getSearchValue();
                    queryType = "1";
                    reLoad();
                }
                else
                {
                	titleBar.showSearchCondition(true, "编号");
                }
                
            }
        },"搜索往来单位");
        
        salesProfitBusiness = new SalesProfitBusiness(this);
        financialManagementBusiness = new FinanacialManagementBusiness(this);
        // The second button only slides the filter menu open. The query runs later, from the
        // menu's finish controls.
        titleBar.setBtnRightSecond(R.drawable.title_filter_btn, new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                slidingMenu.showMenu();
            }
        },"单据搜索");

        LinearLayout llMenuFinishBtn = (LinearLayout) menuView.findViewById(R.id.ll_finish_btn);
        llMenuFinishBtn.setOnClickListener(onFinishClickListener);
        // Lets the container show the pressed state of its child views, so a tap on the inner
        // button and a tap on the container look the same.
        llMenuFinishBtn.setAddStatesFromChildren(true);
        Button finishBtn = (Button) menuView.findViewById(R.id.finish_btn);
        finishBtn.setOnClickListener(onFinishClickListener);

        // Clear only resets the fields. It does not reload and does not change queryType.
        menuView.findViewById(R.id.clear_btn).setOnClickListener(v -> onClearClick(v));


        ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText(getIntent().getStringExtra("StartDate"));
        ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText(getIntent().getStringExtra("EndDate"));


        // If the caller passed either business date, the first query uses filter mode "2", so the
        // prefilled dates are applied at once.
        if (StringUtil.isStringNotEmpty(this.getIntent().getStringExtra("StartDate")) ||StringUtil.isStringNotEmpty(this.getIntent().getStringExtra("EndDate"))) {
            queryType = "2";
        }

    }

    private void onClearClick(View v) {
        //清空
        clearSearchFields();
    }

    /**
     * Empties every filter, but write_back_search goes to "0" instead of empty text, so it always
     * sends a value.
     */
    private void clearSearchFields()
    {
        ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).setText("");

        ((SearchDropDownView)menuView.findViewById(R.id.saleStartDate)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.saleEndDate)).setText("");

        ((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText("");
        ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText("");

        ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).setText("0");

        ((EditText)menuView.findViewById(R.id.remark)).setText("");
        
    }

    /**
     * Results for request code 4 fill operator_user and results for code 5 fill create_user, each
     * with an id and a display name. resultCode is not checked. A result with no data or no Id
     * extra leaves the field unchanged.
     */
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if(data != null)
    	{
	    	if(4 == requestCode)
	    	{
	    		if(data.hasExtra("Id"))
	    			((SearchDropDownView)menuView.findViewById(R.id.operator_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
	    	}
	    	else if(5 == requestCode)
	    	{
	    		if(data.hasExtra("Id"))
	    			((SearchDropDownView)menuView.findViewById(R.id.create_user)).setText(data.getStringExtra("Id"), data.getStringExtra("Name"));
	    	}
    	}
    }

    @Override
	public int getLayout() {
        return R.layout.receive_pay_added_list;
	}

    /**
     * Collects the current menu filters and sends one page request of APPConstants.PageMiddleSize
     * rows, starting at curPageIndex. The user fields send their selected value rather than their
     * shown text.
     */
    @Override
    public void query()
    {
        //处理菜单的查询条件
    	String hasRelation = ((SearchDropDownView)menuView.findViewById(R.id.write_back_search)).getText();

        String createStartDate = ((SearchDropDownView)menuView.findViewById(R.id.createStartDate)).getText();
        String createEndDate = ((SearchDropDownView)menuView.findViewById(R.id.createEndDate)).getText();

        String saleStartDate = ((SearchDropDownView) menuView.findViewById(R.id.saleStartDate)).getText();
        String saleEndDate = ((SearchDropDownView) menuView.findViewById(R.id.saleEndDate)).getText();

    	String createUser = ((SearchDropDownView)menuView.findViewById(R.id.create_user)).getSelectValue();
    	String operational = ((SearchDropDownView)menuView.findViewById(R.id.operator_user)).getSelectValue();
    	String remark = ((TextView)menuView.findViewById(R.id.remark)).getText().toString();
    	// Single quotes are removed from the remark, then it is trimmed. For example, " it's "
    	// becomes "its".
    	remark = remark.replace("'", "");
    	remark = remark.trim();
    	String contactId = this.getIntent().getStringExtra("ContactId");
        try {
			// isPay is sent as "2" for payable and "1" for receivable. removeReceivePayAt uses the
			// same mapping. The two trailing arguments are always empty strings.
			salesProfitBusiness.queryReceivePayAdd(queryType,
				    							   searchValue,
				    							   type, 
				    							   isPay ? "2" : "1",
				    							   contactId,
				    							   createStartDate,
				    							   createEndDate,
				    							   saleStartDate,
                                                   saleEndDate,
				    							   operational,
				    							   createUser,

				    							   remark,
				    							   hasRelation,
				    							   curPageIndex,
				    							   APPConstants.PageMiddleSize, "", "");
		} catch (JSONException e) {
			// A JSONException from building the request is only printed, and super.query still
			// runs afterwards.
			e.printStackTrace();
		}
    	super.query();
    }
    
	/**
	 * Replies that are not BusinessData are ignored. The action name decides how a reply is
	 * handled.
	 */
	@Override
	public void handle(Object msg, MessageType msgType) {

        try
        {
            if(msg instanceof BusinessData)
            {
                BusinessData busiData = (BusinessData)msg;
                // A success reply to the list query is converted row by row before addData, and an
                // open filter menu is closed so the results can be seen. A success reply to the
                // void request shows its message and reloads the list.
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess))
                {
                    if(SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(busiData.getActionName()))
                    {
                        busiData.getData().put(BusinessData.PARAM_DATA, buildListArray(busiData));

                        addData(busiData, ReceivePayAddedListDataAdapter.PARAM_BusinessDate);
                        if (slidingMenu.isMenuShowing())
                        {
                            slidingMenu.toggle();
                        }
                    }  else if ("tenementBusiness.removeReceivePay".equals(busiData.getActionName()))
                    {
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        reLoad();
                    }
                }
                else {
                    // Only a failed list query that reports the timeout code offers a retry
                    // dialog. Every other failure, including a failed void, just shows the server
                    // message.
                    if (SalesProfitBusiness.ACT_ReceiveAndPay_queryReceivePayAdd.equals(busiData.getActionName())) {
                        if (BusinessData.TimeOutCode.equals(busiData.getData().getString(BusinessData.RequstState))) {

                            confirm(getResources().getString(R.string.time_out_tip), "确定", "取消",
                                    (dialog, which) -> onRetryConfirmed(dialog, which),
                                    (dialog, which) -> onDialogDismiss(dialog, which));
                        }else {
                            sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        }
                    } else {
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    }
                }
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the list again and hides the empty view before refreshing, because a failed load may
     * have left the empty view showing.
     */
    private void onRetryConfirmed(DialogInterface dialog, int which) {
        mPullDownView.setVisibility(View.VISIBLE);
        llNoDataRoot.setVisibility(View.GONE);

        onRefresh();
    }

    /**
     * Cancelling the retry dialog does nothing, so the list stays as it was.
     */
    private static void onDialogDismiss(DialogInterface dialog, int which) {

    }

    @Override
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return new ReceivePayAddedListDataAdapter(this, listData);
	}

	/**
	 * These keys name the fields of each row map. buildListArray writes every one of them except
	 * PARAM_HasPerm.
	 */
	@Override
	public void initListItemKey() {
		listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BusinessCode);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BusinessDate);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BusinessId);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BusinessName);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BusinessType);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_FavAmt);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_Payment);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_Receivables);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_WriteBack);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_HasPerm);

        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BusinessUserId);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_BranchId);
        listItemKey.add(ReceivePayAddedListDataAdapter.PARAM_CreateUserId);
	}
	
	/**
	 * Ignores taps while a refresh is running and taps on positions at or past listData.size(). It
	 * then checks with BusiUtil whether the user may view another user's bill, using the row's
	 * business user, creator and branch ids. If not, it shows a toast and stops.
	 */
	@Override
	@Instrumented
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3)
    {
        VdsAgent.onItemClick(this, arg0, arg1, arg2, arg3);
    	if(getIsRefreshing())
    		return;
        if (arg2 >= listData.size()) {
            return;
        }

        if (!BusiUtil.getLocalUserCanLookOtherBill(listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessUserId).toString(),
                listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_CreateUserId).toString(),
                    listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BranchId).toString())) {
            AndroidUtil.showToastMessage(this, getString(R.string.no_perm_see_bill), Toast.LENGTH_LONG);
            return;
        }

    	// In add mode the detail screen depends on the row's business type. Codes 21 and 2 open
    	// the sale detail actions, 3 opens sale return, 5 opens purchase, 6 opens purchase return,
    	// and 4 and 7 open the receive-pay detail. For example, a row with type "6" opens
    	// BuyReturnDetail_Action with its id as ReturnId.
    	if("1".equals(type))
        {
            int businessType = StringUtil.StringToInt(listData.get(arg2)
                    .get(ReceivePayAddedListDataAdapter.PARAM_BusinessType)
                    .toString());
            String businessId = null;

            Intent intent = new Intent();
            switch (businessType)
            {
                case 21:
                    businessId = listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString();
                    intent.setAction("com.obbedor.wise.seller.order.action.SaleOrderDetail");
                    intent.putExtra("SaleId", businessId);
                    intent.putExtra("canNotDel", true);
                    intent.putExtra("WriteBack", listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_WriteBack).toString());
                    intent.putExtra("SaleNo",listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessCode).toString());
                    break;
                case 2:
                    // 跳转售货单详情
                    businessId = listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString();
                    intent.setAction(WiseActions.SaleDetail_Action);
                    intent.putExtra("SaleId", businessId);
                    intent.putExtra("canNotDel", true);
                    intent.putExtra("WriteBack", listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_WriteBack).toString());
                    intent.putExtra("SaleNo",listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessCode).toString());
                    break;
                case 3:
                    // 跳转售货退货单详情
                    businessId = String.valueOf(listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId));
                    intent.setAction(WiseActions.SaleReturnDetail_Action);
                    intent.putExtra("ReturnId", businessId);
                    intent.putExtra("SaleNo",String.valueOf(listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessCode)));
                    break;
                case 5:
                    // 跳转进货单详情
                    businessId = listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString();
                    intent.setAction(WiseActions.BuyDetail_Action);
                    intent.putExtra("BuyId", businessId);
                    intent.putExtra("WriteBack", String.valueOf(listData.get(arg2).get("WriteBack")));
                    intent.putExtra("IOState", "");
                    break;
                case 6:
                    // 跳转进货退单详情
                    businessId = listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString();
                    intent.setAction(WiseActions.BuyReturnDetail_Action);
                    intent.putExtra("ReturnId", businessId);
                    intent.putExtra("IOState", "");
                    break;
                case 7:
                    // 跳转收付款单详情
                    businessId = listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString();
                    intent.setAction(WiseActions.ReceivePayAdd_Action);
                    intent.putExtra("BusiId", businessId);
                    intent.putExtra("is_pay", isPay);
                    break;
                // Unlike case 7, this passes the write-back state and the caller's contact name
                // and id on to the receive-pay detail.
                case 4:
                    // 跳转收付款单详情
                    intent.setAction(WiseActions.ReceivePayAdd_Action);
                    intent.putExtra("BusiId",listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString());
                    intent.putExtra("WriteBack", listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_WriteBack).toString());
                    intent.putExtra("ContactName", getIntent().getStringExtra("ContactName"));
                    intent.putExtra("ContactId", getIntent().getStringExtra("ContactId"));
                    intent.putExtra("is_pay", isPay);
                    if ("3".equals(type)) {
                        intent.putExtra("CanOperate", false);
                        intent.putExtra("PrintBills", true);
                    }
                    break;
                default:

                    break;
            }

            // Every detail screen opened from this list gets ReceivePay set to true.
            intent.putExtra("ReceivePay",true);
            startActivity(intent);
        }
        else if("2".equals(type) || "3".equals(type))
    	{
    		// In modes "2" and "3" every row is a receive-pay record, so all of them open the same
    		// detail screen. Mode "3" opens it read-only, with printing enabled.
    		Object busiId = listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId);
    		Intent intent = new Intent();
            intent.setAction(WiseActions.ReceivePayAdd_Action);
            intent.putExtra("BusiId", busiId.toString());

            //是否核销了
            intent.putExtra("WriteBack",listData.get(arg2).get(ReceivePayAddedListDataAdapter.PARAM_WriteBack).toString());
            intent.putExtra("is_pay", isPay);
            if ("3".equals(type)) {
                intent.putExtra("CanOperate", false);
                intent.putExtra("PrintBills",true);
            }
            startActivity(intent); 
    	}
	}
    /**
     * Returns false, so the long press is not consumed, while a refresh is running, for a position
     * past the data, or when canChangeStore refuses. All the other paths return true.
     */
    @Override 
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	if(getIsRefreshing())
    		return false;
    	
    	if(position >= listData.size() || !canChangeStore())
    		return false;

        String busiUserId = listData.get(position).get(ReceivePayAddedListDataAdapter.PARAM_BusinessUserId).toString();

        // Voiding needs two permissions: permission to write off another user's bill, and the
        // write-back permission on the pay menu or the receive menu, chosen by isPay.
        if(BusiUtil.getWriteOffOtherBillPerm(listData.get(position).get(ReceivePayAddedListDataAdapter.PARAM_CreateUserId).toString(),
                busiUserId) && (isPay ? BusiUtil.getPermByMenuId(payMenuId, BusiUtil.PERM_WB) : BusiUtil.getPermByMenuId(receiveMenuId, BusiUtil.PERM_WB)))
        {

            // Only mode "2" can void, after the write-back state passes canWriteBack and the
            // account set is not locked. The void request is sent only if the user confirms.
            if("2".equals(type))
            {
                if (!canWriteBack(String.valueOf(listData.get(position).get("WriteBack")))) {
                    return false;
                }
                //账套锁定不能操作
                if(!LoginActivity.IsCanEditData)
                {
                    AndroidUtil.showToastMessage(this,getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
                    return false;
                }
                confirm("确定作废该单据吗？", (dialog, which) -> removeReceivePayAt(position, dialog, which));

            }
            else if("3".equals(type))
            {
                if (!canWriteBack(String.valueOf(listData.get(position).get("WriteBack")))) {
                    return false;
                }
                //账套锁定不能操作
                if(!LoginActivity.IsCanEditData)
                {
                    AndroidUtil.showToastMessage(this,getString(R.string.balance_sob_no_edit),Toast.LENGTH_SHORT);
                    return false;
                }

                if (isPay) {
                    AndroidUtil.showToastMessage(ReceivePayAddedListActivity.this,"作废付款单据请在“支付欠款”菜单下操作",Toast.LENGTH_LONG);
                }else {
                    AndroidUtil.showToastMessage(ReceivePayAddedListActivity.this,"作废收款单据请在“收回欠款”菜单下操作",Toast.LENGTH_LONG);
                }
            }
        }
        else {
            AndroidUtil.showToastMessage(this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
            return true;
        }
        return true;
    }

    /**
     * The row is looked up by the position captured at long-press time. The reply reaches handle's
     * removeReceivePay branch, which shows the message and reloads the list. A JSONException is
     * only printed.
     */
    private void removeReceivePayAt(int position, DialogInterface dialog, int which) {
        try {

            String busiId = listData.get(position).get(ReceivePayAddedListDataAdapter.PARAM_BusinessId).toString();
            financialManagementBusiness.removeReceivePay(isPay ? "2" : "1" , busiId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back closes an open filter menu first. The next Back press then goes to the default
     * handling.
     */
    @Override    
	public boolean onKeyDown(int keyCode, KeyEvent event) {    
    	if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {  
			slidingMenu.toggle();  
			return true;  
		} else {  
			return super.onKeyDown(keyCode, event);  
		}  
	} 

    /**
     * Shows either the pull-down list or the empty-state view, never both at once.
     */
    @Override
    public void setNoData(boolean ifNoData) {
        if (ifNoData) {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);

        } else {
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the reply's data.list array into a new array, keeping the row order. Each server
     * field in lowercase, such as "businesstype", goes under the adapter key that the adapter and
     * the click handlers read. An empty list produces an empty array, and a missing data or list
     * member throws JSONException, which handle catches.
     */
    private JSONArray buildListArray(BusinessData busiData) throws JSONException {
        JSONArray dataA = busiData.getData().getJSONObject(BusinessData.PARAM_DATA).getJSONArray("list");
        JSONArray listA = new JSONArray();
        int len = dataA.length();


        for (int i = 0; i < len; i++) {

            JSONObject item = new JSONObject();
            JSONObject businessData = dataA.getJSONObject(i);
            item.put(ReceivePayAddedListDataAdapter.PARAM_BusinessCode, BusiUtil.getValue(businessData, "businesscode"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_BusinessDate, BusiUtil.getValue(businessData, "businessdatestring"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_BusinessId, BusiUtil.getValue(businessData, "businessid"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_BusinessName, BusiUtil.getValue(businessData, "businessname"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_BusinessType, BusiUtil.getValue(businessData, "businesstype"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_FavAmt, BusiUtil.getValue(businessData, "favamt"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_Payment, BusiUtil.getValue(businessData, "payment"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_Receivables, BusiUtil.getValue(businessData, "receivables"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_WriteBack, BusiUtil.getValue(businessData, "writeback"));

            item.put(ReceivePayAddedListDataAdapter.PARAM_BusinessUserId, BusiUtil.getValue(businessData, "businessuserid"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_BranchId, BusiUtil.getValue(businessData, "branchid"));
            item.put(ReceivePayAddedListDataAdapter.PARAM_CreateUserId, BusiUtil.getValue(businessData, "createuserid"));

            listA.put(item);
        }
        return listA;
    }

}
