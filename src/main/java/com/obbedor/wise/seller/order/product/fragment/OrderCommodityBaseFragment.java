/*
 * Base for the order commodity edit and detail fragments. It finds each row view in the inflated
 * layout, registers itself as their click listener and sends every click, by view id, to a hook
 * method. There are two binding passes: initViews for the editable form and bindViews for the
 * detail page. They look up many of the same ids, so one click handler serves both pages. On the
 * edit form, each change to the barcode field is written straight into commodityInfo's main unit.
 * The initial-stock row hides itself based on the login's permission, and the serial-number rows
 * hide themselves based on the login's settings.
 */
package com.obbedor.wise.seller.order.product.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.fragment.BaseFragment;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;

import org.json.JSONArray;

/**
 * Abstract because the barcode, name, price and accessory clicks have no default; every other
 * click and layout hook defaults to doing nothing.
 */
public abstract class OrderCommodityBaseFragment extends BaseFragment implements View.OnClickListener{

    protected View rootView;
    /*查看简介*/
    protected TextView remarkView;
    protected EditText remarkEdit;
    /*商品名称*/
    protected SelectView productDescription;
    /*条形码*/
    protected SelectView multiUnitView;
    /*条形码*/
    protected TextView barcodeEdit;
    /*条形码*/
    protected RelativeLayout singleUnitView;
    /*条形码（详情页：只显示，不写回商品）*/
    protected SelectView multiUnitBarcodeView;
    /**
     * Detail-page counterparts of barcodeEdit and singleUnitView, bound only by bindViews; the
     * base initViews leaves them unset.
     */
    protected TextView barcodeView;
    protected RelativeLayout barcodeLayout;
    /*标准售价*/
    protected SelectView price;
    /*计量单位*/
    protected JSONArray unitsJson;
    /*设置序列号*/
    protected SelectView snDetailView;
    /*启用序列号*/
    protected SwitchView snSwitch;
    /**
     * bindViews binds this to the same swv_sn id that initSnSwitch has just given to snSwitch, so
     * on the detail page both fields hold one view.
     */
    protected SwitchView snManageSwitch;
    /*期初库存*/
    protected SelectView initStock;
    /*库存预警*/
    protected SelectView stockWarn;
    /*配件对应关系*/
    protected SelectView relative;
    /*配件对应*/
    protected JSONArray relatedJson = null;
    /*参数*/
    protected JSONArray specsJson;
    /**
     * Must be assigned before any text reaches barcodeEdit, because the barcode watcher writes
     * through its main unit on every change.
     */
    protected OrderCommodityInfoEntity commodityInfo;
    protected boolean modified = false;
    /*价格已填写提示*/
    protected TextView priceHintView;
    /*序列号提示*/
    protected View snMsgView;
    /*序列号仓库、期初库存、期初数量*/
    protected JSONArray snWarehouseList;
    protected JSONArray initStockArray;
    protected JSONArray initCountArray;
    /*商品有未完成的待出入库单据（不可开启序列号）*/
    protected boolean hasUnfinishedBills = false;

    /*记录扫描条形码拼接*/
    private String barcodeText = "";

    /*记录扫描名称拼接*/
    private String nameText = "";

    /**
     * The click is reported to the GrowingIO agent first and then dispatched on the view id; ids
     * not listed here do nothing. The multi-unit barcode id is shared by multiUnitView and
     * multiUnitBarcodeView, so a barcode click on either page lands in onClickBarcode.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.sv_multi_unit_barcode) { //条形码
            onClickBarcode();
        } else if (id == R.id.sv_product_description) { //名称
            onClickProductDescription();
        } else if (id == R.id.sv_price) { //价格
            onClickInputPrice();
        } else if (id == R.id.sv_relative) { //配件
            onClickRelativeProduct();
        } else if (id == R.id.sv_sn) { //设置序列号
            onClickSnManage();
        } else if (id == R.id.sv_init) { //期初
            onClickInitStock();
        } else if (id == R.id.sv_stockWarn) { //预警
            onClickStockWarn();
        }
    }

    /**
     * The order is fixed. initUnitView runs before any base row is bound, so it cannot use fields
     * such as price or snDetailView. initClassView runs after the barcode fields are bound, and
     * initRelativeView runs last.
     */
    protected void initViews(View view) {
        initUnitView(view);

        initBarcodeView(view);

        initClassView(view);

        initProductDescriptionView(view);

        initPriceView(view);

        initStockView(view);

        initStockWarnView(view);

        initSnSwitch(view);

        initLabelViews(view);

        initRelativeView(view);
    }

    /**
     * The detail page's rows, in the same order; its barcode views only show the barcode, so its
     * placeholder never reaches the product.
     */
    protected void bindViews(View view) {
        // Mirrors initViews but uses the detail-page name and label hooks, and binds the barcode
        // rows inline instead of calling initBarcodeView, so no text watcher is attached on this
        // page.
        initUnitNameView(view);
        multiUnitBarcodeView = (SelectView) view.findViewById(R.id.sv_multi_unit_barcode);
        barcodeView = (TextView) view.findViewById(R.id.tv_single_unit_barcode_value);
        barcodeLayout = (RelativeLayout) view.findViewById(R.id.rl_single_unit_barcode);
        multiUnitBarcodeView.setOnClickListener(this);
        initClassNameView(view);
        initProductDescriptionView(view);
        initPriceView(view);
        initStockView(view);
        initStockWarnView(view);
        initSnSwitch(view);
        snManageSwitch = (SwitchView) view.findViewById(R.id.swv_sn);
        initLabelView(view);
        initRelativeView(view);
    }

    /*********************** 条形码 ***********************/
    protected void initBarcodeView(View view) {
        //条形码
        multiUnitView = (SelectView) view.findViewById(R.id.sv_multi_unit_barcode);
        barcodeEdit = (TextView) view.findViewById(R.id.tv_single_unit_barcode_value);
        singleUnitView = (RelativeLayout) view.findViewById(R.id.rl_single_unit_barcode);
        multiUnitView.setOnClickListener(this);
        // TextWatcher callbacks also fire for programmatic setText calls, so filling this field
        // from a loaded product writes that value back into the main unit as well.
        barcodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scanned barcodes can carry a line break. Setting the stripped text fires this
                // callback again with the clean value, which is then stored; the raw value is
                // never stored.
                if(s.toString().contains("\n")) {
                    barcodeEdit.setText(s.toString().replace("\n",""));
                    return;
                }

                // An emptied field stores an empty string, not null.
                commodityInfo.getMainUnit().setBarcode(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /*********************** 名称 ***********************/
    protected void initProductDescriptionView(View view) {
        productDescription = (SelectView) view.findViewById(R.id.sv_product_description);
        productDescription.setOnClickListener(this);
    }

    /*********************** 标准售价 ***********************/
    protected void initPriceView(View view) {
        price = (SelectView) view.findViewById(R.id.sv_price);
        price.setOnClickListener(this);
        priceHintView = (TextView) view.findViewById(R.id.tv_price_hint);
    }

    /*********************** 期初库存 ***********************/
    protected void initStockView(View view) {
        /*期初库存*/
        initStock = (SelectView) view.findViewById(R.id.sv_init);
        initStock.setOnClickListener(this);
        //没有库存查看权限就不显示期初库存
        if (!BusiUtil.getPermByMenuId("140101", BusiUtil.PERM_INIT_STOCK)) {
            // Without the initial-stock permission for this menu the row is set to GONE, not just
            // invisible, so the rows below close up; its click listener stays attached but a GONE
            // row receives no taps.
            initStock.setVisibility(View.GONE);
        }
    }

    /*********************** 库存预警 ***********************/
    protected void initStockWarnView(View view) {
        stockWarn = (SelectView) view.findViewById(R.id.sv_stockWarn);
        stockWarn.setOnClickListener(this);
    }

    /*********************** 序列号销售 ***********************/
    protected void initSnSwitch(View view) {
        snSwitch = (SwitchView) view.findViewById(R.id.swv_sn);
        snDetailView = (SelectView) view.findViewById(R.id.sv_sn);
        snDetailView.setOnClickListener(this);
        snMsgView = view.findViewById(R.id.sn_msg);
        // When serial numbers are off for this login, both the switch and its detail row are
        // removed; snMsgView is bound but keeps whatever visibility the layout gives it.
        if (!UserLoginInfo.getInstances().getIsOpenSN()) {
            snSwitch.setVisibility(View.GONE);
            snDetailView.setVisibility(View.GONE);
        }
    }

    /*********************** 配件对应 ***********************/
    protected void initRelativeView(View view) {
        relative = (SelectView) view.findViewById(R.id.sv_relative);
        relative.setOnClickListener(this);
    }

    /*********************** 页面初始化 ***********************/
    protected void initUnitView(View view) {}
    /**
     * Empty layout hooks: initViews calls the first three and bindViews the three detail-page
     * ones, so a subclass overrides only the ones its layout needs.
     */
    protected void initClassView(View view) {}
    protected void initLabelViews(View view) {}
    /* 详情页 */
    protected void initUnitNameView(View view) {}
    protected void initClassNameView(View view) {}
    protected void initLabelView(View view) {}



    /*********************** 功能区 ***********************/
    protected abstract void onClickBarcode();
    protected abstract void onClickProductDescription();
    /**
     * Empty hooks that nothing in this class calls; subclasses decide when to run them.
     */
    protected void loadActivityState() {}
    protected void requestCommodityInfo() {}
    protected abstract void onClickInputPrice();
    /**
     * Two-step hooks: a click reaches onClickInitStock and its siblings, which by default forward
     * to the detail-page variants, so a page can override either layer.
     */
    protected void onClickInitStock() { onClickInitialValue(); }
    protected void onClickStockWarn() { onClickStockWarnValue(); }
    protected void onClickSnManage() { onClickSnDetail(); }
    /* 详情页 */
    protected void onClickInitialValue() {}
    protected void onClickStockWarnValue() {}
    protected void onClickSnDetail() {}
    protected abstract void onClickRelativeProduct();
}
