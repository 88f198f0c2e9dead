/*
 * Builds the paging and filter parameters for the account drop-down list and sends them
 * asynchronously to the account-list URL, with results delivered to the given callback. Boolean
 * filters travel as the strings "1" or "0". A failed put is only logged, and the request is still
 * sent.
 */
package com.obbedor.wise.seller.repository;

import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRepository {
    public static void queryAccountDropDownList(SuccessCallBack successCallBack, String branchId
            ,int curPage,int rp,boolean showPayAccount,boolean showStopAccount,boolean isPayEndDate){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rp", rp);
            jsonObject.put("Page", curPage);
            jsonObject.put("ShowPayAccount", showPayAccount?"1":"0");
            jsonObject.put("ShowStopAccount", showStopAccount?"1":"0");
            jsonObject.put("IsPayEndDate", isPayEndDate?"1":"0");
            jsonObject.put("BranchId", branchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncRequestUtil.getInstance().request(successCallBack, jsonObject, APPUrl.URL_Account_AccountList);
    }
}
