/*
 * Builds the price screen for one product: retail, three rank prices, wholesale, lowest and
 * purchase prices for a main unit and up to three vice units, either as editable inputs or as a
 * read-only view. The static launchers pack the units into an Intent. onCreate reads them back,
 * decides whether automatic linking starts switched on, then builds and fills the views. In edit
 * mode, TextWatchers copy each typed price to other fields: across units by each vice unit's
 * ratio, and across retail and rank prices by the rank rates. Focus flags and latches, kept by
 * onFocusChange, decide when a watcher may act. Saving validates every visible unit, then writes
 * the texts into the shared MerchandiseSaveActivity.unitJSONArray or back into the UnitEntity
 * objects returned in the result Intent.
 */
package com.obbedor.wise.seller.order.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnFocusChangeListener so that one instance receives focus events from every
 * price input and can keep the focus flags that gate all the watchers below.
 */
public class OrderProductPriceActivity extends BaseActivity implements View.OnFocusChangeListener{
    /**
     * Units deserialized from the launch Intent. mainUnit is always dereferenced during setup, so
     * callers must pass it. The vice units are read only when multiUnit is true, and every access
     * to them in this class sits behind a multiUnit check. On save in the non-JSON path, these
     * same objects are changed in place and put back into the result.
     */
    private UnitEntity mainUnit;
    private UnitEntity viceUnit1;
    private UnitEntity viceUnit2;
    private UnitEntity viceUnit3;

    /**
     * Both arrays are created only when custom levels are on; otherwise they stay null. Each use
     * of them (hints and recalcLinkedPrices) runs only behind a customLevelOpen check. Labels keep
     * the percent form for display; rates hold the same values divided by 100.
     */
    private String[] clientRankLabels; // 等级价比例文字
    private double[] clientRankRates; // 等级价比例

    private int launchType; // 启动类型，0为编辑，1为详情
    /**
     * Read from the IsMultiUnit extra. It decides whether vice units are loaded, laid out,
     * validated, linked and returned.
     */
    private boolean multiUnit; // 多单位
    /**
     * Copied once from UserLoginInfo in initPriceData. It controls whether rank fields are shown
     * and whether retail and rank prices are linked through recalcLinkedPrices.
     */
    private boolean customLevelOpen; // 客户等级开

    /**
     * EditView wrappers for the main unit's seven prices. Focus events arrive for the inner input
     * returned by getEtInput(), so onFocusChange matches against that view rather than the
     * wrapper.
     */
    private EditView mainRetailPrice;
    private EditView mainRankPrice1;
    private EditView mainRankPrice2;
    private EditView mainRankPrice3;
    private EditView mainWholesalePrice;
    private EditView mainLowestPrice;
    private EditView mainPurchasePrice;

    /**
     * Vice unit 1 inputs. They are looked up only when viceUnit1 is non-empty, so they stay null
     * otherwise. That is why every later use checks viceUnit1.isEmpty() first.
     */
    private EditView viceUnit1RetailPrice;
    private EditView viceUnit1RankPrice1;
    private EditView viceUnit1RankPrice2;
    private EditView viceUnit1RankPrice3;
    private EditView viceUnit1WholesalePrice;
    private EditView viceUnit1LowestPrice;
    private EditView viceUnit1PurchasePrice;

    /**
     * Vice unit 2 inputs, looked up and non-null only when viceUnit2 is non-empty; the same
     * isEmpty guard protects each use.
     */
    private EditView viceUnit2RetailPrice;
    private EditView viceUnit2RankPrice1;
    private EditView viceUnit2RankPrice2;
    private EditView viceUnit2RankPrice3;
    private EditView viceUnit2WholesalePrice;
    private EditView viceUnit2LowestPrice;
    private EditView viceUnit2PurchasePrice;

    /**
     * Vice unit 3 inputs, looked up and non-null only when viceUnit3 is non-empty; the same
     * isEmpty guard protects each use.
     */
    private EditView viceUnit3RetailPrice;
    private EditView viceUnit3RankPrice1;
    private EditView viceUnit3RankPrice2;
    private EditView viceUnit3RankPrice3;
    private EditView viceUnit3WholesalePrice;
    private EditView viceUnit3LowestPrice;
    private EditView viceUnit3PurchasePrice;

    /**
     * Opens the screen in edit mode (LaunchType 0) from an Activity. The result comes back through
     * reqCode with result code 0. Depending on product type, the main unit either comes back as
     * the MainUnit extra or is written into the shared JSON array. Vice units come back as
     * ViceUnit1..3 extras when multiUnit is true.
     */
    public static void launchActivityForEdit(Activity activity, int reqCode, boolean multiUnit,
                                             @Nullable UnitEntity mainUnitEntity, @Nullable UnitEntity viceUnitEntity1, @Nullable UnitEntity viceUnitEntity2, @Nullable UnitEntity viceUnitEntity3){
        Intent intent = new Intent(activity, OrderProductPriceActivity.class);
        intent.putExtra("LaunchType", 0);
        intent.putExtra("IsMultiUnit", multiUnit);
        intent.putExtra("MainUnit", mainUnitEntity);
        intent.putExtra("ViceUnit1", viceUnitEntity1);
        intent.putExtra("ViceUnit2", viceUnitEntity2);
        intent.putExtra("ViceUnit3", viceUnitEntity3);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Same as the Activity variant, but starts from a Fragment so the result is delivered to that
     * fragment. The Intent's context is fragment.getActivity(), so the fragment must be attached
     * when this is called.
     */
    public static void launchActivityForEdit(Fragment fragment, int reqCode, boolean multiUnit,
                                             @Nullable UnitEntity mainUnitEntity, @Nullable UnitEntity viceUnitEntity1, @Nullable UnitEntity viceUnitEntity2, @Nullable UnitEntity viceUnitEntity3){
        Intent intent = new Intent(fragment.getActivity(), OrderProductPriceActivity.class);
        intent.putExtra("LaunchType", 0);
        intent.putExtra("IsMultiUnit", multiUnit);
        intent.putExtra("MainUnit", mainUnitEntity);
        intent.putExtra("ViceUnit1", viceUnitEntity1);
        intent.putExtra("ViceUnit2", viceUnitEntity2);
        intent.putExtra("ViceUnit3", viceUnitEntity3);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * Opens the screen read-only (LaunchType 1) with plain startActivity. No result is expected,
     * and the title bar gets no save button because setupTitleBar adds it only for launch type 0.
     */
    public static void launchActivityForDetail(Activity activity, boolean multiUnit,
                                             @Nullable UnitEntity mainUnitEntity, @Nullable UnitEntity viceUnitEntity1, @Nullable UnitEntity viceUnitEntity2, @Nullable UnitEntity viceUnitEntity3){
        Intent intent = new Intent(activity, OrderProductPriceActivity.class);
        intent.putExtra("LaunchType", 1);
        intent.putExtra("IsMultiUnit", multiUnit);
        intent.putExtra("MainUnit", mainUnitEntity);
        intent.putExtra("ViceUnit1", viceUnitEntity1);
        intent.putExtra("ViceUnit2", viceUnitEntity2);
        intent.putExtra("ViceUnit3", viceUnitEntity3);
        activity.startActivity(intent);
    }

    /**
     * initPriceData must run before initUi. The view setup reads launchType, multiUnit, the units,
     * customLevelOpen and clientRankLabels, and all of these are filled by initPriceData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_product_price);

        initPriceData();
        initUi();
    }

    /**
     * Loads the units, sets the starting value of pricesSetManually, and prepares the rank rates
     * when custom levels are on.
     */
    private void initPriceData(){
        // Must come first: checkHasPrices dereferences mainUnit and, when multiUnit is true, the
        // vice units.
        loadIntentData();
        checkHasPrices();
        customLevelOpen = UserLoginInfo.getInstances().getIsOpenCustomLevel();
        if (customLevelOpen)
        {
            // "##.##" keeps at most two decimals and drops trailing zeros, so the hint text stays
            // short. For example, a rate of 95.0 becomes "95", 87.5 becomes "87.5", and 33.333
            // becomes "33.33".
            DecimalFormat df = new DecimalFormat("##.##");
            clientRankLabels = new String[3];
            clientRankRates = new double[3];
            // Only the first three entries of getClientPFRates() are used, one per rank price, so
            // that array must hold at least three values.
            clientRankRates[0] = UserLoginInfo.getInstances().getClientPFRates()[0];
            clientRankRates[1] = UserLoginInfo.getInstances().getClientPFRates()[1];
            clientRankRates[2] = UserLoginInfo.getInstances().getClientPFRates()[2];

            // Labels are formatted before the division below, so hints show the percent figure.
            // Example: a rate of 90 gives label "90" and hint "零售价x90%".
            clientRankLabels[0] = df.format(clientRankRates[0]);
            clientRankLabels[1] = df.format(clientRankRates[1]);
            clientRankLabels[2] = df.format(clientRankRates[2]);
            // Turns each percent into a multiplier for recalcLinkedPrices. Example: 90 becomes
            // 0.9, so a retail price of 100 gives rank price 90.
            clientRankRates[0] = StringUtil.div(clientRankRates[0],100);
            clientRankRates[1] = StringUtil.div(clientRankRates[1],100);
            clientRankRates[2] = StringUtil.div(clientRankRates[2],100);
        }else{
            // With custom levels off, the tips view is shown and the rank arrays stay null. All
            // rank fields are hidden later in setup, and no rank linking runs.
            findViewById(R.id.tv_tips).setVisibility(View.VISIBLE);
        }
    }

    /* 初始化时，如果批发价/等级价中有任意一个已经存在，就不自动计算价格 */
    private boolean pricesSetManually = false;
    /**
     * Sets pricesSetManually when any wholesale or rank price (getPFPrice, getPFPrice1..3) of a
     * loaded unit parses to a nonzero value. Linking then starts off, and stored prices are not
     * overwritten by typing. Retail, lowest and purchase prices are not checked. For example, a
     * main unit with retail "5" and all four of these at "0" leaves linking on.
     */
    private void checkHasPrices(){
        if (StringUtil.strToDouble(mainUnit.getPFPrice()) != 0
                || StringUtil.strToDouble(mainUnit.getPFPrice1()) != 0
                || StringUtil.strToDouble(mainUnit.getPFPrice2()) != 0
                || StringUtil.strToDouble(mainUnit.getPFPrice3()) != 0)
            pricesSetManually = true;

        // viceUnit1 is checked without an isEmpty guard, while units 2 and 3 are checked only when
        // non-empty. So in multi-unit mode, viceUnit1 must be a loaded object.
        if (multiUnit)
        {
            if (StringUtil.strToDouble(viceUnit1.getPFPrice()) != 0
            || StringUtil.strToDouble(viceUnit1.getPFPrice1()) != 0
            || StringUtil.strToDouble(viceUnit1.getPFPrice2()) != 0
            || StringUtil.strToDouble(viceUnit1.getPFPrice3()) != 0)
                pricesSetManually = true;
            
            // isEmpty() short-circuits the check, so an empty unit's blank prices never count as
            // manual values.
            if (!viceUnit2.isEmpty() && (StringUtil.strToDouble(viceUnit2.getPFPrice()) != 0
                    || StringUtil.strToDouble(viceUnit2.getPFPrice1()) != 0
                    || StringUtil.strToDouble(viceUnit2.getPFPrice2()) != 0
                    || StringUtil.strToDouble(viceUnit2.getPFPrice3()) != 0))
                pricesSetManually = true;

            if (!viceUnit3.isEmpty() && (StringUtil.strToDouble(viceUnit3.getPFPrice()) != 0
                    || StringUtil.strToDouble(viceUnit3.getPFPrice1()) != 0
                    || StringUtil.strToDouble(viceUnit3.getPFPrice2()) != 0
                    || StringUtil.strToDouble(viceUnit3.getPFPrice3()) != 0))
                pricesSetManually = true;

        }
    }

    /**
     * Missing extras default to launch type 0 (edit) and single-unit mode. The vice units are only
     * deserialized in multi-unit mode, so they stay null in single-unit mode.
     */
    private void loadIntentData(){
        launchType = getIntent().getIntExtra("LaunchType", 0);
        multiUnit = getIntent().getBooleanExtra("IsMultiUnit", false);
        mainUnit = (UnitEntity) getIntent().getSerializableExtra("MainUnit");
        if(multiUnit){
            viceUnit1 = (UnitEntity) getIntent().getSerializableExtra("ViceUnit1");
            viceUnit2 = (UnitEntity) getIntent().getSerializableExtra("ViceUnit2");
            viceUnit3 = (UnitEntity) getIntent().getSerializableExtra("ViceUnit3");
        }
    }

    /**
     * Title bar first, then the main unit, then the vice units. The vice unit headers read
     * mainUnit's name, and the main unit's views exist before any vice watcher can write to them.
     */
    private void initUi(){
        setupTitleBar();
        setupMainUnitViews();
        setupViceUnits();
    }

    /**
     * The right-hand save button is added only for launch type 0. Detail mode therefore offers no
     * way to call save().
     */
    private void setupTitleBar(){
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("价格管理");
        if(launchType == 0)
            titleBarView.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    // Passes the click to VdsAgent before saving; the save flow itself does not
                    // depend on that call.
                    VdsAgent.onClick(this, v);
                    save();
                }
            }, "保存");
    }

    /* 主单位价格输入框配置 */
    private void setupMainUnitViews(){
        // Binds the seven main-unit inputs from the layout. The layout ids pair each field with
        // its price type, and these fields are used throughout the watchers and validation.
        mainRetailPrice = (EditView) findViewById(R.id.ev_main_unit_ls);
        mainRankPrice1 = (EditView) findViewById(R.id.ev_main_unit_pf1);
        mainRankPrice2 = (EditView) findViewById(R.id.ev_main_unit_pf2);
        mainRankPrice3 = (EditView) findViewById(R.id.ev_main_unit_pf3);
        mainWholesalePrice = (EditView) findViewById(R.id.ev_main_unit_pf);
        mainLowestPrice = (EditView) findViewById(R.id.ev_main_unit_zd);
        mainPurchasePrice = (EditView) findViewById(R.id.ev_main_unit_ck);

        // Each missing base permission calls setPerm(false) on the matching field. All three rank
        // fields share one permission, Perm_ClientRankPrice. recalcLinkedPrices checks the same
        // permissions before writing into retail or rank fields.
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) mainWholesalePrice.setPerm(false);
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) mainRetailPrice.setPerm(false);
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) mainLowestPrice.setPerm(false);
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) mainPurchasePrice.setPerm(false);
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
            mainRankPrice1.setPerm(false);
            mainRankPrice2.setPerm(false);
            mainRankPrice3.setPerm(false);
        }

        // Rank fields are hidden when custom levels are off. Otherwise each gets a hint showing
        // its percent of retail, for example "零售价x95%" for a 95 rate.
        if (!customLevelOpen){
            mainRankPrice1.setVisibility(View.GONE);
            mainRankPrice2.setVisibility(View.GONE);
            mainRankPrice3.setVisibility(View.GONE);
        }else{
            mainRankPrice1.setHint("零售价x" + clientRankLabels[0] + "%");
            mainRankPrice2.setHint("零售价x" + clientRankLabels[1] + "%");
            mainRankPrice3.setHint("零售价x" + clientRankLabels[2] + "%");
        }

        // In edit mode, the raw stored strings are filled in before any watcher is attached.
        // Prefilling therefore never triggers linking or sets the edited flags.
        if(launchType == 0){
            mainRetailPrice.setText(mainUnit.getLSPrice());
            mainRankPrice1.setText(mainUnit.getPFPrice1());
            mainRankPrice2.setText(mainUnit.getPFPrice2());
            mainRankPrice3.setText(mainUnit.getPFPrice3());
            mainWholesalePrice.setText(mainUnit.getPFPrice());
            mainLowestPrice.setText(mainUnit.getZDPrice());
            mainPurchasePrice.setText(mainUnit.getCKPrice());
            // Watchers and focus tracking are attached only when there is something to link: rank
            // rates (customLevelOpen) or other units (multiUnit). With neither, the main fields
            // are plain inputs, and save still reads their text.
            if (customLevelOpen || multiUnit)
            {
                mainRetailPrice.addTextChangedListener(mainRetailWatcher);
                mainRankPrice1.addTextChangedListener(mainRankWatcher1);
                mainRankPrice2.addTextChangedListener(mainRankWatcher2);
                mainRankPrice3.addTextChangedListener(mainRankWatcher3);
                // Every main field registers this activity as its focus listener, so onFocusChange
                // can update the focus flags and the edit latches for each one.
                mainRetailPrice.setOnFocusChangeListener(this);
                mainRankPrice1.setOnFocusChangeListener(this);
                mainRankPrice2.setOnFocusChangeListener(this);
                mainRankPrice3.setOnFocusChangeListener(this);
                mainWholesalePrice.setOnFocusChangeListener(this);
                mainWholesalePrice.addTextChangedListener(mainWholesaleWatcher);
                mainLowestPrice.setOnFocusChangeListener(this);
                mainLowestPrice.addTextChangedListener(mainLowestWatcher);
                mainPurchasePrice.setOnFocusChangeListener(this);
                mainPurchasePrice.addTextChangedListener(mainPurchaseWatcher);

            }
        }else if(launchType == 1){
            // Detail mode disables every field with setViewState(false). It shows the stored
            // prices through parseMoneyView with MoneyDecimalDigits rather than as raw strings.
            mainRetailPrice.setViewState(false);
            mainRankPrice1.setViewState(false);
            mainRankPrice2.setViewState(false);
            mainRankPrice3.setViewState(false);
            mainWholesalePrice.setViewState(false);
            mainLowestPrice.setViewState(false);
            mainPurchasePrice.setViewState(false);

            mainRetailPrice.setText(StringUtil.parseMoneyView(mainUnit.getLSPrice(), MoneyDecimalDigits));
            mainRankPrice1.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice1(), MoneyDecimalDigits));
            mainRankPrice2.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice2(), MoneyDecimalDigits));
            mainRankPrice3.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice3(), MoneyDecimalDigits));
            mainWholesalePrice.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice(), MoneyDecimalDigits));
            mainLowestPrice.setText(StringUtil.parseMoneyView(mainUnit.getZDPrice(), MoneyDecimalDigits));
            mainPurchasePrice.setText(StringUtil.parseMoneyView(mainUnit.getCKPrice(), MoneyDecimalDigits));

        }
        ((TextView)findViewById(R.id.tv_main_unit_name)).setText(mainUnit.getUnitName());
    }

        /* 副单位价格输入框配置 */
    private void setupViceUnits(){
        // Vice sections are set up only in multi-unit mode. Each setup method then skips an empty
        // unit, leaving its layout section in its default state.
        if(multiUnit){ // 多单位
            setupViceUnit1Views();
            setupViceUnit2Views();
            setupViceUnit3Views();
        }
    }

    /**
     * Sets up vice unit 1's section in the same way as the main unit, plus a header that shows the
     * unit's ratio to the main unit. Nothing is looked up or shown when viceUnit1 is empty.
     */
    private void setupViceUnit1Views() {
        // The header reads name(=ratio mainName), with the ratio formatted to the login's count
        // decimal digits. For example, a unit "Box" with ratio 12 over main unit "Piece" shows
        // "Box(=12Piece)".
        if (!viceUnit1.isEmpty()){
            ((TextView) findViewById(R.id.tv_vice_unit_1_name)).setText(viceUnit1.getUnitName()
                    + "(="+(StringUtil.formatCount(viceUnit1.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()))+mainUnit.getUnitName()+")");

            viceUnit1RetailPrice = (EditView) findViewById(R.id.ev_vice_unit1_ls);
            viceUnit1RankPrice1 = (EditView) findViewById(R.id.ev_vice_unit1_pf1);
            viceUnit1RankPrice2 = (EditView) findViewById(R.id.ev_vice_unit1_pf2);
            viceUnit1RankPrice3 = (EditView) findViewById(R.id.ev_vice_unit1_pf3);
            viceUnit1WholesalePrice = (EditView) findViewById(R.id.ev_vice_unit1_pf);
            viceUnit1LowestPrice = (EditView) findViewById(R.id.ev_vice_unit1_zd);
            viceUnit1PurchasePrice = (EditView) findViewById(R.id.ev_vice_unit1_ck);

            // Same permission rules as the main unit: a missing permission disables the matching
            // field, and one rank permission covers all three rank fields.
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) viceUnit1WholesalePrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) viceUnit1RetailPrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) viceUnit1LowestPrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) viceUnit1PurchasePrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
                viceUnit1RankPrice1.setPerm(false);
                viceUnit1RankPrice2.setPerm(false);
                viceUnit1RankPrice3.setPerm(false);
            }

            // Rank fields are hidden or given percent hints, following customLevelOpen as for the
            // main unit.
            if (!customLevelOpen){
                viceUnit1RankPrice1.setVisibility(View.GONE);
                viceUnit1RankPrice2.setVisibility(View.GONE);
                viceUnit1RankPrice3.setVisibility(View.GONE);
            }else{
                viceUnit1RankPrice1.setHint("零售价x" + clientRankLabels[0] + "%");
                viceUnit1RankPrice2.setHint("零售价x" + clientRankLabels[1] + "%");
                viceUnit1RankPrice3.setHint("零售价x" + clientRankLabels[2] + "%");
            }

            // The vice 1 section becomes visible only here, so an empty unit's section is never
            // shown.
            findViewById(R.id.ll_vice_unit_1).setVisibility(View.VISIBLE);
            // A second setting, isOpenClientRankPrice, also hides the rank fields. For vice units,
            // rank rows appear only when both it and customLevelOpen are on; the main unit checks
            // only customLevelOpen.
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()){
                viceUnit1RankPrice1.setVisibility(View.GONE);
                viceUnit1RankPrice2.setVisibility(View.GONE);
                viceUnit1RankPrice3.setVisibility(View.GONE);
            }
            // In edit mode the stored strings are filled in before the watchers are attached, as
            // for the main unit. Because multiUnit is already true here, the watchers are attached
            // unconditionally rather than behind the customLevelOpen || multiUnit test.
            if(launchType == 0) {
                viceUnit1RetailPrice.setText(viceUnit1.getLSPrice());
                viceUnit1RankPrice1.setText(viceUnit1.getPFPrice1());
                viceUnit1RankPrice2.setText(viceUnit1.getPFPrice2());
                viceUnit1RankPrice3.setText(viceUnit1.getPFPrice3());
                viceUnit1WholesalePrice.setText(viceUnit1.getPFPrice());
                viceUnit1LowestPrice.setText(viceUnit1.getZDPrice());
                viceUnit1PurchasePrice.setText(viceUnit1.getCKPrice());
                viceUnit1RetailPrice.addTextChangedListener(viceUnit1RetailWatcher);
                viceUnit1RankPrice1.addTextChangedListener(viceUnit1RankWatcher1);
                viceUnit1RankPrice2.addTextChangedListener(viceUnit1RankWatcher2);
                viceUnit1RankPrice3.addTextChangedListener(viceUnit1RankWatcher3);
                viceUnit1RetailPrice.setOnFocusChangeListener(this);
                viceUnit1RankPrice1.setOnFocusChangeListener(this);
                viceUnit1RankPrice2.setOnFocusChangeListener(this);
                viceUnit1RankPrice3.setOnFocusChangeListener(this);
                viceUnit1WholesalePrice.setOnFocusChangeListener(this);
                viceUnit1WholesalePrice.addTextChangedListener(viceUnit1WholesaleWatcher);
                viceUnit1LowestPrice.setOnFocusChangeListener(this);
                viceUnit1LowestPrice.addTextChangedListener(viceUnit1LowestWatcher);
                viceUnit1PurchasePrice.setOnFocusChangeListener(this);
                viceUnit1PurchasePrice.addTextChangedListener(viceUnit1PurchaseWatcher);


            }else if(launchType == 1) {
                // Detail mode disables all seven inputs and shows parseMoneyView-formatted values.
                viceUnit1RetailPrice.setViewState(false);
                viceUnit1RankPrice1.setViewState(false);
                viceUnit1RankPrice2.setViewState(false);
                viceUnit1RankPrice3.setViewState(false);
                viceUnit1WholesalePrice.setViewState(false);
                viceUnit1LowestPrice.setViewState(false);
                viceUnit1PurchasePrice.setViewState(false);

                viceUnit1RetailPrice.setText(StringUtil.parseMoneyView(viceUnit1.getLSPrice(), MoneyDecimalDigits));
                viceUnit1RankPrice1.setText(StringUtil.parseMoneyView(viceUnit1.getPFPrice1(), MoneyDecimalDigits));
                viceUnit1RankPrice2.setText(StringUtil.parseMoneyView(viceUnit1.getPFPrice2(), MoneyDecimalDigits));
                viceUnit1RankPrice3.setText(StringUtil.parseMoneyView(viceUnit1.getPFPrice3(), MoneyDecimalDigits));
                viceUnit1WholesalePrice.setText(StringUtil.parseMoneyView(viceUnit1.getPFPrice(), MoneyDecimalDigits));
                viceUnit1LowestPrice.setText(StringUtil.parseMoneyView(viceUnit1.getZDPrice(), MoneyDecimalDigits));
                viceUnit1PurchasePrice.setText(StringUtil.parseMoneyView(viceUnit1.getCKPrice(), MoneyDecimalDigits));
            }

        }
    }

    /**
     * Sets up vice unit 2's section with the same steps as vice unit 1: header with ratio to the
     * main unit, permissions, rank visibility, then raw values and watchers in edit mode or
     * formatted read-only values in detail mode.
     */
    private void setupViceUnit2Views() {
        if (!viceUnit2.isEmpty()){
            ((TextView) findViewById(R.id.tv_vice_unit_2_name)).setText(viceUnit2.getUnitName()
                    + "(="+(StringUtil.formatCount(viceUnit2.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()))+mainUnit.getUnitName()+")");
            viceUnit2RetailPrice = (EditView) findViewById(R.id.ev_vice_unit2_ls);
            viceUnit2RankPrice1 = (EditView) findViewById(R.id.ev_vice_unit2_pf1);
            viceUnit2RankPrice2 = (EditView) findViewById(R.id.ev_vice_unit2_pf2);
            viceUnit2RankPrice3 = (EditView) findViewById(R.id.ev_vice_unit2_pf3);
            viceUnit2WholesalePrice = (EditView) findViewById(R.id.ev_vice_unit2_pf);
            viceUnit2LowestPrice = (EditView) findViewById(R.id.ev_vice_unit2_zd);
            viceUnit2PurchasePrice = (EditView) findViewById(R.id.ev_vice_unit2_ck);

            // Missing permissions disable the matching vice 2 fields, with one flag covering all
            // three rank fields.
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) viceUnit2WholesalePrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) viceUnit2RetailPrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) viceUnit2LowestPrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) viceUnit2PurchasePrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
                viceUnit2RankPrice1.setPerm(false);
                viceUnit2RankPrice2.setPerm(false);
                viceUnit2RankPrice3.setPerm(false);
            }

            if (!customLevelOpen){
                viceUnit2RankPrice1.setVisibility(View.GONE);
                viceUnit2RankPrice2.setVisibility(View.GONE);
                viceUnit2RankPrice3.setVisibility(View.GONE);
            }else{
                viceUnit2RankPrice1.setHint("零售价x" + clientRankLabels[0] + "%");
                viceUnit2RankPrice2.setHint("零售价x" + clientRankLabels[1] + "%");
                viceUnit2RankPrice3.setHint("零售价x" + clientRankLabels[2] + "%");
            }

            findViewById(R.id.ll_vice_unit_2).setVisibility(View.VISIBLE);
            // As with vice 1, the rank fields stay visible only when both isOpenClientRankPrice
            // and customLevelOpen are on.
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()){
                viceUnit2RankPrice1.setVisibility(View.GONE);
                viceUnit2RankPrice2.setVisibility(View.GONE);
                viceUnit2RankPrice3.setVisibility(View.GONE);
            }
            // Prefill happens before the watchers are attached, so the starting values do not
            // trigger linking.
            if(launchType == 0) {
                viceUnit2RetailPrice.setText(viceUnit2.getLSPrice());
                viceUnit2RankPrice1.setText(viceUnit2.getPFPrice1());
                viceUnit2RankPrice2.setText(viceUnit2.getPFPrice2());
                viceUnit2RankPrice3.setText(viceUnit2.getPFPrice3());
                viceUnit2WholesalePrice.setText(viceUnit2.getPFPrice());
                viceUnit2LowestPrice.setText(viceUnit2.getZDPrice());
                viceUnit2PurchasePrice.setText(viceUnit2.getCKPrice());
                viceUnit2RetailPrice.addTextChangedListener(viceUnit2RetailWatcher);
                viceUnit2RankPrice1.addTextChangedListener(viceUnit2RankWatcher1);
                viceUnit2RankPrice2.addTextChangedListener(viceUnit2RankWatcher2);
                viceUnit2RankPrice3.addTextChangedListener(viceUnit2RankWatcher3);
                viceUnit2RetailPrice.setOnFocusChangeListener(this);
                viceUnit2RankPrice1.setOnFocusChangeListener(this);
                viceUnit2RankPrice2.setOnFocusChangeListener(this);
                viceUnit2RankPrice3.setOnFocusChangeListener(this);
                viceUnit2WholesalePrice.setOnFocusChangeListener(this);
                viceUnit2WholesalePrice.addTextChangedListener(viceUnit2WholesaleWatcher);
                viceUnit2LowestPrice.setOnFocusChangeListener(this);
                viceUnit2LowestPrice.addTextChangedListener(viceUnit2LowestWatcher);
                viceUnit2PurchasePrice.setOnFocusChangeListener(this);
                viceUnit2PurchasePrice.addTextChangedListener(viceUnit2PurchaseWatcher);

            }else if(launchType == 1) {
                viceUnit2RetailPrice.setViewState(false);
                viceUnit2RankPrice1.setViewState(false);
                viceUnit2RankPrice2.setViewState(false);
                viceUnit2RankPrice3.setViewState(false);
                viceUnit2WholesalePrice.setViewState(false);
                viceUnit2LowestPrice.setViewState(false);
                viceUnit2PurchasePrice.setViewState(false);

                viceUnit2RetailPrice.setText(StringUtil.parseMoneyView(viceUnit2.getLSPrice(), MoneyDecimalDigits));
                viceUnit2RankPrice1.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice1(), MoneyDecimalDigits));
                viceUnit2RankPrice2.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice2(), MoneyDecimalDigits));
                viceUnit2RankPrice3.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice3(), MoneyDecimalDigits));
                viceUnit2WholesalePrice.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice(), MoneyDecimalDigits));
                viceUnit2LowestPrice.setText(StringUtil.parseMoneyView(viceUnit2.getZDPrice(), MoneyDecimalDigits));
                viceUnit2PurchasePrice.setText(StringUtil.parseMoneyView(viceUnit2.getCKPrice(), MoneyDecimalDigits));
            }
        }
    }

    /**
     * Sets up vice unit 3's section with the same steps as the other vice units. Its fields are
     * looked up only when viceUnit3 is non-empty, so they stay null otherwise.
     */
    private void setupViceUnit3Views() {
        if (!viceUnit3.isEmpty()){
            ((TextView) findViewById(R.id.tv_vice_unit_3_name)).setText(viceUnit3.getUnitName()
                    + "(="+(StringUtil.formatCount(viceUnit3.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()))+mainUnit.getUnitName()+")");
            viceUnit3RetailPrice = (EditView) findViewById(R.id.ev_vice_unit3_ls);
            viceUnit3RankPrice1 = (EditView) findViewById(R.id.ev_vice_unit3_pf1);
            viceUnit3RankPrice2 = (EditView) findViewById(R.id.ev_vice_unit3_pf2);
            viceUnit3RankPrice3 = (EditView) findViewById(R.id.ev_vice_unit3_pf3);
            viceUnit3WholesalePrice = (EditView) findViewById(R.id.ev_vice_unit3_pf);
            viceUnit3LowestPrice = (EditView) findViewById(R.id.ev_vice_unit3_zd);
            viceUnit3PurchasePrice = (EditView) findViewById(R.id.ev_vice_unit3_ck);

            // Permissions are applied per field, matching the main unit and the other vice units.
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) viceUnit3WholesalePrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) viceUnit3RetailPrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) viceUnit3LowestPrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) viceUnit3PurchasePrice.setPerm(false);
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
                viceUnit3RankPrice1.setPerm(false);
                viceUnit3RankPrice2.setPerm(false);
                viceUnit3RankPrice3.setPerm(false);
            }

            if (!customLevelOpen){
                viceUnit3RankPrice1.setVisibility(View.GONE);
                viceUnit3RankPrice2.setVisibility(View.GONE);
                viceUnit3RankPrice3.setVisibility(View.GONE);
            }else{
                viceUnit3RankPrice1.setHint("零售价x" + clientRankLabels[0] + "%");
                viceUnit3RankPrice2.setHint("零售价x" + clientRankLabels[1] + "%");
                viceUnit3RankPrice3.setHint("零售价x" + clientRankLabels[2] + "%");
            }

            findViewById(R.id.ll_vice_unit_3).setVisibility(View.VISIBLE);
            // The rank fields are hidden when isOpenClientRankPrice is off, in addition to the
            // customLevelOpen rule above.
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()){
                viceUnit3RankPrice1.setVisibility(View.GONE);
                viceUnit3RankPrice2.setVisibility(View.GONE);
                viceUnit3RankPrice3.setVisibility(View.GONE);
            }
            // Raw stored strings are filled in first, then watchers and focus listeners are
            // attached so that later typing links prices.
            if(launchType == 0) {
                viceUnit3RetailPrice.setText(viceUnit3.getLSPrice());
                viceUnit3RankPrice1.setText(viceUnit3.getPFPrice1());
                viceUnit3RankPrice2.setText(viceUnit3.getPFPrice2());
                viceUnit3RankPrice3.setText(viceUnit3.getPFPrice3());
                viceUnit3WholesalePrice.setText(viceUnit3.getPFPrice());
                viceUnit3LowestPrice.setText(viceUnit3.getZDPrice());
                viceUnit3PurchasePrice.setText(viceUnit3.getCKPrice());
                viceUnit3RetailPrice.addTextChangedListener(viceUnit3RetailWatcher);
                viceUnit3RankPrice1.addTextChangedListener(viceUnit3RankWatcher1);
                viceUnit3RankPrice2.addTextChangedListener(viceUnit3RankWatcher2);
                viceUnit3RankPrice3.addTextChangedListener(viceUnit3RankWatcher3);
                viceUnit3RetailPrice.setOnFocusChangeListener(this);
                viceUnit3RankPrice1.setOnFocusChangeListener(this);
                viceUnit3RankPrice2.setOnFocusChangeListener(this);
                viceUnit3RankPrice3.setOnFocusChangeListener(this);
                viceUnit3WholesalePrice.setOnFocusChangeListener(this);
                viceUnit3WholesalePrice.addTextChangedListener(viceUnit3WholesaleWatcher);
                viceUnit3LowestPrice.setOnFocusChangeListener(this);
                viceUnit3LowestPrice.addTextChangedListener(viceUnit3LowestWatcher);
                viceUnit3PurchasePrice.setOnFocusChangeListener(this);
                viceUnit3PurchasePrice.addTextChangedListener(viceUnit3PurchaseWatcher);


            }else if(launchType == 1) {
                viceUnit3RetailPrice.setViewState(false);
                viceUnit3RankPrice1.setViewState(false);
                viceUnit3RankPrice2.setViewState(false);
                viceUnit3RankPrice3.setViewState(false);
                viceUnit3WholesalePrice.setViewState(false);
                viceUnit3LowestPrice.setViewState(false);
                viceUnit3PurchasePrice.setViewState(false);

                viceUnit3RetailPrice.setText(StringUtil.parseMoneyView(viceUnit3.getLSPrice(), MoneyDecimalDigits));
                viceUnit3RankPrice1.setText(StringUtil.parseMoneyView(viceUnit3.getPFPrice1(), MoneyDecimalDigits));
                viceUnit3RankPrice2.setText(StringUtil.parseMoneyView(viceUnit3.getPFPrice2(), MoneyDecimalDigits));
                viceUnit3RankPrice3.setText(StringUtil.parseMoneyView(viceUnit3.getPFPrice3(), MoneyDecimalDigits));
                viceUnit3WholesalePrice.setText(StringUtil.parseMoneyView(viceUnit3.getPFPrice(), MoneyDecimalDigits));
                viceUnit3LowestPrice.setText(StringUtil.parseMoneyView(viceUnit3.getZDPrice(), MoneyDecimalDigits));
                viceUnit3PurchasePrice.setText(StringUtil.parseMoneyView(viceUnit3.getCKPrice(), MoneyDecimalDigits));
            }

        }
    }

    /**
     * Validation stops at the first bad field and shows its alert. The screen then stays open,
     * nothing is written to the JSON array or the units, and no result is set.
     */
    private void save(){
        if(validateAll()){
            // Returns result code 0 with the built Intent. buildResultIntent also changes shared
            // state (the JSON array or the unit objects) before finish() closes the screen.
            setResult(0, buildResultIntent());
            finish();
        }
    }

    /**
     * Checks the main unit first, then vice units 1, 2 and 3 in order. The first failing unit
     * stops the check, so only one alert is ever shown.
     */
    private boolean validateAll() {
        if (!validateMainUnit())
            return false;

        if (multiUnit) {
            // isEmpty() short-circuits, so the validators never touch the null fields of an empty
            // unit.
            if (!viceUnit1.isEmpty() && !validateViceUnit1())
                return false;

            if (!viceUnit2.isEmpty() && !validateViceUnit2())
                return false;

            if (!viceUnit3.isEmpty() && !validateViceUnit3())
                return false;
        }
        return true;
    }


    /*主单位价格格式校验*/
    private boolean validateMainUnit() {
        // Empty text is allowed for every price. Non-empty text must pass
        // StringUtil.isInputNumberAllowZero. Fields are checked in the order retail, rank 1–3,
        // wholesale, lowest, purchase, and the first failure alerts and returns false.
        String retailPrice = mainRetailPrice.getText();
        if(StringUtil.isStringNotEmpty(retailPrice) && !StringUtil.isInputNumberAllowZero(retailPrice)){
            alert("请输入正确的零售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        // Rank fields are checked even when they are hidden or disabled; a hidden field with a
        // prefilled value still has to pass.
        String rankPrice1 = mainRankPrice1.getText();
        if(StringUtil.isStringNotEmpty(rankPrice1) && !StringUtil.isInputNumberAllowZero(rankPrice1)){
            alert("请输入正确的等级价一，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice2 = mainRankPrice2.getText();
        if(StringUtil.isStringNotEmpty(rankPrice2) && !StringUtil.isInputNumberAllowZero(rankPrice2)){
            alert("请输入正确的等级价二，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice3 = mainRankPrice3.getText();
        if(StringUtil.isStringNotEmpty(rankPrice3) && !StringUtil.isInputNumberAllowZero(rankPrice3)){
            alert("请输入正确的等级价三，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        // Wholesale uses the same rule: blank passes, otherwise the text must be a number the
        // helper accepts, zero included.
        String wholesalePrice = mainWholesalePrice.getText();
        if(StringUtil.isStringNotEmpty(wholesalePrice) && !StringUtil.isInputNumberAllowZero(wholesalePrice)){
            alert("请输入正确的批发价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String LowestPrice = mainLowestPrice.getText();
        if(StringUtil.isStringNotEmpty(LowestPrice) && !StringUtil.isInputNumberAllowZero(LowestPrice)){
            alert("请输入正确的最低售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        // The purchase price is last, so its alert appears only when all earlier main-unit fields
        // are valid.
        String PurchasePrice = mainPurchasePrice.getText();
        if(StringUtil.isStringNotEmpty(PurchasePrice) && !StringUtil.isInputNumberAllowZero(PurchasePrice)){
            alert("请输入正确的参考进货价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        return true;
    }

    /*副单位1 价格格式校验*/
    private boolean validateViceUnit1() {
        // Same checks and alert texts as the main unit. The messages do not name the unit, so the
        // same text appears whichever unit holds the bad value.
        String retailPrice = viceUnit1RetailPrice.getText();
        if(StringUtil.isStringNotEmpty(retailPrice) && !StringUtil.isInputNumberAllowZero(retailPrice)){
            alert("请输入正确的零售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice1 = viceUnit1RankPrice1.getText();
        if(StringUtil.isStringNotEmpty(rankPrice1) && !StringUtil.isInputNumberAllowZero(rankPrice1)){
            alert("请输入正确的等级价一，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice2 = viceUnit1RankPrice2.getText();
        if(StringUtil.isStringNotEmpty(rankPrice2) && !StringUtil.isInputNumberAllowZero(rankPrice2)){
            alert("请输入正确的等级价二，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice3 = viceUnit1RankPrice3.getText();
        if(StringUtil.isStringNotEmpty(rankPrice3) && !StringUtil.isInputNumberAllowZero(rankPrice3)){
            alert("请输入正确的等级价三，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        // Wholesale check for vice unit 1: blank passes, otherwise the number rule applies.
        String wholesalePrice = viceUnit1WholesalePrice.getText();
        if(StringUtil.isStringNotEmpty(wholesalePrice) && !StringUtil.isInputNumberAllowZero(wholesalePrice)){
            alert("请输入正确的批发价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String LowestPrice = viceUnit1LowestPrice.getText();
        if(StringUtil.isStringNotEmpty(LowestPrice) && !StringUtil.isInputNumberAllowZero(LowestPrice)){
            alert("请输入正确的最低售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String PurchasePrice = viceUnit1PurchasePrice.getText();
        if(StringUtil.isStringNotEmpty(PurchasePrice) && !StringUtil.isInputNumberAllowZero(PurchasePrice)){
            alert("请输入正确的参考进货价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        return true;
    }


    /*副单位2 价格格式校验*/
    private boolean validateViceUnit2() {
        // Vice unit 2 uses the same order and messages. It runs only when validateAll found
        // viceUnit2 non-empty, so these fields are set.
        String retailPrice = viceUnit2RetailPrice.getText();
        if(StringUtil.isStringNotEmpty(retailPrice) && !StringUtil.isInputNumberAllowZero(retailPrice)){
            alert("请输入正确的零售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice1 = viceUnit2RankPrice1.getText();
        if(StringUtil.isStringNotEmpty(rankPrice1) && !StringUtil.isInputNumberAllowZero(rankPrice1)){
            alert("请输入正确的等级价一，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice2 = viceUnit2RankPrice2.getText();
        if(StringUtil.isStringNotEmpty(rankPrice2) && !StringUtil.isInputNumberAllowZero(rankPrice2)){
            alert("请输入正确的等级价二，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice3 = viceUnit2RankPrice3.getText();
        if(StringUtil.isStringNotEmpty(rankPrice3) && !StringUtil.isInputNumberAllowZero(rankPrice3)){
            alert("请输入正确的等级价三，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        // Wholesale check for vice unit 2, with the same blank-or-number rule.
        String wholesalePrice = viceUnit2WholesalePrice.getText();
        if(StringUtil.isStringNotEmpty(wholesalePrice) && !StringUtil.isInputNumberAllowZero(wholesalePrice)){
            alert("请输入正确的批发价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String LowestPrice = viceUnit2LowestPrice.getText();
        if(StringUtil.isStringNotEmpty(LowestPrice) && !StringUtil.isInputNumberAllowZero(LowestPrice)){
            alert("请输入正确的最低售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String PurchasePrice = viceUnit2PurchasePrice.getText();
        if(StringUtil.isStringNotEmpty(PurchasePrice) && !StringUtil.isInputNumberAllowZero(PurchasePrice)){
            alert("请输入正确的参考进货价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        return true;
    }

    /*副单位3 价格格式校验*/
    private boolean validateViceUnit3() {
        // Vice unit 3 uses the same order and messages, and is reached only after the main unit
        // and vice units 1 and 2 pass.
        String retailPrice = viceUnit3RetailPrice.getText();
        if(StringUtil.isStringNotEmpty(retailPrice) && !StringUtil.isInputNumberAllowZero(retailPrice)){
            alert("请输入正确的零售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice1 = viceUnit3RankPrice1.getText();
        if(StringUtil.isStringNotEmpty(rankPrice1) && !StringUtil.isInputNumberAllowZero(rankPrice1)){
            alert("请输入正确的等级价一，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice2 = viceUnit3RankPrice2.getText();
        if(StringUtil.isStringNotEmpty(rankPrice2) && !StringUtil.isInputNumberAllowZero(rankPrice2)){
            alert("请输入正确的等级价二，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String rankPrice3 = viceUnit3RankPrice3.getText();
        if(StringUtil.isStringNotEmpty(rankPrice3) && !StringUtil.isInputNumberAllowZero(rankPrice3)){
            alert("请输入正确的等级价三，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        // Wholesale check for vice unit 3, with the same blank-or-number rule.
        String wholesalePrice = viceUnit3WholesalePrice.getText();
        if(StringUtil.isStringNotEmpty(wholesalePrice) && !StringUtil.isInputNumberAllowZero(wholesalePrice)){
            alert("请输入正确的批发价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String LowestPrice = viceUnit3LowestPrice.getText();
        if(StringUtil.isStringNotEmpty(LowestPrice) && !StringUtil.isInputNumberAllowZero(LowestPrice)){
            alert("请输入正确的最低售价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        String PurchasePrice = viceUnit3PurchasePrice.getText();
        if(StringUtil.isStringNotEmpty(PurchasePrice) && !StringUtil.isInputNumberAllowZero(PurchasePrice)){
            alert("请输入正确的参考进货价，如2.00或2，必须小于10亿（不含）;");
            return false;
        }

        return true;
    }

    /**
     * Builds the result in the same unit order as validation. Vice units are written only in
     * multi-unit mode. Some results go into the returned Intent, and some are written into
     * MerchandiseSaveActivity.unitJSONArray as a side effect.
     */
    private Intent buildResultIntent() {
        Intent result = new Intent();
        fillMainUnitResult(result);

        if(multiUnit){
            fillViceUnit1Result(result);
            fillViceUnit2Result(result);
            fillViceUnit3Result(result);
        }
        return result;
    }

    private void fillMainUnitResult(Intent result){
        // For product type 0, the main unit's prices go into element 0 of the static
        // MerchandiseSaveActivity.unitJSONArray, and no MainUnit extra is added to the Intent.
        // That array must already hold an object at index 0.
        if(BusiUtil.getProductType() == 0){
            try {
                JSONObject obj0 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(0);
                // The stored values are the raw field texts, so an empty field stores an empty
                // string rather than a number.
                obj0.put("SalePrice",mainRetailPrice.getText());//零售价
                obj0.put("BuyPrice",mainPurchasePrice.getText());//进货价
                obj0.put("PFPrice",mainWholesalePrice.getText());//批发价
                obj0.put("LowerPrice",mainLowestPrice.getText());//最低价
                //等级价
                obj0.put("ClientPFPrice1",mainRankPrice1.getText());
                obj0.put("ClientPFPrice2",mainRankPrice2.getText());
                obj0.put("ClientPFPrice3",mainRankPrice3.getText());
                // The same three rank texts are also stored under PFPrice1..3, so the object
                // carries each rank value under two keys.
                obj0.put("PFPrice1",mainRankPrice1.getText());
                obj0.put("PFPrice2",mainRankPrice2.getText());
                obj0.put("PFPrice3",mainRankPrice3.getText());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            // For other product types, the raw texts overwrite the deserialized mainUnit, which is
            // then returned as the MainUnit extra.
            mainUnit.setPFPrice(mainWholesalePrice.getText());
            mainUnit.setPFPrice1(mainRankPrice1.getText());
            mainUnit.setPFPrice2(mainRankPrice2.getText());
            mainUnit.setPFPrice3(mainRankPrice3.getText());
            mainUnit.setLSPrice(mainRetailPrice.getText());
            mainUnit.setZDPrice(mainLowestPrice.getText());
            mainUnit.setCKPrice(mainPurchasePrice.getText());
            result.putExtra("MainUnit",mainUnit);
        }

    }
    /**
     * The ViceUnit1 extra is added in every case: the JSON path, the entity path, and even an
     * empty unit, which is passed back unchanged.
     */
    private void fillViceUnit1Result(Intent result){
        if(!viceUnit1.isEmpty()){
            if(BusiUtil.getProductType() == 0){
                try {
                    // Vice unit 1 maps to index 1 of the shared array, so the array must already
                    // hold an object there in product type 0.
                    JSONObject obj1 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(1);
                    obj1.put("SalePrice",viceUnit1RetailPrice.getText());//零售价
                    obj1.put("BuyPrice",viceUnit1PurchasePrice.getText());//进货价
                    obj1.put("PFPrice",viceUnit1WholesalePrice.getText());//批发价
                    obj1.put("LowerPrice",viceUnit1LowestPrice.getText());//最低价
                    //等级价
                    obj1.put("ClientPFPrice1",viceUnit1RankPrice1.getText());
                    obj1.put("ClientPFPrice2",viceUnit1RankPrice2.getText());
                    obj1.put("ClientPFPrice3",viceUnit1RankPrice3.getText());
                    obj1.put("PFPrice1",viceUnit1RankPrice1.getText());
                    obj1.put("PFPrice2",viceUnit1RankPrice2.getText());
                    obj1.put("PFPrice3",viceUnit1RankPrice3.getText());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{
                // The entity path copies all seven texts into viceUnit1, using the same setters as
                // the main unit.
                viceUnit1.setPFPrice(viceUnit1WholesalePrice.getText());
                viceUnit1.setPFPrice1(viceUnit1RankPrice1.getText());
                viceUnit1.setPFPrice2(viceUnit1RankPrice2.getText());
                viceUnit1.setPFPrice3(viceUnit1RankPrice3.getText());
                viceUnit1.setLSPrice(viceUnit1RetailPrice.getText());
                viceUnit1.setZDPrice(viceUnit1LowestPrice.getText());
                viceUnit1.setCKPrice(viceUnit1PurchasePrice.getText());
            }
        }
        result.putExtra("ViceUnit1",viceUnit1);
    }
    /**
     * Same as vice unit 1, but for index 2 of the shared array and the ViceUnit2 extra, which is
     * also added for an empty unit.
     */
    private void fillViceUnit2Result(Intent result){
        if(!viceUnit2.isEmpty()){
            if(BusiUtil.getProductType() == 0){
                try {
                    JSONObject obj2 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(2);
                    obj2.put("SalePrice",viceUnit2RetailPrice.getText());//零售价
                    obj2.put("BuyPrice",viceUnit2PurchasePrice.getText());//进货价
                    obj2.put("PFPrice",viceUnit2WholesalePrice.getText());//批发价
                    obj2.put("LowerPrice",viceUnit2LowestPrice.getText());//最低价
                    //等级价
                    obj2.put("PFPrice1",viceUnit2RankPrice1.getText());
                    obj2.put("PFPrice2",viceUnit2RankPrice2.getText());
                    obj2.put("PFPrice3",viceUnit2RankPrice3.getText());
                    obj2.put("ClientPFPrice1",viceUnit2RankPrice1.getText());
                    obj2.put("ClientPFPrice2",viceUnit2RankPrice2.getText());
                    obj2.put("ClientPFPrice3",viceUnit2RankPrice3.getText());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{
                // The entity path overwrites viceUnit2's seven prices with the raw field texts.
                viceUnit2.setPFPrice(viceUnit2WholesalePrice.getText());
                viceUnit2.setPFPrice1(viceUnit2RankPrice1.getText());
                viceUnit2.setPFPrice2(viceUnit2RankPrice2.getText());
                viceUnit2.setPFPrice3(viceUnit2RankPrice3.getText());
                viceUnit2.setLSPrice(viceUnit2RetailPrice.getText());
                viceUnit2.setZDPrice(viceUnit2LowestPrice.getText());
                viceUnit2.setCKPrice(viceUnit2PurchasePrice.getText());
            }
        }
        result.putExtra("ViceUnit2",viceUnit2);
    }
    /**
     * Same as the other vice units, but for index 3 of the shared array and the ViceUnit3 extra.
     */
    private void fillViceUnit3Result(Intent result){
        if(!viceUnit3.isEmpty()){
            if(BusiUtil.getProductType() == 0){
                try {
                    JSONObject obj3 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(3);
                    obj3.put("SalePrice",viceUnit3RetailPrice.getText());//零售价
                    obj3.put("BuyPrice",viceUnit3PurchasePrice.getText());//进货价
                    obj3.put("PFPrice",viceUnit3WholesalePrice.getText());//批发价
                    obj3.put("LowerPrice",viceUnit3LowestPrice.getText());//最低价
                    //等级价
                    obj3.put("ClientPFPrice1",viceUnit3RankPrice1.getText());
                    obj3.put("ClientPFPrice2",viceUnit3RankPrice2.getText());
                    obj3.put("ClientPFPrice3",viceUnit3RankPrice3.getText());
                    obj3.put("PFPrice1",viceUnit3RankPrice1.getText());
                    obj3.put("PFPrice2",viceUnit3RankPrice2.getText());
                    obj3.put("PFPrice3",viceUnit3RankPrice3.getText());
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{
                // The entity path overwrites viceUnit3's seven prices with the raw field texts.
                viceUnit3.setPFPrice(viceUnit3WholesalePrice.getText());
                viceUnit3.setPFPrice1(viceUnit3RankPrice1.getText());
                viceUnit3.setPFPrice2(viceUnit3RankPrice2.getText());
                viceUnit3.setPFPrice3(viceUnit3RankPrice3.getText());
                viceUnit3.setLSPrice(viceUnit3RetailPrice.getText());
                viceUnit3.setZDPrice(viceUnit3LowestPrice.getText());
                viceUnit3.setCKPrice(viceUnit3PurchasePrice.getText());
            }
        }
        result.putExtra("ViceUnit3",viceUnit3);
    }
    /**
     * 输入框获取焦点，管理是否自动更新价格
     */
    private boolean userEditedPrice = false;
    /**
     * Index 0 is the retail field and indexes 1–3 are rank prices 1–3. The main retail entry
     * starts true, so the main retail watcher can link before any focus event arrives.
     * onFocusChange clears it the first time that field loses focus.
     */
    private boolean[] mainRetailRankFocused = new boolean[]{true, false, false, false}; // 主单位零售价与等级价焦点
    /**
     * Same layout as the main array, for vice unit 1 (retail, rank 1–3). It is written only by
     * onFocusChange and read by that unit's retail and rank watchers.
     */
    private boolean[] viceUnit1RetailRankFocused = new boolean[]{false, false, false, false}; // 副单位1零售价与等级价焦点
    private boolean[] viceUnit2RetailRankFocused = new boolean[]{false, false, false, false}; // 副单位2零售价与等级价焦点
    private boolean[] viceUnit3RetailRankFocused = new boolean[]{false, false, false, false}; // 副单位3零售价与等级价焦点
    /**
     * Unlike the retail/rank arrays, this array is indexed by unit: 0 is the main unit and 1–3 are
     * vice units 1–3. The lowest and purchase arrays below use the same layout.
     */
    private boolean[] wholesaleFocused = new boolean[]{false, false, false, false}; // 批发价焦点
    /**
     * Set by any wholesale watcher that acted. The next focus loss on any tracked field turns it
     * into wholesaleFocusLost.
     */
    private boolean wholesaleEdited = false;
    /**
     * Once true it is never cleared in this class, so wholesale linking stops for the rest of this
     * screen after the first edit followed by a focus change.
     */
    private boolean wholesaleFocusLost = false;
    private boolean[] lowestPriceFocused = new boolean[]{false, false, false, false};// 最低售价焦点
    /**
     * Lowest-price counterpart of wholesaleEdited: set by a lowest watcher that acted, and latched
     * on the next focus loss.
     */
    private boolean lowestPriceEdited = false;
    /**
     * Lowest-price latch. Once set it is never cleared here, so lowest-price linking stays off
     * afterwards.
     */
    private boolean lowestPriceFocusLost = false;

    private boolean[] purchasePriceFocused = new boolean[]{false, false, false, false};// 参考进货价焦点
    /**
     * Set by any purchase-price watcher that acted; it feeds the purchase latch below.
     */
    private boolean purchasePriceEdited = false;
    /**
     * Purchase-price latch. Once set it is never cleared here, so purchase linking stops after the
     * first edit and focus loss.
     */
    private boolean purchasePriceFocusLost = false;

    /**
     * 主单位零售价变化：联动主单位等级价，以及各副单位零售价和等级价
     */
    private TextWatcher mainRetailWatcher = new TextWatcher() {
        // Only onTextChanged does work in these watchers. By then the EditText already holds the
        // new text, and s carries that new text.
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Turns linking back on when retail is now the only filled price of its unit. For
            // example, if all three rank fields are cleared and the user types a retail price,
            // pricesSetManually becomes false and the ranks are filled again.
            if (StringUtil.isStringNotEmpty(mainRetailPrice.getText())
                    && StringUtil.isStringEmpty(mainRankPrice1.getText())
                    && StringUtil.isStringEmpty(mainRankPrice2.getText())
                    && StringUtil.isStringEmpty(mainRankPrice3.getText()))
                pricesSetManually = false;
            // Linking runs only while the user is typing in this field and linking has not been
            // stopped. pricesSetManually stops it once prices were stored on entry, or once a
            // manual edit was followed by a focus loss.
            if (mainRetailRankFocused[0] && !pricesSetManually){
                // Recomputes the main unit's three rank prices from the typed retail; null in the
                // retail slot marks retail as the source.
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), null, mainRankPrice1,
                                                            mainRankPrice2,
                                                            mainRankPrice3);

                if(multiUnit){
                    // strToDouble turns the typed text into the base value for every vice
                    // conversion below.
                    double mainRetailPriceDouble = StringUtil.strToDouble(s.toString());

                    if(!viceUnit1.isEmpty()){
                        // A vice price is the main price multiplied by the vice unit's ratio. For
                        // example, a main retail of 2.5 with ratio 12 gives 30, which is written
                        // through doubleToStr then parseMoneyEdit.
                        double viceRetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit1.getUnitRatio());
                        // The hasFocus check avoids overwriting a field the user is typing in. The
                        // written field's own watcher does nothing, because its focus flag is
                        // false.
                        if (!viceUnit1RetailPrice.hasFocus())
                            viceUnit1RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRetailPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        // The vice unit's ranks are derived from the string form of its unrounded
                        // converted retail price, so they follow its rates in the same way as the
                        // main unit's ranks.
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRetailPriceDouble, MoneyDecimalDigits), null, viceUnit1RankPrice1,
                            viceUnit1RankPrice2, viceUnit1RankPrice3);
                    }

                    // Vice unit 2 repeats the same conversion with its own ratio and its own rank
                    // fields.
                    if(!viceUnit2.isEmpty()){
                        double viceRetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit2.getUnitRatio());
                        if (!viceUnit2RetailPrice.hasFocus())
                            viceUnit2RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRetailPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRetailPriceDouble, MoneyDecimalDigits), null, viceUnit2RankPrice1,
                                    viceUnit2RankPrice2, viceUnit2RankPrice3);


                    }
                    // Vice unit 3 repeats the same conversion when that unit is present.
                    if(!viceUnit3.isEmpty()){
                        double viceRetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit3.getUnitRatio());
                        if (!viceUnit3RetailPrice.hasFocus())
                            viceUnit3RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRetailPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRetailPriceDouble, MoneyDecimalDigits), null, viceUnit3RankPrice1,
                                    viceUnit3RankPrice2, viceUnit3RankPrice3);

                    }
                }
                // Marks a manual edit, so the next focus loss anywhere sets pricesSetManually and
                // stops retail/rank linking.
                userEditedPrice = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 主单位等级价1变化：联动主单位零售价与其他等级价，以及各副单位等级价1
     */
    private TextWatcher mainRankWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Turns linking back on when rank price 1 is the only filled price of the main unit:
            // retail and ranks 2 and 3 must be blank.
            if (StringUtil.isStringNotEmpty(mainRankPrice1.getText())
                    && StringUtil.isStringEmpty(mainRetailPrice.getText())
                    && StringUtil.isStringEmpty(mainRankPrice2.getText())
                    && StringUtil.isStringEmpty(mainRankPrice3.getText()))
                pricesSetManually = false;
            // Acts only while rank 1 is focused and linking is on, so rank text written by other
            // watchers never starts another round from here.
            if (mainRetailRankFocused[1] && !pricesSetManually){
                // With rank1 passed as null, recalcLinkedPrices treats rank 1 as the source. It
                // derives retail as rank1 / rate0, then ranks 2 and 3 from that retail.
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), mainRetailPrice, null,
                            mainRankPrice2,
                            mainRankPrice3);

                if(multiUnit){
                    // The typed rank 1 value is the base for the same-rank conversions into each
                    // vice unit.
                    double mainRankPrice1Double = StringUtil.strToDouble(s.toString());

                    if(!viceUnit1.isEmpty()){
                        // A vice unit's rank 1 is the main rank 1 times that unit's ratio. Each
                        // vice unit's own retail and other ranks are then recomputed from it.
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit1.getUnitRatio());
                        if (!viceUnit1RankPrice1.hasFocus())
                            viceUnit1RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        // The string form of the unrounded converted price is used, so rounding
                        // happens only when recalcLinkedPrices writes its results.
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, null,
                                    viceUnit1RankPrice2, viceUnit1RankPrice3);
                    }
                    if(!viceUnit2.isEmpty()){
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit2.getUnitRatio());
                        if (!viceUnit2RankPrice1.hasFocus())
                            viceUnit2RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, null,
                                    viceUnit2RankPrice2, viceUnit2RankPrice3);
                    }
                    if(!viceUnit3.isEmpty()){
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit3.getUnitRatio());
                        if (!viceUnit3RankPrice1.hasFocus())
                            viceUnit3RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, null,
                                    viceUnit3RankPrice2, viceUnit3RankPrice3);
                    }
                }
                // Marks a manual edit. The next focus loss on any tracked field sets
                // pricesSetManually and stops this retail/rank linking.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * 主单位等级价2变化：联动主单位零售价与其他等级价，以及各副单位等级价2
     */
    private TextWatcher mainRankWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-enables linking when rank 2 is the only non-empty main-unit retail/rank field.
            if (StringUtil.isStringNotEmpty(mainRankPrice2.getText())
                    && StringUtil.isStringEmpty(mainRetailPrice.getText())
                    && StringUtil.isStringEmpty(mainRankPrice1.getText())
                    && StringUtil.isStringEmpty(mainRankPrice3.getText()))
                pricesSetManually = false;
            // Gated on index 2 (rank 2 focused) and on linking still being on.
            if (mainRetailRankFocused[2] && !pricesSetManually){
                // Rank 2 is the source: retail = rank2 / rate1, then ranks 1 and 3 follow from
                // that retail. For example, with rates 0.9, 0.8 and 0.7, typing 80 gives retail
                // 100, rank 1 90 and rank 3 70.
                if(customLevelOpen)
                    recalcLinkedPrices(s.toString(), mainRetailPrice, mainRankPrice1,
                            null,
                            mainRankPrice3);

                if(multiUnit){
                    double mainRankPrice2Double = StringUtil.strToDouble(s.toString());

                    if(!viceUnit1.isEmpty()){
                        // Carries rank 2 into each vice unit by multiplying with its ratio. Each
                        // vice unit's retail and remaining ranks are then refilled from it.
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit1.getUnitRatio());
                        if (!viceUnit1RankPrice2.hasFocus())
                            viceUnit1RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, viceUnit1RankPrice1,
                                    null, viceUnit1RankPrice3);
                    }
                    if(!viceUnit2.isEmpty()){
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit2.getUnitRatio());
                        if (!viceUnit2RankPrice2.hasFocus())
                            viceUnit2RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, viceUnit2RankPrice1,
                                    null, viceUnit2RankPrice3);
                    }
                    if(!viceUnit3.isEmpty()){
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit3.getUnitRatio());
                        if (!viceUnit3RankPrice2.hasFocus())
                            viceUnit3RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, viceUnit3RankPrice1,
                                    null, viceUnit3RankPrice3);
                    }
                }
                // Marks the edit, so linking stops after the next focus loss.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * 主单位等级价3变化：联动主单位零售价与其他等级价，以及各副单位等级价3
     */
    private TextWatcher mainRankWatcher3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-enables linking when rank 3 is the only filled main-unit retail/rank field.
            if (StringUtil.isStringNotEmpty(mainRankPrice3.getText())
                    && StringUtil.isStringEmpty(mainRetailPrice.getText())
                    && StringUtil.isStringEmpty(mainRankPrice1.getText())
                    && StringUtil.isStringEmpty(mainRankPrice2.getText()))
                pricesSetManually = false;
            // Gated on index 3 (rank 3 focused) and on linking still being on.
            if (mainRetailRankFocused[3] && !pricesSetManually){
                // Rank 3 is the source: retail = rank3 / rate2, and ranks 1 and 2 follow from that
                // retail.
                if(customLevelOpen)
                    recalcLinkedPrices(s.toString(), mainRetailPrice, mainRankPrice1,
                            mainRankPrice2,
                            null);

                if(multiUnit){
                    double mainRankPrice3Double = StringUtil.strToDouble(s.toString());

                    if(!viceUnit1.isEmpty()){
                        // The main rank 3 is scaled into vice unit 1 by its ratio; units 2 and 3
                        // below do the same.
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit1.getUnitRatio());
                        if (!viceUnit1RankPrice3.hasFocus())
                            viceUnit1RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, viceUnit1RankPrice1,
                                    viceUnit1RankPrice2, null);
                    }
                    if(!viceUnit2.isEmpty()){
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit2.getUnitRatio());
                        if (!viceUnit2RankPrice3.hasFocus())
                            viceUnit2RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, viceUnit2RankPrice1,
                                    viceUnit2RankPrice2, null);
                    }
                    if(!viceUnit3.isEmpty()){
                        double viceRankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit3.getUnitRatio());
                        if (!viceUnit3RankPrice3.hasFocus())
                            viceUnit3RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceRankPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                        if (customLevelOpen)
                            recalcLinkedPrices(StringUtil.doubleToStr(viceRankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, viceUnit3RankPrice1,
                                    viceUnit3RankPrice2, null);
                    }
                }
                // Marks the edit, so linking stops after the next focus loss.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位1零售价变化：换算出主单位零售价，并联动其他副单位零售价及各单位等级价
     */
    private TextWatcher viceUnit1RetailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-enables linking when vice 1 retail is the only filled price among that unit's
            // retail and ranks. The check looks only at vice unit 1's fields, even though the flag
            // it changes is shared by all units.
            if (StringUtil.isStringNotEmpty(viceUnit1RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice3.getText()))
                pricesSetManually = false;
            // Acts only while vice 1 retail is focused. Flag index 0 of viceUnit1RetailRankFocused
            // starts false, so nothing happens until a focus event sets it.
            if (viceUnit1RetailRankFocused[0] && !pricesSetManually){
                // First refills vice unit 1's own ranks from its retail, before converting to the
                // main unit.
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), null, viceUnit1RankPrice1,
                            viceUnit1RankPrice2,
                        viceUnit1RankPrice3);


                double viceUnit1RetailPriceDouble = StringUtil.strToDouble(s.toString());
                // The main price is the vice price divided by the ratio. For example, 30 with
                // ratio 12 gives main retail 2.5, which is then used to rebuild every other unit.
                double mainRetailPriceDouble = StringUtil.div(viceUnit1RetailPriceDouble, viceUnit1.getUnitRatio());

                // Writes the main retail only if the user is not in that field.
                // mainRetailWatcher's flag decides whether that write starts its own linking.
                if(!mainRetailPrice.hasFocus())
                    mainRetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                // Main ranks are recomputed from the converted main retail, not from the vice
                // unit's ranks.
                if (customLevelOpen)
                {
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRetailPriceDouble, MoneyDecimalDigits), null, mainRankPrice1,
                            mainRankPrice2,
                            mainRankPrice3);
                }

                // Sibling units are rebuilt from the unrounded main value. For example, main 2.5
                // with vice 2 ratio 6 gives 15.
                if(!viceUnit2.isEmpty()){
                    double viceUnit2RetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit2.getUnitRatio());
                    if(!viceUnit2RetailPrice.hasFocus())
                        viceUnit2RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RetailPriceDouble, MoneyDecimalDigits), null, viceUnit2RankPrice1,
                                viceUnit2RankPrice2, viceUnit2RankPrice3);
                }

                // Vice unit 3 gets the same treatment from the same main value.
                if(!viceUnit3.isEmpty()){
                    double viceUnit3RetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit3.getUnitRatio());
                    if(!viceUnit3RetailPrice.hasFocus())
                        viceUnit3RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));

                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RetailPriceDouble, MoneyDecimalDigits), null, viceUnit3RankPrice1,
                                viceUnit3RankPrice2, viceUnit3RankPrice3);
                }
                // Marks the edit, so the next focus loss stops retail/rank linking.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位1等级价1变化：换算出主单位等级价1，并联动其他副单位等级价1及各单位零售价、等级价
     */
    private TextWatcher viceUnit1RankWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 1 rank 1 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit1RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit1RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice3.getText()))
                pricesSetManually = false;
            // Acts only while vice 1 rank 1 is focused and linking is on.
            if (viceUnit1RetailRankFocused[1] && !pricesSetManually){
                // Refills vice unit 1's retail and ranks 2 and 3 from the typed rank 1, with rank
                // 1 marked as the source.
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit1RetailPrice, null,
                            viceUnit1RankPrice2,
                            viceUnit1RankPrice3);

                double viceUnit1RankPrice1Double = StringUtil.strToDouble(s.toString());
                // Converts back to the main unit: main rank 1 = vice rank 1 / ratio. For example,
                // 108 with ratio 12 gives 9.
                double mainRankPrice1Double = StringUtil.div(viceUnit1RankPrice1Double, viceUnit1.getUnitRatio());
                if(!mainRankPrice1.hasFocus())
                    mainRankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice1Double,MoneyDecimalDigits), MoneyDecimalDigits));
                // The main unit's retail and other ranks follow from the converted rank 1 through
                // the rank rates.
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice1Double, MoneyDecimalDigits), mainRetailPrice, null,
                            mainRankPrice2, mainRankPrice3);

                // Vice unit 2's rank 1 is main rank 1 times its ratio, and its retail and other
                // ranks are then refilled.
                if(!viceUnit2.isEmpty()){
                    double viceUnit2RankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit2.getUnitRatio());
                    if(!viceUnit2RankPrice1.hasFocus())
                        viceUnit2RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, null,
                                viceUnit2RankPrice2, viceUnit2RankPrice3);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit3.getUnitRatio());
                    if(!viceUnit3RankPrice1.hasFocus())
                        viceUnit3RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, null,
                                viceUnit3RankPrice2, viceUnit3RankPrice3);
                }
                // Marks the edit for the next focus loss.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * 副单位1等级价2变化：换算出主单位等级价2，并联动其他副单位等级价2及各单位零售价、等级价
     */
    private TextWatcher viceUnit1RankWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 1 rank 2 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit1RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit1RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice3.getText()))
                pricesSetManually = false;
            // Gated on vice 1 rank 2 focus (index 2) and on linking still being on.
            if (viceUnit1RetailRankFocused[2] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit1RetailPrice, viceUnit1RankPrice1,
                            null,
                        viceUnit1RankPrice3);

                double viceUnit1RankPrice2Double = StringUtil.strToDouble(s.toString());
                // Main rank 2 = vice rank 2 / ratio. The other units are then rebuilt from that
                // value in the same way as for rank 1.
                double mainRankPrice2Double = StringUtil.div(viceUnit1RankPrice2Double, viceUnit1.getUnitRatio());
                if(!mainRankPrice2.hasFocus())
                    mainRankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice2Double,MoneyDecimalDigits), MoneyDecimalDigits));
                // The main retail and ranks 1 and 3 follow from main rank 2, using rate1 for the
                // division back to retail.
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice2Double, MoneyDecimalDigits), mainRetailPrice, mainRankPrice1,
                            null, mainRankPrice3);

                // Sibling units receive main rank 2 times their own ratio; the hasFocus guard
                // again protects a field being typed in.
                if(!viceUnit2.isEmpty()){
                    double viceUnit2RankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit2.getUnitRatio());
                    if(!viceUnit2RankPrice2.hasFocus())
                        viceUnit2RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, viceUnit2RankPrice1,
                                null, viceUnit2RankPrice3);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit3.getUnitRatio());
                    if(!viceUnit3RankPrice2.hasFocus())
                        viceUnit3RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, viceUnit3RankPrice1,
                                null, viceUnit3RankPrice3);
                }

                // Marks the edit, so linking stops after the next focus change.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位1等级价3变化：换算出主单位等级价3，并联动其他副单位等级价3及各单位零售价、等级价
     */
    private TextWatcher viceUnit1RankWatcher3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 1 rank 3 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit1RankPrice3.getText())
                    && StringUtil.isStringEmpty(viceUnit1RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit1RankPrice2.getText()))
                pricesSetManually = false;
            // Gated on vice 1 rank 3 focus and on linking still being on.
            if (viceUnit1RetailRankFocused[3] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit1RetailPrice, viceUnit1RankPrice1,
                            viceUnit1RankPrice2, null);

                double viceUnit1RankPrice3Double = StringUtil.strToDouble(s.toString());
                // Main rank 3 = vice rank 3 / ratio. The main unit's retail then comes from rank3
                // / rate2.
                double mainRankPrice3Double = StringUtil.div(viceUnit1RankPrice3Double, viceUnit1.getUnitRatio());
                if(!mainRankPrice3.hasFocus())
                    mainRankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice3Double,MoneyDecimalDigits), MoneyDecimalDigits));
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice3Double, MoneyDecimalDigits), mainRetailPrice, mainRankPrice1,
                            mainRankPrice2, null);

                // Vice units 2 and 3 take main rank 3 times their ratio, and then refill their own
                // retail and ranks.
                if(!viceUnit2.isEmpty()){
                    double viceUnit2RankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit2.getUnitRatio());
                    if(!viceUnit2RankPrice3.hasFocus())
                        viceUnit2RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, viceUnit2RankPrice1,
                                viceUnit2RankPrice2, null);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit3.getUnitRatio());
                    if(!viceUnit3RankPrice3.hasFocus())
                        viceUnit3RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, viceUnit3RankPrice1,
                                viceUnit3RankPrice2, null);
                }

                // Marks the edit for the next focus loss.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * 副单位2零售价变化：换算出主单位零售价，并联动其他副单位零售价及各单位等级价
     */
    private TextWatcher viceUnit2RetailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-enables linking when vice 2 retail is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit2RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice3.getText()))
                pricesSetManually = false;
            // Acts only while vice 2 retail holds focus and linking is on.
            if (viceUnit2RetailRankFocused[0] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), null, viceUnit2RankPrice1,
                            viceUnit2RankPrice2,
                            viceUnit2RankPrice3);

                double viceUnit2RetailPriceDouble = StringUtil.strToDouble(s.toString());
                // Converts to the main retail with vice 2's ratio. For example, 15 with ratio 6
                // gives 2.5, which then drives the main unit and vice units 1 and 3.
                double mainRetailPriceDouble = StringUtil.div(viceUnit2RetailPriceDouble, viceUnit2.getUnitRatio());

                if(!mainRetailPrice.hasFocus())
                    mainRetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRetailPriceDouble, MoneyDecimalDigits), null, mainRankPrice1,
                            mainRankPrice2,
                            mainRankPrice3);

                // Vice unit 1 is rebuilt from the main value here, since vice unit 2 is the source
                // of this change.
                if(!viceUnit1.isEmpty()){
                    double viceUnit1RetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit1.getUnitRatio());
                    if(!viceUnit1RetailPrice.hasFocus())
                        viceUnit1RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RetailPriceDouble, MoneyDecimalDigits), null, viceUnit1RankPrice1,
                                viceUnit1RankPrice2, viceUnit1RankPrice3);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit3.getUnitRatio());
                    if(!viceUnit3RetailPrice.hasFocus())
                        viceUnit3RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RetailPriceDouble, MoneyDecimalDigits), null, viceUnit3RankPrice1,
                                viceUnit3RankPrice2, viceUnit3RankPrice3);
                }
                // Marks the edit, so linking stops after the next focus change.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位2等级价1变化：换算出主单位等级价1，并联动其他副单位等级价1及各单位零售价、等级价
     */
    private TextWatcher viceUnit2RankWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 2 rank 1 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit2RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit2RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice3.getText()))
                pricesSetManually = false;
            // Gated on vice 2 rank 1 focus and on linking still being on.
            if (viceUnit2RetailRankFocused[1] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit2RetailPrice, null,
                            viceUnit2RankPrice2,
                            viceUnit2RankPrice3);

                double viceUnit2RankPrice1Double = StringUtil.strToDouble(s.toString());
                // Main rank 1 = vice 2 rank 1 / its ratio. This main value is the base for the
                // main unit and for vice units 1 and 3.
                double mainRankPrice1Double = StringUtil.div(viceUnit2RankPrice1Double, viceUnit2.getUnitRatio());
                if(!mainRankPrice1.hasFocus())
                    mainRankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice1Double,MoneyDecimalDigits), MoneyDecimalDigits));
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice1Double, MoneyDecimalDigits), mainRetailPrice, null,
                            mainRankPrice2, mainRankPrice3);

                // Vice unit 1 rank 1 = main rank 1 × its ratio. Its retail and other ranks are
                // then refilled through the rates.
                if(!viceUnit1.isEmpty()){
                    double viceUnit1RankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit1.getUnitRatio());
                    if(!viceUnit1RankPrice1.hasFocus())
                        viceUnit1RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, null,
                                viceUnit1RankPrice2, viceUnit1RankPrice3);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit3.getUnitRatio());
                    if(!viceUnit3RankPrice1.hasFocus())
                        viceUnit3RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, null,
                                viceUnit3RankPrice2, viceUnit3RankPrice3);
                }
                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * 副单位2等级价2变化：换算出主单位等级价2，并联动其他副单位等级价2及各单位零售价、等级价
     */
    private TextWatcher viceUnit2RankWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 2 rank 2 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit2RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit2RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice3.getText()))
                pricesSetManually = false;
            // Gated on vice 2 rank 2 focus and on linking still being on.
            if (viceUnit2RetailRankFocused[2] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit2RetailPrice, viceUnit2RankPrice1,
                            null,
                            viceUnit2RankPrice3);

                double viceUnit2RankPrice2Double = StringUtil.strToDouble(s.toString());
                // Main rank 2 = vice 2 rank 2 / its ratio, then the main unit and units 1 and 3
                // are rebuilt from it.
                double mainRankPrice2Double = StringUtil.div(viceUnit2RankPrice2Double, viceUnit2.getUnitRatio());
                if(!mainRankPrice2.hasFocus())
                    mainRankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice2Double,MoneyDecimalDigits), MoneyDecimalDigits));
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice2Double, MoneyDecimalDigits), mainRetailPrice, mainRankPrice1,
                            null, mainRankPrice3);

                if(!viceUnit1.isEmpty()){
                    double viceUnit1RankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit1.getUnitRatio());
                    if(!viceUnit1RankPrice2.hasFocus())
                        viceUnit1RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, viceUnit1RankPrice1,
                                null, viceUnit1RankPrice3);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit3.getUnitRatio());
                    if(!viceUnit3RankPrice2.hasFocus())
                        viceUnit3RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, viceUnit3RankPrice1,
                                null, viceUnit3RankPrice3);
                }

                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位2等级价3变化：换算出主单位等级价3，并联动其他副单位等级价3及各单位零售价、等级价
     */
    private TextWatcher viceUnit2RankWatcher3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 2 rank 3 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit2RankPrice3.getText())
                    && StringUtil.isStringEmpty(viceUnit2RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit2RankPrice2.getText()))
                pricesSetManually = false;
            // Gated on vice 2 rank 3 focus and on linking still being on.
            if (viceUnit2RetailRankFocused[3] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit2RetailPrice, viceUnit2RankPrice1,
                            viceUnit2RankPrice2, null);

                double viceUnit2RankPrice3Double = StringUtil.strToDouble(s.toString());
                // Main rank 3 = vice 2 rank 3 / its ratio, then the main unit and units 1 and 3
                // are rebuilt from it.
                double mainRankPrice3Double = StringUtil.div(viceUnit2RankPrice3Double, viceUnit2.getUnitRatio());
                if(!mainRankPrice3.hasFocus())
                    mainRankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice3Double,MoneyDecimalDigits), MoneyDecimalDigits));
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice3Double, MoneyDecimalDigits), mainRetailPrice, mainRankPrice1,
                            mainRankPrice2, null);

                if(!viceUnit1.isEmpty()){
                    double viceUnit1RankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit1.getUnitRatio());
                    if(!viceUnit1RankPrice3.hasFocus())
                        viceUnit1RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, viceUnit1RankPrice1,
                                viceUnit1RankPrice2, null);
                }

                if(!viceUnit3.isEmpty()){
                    double viceUnit3RankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit3.getUnitRatio());
                    if(!viceUnit3RankPrice3.hasFocus())
                        viceUnit3RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit3RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit3RankPriceDouble, MoneyDecimalDigits), viceUnit3RetailPrice, viceUnit3RankPrice1,
                                viceUnit3RankPrice2, null);
                }

                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位3零售价变化：换算出主单位零售价，并联动其他副单位零售价及各单位等级价
     */
    private TextWatcher viceUnit3RetailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-enables linking when vice 3 retail is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit3RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice3.getText()))
                pricesSetManually = false;
            // Acts only while vice 3 retail is focused and linking is on.
            if (viceUnit3RetailRankFocused[0] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), null, viceUnit3RankPrice1,
                            viceUnit3RankPrice2,
                            viceUnit3RankPrice3);

                double viceUnit3RetailPriceDouble = StringUtil.strToDouble(s.toString());
                // Converts to main retail with vice 3's ratio. That value then fills the main unit
                // and vice units 1 and 2, each by multiplying with its own ratio.
                double mainRetailPriceDouble = StringUtil.div(viceUnit3RetailPriceDouble, viceUnit3.getUnitRatio());

                if(!mainRetailPrice.hasFocus())
                    mainRetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRetailPriceDouble, MoneyDecimalDigits), null, mainRankPrice1,
                            mainRankPrice2,
                            mainRankPrice3);

                if(!viceUnit1.isEmpty()){
                    double viceUnit1RetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit1.getUnitRatio());
                    if(!viceUnit1RetailPrice.hasFocus())
                        viceUnit1RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RetailPriceDouble, MoneyDecimalDigits), null, viceUnit1RankPrice1,
                                viceUnit1RankPrice2, viceUnit1RankPrice3);
                }

                if(!viceUnit2.isEmpty()){
                    double viceUnit2RetailPriceDouble = StringUtil.mul(mainRetailPriceDouble, viceUnit2.getUnitRatio());
                    if(!viceUnit2RetailPrice.hasFocus())
                        viceUnit2RetailPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RetailPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RetailPriceDouble, MoneyDecimalDigits), null, viceUnit2RankPrice1,
                                viceUnit2RankPrice2, viceUnit2RankPrice3);
                }

                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位3等级价1变化：换算出主单位等级价1，并联动其他副单位等级价1及各单位零售价、等级价
     */
    private TextWatcher viceUnit3RankWatcher1 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 3 rank 1 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit3RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit3RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice3.getText()))
                pricesSetManually = false;
            // Gated on vice 3 rank 1 focus and on linking still being on.
            if (viceUnit3RetailRankFocused[1] && !pricesSetManually){
                if (customLevelOpen)
                recalcLinkedPrices(s.toString(), viceUnit3RetailPrice, null,
                        viceUnit3RankPrice2,
                        viceUnit3RankPrice3);

                double viceUnit3RankPrice1Double = StringUtil.strToDouble(s.toString());
                // Main rank 1 = vice 3 rank 1 / its ratio; the main unit and vice units 1 and 2
                // are then refilled.
                double mainRankPrice1Double = StringUtil.div(viceUnit3RankPrice1Double, viceUnit3.getUnitRatio());
                if(!mainRankPrice1.hasFocus())
                    mainRankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice1Double,MoneyDecimalDigits), MoneyDecimalDigits));

                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice1Double, MoneyDecimalDigits), mainRetailPrice, null,
                            mainRankPrice2, mainRankPrice3);

                if(!viceUnit1.isEmpty()){
                    double viceUnit1RankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit1.getUnitRatio());
                    if(!viceUnit1RankPrice1.hasFocus())
                        viceUnit1RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, null,
                                viceUnit1RankPrice2, viceUnit1RankPrice3);
                }

                if(!viceUnit2.isEmpty()){
                    double viceUnit2RankPriceDouble = StringUtil.mul(mainRankPrice1Double, viceUnit2.getUnitRatio());
                    if(!viceUnit2RankPrice1.hasFocus())
                        viceUnit2RankPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, null,
                                viceUnit2RankPrice2, viceUnit2RankPrice3);
                }
                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * 副单位3等级价2变化：换算出主单位等级价2，并联动其他副单位等级价2及各单位零售价、等级价
     */
    private TextWatcher viceUnit3RankWatcher2 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 3 rank 2 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit3RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit3RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice1.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice3.getText()))
                pricesSetManually = false;
            // Gated on vice 3 rank 2 focus and on linking still being on.
            if (viceUnit3RetailRankFocused[2] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit3RetailPrice, viceUnit3RankPrice1,
                        null, viceUnit3RankPrice3);

                double viceUnit3RankPrice2Double = StringUtil.strToDouble(s.toString());
                // Main rank 2 = vice 3 rank 2 / its ratio, then the other units follow from it.
                double mainRankPrice2Double = StringUtil.div(viceUnit3RankPrice2Double, viceUnit3.getUnitRatio());
                if(!mainRankPrice2.hasFocus())
                    mainRankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice2Double,MoneyDecimalDigits), MoneyDecimalDigits));

                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice2Double, MoneyDecimalDigits), mainRetailPrice, mainRankPrice1,
                            null, mainRankPrice3);

                if(!viceUnit1.isEmpty()){
                    double viceUnit1RankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit1.getUnitRatio());
                    if(!viceUnit1RankPrice2.hasFocus())
                        viceUnit1RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, viceUnit1RankPrice1,
                                null, viceUnit1RankPrice3);
                }

                if(!viceUnit2.isEmpty()){
                    double viceUnit2RankPriceDouble = StringUtil.mul(mainRankPrice2Double, viceUnit2.getUnitRatio());
                    if(!viceUnit2RankPrice2.hasFocus())
                        viceUnit2RankPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, viceUnit2RankPrice1,
                                null, viceUnit2RankPrice3);
                }
                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 副单位3等级价3变化：换算出主单位等级价3，并联动其他副单位等级价3及各单位零售价、等级价
     */
    private TextWatcher viceUnit3RankWatcher3 = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Re-enables linking when vice 3 rank 3 is that unit's only filled retail/rank field.
            if (StringUtil.isStringNotEmpty(viceUnit3RankPrice3.getText())
                    && StringUtil.isStringEmpty(viceUnit3RetailPrice.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice2.getText())
                    && StringUtil.isStringEmpty(viceUnit3RankPrice1.getText()))
                pricesSetManually = false;
            // Gated on vice 3 rank 3 focus and on linking still being on.
            if (viceUnit3RetailRankFocused[3] && !pricesSetManually){
                if (customLevelOpen)
                    recalcLinkedPrices(s.toString(), viceUnit3RetailPrice, viceUnit3RankPrice1,
                        viceUnit3RankPrice2, null);

                double viceUnit3RankPrice3Double = StringUtil.strToDouble(s.toString());
                // Main rank 3 = vice 3 rank 3 / its ratio, then the main unit and vice units 1 and
                // 2 are rebuilt from it.
                double mainRankPrice3Double = StringUtil.div(viceUnit3RankPrice3Double, viceUnit3.getUnitRatio());
                if(!mainRankPrice3.hasFocus())
                    mainRankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(mainRankPrice3Double,MoneyDecimalDigits), MoneyDecimalDigits));

                if (customLevelOpen)
                    recalcLinkedPrices(StringUtil.doubleToStr(mainRankPrice3Double, MoneyDecimalDigits), mainRetailPrice, mainRankPrice1,
                            mainRankPrice2, null);

                if(!viceUnit1.isEmpty()){
                    double viceUnit1RankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit1.getUnitRatio());
                    if(!viceUnit1RankPrice3.hasFocus())
                        viceUnit1RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit1RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit1RankPriceDouble, MoneyDecimalDigits), viceUnit1RetailPrice, viceUnit1RankPrice1,
                                viceUnit1RankPrice2, null);
                }

                if(!viceUnit2.isEmpty()){
                    double viceUnit2RankPriceDouble = StringUtil.mul(mainRankPrice3Double, viceUnit2.getUnitRatio());
                    if(!viceUnit2RankPrice3.hasFocus())
                        viceUnit2RankPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceUnit2RankPriceDouble,MoneyDecimalDigits), MoneyDecimalDigits));
                    if (customLevelOpen)
                        recalcLinkedPrices(StringUtil.doubleToStr(viceUnit2RankPriceDouble, MoneyDecimalDigits), viceUnit2RetailPrice, viceUnit2RankPrice1,
                                viceUnit2RankPrice2, null);
                }
                // Marks the edit.
                userEditedPrice = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 主单位批发价：联动各副单位批发价 */
    private TextWatcher mainWholesaleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Wholesale linking runs while the main wholesale field is focused and the wholesale
            // latch is still open. pricesSetManually plays no part here, so stored wholesale
            // prices do not block it.
            if (wholesaleFocused[0] && !wholesaleFocusLost){
                // In single-unit mode there is nothing to copy to, so the watcher only sets
                // wholesaleEdited.
                if(multiUnit){
                    double mainWholesalePriceDouble = StringUtil.strToDouble(s.toString());
                    if(!viceUnit1.isEmpty()){
                        // Each vice wholesale = main wholesale × ratio. For example, 4 with ratio
                        // 12 gives 48. These writes have no hasFocus guard; the vice fields' own
                        // watchers stay idle because their focus flags are false.
                        double viceWholesalePriceDouble = StringUtil.mul(mainWholesalePriceDouble, viceUnit1.getUnitRatio());
                        viceUnit1WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                    if(!viceUnit2.isEmpty()){
                        double viceWholesalePriceDouble = StringUtil.mul(mainWholesalePriceDouble, viceUnit2.getUnitRatio());
                        viceUnit2WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                    if(!viceUnit3.isEmpty()){
                        double viceWholesalePriceDouble = StringUtil.mul(mainWholesalePriceDouble, viceUnit3.getUnitRatio());
                        viceUnit3WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                }
                // Once set, the next focus loss on any tracked field latches wholesaleFocusLost
                // and ends wholesale linking for this screen.
                wholesaleEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位1批发价：联动主单位及其他副单位批发价 */
    private TextWatcher viceUnit1WholesaleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reached only in multi-unit mode, because vice wholesale watchers are attached only
            // there. Gated on vice 1 wholesale focus and the open latch.
            if (wholesaleFocused[1] && !wholesaleFocusLost){
                double viceWholesalePriceDouble = StringUtil.strToDouble(s.toString());
                // Main wholesale = vice 1 wholesale / ratio. For example, 48 with ratio 12 gives
                // 4. It is written with doubleToStr only, without parseMoneyEdit.
                double mainWholesalePriceDouble = StringUtil.div(viceWholesalePriceDouble, viceUnit1.getUnitRatio());
                mainWholesalePrice.setText(StringUtil.doubleToStr(mainWholesalePriceDouble, MoneyDecimalDigits));
                // The other vice units are rebuilt from the unrounded main value, each times its
                // own ratio.
                if(!viceUnit2.isEmpty()){
                    double viceWholesalePriceDouble2 = StringUtil.mul(mainWholesalePriceDouble, viceUnit2.getUnitRatio());
                    viceUnit2WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble2,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                if(!viceUnit3.isEmpty()){
                    double viceWholesalePriceDouble3 = StringUtil.mul(mainWholesalePriceDouble, viceUnit3.getUnitRatio());
                    viceUnit3WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble3,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                // Arms the wholesale latch for the next focus loss.
                wholesaleEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位2批发价：联动主单位及其他副单位批发价 */
    private TextWatcher viceUnit2WholesaleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 2 wholesale focus and the open wholesale latch.
            if (wholesaleFocused[2] && !wholesaleFocusLost){
                double viceWholesalePriceDouble = StringUtil.strToDouble(s.toString());
                // Main wholesale = vice 2 wholesale / its ratio, written with MoneyDecimalDigits.
                double mainWholesalePriceDouble = StringUtil.div(viceWholesalePriceDouble, viceUnit2.getUnitRatio());
                mainWholesalePrice.setText(StringUtil.doubleToStr(mainWholesalePriceDouble, MoneyDecimalDigits));
                if(!viceUnit1.isEmpty()){
                    double viceWholesalePriceDouble1 = StringUtil.mul(mainWholesalePriceDouble, viceUnit1.getUnitRatio());
                    // Sibling values here go through doubleToString before parseMoneyEdit, instead
                    // of doubleToStr with a digit count.
                    viceUnit1WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(viceWholesalePriceDouble1),MoneyDecimalDigits));
                }
                if(!viceUnit3.isEmpty()){
                    double viceWholesalePriceDouble3 = StringUtil.mul(mainWholesalePriceDouble, viceUnit3.getUnitRatio());
                    viceUnit3WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(viceWholesalePriceDouble3),MoneyDecimalDigits));
                }
                // Arms the wholesale latch.
                wholesaleEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /** 副单位3批发价：联动主单位及其他副单位批发价 */
    private TextWatcher viceUnit3WholesaleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 3 wholesale focus and the open wholesale latch.
            if (wholesaleFocused[3] && !wholesaleFocusLost){
                double viceWholesalePriceDouble = StringUtil.strToDouble(s.toString());
                // Main wholesale = vice 3 wholesale / its ratio, then vice units 1 and 2 are
                // rebuilt from it.
                double mainWholesalePriceDouble = StringUtil.div(viceWholesalePriceDouble, viceUnit3.getUnitRatio());
                mainWholesalePrice.setText(StringUtil.doubleToStr(mainWholesalePriceDouble, MoneyDecimalDigits));
                if(!viceUnit1.isEmpty()){
                    double viceWholesalePriceDouble1 = StringUtil.mul(mainWholesalePriceDouble, viceUnit1.getUnitRatio());
                    viceUnit1WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble1,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                if(!viceUnit2.isEmpty()){
                    double viceWholesalePriceDouble2 = StringUtil.mul(mainWholesalePriceDouble, viceUnit2.getUnitRatio());
                    viceUnit2WholesalePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceWholesalePriceDouble2,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                // Arms the wholesale latch.
                wholesaleEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 主单位参考进货价：联动各副单位参考进货价 */
    private TextWatcher mainPurchaseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Purchase-price linking runs while the main purchase field is focused and the
            // purchase latch is open; it works like wholesale linking.
            if (purchasePriceFocused[0] && !purchasePriceFocusLost){
                if(multiUnit){
                    double mainPurchasePriceDouble = StringUtil.strToDouble(s.toString());
                    if(!viceUnit1.isEmpty()){
                        // Each vice purchase price = main × ratio, written through doubleToStr and
                        // parseMoneyEdit.
                        double vicePurchasePriceDouble = StringUtil.mul(mainPurchasePriceDouble, viceUnit1.getUnitRatio());
                        viceUnit1PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(vicePurchasePriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                    if(!viceUnit2.isEmpty()){
                        double vicePurchasePriceDouble = StringUtil.mul(mainPurchasePriceDouble, viceUnit2.getUnitRatio());
                        viceUnit2PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(vicePurchasePriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                    if(!viceUnit3.isEmpty()){
                        double vicePurchasePriceDouble = StringUtil.mul(mainPurchasePriceDouble, viceUnit3.getUnitRatio());
                        viceUnit3PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(vicePurchasePriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                }
                // Arms the purchase latch: the next focus loss ends purchase linking for this
                // screen.
                purchasePriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位1参考进货价：联动主单位及其他副单位参考进货价 */
    private TextWatcher viceUnit1PurchaseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 1 purchase focus and the open purchase latch.
            if (purchasePriceFocused[1] && !purchasePriceFocusLost){
                double vicePurchasePriceDouble = StringUtil.strToDouble(s.toString());
                // Main purchase = vice 1 purchase / ratio, then vice units 2 and 3 are rebuilt
                // from it.
                double mainPurchasePriceDouble = StringUtil.div(vicePurchasePriceDouble, viceUnit1.getUnitRatio());
                mainPurchasePrice.setText(StringUtil.doubleToStr(mainPurchasePriceDouble, MoneyDecimalDigits));
                if(!viceUnit2.isEmpty()){
                    double vicePurchasePriceDouble2 = StringUtil.mul(mainPurchasePriceDouble, viceUnit2.getUnitRatio());
                    viceUnit2PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(vicePurchasePriceDouble2,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                if(!viceUnit3.isEmpty()){
                    double vicePurchasePriceDouble3 = StringUtil.mul(mainPurchasePriceDouble, viceUnit3.getUnitRatio());
                    viceUnit3PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(vicePurchasePriceDouble3,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                // Arms the purchase latch.
                purchasePriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位2参考进货价：联动主单位及其他副单位参考进货价 */
    private TextWatcher viceUnit2PurchaseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 2 purchase focus and the open purchase latch.
            if (purchasePriceFocused[2] && !purchasePriceFocusLost){
                double vicePurchasePriceDouble = StringUtil.strToDouble(s.toString());
                // Main purchase = vice 2 purchase / ratio. The sibling values below go through
                // doubleToString before parseMoneyEdit.
                double mainPurchasePriceDouble = StringUtil.div(vicePurchasePriceDouble, viceUnit2.getUnitRatio());
                mainPurchasePrice.setText(StringUtil.doubleToStr(mainPurchasePriceDouble, MoneyDecimalDigits));
                if(!viceUnit1.isEmpty()){
                    double vicePurchasePriceDouble1 = StringUtil.mul(mainPurchasePriceDouble, viceUnit1.getUnitRatio());
                    viceUnit1PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(vicePurchasePriceDouble1),MoneyDecimalDigits));
                }
                if(!viceUnit3.isEmpty()){
                    double vicePurchasePriceDouble3 = StringUtil.mul(mainPurchasePriceDouble, viceUnit3.getUnitRatio());
                    viceUnit3PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(vicePurchasePriceDouble3),MoneyDecimalDigits));
                }
                // Arms the purchase latch.
                purchasePriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位3参考进货价：联动主单位及其他副单位参考进货价 */
    private TextWatcher viceUnit3PurchaseWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 3 purchase focus and the open purchase latch.
            if (purchasePriceFocused[3] && !purchasePriceFocusLost){
                double vicePurchasePriceDouble = StringUtil.strToDouble(s.toString());
                // Main purchase = vice 3 purchase / ratio, then vice units 1 and 2 are rebuilt
                // from it.
                double mainPurchasePriceDouble = StringUtil.div(vicePurchasePriceDouble, viceUnit3.getUnitRatio());
                mainPurchasePrice.setText(StringUtil.doubleToStr(mainPurchasePriceDouble, MoneyDecimalDigits));
                if(!viceUnit1.isEmpty()){
                    double vicePurchasePriceDouble1 = StringUtil.mul(mainPurchasePriceDouble, viceUnit1.getUnitRatio());
                    viceUnit1PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(vicePurchasePriceDouble1),MoneyDecimalDigits));
                }
                if(!viceUnit2.isEmpty()){
                    double vicePurchasePriceDouble2 = StringUtil.mul(mainPurchasePriceDouble, viceUnit2.getUnitRatio());
                    viceUnit2PurchasePrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(vicePurchasePriceDouble2),MoneyDecimalDigits));
                }
                // Arms the purchase latch.
                purchasePriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 主单位最低售价：联动各副单位最低售价 */
    private TextWatcher mainLowestWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Lowest-price linking runs while the main lowest field is focused and the lowest
            // latch is open.
            if (lowestPriceFocused[0] && !lowestPriceFocusLost){
                if(multiUnit){
                    double mainLowestPriceDouble = StringUtil.strToDouble(s.toString());
                    if(!viceUnit1.isEmpty()){
                        // Each vice lowest price = main × ratio. For example, 3 with ratio 12
                        // gives 36.
                        double viceLowestPriceDouble = StringUtil.mul(mainLowestPriceDouble, viceUnit1.getUnitRatio());
                        viceUnit1LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                    if(!viceUnit2.isEmpty()){
                        double viceLowestPriceDouble = StringUtil.mul(mainLowestPriceDouble, viceUnit2.getUnitRatio());
                        viceUnit2LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                    if(!viceUnit3.isEmpty()){
                        double viceLowestPriceDouble = StringUtil.mul(mainLowestPriceDouble, viceUnit3.getUnitRatio());
                        viceUnit3LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble,MoneyDecimalDigits),MoneyDecimalDigits));
                    }
                }
                // Arms the lowest latch for the next focus loss.
                lowestPriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位1最低售价：联动主单位及其他副单位最低售价 */
    private TextWatcher viceUnit1LowestWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 1 lowest focus and the open lowest latch.
            if (lowestPriceFocused[1] && !lowestPriceFocusLost){
                double viceLowestPriceDouble = StringUtil.strToDouble(s.toString());
                // Main lowest = vice 1 lowest / ratio, then vice units 2 and 3 follow from it.
                double mainLowestPriceDouble = StringUtil.div(viceLowestPriceDouble, viceUnit1.getUnitRatio());
                mainLowestPrice.setText(StringUtil.doubleToStr(mainLowestPriceDouble, MoneyDecimalDigits));
                if(!viceUnit2.isEmpty()){
                    double viceLowestPriceDouble2 = StringUtil.mul(mainLowestPriceDouble, viceUnit2.getUnitRatio());
                    viceUnit2LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble2,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                if(!viceUnit3.isEmpty()){
                    double viceLowestPriceDouble3 = StringUtil.mul(mainLowestPriceDouble, viceUnit3.getUnitRatio());
                    viceUnit3LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble3,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                // Arms the lowest latch.
                lowestPriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /** 副单位2最低售价：联动主单位及其他副单位最低售价 */
    private TextWatcher viceUnit2LowestWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 2 lowest focus and the open lowest latch.
            if (lowestPriceFocused[2] && !lowestPriceFocusLost) {
                double viceLowestPriceDouble = StringUtil.strToDouble(s.toString());
                // Main lowest = vice 2 lowest / ratio, then vice units 1 and 3 follow from it.
                double mainLowestPriceDouble = StringUtil.div(viceLowestPriceDouble, viceUnit2.getUnitRatio());
                mainLowestPrice.setText(StringUtil.doubleToStr(mainLowestPriceDouble, MoneyDecimalDigits));
                if (!viceUnit1.isEmpty()) {
                    double viceLowestPriceDouble1 = StringUtil.mul(mainLowestPriceDouble, viceUnit1.getUnitRatio());
                    viceUnit1LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble1, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                if (!viceUnit3.isEmpty()) {
                    double viceLowestPriceDouble3 = StringUtil.mul(mainLowestPriceDouble, viceUnit3.getUnitRatio());
                    viceUnit3LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble3, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                // Arms the lowest latch.
                lowestPriceEdited = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /** 副单位3最低售价：联动主单位及其他副单位最低售价 */
    private TextWatcher viceUnit3LowestWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on vice 3 lowest focus and the open lowest latch.
            if (lowestPriceFocused[3] && !lowestPriceFocusLost){
                double viceLowestPriceDouble = StringUtil.strToDouble(s.toString());
                // Main lowest = vice 3 lowest / ratio, then vice units 1 and 2 follow from it.
                double mainLowestPriceDouble = StringUtil.div(viceLowestPriceDouble, viceUnit3.getUnitRatio());
                mainLowestPrice.setText(StringUtil.doubleToStr(mainLowestPriceDouble, MoneyDecimalDigits));
                if(!viceUnit1.isEmpty()){
                    double viceLowestPriceDouble1 = StringUtil.mul(mainLowestPriceDouble, viceUnit1.getUnitRatio());
                    viceUnit1LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble1,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                if(!viceUnit2.isEmpty()){
                    double viceLowestPriceDouble2 = StringUtil.mul(mainLowestPriceDouble, viceUnit2.getUnitRatio());
                    viceUnit2LowestPrice.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(viceLowestPriceDouble2,MoneyDecimalDigits),MoneyDecimalDigits));
                }
                // Arms the lowest latch.
                lowestPriceEdited = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs for every price input in edit mode. It first turns edit flags into latches on any focus
     * loss, then records which field gained or lost focus, so the watchers know which field is the
     * user's source. userEditedPrice is never cleared, so after the first linked edit every later
     * focus loss sets pricesSetManually again.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // 手动修改后再失去焦点，才算手动输入
        if (!hasFocus && userEditedPrice)
            pricesSetManually = true;
        // The latches do not check which field lost focus. For example, after editing main
        // wholesale, leaving the lowest field also sets wholesaleFocusLost.
        if (!hasFocus && wholesaleEdited)
            wholesaleFocusLost = true;
        if (!hasFocus && lowestPriceEdited)
            lowestPriceFocusLost = true;
        if (!hasFocus && purchasePriceEdited)
            purchasePriceFocusLost = true;


        // Matches against the inner input from getEtInput(), because focus callbacks carry that
        // view and not the EditView wrapper.
        if (v.equals(mainRetailPrice.getEtInput())) {
            // Index 0 is retail; indexes 1–3 below are ranks 1–3 of the same unit.
            mainRetailRankFocused[0] = hasFocus;
        }
        if (v == mainRankPrice1.getEtInput()) {
            mainRetailRankFocused[1] = hasFocus;
        }
        if (v == mainRankPrice2.getEtInput()) {
            mainRetailRankFocused[2] = hasFocus;
        }
        if (v == mainRankPrice3.getEtInput()) {
            mainRetailRankFocused[3] = hasFocus;
        }
        // For the wholesale, lowest and purchase arrays, index 0 is the main unit and 1–3 are the
        // vice units.
        if (v == mainWholesalePrice.getEtInput()){
            wholesaleFocused[0] = hasFocus;
        }
        if (v == mainLowestPrice.getEtInput()){
            lowestPriceFocused[0] = hasFocus;
        }
        if (v == mainPurchasePrice.getEtInput()){
            purchasePriceFocused[0] = hasFocus;
        }


        // Vice fields exist only in multi-unit mode, so they are compared only then.
        if (multiUnit){
            // The isEmpty guard keeps getEtInput() from being called on the null fields of an
            // unloaded unit.
            if (!viceUnit1.isEmpty()){
                if (v == viceUnit1RetailPrice.getEtInput()){
                    viceUnit1RetailRankFocused[0] = hasFocus;
                }
                if (v == viceUnit1RankPrice1.getEtInput()) {
                    viceUnit1RetailRankFocused[1] = hasFocus;
                }
                if (v == viceUnit1RankPrice2.getEtInput()){
                    viceUnit1RetailRankFocused[2] = hasFocus;
                }
                if (v == viceUnit1RankPrice3.getEtInput()){
                    viceUnit1RetailRankFocused[3] = hasFocus;
                }
                if (v == viceUnit1WholesalePrice.getEtInput()){
                    wholesaleFocused[1] = hasFocus;
                }
                if (v == viceUnit1LowestPrice.getEtInput()){
                    lowestPriceFocused[1] = hasFocus;
                }
                if (v == viceUnit1PurchasePrice.getEtInput()){
                    purchasePriceFocused[1] = hasFocus;
                }
            }
            // Vice unit 2's fields map to index 2 of the wholesale, lowest and purchase arrays,
            // and to its own retail/rank array.
            if (!viceUnit2.isEmpty()){
                if (v == viceUnit2RetailPrice.getEtInput()){
                    viceUnit2RetailRankFocused[0] = hasFocus;
                }
                if (v == viceUnit2RankPrice1.getEtInput()){
                    viceUnit2RetailRankFocused[1] = hasFocus;
                }
                if (v == viceUnit2RankPrice2.getEtInput()){
                    viceUnit2RetailRankFocused[2] = hasFocus;
                }
                if (v == viceUnit2RankPrice3.getEtInput()){
                    viceUnit2RetailRankFocused[3] = hasFocus;
                }
                if (v == viceUnit2WholesalePrice.getEtInput()){
                    wholesaleFocused[2] = hasFocus;
                }
                if (v == viceUnit2LowestPrice.getEtInput()){
                    lowestPriceFocused[2] = hasFocus;
                }
                if (v == viceUnit2PurchasePrice.getEtInput()){
                    purchasePriceFocused[2] = hasFocus;
                }
            }
            // Vice unit 3's fields map to index 3 of the shared arrays and to its own retail/rank
            // array.
            if (!viceUnit3.isEmpty()){
                if (v == viceUnit3RetailPrice.getEtInput()){
                    viceUnit3RetailRankFocused[0] = hasFocus;
                }
                if (v == viceUnit3RankPrice1.getEtInput()){
                    viceUnit3RetailRankFocused[1] = hasFocus;
                }
                if (v == viceUnit3RankPrice2.getEtInput()){
                    viceUnit3RetailRankFocused[2] = hasFocus;
                }
                if (v == viceUnit3RankPrice3.getEtInput()){
                    viceUnit3RetailRankFocused[3] = hasFocus;
                }
                if (v == viceUnit3WholesalePrice.getEtInput()){
                    wholesaleFocused[3] = hasFocus;
                }
                if (v == viceUnit3LowestPrice.getEtInput()){
                    lowestPriceFocused[3] = hasFocus;
                }
                if (v == viceUnit3PurchasePrice.getEtInput()){
                    purchasePriceFocused[3] = hasFocus;
                }
            }
        }

    }

    /**
     * 根据零售价或某一等级价，按等级价比例刷新同一单位的其他价格<br>
     * 传入为 null 的输入框即为发生变化的那一个<br>
     * @param text 变化后的价格
     * @param retail 零售价框
     * @param rank1 一级等级价框
     * @param rank2 二级等级价框
     * @param rank3 三级等级价框
     */
    private void recalcLinkedPrices(String text, EditView retail, EditView rank1, EditView rank2, EditView rank3){
        // 零售价有变，计算等级价
        if (retail == null){
            // 计算等级价行
            double retailPriceDouble = StringUtil.strToDouble(StringUtil.parseMoneyEdit(
                    text, MoneyDecimalDigits));
            // The retail-source case (retail passed as null): each rank is retail × its rate. For
            // example, retail 100 with rates 0.9, 0.8 and 0.7 gives 90, 80 and 70.
            double rankPrice1 = StringUtil.mul(retailPriceDouble, clientRankRates[0]);
            double rankPrice2 = StringUtil.mul(retailPriceDouble, clientRankRates[1]);
            double rankPrice3 = StringUtil.mul(retailPriceDouble, clientRankRates[2]);
            // Without the rank permission, each rank field is cleared to "" rather than left as it
            // was. A blank conversion result also clears the field.
            if (StringUtil.isStringNotEmpty(StringUtil.doubleToStr(rankPrice1, MoneyDecimalDigits))
                    && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice))
                rank1.setText(StringUtil.parseMoneyEdit(
                        StringUtil.doubleToStr(rankPrice1, MoneyDecimalDigits), MoneyDecimalDigits));
            else
                rank1.setText("");
            // Ranks 2 and 3 test emptiness through doubleToString, while rank 1 uses doubleToStr.
            // All three are displayed through doubleToStr and parseMoneyEdit.
            if (StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice2))
                    && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice))
                rank2.setText(StringUtil.parseMoneyEdit(
                        StringUtil.doubleToStr(rankPrice2, MoneyDecimalDigits), MoneyDecimalDigits));
            else
                rank2.setText("");
            if (StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice3))
                    && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice))
                rank3.setText(StringUtil.parseMoneyEdit(
                        StringUtil.doubleToStr(rankPrice3, MoneyDecimalDigits), MoneyDecimalDigits));
            else
                rank3.setText("");
        }
        // 等级价1有变，计算其他行
        else if (rank1 == null){
            // The rank 1 case: the typed text is normalized with parseMoneyEdit and then parsed,
            // so retail and the other ranks are derived from that normalized value.
            double rankPrice1Double = StringUtil.strToDouble(StringUtil.parseMoneyEdit(
                    text, MoneyDecimalDigits));

            // Retail = rank 1 / rate0, and ranks 2 and 3 then scale from that retail. For example,
            // rank 1 at 90 with rates 0.9, 0.8 and 0.7 gives retail 100, rank 2 80 and rank 3 70.
            double retailPrice = StringUtil.div(rankPrice1Double, clientRankRates[0]);
            double rankPrice2 = StringUtil.mul(retailPrice, clientRankRates[1]);
            double rankPrice3 = StringUtil.mul(retailPrice, clientRankRates[2]);
            // Retail is written only with the retail permission; without it, the retail field
            // keeps its text.
            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                retail.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(retailPrice)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(retailPrice, MoneyDecimalDigits), MoneyDecimalDigits):"");
            // Unlike the retail case, a missing rank permission leaves ranks 2 and 3 untouched
            // rather than clearing them.
            if (BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
                rank2.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice2)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(rankPrice2, MoneyDecimalDigits), MoneyDecimalDigits):"");
                rank3.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice3)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(rankPrice3, MoneyDecimalDigits), MoneyDecimalDigits):"");
            }
        }
        else if (rank2 == null){
            // The rank 2 case: the typed value is normalized and parsed before the division back
            // to retail.
            double rankPrice2Double = StringUtil.strToDouble(StringUtil.parseMoneyEdit(
                    text, MoneyDecimalDigits));
            // Retail = rank 2 / rate1. For example, 80 / 0.8 gives 100, then rank 1 is 90 and rank
            // 3 is 70 with rates 0.9 and 0.7.
            double retailPrice = StringUtil.div(rankPrice2Double, clientRankRates[1]);
            double rankPrice1 = StringUtil.mul(retailPrice, clientRankRates[0]);
            double rankPrice3 = StringUtil.mul(retailPrice, clientRankRates[2]);
            // The retail write depends on the retail permission, as in the rank 1 case.
            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                retail.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(retailPrice)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(retailPrice, MoneyDecimalDigits), MoneyDecimalDigits):"");
            // Ranks 1 and 3 are refreshed only with the rank permission; otherwise they keep their
            // text.
            if (BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
                rank1.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice1)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(rankPrice1, MoneyDecimalDigits), MoneyDecimalDigits):"");
                rank3.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice3)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(rankPrice3, MoneyDecimalDigits), MoneyDecimalDigits):"");
            }
        }
        else if (rank3 == null){
            // The rank 3 case is reached only when retail, rank 1 and rank 2 are all non-null. The
            // else-if order makes the first null argument the source.
            double rankPrice3Double = StringUtil.strToDouble(StringUtil.parseMoneyEdit(
                    text, MoneyDecimalDigits));
            // Retail = rank 3 / rate2. For example, 70 / 0.7 gives 100, then ranks 1 and 2 are 90
            // and 80.
            double retailPrice = StringUtil.div(rankPrice3Double, clientRankRates[2]);
            double rankPrice1 = StringUtil.mul(retailPrice, clientRankRates[0]);
            double rankPrice2 = StringUtil.mul(retailPrice, clientRankRates[1]);
            // The retail write again depends on the retail permission.
            if (BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                retail.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(retailPrice)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(retailPrice, MoneyDecimalDigits), MoneyDecimalDigits):"");
            // Ranks 1 and 2 are refreshed only with the rank permission, and a blank result writes
            // "".
            if (BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
                rank1.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice1)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(rankPrice1, MoneyDecimalDigits), MoneyDecimalDigits):"");
                rank2.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(rankPrice2)) ?
                        StringUtil.parseMoneyEdit(StringUtil.doubleToStr(rankPrice2, MoneyDecimalDigits), MoneyDecimalDigits):"");
            }
        }
    }



}
