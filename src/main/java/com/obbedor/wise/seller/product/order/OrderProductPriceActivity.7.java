package com.obbedor.wise.seller.product.order;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.product.MerchandiseSaveActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderProductPriceActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
    private UnitEntity mainUnit;

    private UnitEntity secondUnit = new UnitEntity();
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity thirdUnit = new UnitEntity();
    private boolean hasClientRankRates = false;//是否有客户级别的价格体系
    private String[] clientRankRates;//客户级别的价格体系
    //基本单位价格
    private EditView basePrice1;//零售价
    private EditView basePrice2;//等级价一
    private EditView basePrice3;//等级价二
    private EditView basePrice4;//等级价三
    private EditView basePriceFifth;//批发价
    private EditView alternatePrice;//最低售价
    private EditView basePriceSeventh;//参考进货价
    //辅助单位价格
    private EditView secondUnitPrice1;//零售价
    private EditView secondUnitPrice2;//等级价一
    private EditView secondUnitPrice3;//等级价二
    private EditView secondUnitPrice4;//等级价三
    private EditView costPriceSecondUnit;//批发价
    private EditView alternatePriceSecondUnit;//最低售价
    private EditView priceSecondUnit;//参考进货价
    //辅助单位2价格
    private EditView primaryUnitPrice1;//零售价
    private EditView primaryUnitPrice2;//等级价一
    private EditView primaryUnitPrice3;//等级价二
    private EditView primaryUnitPrice4;//等级价三
    private EditView basePriceTotal;//批发价
    private EditView alternatePriceThirdUnit;//最低售价
    private EditView viceUnit2BuyPrice;//参考进货价
    //辅助单位3价格
    private EditView thirdUnitPrice1;//零售价
    private EditView thirdUnitPrice2;//等级价一
    private EditView thirdUnitPrice3;//等级价二
    private EditView thirdUnitPrice4;//等级价三
    private EditView costPriceFourthUnit;//批发价
    private EditView alternatePriceFourthUnit;//最低售价
    private EditView priceEditTertiary;//参考进货价

    //0：可编辑并监听；1：只读显示
    private int focusedIndex;
    private boolean autoConvertEnabled;

    /**
     * Binds and fills the third auxiliary unit's price fields. It does nothing beyond the lookups
     * when thirdUnit is empty. mainUnit must be set before this runs, because its name is used in
     * the label.
     */
    private void initViceUnit3Views() {
        thirdUnitPrice1 = findViewById(R.id.ev_vice_unit3_ls);//零售价
        thirdUnitPrice2 = findViewById(R.id.ev_vice_unit3_pf1);//等级价一
        thirdUnitPrice3 = findViewById(R.id.ev_vice_unit3_pf2);//等级价二
        thirdUnitPrice4 = findViewById(R.id.ev_vice_unit3_pf3);//等级价三
        costPriceFourthUnit = findViewById(R.id.ev_vice_unit3_pf);//批发价
        alternatePriceFourthUnit = findViewById(R.id.ev_vice_unit3_zd);//最低售价
        priceEditTertiary = findViewById(R.id.ev_vice_unit3_ck);//参考进货价
        if (!thirdUnit.isEmpty()) {
            ((TextView) findViewById(R.id.tv_vice_unit_3_name)).setText(thirdUnit.getUnitName() + "(=" + StringUtil.formatCount(thirdUnit.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnit.getUnitName() + ")");
            // Each price kind is gated by its own base permission. The three client rank prices
            // share a single permission.
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice)) {
                this.costPriceFourthUnit.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)) {
                this.thirdUnitPrice1.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ZDPrice)) {
                this.alternatePriceFourthUnit.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
                this.priceEditTertiary.setPerm(false);
            }
            if (!BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)) {
                this.thirdUnitPrice2.setPerm(false);
                this.thirdUnitPrice3.setPerm(false);
                this.thirdUnitPrice4.setPerm(false);
            }
            // The rank price hints read rate entries 0 to 2. So whenever hasClientRankRates is
            // true, clientRankRates must hold at least three entries. For example, a rate of "90"
            // gives a hint ending in "x90%".
            if (!hasClientRankRates) {
                thirdUnitPrice2.setVisibility(View.GONE);
                thirdUnitPrice3.setVisibility(View.GONE);
                thirdUnitPrice4.setVisibility(View.GONE);
            } else {
                thirdUnitPrice2.setHint("零售价x" + clientRankRates[0] + "%");
                thirdUnitPrice3.setHint("零售价x" + clientRankRates[1] + "%");
                thirdUnitPrice4.setHint("零售价x" + clientRankRates[2] + "%");
            }
            findViewById(R.id.ll_vice_unit_3).setVisibility(View.VISIBLE);
            // This check runs after the hint branch. The rank fields therefore stay hidden when
            // client rank pricing is off, even if rates exist.
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                thirdUnitPrice2.setVisibility(View.GONE);
                thirdUnitPrice3.setVisibility(View.GONE);
                thirdUnitPrice4.setVisibility(View.GONE);
            }
            // Only modes 0 and 1 are handled. Any other focusedIndex leaves the fields unfilled
            // and without listeners.
            if (focusedIndex == 0) {
                //进行回显
                this.thirdUnitPrice1.setText(thirdUnit.getLSPrice());
                this.thirdUnitPrice2.setText(thirdUnit.getPFPrice1());
                this.thirdUnitPrice3.setText(thirdUnit.getPFPrice2());
                this.thirdUnitPrice4.setText(thirdUnit.getPFPrice3());
                this.costPriceFourthUnit.setText(thirdUnit.getPFPrice());
                this.alternatePriceFourthUnit.setText(thirdUnit.getZDPrice());
                this.priceEditTertiary.setText(thirdUnit.getCKPrice());
                //设置监听
                this.thirdUnitPrice1.addTextChangedListener(thirdPrice1Watcher);
                this.thirdUnitPrice2.addTextChangedListener(quantityWatcherOne);
                this.thirdUnitPrice3.addTextChangedListener(quantityWatcherTwo);
                this.thirdUnitPrice4.addTextChangedListener(quantityWatcherThree);
                //添加焦点监听事件
                this.thirdUnitPrice1.setOnFocusChangeListener(this);
                this.thirdUnitPrice2.setOnFocusChangeListener(this);
                this.thirdUnitPrice3.setOnFocusChangeListener(this);
                this.thirdUnitPrice4.setOnFocusChangeListener(this);
                this.costPriceFourthUnit.setOnFocusChangeListener(this);
                this.costPriceFourthUnit.addTextChangedListener(costFourthUnitWatcher);
                this.alternatePriceFourthUnit.setOnFocusChangeListener(this);
                this.alternatePriceFourthUnit.addTextChangedListener(alternatePriceFourthUnitWatcher);
                this.priceEditTertiary.setOnFocusChangeListener(this);
                this.priceEditTertiary.addTextChangedListener(priceFourthUnitWatcher);
            } else if (focusedIndex == 1) {
                //只读显示格式化后的价格
                this.thirdUnitPrice1.setViewState(false);
                this.thirdUnitPrice2.setViewState(false);
                this.thirdUnitPrice3.setViewState(false);
                this.thirdUnitPrice4.setViewState(false);
                this.costPriceFourthUnit.setViewState(false);
                this.alternatePriceFourthUnit.setViewState(false);
                this.priceEditTertiary.setViewState(false);
                this.thirdUnitPrice1.setText(StringUtil.parseMoneyView(thirdUnit.getLSPrice(), MoneyDecimalDigits));
                this.thirdUnitPrice2.setText(StringUtil.parseMoneyView(thirdUnit.getPFPrice1(), MoneyDecimalDigits));
                this.thirdUnitPrice3.setText(StringUtil.parseMoneyView(thirdUnit.getPFPrice2(), MoneyDecimalDigits));
                this.thirdUnitPrice4.setText(StringUtil.parseMoneyView(thirdUnit.getPFPrice3(), MoneyDecimalDigits));
                this.costPriceFourthUnit.setText(StringUtil.parseMoneyView(thirdUnit.getPFPrice(), MoneyDecimalDigits));
                this.alternatePriceFourthUnit.setText(StringUtil.parseMoneyView(thirdUnit.getZDPrice(), MoneyDecimalDigits));
                this.priceEditTertiary.setText(StringUtil.parseMoneyView(thirdUnit.getCKPrice(), MoneyDecimalDigits));
            }
        }
    }

    /**
     * 保存并返回
     */
    private void saveAndFinish() {
        // Validation must pass before the result intent is built. On the first invalid field the
        // user is alerted and the screen stays open.
        if (validatePrices()) {
            Intent intent = buildResultIntent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * 验证价格是否合法
     */
    private boolean validatePrices() {
        // 验证基本单位价格
        if (!validateMainUnitPrices()) {
            return false;
        }

        // Auxiliary unit fields are checked only when auto conversion is enabled, and only for
        // units that are not empty. Otherwise their contents are ignored.
        if (autoConvertEnabled) {
            // 验证辅助单位1（第二单位）价格
            if (!secondUnit.isEmpty()) {
                if (!validateViceUnit1Prices()) {
                    return false;
                }
            }

            // 验证辅助单位2价格
            if (!viceUnit2.isEmpty()) {
                if (!validateViceUnit2Prices()) {
                    return false;
                }
            }

            // 验证辅助单位3价格
            if (!thirdUnit.isEmpty()) {
                if (!validateViceUnit3Prices()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 验证基本单位价格
     */
    private boolean validateMainUnitPrices() {
        String value = basePrice1.getText();
        // An empty field is accepted. A non-empty field must pass isInputNumberAllowZero, so zero
        // is a valid price. The same rule applies to every price field below.
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u96f6\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = basePrice2.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e00\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = basePrice3.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e8c\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = basePrice4.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e09\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = basePriceFifth.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6279\u53d1\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = alternatePrice.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6700\u4f4e\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = basePriceSeventh.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53c2\u8003\u8fdb\u8d27\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        return true;
    }

    /**
     * 验证辅助单位1（第二单位）价格
     */
    private boolean validateViceUnit1Prices() {
        String value = secondUnitPrice1.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u96f6\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = secondUnitPrice2.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e00\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = secondUnitPrice3.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e8c\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = secondUnitPrice4.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e09\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = costPriceSecondUnit.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6279\u53d1\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = alternatePriceSecondUnit.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6700\u4f4e\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = priceSecondUnit.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53c2\u8003\u8fdb\u8d27\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        return true;
    }

    /**
     * 验证辅助单位2价格
     */
    private boolean validateViceUnit2Prices() {
        String value = primaryUnitPrice1.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u96f6\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = primaryUnitPrice2.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e00\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = primaryUnitPrice3.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e8c\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = primaryUnitPrice4.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e09\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = basePriceTotal.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6279\u53d1\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = alternatePriceThirdUnit.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6700\u4f4e\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = viceUnit2BuyPrice.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53c2\u8003\u8fdb\u8d27\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        return true;
    }

    /**
     * 验证辅助单位3价格
     */
    private boolean validateViceUnit3Prices() {
        String value = thirdUnitPrice1.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u96f6\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = thirdUnitPrice2.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e00\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = thirdUnitPrice3.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e8c\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = thirdUnitPrice4.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u7b49\u7ea7\u4ef7\u4e09\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = costPriceFourthUnit.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6279\u53d1\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = alternatePriceFourthUnit.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6700\u4f4e\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        value = priceEditTertiary.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53c2\u8003\u8fdb\u8d27\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        return true;
    }

    /**
     * 构建返回数据的Intent
     */
    private Intent buildResultIntent() {
        // Main unit prices are always written. The three auxiliary units are written only when
        // auto conversion is enabled, matching the rule used in validatePrices.
        Intent intent = new Intent();

        // 处理基本单位价格
        putMainUnitPrices(intent);

        if (autoConvertEnabled) {
            // 处理辅助单位1价格
            putViceUnit1Prices(intent);

            // 处理辅助单位2价格
            putViceUnit2Prices(intent);

            // 处理辅助单位3价格
            putViceUnit3Prices(intent);
        }

        return intent;
    }

    /**
     * 放入基本单位价格
     */
    private void putMainUnitPrices(Intent intent) {
        // For product type 0, prices are written in place into entry 0 of the shared static
        // MerchandiseSaveActivity.unitJSONArray, and no extra is added to the intent. Any other
        // type copies the prices onto mainUnit and returns it as the "MainUnit" extra.
        if (BusiUtil.getProductType() == 0) {
            try {
                JSONObject destPrice = new JSONObject();
                if (MerchandiseSaveActivity.unitJSONArray.getJSONObject(0) != null) {
                    destPrice = MerchandiseSaveActivity.unitJSONArray.getJSONObject(0);
                }

                // Field values are stored as raw text exactly as entered. Empty strings are stored
                // too, which overwrites earlier values in the entry.
                destPrice.put("SalePrice", basePrice1.getText()); // 零售价
                destPrice.put("BuyPrice", basePriceSeventh.getText()); // 进货价
                destPrice.put("PFPrice", basePriceFifth.getText()); // 批发价
                destPrice.put("LowerPrice", alternatePrice.getText()); // 最低售价
                // Each rank price is written under two keys, ClientPFPriceN and PFPriceN, with the
                // same value. Readers of either key therefore see the same price.
                destPrice.put("ClientPFPrice1", basePrice2.getText()); // 等级1价格
                destPrice.put("ClientPFPrice2", basePrice3.getText()); // 等级2价格
                destPrice.put("ClientPFPrice3", basePrice4.getText()); // 等级3价格
                destPrice.put("PFPrice1", basePrice2.getText()); // 等级1价格
                destPrice.put("PFPrice2", basePrice3.getText()); // 等级2价格
                destPrice.put("PFPrice3", basePrice4.getText()); // 等级3价格
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mainUnit.setPFPrice(basePriceFifth.getText()); // 批发价
            mainUnit.setPFPrice1(basePrice2.getText()); // 等级1价格
            mainUnit.setPFPrice2(basePrice3.getText()); // 等级2价格
            mainUnit.setPFPrice3(basePrice4.getText()); // 等级3价格
            mainUnit.setLSPrice(basePrice1.getText()); // 零售价
            mainUnit.setZDPrice(alternatePrice.getText()); // 最低售价
            mainUnit.setCKPrice(basePriceSeventh.getText()); // 参考进货价
            intent.putExtra("MainUnit", mainUnit);
        }
    }

    /**
     * 放入辅助单位1价格（第二单位）
     */
    private void putViceUnit1Prices(Intent intent) {
        // The second auxiliary unit maps to entry 1 of the shared JSON array. That entry must
        // exist whenever secondUnit is not empty and the product type is 0.
        if (!secondUnit.isEmpty()) {
            if (BusiUtil.getProductType() == 0) {
                try {
                    // The JSON object is modified in place, so the change is visible through
                    // MerchandiseSaveActivity.unitJSONArray without any intent extra.
                    JSONObject destPrice = MerchandiseSaveActivity.unitJSONArray.getJSONObject(1);
                    destPrice.put("SalePrice", secondUnitPrice1.getText()); // 零售价
                    destPrice.put("BuyPrice", priceSecondUnit.getText()); // 进货价
                    destPrice.put("PFPrice", costPriceSecondUnit.getText()); // 批发价
                    destPrice.put("LowerPrice", alternatePriceSecondUnit.getText()); // 最低售价
                    destPrice.put("ClientPFPrice1", secondUnitPrice2.getText()); // 等级1价格
                    destPrice.put("ClientPFPrice2", secondUnitPrice3.getText()); // 等级2价格
                    destPrice.put("ClientPFPrice3", secondUnitPrice4.getText()); // 等级3价格
                    destPrice.put("PFPrice1", secondUnitPrice2.getText()); // 等级1价格
                    destPrice.put("PFPrice2", secondUnitPrice3.getText()); // 等级2价格
                    destPrice.put("PFPrice3", secondUnitPrice4.getText()); // 等级3价格
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                secondUnit.setPFPrice(costPriceSecondUnit.getText()); // 批发价
                secondUnit.setPFPrice1(secondUnitPrice2.getText()); // 等级1价格
                secondUnit.setPFPrice2(secondUnitPrice3.getText()); // 等级2价格
                secondUnit.setPFPrice3(secondUnitPrice4.getText()); // 等级3价格
                secondUnit.setLSPrice(secondUnitPrice1.getText()); // 零售价
                secondUnit.setZDPrice(alternatePriceSecondUnit.getText()); // 最低售价
                secondUnit.setCKPrice(priceSecondUnit.getText()); // 参考进货价
            }
        }
        // The "ViceUnit1" extra is added even when secondUnit is empty or the JSON path was taken.
        // In that case it carries the unit object unchanged by this screen.
        intent.putExtra("ViceUnit1", secondUnit);
    }


}
