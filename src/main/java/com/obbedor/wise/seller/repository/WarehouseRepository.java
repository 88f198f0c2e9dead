package com.obbedor.wise.seller.repository;

import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the warehouse drop-down list requests used by the warehouse pickers; the whole answer
 * (warehouses in Data) goes to the callback through AsyncRequestUtil.
 */
public class WarehouseRepository {
    /** The warehouse drop-down action (the one SaleAndStorageBusiness also uses). */
    private static final String ACT_QueryWareHouseDropDownList = "ACT_WareHouse_QueryWareHouseDropDownList";

    /**
     * The warehouses of a branch ("" for all) that the user may use. isShowStop "1" also lists
     * stopped warehouses; isCheckPerm "1" limits the list to the user's warehouse permissions.
     */
    public static void queryWareHouseDropDownList(SuccessCallBack successCallBack, String branchId, int curPage,
                                                  int rp, String userId, String isShowStop, String isCheckPerm) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchId", branchId);
            jsonObject.put("PageIndex", curPage);
            jsonObject.put("PageSize", rp);
            jsonObject.put("OwnerId", userId);
            jsonObject.put("IsShowStop", isShowStop);
            jsonObject.put("IsCheckPerm", isCheckPerm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance().request(successCallBack, jsonObject, ACT_QueryWareHouseDropDownList);
    }

    /** Every warehouse of every branch (with its IsLocked state), in one page. */
    public static void queryWarehouseDropDownList(SuccessCallBack successCallBack) {
        queryWareHouseDropDownList(successCallBack, "", 1, Integer.MAX_VALUE, "", "0", "0");
    }

    /**
     * The warehouses of a branch for the "products not counted" screen; startDate and endDate are
     * the counting period the screen shows.
     */
    public static void queryWarehouseDropDownListForCheckStock(SuccessCallBack successCallBack, String startDate,
                                                               String endDate, String branchId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("BranchId", branchId);
            jsonObject.put("StartDate", startDate);
            jsonObject.put("EndDate", endDate);
            jsonObject.put("PageIndex", 1);
            jsonObject.put("PageSize", Integer.MAX_VALUE);
            jsonObject.put("IsShowStop", "0");
            jsonObject.put("IsCheckPerm", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance().request(successCallBack, jsonObject, ACT_QueryWareHouseDropDownList);
    }
}
