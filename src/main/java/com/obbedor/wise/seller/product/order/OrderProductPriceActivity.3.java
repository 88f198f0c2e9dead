package com.obbedor.wise.seller.product.order;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

/**
 * Prices are held as one row of four EditViews per unit (base, primary, second, third). Editing a
 * cell converts it to the base unit and fills the same column in the other unit rows.
 */
public class OrderProductPriceActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Each UnitEntity's ratio maps the base price to that unit's price (price = base × ratio).
     * Starting from empty instances keeps isEmpty() and getUnitRatio() callable before real units
     * are set.
     */
    private UnitEntity secondUnit = new UnitEntity();
    /**
     * Supplies the ratio for the primaryUnitPrice row.
     */
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity thirdUnit = new UnitEntity();

    private EditView basePriceTotal;

    /**
     * Index n is the same price column in every row. A watcher only writes column n of other rows
     * from column n.
     */
    private EditView basePrice1, basePrice2, basePrice3, basePrice4;
    private EditView primaryUnitPrice1, primaryUnitPrice2, primaryUnitPrice3, primaryUnitPrice4;
    private EditView secondUnitPrice1, secondUnitPrice2, secondUnitPrice3, secondUnitPrice4;
    private EditView thirdUnitPrice1, thirdUnitPrice2, thirdUnitPrice3, thirdUnitPrice4;

    /**
     * While true, no watcher propagates. A watcher sets it to false once its own field is the only
     * non-empty one in its row.
     */
    private boolean baseInputActive = false;
    private boolean inputChanged = false;
    /**
     * Becomes true when a row is emptied while baseInputActive is true. After that, watchers still
     * fill the sibling columns of the edited row but skip the conversion to other units.
     */
    private boolean allPricesCleared = false;
    /**
     * The column 1 primary watcher acts only when entry 0 is true, column 2 only when entry 1 is
     * true, and so on.
     */
    private boolean[] primaryPriceEdited = {false, false, false, false};
    private boolean[] thirdPriceEdited = {false, false, false, false};

    /**
     * When true, every derived value is also passed to distributePriceByUnit for the other three
     * columns of its row. The edited column's slot is passed as null.
     */
    private boolean hasClientRankRates;

    // Each watcher converts the edited unit price back to the base unit and fills the matching price of the other units.
    private TextWatcher primaryPrice1Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // This is the first entry into an otherwise empty row, so this row takes over driving
            // the others.
            if (StringUtil.isStringNotEmpty(primaryUnitPrice1.getText()) && StringUtil.isStringEmpty(primaryUnitPrice2.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                baseInputActive = false;
            }
            // The row has just been emptied while baseInputActive is true, so the unit conversion
            // below is stopped and the derived prices stay as they are.
            if (hasInputInUnit(2) && baseInputActive && StringUtil.isStringEmpty(primaryUnitPrice1.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                allPricesCleared = true;
            }
            // Propagates only edits flagged in primaryPriceEdited[0] and only while no base input
            // is active.
            if (primaryPriceEdited[0] && !baseInputActive) {
                if (hasClientRankRates) {
                    // null in the first slot stands for the column being edited.
                    distributePriceByUnit(s.toString(), null, primaryUnitPrice2, primaryUnitPrice3, primaryUnitPrice4);
                }

                if (!allPricesCleared) {
                    // Convert back to the base unit: 24.00 at a viceUnit2 ratio of 12 gives 2.00.
                    double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), viceUnit2.getUnitRatio());
                    // Focused fields are not overwritten, so a cell the user is typing in keeps
                    // its text. setText would also fire any watcher attached to that field.
                    if (!basePrice1.hasFocus()) {
                        // Rounding to MoneyDecimalDigits applies only to the displayed text. The
                        // other rows are computed from the unrounded basePrice, so rounding does
                        // not compound. For example, with a viceUnit2 ratio of 3 and a secondUnit
                        // ratio of 6, a primary price of 10 gives a base of 3.333…, shown as 3.33
                        // with two digits, but the second price is 20.00 rather than 19.98.
                        basePrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice), MoneyDecimalDigits), null, basePrice2, basePrice3, basePrice4);
                    }
                    // Rows whose unit reports isEmpty() are skipped.
                    if (!secondUnit.isEmpty()) {
                        // Base 2.00 at a secondUnit ratio of 6 gives 12.00.
                        double unitPrice = StringUtil.mul(basePrice, secondUnit.getUnitRatio());
                        if (!secondUnitPrice1.hasFocus()) {
                            secondUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), null, secondUnitPrice2, secondUnitPrice3, secondUnitPrice4);
                        }
                    }
                    if (!thirdUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
                        if (!thirdUnitPrice1.hasFocus()) {
                            thirdUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), null, thirdUnitPrice2, thirdUnitPrice3, thirdUnitPrice4);
                        }
                    }
                }
                // Set even when allPricesCleared skipped the conversion, since the sibling columns
                // may still have been filled.
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every change to this field, including changes the guard in onTextChanged
            // ignored.
            if (isPriceInputComplete()) {
                handlePriceInputComplete();
            }
        }
    };

    /**
     * Same flow as primaryPrice1Watcher for column 2. It uses primaryPriceEdited[1] and passes
     * null in the second slot of each distribution.
     */
    private TextWatcher primaryPrice2Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (StringUtil.isStringNotEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice1.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                baseInputActive = false;
            }
            if (hasInputInUnit(2) && baseInputActive && StringUtil.isStringEmpty(primaryUnitPrice2.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice1.getText()) && StringUtil.isStringEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                allPricesCleared = true;
            }
            if (primaryPriceEdited[1] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), primaryUnitPrice1, null, primaryUnitPrice3, primaryUnitPrice4);
                }

                if (!allPricesCleared) {
                    double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), viceUnit2.getUnitRatio());
                    if (!basePrice2.hasFocus()) {
                        basePrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice), MoneyDecimalDigits), basePrice1, null, basePrice3, basePrice4);
                    }
                    if (!secondUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, secondUnit.getUnitRatio());
                        if (!secondUnitPrice2.hasFocus()) {
                            secondUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice, MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), secondUnitPrice1, null, secondUnitPrice3, secondUnitPrice4);
                        }
                    }
                    if (!thirdUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
                        if (!thirdUnitPrice2.hasFocus()) {
                            thirdUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), thirdUnitPrice1, null, thirdUnitPrice3, thirdUnitPrice4);
                        }
                    }
                }
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isPriceInputComplete()) {
                handlePriceInputComplete();
            }
        }
    };

    /**
     * Same flow for column 3. It uses primaryPriceEdited[2] and passes null in the third slot.
     */
    private TextWatcher primaryPrice3Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (StringUtil.isStringNotEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice1.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                baseInputActive = false;
            }
            if (hasInputInUnit(2) && baseInputActive && StringUtil.isStringEmpty(primaryUnitPrice3.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice1.getText()) && StringUtil.isStringEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                allPricesCleared = true;
            }
            if (primaryPriceEdited[2] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), primaryUnitPrice1, primaryUnitPrice2, null, primaryUnitPrice4);
                }

                if (!allPricesCleared) {
                    double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), viceUnit2.getUnitRatio());
                    if (!basePrice3.hasFocus()) {
                        basePrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice), MoneyDecimalDigits), basePrice1, basePrice2, null, basePrice4);
                    }
                    if (!secondUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, secondUnit.getUnitRatio());
                        if (!secondUnitPrice3.hasFocus()) {
                            secondUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice, MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), secondUnitPrice1, secondUnitPrice2, null, secondUnitPrice4);
                        }
                    }
                    if (!thirdUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
                        if (!thirdUnitPrice3.hasFocus()) {
                            thirdUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), thirdUnitPrice1, thirdUnitPrice2, null, thirdUnitPrice4);
                        }
                    }
                }
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isPriceInputComplete()) {
                handlePriceInputComplete();
            }
        }
    };

    /**
     * Same flow for column 4. It uses primaryPriceEdited[3] and passes null in the fourth slot.
     */
    private TextWatcher primaryPrice4Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (StringUtil.isStringNotEmpty(primaryUnitPrice4.getText()) && StringUtil.isStringEmpty(primaryUnitPrice1.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice3.getText())) {
                baseInputActive = false;
            }
            if (hasInputInUnit(2) && baseInputActive && StringUtil.isStringEmpty(primaryUnitPrice4.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice1.getText()) && StringUtil.isStringEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice3.getText())) {
                allPricesCleared = true;
            }
            if (primaryPriceEdited[3] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), primaryUnitPrice1, primaryUnitPrice2, primaryUnitPrice3, null);
                }

                if (!allPricesCleared) {
                    double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), viceUnit2.getUnitRatio());
                    if (!basePrice4.hasFocus()) {
                        basePrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice), MoneyDecimalDigits), basePrice1, basePrice2, basePrice3, null);
                    }
                    if (!secondUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, secondUnit.getUnitRatio());
                        if (!secondUnitPrice4.hasFocus()) {
                            secondUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice, MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), secondUnitPrice1, secondUnitPrice2, secondUnitPrice3, null);
                        }
                    }
                    if (!thirdUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
                        if (!thirdUnitPrice4.hasFocus()) {
                            thirdUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), thirdUnitPrice1, thirdUnitPrice2, thirdUnitPrice3, null);
                        }
                    }
                }
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isPriceInputComplete()) {
                handlePriceInputComplete();
            }
        }
    };

    /**
     * Column 1 of the third-unit row. It converts with thirdUnit's ratio and fills the base,
     * second and primary rows, checking viceUnit2.isEmpty() before writing the primary row.
     */
    private TextWatcher thirdPrice1Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (StringUtil.isStringNotEmpty(thirdUnitPrice1.getText()) && StringUtil.isStringEmpty(thirdUnitPrice2.getText())
                    && StringUtil.isStringEmpty(thirdUnitPrice3.getText()) && StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                baseInputActive = false;
            }
            // Same emptied-row rule as the primary watchers, tested with hasInputInUnit(3).
            if (hasInputInUnit(3) && baseInputActive && StringUtil.isStringEmpty(thirdUnitPrice1.getText())
                    && StringUtil.isStringEmpty(thirdUnitPrice2.getText()) && StringUtil.isStringEmpty(thirdUnitPrice3.getText()) && StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                allPricesCleared = true;
            }
            if (thirdPriceEdited[0] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), null, thirdUnitPrice2, thirdUnitPrice3, thirdUnitPrice4);
                }

                if (!allPricesCleared) {
                    // 30.00 at a thirdUnit ratio of 6 gives a base of 5.00.
                    double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), thirdUnit.getUnitRatio());
                    if (!basePrice1.hasFocus()) {
                        basePrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
                    }
                    if (hasClientRankRates) {
                        distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice), MoneyDecimalDigits), null, basePrice2, basePrice3, basePrice4);
                    }
                    if (!secondUnit.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, secondUnit.getUnitRatio());
                        if (!secondUnitPrice1.hasFocus()) {
                            secondUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), null, secondUnitPrice2, secondUnitPrice3, secondUnitPrice4);
                        }
                    }
                    // The primary row is derived here, which is the reverse of the primary
                    // watchers filling the third row.
                    if (!viceUnit2.isEmpty()) {
                        double unitPrice = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
                        if (!primaryUnitPrice1.hasFocus()) {
                            primaryUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(unitPrice,
                                    MoneyDecimalDigits), MoneyDecimalDigits));
                        }
                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(unitPrice), MoneyDecimalDigits), null, primaryUnitPrice2, primaryUnitPrice3, primaryUnitPrice4);
                        }
                    }
                }
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isPriceInputComplete()) {
                handlePriceInputComplete();
            }
        }
    };

}
