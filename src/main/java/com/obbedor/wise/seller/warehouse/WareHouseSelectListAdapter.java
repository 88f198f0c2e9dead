/*
 * Renders rows of a warehouse JSONArray for warehouse selection. getView fills each row from the
 * JSONObject at that position and adds a branch header for product type 1 when the branch changes
 * from the previous row. It also flags rows whose product count and SN count differ. It shares
 * header state with WarehouseSelectListActivity through the static pri_branchId and reads that
 * activity's static ClassType to decide whether to show the locked tag.
 */
package com.obbedor.wise.seller.warehouse;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.basedata.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WareHouseSelectListAdapter extends BaseAdapter {

    /**
     * JSON keys looked up in every row object; they are public and not final.
     */
    public static String PARAM_WarehouseId = "WarehouseId";
    public static String PARAM_WarehouseName = "WarehouseName";
    public static String PARAM_BranchId = "BranchId";
    public static String PARAM_BranchName = "BranchName";
    public static String PARAM_ProductCount = "ProductCount";
    public static String PARAM_SNCount = "SNCount";
    public static String PARAM_CountEqual = "CountEqual";

    Activity activity = null;
    JSONArray dataArray = null;
    private LayoutInflater inflater = null;

    public WareHouseSelectListAdapter(Activity activity, JSONArray dataArray) {
        this.activity = activity;
        this.dataArray = dataArray;
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not used, so each row is built
        // from scratch.
        View curView = null;

        // pri_branchId holds the branch of the last header shown. It starts empty at position 0
        // and is cleared after the last row. The header itself is decided from the previous row in
        // dataArray, so rows must be grouped by branch.
        if (0 == position) {
            WarehouseSelectListActivity.pri_branchId = "";
        }

        try {
            curView = inflater.inflate(R.layout.warehouse_select_list_item, null);
            JSONObject curData = dataArray.getJSONObject(position);
            TextView tv_header = (TextView) curView.findViewById(R.id.tv_header);
            TextView txt_stock = (TextView) curView.findViewById(R.id.txt_stock);

            // The stock label text is replaced only when neither multi-warehouse nor IO is
            // enabled; otherwise the layout's own text stays.
            if (!UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
                    && !UserLoginInfo.getInstances().getIsOpenIO()) {
                txt_stock.setText("库存数量");
            }

            if (1 == BusiUtil.getProductType()) {
                String branchId = curData.getString(WareHouseSelectListAdapter.PARAM_BranchId);
                String branchName = curData.getString(WareHouseSelectListAdapter.PARAM_BranchName);
                // The first row has no previous branch and always shows the header.
                String prevBranchId = position > 0 ? dataArray.getJSONObject(position - 1).getString(WareHouseSelectListAdapter.PARAM_BranchId) : "";
                // With rows grouped by branch, each branch gets one header: for branches A, A, B
                // the headers appear at positions 0 and 2. An empty previous branch ID also forces
                // a header.
                if (!StringUtil.isStringEmpty(prevBranchId) && prevBranchId.equals(branchId)) {
                    tv_header.setVisibility(View.GONE);
                } else {
                    tv_header.setText(branchName);
                    tv_header.setVisibility(View.VISIBLE);
                    WarehouseSelectListActivity.pri_branchId = branchId;
                }
            } else {
                tv_header.setVisibility(View.GONE);
            }
            // 列表最后一项，重置分店标记
            if (dataArray.length() - 1 == position) {
                // Cleared after the last row so the next pass over the list starts without a
                // remembered branch.
                WarehouseSelectListActivity.pri_branchId = "";
            }
            String warehouseName = curData.getString(WareHouseSelectListAdapter.PARAM_WarehouseName);
            ((TextView) curView.findViewById(R.id.warehouseName)).setText(warehouseName);

            TextView tv_product_count = (TextView) curView.findViewById(R.id.product_count);
            String prodContent = curData.getString(WareHouseSelectListAdapter.PARAM_ProductCount);
            tv_product_count.setText(prodContent);

            int snCount = StringUtil.StringToInt(curData.getString(WareHouseSelectListAdapter.PARAM_SNCount));
            TextView tv_sn_count = (TextView) curView.findViewById(R.id.sn_count);
            tv_sn_count.setText(snCount + "");

            int productCount = StringUtil.StringToInt(prodContent);

            // Read with get().toString(), so CountEqual works whether the reply holds it as a
            // number or as a string.
            int countEqual = StringUtil.StringToInt(curData.get(WareHouseSelectListAdapter.PARAM_CountEqual).toString());
            // Any mismatch shows the arrow and colours the SN count red, e.g. ProductCount 5 and
            // SNCount 3. When the counts match, the arrow is hidden with INVISIBLE, keeping its
            // space, only if BaseActivity.state is non-zero and CountEqual is 1.
            if (productCount != snCount) {
                curView.findViewById(R.id.arrow_ll).setVisibility(View.VISIBLE);
                tv_sn_count.setTextColor(activity.getResources().getColor(R.color.red));
            } else {
                if (BaseActivity.state != 0 && countEqual == 1) {
                    curView.findViewById(R.id.arrow_ll).setVisibility(View.INVISIBLE);
                } else {
                    curView.findViewById(R.id.arrow_ll).setVisibility(View.VISIBLE);
                }
                tv_sn_count.setTextColor(activity.getResources().getColor(R.color.text_color_two));
            }

            // The locked tag shows only for IsLocked "1" while the selecting activity's ClassType
            // is "EditMerchandise".
            String isLocked = BusiUtil.getValue(curData, "IsLocked");
            if (isLocked.equals("1") && WarehouseSelectListActivity.ClassType.equals("EditMerchandise")) {
                curView.findViewById(R.id.tv_locked).setVisibility(View.VISIBLE);
            } else {
                curView.findViewById(R.id.tv_locked).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Any failure while filling the row is printed, and the view built so far is still
            // returned.
            e.printStackTrace();
        }
        return curView;
    }

}
