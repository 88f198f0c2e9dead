/*
 * Drives the seller home-screen fragment. It reads the current user's quick-menu shortcuts from
 * the local database, and seeds seven defaults the first time a user reaches it. Each shortcut
 * becomes a swipeable row with open, add, pin-to-top and remove actions, and every tap is gated on
 * online mode, server reachability and edit rights. onResume and onHiddenChanged request home sale
 * data and the last money record. The public drawChart and handleQueryLastMoneyRecordOnSuccess
 * take fetched data and paint the trend chart and the amounts on certain rows, using TextViews
 * that renderQuickMenu stored in fields.
 */
package com.obbedor.wise.seller.order.main.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.LoginUserDBHelper;
import com.obbedor.app.core.task.CheckNetTask;
import com.obbedor.app.core.views.JoYinSwipeLayout;
import com.obbedor.app.core.views.OrderMainSaleTrendView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.main.OrderMainActivity;
import com.obbedor.wise.seller.order.main.OrderManageQuickMenuActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderMainFragment extends OrderMainBaseFragment {
    /**
     * Inflated layout root. Every view lookup in this fragment goes through it, so the methods
     * below only work after onCreateView has run.
     */
    private View rootView;

    /**
     * Row view of the online-order menu id from the latest render. It is hidden at render time
     * when the app is not in online pattern.
     */
    private View onlineOrderItemView;

    /**
     * Axis origin, upper bound and tick spacing, written by computeAxisScale. drawChart reads
     * chartStart and chartStep to label ticks and hands both to the trend view.
     */
    private double chartStart;
    private double chartEnd;
    private double chartStep;

    /**
     * Set during renderQuickMenu to the row whose MenuType is 3. If several rows have that type,
     * the last one rendered wins.
     */
    private View menuTypeThreeItemView=null;

    /**
     * Content TextViews taken from the sale, purchase, funds-flow and "100400" rows in
     * renderQuickMenu. Each stays null until such a row is rendered, and
     * handleQueryLastMoneyRecordOnSuccess skips any that are null.
     */
    private TextView saleAmountView = null;
    private TextView buyAmountView = null;
    private TextView fundsFlowView = null;
    private TextView onlineOrderAmountView = null;

    private boolean isInitialized = false;
    private boolean isDataLoaded = false;

    private View itemView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                            Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_order_main, container, false);
        // Fires the decimal-places query before the click listeners are bound. A JSONException
        // from it is only printed, so the view is still returned.
        loadDecimalConfig();
        bindClickListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The quick menu is rebuilt on every resume, so rows added in OrderManageQuickMenuActivity
        // appear when the user comes back. Rendering first also assigns the amount TextViews that
        // the last-money-record data is written into.
        renderQuickMenu(queryQuickMenuList());
        // In online pattern the home sale data is requested. Otherwise the statement card is
        // hidden, so no chart shows in that mode.
        if (BusiUtil.isOnlinePattern()) {
            new ReportBusiness((BaseActivity)getActivity()).querySaleDataForHome();
        } else {
            rootView.findViewById(R.id.cv_statement).setVisibility(View.GONE);
        }

        ((OrderMainActivity) getActivity()).getLastMoneyRecord();
    }

    /**
     * Runs when the fragment is shown or hidden among sibling fragments, rather than resumed. On
     * becoming visible it refreshes the last money record and the sale statement the same way
     * onResume does, but leaves the quick-menu rows as they were.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            ((OrderMainActivity) getActivity()).getLastMoneyRecord();

            if (BusiUtil.isOnlinePattern()) {
                new ReportBusiness((BaseActivity)getActivity()).querySaleDataForHome();
            } else {
                rootView.findViewById(R.id.cv_statement).setVisibility(View.GONE);
            }
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * 加载小数点位数
     */
    private void loadDecimalConfig() {
        // Asks SaleAndStorageBusiness for the configured number of decimal places. A JSONException
        // is printed and otherwise ignored.
        try {
            new SaleAndStorageBusiness((BaseActivity) getActivity()).queryDecimalNum();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化事件
     */
    private void bindClickListeners() {
        // Request code 1 is passed, but the list is re-read in onResume regardless, and onResume
        // runs again when the quick-menu editor closes and this screen returns.
        rootView.findViewById(R.id.tv_add_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), OrderManageQuickMenuActivity.class), 1);
            }
        });

        rootView.findViewById(R.id.ib_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Saves a usage record under module id 1020 before opening search. A
                    // JSONException here is printed and the search still opens.
                    new CommonBusiness(BaseActivity.baseAct).saveBuriedPointRecord(
                            1020, "", "",
                            BusiUtil.getOperateDescByModuleId(1020)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Opens global search through an implicit action, so the handling activity is
                // resolved from the manifest.
                Intent i = new Intent(WiseActions.OverallSearch_Action);
                startActivity(i);
            }
        });

        rootView.findViewById(R.id.ib_barcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same usage record as search, under module id 1021, before the scanner opens.
                    new CommonBusiness(BaseActivity.baseAct).saveBuriedPointRecord(
                            1021, "", "",
                            BusiUtil.getOperateDescByModuleId(1021)
                    );
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent i = new Intent(WiseActions.Scan_Action);
                // Flags the scan as started from the main screen and passes the prompt text for
                // the scanner to show.
                i.putExtra("IsMainActicity", true);
                i.putExtra("ScanHint", "请扫描 商品条形码/商品编号/单据编号");
                startActivity(i);
            }
        });

        rootView.findViewById(R.id.ib_warning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏 `红色小圆点`
                rootView.findViewById(R.id.ib_warning_red_icon).setVisibility(View.GONE);

                // The red dot is cleared before any check, so it disappears even when the warning
                // screen is refused. The online-pattern flag defaults to true when unset. In
                // compatibility mode only a toast is shown. In online pattern, an unreachable
                // server gives an offline toast, a non-editable account set gets an alert, and
                // only otherwise does the precaution screen open.
                if (BusiUtil.getSharedPreferencesValue(getActivity(), APPConstants.IsOnlinePatternKey,true)) {
                    if (!JoyinWiseApplication.isServer_can_connection()) {
                        AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前处于离线状态，该功能暂不可用！", Toast.LENGTH_LONG);
                        return;
                    }

                    // When LoginActivity.IsCanEditData is false, the warning screen is blocked.
                    // The alert text comes from string resources, and its one button only
                    // dismisses it.
                    if (!LoginActivity.IsCanEditData) {
                        ((BaseActivity) getActivity()).alert(
                                getResources().getString(R.string.can_not_show_warning1),
                                getResources().getString(R.string.can_not_show_warning2),
                                null,
                                "知道了",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                },
                                1
                        );
                    } else {
                        Intent i = new Intent(WiseActions.Precaution_Action);
                        startActivity(i);
                    }
                } else {
                    AndroidUtil.showToastMessage(getActivity(), "兼容模式下，该功能暂不可用", Toast.LENGTH_LONG);
                }
            }
        });

        // Delegates to the host activity to open or close the sliding menu. The cast assumes the
        // fragment lives in OrderMainActivity.
        rootView.findViewById(R.id.rl_sliding).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrderMainActivity) getActivity()).toggleSlidingMenu();
            }
        });
    }

    /**
     * Returns the current user's shortcuts as JSON rows with Id, MenuId, MenuName, MenuIcon,
     * MenuDetail, the action names, CanAdd and MenuType, newest updateDate first. The user id is
     * compared case-insensitively. Because of the left join, a shortcut without a matching menu
     * has a null MenuName, and the MenuName <> '' test drops it along with empty names.
     */
    private JSONArray queryQuickMenuList() {
        String userId = UserLoginInfo.getInstances().getUserId();

        String sql = "select a.id as Id,b.menuName as MenuName,a.MenuId as MenuId,b.menuIcon as MenuIcon,b.menuDetail as MenuDetail," +
                "b.ListAct as ListAct,b.NewAct as NewAct,b.OrderListAct," +
                "b.OrderAddAct,b.CanAdd as CanAdd,b.MenuType as MenuType from Local_User_QuickMenu a left join local_menu b on a.menuId = b.menuId " +
                "where lower(a.userid)=lower('" + userId + "') and MenuName <> '' order by a.updateDate desc";

        JSONArray selectQuickList = null;

        try {
            selectQuickList = LoginUserDBHelper.queryJSONArray(sql, null);

            // First use is tracked per user in SharedPreferences, under the lower-cased user id
            // plus "IsFirstUse", defaulting to true. Each user therefore seeds defaults once on
            // this device.
            String firstUseKey = UserLoginInfo.getInstances().getUserId().toLowerCase() + "IsFirstUse";
            boolean isFirstUse = BusiUtil.getSharedPreferencesValue(getActivity(), firstUseKey, true);
            if (isFirstUse) {
                selectQuickList = LoginUserDBHelper.queryJSONArray(sql, null);

                List<String> sqllist = new LinkedList<String>();
                // Each seeded row gets a fresh random UUID as its id. touchQuickMenuItem and
                // removeQuickMenuItem later use that id to address the row.
                String ids = UUID.randomUUID().toString();

                // The seven default shortcuts are stamped now+7 s down to now+1 s. With the
                // query's descending order by updateDate, they come back in the order they are
                // inserted here: "140101" first and "130102" last.
                String insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "140101" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 7), 18) + "')";
                sqllist.add(insertSQL);

                ids = UUID.randomUUID().toString();
                insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "100400" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 6), 18) + "')";
                sqllist.add(insertSQL);

                ids = UUID.randomUUID().toString();
                insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "100101" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 5), 18) + "')";
                sqllist.add(insertSQL);

                ids = UUID.randomUUID().toString();
                insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "100201" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 4), 18) + "')";
                sqllist.add(insertSQL);

                ids = UUID.randomUUID().toString();
                insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "100305" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 3), 18) + "')";
                sqllist.add(insertSQL);

                ids = UUID.randomUUID().toString();
                insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "110201" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 2), 18) + "')";
                sqllist.add(insertSQL);

                ids = UUID.randomUUID().toString();
                insertSQL = "insert into local_user_quickMenu(id,userId,menuId,UpdateDate) values('" + ids + "','" + userId + "','" +
                        "130102" + "','" + StringUtil.toDateTimeStr(DateUtil.addSeconds(new Date(), 1), 18) + "')";
                sqllist.add(insertSQL);

                // The flag is cleared before the inserts run. If exeSQLList throws, the seeding is
                // therefore not retried on a later call, and the failure is only logged.
                String firstUseFlagKey = UserLoginInfo.getInstances().getUserId().toLowerCase() + "IsFirstUse";
                BusiUtil.setSharedPreferencesValue(getActivity(),
                        firstUseFlagKey, false);

                try {
                    // All seven inserts go through one exeSQLList call. An exception is printed
                    // and logged under TAG, and the method still goes on to requery.
                    LoginUserDBHelper.exeSQLList(sqllist);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG,"queryQuickMenuData异常" + e.toString());
                }

                // Requeried so that the returned array contains the seeded rows.
                selectQuickList = LoginUserDBHelper.queryJSONArray(sql, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LogUtil.w(TAG,"selectQuickList="+selectQuickList.toString());

        return selectQuickList;
    }

    /**
     * Rebuilds the shortcut list from scratch by emptying the container and then handling each row
     * in turn. For each row it applies visibility filters, shortens the display name, picks the
     * list and add actions, sets badge, icon and detail text, and wires the open, add, pin-to-top
     * and remove buttons. Any exception, including a missing JSON key, stops the loop and is
     * logged, leaving the rows added so far on screen.
     */
    private void renderQuickMenu(@NonNull final JSONArray selectQuickList){
        LinearLayout quick_menu_list = (LinearLayout) rootView.findViewById(R.id.quick_menu_list);
        // Clearing first keeps repeated renders, from onResume, pin-to-top and remove, from
        // stacking duplicate rows.
        quick_menu_list.removeAllViews();
        try {
            for(int i=0;i<selectQuickList.length();i++){
                final JSONObject obj = selectQuickList.getJSONObject(i);
                final String id = obj.getString("Id");

                final String menuId = obj.getString("MenuId");
                // The in and out rows are skipped while BaseActivity.IsOpenIO is 0.
                if(BaseActivity.IsOpenIO == 0 && (BaseActivity.outMenuId.equals(menuId) || BaseActivity.inMenuId.equals(menuId))){
                    continue;
                }
                // The clearance row shows only when the product type is not 2 and write-off is
                // open for the user. If either condition fails, the row is hidden.
                if(BaseActivity.clearanceMenuId.equals(menuId) &&
                        !(2!=BusiUtil.getProductType()&&UserLoginInfo.getInstances().getIsOpenWriteOff())){
                    continue;
                }
                // "180101" is hidden when the account set cannot be edited.
                if(menuId.equals("180101") && !LoginActivity.IsCanEditData){
                    continue;
                }

                //显示在线订单
                if(menuId.equals("1001001") && (!BusiUtil.isOnlinePattern() || !UserLoginInfo.getInstances().getShowOnlineOrder())){
                    continue;
                }
                // MenuType later selects which extras each tap puts on its Intent.
                int menuType = obj.getInt("MenuType");

                String menuName = obj.getString("MenuName");
                String menu_name = menuName;
                // Long menu names are mapped to short tile titles, and any name not listed is
                // shown unchanged. Only the title changes; the actions and ids stay the same.
                if(menuName.equals("销售单")){
                    menu_name = "销售";
                }else if(menuName.equals("进货单")){
                    menu_name = "进货";
                }else if(menuName.equals("销售退货单")){
                    menu_name = "销售退货";
                }else if(menuName.equals("进货退货单")){
                    menu_name = "进货退货";
                }else if(menuName.equals("客户管理")){
                    menu_name = "客户";
                }else if(menuName.equals("供应商管理")){
                    menu_name = "供应商";
                }else if(menuName.equals("入库单")){
                    menu_name = "入库";
                }else if(menuName.equals("出库单")){
                    menu_name = "出库";
                }else if(menuName.equals("库存盘点")){
                    menu_name = "盘点";
                }else if(menuName.equals("调拨单")){
                    menu_name = "调拨";
                }else if(menuName.equals("商品列表")){
                    menu_name = "商品";
                }else if(menuName.equals("单位设置")){
                    menu_name = "单位";
                }else if(menuName.equals("应收欠款")){
                    menu_name = "应收客户欠款";
                }else if(menuName.equals("应付欠款")){
                    menu_name = "应付供应商欠款";
                }else if(menuName.equals("销售订单")){
                    menu_name = "门店订单";
                }
                // The list action prefers OrderListAct and falls back to ListAct when it is empty.
                String menuAction = BusiUtil.getValue(obj, "OrderListAct");
                String newAction = "";
                if(StringUtil.isStringEmpty(menuAction))
                    menuAction = obj.getString("ListAct");


                // The add action uses the same fallback, OrderAddAct first and then NewAct, and
                // newAction ends up equal to it.
                String orderAddAction = BusiUtil.getValue(obj, "OrderAddAct");

                String menuAddAction = orderAddAction;

                if(StringUtil.isStringEmpty(orderAddAction))
                    menuAddAction = obj.getString("NewAct");
                newAction = menuAddAction;

                // Inflated with no parent. The row is added to quick_menu_list at the end of the
                // iteration, after all its listeners are set.
                View view = getActivity().getLayoutInflater().inflate(R.layout.item_order_main_quick_menu, null);
                if (3 == menuType) {
                    menuTypeThreeItemView = view;
                }
                if (menuId.equals("1001001")) {
                    onlineOrderItemView = view;
                    if (!BusiUtil.isOnlinePattern()) {
                        onlineOrderItemView.setVisibility(View.GONE);
                    }
                }

                TextView data_num = (TextView)view.findViewById(R.id.data_num);
                // The unread badge shows on the out or in row when its counter is positive. Above
                // 99 it reads "99+" on the more_num_bg background: for example, 150 gives "99+"
                // and 7 gives "7". Every other row, and a zero count, hides the badge.
                if(BaseActivity.outMenuId.equals(menuId) && BaseActivity.out_not_read>0){
                    data_num.setVisibility(View.VISIBLE);
                    if(BaseActivity.out_not_read>99){
                        data_num.setText("99+");
                        data_num.setBackgroundResource(R.drawable.more_num_bg);
                    }else{
                        data_num.setBackgroundResource(R.drawable.one_num_bg);
                        data_num.setText(""+BaseActivity.out_not_read);
                    }
                }else if(BaseActivity.inMenuId.equals(menuId) && BaseActivity.in_not_read>0){
                    data_num.setVisibility(View.VISIBLE);
                    if(BaseActivity.in_not_read>99){
                        data_num.setText("99+");
                        data_num.setBackgroundResource(R.drawable.more_num_bg);
                    }else{
                        data_num.setBackgroundResource(R.drawable.one_num_bg);
                        data_num.setText(""+BaseActivity.in_not_read);
                    }
                }else{
                    data_num.setVisibility(View.GONE);
                }

                ((ImageView)view.findViewById(R.id.quick_menu_icon)).setImageResource(AndroidUtil.getMenuItemIcon(obj.getInt("MenuIcon")));
                ((TextView)view.findViewById(R.id.quick_menu_title)).setText(menu_name);

                // These rows keep a handle to their content TextView, so
                // handleQueryLastMoneyRecordOnSuccess can replace the detail line with recent
                // amounts.
                if (BaseActivity.saleMenuId.equals(menuId)) {
                    saleAmountView = (TextView) view.findViewById(R.id.quick_menu_content);
                } else if ("110203".equals(menuId)) {
                    fundsFlowView = (TextView) view.findViewById(R.id.quick_menu_content);
                } else if (BaseActivity.buyMenuId.equals(menuId)) {
                    buyAmountView = (TextView) view.findViewById(R.id.quick_menu_content);
                } else if (menuId.equals("100400")) {
                    onlineOrderAmountView = (TextView) view.findViewById(R.id.quick_menu_content);
                }
                // An empty MenuDetail hides the content line. handleQueryLastMoneyRecordOnSuccess
                // can make it visible again for the captured rows.
                if (StringUtil.isStringNotEmpty(obj.getString("MenuDetail"))) {
                    ((TextView)view.findViewById(R.id.quick_menu_content)).setText(obj.getString("MenuDetail"));
                } else {
                    view.findViewById(R.id.quick_menu_content).setVisibility(View.GONE);
                }

                // CanAdd 0 hides the add button and wires no add listener. Otherwise the listener
                // is attached even when the button stays hidden, which happens for "140302" when
                // the product type is 2. Only in the visible case is the main area's background
                // changed.
                int canAddAction = obj.getInt("CanAdd");
                if(canAddAction == 0){
                    view.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
                }else{
                    if(2==BusiUtil.getProductType() && "140302".equals(menuId)){
                        view.findViewById(R.id.quick_menu_add).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.quick_menu_add).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.quick_menu_main).setBackgroundResource(R.drawable.order_main_quick_menu_left_background);
                    }
                    // Final copy of the add action, so the anonymous listener below can capture
                    // it.
                    final String addAction = newAction;
                    view.findViewById(R.id.quick_menu_add_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // 首次同步中、兼容模式或离线时部分功能不可操作
                            if(!AndroidUtil.getIsOverrideDB()&&!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,APPConstants.IsOnlinePatternKey,true)
                                    && !BaseActivity.login_flag){
                                // Reached only when the database has not been overridden, the
                                // online-pattern flag is false and login_flag is false. All three
                                // must hold.
                                AndroidUtil.showToastMessage(BaseActivity.baseContext,"首次登录正在同步数据，请稍后再试！",Toast.LENGTH_LONG);
                                return;
                            }

                            // An empty add action makes the tap do nothing.
                            if(!StringUtil.isStringNotEmpty(addAction))
                                return;

                            // The clearance, receive and pay ids and the four ids starting with
                            // 160 require online pattern. In compatibility mode they stop with a
                            // toast.
                            if(menuId.equals(BaseActivity.clearanceMenuId) ||
                                    menuId.equals(BaseActivity.receiveMenuId) ||
                                    menuId.equals(BaseActivity.payMenuId) ||
                                    menuId.equals("160101") ||
                                    menuId.equals("160301") ||
                                    menuId.equals("160501") ||
                                    menuId.equals("160401")){//必须在线
                                if(!BusiUtil.getSharedPreferencesValue(getActivity(),APPConstants.IsOnlinePatternKey,true)){
                                    AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前为兼容模式，该功能暂不可用！",Toast.LENGTH_LONG);
                                    return;
                                }
                            }
                            // The clearance, receive and pay ids also need the server to be
                            // reachable. If it is not, a toast shows and a CheckNetTask is
                            // started.
                            if(menuId.equals(BaseActivity.clearanceMenuId) ||
                                    menuId.equals(BaseActivity.receiveMenuId) ||
                                    menuId.equals(BaseActivity.payMenuId)){
                                if(!JoyinWiseApplication.isServer_can_connection()){
                                    AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前处于离线状态，该功能暂不可用！",Toast.LENGTH_LONG);
                                    new CheckNetTask().execute("");
                                    return;
                                }
                            }
                            // Any row is blocked when the server is unreachable while either the
                            // online-pattern flag or login_flag is set.
                            if((BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,APPConstants.IsOnlinePatternKey,true)||BaseActivity.login_flag)&&!JoyinWiseApplication.isServer_can_connection()){//必须在线
                                AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前处于离线状态，不能进行该操作！",Toast.LENGTH_LONG);
                                new CheckNetTask().execute("");
                                return;
                            }
                            // Adding is refused for a non-editable account set. The main-area tap
                            // below has no such check.
                            if(!LoginActivity.IsCanEditData){
                                AndroidUtil.showToastMessage(getActivity(),"当前为已结存账套，不可做任何改动",Toast.LENGTH_SHORT);
                                return;
                            }
                            Intent i = new Intent();
                            // With multi-warehouse on, the sale-order, sale and sale-return rows
                            // switch to their multi-warehouse add actions. Every other row, and
                            // every row when multi-warehouse is off, uses the action chosen from
                            // OrderAddAct or NewAct.
                            if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
                                if(menuId.equals(BaseActivity.saleOrderMenuId))
                                    i.setAction("com.obbedor.wise.seller.order.action.saleOrderAddForMultiWarehouse");
                                else if(menuId.equals(BaseActivity.saleMenuId))
                                    i.setAction(WiseActions.SaleAddForMultiWarehouse_Action);
                                else if(menuId.equals(BaseActivity.saleReturnMenuId))
                                    i.setAction(WiseActions.SaleReturnAddForWarehouse_Action);
                                else
                                    i.setAction(addAction);

                            }else{
                                i.setAction(addAction);
                            }

                            // menuType picks at most one extra. Types 1 and 2 set operateParam to
                            // Custom or Supplier, 3 and 4 set is_pay to false or true, and 6 and 5
                            // set activityType to "2" or "1". Other types add nothing.
                            if(1==menuType){
                                i.putExtra("operateParam", "Custom");
                            }else if(2==menuType){
                                i.putExtra("operateParam", "Supplier");
                            }else if(3 == menuType){
                                i.putExtra("is_pay", false);
                            }else if(4 == menuType){
                                i.putExtra("is_pay", true);
                            }else if(6 == menuType){//调拨单
                                i.putExtra("activityType", "2");
                            }else if(5 == menuType){//盘点
                                i.putExtra("activityType", "1");
                            }
                            getActivity().startActivity(i);
                        }
                    });
                }
                final String action = menuAction;
                // The main area opens the row's list screen. Its guards follow the add button's
                // pattern, with a shorter online-pattern list, a wider server-reachability list
                // that includes the report ids, and no edit-rights check.
                view.findViewById(R.id.quick_menu_main).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if(!AndroidUtil.getIsOverrideDB()&&!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,APPConstants.IsOnlinePatternKey,true)
                                && !BaseActivity.login_flag){
                            AndroidUtil.showToastMessage(BaseActivity.baseContext,"首次登录正在同步数据，请稍后再试！",Toast.LENGTH_LONG);
                            return;
                        }

                        if(!StringUtil.isStringNotEmpty(action))
                            return;

                        if(menuId.equals(BaseActivity.clearanceMenuId) ||
                                menuId.equals(BaseActivity.receiveMenuId) ||
                                menuId.equals(BaseActivity.payMenuId) ||
                                menuId.equals("160501") ||
                                menuId.equals("160401")){//必须在线
                            if(!BusiUtil.getSharedPreferencesValue(getActivity(),APPConstants.IsOnlinePatternKey,true)){
                                AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前为兼容模式，该功能暂不可用！",Toast.LENGTH_LONG);
                                return;
                            }
                        }
                        if(menuId.equals(BaseActivity.clearanceMenuId) ||
                                menuId.equals(BaseActivity.receiveMenuId) ||
                                menuId.equals(BaseActivity.payMenuId) ||
                                menuId.equals(BaseActivity.saleReportMenuId) ||
                                menuId.equals(BaseActivity.buyReportMenuId) ||
                                menuId.equals(BaseActivity.stockReportMenuId) ||
                                menuId.equals(BaseActivity.busiReportMenuId) ||
                                menuId.equals(BaseActivity.profitReportMenuId) ||
                                menuId.equals(BaseActivity.emReportMenuId)||
                                menuId.equals(BaseActivity.internetReport)){
                            if(!JoyinWiseApplication.isServer_can_connection()){
                                AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前处于离线状态，该功能暂不可用！",Toast.LENGTH_LONG);
                                new CheckNetTask().execute("");
                                return;
                            }
                        }
                        if((BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,APPConstants.IsOnlinePatternKey,true)||BaseActivity.login_flag)&&!JoyinWiseApplication.isServer_can_connection()){//必须在线
                            AndroidUtil.showToastMessage(BaseActivity.baseContext,"当前处于离线状态，该功能暂不可用！",Toast.LENGTH_LONG);
                            new CheckNetTask().execute("");
                            return;
                        }
                        // The Intent is built from the action name by
                        // ManageBaseDataMenuActivity.menuIntent, rather than by a bare setAction.
                        Intent i = ManageBaseDataMenuActivity.menuIntent(action);
                        if(1 == menuType){
                            i.putExtra("operateParam", "Custom");
                        } else if(2 == menuType){
                            i.putExtra("operateParam", "Supplier");
                        } else if(3 == menuType){
                            i.putExtra("is_pay", false);
                        } else if(4 == menuType){
                            i.putExtra("is_pay", true);
                        } else if(401 == menuType||402 == menuType||403 == menuType||405 == menuType||406 == menuType||407 == menuType){
                            i.putExtra("Type", menuType);
                        } else if(menuId.equals("1001001")){ //在线订单
                            i.putExtra("SaleType", 2);
                        } else if(6 == menuType){//调拨单
                            i.putExtra("activityType", "2");
                        }else if(5 == menuType){//盘点
                            i.putExtra("activityType", "1");
                        }
                        getActivity().startActivity(i);
                    }
                });
                // btnTop and btnRemove sit inside this JoYinSwipeLayout, and setIos(true) is
                // applied to every row.
                JoYinSwipeLayout joYinSwipeLayout = (JoYinSwipeLayout)view.findViewById(R.id.joYinSwipeLayout);
                joYinSwipeLayout.setIos(true);
                if(selectQuickList.length()<=0)
                    joYinSwipeLayout.setSwipeEnable(false);
                Button btnTop = (Button)view.findViewById(R.id.btnTop);
                btnTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Both buttons capture this render's array and the row's Id. Each handler
                        // rewrites the table and re-renders, which replaces this view.
                        touchQuickMenuItem(selectQuickList,id);
                    }
                });
                Button btnRemove = (Button)view.findViewById(R.id.btnRemove);
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        removeQuickMenuItem(selectQuickList,id);
                    }
                });
                quick_menu_list.addView(view);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "createSelectedMenu异常" + e.toString());
        }
    }

    /**
     * Moves a shortcut to the top by setting its updateDate to now, since the list is ordered by
     * updateDate descending, and then re-renders. Nothing happens with one row or none, as there
     * is nothing to reorder. The length checked is the full query result, which includes rows
     * filtered out during rendering.
     */
    private void touchQuickMenuItem(JSONArray selectQuickList, String id){
        if(selectQuickList.length() > 1) {
            String sql = "update local_user_quickmenu set updateDate='" + StringUtil.toDateTimeStr(new Date()) + "' where id = '" + id + "'";
            LoginUserDBHelper.exeSQL(sql);
            renderQuickMenu(queryQuickMenuList());
        }
    }

    /**
     * Deletes the shortcut row by its Id and re-renders. An empty array means no row could have
     * been tapped, so nothing runs.
     */
    private void removeQuickMenuItem(JSONArray selectQuickList, String id){
        if(selectQuickList.length() > 0) {
            String sql = "delete from local_user_quickmenu where id = '" + id + "'";
            LoginUserDBHelper.exeSQL(sql);
            renderQuickMenu(queryQuickMenuList());
        }
    }

    /**
     * Fills the seven-slot chart arrays from data, so data must hold at most seven entries, and
     * slots beyond data.length() keep earlier values. Each Date has '/' turned into '.'.
     * OfflineSaleAmt and OnlineSaleAmt are used as doubles for the min/max scan but truncated to
     * int for plotting, so 1234.9 plots as 1234. A new trend view is then built and added to
     * customCurveChart1.
     */
    public void drawChart(JSONArray data) throws JSONException {
        double max = Double.MIN_VALUE;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            chartDates[i] = item.getString("Date").replace('/', '.');
            double off = item.getDouble("OfflineSaleAmt");
            double on = item.getDouble("OnlineSaleAmt");
            offlineSaleAmounts[i] = (int) off;
            onlineSaleAmounts[i] = (int) on;
            max = Math.max(max, Math.max(off, on));
            min = Math.min(min, Math.min(off, on));
        }

        // Four intervals give five ticks, which matches axisLabels' length of five. Label i is
        // chartStart + i * chartStep, so ticks at -2000, 0, 2000, 4000 and 6000 are labelled
        // "-2000" through "6000".
        computeAxisScale(min, max, 4);
        for (int i = 0; i < axisLabels.length; i++) {
            axisLabels[i] = formatAmount(chartStart + i * chartStep);
        }

        List<int[]> data2= new ArrayList<>();
        List<Integer> data2color = new ArrayList<>();
        // The online series comes first with color_wd and the offline series second with color_md.
        // The two lists are parallel, so the colors must stay in the same order as the series.
        data2.add(onlineSaleAmounts);
        data2color.add(R.color.color_wd);
        data2.add(offlineSaleAmounts);
        data2color.add(R.color.color_md);

        LinearLayout customCurveChart1 = (LinearLayout) rootView.findViewById(R.id.customCurveChart1);
        View view = new OrderMainSaleTrendView(getActivity(), chartDates, axisLabels, data2, data2color,false, chartStep, chartStart);
        // Tapping the chart opens the sale report with ReportType 6, for the seven days ending
        // now, passed as millisecond bounds.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent onlineStatementIntent = new Intent(getActivity(), SaleReportActivity.class);
                Date endDate = new Date();
                onlineStatementIntent.putExtra("StartTimeInMilli", DateUtil.addDay(endDate, -7).getTime());
                onlineStatementIntent.putExtra("EndTimeInMilli", endDate.getTime());
                onlineStatementIntent.putExtra("ReportType", 6);
                startActivity(onlineStatementIntent);
            }
        });
        customCurveChart1.addView(view);
    }

    /**
     * Formats an axis value with at most one decimal and no grouping. Magnitudes of 10000 or more
     * are divided by 10000 and suffixed with 万. For example, 15000 gives "1.5万", -20000 gives
     * "-2万", 950 gives "950" and 12.34 gives "12.3".
     */
    private String formatAmount(double amount) {
        DecimalFormat df = new DecimalFormat("#####.#");
        if (Math.abs(amount) >= 10000) {
            String value = df.format(amount / 10000);
            return value + "万";
        }

        return df.format(amount);
    }

    /**
     * Picks a round tick step and an origin covering [rangeStart, rangeEnd], storing them in
     * chartStep, chartStart and chartEnd. It returns without changing them when intervalNum is
     * below 1 or the range is inverted. Example with min 0, max 5000 and 4 intervals: gap is 5000,
     * the decade is 3 and cs is 10. Options up to 150 give a count of at least 4, while 200 gives
     * int(5000/2000)+1 = 3. So chartStep = 2000, chartStart = -2000 and chartEnd = 6000.
     */
    private void computeAxisScale(double rangeStart, double rangeEnd, int intervalNum) {
        if (intervalNum < 1) {
            return;
        }
        if (rangeEnd < rangeStart) {
            return;
        }
        double gap = rangeEnd - rangeStart;
        // A range narrower than 1, such as when all values are equal, is widened symmetrically to
        // width 1, so the logarithm below is never negative. For example, 5..5 becomes 4.5..5.5.
        if ((rangeEnd - rangeStart) < 1) {
            rangeEnd = rangeEnd + (1 - gap) / 2;
            rangeStart = rangeStart - (1 - gap) / 2;
        }
        gap = rangeEnd - rangeStart;
        // The integer part of log10(gap) gives the decade, and cs is two decades lower, so the
        // step options scale with the data. For example, gap 24000 gives decade 4 and cs 100.
        double iteration = (int) (Math.log(gap) / Math.log(10));
        double cs = Math.pow(10, (iteration - 2));
        double[] stepOption = new double[] { 1, 1.5, 2, 2.5, 3, 5, 10, 15, 20, 25, 50, 100, 150, 200, 250, 500, 1000, 2000, 10000, 50000, };
        int step = 0;
        // Takes the first, and so smallest, option whose count int(gap / (option * cs)) + 1 is
        // below intervalNum. If none qualifies, step stays 0 and the smallest option is used.
        for (int i = 0; i < stepOption.length; i++) {
            int count = (int) (gap / (stepOption[i] * cs)) + 1;
            if (count < intervalNum) {
                step = i;
                break;
            }
        }
        chartStep = stepOption[step] * cs;
        // The origin is one step below the first multiple of chartStep at or above rangeStart, so
        // it always lies strictly below rangeStart. For example, rangeStart 1000 with step 10000
        // gives (1 - 1) * 10000 = 0.
        chartStart = ((int) Math.ceil(rangeStart / chartStep) - 1) * chartStep;
        chartEnd = 0.0;
        int maxCount = 0;
        // Walks up one step at a time until a tick passes rangeEnd, leaving chartEnd one step
        // above the last tick that did not. For example, ticks -2000, 0, 2000 and 4000 stay at or
        // below 5000, so chartEnd = 6000.
        while (true) {
            if ((chartStart + chartStep * maxCount) > rangeEnd) {
                break;
            }
            chartEnd = chartStart + chartStep * (maxCount + 1);
            maxCount++;
        }
    }

    /**
     * Requests fresh home sale data and shows the statement card. toggleToOffOnlineMode only hides
     * the card again.
     */
    public void toggleToOnlineMode() {
        new ReportBusiness((BaseActivity)getActivity()).querySaleDataForHome();
        rootView.findViewById(R.id.cv_statement).setVisibility(View.VISIBLE);
    }

    public void toggleToOffOnlineMode() {
        rootView.findViewById(R.id.cv_statement).setVisibility(View.GONE);
    }

    /**
     * Reads the object under BusinessData.PARAM_DATA and fills the row detail lines captured by
     * renderQuickMenu. Each line is set only when its view exists and its key is present, so a
     * missing key leaves the MenuDetail text, or the hidden state, as rendered. FundsFlow is an
     * object whose BusiName is shown before its LastAmt.
     */
    public void handleQueryLastMoneyRecordOnSuccess(BusinessData bd) throws JSONException {
        JSONObject responseData= bd.getData().getJSONObject(BusinessData.PARAM_DATA);

        if (saleAmountView != null && responseData.has("SaleAmt")) {
            saleAmountView.setText("最近新增销售" + StringUtil.parseMoneySplitView(responseData.getString("SaleAmt")));
            saleAmountView.setVisibility(View.VISIBLE);
        }

        if (buyAmountView != null && responseData.has("BuyAmt")) {
            buyAmountView.setText("最近新增进货" + StringUtil.parseMoneySplitView(responseData.getString("BuyAmt")));
            buyAmountView.setVisibility(View.VISIBLE);
        }

        if (fundsFlowView != null && responseData.has("FundsFlow")) {
            JSONObject info = responseData.getJSONObject("FundsFlow");
            fundsFlowView.setText("最近一笔:" + info.getString("BusiName") + StringUtil.parseMoneySplitView(info.getString("LastAmt")));
            fundsFlowView.setVisibility(View.VISIBLE);
        }

        if (onlineOrderAmountView != null && responseData.has("OnlineSaleOrderAmt")) {
            onlineOrderAmountView.setText("最近新增订货:" + StringUtil.parseMoneySplitView(responseData.getString("OnlineSaleOrderAmt")));
            onlineOrderAmountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chart buffers reused across drawChart calls: seven day slots per series and five axis labels
     * for the four intervals.
     */
    String[] chartDates = new String[7];
    String[] axisLabels = new String[5];
    int[] offlineSaleAmounts = new int[7];
    int[] onlineSaleAmounts = new int[7];
}
