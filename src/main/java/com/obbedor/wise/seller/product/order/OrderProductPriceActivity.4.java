package com.obbedor.wise.seller.product.order;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

/**
 * 订货单商品价格设置页
 */
public class OrderProductPriceActivity extends BaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener {

    /** 成本价是否按单位比例联动换算 */
    private boolean autoConvertEnabled;
    /** 是否在各档价格间联动分配 */
    private boolean hasClientRankRates;

    // ─── 价格输入框 ─────────────────────────────────────────────────────────
    private EditView basePrice1, basePrice2, basePrice3, basePrice4, basePriceFifth;
    private EditView secondUnitPrice1, secondUnitPrice2, secondUnitPrice3, secondUnitPrice4, costPriceSecondUnit;
    private EditView primaryUnitPrice1, primaryUnitPrice2, primaryUnitPrice3, primaryUnitPrice4, basePriceTotal;
    private EditView thirdUnitPrice1, thirdUnitPrice2, thirdUnitPrice3, thirdUnitPrice4, costPriceFourthUnit;

    /**
     * These are never null, so the isEmpty checks in the watchers work even before any unit has
     * been loaded.
     */
    private UnitEntity secondUnit = new UnitEntity();
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity thirdUnit = new UnitEntity();

    // ─── 价格联动状态 ────────────────────────────────────────────────────────
    /** 价格联动锁 */
    private boolean baseInputActive = false;
    /** 是否发生了价格联动 */
    private boolean inputChanged = false;
    /** 标记各档价格已全部清空 */
    private boolean allPricesCleared = false;

    /** 各档价格输入框是否处于编辑中 */
    private boolean[] thirdPriceEdited  = {false, false, false, false};
    /** 各单位成本价输入框是否处于编辑中 */
    private boolean[] costEditing       = {false, false, false, false};
    /** 成本价是否已联动更新 */
    private boolean costUpdated = false;
    /** 成本价联动锁 */
    private boolean costLocked  = false;

    // ─── 价格联动 watcher ────────────────────────────────────────────────────

    /** 第三单位第2档价格变化 (index 1) → 联动其它单位对应档位 */
    private TextWatcher quantityWatcherOne = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 仅该档有值时解除联动锁
            if (StringUtil.isStringNotEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                // The lock is released only when this tier is the sole filled tier of the third
                // unit.
                baseInputActive = false;
            }

            // 检测所有档位是否都被清空
            if (hasInputInUnit(3) && baseInputActive &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                // Clearing the last filled tier while the lock is held sets this flag, so the
                // conversion block below is skipped and the other units keep their values.
                allPricesCleared = true;
            }

            // Every setText below re-fires the watcher on the target field. This guard limits
            // conversion to the tier the user is editing, unless the lock is held, so written
            // values do not start a chain of conversions.
            if (!thirdPriceEdited[1] || baseInputActive) return;
            if (hasClientRankRates) {
                // The null stands in for the tier being edited, and the other three tiers of the
                // same unit are passed.
                distributePriceByUnit(s.toString(), thirdUnitPrice1, null, thirdUnitPrice3, thirdUnitPrice4);
            }
            if (!allPricesCleared) {
                // Dividing by the third unit's ratio gives the base-unit price. With a ratio of
                // 12, typing 24 gives 2.00 in the base unit.
                double price = StringUtil.div(StringUtil.strToDouble(s.toString()), thirdUnit.getUnitRatio());
                // A field that has focus is left alone so the user's own typing in it is not
                // overwritten.
                if (!basePrice2.hasFocus()) {
                    basePrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                if (hasClientRankRates) {
                    // The base-unit tiers are fed the rounded string, not the raw double, so they
                    // start from the value that is displayed.
                    distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price), MoneyDecimalDigits),
                            basePrice1, null, basePrice3, basePrice4);
                }
                // Units that are not set up are skipped. The entities start as new objects, so
                // isEmpty is called on them rather than a null check.
                if (!secondUnit.isEmpty()) {
                    // The base-unit price is scaled up by the unit's ratio. With a base price of
                    // 2.00 and a ratio of 6, this gives 12.00.
                    double price2 = StringUtil.mul(price, secondUnit.getUnitRatio());
                    if (!secondUnitPrice2.hasFocus()) {
                        secondUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price2, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2), MoneyDecimalDigits),
                                secondUnitPrice1, null, secondUnitPrice3, secondUnitPrice4);
                    }
                }
                if (!viceUnit2.isEmpty()) {
                    double price3 = StringUtil.mul(price, viceUnit2.getUnitRatio());
                    if (!primaryUnitPrice2.hasFocus()) {
                        primaryUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price3, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price3), MoneyDecimalDigits),
                                primaryUnitPrice1, null, primaryUnitPrice3, primaryUnitPrice4);
                    }
                }
            }
            // This is reached on every user edit that passes the guard, including the case where
            // the conversion was skipped.
            inputChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            // This runs on every text change, including ones made by other watchers, because the
            // edit guard applies only to onTextChanged.
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
        }
    };

    /** 第三单位第3档价格变化 (index 2) → 联动其它单位对应档位 */
    private TextWatcher quantityWatcherTwo = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The lock is released only when tier 3 is the sole filled tier of the third unit.
            if (StringUtil.isStringNotEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                baseInputActive = false;
            }

            // If every tier of the third unit is empty while the lock is held, the flag is set so
            // that later conversion is skipped.
            if (hasInputInUnit(3) && baseInputActive &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                allPricesCleared = true;
            }

            // Only a user edit of tier 3 is converted, and only while no lock is held.
            if (!thirdPriceEdited[2] || baseInputActive) return;
            if (hasClientRankRates) {
                distributePriceByUnit(s.toString(), thirdUnitPrice1, thirdUnitPrice2, null, thirdUnitPrice4);
            }
            if (!allPricesCleared) {
                // Tier 3 converts the same way as tier 2: divide by the third unit's ratio, then
                // multiply by each other unit's ratio.
                double price = StringUtil.div(StringUtil.strToDouble(s.toString()), thirdUnit.getUnitRatio());
                if (!basePrice3.hasFocus()) {
                    basePrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                if (hasClientRankRates) {
                    distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price), MoneyDecimalDigits),
                            basePrice1, basePrice2, null, basePrice4);
                }
                if (!secondUnit.isEmpty()) {
                    double price2 = StringUtil.mul(price, secondUnit.getUnitRatio());
                    if (!secondUnitPrice3.hasFocus()) {
                        secondUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price2, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2), MoneyDecimalDigits),
                                secondUnitPrice1, secondUnitPrice2, null, secondUnitPrice4);
                    }
                }
                if (!viceUnit2.isEmpty()) {
                    double price3 = StringUtil.mul(price, viceUnit2.getUnitRatio());
                    if (!primaryUnitPrice3.hasFocus()) {
                        primaryUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price3, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price3), MoneyDecimalDigits),
                                primaryUnitPrice1, primaryUnitPrice2, null, primaryUnitPrice4);
                    }
                }
            }
            inputChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
        }
    };

    /** 第三单位第4档价格变化 (index 3) → 联动其它单位对应档位 */
    private TextWatcher quantityWatcherThree = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The lock is released only when tier 4 is the sole filled tier of the third unit.
            if (StringUtil.isStringNotEmpty(thirdUnitPrice4.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText())) {
                baseInputActive = false;
            }

            // If every tier of the third unit is empty while the lock is held, the flag is set so
            // that later conversion is skipped.
            if (hasInputInUnit(3) && baseInputActive &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText())) {
                allPricesCleared = true;
            }

            // Only a user edit of tier 4 is converted, and only while no lock is held.
            if (!thirdPriceEdited[3] || baseInputActive) return;
            if (hasClientRankRates) {
                distributePriceByUnit(s.toString(), thirdUnitPrice1, thirdUnitPrice2, thirdUnitPrice3, null);
            }
            if (!allPricesCleared) {
                // With a ratio of 12, an entry of 120 gives 10.00 in the base unit before it is
                // scaled for the other units.
                double price = StringUtil.div(StringUtil.strToDouble(s.toString()), thirdUnit.getUnitRatio());
                if (!basePrice4.hasFocus()) {
                    basePrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                if (hasClientRankRates) {
                    distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price), MoneyDecimalDigits),
                            basePrice1, basePrice2, basePrice3, null);
                }
                if (!secondUnit.isEmpty()) {
                    double price2 = StringUtil.mul(price, secondUnit.getUnitRatio());
                    if (!secondUnitPrice4.hasFocus()) {
                        secondUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price2, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price2), MoneyDecimalDigits),
                                secondUnitPrice1, secondUnitPrice2, secondUnitPrice3, null);
                    }
                }
                if (!viceUnit2.isEmpty()) {
                    double price3 = StringUtil.mul(price, viceUnit2.getUnitRatio());
                    if (!primaryUnitPrice4.hasFocus()) {
                        primaryUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price3, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price3), MoneyDecimalDigits),
                                primaryUnitPrice1, primaryUnitPrice2, primaryUnitPrice3, null);
                    }
                }
            }
            inputChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
        }
    };

    // ─── Cost/base watchers ───────────────────────────────────────────────────

    /**
     * 主单位成本价变化 → 联动辅单位1、辅单位2、三级单位
     * 所有成本价均为空时复位联动锁
     */
    private TextWatcher baseWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only an edit made by the user in the base cost field is converted. Writes from the
            // other cost watchers are ignored unless their editing flag is set.
            if (!costEditing[0] || costLocked) return;
            if (!autoConvertEnabled) {
                // 即使不联动辅单位，也标记已更新
                costUpdated = true;
                // The other units are not written when automatic conversion is turned off.
                return;
            }
            double baseValue = StringUtil.strToDouble(s.toString());
            if (!secondUnit.isEmpty()) {
                // Base cost times the unit's ratio gives that unit's cost. A cost of 5 with a
                // ratio of 6 gives 30.00.
                double v = StringUtil.mul(baseValue, secondUnit.getUnitRatio());
                costPriceSecondUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            if (!viceUnit2.isEmpty()) {
                double v = StringUtil.mul(baseValue, viceUnit2.getUnitRatio());
                basePriceTotal.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            if (!thirdUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, thirdUnit.getUnitRatio());
                costPriceFourthUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            // This is set only after the units that are set up have been written.
            costUpdated = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
            // 所有成本价均空时复位联动锁（包括辅单位1/辅单位2为空的情况）
            if (StringUtil.isStringEmpty(basePriceFifth.getText()) &&
                    (secondUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal.getText())) &&
                    (thirdUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceFourthUnit.getText()))) {
                // Clearing every cost field releases the lock and the updated flag. Units that are
                // not set up count as empty, so a page with only the base unit resets when that
                // one field is cleared.
                costLocked  = false;
                costUpdated = false;
            }
        }
    };

    /**
     * 辅单位1成本价变化 → 联动主单位、辅单位2、三级单位
     */
    private TextWatcher secondaryBaseWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!costEditing[1] || costLocked) return;
            double inputVal = StringUtil.strToDouble(s.toString());
            // Dividing by this unit's ratio gives the base cost. An entry of 30 with a ratio of 6
            // gives 5.
            double baseValue = StringUtil.div(inputVal, secondUnit.getUnitRatio());
            // This base cost is then re-multiplied for the other units, so every unit derives from
            // the same base value.
            basePriceFifth.setText(StringUtil.doubleToStr(baseValue, MoneyDecimalDigits));
            if (!viceUnit2.isEmpty()) {
                double v = StringUtil.mul(baseValue, viceUnit2.getUnitRatio());
                basePriceTotal.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            if (!thirdUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, thirdUnit.getUnitRatio());
                costPriceFourthUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            costUpdated = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
            // This is the same reset rule as in the base cost watcher. Any cost field that is
            // emptied last releases the lock.
            if (StringUtil.isStringEmpty(basePriceFifth.getText()) &&
                    (secondUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal.getText())) &&
                    (thirdUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceFourthUnit.getText()))) {
                costLocked  = false;
                costUpdated = false;
            }
        }
    };

    /**
     * 辅单位2成本价变化 → 联动主单位、辅单位1、三级单位
     */
    private TextWatcher tertiaryBaseWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!costEditing[2] || costLocked) return;
            double inputVal = StringUtil.strToDouble(s.toString());
            // This divides by the second sub-unit's ratio. An entry of 24 with a ratio of 4 gives
            // a base cost of 6.
            double baseValue = StringUtil.div(inputVal, viceUnit2.getUnitRatio());
            // The base cost field is written first, and the remaining units are derived from
            // baseValue rather than from this field's text.
            basePriceFifth.setText(StringUtil.doubleToStr(baseValue, MoneyDecimalDigits));
            if (!secondUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, secondUnit.getUnitRatio());
                costPriceSecondUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(v), MoneyDecimalDigits));
            }
            if (!thirdUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, thirdUnit.getUnitRatio());
                costPriceFourthUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(v), MoneyDecimalDigits));
            }
            // This is set even when neither of the other units is set up, because the base cost
            // was still written.
            costUpdated = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
            // This is the same reset rule as in the other cost watchers. Units that are not set up
            // are treated as cleared.
            if (StringUtil.isStringEmpty(basePriceFifth.getText()) &&
                    (secondUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal.getText())) &&
                    (thirdUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceFourthUnit.getText()))) {
                costLocked  = false;
                costUpdated = false;
            }
        }
    };
}
