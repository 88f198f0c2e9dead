package com.obbedor.wise.seller.product.order;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

/**
 * 商品单位价格 Activity
 */
public class OrderProductPriceActivity extends BaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener {

    // ===================== 基本单位价格字段 =====================
    private EditView basePrice1;
    private EditView basePrice2;
    private EditView basePrice3;
    private EditView basePrice4;
    private EditView basePriceFifth;
    private EditView alternatePrice;
    private EditView basePriceSeventh;

    // ===================== 第二单位价格字段 =====================
    private EditView secondUnitPrice1;
    private EditView secondUnitPrice2;
    private EditView secondUnitPrice3;
    private EditView secondUnitPrice4;
    private EditView costPriceSecondUnit;
    private EditView alternatePriceSecondUnit;
    private EditView priceSecondUnit;

    // ===================== 第三单位价格字段 =====================
    private EditView thirdUnitPrice1;
    private EditView thirdUnitPrice2;
    private EditView thirdUnitPrice3;
    private EditView thirdUnitPrice4;
    private EditView costPriceFourthUnit;
    private EditView alternatePriceThirdUnit;
    private EditView priceEditTertiary;

    // ===================== 第一单位价格字段 =====================
    private EditView primaryUnitPrice1;
    private EditView primaryUnitPrice2;
    private EditView primaryUnitPrice3;
    private EditView primaryUnitPrice4;
    private EditView viceUnit2BuyPrice;
    private EditView alternatePricePrimaryUnit;
    private EditView alternatePriceFourthUnit;

    private UnitEntity mainUnit;
    /**
     * These three are created up front, so the watchers can call isEmpty() on them without a null
     * check. mainUnit has no initial value and is not read by any watcher.
     */
    private UnitEntity secondUnit = new UnitEntity();
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity thirdUnit = new UnitEntity();

    private double[] ratioValues;
    private String[] clientRankRates;

    // 为真时按比例同步同一单位下的其他价格
    private boolean hasClientRankRates;
    // 为真时按单位换算比例同步其他单位的价格
    private boolean autoConvertEnabled;

    private int focusedIndex;

    /**
     * When true, all four base-unit watchers skip both rank distribution and unit conversion. A
     * watcher clears it only when its own box is the sole non-empty base box.
     */
    private boolean baseInputActive = false;
    private boolean inputChanged = false;
    /**
     * Set only while baseInputActive is true, all four base boxes are empty and hasInputInUnit(0)
     * holds. When true, it blocks conversion into the other units.
     */
    private boolean allPricesCleared = false;

    // 各基本单位价格框的监听是否生效
    private boolean[] fieldEnabledFlags = { true, false, false, false };
    private boolean[] fieldEdited = { false, false, false, false };

    private boolean[] primaryPriceEdited = { false, false, false, false };

    private boolean[] thirdPriceEdited = { false, false, false, false };

    private boolean[] costEditing = { false, false, false, false };
    private boolean costUpdated = false;
    private boolean costLocked = false;

    private boolean[] alternateEditing = { false, false, false, false };
    private boolean alternateUpdated = false;
    private boolean alternateLocked = false;

    private boolean[] extraFieldFlags = { false, false, false, false };

    private boolean mainUnitWatching = false;
    private boolean editingFlag = false;

    private boolean pendingRefresh = false;

    /**
     * 基本单位第 1 个价格框的 TextWatcher，按单位比例同步其他单位的第 1 个价格
     */
    private TextWatcher basePriceWatcher = new TextWatcher() {
        // The base price is read from s, which already holds the new text. The other base boxes
        // are read from their views, so the checks below see the state after this keystroke.
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // 只有本框有内容、其余基本单位价格框为空时，重置 baseInputActive
            if (StringUtil.isStringNotEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())) {
                baseInputActive = false;
            }

            // 基本单位价格全部清空时，停止向其他单位换算
            if (baseInputActive
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())
                    && hasInputInUnit(0)) {
                // Once set, this flag stops conversion into the second, vice and third units. The
                // same-unit rank distribution above the conversion block is not guarded by it and
                // keeps running.
                allPricesCleared = true;
            }

            // The four watchers share the same gates. fieldEnabledFlags starts as {true, false,
            // false, false}, so only the first base box propagates until the other flags are set
            // to true. While baseInputActive is true, none of the four watchers changes any other
            // box.
            if (fieldEnabledFlags[0] && !baseInputActive) {
                if (hasClientRankRates) {
                    // null sits in the slot of the box being edited. The typed value is spread
                    // only to the other three boxes of the base unit. Each watcher moves the null
                    // to its own position.
                    distributePriceByUnit(s.toString(), null, basePrice2,
                            basePrice3, basePrice4);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // The raw typed text is converted here, not a rounded copy. Each target unit
                    // multiplies this same value by its own ratio.
                    double basePrice = StringUtil.strToDouble(s.toString());

                    if (!secondUnit.isEmpty()) {
                        // A price in another unit is the base price times that unit's ratio. For
                        // example, a base price of 2.5 with a unit ratio of 12 gives 30, which is
                        // then formatted to MoneyDecimalDigits decimals.
                        double secondUnitPrice = StringUtil.mul(basePrice,
                                secondUnit.getUnitRatio());

                        // 不覆盖正在编辑的输入框
                        if (!secondUnitPrice1.hasFocus()) {
                            secondUnitPrice1.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(secondUnitPrice,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            // Rank prices for this unit start from the rounded string, the same
                            // value shown in secondUnitPrice1. They do not start from the
                            // unrounded product, so derived rank prices match what the user sees.
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(secondUnitPrice), MoneyDecimalDigits), null,
                                secondUnitPrice2, secondUnitPrice3,
                                secondUnitPrice4);
                        }
                    }

                    // viceUnit2's ratio drives the primaryUnitPrice boxes. secondUnit and
                    // thirdUnit drive the boxes carrying their own names.
                    if (!viceUnit2.isEmpty()) {
                        double price2 = StringUtil.mul(basePrice,
                                viceUnit2.getUnitRatio());

                        if (!primaryUnitPrice1.hasFocus()) {
                            primaryUnitPrice1.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(price2,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2), MoneyDecimalDigits), null,
                                primaryUnitPrice2, primaryUnitPrice3,
                                primaryUnitPrice4);
                        }
                    }

                    if (!thirdUnit.isEmpty()) {
                        double priceTertiary = StringUtil.mul(basePrice,
                                thirdUnit.getUnitRatio());

                        if (!thirdUnitPrice1.hasFocus()) {
                            thirdUnitPrice1
                                    .setText(StringUtil.parseMoneyEdit(
                                            StringUtil.doubleToStr(
                                                    priceTertiary,
                                                    MoneyDecimalDigits),
                                            MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(priceTertiary),
                                            MoneyDecimalDigits), null,
                                thirdUnitPrice2, thirdUnitPrice3,
                                thirdUnitPrice4);
                        }
                    }
                }

                // inputChanged is set whenever this box's edit was allowed through. This holds
                // even if no other unit exists or conversion was switched off.
                inputChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This runs after onTextChanged for the same edit, so every box this edit wrote has
            // already been updated. refreshPrices runs only when isPriceInputComplete agrees.
            if (isPriceInputComplete()) {
                refreshPrices();
            }
        }
    };

    /**
     * 基本单位第 2 个价格框的 TextWatcher，按单位比例同步其他单位的第 2 个价格
     */
    private TextWatcher unit1PriceWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (StringUtil.isStringNotEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())) {
                baseInputActive = false;
            }

            if (hasInputInUnit(0)
                    && baseInputActive
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())) {
                allPricesCleared = true;
            }

            // Index 1 of fieldEnabledFlags starts false, so this watcher does nothing until that
            // flag is turned on.
            if (fieldEnabledFlags[1] && !baseInputActive) {
                if (hasClientRankRates) {
                    // basePrice2 is the source here, so its slot is null and the other three base
                    // boxes receive the distributed value.
                    distributePriceByUnit(s.toString(), basePrice1, null,
                            basePrice3, basePrice4);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    double unitPrice = StringUtil.strToDouble(s.toString());

                    if (!secondUnit.isEmpty()) {
                        double secondUnitPrice = StringUtil.mul(unitPrice,
                                secondUnit.getUnitRatio());

                        // Each watcher writes only the box at its own position in the other units.
                        // Box 2 of the base unit feeds box 2 of each other unit and never box 1, 3
                        // or 4.
                        if (!secondUnitPrice2.hasFocus()) {
                            secondUnitPrice2.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(secondUnitPrice,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            // Distribution inside the second unit uses the formatted converted
                            // price as its source. secondUnitPrice2's slot is null to match the
                            // box just written.
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(secondUnitPrice),
                                            MoneyDecimalDigits),
                                    secondUnitPrice1, null, secondUnitPrice3,
                                    secondUnitPrice4);
                        }
                    }

                    if (!viceUnit2.isEmpty()) {
                        double price2 = StringUtil.mul(unitPrice,
                                viceUnit2.getUnitRatio());

                        if (!primaryUnitPrice2.hasFocus()) {
                            primaryUnitPrice2.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(price2,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2),
                                            MoneyDecimalDigits), primaryUnitPrice1,
                                    null, primaryUnitPrice3,
                                    primaryUnitPrice4);
                        }
                    }

                    if (!thirdUnit.isEmpty()) {
                        double priceTertiary = StringUtil.mul(unitPrice,
                                thirdUnit.getUnitRatio());

                        if (!thirdUnitPrice2.hasFocus()) {
                            thirdUnitPrice2
                                    .setText(StringUtil.parseMoneyEdit(
                                            StringUtil.doubleToStr(
                                                    priceTertiary,
                                                    MoneyDecimalDigits),
                                            MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(priceTertiary),
                                            MoneyDecimalDigits), thirdUnitPrice1,
                                    null, thirdUnitPrice3,
                                    thirdUnitPrice4);
                        }
                    }
                }

                inputChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPrices();
            }
        }
    };

    /**
     * 基本单位第 3 个价格框的 TextWatcher，按单位比例同步其他单位的第 3 个价格
     */
    private TextWatcher unit2PriceWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (StringUtil.isStringNotEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())) {
                baseInputActive = false;
            }

            if (hasInputInUnit(0)
                    && hasInputInUnit(0)
                    && baseInputActive
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())) {
                allPricesCleared = true;
            }

            // Index 2 of fieldEnabledFlags starts false, so this watcher stays inert until
            // enabled.
            if (fieldEnabledFlags[2] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), basePrice1, basePrice2,
                            null, basePrice4);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // The value is converted with the same ratios as the other boxes. Only the
                    // position of the boxes it fills differs.
                    double wholesalePrice = StringUtil.strToDouble(s.toString());

                    if (!secondUnit.isEmpty()) {
                        double secondUnitPrice = StringUtil.mul(wholesalePrice,
                                secondUnit.getUnitRatio());

                        if (!secondUnitPrice3.hasFocus()) {
                            secondUnitPrice3.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(secondUnitPrice,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(secondUnitPrice),
                                            MoneyDecimalDigits), secondUnitPrice1,
                                    secondUnitPrice2, null, secondUnitPrice4);
                        }
                    }

                    if (!viceUnit2.isEmpty()) {
                        double price2 = StringUtil.mul(wholesalePrice,
                                viceUnit2.getUnitRatio());

                        if (!primaryUnitPrice3.hasFocus()) {
                            primaryUnitPrice3.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(price2,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2),
                                            MoneyDecimalDigits), primaryUnitPrice1,
                                    primaryUnitPrice2, null, primaryUnitPrice4);
                        }
                    }

                    if (!thirdUnit.isEmpty()) {
                        double priceTertiary = StringUtil.mul(wholesalePrice,
                                thirdUnit.getUnitRatio());

                        if (!thirdUnitPrice3.hasFocus()) {
                            thirdUnitPrice3
                                    .setText(StringUtil.parseMoneyEdit(
                                            StringUtil.doubleToStr(
                                                    priceTertiary,
                                                    MoneyDecimalDigits),
                                            MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(priceTertiary),
                                            MoneyDecimalDigits), thirdUnitPrice1,
                                    thirdUnitPrice2, null, thirdUnitPrice4);
                        }
                    }
                }

                inputChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPrices();
            }
        }
    };

    /**
     * 基本单位第 4 个价格框的 TextWatcher，按单位比例同步其他单位的第 4 个价格
     */
    private TextWatcher unit3PriceWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            if (StringUtil.isStringNotEmpty(basePrice4.getText())
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())) {
                baseInputActive = false;
            }

            if (hasInputInUnit(0)
                    && baseInputActive
                    && StringUtil.isStringEmpty(basePrice4.getText())
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())) {
                allPricesCleared = true;
            }

            // Index 3 of fieldEnabledFlags starts false, so this watcher stays inert until
            // enabled.
            if (fieldEnabledFlags[3] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), basePrice1, basePrice2,
                            basePrice3, null);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // As with the other boxes, an edit here overwrites only the fourth box of each
                    // other unit, unless that box currently has focus.
                    double retailPrice = StringUtil.strToDouble(s.toString());

                    if (!secondUnit.isEmpty()) {
                        double secondUnitPrice = StringUtil.mul(retailPrice,
                                secondUnit.getUnitRatio());

                        if (!secondUnitPrice4.hasFocus()) {
                            secondUnitPrice4.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(secondUnitPrice,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(secondUnitPrice),
                                            MoneyDecimalDigits), secondUnitPrice1,
                                    secondUnitPrice2, secondUnitPrice3, null);
                        }
                    }

                    if (!viceUnit2.isEmpty()) {
                        double price2 = StringUtil.mul(retailPrice,
                                viceUnit2.getUnitRatio());

                        if (!primaryUnitPrice4.hasFocus()) {
                            primaryUnitPrice4.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(price2,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2),
                                            MoneyDecimalDigits), primaryUnitPrice1,
                                    primaryUnitPrice2, primaryUnitPrice3, null);
                        }
                    }

                    if (!thirdUnit.isEmpty()) {
                        double priceTertiary = StringUtil.mul(retailPrice,
                                thirdUnit.getUnitRatio());

                        if (!thirdUnitPrice4.hasFocus()) {
                            thirdUnitPrice4
                                    .setText(StringUtil.parseMoneyEdit(
                                            StringUtil.doubleToStr(
                                                    priceTertiary,
                                                    MoneyDecimalDigits),
                                            MoneyDecimalDigits));
                        }

                        // With both flags on, one keystroke here can rewrite up to twelve other
                        // boxes: three per unit across four units. Any watcher attached to those
                        // boxes will also fire.
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(priceTertiary),
                                            MoneyDecimalDigits), thirdUnitPrice1,
                                    thirdUnitPrice2, thirdUnitPrice3, null);
                        }
                    }
                }

                inputChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPrices();
            }
        }
    };

}
