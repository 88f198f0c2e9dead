package com.obbedor.wise.seller.activity.main;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.fragment.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the tabs of MainWithFragmentsActivity. Each time a tab is created or shown again its top
 * bar is set up (initTop) and its queries sent (sendRequestToServer); the host passes the answers to
 * the handleQuery...OnSuccess hooks, which keep the shared flags on BaseActivity up to date.
 */
public abstract class MainBaseFragment extends BaseFragment {

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		initTop();
		sendRequestToServer();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			initTop();
			sendRequestToServer();
		}
		super.onHiddenChanged(hidden);
	}

	public void initTop() {
	}

	public void sendRequestToServer() {
	}

	public void onChangeToOnlineMode() {
	}

	public void onChangeToOfflineMode() {
	}

	/** Data: IsOpenIO, IOOut / IOIn（Count、LastDate） */
	@CallSuper
	public void handleQueryIOStateOnSuccess(BusinessData response) throws JSONException {
		JSONObject data = response.getData().getJSONObject(BusinessData.PARAM_DATA);
		BaseActivity.IsOpenIO = data.getInt("IsOpenIO");
		UserLoginInfo.getInstances().setIsOpenIO(BaseActivity.IsOpenIO == 1);
		JSONObject ioOut = data.getJSONObject("IOOut");
		BaseActivity.out_not_read = ioOut.getInt("Count");
		BaseActivity.last_read_out_list_time = ioOut.getString("LastDate");
		JSONObject ioIn = data.getJSONObject("IOIn");
		BaseActivity.in_not_read = ioIn.getInt("Count");
		BaseActivity.last_read_in_list_time = ioIn.getString("LastDate");
		BaseActivity.hasNoReadIO = BaseActivity.out_not_read != 0 || BaseActivity.in_not_read != 0;
	}

	/** Data.ConfigValue：0 关闭、1 启用序列号 */
	@CallSuper
	public void handleQuerySnOnSuccess(BusinessData response) throws JSONException {
		int configValue = response.getData().getJSONObject(BusinessData.PARAM_DATA).getInt("ConfigValue");
		if (configValue == 0)
			BaseActivity.isOpenSn = false;
		else if (configValue == 1)
			BaseActivity.isOpenSn = true;
		UserLoginInfo.getInstances().setIsOpenSN(BaseActivity.isOpenSn);
	}

	@CallSuper
	public void handleQueryLastMoneyRecordOnSuccess(BusinessData response) throws JSONException {
	}
}
