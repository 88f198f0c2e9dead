package com.obbedor.wise.seller.repository;

import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the branch list request used by the branch pickers; the whole answer (branches in Data)
 * goes to successCallBack through AsyncRequestUtil.
 */
public class BranchRepository {
    /** The branch list action (the one the branch list screen also uses). */
    private static final String ACT_QueryBranchList = "ACT_Branch_QueryBranchList";

    /** All branches in one page. */
    public static void queryBranchList(SuccessCallBack successCallBack) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("SearchValue", "");
            jsonObject.put("PageIndex", 1);
            jsonObject.put("PageSize", Integer.MAX_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncRequestUtil.getInstance().request(successCallBack, jsonObject, ACT_QueryBranchList);
    }
}
