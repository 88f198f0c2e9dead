package com.obbedor.wise.seller.order.product.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.fragment.BaseFragment;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;

import org.json.JSONArray;

/**
 * Base of the online-order product fragments (edit and detail). It binds the rows both share
 * (barcode, description, price, initial stock, stock warning, serial numbers, related products)
 * and routes their clicks to the hooks the subclasses override. The edit fragment binds through
 * initViews, the detail fragment through bindViews; both end in the same binding.
 */
public abstract class OrderCommodityBaseFragment extends BaseFragment implements View.OnClickListener {

    protected final String tag = getClass().getSimpleName();

    protected View rootView;
    protected OrderCommodityInfoEntity commodityInfo;

    /*多单位条形码*/
    protected SelectView multiUnitView;
    protected SelectView multiUnitBarcodeView;
    /*单单位条形码*/
    protected View singleUnitView;
    protected View barcodeLayout;
    protected EditText barcodeEdit;
    protected TextView barcodeView;
    /*价格*/
    protected TextView priceHintView;
    /*序列号*/
    protected SwitchView snManageSwitch;
    protected SwitchView snSwitch;
    protected View snDetailView;
    protected View snMsgView;
    /*备注*/
    protected EditText remarkEdit;
    protected TextView remarkView;

    /*序列号仓库、期初库存、期初数量*/
    protected JSONArray snWarehouseList;
    protected JSONArray initStockArray;
    protected JSONArray initCountArray;
    /*商品有未完成的单据（不可改序列号管理）*/
    protected boolean hasUnfinishedBills = false;

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.sv_multi_unit_barcode) { //条形码
            onClickBarcode();
        } else if (id == R.id.sv_product_description) { //简介
            onClickProductDescription();
        } else if (id == R.id.sv_price) { //价格
            onClickInputPrice();
        } else if (id == R.id.sv_init) { //期初
            onClickInitStock();
            onClickInitialValue();
        } else if (id == R.id.sv_stockWarn) { //预警
            onClickStockWarn();
            onClickStockWarnValue();
        } else if (id == R.id.sv_sn) { //序列号
            onClickSnManage();
            onClickSnDetail();
        } else if (id == R.id.sv_relative) { //配件
            onClickRelativeProduct();
        }
    }

    /** Edit-side entry: binds the shared rows. */
    protected void initViews(View view) {
        bindViews(view);
    }

    /** Binds the shared rows, then lets the subclass bind its own unit, barcode, class, label and SN rows. */
    protected void bindViews(View view) {
        multiUnitView = (SelectView) view.findViewById(R.id.sv_multi_unit_barcode);
        multiUnitBarcodeView = multiUnitView;
        singleUnitView = view.findViewById(R.id.rl_single_unit_barcode);
        barcodeLayout = singleUnitView;
        View barcodeValue = view.findViewById(R.id.tv_single_unit_barcode_value);
        if (barcodeValue instanceof EditText) {
            barcodeEdit = (EditText) barcodeValue;
        }
        if (barcodeValue instanceof TextView) {
            barcodeView = (TextView) barcodeValue;
        }
        priceHintView = (TextView) view.findViewById(R.id.tv_price_hint);
        snManageSwitch = (SwitchView) view.findViewById(R.id.swv_sn);
        snSwitch = snManageSwitch;
        snDetailView = view.findViewById(R.id.sv_sn);
        snMsgView = view.findViewById(R.id.sn_msg);
        listen(multiUnitView);
        listen(view.findViewById(R.id.sv_product_description));
        listen(view.findViewById(R.id.sv_price));
        listen(view.findViewById(R.id.sv_init));
        listen(view.findViewById(R.id.sv_stockWarn));
        listen(snDetailView);
        listen(view.findViewById(R.id.sv_relative));
        //没有库存查看权限就不显示期初库存
        View init = view.findViewById(R.id.sv_init);
        if (init != null && !BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_INIT_STOCK)) {
            init.setVisibility(View.GONE);
        }
        // With serial numbers turned off for the account, the switch and its row are hidden.
        if (!UserLoginInfo.getInstances().getIsOpenSN()) {
            if (snManageSwitch != null) snManageSwitch.setVisibility(View.GONE);
            if (snDetailView != null) snDetailView.setVisibility(View.GONE);
        }
        initUnitView(view);
        initUnitNameView(view);
        initBarcodeView(view);
        initClassView(view);
        initClassNameView(view);
        initLabelViews(view);
        initLabelView(view);
        initSnSwitch(view);
    }

    private void listen(View v) {
        if (v != null) {
            v.setOnClickListener(this);
        }
    }

    /*********************** 页面初始化（子类按需覆盖） ***********************/
    protected void loadActivityState() {}
    protected void requestCommodityInfo() {}
    protected void initUnitView(View v) {}
    protected void initUnitNameView(View v) {}
    protected void initBarcodeView(View v) {}
    protected void initClassView(View v) {}
    protected void initClassNameView(View v) {}
    protected void initLabelViews(View v) {}
    protected void initLabelView(View v) {}
    /** Binds the serial-number switch (snSwitch and snManageSwitch are the same view). */
    protected void initSnSwitch(View v) {
        snManageSwitch = (SwitchView) v.findViewById(R.id.swv_sn);
        snSwitch = snManageSwitch;
    }

    /*********************** 功能区（子类按需覆盖） ***********************/
    protected void onClickBarcode() {}
    protected void onClickProductDescription() {}
    protected void onClickInputPrice() {}
    protected void onClickInitStock() {}
    protected void onClickInitialValue() {}
    protected void onClickStockWarn() {}
    protected void onClickStockWarnValue() {}
    protected void onClickSnManage() {}
    protected void onClickSnDetail() {}
    protected void onClickRelativeProduct() {}
}
