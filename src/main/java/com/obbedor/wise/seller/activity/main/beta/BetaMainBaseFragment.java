/*
 * Base class for the main screen's tab fragments. It runs the initTop and sendRequestToServer
 * hooks when the fragment is first created, and runs them again with redrawView each time the
 * fragment is shown after being hidden. The handle…OnSuccess methods parse server replies into
 * static fields on BaseActivity and into UserLoginInfo. They are marked CallSuper, so overrides
 * must call them to keep that shared state current. The host must be BetaMainActivity, because the
 * IO handler casts to it.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.fragment.BaseFragment;
import com.obbedor.wise.seller.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BetaMainBaseFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Default layout; both subclasses shown override onCreateView with their own layouts.
        return inflater.inflate(R.layout.beta_main_sale_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Covers first creation only; onHiddenChanged covers later reshowing when tabs are
        // switched with hide and show rather than being recreated.
        initTop();
        sendRequestToServer();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only becoming visible triggers a refresh; hiding does nothing beyond the super call.
        if(!hidden){
            initTop();
            sendRequestToServer();
            redrawView();
        }
        super.onHiddenChanged(hidden);
    }

    public void initTop(){}

    public void sendRequestToServer(){}

    public void onChangeToOnlineMode(){}

    public void onChangeToOfflineMode(){}

    public void redrawView(){}

    @CallSuper
    public void handleQueryIOStateOnSuccess(BusinessData response) throws JSONException {
        // Expected reply: Data holds IsOpenIO plus IOOut and IOIn objects, each with Count and
        // LastDate. A missing key throws JSONException partway through, leaving the fields already
        // written updated.
        JSONObject data = response.getData().getJSONObject(BusinessData.PARAM_DATA);
        BaseActivity.IsOpenIO = data.getInt("IsOpenIO");

        JSONObject ioOut = data.getJSONObject("IOOut");
        BaseActivity.out_not_read = ioOut.getInt("Count");
        BaseActivity.last_read_out_list_time = ioOut.getString("LastDate");

        JSONObject ioIn = data.getJSONObject("IOIn");
        BaseActivity.in_not_read = ioIn.getInt("Count");
        BaseActivity.last_read_in_list_time = ioIn.getString("LastDate");

        // Example: out 0 and in 3 sets hasNoReadIO to true; only both counts at zero clears it.
        if(BaseActivity.out_not_read ==0 && BaseActivity.in_not_read == 0){
            BaseActivity.hasNoReadIO = false;
        }else{
            BaseActivity.hasNoReadIO = true;
        }

        // Refreshes the bottom bar's buttons after the unread flags change. The cast throws if the
        // host is another activity.
        BetaMainActivity activity = (BetaMainActivity)getActivity();
        activity.getBottomBarView().setAllBottomButtonBySelectedIndex();

    }

    @CallSuper
    public void handleQuerySnOnSuccess(BusinessData response) throws JSONException {
        JSONObject data = response.getData();
        JSONObject dataObj = data.getJSONObject("Data");

        int configValue =dataObj.getInt("ConfigValue");
        // Values other than 0 or 1 leave isOpenSn unchanged, and that earlier value is still
        // copied into UserLoginInfo below.
        if(configValue == 0)
            BaseActivity.isOpenSn = false;
        else if(configValue == 1)
            BaseActivity.isOpenSn = true;

        UserLoginInfo.getInstances().setIsOpenSN(BaseActivity.isOpenSn);
    }

    @CallSuper
    public void handleQueryLastMoneyRecordOnSuccess(BusinessData response) throws JSONException {

    }

    @CallSuper
    public void handleQuerySaleForMainOnSuccess(BusinessData response) throws JSONException {

    }

    @CallSuper
    public void handleQueryClientOverdueOnSuccess(BusinessData response) throws JSONException {
        JSONObject data = response.getData().getJSONObject(BusinessData.PARAM_DATA);
        // The overdue flag goes straight into hasNoReadReceivePay; a missing or non-boolean value
        // throws JSONException.
        BaseActivity.hasNoReadReceivePay = data.getBoolean("IsOverDue");
    }
}
