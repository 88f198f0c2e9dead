package com.obbedor.wise.seller.product.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

import java.text.DecimalFormat;

/**
 * Price editor for a product's main unit and up to three vice units. In edit mode the watchers
 * propagate an edit to related fields, and the boolean flags below decide when that propagation
 * may run.
 */
public class OrderProductPriceActivity extends BaseActivity implements View.OnClickListener,
                                                                      View.OnFocusChangeListener {

    private boolean autoConvertEnabled; //是否多单位

    private EditView basePrice1;            //主单位售价
    private EditView basePrice2;            //主单位售价
    private EditView basePrice3;           //主单位售价
    private EditView basePrice4;           //主单位售价
    private EditView basePriceFifth;           //主单位售价 基础售价
    private EditView alternatePrice;      //主单位售价
    private EditView basePriceSeventh;      //主单位售价

    private EditView secondUnitPrice1;      //副单位售价
    private EditView secondUnitPrice2;      //副单位售价
    private EditView secondUnitPrice3;     //副单位售价
    private EditView secondUnitPrice4;   //副单位售价
    private EditView costPriceSecondUnit;       //基本售价 副单位
    private EditView alternatePriceSecondUnit;  //副单位售价
    private EditView priceSecondUnit;           //副单位售价

    private EditView primaryUnitPrice1;//副副单位售价
    private EditView primaryUnitPrice2;//副副单位售价
    private EditView primaryUnitPrice3;//副副单位售价
    private EditView primaryUnitPrice4;//副副单位售价
    private EditView basePriceTotal;//副副单位售价
    private EditView alternatePriceThirdUnit;    //副副单位售价
    private EditView viceUnit2BuyPrice;//副副单位售价

    private EditView alternatePriceFourthUnit;    //第三副单位最低售价

    private UnitEntity mainUnit;            //主单位实体
    private UnitEntity secondUnit = new UnitEntity();
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity thirdUnit = new UnitEntity();

    private int focusedIndex;//0:新增 编辑 1:详情

    private boolean baseInputActive = false;
    private boolean inputChanged = false;
    private boolean allPricesCleared = false; //默认为false
    private boolean costUpdated = false;
    private boolean costLocked = false;

    /**
     * One entry per unit's lowest-price field. Index 3 belongs to the third vice unit and gates
     * alternatePriceFourthUnitWatcher. resetFlags never clears this array.
     */
    private boolean[] alternateEditing = new boolean[]{false, false, false, false};
    private boolean alternateUpdated = false;
    private boolean alternateLocked = false;

    private boolean mainUnitWatching = false;
    private boolean editingFlag = false;
    private String[] clientRankRates;
    private double[] ratioValues;
    private boolean hasClientRankRates;

    /**
     * Derives every other unit's lowest price from the third vice unit's lowest price, going
     * through the main unit.
     */
    private TextWatcher alternatePriceFourthUnitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Propagates only while that field is marked as being edited and lowest prices are not
            // locked. Otherwise text set programmatically would derive again.
            if (alternateEditing[3] && !alternateLocked) {
                double fourth = StringUtil.strToDouble(s.toString());
                // Dividing by the vice unit ratio gives the main-unit price. For example, with a
                // ratio of 12 an entry of 24 gives 2.00, and a first vice unit with ratio 6 then
                // gets 12.00.
                double mainZD = StringUtil.div(fourth, thirdUnit.getUnitRatio());
                alternatePrice.setText(StringUtil.doubleToStr(mainZD, MoneyDecimalDigits));
                if (!secondUnit.isEmpty()) {
                    double secondZd = StringUtil.mul(mainZD, secondUnit.getUnitRatio());
                    alternatePriceSecondUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(secondZd, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                if (!viceUnit2.isEmpty()) {
                    double thirdZD = StringUtil.mul(mainZD, viceUnit2.getUnitRatio());
                    alternatePriceThirdUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdZD, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                // Records that derived lowest prices have been written into the other fields.
                alternateUpdated = true;
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                resetFlags();
            }
            // Units that are empty count as cleared. Once every lowest-price field is blank, both
            // flags drop, so the next entry can derive again.
            if (StringUtil.isStringEmpty(alternatePrice.getText()) && (secondUnit.isEmpty() || StringUtil.isStringEmpty(alternatePriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(alternatePriceThirdUnit.getText())) && (thirdUnit.isEmpty() || StringUtil.isStringEmpty(alternatePriceFourthUnit.getText()))) {
                alternateLocked = alternateUpdated = false;
            }
        }
    };

    /**
     * 从Fragment以编辑方式开启OrderProductPriceActivity
     */
    public static void launchActivityForEdit(Fragment frangment, int requestCode, boolean autoConvert,
                                             @Nullable UnitEntity mainUnit, @Nullable UnitEntity secondUnit,
                                             @Nullable UnitEntity viceUnit2, @Nullable UnitEntity thirdUnit) {
        Intent intent = new Intent(frangment.getActivity(), OrderProductPriceActivity.class);
        // 0 opens edit mode, which readIntentExtras also assumes when the extra is missing.
        intent.putExtra("LaunchType",0);
        intent.putExtra("IsMultiUnit", autoConvert);
        intent.putExtra("MainUnit", mainUnit);
        intent.putExtra("ViceUnit1", secondUnit);
        intent.putExtra("ViceUnit2", viceUnit2);
        intent.putExtra("ViceUnit3", thirdUnit);
        frangment.startActivityForResult(intent, requestCode);
    }

    /**
     * 从Activity以编辑方式开启OrderProductPriceActivity
     */
    public static void launchActivityForEdit(Activity activity, int requestCode, boolean autoConvert,
                                             @Nullable UnitEntity mainUnit, @Nullable UnitEntity secondUnit,
                                             @Nullable UnitEntity viceUnit2, @Nullable UnitEntity thirdUnit) {
        Intent intent = new Intent(activity, OrderProductPriceActivity.class);
        intent.putExtra("LaunchType",0);
        intent.putExtra("IsMultiUnit", autoConvert);
        intent.putExtra("MainUnit", mainUnit);
        intent.putExtra("ViceUnit1", secondUnit);
        intent.putExtra("ViceUnit2", viceUnit2);
        intent.putExtra("ViceUnit3", thirdUnit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 以详情方式开启OrderProductPriceActivity
     */
    public static void launchActivityForDetail(Activity activity,boolean autoConvert,
                                               @Nullable UnitEntity mainUnit, @Nullable UnitEntity secondUnit,
                                               @Nullable UnitEntity viceUnit2, @Nullable UnitEntity thirdUnit) {
        Intent intent = new Intent(activity, OrderProductPriceActivity.class);
        // 1 opens read-only detail mode. It is started without a request code, so no result comes
        // back.
        intent.putExtra("LaunchType",1);
        intent.putExtra("IsMultiUnit", autoConvert);
        intent.putExtra("MainUnit", mainUnit);
        intent.putExtra("ViceUnit1", secondUnit);
        intent.putExtra("ViceUnit2", viceUnit2);
        intent.putExtra("ViceUnit3", thirdUnit);
        activity.startActivity(intent);
    }
    /**
     * Clears every propagation flag in one chained assignment. alternateEditing, focusedIndex and
     * the rate data keep their values.
     */
    private void resetFlags(){
        baseInputActive = inputChanged = allPricesCleared = alternateLocked =
                editingFlag = costLocked = alternateUpdated = costUpdated =
                        mainUnitWatching = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_product_price);
        // Must run before initViews, which reads mainUnit, the rank flag and the formatted rates
        // that initData sets.
        initData();
        initViews();
    }

    private void initData(){
        // Must come first, because checkPriceData dereferences mainUnit and the vice units read
        // here.
        readIntentExtras(); //主单位/副单位实体的意图传值
        checkPriceData(); //各单位批发价是否有录入
        hasClientRankRates = UserLoginInfo.getInstances().getIsOpenCustomLevel(); // 获取 开启客商等级配置 开关
        // Keeps at most two decimals and drops trailing zeros. For example, 85.0 becomes "85" and
        // 92.5 becomes "92.5".
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        clientRankRates = new String[3];  //创建长度为3 的String 数组
        ratioValues = new double[3];   //创建长度为3 的double 数组
        // Assumes getClientPFRates returns at least three entries.
        ratioValues[0] = UserLoginInfo.getInstances().getClientPFRates()[0]; // 获取 一 二 三的 客商等级的百分比
        ratioValues[1] = UserLoginInfo.getInstances().getClientPFRates()[1];
        ratioValues[2] = UserLoginInfo.getInstances().getClientPFRates()[2];
        // The display strings are taken before the conversion below, so the hints show percentages
        // rather than fractions.
        clientRankRates[0] = decimalFormat.format(ratioValues[0]); // 格式化-最多保留两位小数
        clientRankRates[1] = decimalFormat.format(ratioValues[1]); // 格式化-最多保留两位小数
        clientRankRates[2] = decimalFormat.format(ratioValues[2]); // 格式化-最多保留两位小数
        // For example, 85 becomes 0.85, the multiplier applied to the retail price.
        ratioValues[0] = StringUtil.div(ratioValues[0], 100.0); // 百分比转为小数
        ratioValues[1] = StringUtil.div(ratioValues[1], 100.0); // 百分比转为小数
        ratioValues[2] = StringUtil.div(ratioValues[2], 100.0); // 百分比转为小数
    }

    /**
     * 四种金额类型的录入
     * 屏幕数据初始默认状态的处理
     */
    private void checkPriceData(){
        // mainUnit must be non-null here. Only the four wholesale prices are checked; retail,
        // lowest and reference prices never set these flags.
        if (StringUtil.strToDouble(mainUnit.getPFPrice()) != 0 || StringUtil.strToDouble(mainUnit.getPFPrice1()) != 0
                || StringUtil.strToDouble(mainUnit.getPFPrice2()) != 0 || StringUtil.strToDouble(mainUnit.getPFPrice3()) != 0) {
            // Any nonzero wholesale price starts the screen with all four flags true.
            baseInputActive = editingFlag = alternateLocked = costLocked = true;
        }
        // Vice units are inspected only in multi-unit mode. Otherwise they remain the default
        // instances created at field declaration.
        if (autoConvertEnabled) {
            if (StringUtil.strToDouble(secondUnit.getPFPrice()) != 0 || StringUtil.strToDouble(secondUnit.getPFPrice1()) != 0
                    || StringUtil.strToDouble(secondUnit.getPFPrice2()) != 0 || StringUtil.strToDouble(secondUnit.getPFPrice3()) != 0) {
                baseInputActive = editingFlag = alternateLocked = costLocked = true; // 金额录入了值初始值为true
            }
            if (!viceUnit2.isEmpty() && (StringUtil.strToDouble(viceUnit2.getPFPrice()) != 0 || StringUtil.strToDouble(viceUnit2.getPFPrice1()) != 0
                    || StringUtil.strToDouble(viceUnit2.getPFPrice2()) != 0 || StringUtil.strToDouble(viceUnit2.getPFPrice3()) != 0)) {
                baseInputActive = editingFlag = alternateLocked = costLocked = true;
            }
            if (!thirdUnit.isEmpty() && (StringUtil.strToDouble(thirdUnit.getPFPrice()) != 0 || StringUtil.strToDouble(thirdUnit.getPFPrice1()) != 0
                    || StringUtil.strToDouble(thirdUnit.getPFPrice2()) != 0 || StringUtil.strToDouble(thirdUnit.getPFPrice3()) != 0)) {
                baseInputActive = editingFlag = alternateLocked = costLocked = true;
            }
        }
    }

    /**
     * 接收 意图传递过来的 实体参数和 0、1数据的类型
     */
    private void readIntentExtras(){
        // A missing extra falls back to 0, which is edit mode.
        focusedIndex=getIntent().getIntExtra("LaunchType", 0);
        autoConvertEnabled = getIntent().getBooleanExtra("IsMultiUnit", false);//是否多单位--开关
        mainUnit = (UnitEntity) getIntent().getSerializableExtra("MainUnit");// 主单位
        // In multi-unit mode all three vice unit fields are replaced by the passed extras, so
        // callers must pass non-null units. Outside this mode the default instances stay in place,
        // and isEmpty calls elsewhere have an object to work on.
        if (autoConvertEnabled) {
            secondUnit = (UnitEntity) getIntent().getSerializableExtra("ViceUnit1");// 副单位 1
            viceUnit2 = (UnitEntity) getIntent().getSerializableExtra("ViceUnit2");
            thirdUnit = (UnitEntity) getIntent().getSerializableExtra("ViceUnit3");
        }
    }

    private void initViews(){
        initTitleBar();
        initMainUnitViews();
        initViceUnitViews();
        // Product type 1 hides the client price tip.
        if (BusiUtil.getProductType() == 1) {
            findViewById(R.id.ll_client_price_tip).setVisibility(View.GONE);
        }
    }

    private void initTitleBar(){
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("价格管理");
        // Only edit mode gets a save button. Detail mode has no way to return prices.
        if (focusedIndex == 0) {
            titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
                    v -> onSaveClicked(v), "保存");
        }
        findViewById(R.id.ll_tip_btn).setOnClickListener(this);
    }

    /**
     *  保存
     */
    private void onSaveClicked(View view){
        saveAndFinish();
    }

    private void initMainUnitViews(){
        basePrice1 = (EditView) findViewById(R.id.ev_main_unit_ls);// 主单位售价-零售价
        basePrice2 = (EditView) findViewById(R.id.ev_main_unit_pf1);//1
        basePrice3 = (EditView) findViewById(R.id.ev_main_unit_pf2);//2
        basePrice4 = (EditView) findViewById(R.id.ev_main_unit_pf3);//3
        basePriceFifth = (EditView) findViewById(R.id.ev_main_unit_pf);//4-基础售价
        alternatePrice = (EditView) findViewById(R.id.ev_main_unit_zd);//5-最低售价
        basePriceSeventh = (EditView) findViewById(R.id.ev_main_unit_ck);//6-参考进价
        // Each permission check disables only its own field. The client-rank permission disables
        // all three rank prices.
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
            basePriceFifth.setPerm(false);
        }
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
            basePrice1.setPerm(false);
        }

        if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) {
            alternatePrice.setPerm(false);
        }

        if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
            basePriceSeventh.setPerm(false);
        }
        if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
            basePrice2.setPerm(false);
            basePrice3.setPerm(false);
            basePrice4.setPerm(false);
        }
        // Without client rank rates the three rank price fields are hidden. With them, each hint
        // shows its rate, for example "零售价x85%".
        if (!hasClientRankRates) {
            basePrice2.setVisibility(View.GONE);//取消 售价1 2 3的显示
            basePrice3.setVisibility(View.GONE);
            basePrice4.setVisibility(View.GONE);
        } else {
            basePrice2.setHint("零售价x" + clientRankRates[0] + "%");
            basePrice3.setHint("零售价x" + clientRankRates[1] + "%");
            basePrice4.setHint("零售价x" + clientRankRates[2] + "%");
        }
        // Text is filled in before any watcher is attached, so loading the saved prices does not
        // trigger derivation.
        if (focusedIndex == 0) {// 新增 编辑
            basePrice1.setText(mainUnit.getLSPrice());
            basePrice2.setText(mainUnit.getPFPrice1());
            basePrice3.setText(mainUnit.getPFPrice2());
            basePrice4.setText(mainUnit.getPFPrice3());
            basePriceFifth.setText(mainUnit.getPFPrice());
            alternatePrice.setText(mainUnit.getZDPrice());
            basePriceSeventh.setText(mainUnit.getCKPrice());//参考进价
            // Watchers and focus listeners are attached only when there is something to derive,
            // either rank rates or multiple units. Otherwise the fields are plain inputs.
            if (hasClientRankRates || autoConvertEnabled) {
                basePrice1.addTextChangedListener(basePriceWatcher);
                basePrice2.addTextChangedListener(unit1PriceWatcher);
                basePrice3.addTextChangedListener(unit2PriceWatcher);
                basePrice4.addTextChangedListener(unit3PriceWatcher);

                basePrice1.setOnFocusChangeListener(this);
                basePrice2.setOnFocusChangeListener(this);
                basePrice3.setOnFocusChangeListener(this);
                basePrice4.setOnFocusChangeListener(this);
                basePriceFifth.setOnFocusChangeListener(this);
                basePriceFifth.addTextChangedListener(baseWatcher);
                alternatePrice.setOnFocusChangeListener(this);
                alternatePrice.addTextChangedListener(alternatePriceWatcher);
                basePriceSeventh.setOnFocusChangeListener(this);
                basePriceSeventh.addTextChangedListener(priceWatcher);
            }
        } else if (focusedIndex == 1) { //详情
            basePrice1.setViewState(false);
            basePrice2.setViewState(false);
            basePrice3.setViewState(false);
            basePrice4.setViewState(false);
            basePriceFifth.setViewState(false);
            alternatePrice.setViewState(false);
            basePriceSeventh.setViewState(false);
            basePrice1.setText(StringUtil.parseMoneyView(mainUnit.getLSPrice(), MoneyDecimalDigits));
            basePrice2.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice1(), MoneyDecimalDigits));
            basePrice3.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice2(), MoneyDecimalDigits));
            basePrice4.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice3(), MoneyDecimalDigits));
            basePriceFifth.setText(StringUtil.parseMoneyView(mainUnit.getPFPrice(), MoneyDecimalDigits));
            alternatePrice.setText(StringUtil.parseMoneyView(mainUnit.getZDPrice(), MoneyDecimalDigits));
            basePriceSeventh.setText(StringUtil.parseMoneyView(mainUnit.getCKPrice(), MoneyDecimalDigits));
        }
        ((TextView) findViewById(R.id.tv_main_unit_name)).setText(mainUnit.getUnitName());
    }

    private void initViceUnitViews(){
        // Outside multi-unit mode the vice unit views are never looked up, so those fields stay
        // null.
        if (autoConvertEnabled){
            initViceUnit1Views();
            initViceUnit2Views();
            initViceUnit3Views();
        }
    }

    private void initViceUnit1Views(){
        // The views are looked up before the isEmpty check. In multi-unit mode these fields are
        // therefore non-null even when the unit is empty.
        secondUnitPrice1 = (EditView) findViewById(R.id.ev_vice_unit1_ls);
        secondUnitPrice2 = (EditView) findViewById(R.id.ev_vice_unit1_pf1);
        secondUnitPrice3 = (EditView) findViewById(R.id.ev_vice_unit1_pf2);
        secondUnitPrice4 = (EditView) findViewById(R.id.ev_vice_unit1_pf3);
        costPriceSecondUnit = (EditView) findViewById(R.id.ev_vice_unit1_pf);
        alternatePriceSecondUnit = (EditView) findViewById(R.id.ev_vice_unit1_zd);
        priceSecondUnit = (EditView) findViewById(R.id.ev_vice_unit1_ck);

        // The label shows the unit name and how many main units it equals. For example, a ratio of
        // 12 gives "箱(=12个)".
        if (!secondUnit.isEmpty()) {
            ((TextView) findViewById(R.id.tv_vice_unit_1_name))
                    .setText(secondUnit.getUnitName() + "(=" +
                            StringUtil.formatCount(secondUnit.getUnitRatio(),
                                    UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnit.getUnitName() + ")");

            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                costPriceSecondUnit.setPerm(false);
            }

            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                secondUnitPrice1.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) {
                alternatePriceSecondUnit.setPerm(false);
            }

            if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
                priceSecondUnit.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
                secondUnitPrice2.setPerm(false);
                secondUnitPrice3.setPerm(false);
                secondUnitPrice4.setPerm(false);
            }
            if (!hasClientRankRates) {
                secondUnitPrice2.setVisibility(View.GONE);
                secondUnitPrice3.setVisibility(View.GONE);
                secondUnitPrice4.setVisibility(View.GONE);
            } else {
                secondUnitPrice2.setHint("零售价x" + clientRankRates[0] + "%");
                secondUnitPrice3.setHint("零售价x" + clientRankRates[1] + "%）");
                secondUnitPrice4.setHint("零售价x" + clientRankRates[2] + "%）");
            }

            // The vice unit section is made visible only for a non-empty unit.
            findViewById(R.id.ll_vice_unit_1).setVisibility(View.VISIBLE);

            // This is a second, independent switch: rank prices are hidden even when rates exist
            // if client rank pricing is off. Because it runs after the hints are set, hiding wins.
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                secondUnitPrice2.setVisibility(View.GONE);
                secondUnitPrice3.setVisibility(View.GONE);
                secondUnitPrice4.setVisibility(View.GONE);
            }

            // As in the main unit section, values are set before the watchers are attached, so the
            // initial load does not derive.
            if(focusedIndex == 0){
                secondUnitPrice1.setText(secondUnit.getLSPrice());
                secondUnitPrice2.setText(secondUnit.getPFPrice1());
                secondUnitPrice3.setText(secondUnit.getPFPrice2());
                secondUnitPrice4.setText(secondUnit.getPFPrice3());
                costPriceSecondUnit.setText(secondUnit.getPFPrice());
                alternatePriceSecondUnit.setText(secondUnit.getZDPrice());
                priceSecondUnit.setText(secondUnit.getCKPrice());
                secondUnitPrice1.addTextChangedListener(quantityWatcher1);
                secondUnitPrice2.addTextChangedListener(quantityWatcher2);
                secondUnitPrice3.addTextChangedListener(quantityWatcher3);
                secondUnitPrice4.addTextChangedListener(quantityWatcher4);

                secondUnitPrice1.setOnFocusChangeListener(this);
                secondUnitPrice2.setOnFocusChangeListener(this);
                secondUnitPrice3.setOnFocusChangeListener(this);
                secondUnitPrice4.setOnFocusChangeListener(this);
                costPriceSecondUnit.setOnFocusChangeListener(this);
                costPriceSecondUnit.addTextChangedListener(secondaryBaseWatcher); //基础售价
                alternatePriceSecondUnit.setOnFocusChangeListener(this);
                alternatePriceSecondUnit.addTextChangedListener(alternatePriceSecondUnitWatcher);
                priceSecondUnit.setOnFocusChangeListener(this);
                priceSecondUnit.addTextChangedListener(priceSecondUnitWatcher);
            }else if(focusedIndex == 1){ //详情
                secondUnitPrice1.setViewState(false);
                secondUnitPrice2.setViewState(false);
                secondUnitPrice3.setViewState(false);
                secondUnitPrice4.setViewState(false);
                costPriceSecondUnit.setViewState(false);//基础售价
                alternatePriceSecondUnit.setViewState(false);
                priceSecondUnit.setViewState(false);

                secondUnitPrice1.setText(StringUtil.parseMoneyView(secondUnit.getLSPrice(), MoneyDecimalDigits));
                secondUnitPrice2.setText(StringUtil.parseMoneyView(secondUnit.getPFPrice1(), MoneyDecimalDigits));
                secondUnitPrice3.setText(StringUtil.parseMoneyView(secondUnit.getPFPrice2(), MoneyDecimalDigits));
                secondUnitPrice4.setText(StringUtil.parseMoneyView(secondUnit.getPFPrice3(), MoneyDecimalDigits));
                costPriceSecondUnit.setText(StringUtil.parseMoneyView(secondUnit.getPFPrice(), MoneyDecimalDigits)); //基础售价
                alternatePriceSecondUnit.setText(StringUtil.parseMoneyView(secondUnit.getZDPrice(), MoneyDecimalDigits));
                priceSecondUnit.setText(StringUtil.parseMoneyView(secondUnit.getCKPrice(), MoneyDecimalDigits));

            }
        }


    }

    /**
     * Mirrors initViceUnit1Views for the second vice unit, with its own watchers and lowest-price
     * propagation target.
     */
    private void initViceUnit2Views(){
        primaryUnitPrice1 = (EditView) findViewById(R.id.ev_vice_unit2_ls);
        primaryUnitPrice2 = (EditView) findViewById(R.id.ev_vice_unit2_pf1);
        primaryUnitPrice3 = (EditView) findViewById(R.id.ev_vice_unit2_pf2);
        primaryUnitPrice4 = (EditView) findViewById(R.id.ev_vice_unit2_pf3);
        basePriceTotal = (EditView) findViewById(R.id.ev_vice_unit2_pf);
        alternatePriceThirdUnit = (EditView) findViewById(R.id.ev_vice_unit2_zd);
        viceUnit2BuyPrice = (EditView) findViewById(R.id.ev_vice_unit2_ck);
        // An empty second vice unit leaves its section hidden and its fields unfilled.
        if (!viceUnit2.isEmpty()) {


            ((TextView) findViewById(R.id.tv_vice_unit_2_name))
                    .setText(viceUnit2.getUnitName() + "(=" +
                            StringUtil.formatCount(viceUnit2.getUnitRatio(),
                                    UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnit.getUnitName() + ")");
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                basePriceTotal.setPerm(false);
            }

            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                primaryUnitPrice1.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) {
                alternatePriceThirdUnit.setPerm(false);
            }

            if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
                viceUnit2BuyPrice.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
                primaryUnitPrice2.setPerm(false);
                primaryUnitPrice3.setPerm(false);
                primaryUnitPrice4.setPerm(false);
            }
            if (!hasClientRankRates) {
                primaryUnitPrice2.setVisibility(View.GONE);
                primaryUnitPrice3.setVisibility(View.GONE);
                primaryUnitPrice4.setVisibility(View.GONE);
            } else {
                primaryUnitPrice2.setHint("零售价x" + clientRankRates[0] + "%");
                primaryUnitPrice3.setHint("零售价x" + clientRankRates[1] + "%");
                primaryUnitPrice4.setHint("零售价x" + clientRankRates[2] + "%");
            }

            findViewById(R.id.ll_vice_unit_2).setVisibility(View.VISIBLE);

            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                primaryUnitPrice2.setVisibility(View.GONE);
                primaryUnitPrice3.setVisibility(View.GONE);
                primaryUnitPrice4.setVisibility(View.GONE);
            }
            // Values are set before the watchers are attached, so the initial load does not
            // derive.
            if(focusedIndex == 0){
                primaryUnitPrice1.setText(viceUnit2.getLSPrice());
                primaryUnitPrice2.setText(viceUnit2.getPFPrice1());
                primaryUnitPrice3.setText(viceUnit2.getPFPrice2());
                primaryUnitPrice4.setText(viceUnit2.getPFPrice3());
                basePriceTotal.setText(viceUnit2.getPFPrice());
                alternatePriceThirdUnit.setText(viceUnit2.getZDPrice());
                viceUnit2BuyPrice.setText(viceUnit2.getCKPrice());


                primaryUnitPrice1.addTextChangedListener(primaryPrice1Watcher);
                primaryUnitPrice2.addTextChangedListener(primaryPrice2Watcher);
                primaryUnitPrice3.addTextChangedListener(primaryPrice3Watcher);
                primaryUnitPrice4.addTextChangedListener(primaryPrice4Watcher);

                primaryUnitPrice1.setOnFocusChangeListener(this);
                primaryUnitPrice2.setOnFocusChangeListener(this);
                primaryUnitPrice3.setOnFocusChangeListener(this);
                primaryUnitPrice4.setOnFocusChangeListener(this);
                basePriceTotal.setOnFocusChangeListener(this);
                basePriceTotal.addTextChangedListener(tertiaryBaseWatcher);
                alternatePriceThirdUnit.setOnFocusChangeListener(this);
                alternatePriceThirdUnit.addTextChangedListener(alternatePriceThirdUnitWatcher);
                viceUnit2BuyPrice.setOnFocusChangeListener(this);
                viceUnit2BuyPrice.addTextChangedListener(priceThirdUnitWatcher);

            }else if(focusedIndex == 1){ //详情
                primaryUnitPrice1.setViewState(false);
                primaryUnitPrice2.setViewState(false);
                primaryUnitPrice3.setViewState(false);
                primaryUnitPrice4.setViewState(false);
                basePriceTotal.setViewState(false);
                alternatePriceThirdUnit.setViewState(false);
                viceUnit2BuyPrice.setViewState(false);
                primaryUnitPrice1.setText(StringUtil.parseMoneyView(viceUnit2.getLSPrice(), MoneyDecimalDigits));
                primaryUnitPrice2.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice1(), MoneyDecimalDigits));
                primaryUnitPrice3.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice2(), MoneyDecimalDigits));
                primaryUnitPrice4.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice3(), MoneyDecimalDigits));
                basePriceTotal.setText(StringUtil.parseMoneyView(viceUnit2.getPFPrice(), MoneyDecimalDigits));
                alternatePriceThirdUnit.setText(StringUtil.parseMoneyView(viceUnit2.getZDPrice(), MoneyDecimalDigits));
                viceUnit2BuyPrice.setText(StringUtil.parseMoneyView(viceUnit2.getCKPrice(), MoneyDecimalDigits));

            }
        }
    }

}
