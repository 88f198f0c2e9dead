/*
 * Shows the warehouse list in a locking mode and saves which warehouses are locked. onCreate picks
 * a ViewMode from the "ForLocking" intent extra, builds its layout, then asks WarehouseLoader to
 * query the warehouses. The reply comes back through handle, which has the loader parse it and the
 * view mode redraw. The loader's warehouses list is shared by both inner classes and ends with one
 * empty placeholder entry that the save path strips out. A successful lock-state update closes the
 * activity with result code 1.
 */
package com.obbedor.wise.seller.warehouse;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.basedata.warehouse.Warehouse;
import com.obbedor.wise.seller.activity.basedata.warehouse.WarehouseBuilder;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryWarehouseListActivity extends BaseActivity {
    private WarehouseLoader loader = new WarehouseLoader();
    /**
     * Assigned only when the "ForLocking" extra is true; handle and the loader call into it after
     * the query returns.
     */
    private ViewMode viewMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean forLocking = getIntent().getBooleanExtra("ForLocking", false);
        if (forLocking) {
            viewMode = new LockingViewMode();
        }

        viewMode.initView();
        loader.loadWarehouses();
    }

    /**
     * Dispatches server replies by action name: a successful lock update shows a toast, returns
     * result 1 and finishes, and a successful list query is parsed by the loader. Any failed reply
     * shows its message in a dialog, and JSON errors are only printed.
     */
    @Override
    public void handle(Object obj, MessageType messageType) {
        try {
            if (obj instanceof BusinessData) {
                BusinessData businessData = (BusinessData) obj;
                boolean isSuccess = businessData.getData().getBoolean(
                        BusinessData.RP_IsSuccess);
                if (isSuccess) {
                    if (businessData.getActionName().equals("ACT_WareHouse_UpdateWarehouseLockState")) {
                        AndroidUtil.showToastMessage(this, "保存成功", Toast.LENGTH_LONG);
                        setResult(1);
                        finish();
                    } else if (businessData.getActionName().equals("ACT_WareHouse_QueryWareHouseDropDownList")) {
                        loader.parseWarehouseList(businessData);
                    }
                } else {
                    sendMessageToActivity(businessData.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    abstract class ViewMode {
        public abstract void initView();

        public abstract void refreshView();
    }

    private class LockingViewMode extends ViewMode {
        private TitleBarView titleBar;
        private ListView warehouseList;
        private ImageView noDataImage;
        private WarehouseSelectForLockingAdapter selectAdapter;
        /**
         * Branch names are passed to the adapter only for product type 1 when the logged-in user
         * belongs to the system branch.
         */
        private boolean showBranch = BusiUtil.getProductType() == 1 && UserLoginInfo.getInstances().getIsSysBranch();

        @Override
        public void initView() {
            setContentView(R.layout.activity_warehouse_list);
            this.titleBar = (TitleBarView) findViewById(R.id.tbv_title);
            this.warehouseList = (ListView) findViewById(R.id.lv_data);
            this.noDataImage = (ImageView) findViewById(R.id.iv_no_data);

            setupTitleBar();
        }

        private void setupTitleBar() {
            titleBar.setTitle("选择仓库");
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onSaveClick, "完成");
        }

        /**
         * Filters a copy of the shared list, so the placeholder stays in loader.warehouses for the
         * adapter while only entries with a warehouse ID are sent to the server.
         */
        private void onSaveClick(final View v) {
            List<Warehouse> data = new ArrayList<>(loader.warehouses);

            // 去掉没有仓库ID的占位项
            Iterator<Warehouse> iterator = data.iterator();
            while (iterator.hasNext()) {
                Warehouse w = iterator.next();
                if (TextUtils.isEmpty(w.getWarehouseId()))
                    iterator.remove();
            }

            loader.saveLockState(data);
        }

        @Override
        public void refreshView() {
            // A size of 1 or less means the reply held no warehouses and only the trailing
            // placeholder is present; for example an empty Data array gives size 1 and shows the
            // no-data image.
            if (loader.warehouses.size() <= 1) {
                this.noDataImage.setVisibility(View.VISIBLE);
                this.warehouseList.setVisibility(View.GONE);
            } else {
                selectAdapter = new WarehouseSelectForLockingAdapter(InventoryWarehouseListActivity.this, loader.warehouses, showBranch);
                warehouseList.setAdapter(selectAdapter);
            }
        }
    }

    /**
     * Owns the warehouse list and the business calls; its query results reach it only through the
     * activity's handle method.
     */
    private class WarehouseLoader {
        private List<Warehouse> warehouses = new ArrayList<>();
        private SaleAndStorageBusiness business = new SaleAndStorageBusiness(InventoryWarehouseListActivity.this);

        public void loadWarehouses() {
            // System-branch users query with "0" and no branch, other users with "1" and their own
            // branch ID. Page 1 with Integer.MAX_VALUE as the page size asks for every warehouse
            // in one reply.
            String lockedOnly = "0";
            String branchId = "";
            if (!UserLoginInfo.getInstances().getIsSysBranch()) {
                lockedOnly = "1";
                branchId = UserLoginInfo.getInstances().getBranchId();
            }

            try {
                business.queryWareHouseDropDownList(lockedOnly, branchId, 1, Integer.MAX_VALUE, UserLoginInfo.getInstances().getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds one Warehouse per entry of the reply's Data array, reading IsLocked "1" as locked
         * and any other value as unlocked, then appends the placeholder and redraws. Entries are
         * added to the existing list, so a reply with two entries gives a list of three.
         */
        void parseWarehouseList(BusinessData businessData) throws JSONException {
            final JSONArray jsonArray = businessData.getData().getJSONArray("Data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Warehouse warehouse = new WarehouseBuilder()
                        .warehouseId(BusiUtil.getValue(item, "WarehouseId"))
                        .warehouseName(BusiUtil.getValue(item, "WarehouseName"))
                        .branchId(BusiUtil.getValue(item, "BranchId"))
                        .branchName(BusiUtil.getValue(item, "BranchName"))
                        .isLocked(BusiUtil.getValue(item, "IsLocked").equals("1"))
                        .createWarehouse();
                warehouses.add(warehouse);
            }

            warehouses.add(new WarehouseBuilder().createWarehouse());

            viewMode.refreshView();
        }

        void saveLockState(List<Warehouse> data) {
            try {
                business.updateWarehouseLockState(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
