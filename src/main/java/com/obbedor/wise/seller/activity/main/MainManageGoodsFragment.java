/*
 * Builds the goods-management tab inside MainWithFragmentsActivity and shows or hides its menu
 * entries from the host's query results. onCreateView inflates the layout and removes four entries
 * when the product type is 2. sendRequestToServer asks the host to run four queries. The
 * handle...OnSuccess overrides below toggle the in/out and serial-number entries or fill the sales
 * and purchase menus with amounts. Online-order visibility is set by drawOnlineOrder and by the
 * online/offline mode switches. The top bar comes from the host activity, and initTop rewrites its
 * title, search flag and layout for this tab.
 */
package com.obbedor.wise.seller.activity.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.views.MainTopBarView;
import com.obbedor.wise.seller.views.SecondMenuItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainManageGoodsFragment extends MainBaseFragment {
    /**
     * Obtained from the host activity in initViews, so it is null until onCreateView has run.
     */
    private MainTopBarView topBarView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.main_manage_goods_fragment, container, false);
        initViews(layoutView);
        return layoutView;
    }

    @Override
    public void sendRequestToServer() {
        // The cast has no check, so this fragment must be hosted by MainWithFragmentsActivity.
        // This method only starts the host's queries and updates no view itself.
        MainWithFragmentsActivity act = ((MainWithFragmentsActivity)getActivity());
        act.queryIOState();
        act.queryIsOpenSn();
        act.queryLastMoneyRecord();
        act.checkShowOnlineOrder();
    }

    @Override
    public void onResume() {
        // Hides any soft keyboard still showing when this tab resumes, before the base resume
        // logic runs.
        AndroidUtil.hideSoftInputFromWindow(getActivity());
        super.onResume();
    }


    @Override
    public void initTop() {
        topBarView.setTitle("慧管货");
        topBarView.setOverallSearch(false);
        topBarView.setTopView();
    }

    private void initViews(View v) {
        // Must be assigned before the product-type check, because setRedDotVisibility below goes
        // through topBarView.
        topBarView = ((MainWithFragmentsActivity)getActivity()).getTopBarView();
        // For product type 2 the four entries are set to GONE rather than INVISIBLE, so they leave
        // no gap in the layout. The top-bar red dot is also turned off.
        if(2 == BusiUtil.getProductType()){
            v.findViewById(R.id.transfer_menu).setVisibility(View.GONE);
            v.findViewById(R.id.sn_menu).setVisibility(View.GONE);
            v.findViewById(R.id.sale_order_menu).setVisibility(View.GONE);
            v.findViewById(R.id.buy_order_menu).setVisibility(View.GONE);
            //不显示红色消息小点点
            topBarView.setRedDotVisibility(false);
        }
    }

    @Override
    public void handleQueryIOStateOnSuccess(BusinessData data) throws JSONException {
        super.handleQueryIOStateOnSuccess(data);
        // The in/out entries need both the IO flag from the login info and a product type other
        // than 2. Their badges take the unread counts held in BaseActivity's static fields.
        // Example: IO on and type 1 shows both with counts; IO on and type 2 hides both.
        if(UserLoginInfo.getInstances().getIsOpenIO() && BusiUtil.getProductType() != 2){
            getView().findViewById(R.id.out_menu).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.in_menu).setVisibility(View.VISIBLE);
            ((SecondMenuItemView)getView().findViewById(R.id.out_menu)).setNoReadCount(BaseActivity.out_not_read);
            ((SecondMenuItemView)getView().findViewById(R.id.in_menu)).setNoReadCount(BaseActivity.in_not_read);
        }else{
            getView().findViewById(R.id.out_menu).setVisibility(View.GONE);
            getView().findViewById(R.id.in_menu).setVisibility(View.GONE);
        }
    }

    @Override
    public void handleQuerySnOnSuccess(BusinessData data) throws JSONException {
        super.handleQuerySnOnSuccess(data);
        // The serial-number entry follows the static BaseActivity.isOpenSn flag, read after the
        // base handler has run.
        if(!BaseActivity.isOpenSn){
            getView().findViewById(R.id.sn_menu).setVisibility(View.GONE);
        }else{
            getView().findViewById(R.id.sn_menu).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleQueryLastMoneyRecordOnSuccess(BusinessData data) throws JSONException {
        super.handleQueryLastMoneyRecordOnSuccess(data);

        // getJSONObject throws JSONException if the data object is missing, and the exception
        // propagates to the caller. Each of the four amount keys is optional: a missing key leaves
        // that menu's text unchanged. Present values are formatted by parseMoneySplitView with the
        // app-wide decimal digits and prefixed with a fixed label.
        JSONObject jsonObject = data.getData().getJSONObject(BusinessData.PARAM_DATA);

        if(jsonObject.has("SaleAmt"))
            ((SecondMenuItemView)getView().findViewById(R.id.sale_menu)).setContent("最近新增销售"+
                    StringUtil.parseMoneySplitView(jsonObject.getString("SaleAmt"), BaseActivity.MoneyDecimalDigits));

        if(jsonObject.has("BuyAmt"))
            ((SecondMenuItemView)getView().findViewById(R.id.buy_menu)).setContent("最近新增进货"+
                    StringUtil.parseMoneySplitView(jsonObject.getString("BuyAmt"), BaseActivity.MoneyDecimalDigits));

        if(jsonObject.has("SaleOrderAmt"))
            ((SecondMenuItemView)getView().findViewById(R.id.sale_order_menu)).setContent("最近新增销售订货"+
                    StringUtil.parseMoneySplitView(jsonObject.getString("SaleOrderAmt"), BaseActivity.MoneyDecimalDigits));

        if(jsonObject.has("BuyOrderAmt"))
            ((SecondMenuItemView)getView().findViewById(R.id.buy_order_menu)).setContent("最近新增进货订货"+
                    StringUtil.parseMoneySplitView(jsonObject.getString("BuyOrderAmt"), BaseActivity.MoneyDecimalDigits));
    }


    public void drawOnlineOrder() {
        // The online-order entry is visible only when the user's show-online-order flag is set and
        // the app is in online pattern; in every other case it is GONE.
        if(UserLoginInfo.getInstances().getShowOnlineOrder()
                && BusiUtil.isOnlinePattern()){
            getView().findViewById(R.id.sale_order_line_menu).setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.sale_order_line_menu).setVisibility(View.GONE);
        }
    }

    @Override
    public void onChangeToOfflineMode() {
        // Offline mode always hides the online-order entry, before the base class handles the mode
        // change.
        getView().findViewById(R.id.sale_order_line_menu).setVisibility(View.GONE);
        super.onChangeToOfflineMode();
    }

    @Override
    public void onChangeToOnlineMode() {
        // Unlike drawOnlineOrder, this does not check isOnlinePattern. When the flag is false, the
        // entry keeps whatever visibility it had.
        if(UserLoginInfo.getInstances().getShowOnlineOrder())
            getView().findViewById(R.id.sale_order_line_menu).setVisibility(View.VISIBLE);
        super.onChangeToOnlineMode();

    }



}
