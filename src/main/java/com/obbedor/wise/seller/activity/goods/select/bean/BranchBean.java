package com.obbedor.wise.seller.activity.goods.select.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A branch (shop) as the branch lists answer it.
 */
public class BranchBean {
    private String BranchId = "";
    private String BranchName = "";

    /** The branches of a JSON array text; an empty list for empty text. */
    public static List<BranchBean> getList(String json) {
        List<BranchBean> list = json == null || json.isEmpty() ? null
                : new Gson().<List<BranchBean>>fromJson(json, new TypeToken<List<BranchBean>>() { }.getType());
        return list == null ? new ArrayList<BranchBean>() : list;
    }

    public String getBranchId() {
        return BranchId == null ? "" : BranchId;
    }

    public String getBranchName() {
        return BranchName == null ? "" : BranchName;
    }
}
