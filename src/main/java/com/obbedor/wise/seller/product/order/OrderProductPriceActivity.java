/*
 * Edits or shows one product's prices (retail, three client-rank prices, PF, ZD and CK) for a main
 * unit and up to three extra units. In edit mode, watchers on the fields convert a typed value
 * through the unit ratios into the matching field of each other existing unit. With ranks on, they
 * also spread the value by percentage across the retail and rank prices of a unit. onFocusChange
 * keeps per-field focus flags and per-group locks that decide which watcher may act, so
 * programmatic writes do not cascade. Saving validates the fields, then writes the values into the
 * unit entities or a shared JSON array.
 */
package com.obbedor.wise.seller.product.order;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import java.text.DecimalFormat;
import com.obbedor.wise.seller.product.MerchandiseSaveActivity;
import org.json.JSONException;
import org.json.JSONObject;
import android.widget.ImageView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 商品单位价格 Activity
 */
public class OrderProductPriceActivity extends BaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener {

    // ===================== 基本单位价格字段 =====================
    private EditView basePrice1;
    /**
     * basePrice2 to basePrice4 are the main unit's three client-rank prices, written from PFPrice1
     * to PFPrice3 and saved under both the ClientPFPrice and PFPrice keys; basePrice1 above is the
     * main retail price (LSPrice).
     */
    private EditView basePrice2;
    private EditView basePrice3;
    private EditView basePrice4;
    /**
     * basePriceFifth holds the main PF price, alternatePrice the main ZD price and
     * basePriceSeventh the main CK price, matching the getters used to fill them in
     * initMainUnitViews; each group has its own watcher family and lock.
     */
    private EditView basePriceFifth;
    private EditView alternatePrice;
    private EditView basePriceSeventh;

    // ===================== 第二单位价格字段 =====================
    private EditView secondUnitPrice1;
    /**
     * Fields for the unit read from the ViceUnit1 extra (secondUnit): secondUnitPrice1 is retail,
     * 2 to 4 are rank prices, costPriceSecondUnit is PF, alternatePriceSecondUnit is ZD and
     * priceSecondUnit is CK. They are looked up only in multi-unit mode and stay null otherwise,
     * which is why every reader sits behind autoConvertEnabled.
     */
    private EditView secondUnitPrice2;
    private EditView secondUnitPrice3;
    private EditView secondUnitPrice4;
    private EditView costPriceSecondUnit;
    private EditView alternatePriceSecondUnit;
    private EditView priceSecondUnit;

    // ===================== 第三单位价格字段 =====================
    private EditView thirdUnitPrice1;
    /**
     * thirdUnit (ViceUnit3 extra) uses thirdUnitPrice1 for retail, thirdUnitPrice2 to 4 for ranks,
     * costPriceFourthUnit for PF, alternatePriceFourthUnit for ZD and priceEditTertiary for CK, as
     * wired in initViceUnit3Views; alternatePriceThirdUnit, though declared here, belongs to
     * viceUnit2.
     */
    private EditView thirdUnitPrice2;
    private EditView thirdUnitPrice3;
    private EditView thirdUnitPrice4;
    private EditView costPriceFourthUnit;
    private EditView alternatePriceThirdUnit;
    private EditView priceEditTertiary;

    // ===================== 第一单位价格字段 =====================
    private EditView primaryUnitPrice1;
    /**
     * viceUnit2 (ViceUnit2 extra) is served by primaryUnitPrice1 to 4 for retail and ranks,
     * basePriceTotal for PF, alternatePriceThirdUnit for ZD and viceUnit2BuyPrice for CK, as
     * assigned in initViceUnit2Views; alternatePriceFourthUnit below belongs to thirdUnit.
     */
    private EditView primaryUnitPrice2;
    private EditView primaryUnitPrice3;
    private EditView primaryUnitPrice4;
    private EditView viceUnit2BuyPrice;
    private EditView alternatePricePrimaryUnit;
    private EditView alternatePriceFourthUnit;

    /**
     * Read from the MainUnit extra and dereferenced without a null check in checkPriceData and
     * initMainUnitViews, so every launcher must pass a main unit.
     */
    private UnitEntity mainUnit;
    /**
     * The three extra units start as fresh entities and are replaced from the intent only in
     * multi-unit mode. Each one's isEmpty() decides whether its section is shown, converted into,
     * checked and saved.
     */
    private UnitEntity secondUnit = new UnitEntity();
    private UnitEntity viceUnit2 = new UnitEntity();
    private UnitEntity thirdUnit = new UnitEntity();

    /**
     * Rank percentages turned into fractions (percent divided by 100) in rank order, filled in
     * initData; distributePriceByUnit multiplies or divides by them. clientRankRates holds the
     * same three percentages formatted for the field hints.
     */
    private double[] ratioValues;
    private String[] clientRankRates;

    // 为真时按比例同步同一单位下的其他价格
    private boolean hasClientRankRates;
    // 为真时按单位换算比例同步其他单位的价格
    private boolean autoConvertEnabled;

    /**
     * Launch mode from the LaunchType extra: 0 fills editable fields and attaches watchers and the
     * save button, 1 shows read-only formatted values.
     */
    private int focusedIndex;

    /**
     * Lock for the retail and rank watchers: while true, no retail or rank edit propagates
     * anywhere. checkPriceData sets it when stored PF or rank prices are non-zero, onFocusChange
     * sets it when a field that propagated loses focus, and a watcher clears it when its own field
     * is the only non-empty retail or rank price of its unit.
     */
    private boolean baseInputActive = false;
    /**
     * Set by every retail or rank watcher that got past its gate; on the next focus loss
     * onFocusChange converts it into baseInputActive. Only resetFlags clears it.
     */
    private boolean inputChanged = false;
    /**
     * Raised when, under the lock, all retail and rank prices of the edited unit have been emptied
     * while another unit still holds one; it then blocks cross-unit conversion but not the rank
     * spread inside the unit. Only resetFlags clears it.
     */
    private boolean allPricesCleared = false;

    // 各基本单位价格框的监听是否生效
    private boolean[] fieldEnabledFlags = { true, false, false, false };
    /**
     * fieldEdited mirrors focus on the second unit's four retail and rank fields, set in
     * onFocusChange. fieldEnabledFlags does the same for the main unit but starts with slot 0
     * true, so the main retail watcher may act before any focus event has arrived.
     */
    private boolean[] fieldEdited = { false, false, false, false };

    /**
     * Focus flags for viceUnit2's retail and three rank fields (primaryUnitPrice1 to 4), in that
     * order; the primaryPrice watchers act only while their slot is true.
     */
    private boolean[] primaryPriceEdited = { false, false, false, false };

    /**
     * Focus flags for thirdUnit's retail and three rank fields; slot 0 gates thirdPrice1Watcher
     * and slots 1 to 3 gate quantityWatcherOne, Two and Three.
     */
    private boolean[] thirdPriceEdited = { false, false, false, false };

    /**
     * Focus of the PF field per unit, index 0 main, 1 second, 2 viceUnit2, 3 third. costUpdated
     * marks that a PF edit propagated; onFocusChange turns it into costLocked, which stops all PF
     * watchers until every PF field of an existing unit is empty again.
     */
    private boolean[] costEditing = { false, false, false, false };
    private boolean costUpdated = false;
    private boolean costLocked = false;

    /**
     * Same scheme for the ZD fields: alternateEditing holds focus per unit in the same index
     * order, alternateUpdated records a propagated edit, and alternateLocked, set on focus loss,
     * stops the ZD watchers until all ZD fields are empty.
     */
    private boolean[] alternateEditing = { false, false, false, false };
    private boolean alternateUpdated = false;
    private boolean alternateLocked = false;

    /**
     * Focus of the CK field per unit, same index order; the CK watchers act only while their slot
     * is true and editingFlag is false.
     */
    private boolean[] extraFieldFlags = { false, false, false, false };

    /**
     * CK group state: mainUnitWatching is set when a CK edit propagates, editingFlag blocks all CK
     * watchers; checkPriceData sets editingFlag and the CK watchers clear both once every CK field
     * of an existing unit is empty.
     */
    private boolean mainUnitWatching = false;
    private boolean editingFlag = false;

    /**
     * Set in onFocusChange when a field loses focus while editingFlag is on; the code here does
     * not clear it.
     */
    private boolean pendingRefresh = false;

    /**
     * 基本单位第 1 个价格框的 TextWatcher，按单位比例同步其他单位的第 1 个价格
     */
    private TextWatcher basePriceWatcher = new TextWatcher() {
        // Runs per keystroke in the main retail field: unlock if this is the only main price,
        // detect the cleared state, then, only with focus and no lock, spread the value to the
        // main rank prices and convert it into each existing extra unit. Example: retail 2.5 with
        // a secondUnit ratio of 12 writes 30 into secondUnitPrice1, and a first rank rate of 0.9
        // then puts 27 into secondUnitPrice2.
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // 只有本框有内容、其余基本单位价格框为空时，重置 baseInputActive
            if (StringUtil.isStringNotEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())) {
                // Typing into an otherwise empty main section lifts the lock, so a fresh first
                // value can refill the other units even after an earlier edit froze them.
                baseInputActive = false;
            }

            // 基本单位价格全部清空时，停止向其他单位换算
            if (baseInputActive
                    && StringUtil.isStringEmpty(basePrice1.getText())
                    && StringUtil.isStringEmpty(basePrice2.getText())
                    && StringUtil.isStringEmpty(basePrice3.getText())
                    && StringUtil.isStringEmpty(basePrice4.getText())
                    && hasInputInUnit(0)) {
                // Requiring hasInputInUnit(0) limits the flag to the case where other units still
                // hold prices; from then on clearing the main prices does not wipe the other
                // units.
                allPricesCleared = true;
            }

            // The focus flag is what keeps this watcher idle when basePrice1 is written by another
            // unit's watcher, so a conversion does not bounce back into the unit it came from.
            if (fieldEnabledFlags[0] && !baseInputActive) {
                if (hasClientRankRates) {
                    // A null anchorField tells distributePriceByUnit that the value is the retail
                    // price, so the three main rank prices become retail times each rate, for
                    // example 100 gives 90, 80 and 70 at rates 0.9, 0.8 and 0.7.
                    distributePriceByUnit(s.toString(), null, basePrice2,
                            basePrice3, basePrice4);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // The base value is multiplied by each extra unit's ratio, the count of main
                    // units one extra unit holds, as its label shows in the form unit(=ratio main
                    // unit).
                    double basePrice = StringUtil.strToDouble(s.toString());

                    if (!secondUnit.isEmpty()) {
                        double secondUnitPrice = StringUtil.mul(basePrice,
                                secondUnit.getUnitRatio());

                        // 不覆盖正在编辑的输入框
                        if (!secondUnitPrice1.hasFocus()) {
                            // The converted price is rounded to MoneyDecimalDigits by doubleToStr
                            // and passed through parseMoneyEdit; the rank spread below receives
                            // the same rounded string, so rank prices derive from the displayed
                            // value, not the raw product.
                            secondUnitPrice1.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(secondUnitPrice,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(secondUnitPrice), MoneyDecimalDigits), null,
                                secondUnitPrice2, secondUnitPrice3,
                                secondUnitPrice4);
                        }
                    }

                    // viceUnit2's retail is primaryUnitPrice1; with a ratio of 6, a main retail of
                    // 2.5 writes 15 there and its rank fields follow when ranks are on.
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

                    // thirdUnit gets the same treatment; with a ratio of 24, a main retail of 2.5
                    // becomes 60 in thirdUnitPrice1.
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

                // Recording the change lets onFocusChange raise baseInputActive when the user
                // leaves this field, freezing later edits elsewhere until a unit group is reduced
                // to one value.
                inputChanged = true;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // isPriceInputComplete is true only in multi-unit mode when each checked price field
            // of each existing unit is empty or focused; then refreshPrices is called.
            if (isPriceInputComplete()) {
                refreshPrices();
            }
        }
    };

    /**
     * 基本单位第 2 个价格框的 TextWatcher，按单位比例同步其他单位的第 2 个价格
     */
    private TextWatcher unit1PriceWatcher = new TextWatcher() {
        // Main first rank price (basePrice2): same unlock, cleared and gate steps, keyed on slot 1
        // of fieldEnabledFlags. The typed rank value is spread within the main unit and then
        // multiplied by each unit ratio into that unit's first rank field.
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

            // Only while basePrice2 has focus and the lock is off; values written into basePrice2
            // by the retail spread therefore do not trigger a second round.
            if (fieldEnabledFlags[1] && !baseInputActive) {
                if (hasClientRankRates) {
                    // Null in the fieldOne slot marks the value as rank 1: retail becomes value
                    // divided by the first rate and the other ranks retail times their rate.
                    // Example: 90 at 0.9 gives retail 100, then 80 and 70 at 0.8 and 0.7.
                    distributePriceByUnit(s.toString(), basePrice1, null,
                            basePrice3, basePrice4);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // Conversion works on the rank value directly, keeping each unit's rank 1 in
                    // the same ratio as its retail; 27 with a ratio of 12 becomes 324 in
                    // secondUnitPrice2.
                    double unitPrice = StringUtil.strToDouble(s.toString());

                    if (!secondUnit.isEmpty()) {
                        double secondUnitPrice = StringUtil.mul(unitPrice,
                                secondUnit.getUnitRatio());

                        // A field the user is typing in is left alone, so focus on a target never
                        // has its text replaced mid-entry.
                        if (!secondUnitPrice2.hasFocus()) {
                            secondUnitPrice2.setText(StringUtil.parseMoneyEdit(
                                    StringUtil.doubleToStr(secondUnitPrice,
                                            MoneyDecimalDigits),
                                    MoneyDecimalDigits));
                        }

                        if (hasClientRankRates) {
                            // The second unit's rank 1 now anchors its own spread, recomputing
                            // secondUnitPrice1, 3 and 4 from the rounded converted value.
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
                            // viceUnit2 rank 1 anchors the spread for primaryUnitPrice1, 3 and 4
                            // in the same way, using the rounded viceUnit2 value.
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

                // Marks a propagated edit so the next focus loss locks the retail and rank group.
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
        // Main second rank price (basePrice3), keyed on slot 2: same flow, with the value treated
        // as rank 2 inside the unit and multiplied into each unit's second rank field
        // (secondUnitPrice3, primaryUnitPrice3, thirdUnitPrice3).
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

            // Gate on focus of basePrice3 and on the lock; the spread below passes null in the
            // fieldTwo slot, so distributePriceByUnit divides by the second rate first.
            if (fieldEnabledFlags[2] && !baseInputActive) {
                if (hasClientRankRates) {
                    // Example: rank 2 of 80 at rate 0.8 gives retail 100 in basePrice1, then rank
                    // 1 at 0.9 is 90 and rank 3 at 0.7 is 70.
                    distributePriceByUnit(s.toString(), basePrice1, basePrice2,
                            null, basePrice4);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // With a viceUnit2 ratio of 6, a main rank 2 of 80 becomes 480 in
                    // primaryUnitPrice3.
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

                // Marks the propagated edit for onFocusChange.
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
        // Main third rank price (basePrice4), keyed on slot 3; the value is treated as rank 3
        // inside the unit and multiplied into each unit's third rank field.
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

            if (fieldEnabledFlags[3] && !baseInputActive) {
                if (hasClientRankRates) {
                    // Null in the fieldThree slot: retail is value divided by the third rate,
                    // ranks 1 and 2 follow from it. Example: 70 at 0.7 gives retail 100, rank 1 90
                    // and rank 2 80.
                    distributePriceByUnit(s.toString(), basePrice1, basePrice2,
                            basePrice3, null);
                }

                if (autoConvertEnabled && !allPricesCleared) {
                    // With a thirdUnit ratio of 24, a main rank 3 of 70 writes 1680 into
                    // thirdUnitPrice4.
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

                        if (hasClientRankRates) {
                            distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(priceTertiary),
                                            MoneyDecimalDigits), thirdUnitPrice1,
                                    thirdUnitPrice2, thirdUnitPrice3, null);
                        }
                    }
                }

                // Marks the propagated edit for onFocusChange.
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
	 * PF price field of viceUnit2, looked up in initViceUnit2Views; baseWatcher,
	 * secondaryBaseWatcher and costFourthUnitWatcher write it, and tertiaryBaseWatcher reacts to
	 * it.
	 */
	private EditView basePriceTotal;





	/**
	 * Second unit retail (secondUnitPrice1): the reverse path divides by secondUnit's ratio to get
	 * the main retail, writes it into basePrice1 unless focused, spreads the main ranks, then
	 * multiplies the main value into viceUnit2 and thirdUnit.
	 */
	private TextWatcher quantityWatcher1 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			// Same completion hook as the main-unit watchers: refreshPrices once every checked
			// field is empty or focused.
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
				baseInputActive = false;
			// hasInputInUnit(1) looks at the main, viceUnit2 and thirdUnit fields, so the cleared
			// flag is raised only when something else still holds a price.
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
			{
				allPricesCleared = true;
			}

			// Gated on focus of secondUnitPrice1 (fieldEdited slot 0) and on the lock, so writes
			// from other watchers into this field stay local.
			if(fieldEdited[0] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),null,secondUnitPrice2,secondUnitPrice3,secondUnitPrice4);

				// There is no autoConvertEnabled test here, unlike the main watchers: this watcher
				// is attached only by initViceUnit1Views, which runs only in multi-unit mode.
				if(!allPricesCleared)
				{
					// Example: 30 typed with a ratio of 12 gives 2.5 in basePrice1; viceUnit2 at
					// ratio 6 then gets 15 and thirdUnit at ratio 24 gets 60.
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice1.hasFocus())
						basePrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),null,basePrice2,basePrice3,basePrice4);
					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice1.hasFocus())
							primaryUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),null,primaryUnitPrice2,primaryUnitPrice3,primaryUnitPrice4);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice1.hasFocus())
							thirdUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),null,thirdUnitPrice2,thirdUnitPrice3,thirdUnitPrice4);
					}
				}
				// Marks the propagated edit for onFocusChange.
				inputChanged = true;
			}
		}
	};

	/**
	 * Second unit first rank price (secondUnitPrice2): divided by secondUnit's ratio into
	 * basePrice2, spread within the main unit as rank 1, then multiplied into the first rank
	 * fields of viceUnit2 and thirdUnit.
	 */
	private TextWatcher quantityWatcher2 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
				baseInputActive = false;
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
			{
				allPricesCleared = true;
			}
			// Gated on fieldEdited slot 1, the focus of secondUnitPrice2.
			if(fieldEdited[1] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),secondUnitPrice1,null,secondUnitPrice3,secondUnitPrice4);

				if(!allPricesCleared)
				{
					// Example: 324 with a ratio of 12 gives 27 in basePrice2; at rate 0.9 the main
					// retail then becomes 30, and viceUnit2 at ratio 6 gets 162.
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice2.hasFocus())
						basePrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),basePrice1,null,basePrice3,basePrice4);

					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice2.hasFocus())
							primaryUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),primaryUnitPrice1,null,primaryUnitPrice3,primaryUnitPrice4);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice2.hasFocus())
							thirdUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),thirdUnitPrice1,null,thirdUnitPrice3,thirdUnitPrice4);
					}
				}
				// Marks the propagated edit for onFocusChange.
				inputChanged = true;
			}
		}
	};

	/**
	 * Second unit second rank price (secondUnitPrice3): converted to basePrice3 and spread as rank
	 * 2, then pushed into primaryUnitPrice3 and thirdUnitPrice3.
	 */
	private TextWatcher quantityWatcher3 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
				baseInputActive = false;
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
			{
				allPricesCleared = true;
			}
			// Gated on fieldEdited slot 2, the focus of secondUnitPrice3.
			if(fieldEdited[2] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),secondUnitPrice1,secondUnitPrice2,null,secondUnitPrice4);

				if(!allPricesCleared)
				{
					// Example: 960 with a ratio of 12 gives 80 in basePrice3; at rate 0.8 the main
					// retail is 100, and thirdUnit at ratio 24 gets 1920.
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice3.hasFocus())
						basePrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),basePrice1,basePrice2,null,basePrice4);

					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice3.hasFocus())
							primaryUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),primaryUnitPrice1,primaryUnitPrice2,null,primaryUnitPrice4);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice3.hasFocus())
							thirdUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),thirdUnitPrice1,thirdUnitPrice2,null,thirdUnitPrice4);
					}
				}
				// Marks the propagated edit for onFocusChange.
				inputChanged = true;
			}
		}
	};


	/**
	 * Second unit third rank price (secondUnitPrice4): converted to basePrice4 and spread as rank
	 * 3, then pushed into primaryUnitPrice4 and thirdUnitPrice4.
	 */
	private TextWatcher quantityWatcher4 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText()))
				baseInputActive = false;
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText()))
			{
				allPricesCleared = true;
			}
			// Gated on fieldEdited slot 3, the focus of secondUnitPrice4.
			if(fieldEdited[3] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),secondUnitPrice1,secondUnitPrice2,secondUnitPrice3,null);

				if(!allPricesCleared)
				{
					// Example: 840 with a ratio of 12 gives 70 in basePrice4; at rate 0.7 the main
					// retail becomes 100 and ranks 1 and 2 become 90 and 80.
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice4.hasFocus())
						basePrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),basePrice1,basePrice2,basePrice3,null);

					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice4.hasFocus())
							primaryUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),primaryUnitPrice1,primaryUnitPrice2,primaryUnitPrice3,null);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice4.hasFocus())
							thirdUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),thirdUnitPrice1,thirdUnitPrice2,thirdUnitPrice3,null);
					}
				}
				// Marks the propagated edit for onFocusChange.
				inputChanged = true;
			}
		}
	};







    // Each watcher converts the edited unit price back to the base unit and fills the matching price of the other units.
    private TextWatcher primaryPrice1Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        // viceUnit2 retail (primaryUnitPrice1): unlock and cleared checks use hasInputInUnit(2);
        // with focus and no lock, the value is spread over viceUnit2's ranks, divided by
        // viceUnit2's ratio into basePrice1, then multiplied into secondUnit and thirdUnit retail.
        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            if (StringUtil.isStringNotEmpty(primaryUnitPrice1.getText()) && StringUtil.isStringEmpty(primaryUnitPrice2.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                baseInputActive = false;
            }
            if (hasInputInUnit(2) && baseInputActive && StringUtil.isStringEmpty(primaryUnitPrice1.getText())
                    && StringUtil.isStringEmpty(primaryUnitPrice2.getText()) && StringUtil.isStringEmpty(primaryUnitPrice3.getText()) && StringUtil.isStringEmpty(primaryUnitPrice4.getText())) {
                allPricesCleared = true;
            }
            // Gated on primaryPriceEdited slot 0, so only a typed change in this field converts.
            if (primaryPriceEdited[0] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), null, primaryUnitPrice2, primaryUnitPrice3, primaryUnitPrice4);
                }

                if (!allPricesCleared) {
                    // Example: 15 with a ratio of 6 gives 2.5 in basePrice1, then 30 in
                    // secondUnitPrice1 at ratio 12 and 60 in thirdUnitPrice1 at ratio 24.
                    double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), viceUnit2.getUnitRatio());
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
                // Marks the propagated edit for onFocusChange.
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isPriceInputComplete()) {
                // The viceUnit2 watchers hand over to handlePriceInputComplete instead of
                // refreshPrices when every checked field is empty or focused.
                handlePriceInputComplete();
            }
        }
    };

    /**
     * viceUnit2 first rank price (primaryUnitPrice2): converted through viceUnit2's ratio into
     * basePrice2 and the rank 1 fields of secondUnit and thirdUnit, with each unit's own rank
     * spread.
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
            // Gated on primaryPriceEdited slot 1 and on the lock.
            if (primaryPriceEdited[1] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), primaryUnitPrice1, null, primaryUnitPrice3, primaryUnitPrice4);
                }

                if (!allPricesCleared) {
                    // Example: 162 with a ratio of 6 gives 27 in basePrice2; at rate 0.9 the main
                    // retail becomes 30.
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
                // Marks the propagated edit for onFocusChange.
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
     * viceUnit2 second rank price (primaryUnitPrice3): converted into basePrice3 and the rank 2
     * fields of the other units, each spread as rank 2 within its unit.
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
            // Gated on primaryPriceEdited slot 2 and on the lock.
            if (primaryPriceEdited[2] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), primaryUnitPrice1, primaryUnitPrice2, null, primaryUnitPrice4);
                }

                if (!allPricesCleared) {
                    // Example: 480 with a ratio of 6 gives 80 in basePrice3, and secondUnit at
                    // ratio 12 gets 960.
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
                // Marks the propagated edit for onFocusChange.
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
     * viceUnit2 third rank price (primaryUnitPrice4): converted into basePrice4 and the rank 3
     * fields of secondUnit and thirdUnit, each spread as rank 3.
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
            // Gated on primaryPriceEdited slot 3 and on the lock.
            if (primaryPriceEdited[3] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), primaryUnitPrice1, primaryUnitPrice2, primaryUnitPrice3, null);
                }

                if (!allPricesCleared) {
                    // Example: 420 with a ratio of 6 gives 70 in basePrice4; thirdUnit at ratio 24
                    // then gets 1680.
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
                // Marks the propagated edit for onFocusChange.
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
     * thirdUnit retail (thirdUnitPrice1): unlock and cleared checks use hasInputInUnit(3); with
     * focus and no lock the value is spread over thirdUnit's ranks, divided by thirdUnit's ratio
     * into basePrice1, then multiplied into secondUnit and viceUnit2 retail.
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
            if (hasInputInUnit(3) && baseInputActive && StringUtil.isStringEmpty(thirdUnitPrice1.getText())
                    && StringUtil.isStringEmpty(thirdUnitPrice2.getText()) && StringUtil.isStringEmpty(thirdUnitPrice3.getText()) && StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                allPricesCleared = true;
            }
            // Gated on thirdPriceEdited slot 0 and on the lock.
            if (thirdPriceEdited[0] && !baseInputActive) {
                if (hasClientRankRates) {
                    distributePriceByUnit(s.toString(), null, thirdUnitPrice2, thirdUnitPrice3, thirdUnitPrice4);
                }

                if (!allPricesCleared) {
                    // Example: 60 with a ratio of 24 gives 2.5 in basePrice1, then 30 in
                    // secondUnitPrice1 at ratio 12 and 15 in primaryUnitPrice1 at ratio 6.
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
                // Marks the propagated edit for onFocusChange.
                inputChanged = true;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isPriceInputComplete()) {
                // Hands over to handlePriceInputComplete once every checked field is empty or
                // focused.
                handlePriceInputComplete();
            }
        }
    };



    /** 成本价是否按单位比例联动换算 */
    /** 是否在各档价格间联动分配 */

    // ─── 价格输入框 ─────────────────────────────────────────────────────────


    // ─── 价格联动状态 ────────────────────────────────────────────────────────
    /** 价格联动锁 */
    /** 是否发生了价格联动 */
    /** 标记各档价格已全部清空 */

    /** 各档价格输入框是否处于编辑中 */
    /** 各单位成本价输入框是否处于编辑中 */
    /** 成本价是否已联动更新 */
    /** 成本价联动锁 */

    // ─── 价格联动 watcher ────────────────────────────────────────────────────

    /** 第三单位第2档价格变化 (index 1) → 联动其它单位对应档位 */
    private TextWatcher quantityWatcherOne = new TextWatcher() {
        // thirdUnit first rank price (thirdUnitPrice2): same checks as the other rank watchers,
        // written with an early return instead of a wrapping if; when the gate fails inputChanged
        // is not touched.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 仅该档有值时解除联动锁
            if (StringUtil.isStringNotEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                baseInputActive = false;
            }

            // 检测所有档位是否都被清空
            if (hasInputInUnit(3) && baseInputActive &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                allPricesCleared = true;
            }

            // Leaves unless thirdUnitPrice2 has focus and the lock is off.
            if (!thirdPriceEdited[1] || baseInputActive) return;
            if (hasClientRankRates) {
                distributePriceByUnit(s.toString(), thirdUnitPrice1, null, thirdUnitPrice3, thirdUnitPrice4);
            }
            if (!allPricesCleared) {
                // Example: 648 with a ratio of 24 gives 27 in basePrice2, 324 in secondUnitPrice2
                // at ratio 12 and 162 in primaryUnitPrice2 at ratio 6.
                double price = StringUtil.div(StringUtil.strToDouble(s.toString()), thirdUnit.getUnitRatio());
                if (!basePrice2.hasFocus()) {
                    basePrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(price, MoneyDecimalDigits), MoneyDecimalDigits));
                }
                if (hasClientRankRates) {
                    distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(price), MoneyDecimalDigits),
                            basePrice1, null, basePrice3, basePrice4);
                }
                if (!secondUnit.isEmpty()) {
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
            // Marks the propagated edit for onFocusChange.
            inputChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                // The thirdUnit rank watchers call refreshPriceState when every checked field is
                // empty or focused.
                refreshPriceState();
            }
        }
    };

    /** 第三单位第3档价格变化 (index 2) → 联动其它单位对应档位 */
    private TextWatcher quantityWatcherTwo = new TextWatcher() {
        // thirdUnit second rank price (thirdUnitPrice3): converted into basePrice3 and the rank 2
        // fields of secondUnit and viceUnit2.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (StringUtil.isStringNotEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                baseInputActive = false;
            }

            if (hasInputInUnit(3) && baseInputActive &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText())) {
                allPricesCleared = true;
            }

            // Leaves unless thirdUnitPrice3 has focus and the lock is off.
            if (!thirdPriceEdited[2] || baseInputActive) return;
            if (hasClientRankRates) {
                distributePriceByUnit(s.toString(), thirdUnitPrice1, thirdUnitPrice2, null, thirdUnitPrice4);
            }
            if (!allPricesCleared) {
                // Example: 1920 with a ratio of 24 gives 80 in basePrice3, then 960 for secondUnit
                // and 480 for viceUnit2.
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
            // Marks the propagated edit for onFocusChange.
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
        // thirdUnit third rank price (thirdUnitPrice4): converted into basePrice4 and the rank 3
        // fields of secondUnit and viceUnit2.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (StringUtil.isStringNotEmpty(thirdUnitPrice4.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText())) {
                baseInputActive = false;
            }

            if (hasInputInUnit(3) && baseInputActive &&
                    StringUtil.isStringEmpty(thirdUnitPrice4.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice1.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice3.getText()) &&
                    StringUtil.isStringEmpty(thirdUnitPrice2.getText())) {
                allPricesCleared = true;
            }

            // Leaves unless thirdUnitPrice4 has focus and the lock is off.
            if (!thirdPriceEdited[3] || baseInputActive) return;
            if (hasClientRankRates) {
                distributePriceByUnit(s.toString(), thirdUnitPrice1, thirdUnitPrice2, thirdUnitPrice3, null);
            }
            if (!allPricesCleared) {
                // Example: 1680 with a ratio of 24 gives 70 in basePrice4, 840 for secondUnit and
                // 420 for viceUnit2.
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
            // Marks the propagated edit for onFocusChange.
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
        // Main PF price: ignored unless basePriceFifth has focus and costLocked is off. Targets
        // are written without a focus test; costEditing[0] already means this field holds focus,
        // so no other PF field can. Example: 4 writes 48 into costPriceSecondUnit at ratio 12, 24
        // into basePriceTotal at ratio 6 and 96 into costPriceFourthUnit at ratio 24.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!costEditing[0] || costLocked) return;
            // In single-unit mode nothing is converted, but costUpdated is still set so leaving
            // the field locks the PF group as in multi-unit mode.
            if (!autoConvertEnabled) {
                // 即使不联动辅单位，也标记已更新
                costUpdated = true;
                return;
            }
            double baseValue = StringUtil.strToDouble(s.toString());
            if (!secondUnit.isEmpty()) {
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
            // Marks the propagated PF edit; onFocusChange turns it into costLocked.
            costUpdated = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            // Runs the completion hook, then checks whether the PF group can be unlocked.
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
            // 所有成本价均空时复位联动锁（包括辅单位1/辅单位2为空的情况）
            if (StringUtil.isStringEmpty(basePriceFifth.getText()) &&
                    (secondUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal.getText())) &&
                    (thirdUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceFourthUnit.getText()))) {
                // Unlocking needs every PF field of an existing unit to be empty; absent units
                // count as empty. Clearing costUpdated as well stops the next focus loss from
                // relocking at once.
                costLocked  = false;
                costUpdated = false;
            }
        }
    };

    /**
     * 辅单位1成本价变化 → 联动主单位、辅单位2、三级单位
     */
    private TextWatcher secondaryBaseWatcher = new TextWatcher() {
        // Second unit PF price: divides by secondUnit's ratio into basePriceFifth, then multiplies
        // into viceUnit2 and thirdUnit. Example: 48 at ratio 12 gives 4, then 24 into
        // basePriceTotal and 96 into costPriceFourthUnit. baseWatcher ignores the write because
        // costEditing[0] is false while this field holds focus.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!costEditing[1] || costLocked) return;
            double inputVal = StringUtil.strToDouble(s.toString());
            double baseValue = StringUtil.div(inputVal, secondUnit.getUnitRatio());
            // basePriceFifth gets doubleToStr output without parseMoneyEdit, unlike the other
            // targets.
            basePriceFifth.setText(StringUtil.doubleToStr(baseValue, MoneyDecimalDigits));
            if (!viceUnit2.isEmpty()) {
                double v = StringUtil.mul(baseValue, viceUnit2.getUnitRatio());
                basePriceTotal.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            if (!thirdUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, thirdUnit.getUnitRatio());
                costPriceFourthUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(v, MoneyDecimalDigits), MoneyDecimalDigits));
            }
            // Marks the propagated PF edit for onFocusChange.
            costUpdated = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
            if (StringUtil.isStringEmpty(basePriceFifth.getText()) &&
                    (secondUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal.getText())) &&
                    (thirdUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceFourthUnit.getText()))) {
                // Same unlock rule as baseWatcher: every PF field of an existing unit must be
                // empty.
                costLocked  = false;
                costUpdated = false;
            }
        }
    };

    /**
     * 辅单位2成本价变化 → 联动主单位、辅单位1、三级单位
     */
    private TextWatcher tertiaryBaseWatcher = new TextWatcher() {
        // viceUnit2 PF price (basePriceTotal): divides by viceUnit2's ratio into basePriceFifth,
        // then multiplies into secondUnit and thirdUnit. Example: 24 at ratio 6 gives 4, then 48
        // into costPriceSecondUnit and 96 into costPriceFourthUnit.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!costEditing[2] || costLocked) return;
            double inputVal = StringUtil.strToDouble(s.toString());
            double baseValue = StringUtil.div(inputVal, viceUnit2.getUnitRatio());
            basePriceFifth.setText(StringUtil.doubleToStr(baseValue, MoneyDecimalDigits));
            if (!secondUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, secondUnit.getUnitRatio());
                // These targets are formatted with doubleToString before parseMoneyEdit rounds
                // them, rather than with doubleToStr and the digit count.
                costPriceSecondUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(v), MoneyDecimalDigits));
            }
            if (!thirdUnit.isEmpty()) {
                double v = StringUtil.mul(baseValue, thirdUnit.getUnitRatio());
                costPriceFourthUnit.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToString(v), MoneyDecimalDigits));
            }
            // Marks the propagated PF edit for onFocusChange.
            costUpdated = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                refreshPriceState();
            }
            if (StringUtil.isStringEmpty(basePriceFifth.getText()) &&
                    (secondUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal.getText())) &&
                    (thirdUnit.isEmpty()  || StringUtil.isStringEmpty(costPriceFourthUnit.getText()))) {
                // Unlocks the PF group once every PF field of an existing unit is empty.
                costLocked  = false;
                costUpdated = false;
            }
        }
    };


	
	/**
	 * Alias of basePriceSeventh, assigned in initMainUnitViews; the CK watchers read and write the
	 * main CK price through this name.
	 */
	private EditView priceMainUnit;
	
	
	

	/**
	 * Watcher for the cost field of index 3 (thirdUnit). It derives basePriceFifth as the
	 * per-main-unit cost, then costPriceSecondUnit and basePriceTotal from it.
	 */
	private TextWatcher costFourthUnitWatcher = new TextWatcher() {
		// Gated on focus of costPriceFourthUnit and on costLocked. Example: 96 at ratio 24 gives 4
		// in basePriceFifth, then 48 into costPriceSecondUnit at ratio 12 and 24 into
		// basePriceTotal at ratio 6.
		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (costEditing[3] && !costLocked) {
				double caseUnitPrice = StringUtil.strToDouble(cs.toString());
				double baseUnitPrice = StringUtil.div(caseUnitPrice,
						thirdUnit.getUnitRatio());
				basePriceFifth.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double boxUnitPrice = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					costPriceSecondUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(boxUnitPrice,
									MoneyDecimalDigits), MoneyDecimalDigits));
				}
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice,
							viceUnit2.getUnitRatio());
					basePriceTotal.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(ty, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				// Marks the propagated PF edit for onFocusChange.
				costUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				// The PF and CK watchers call recalcPrices when every checked field is empty or
				// focused.
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(basePriceFifth.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(basePriceSeventh
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil.isStringEmpty(costPriceFourthUnit
							.getText()))) {
				// Resets the PF lock pair once the fields tested in this condition are all empty.
				costLocked = false;
				costUpdated = false;
			}
		}
	};
	/**
	 * Main CK price (basePriceSeventh): acts only with focus (extraFieldFlags slot 0) and
	 * editingFlag off; in multi-unit mode the value is multiplied into each existing unit's CK
	 * field. Example: 3 writes 36 into priceSecondUnit at ratio 12, 18 into viceUnit2BuyPrice at
	 * ratio 6 and 72 into priceEditTertiary at ratio 24.
	 */
	private TextWatcher priceWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[0] && !editingFlag) {
				if (autoConvertEnabled) {
					double tx = StringUtil.strToDouble(cs.toString());
					if (!secondUnit.isEmpty()) {
						double bx = StringUtil.mul(tx,
								secondUnit.getUnitRatio());
						priceSecondUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(bx,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
					if (!viceUnit2.isEmpty()) {
						double ty = StringUtil.mul(tx,
								viceUnit2.getUnitRatio());
						viceUnit2BuyPrice.setText(StringUtil.parseMoneyEdit(
								StringUtil.doubleToStr(ty, MoneyDecimalDigits),
								MoneyDecimalDigits));
					}
					if (!thirdUnit.isEmpty()) {
						double sx = StringUtil.mul(tx,
								thirdUnit.getUnitRatio());
						priceEditTertiary.setText(StringUtil.parseMoneyEdit(
								StringUtil.doubleToStr(sx, MoneyDecimalDigits),
								MoneyDecimalDigits));
					}
				}
				// Records that a CK edit propagated; set even when nothing was converted in
				// single-unit mode.
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Completion hook, then the CK reset check.
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				// Once every CK field of an existing unit is empty, editingFlag is cleared, which
				// re-enables the CK watchers after checkPriceData had blocked them.
				mainUnitWatching = false;
				editingFlag = false;
			}
		}
	};
	/**
	 * Second unit CK price (priceSecondUnit): divides by secondUnit's ratio into priceMainUnit,
	 * then multiplies into viceUnit2 and thirdUnit. Example: 36 at ratio 12 gives 3, then 18 and
	 * 72.
	 */
	private TextWatcher priceSecondUnitWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[1] && !editingFlag) {
				double bx = StringUtil.strToDouble(cs.toString());
				double baseUnitPrice = StringUtil.div(bx,
						secondUnit.getUnitRatio());
				// The main CK target gets doubleToStr output without parseMoneyEdit; priceWatcher
				// ignores it because extraFieldFlags slot 0 is false while this field holds focus.
				priceMainUnit.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice, viceUnit2.getUnitRatio());
					viceUnit2BuyPrice.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(ty, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice, thirdUnit.getUnitRatio());
					priceEditTertiary.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(sx, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				// Records the propagated CK edit.
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				// Same CK reset as priceWatcher, so clearing every CK field re-enables the group.
				editingFlag = false;
			}
		}
	};
	/**
	 * viceUnit2 CK price (viceUnit2BuyPrice): divides by viceUnit2's ratio into priceMainUnit,
	 * then multiplies into secondUnit and thirdUnit. Example: 18 at ratio 6 gives 3, then 36 and
	 * 72.
	 */
	private TextWatcher priceThirdUnitWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[2] && !editingFlag) {
				double ty = StringUtil.strToDouble(cs.toString());
				double baseUnitPrice = StringUtil.div(ty,
						viceUnit2.getUnitRatio());
				priceMainUnit.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double bx = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					// Targets here go through doubleToString before parseMoneyEdit applies the
					// digit count.
					priceSecondUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(bx), MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice, thirdUnit.getUnitRatio());
					priceEditTertiary.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(sx), MoneyDecimalDigits));
				}
				// Records the propagated CK edit.
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				// Clears the CK block once every CK field of an existing unit is empty.
				editingFlag = false;
			}

		}
	};
	/**
	 * thirdUnit CK price (priceEditTertiary): divides by thirdUnit's ratio into priceMainUnit,
	 * then multiplies into secondUnit and viceUnit2. Example: 72 at ratio 24 gives 3, then 36 and
	 * 18.
	 */
	private TextWatcher priceFourthUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[3] && !editingFlag) {
				double sx = StringUtil.strToDouble(cs.toString());
				double baseUnitPrice = StringUtil.div(sx,
						thirdUnit.getUnitRatio());
				priceMainUnit.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double bx = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					priceSecondUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(bx), MoneyDecimalDigits));
				}
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice, viceUnit2.getUnitRatio());
					viceUnit2BuyPrice.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(ty), MoneyDecimalDigits));
				}
				// Records the propagated CK edit.
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				// Clears the CK block once every CK field of an existing unit is empty.
				editingFlag = false;
			}

		}
	};
	/**
	 * Main ZD price (alternatePrice): acts only with focus (alternateEditing slot 0) and
	 * alternateLocked off; in multi-unit mode multiplies into each existing unit's ZD field.
	 * Example: 2 gives 24, 12 and 48 at ratios 12, 6 and 24.
	 */
	private TextWatcher alternatePriceWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (alternateEditing[0] && !alternateLocked) {
				if (autoConvertEnabled) {
					double tx = StringUtil.strToDouble(s.toString());
					if (!secondUnit.isEmpty()) {
						double bx = StringUtil.mul(tx,
								secondUnit.getUnitRatio());
						alternatePriceSecondUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(bx,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
					if (!viceUnit2.isEmpty()) {
						double ty = StringUtil.mul(tx,
								viceUnit2.getUnitRatio());
						alternatePriceThirdUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(ty,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
					if (!thirdUnit.isEmpty()) {
						double sx = StringUtil.mul(tx,
								thirdUnit.getUnitRatio());
						alternatePriceFourthUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(sx,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
				}
				// Marks the propagated ZD edit; onFocusChange turns it into alternateLocked.
				alternateUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(alternatePrice.getText())
					&& (secondUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceSecondUnit.getText()))
					&& (viceUnit2.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceThirdUnit.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceFourthUnit.getText()))) {
				// Unlocks the ZD group once every ZD field of an existing unit is empty; absent
				// units count as empty.
				alternateLocked = false;
				alternateUpdated = false;
			}
		}
	};
	/**
	 * Second unit ZD price: divides by secondUnit's ratio into alternatePrice, then multiplies
	 * into viceUnit2 and thirdUnit. Example: 24 at ratio 12 gives 2, then 12 and 48.
	 */
	private TextWatcher alternatePriceSecondUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (alternateEditing[1] && !alternateLocked) {
				double bx = StringUtil.strToDouble(s.toString());
				double baseUnitPrice = StringUtil.div(bx,
						secondUnit.getUnitRatio());
				// The main ZD target receives doubleToStr output directly; alternatePriceWatcher
				// does not react because its focus slot is false.
				alternatePrice.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice,
							viceUnit2.getUnitRatio());
					alternatePriceThirdUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(ty, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice,
							thirdUnit.getUnitRatio());
					alternatePriceFourthUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(sx, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				// Marks the propagated ZD edit.
				alternateUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(alternatePrice.getText())
					&& (secondUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceSecondUnit.getText()))
					&& (viceUnit2.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceThirdUnit.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceFourthUnit.getText()))) {
				alternateLocked = false;
				// Same ZD unlock rule as alternatePriceWatcher.
				alternateUpdated = false;
			}
		}
	};
	/**
	 * viceUnit2 ZD price (alternatePriceThirdUnit): divides by viceUnit2's ratio into
	 * alternatePrice, then multiplies into secondUnit and thirdUnit. Example: 12 at ratio 6 gives
	 * 2, then 24 and 48.
	 */
	private TextWatcher alternatePriceThirdUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (alternateEditing[2] && !alternateLocked) {
				double ty = StringUtil.strToDouble(s.toString());
				double baseUnitPrice = StringUtil.div(ty,
						viceUnit2.getUnitRatio());
				alternatePrice.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double bx = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					alternatePriceSecondUnit.setText(StringUtil
							.parseMoneyEdit(
									StringUtil.doubleToStr(bx,
											MoneyDecimalDigits),
									MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice,
							thirdUnit.getUnitRatio());
					alternatePriceFourthUnit.setText(StringUtil
							.parseMoneyEdit(
									StringUtil.doubleToStr(sx,
											MoneyDecimalDigits),
									MoneyDecimalDigits));
				}
				// Marks the propagated ZD edit.
				alternateUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(alternatePrice.getText())
					&& (secondUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceSecondUnit.getText()))
					&& (viceUnit2.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceThirdUnit.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceFourthUnit.getText()))) {
				alternateLocked = false;
				// Same ZD unlock rule.
				alternateUpdated = false;
			}
		}
	};	













    /**
     * thirdUnit ZD price (alternatePriceFourthUnit); the do-nothing before hook comes first here.
     */
    private TextWatcher alternatePriceFourthUnitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Gated on alternateEditing slot 3 and alternateLocked. Example: 48 at ratio 24 gives
            // 2 in alternatePrice, then 24 for secondUnit and 12 for viceUnit2.
            if (alternateEditing[3] && !alternateLocked) {
                double fourth = StringUtil.strToDouble(s.toString());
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
                // Marks the propagated ZD edit.
                alternateUpdated = true;
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (isPriceInputComplete()) {
                // On completion this watcher clears every lock and change flag at once through
                // resetFlags instead of a refresh call.
                resetFlags();
            }
            if (StringUtil.isStringEmpty(alternatePrice.getText()) && (secondUnit.isEmpty() || StringUtil.isStringEmpty(alternatePriceSecondUnit.getText())) &&
                    (viceUnit2.isEmpty() || StringUtil.isStringEmpty(alternatePriceThirdUnit.getText())) && (thirdUnit.isEmpty() || StringUtil.isStringEmpty(alternatePriceFourthUnit.getText()))) {
                // The chained assignment clears both ZD flags in one statement.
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
        // Edit-mode launch from a fragment: LaunchType 0, the multi-unit switch and the four
        // entities go in as extras under the keys readIntentExtras reads back; the result returns
        // to the fragment with requestCode.
        Intent intent = new Intent(frangment.getActivity(), OrderProductPriceActivity.class);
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
        // Same edit-mode extras, started for a result from an activity.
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
        // Detail mode (LaunchType 1) opens read-only and is started without a result, since the
        // save button is only added in edit mode.
        Intent intent = new Intent(activity, OrderProductPriceActivity.class);
        intent.putExtra("LaunchType",1);
        intent.putExtra("IsMultiUnit", autoConvert);
        intent.putExtra("MainUnit", mainUnit);
        intent.putExtra("ViceUnit1", secondUnit);
        intent.putExtra("ViceUnit2", viceUnit2);
        intent.putExtra("ViceUnit3", thirdUnit);
        activity.startActivity(intent);
    }
    /**
     * Clears every lock and change marker of all four groups, including allPricesCleared; the
     * per-field focus arrays and pendingRefresh keep their values.
     */
    private void resetFlags(){
        baseInputActive = inputChanged = allPricesCleared = alternateLocked =
                editingFlag = costLocked = alternateUpdated = costUpdated =
                        mainUnitWatching = false;
    }

    /**
     * initData must run before initViews: the view setup reads the launch mode, unit entities,
     * rank toggle and formatted rates that initData fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_product_price);
        initData();
        initViews();
    }

    private void initData(){
        // readIntentExtras runs first because checkPriceData reads autoConvertEnabled and the unit
        // entities it sets.
        readIntentExtras(); //主单位/副单位实体的意图传值
        checkPriceData(); //各单位批发价是否有录入
        hasClientRankRates = UserLoginInfo.getInstances().getIsOpenCustomLevel(); // 获取 开启客商等级配置 开关
        // The pattern keeps at most two decimals and drops trailing zeros: 90.0 formats as "90"
        // and 87.5 as "87.5"; these strings only feed the field hints.
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        clientRankRates = new String[3];  //创建长度为3 的String 数组
        ratioValues = new double[3];   //创建长度为3 的double 数组
        // Reads three entries from getClientPFRates, one per rank, so it expects at least three
        // rates.
        ratioValues[0] = UserLoginInfo.getInstances().getClientPFRates()[0]; // 获取 一 二 三的 客商等级的百分比
        ratioValues[1] = UserLoginInfo.getInstances().getClientPFRates()[1];
        ratioValues[2] = UserLoginInfo.getInstances().getClientPFRates()[2];
        clientRankRates[0] = decimalFormat.format(ratioValues[0]); // 格式化-最多保留两位小数
        clientRankRates[1] = decimalFormat.format(ratioValues[1]); // 格式化-最多保留两位小数
        clientRankRates[2] = decimalFormat.format(ratioValues[2]); // 格式化-最多保留两位小数
        // Example: 87.5 becomes 0.875, which distributePriceByUnit multiplies with a retail price,
        // so retail 100 gives 87.5.
        ratioValues[0] = StringUtil.div(ratioValues[0], 100.0); // 百分比转为小数
        ratioValues[1] = StringUtil.div(ratioValues[1], 100.0); // 百分比转为小数
        ratioValues[2] = StringUtil.div(ratioValues[2], 100.0); // 百分比转为小数
    }

    /**
     * 四种金额类型的录入
     * 屏幕数据初始默认状态的处理
     */
    private void checkPriceData(){
        // A non-zero stored PF or rank price on the main unit means the product already has
        // prices, so all four linkage locks start on and typed edits stay local until a group is
        // cleared. A stored "0" counts as unset.
        if (StringUtil.strToDouble(mainUnit.getPFPrice()) != 0 || StringUtil.strToDouble(mainUnit.getPFPrice1()) != 0
                || StringUtil.strToDouble(mainUnit.getPFPrice2()) != 0 || StringUtil.strToDouble(mainUnit.getPFPrice3()) != 0) {
            baseInputActive = editingFlag = alternateLocked = costLocked = true;
        }
        // In multi-unit mode the same test runs on the extra units; viceUnit2 and thirdUnit are
        // tested only when not empty.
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
        // LaunchType defaults to 0 (edit) and IsMultiUnit to false when the extras are missing.
        focusedIndex=getIntent().getIntExtra("LaunchType", 0);
        autoConvertEnabled = getIntent().getBooleanExtra("IsMultiUnit", false);//是否多单位--开关
        mainUnit = (UnitEntity) getIntent().getSerializableExtra("MainUnit");// 主单位
        // Extra units are taken from the intent only in multi-unit mode; otherwise they keep the
        // fresh entities from their field initializers.
        if (autoConvertEnabled) {
            secondUnit = (UnitEntity) getIntent().getSerializableExtra("ViceUnit1");// 副单位 1
            viceUnit2 = (UnitEntity) getIntent().getSerializableExtra("ViceUnit2");
            thirdUnit = (UnitEntity) getIntent().getSerializableExtra("ViceUnit3");
            // The unitEntity aliases point at the same objects, so onFocusChange, the hasUnfilled
            // checks and the save helpers see the loaded units; their initializers run at
            // construction, before onCreate, so this assignment is not overwritten.
            unitEntityOne = secondUnit;
            unitEntityTwo = viceUnit2;
            baseUnitEntity = thirdUnit;
        }
    }

    /**
     * Title bar first, then the main section, then the extra-unit sections, which need mainUnit's
     * name for their labels.
     */
    private void initViews(){
        initTitleBar();
        initMainUnitViews();
        initViceUnitViews();
        // Product type 1 hides the client price tip; type 0 is also the type whose save writes
        // into the shared unit JSON array.
        if (BusiUtil.getProductType() == 1) {
            findViewById(R.id.ll_client_price_tip).setVisibility(View.GONE);
        }
    }

    private void initTitleBar(){
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("价格管理");
        // Only edit mode gets the save button, which calls onSaveClicked and then saveAndFinish.
        if (focusedIndex == 0) {
            titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
                    v -> onSaveClicked(v), "保存");
        }
        // The tip header toggles the explanation area through onClick.
        findViewById(R.id.ll_tip_btn).setOnClickListener(this);
    }

    /**
     *  保存
     */
    private void onSaveClicked(View view){
        // The clicked view is not used; saving always goes through validation first.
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
        // priceMainUnit and basePriceSeventh now refer to the same field.
        priceMainUnit = basePriceSeventh;
        // Each setPerm(false) follows its own permission: PF, retail, ZD and CK each have one, and
        // a single rank-price permission covers all three rank fields.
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
        // The main section hides its rank fields on hasClientRankRates alone; the extra sections
        // additionally test isOpenClientRankPrice.
        if (!hasClientRankRates) {
            basePrice2.setVisibility(View.GONE);//取消 售价1 2 3的显示
            basePrice3.setVisibility(View.GONE);
            basePrice4.setVisibility(View.GONE);
        } else {
            // With a first rate of 90 the hint reads 零售价x90%, showing the percentage the retail
            // price is multiplied by.
            basePrice2.setHint("零售价x" + clientRankRates[0] + "%");
            basePrice3.setHint("零售价x" + clientRankRates[1] + "%");
            basePrice4.setHint("零售价x" + clientRankRates[2] + "%");
        }
        // Edit mode fills the raw stored strings before the watchers are attached, so these
        // initial setText calls start no conversion.
        if (focusedIndex == 0) {// 新增 编辑
            basePrice1.setText(mainUnit.getLSPrice());
            basePrice2.setText(mainUnit.getPFPrice1());
            basePrice3.setText(mainUnit.getPFPrice2());
            basePrice4.setText(mainUnit.getPFPrice3());
            basePriceFifth.setText(mainUnit.getPFPrice());
            alternatePrice.setText(mainUnit.getZDPrice());
            basePriceSeventh.setText(mainUnit.getCKPrice());//参考进价
            // Watchers and focus listeners are attached only when ranks or multiple units are on;
            // otherwise nothing needs linking and the flags keep their initial values.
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
            // Detail mode makes each field read-only and shows values formatted by parseMoneyView
            // with MoneyDecimalDigits; no watchers are attached.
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
        // Extra sections are built only in multi-unit mode; outside it their fields are never
        // looked up and stay null.
        if (autoConvertEnabled){
            initViceUnit1Views();
            initViceUnit2Views();
            initViceUnit3Views();
        }
    }

    private void initViceUnit1Views(){
        // All seven fields are looked up even for an empty unit, so later code can compare against
        // them; the section itself stays hidden.
        secondUnitPrice1 = (EditView) findViewById(R.id.ev_vice_unit1_ls);
        secondUnitPrice2 = (EditView) findViewById(R.id.ev_vice_unit1_pf1);
        secondUnitPrice3 = (EditView) findViewById(R.id.ev_vice_unit1_pf2);
        secondUnitPrice4 = (EditView) findViewById(R.id.ev_vice_unit1_pf3);
        costPriceSecondUnit = (EditView) findViewById(R.id.ev_vice_unit1_pf);
        alternatePriceSecondUnit = (EditView) findViewById(R.id.ev_vice_unit1_zd);
        priceSecondUnit = (EditView) findViewById(R.id.ev_vice_unit1_ck);

        // Example label: a unit named box with ratio 12 over main unit pc reads box(=12pc), the
        // digits depending on formatCount and the count decimal setting.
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
                secondUnitPrice3.setHint("零售价x" + clientRankRates[1] + "%");
                secondUnitPrice4.setHint("零售价x" + clientRankRates[2] + "%");
            }

            // The section becomes visible only for a non-empty unit.
            findViewById(R.id.ll_vice_unit_1).setVisibility(View.VISIBLE);

            // Rank fields are hidden when either the rank toggle read in initData or
            // isOpenClientRankPrice is off.
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                secondUnitPrice2.setVisibility(View.GONE);
                secondUnitPrice3.setVisibility(View.GONE);
                secondUnitPrice4.setVisibility(View.GONE);
            }

            // Values are filled before the watchers are attached, so the initial text starts no
            // conversion.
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
                // The PF field gets secondaryBaseWatcher and each of the other fields its own
                // watcher and the shared focus listener.
                costPriceSecondUnit.addTextChangedListener(secondaryBaseWatcher); //基础售价
                alternatePriceSecondUnit.setOnFocusChangeListener(this);
                alternatePriceSecondUnit.addTextChangedListener(alternatePriceSecondUnitWatcher);
                priceSecondUnit.setOnFocusChangeListener(this);
                priceSecondUnit.addTextChangedListener(priceSecondUnitWatcher);
            }else if(focusedIndex == 1){ //详情
                // Read-only display of the second unit's stored prices, formatted with
                // MoneyDecimalDigits.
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
     * Same structure as initViceUnit1Views for viceUnit2, whose PF field is basePriceTotal and CK
     * field viceUnit2BuyPrice.
     */
    private void initViceUnit2Views(){
        primaryUnitPrice1 = (EditView) findViewById(R.id.ev_vice_unit2_ls);
        primaryUnitPrice2 = (EditView) findViewById(R.id.ev_vice_unit2_pf1);
        primaryUnitPrice3 = (EditView) findViewById(R.id.ev_vice_unit2_pf2);
        primaryUnitPrice4 = (EditView) findViewById(R.id.ev_vice_unit2_pf3);
        basePriceTotal = (EditView) findViewById(R.id.ev_vice_unit2_pf);
        alternatePriceThirdUnit = (EditView) findViewById(R.id.ev_vice_unit2_zd);
        viceUnit2BuyPrice = (EditView) findViewById(R.id.ev_vice_unit2_ck);
        // Nothing below runs for an empty viceUnit2, so its fields stay without text, listeners or
        // visibility.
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
            // Fills the stored values, then attaches the primaryPrice watchers and the PF, ZD and
            // CK watchers.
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
                // tertiaryBaseWatcher listens on basePriceTotal, the viceUnit2 PF field.
                basePriceTotal.addTextChangedListener(tertiaryBaseWatcher);
                alternatePriceThirdUnit.setOnFocusChangeListener(this);
                alternatePriceThirdUnit.addTextChangedListener(alternatePriceThirdUnitWatcher);
                viceUnit2BuyPrice.setOnFocusChangeListener(this);
                viceUnit2BuyPrice.addTextChangedListener(priceThirdUnitWatcher);

            }else if(focusedIndex == 1){ //详情
                // Read-only display of viceUnit2's stored prices.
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



    //基本单位价格
    //辅助单位价格
    //辅助单位2价格
    //辅助单位3价格

    //0：可编辑并监听；1：只读显示

    private void initViceUnit3Views() {
        // Same structure for thirdUnit, using the generic findViewById so no casts are needed.
        thirdUnitPrice1 = findViewById(R.id.ev_vice_unit3_ls);//零售价
        thirdUnitPrice2 = findViewById(R.id.ev_vice_unit3_pf1);//等级价一
        thirdUnitPrice3 = findViewById(R.id.ev_vice_unit3_pf2);//等级价二
        thirdUnitPrice4 = findViewById(R.id.ev_vice_unit3_pf3);//等级价三
        costPriceFourthUnit = findViewById(R.id.ev_vice_unit3_pf);//批发价
        alternatePriceFourthUnit = findViewById(R.id.ev_vice_unit3_zd);//最低售价
        priceEditTertiary = findViewById(R.id.ev_vice_unit3_ck);//参考进货价
        // Nothing below runs for an empty thirdUnit.
        if (!thirdUnit.isEmpty()) {
            ((TextView) findViewById(R.id.tv_vice_unit_3_name)).setText(thirdUnit.getUnitName() + "(=" + StringUtil.formatCount(thirdUnit.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()) + mainUnit.getUnitName() + ")");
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
            if (!UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                thirdUnitPrice2.setVisibility(View.GONE);
                thirdUnitPrice3.setVisibility(View.GONE);
                thirdUnitPrice4.setVisibility(View.GONE);
            }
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
                // The three rank fields use quantityWatcherOne, Two and Three, which convert by
                // thirdUnit's ratio.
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
        // Nothing is returned and the screen stays open when any field fails validation.
        if (validatePrices()) {
            Intent intent = buildResultIntent();
            // The built intent is handed back with RESULT_CANCELED as the result code before
            // finishing.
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
            // Main unit first, then each non-empty extra unit; the first failure stops the whole
            // check.
            return false;
        }

        // Extra units are checked only in multi-unit mode, because their fields exist only then.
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
        // Empty fields pass; a non-empty one must satisfy isInputNumberAllowZero, otherwise an
        // alert shows that field's escaped message and validation stops.
        String value = basePrice1.getText();
        if (StringUtil.isStringNotEmpty(value) && !StringUtil.isInputNumberAllowZero(value)) {
            alert("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u96f6\u552e\u4ef7\uff0c\u59822.00\u62162\uff0c\u5fc5\u987b\u5c0f\u4e8e10\u4ebf\uff08\u4e0d\u542b\uff09;");
            return false;
        }

        // Checks run in a fixed order: retail, ranks 1 to 3, PF, ZD, CK, so the alert names the
        // first invalid field in that order.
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
        // Same rule and order for the second unit's fields.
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
        // Same rule and order for viceUnit2's fields.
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
        // Same rule and order for thirdUnit's fields.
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
        // Starts empty; for product type 0 the main prices go into the shared array rather than
        // this intent.
        Intent intent = new Intent();

        // 处理基本单位价格
        putMainUnitPrices(intent);

        // Extra units are written only in multi-unit mode, where the aliases used by the viceUnit2
        // and thirdUnit helpers have been assigned.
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
        // Product type 0 writes into the object at index 0 of
        // MerchandiseSaveActivity.unitJSONArray in place; other types copy the text into mainUnit
        // and return it under MainUnit.
        if (BusiUtil.getProductType() == 0) {
            try {
                JSONObject destPrice = new JSONObject();
                // getJSONObject(0) supplies the shared object, and the writes below change it for
                // every holder of that array; a JSONException from it is caught below and the main
                // prices are not stored.
                if (MerchandiseSaveActivity.unitJSONArray.getJSONObject(0) != null) {
                    destPrice = MerchandiseSaveActivity.unitJSONArray.getJSONObject(0);
                }

                // Rank prices are stored under both the ClientPFPrice and PFPrice keys with
                // identical values.
                destPrice.put("SalePrice", basePrice1.getText()); // 零售价
                destPrice.put("BuyPrice", basePriceSeventh.getText()); // 进货价
                destPrice.put("PFPrice", basePriceFifth.getText()); // 批发价
                destPrice.put("LowerPrice", alternatePrice.getText()); // 最低售价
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
            // Field text is copied as typed, including empty strings.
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
        // Index 1 of the shared array holds the second unit; ViceUnit1 is put into the intent in
        // every case, unchanged when the JSON branch ran or the unit is empty.
        if (!secondUnit.isEmpty()) {
            if (BusiUtil.getProductType() == 0) {
                try {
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
        intent.putExtra("ViceUnit1", secondUnit);
    }



	
	
	
	

	/**
	 * Aliases of secondUnit, viceUnit2 and thirdUnit, assigned in readIntentExtras in multi-unit
	 * mode; until then they are separate fresh entities.
	 */
	private UnitEntity unitEntityOne = new UnitEntity();
	private UnitEntity unitEntityTwo  = new UnitEntity();
	private UnitEntity baseUnitEntity = new UnitEntity();
	




	/**
	 * Drives the tip toggle in onClick; the area starts collapsed.
	 */
	private boolean tipExpanded = false; //价格说明区域是否展开

	/**
	 * viceUnit2's prices go to index 2 of the shared array for product type 0, otherwise into
	 * unitEntityTwo; ViceUnit2 is put into the intent either way.
	 */
	private void putViceUnit2Prices(Intent cc) {
		if(!unitEntityTwo.isEmpty()){
			if(BusiUtil.getProductType() == 0){
				try {
					JSONObject vic2 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(2);
					vic2.put("SalePrice",primaryUnitPrice1.getText());
					vic2.put("BuyPrice",viceUnit2BuyPrice.getText());
					vic2.put("PFPrice",basePriceTotal.getText());
					vic2.put("LowerPrice", alternatePriceThirdUnit.getText());
					vic2.put("PFPrice1",primaryUnitPrice2.getText());
					vic2.put("PFPrice2",primaryUnitPrice3.getText());
					vic2.put("PFPrice3",primaryUnitPrice4.getText());
					vic2.put("ClientPFPrice1",primaryUnitPrice2.getText());
					vic2.put("ClientPFPrice2",primaryUnitPrice3.getText());
					vic2.put("ClientPFPrice3",primaryUnitPrice4.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}else{
				unitEntityTwo.setPFPrice(basePriceTotal.getText());
				unitEntityTwo.setPFPrice1(primaryUnitPrice2.getText());
				unitEntityTwo.setPFPrice2(primaryUnitPrice3.getText());
				unitEntityTwo.setPFPrice3(primaryUnitPrice4.getText());
				unitEntityTwo.setLSPrice(primaryUnitPrice1.getText());
				unitEntityTwo.setZDPrice(alternatePriceThirdUnit.getText());
				unitEntityTwo.setCKPrice(viceUnit2BuyPrice.getText());
			}
		}
		cc.putExtra("ViceUnit2",unitEntityTwo);
	}
	
	/**
	 * thirdUnit's prices go to index 3 of the shared array for product type 0, otherwise into
	 * baseUnitEntity, which is returned under ViceUnit3.
	 */
	private void putViceUnit3Prices(Intent cc){
		if(!baseUnitEntity.isEmpty()){
			if(BusiUtil.getProductType() == 0){
				try {
					JSONObject vic3 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(3);
					vic3.put("SalePrice",thirdUnitPrice1.getText());
					vic3.put("BuyPrice",priceEditTertiary.getText());
					vic3.put("PFPrice",costPriceFourthUnit.getText());
					vic3.put("LowerPrice", alternatePriceFourthUnit.getText());
					vic3.put("ClientPFPrice1",thirdUnitPrice2.getText());
					vic3.put("ClientPFPrice2",thirdUnitPrice3.getText());
					vic3.put("ClientPFPrice3",thirdUnitPrice4.getText());
					vic3.put("PFPrice1",thirdUnitPrice2.getText());
					vic3.put("PFPrice2",thirdUnitPrice3.getText());
					vic3.put("PFPrice3",thirdUnitPrice4.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				baseUnitEntity.setPFPrice(costPriceFourthUnit.getText());
				baseUnitEntity.setPFPrice1(thirdUnitPrice2.getText());
				baseUnitEntity.setPFPrice2(thirdUnitPrice3.getText());
				baseUnitEntity.setPFPrice3(thirdUnitPrice4.getText());
				baseUnitEntity.setLSPrice(thirdUnitPrice1.getText());
				baseUnitEntity.setZDPrice(alternatePriceFourthUnit.getText());
				baseUnitEntity.setCKPrice(priceEditTertiary.getText());
			}

		}
		cc.putExtra("ViceUnit3",baseUnitEntity);
	}



	@Override
	@Instrumented
	public void onFocusChange(View v, boolean hasFocus) {
		// GrowingIO instrumentation receives the event before the app logic.
		VdsAgent.onFocusChange(this, v, hasFocus);

		// Focus loss on any field after a propagated retail or rank edit locks that group, so the
		// lock engages as soon as the user leaves the field they typed in.
		if (!hasFocus && inputChanged) {
			this.baseInputActive = true;
		}
		// Same conversion for the PF group: a propagated PF edit becomes costLocked on focus loss.
		if(!hasFocus && costUpdated){
			this.costLocked = true;
		}

		// Same conversion for the ZD group.
		if(!hasFocus && alternateUpdated){
			this.alternateLocked = true;
		}

		// Only marks pendingRefresh; editingFlag itself is cleared by the CK watchers when their
		// fields are empty.
		if(!hasFocus && editingFlag){
			this.pendingRefresh = true;
		}

		// Fields are matched by their getEtInput() view, the one reporting focus here, and the
		// matching flag then mirrors hasFocus.
		if(v.equals(basePrice1.getEtInput())){
			fieldEnabledFlags[0] = hasFocus;
		}else if(v == basePrice2.getEtInput()){
			fieldEnabledFlags[1] = hasFocus;
		}else if(v == basePrice3.getEtInput()){
			fieldEnabledFlags[2] = hasFocus;
		}else if(v == basePrice4.getEtInput()){
			fieldEnabledFlags[3] = hasFocus;
		}else if(v == basePriceFifth.getEtInput()){
			costEditing[0] = hasFocus;
		}else if(v == alternatePrice.getEtInput()){
			alternateEditing[0] = hasFocus;
		}else if(v == basePriceSeventh.getEtInput()){
			extraFieldFlags[0] = hasFocus;
		}


		// Extra-unit fields are compared only in multi-unit mode and for non-empty units, since
		// only those have this listener registered.
		if(autoConvertEnabled){
			if(!unitEntityOne.isEmpty()){
				if(v == secondUnitPrice1.getEtInput()){
					fieldEdited[0] = hasFocus;
				}else if(v == secondUnitPrice2.getEtInput()){
					fieldEdited[1] = hasFocus;
				}else if(v == secondUnitPrice3.getEtInput()){
					fieldEdited[2] = hasFocus;
				}else if(v == secondUnitPrice4.getEtInput()){
					fieldEdited[3] = hasFocus;
				}else if(v == costPriceSecondUnit.getEtInput()){
					costEditing[1] = hasFocus;
				}else if(v == alternatePriceSecondUnit.getEtInput()){
					alternateEditing[1] = hasFocus;
				}else if(v == priceSecondUnit.getEtInput()){
					extraFieldFlags[1] = hasFocus;
				}
			}

			if(!unitEntityTwo.isEmpty()){

				if(v == primaryUnitPrice1.getEtInput()){//零售价
					primaryPriceEdited[0] = hasFocus;
				}else if(v == primaryUnitPrice2.getEtInput()){ //客户等级价1
					primaryPriceEdited[1] = hasFocus;
				}else if(v == primaryUnitPrice3.getEtInput()){ //客户等级价2
					primaryPriceEdited[2] =  hasFocus;
				}else if(v == primaryUnitPrice4.getEtInput()){ //客户等级价3
					primaryPriceEdited[3] = hasFocus;
				}else if(v == basePriceTotal.getEtInput()){
					costEditing[2] = hasFocus;
				}else if(v == alternatePriceThirdUnit.getEtInput()){
					alternateEditing[2] = hasFocus;
				}else if(v == viceUnit2BuyPrice.getEtInput()){
					extraFieldFlags[2] = hasFocus;

				}

			}

			if(!baseUnitEntity.isEmpty()){
				if(v == thirdUnitPrice1.getEtInput()){//零售价
					thirdPriceEdited[0] = hasFocus;
				}else if(v == thirdUnitPrice2.getEtInput()){ //客户等级价1
					thirdPriceEdited[1] = hasFocus;
				}else if(v == thirdUnitPrice3.getEtInput()){ //客户等级价2
					thirdPriceEdited[2] =  hasFocus;
				}else if(v == thirdUnitPrice4.getEtInput()){ //客户等级价3
					thirdPriceEdited[3] = hasFocus;
				}else if(v == costPriceFourthUnit.getEtInput()){
					costEditing[3] = hasFocus;
				}else if(v == alternatePriceFourthUnit.getEtInput()){
					alternateEditing[3] = hasFocus;
				}else if(v == priceEditTertiary.getEtInput()){
					extraFieldFlags[3] = hasFocus;
				}

			}
		}
	}



	/**
	 * 根据换算比率，自动换算单价
	 * 四个输入框中为空的那一个即锚点单价所在的位置
	 * @param anchorVal 锚点单价值
	 * @param anchorField 基本单位输入框
	 * @param fieldOne 第一个副单位输入框
	 * @param fieldTwo 第二个副单位输入框
	 * @param fieldThree 第三个副单位输入框
	 */

	private void distributePriceByUnit(String anchorVal,EditView anchorField,EditView fieldOne,EditView fieldTwo,EditView fieldThree){
		// Spreads one price over a unit's retail and three rank fields; the null argument marks
		// the source. Null anchorField: the value is retail and each rank is retail times its
		// rate. Otherwise anchorField is the retail field and the null rank slot is the source,
		// giving retail = value / that rank's rate and the other ranks retail times their rates.
		if(anchorField == null){
			// Example: retail 100 at rates 0.9, 0.8 and 0.7 yields 90, 80 and 70; the value is
			// first normalized through parseMoneyEdit.
			double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
			double tmp1 = StringUtil.mul(baseVal, ratioValues[0]);
			double tmp2 = StringUtil.mul(baseVal, ratioValues[1]);
			double tmp3 = StringUtil.mul(baseVal, ratioValues[2]);

			// Without the rank-price permission the three rank fields are cleared rather than left
			// stale.
			if(StringUtil.isStringNotEmpty(StringUtil.doubleToStr(tmp1,MoneyDecimalDigits)) && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
				fieldOne.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(tmp1,MoneyDecimalDigits), MoneyDecimalDigits));
			}else{
				fieldOne.setText("");
			}
			if(StringUtil.isStringNotEmpty(StringUtil.doubleToString(tmp2)) && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
				fieldTwo.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(tmp2,MoneyDecimalDigits), MoneyDecimalDigits));
			}else{
				fieldTwo.setText("");
			}
			if(StringUtil.isStringNotEmpty(StringUtil.doubleToString(tmp3)) && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
				fieldThree.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(tmp3,MoneyDecimalDigits), MoneyDecimalDigits));
			}else{
				fieldThree.setText("");
			}
		}else{
			if(fieldOne == null){
				double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
				// Example: rank 1 of 90 at 0.9 gives retail 100, then rank 2 at 0.8 is 80 and rank
				// 3 at 0.7 is 70.
				double tmp1 = StringUtil.div(baseVal, ratioValues[0]);
				double tmp2 = StringUtil.mul(tmp1,ratioValues[1]);
				double tmp3 = StringUtil.mul(tmp1,ratioValues[2]);

				// Retail is written only with the retail permission, and ranks only with the rank
				// permission; without a permission the field keeps its text.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					anchorField.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp1))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp1),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}

				if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
					fieldTwo.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp2))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp2),MoneyDecimalDigits), MoneyDecimalDigits):"");
					fieldThree.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp3))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp3),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}
			}else if(fieldTwo == null){
				double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
				// Example: rank 2 of 80 at 0.8 gives retail 100, rank 1 at 0.9 is 90 and rank 3 at
				// 0.7 is 70.
				double tmp2 = StringUtil.div(baseVal, ratioValues[1]);
				double tmp1 = StringUtil.mul(tmp2,ratioValues[0]);
				double tmp3 = StringUtil.mul(tmp2,ratioValues[2]);

				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					anchorField.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp2))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp2),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}

				if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
					fieldOne.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp1))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp1),MoneyDecimalDigits), MoneyDecimalDigits):"");
					fieldThree.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp3))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp3),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}
			}else if(fieldThree == null){
				double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
				// Example: rank 3 of 70 at 0.7 gives retail 100, rank 1 at 0.9 is 90 and rank 2 at
				// 0.8 is 80.
				double tmp3 = StringUtil.div(baseVal, ratioValues[2]);
				double tmp1 = StringUtil.mul(tmp3,ratioValues[0]);
				double tmp2 = StringUtil.mul(tmp3,ratioValues[1]);

				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					anchorField.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp3))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp3),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}

				if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
					fieldOne.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp1))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp1),MoneyDecimalDigits), MoneyDecimalDigits):"");
					fieldTwo.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp2))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp2),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}
			}

		}
	}


	/**
	 * 判断除指定单位外的其他单位是否已填写单价
	 * @param objectIndex 单位序号，0为基本单位，1-3为各副单位
	 * @return
	 */
	private boolean hasInputInUnit(int objectIndex) {
		// Outside multi-unit mode this returns false without touching the extra-unit fields, which
		// were never looked up.
		if (autoConvertEnabled) {

			// Index 0 scans the retail and rank fields of the three extra units; each other index
			// scans those of the main unit and the remaining two extras.
			if(objectIndex == 0){
				if (StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice4.getText())) {
					return true;
				}
			}else if(objectIndex == 1){
				if(StringUtil.isStringNotEmpty(basePrice1.getText())
						|| StringUtil.isStringNotEmpty(basePrice2.getText())
						|| StringUtil.isStringNotEmpty(basePrice3.getText())
						|| StringUtil.isStringNotEmpty(basePrice4.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice4.getText())) {
					return true;
				}
			}else if(objectIndex == 2){
				if(StringUtil.isStringNotEmpty(basePrice1.getText())
						|| StringUtil.isStringNotEmpty(basePrice2.getText())
						|| StringUtil.isStringNotEmpty(basePrice3.getText())
						|| StringUtil.isStringNotEmpty(basePrice4.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice4.getText())) {
					return true;
				}
			}else if(objectIndex == 3){
				if(StringUtil.isStringNotEmpty(basePrice1.getText())
						|| StringUtil.isStringNotEmpty(basePrice2.getText())
						|| StringUtil.isStringNotEmpty(basePrice3.getText())
						|| StringUtil.isStringNotEmpty(basePrice4.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice4.getText())) {
					return true;
				}
			}
		}
		// Also reached when every scanned field is empty or the index is not 0 to 3.
		return false;
	}


	/**
	 * 判断单价设置是否结束
	 * @return
	 */

	private boolean isPriceInputComplete() {
		// True only in multi-unit mode when each of the four sections reports no non-empty,
		// unfocused price; a single-unit screen never reaches the completion hooks.
		return this.autoConvertEnabled && hasUnfilledMainPrice() && hasUnfilledSecondPrice() && hasUnfilledViceUnit2Price() && hasUnfilledViceUnit3Price();

	}

	/**
	 * 判断基本单位部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */
	private boolean hasUnfilledMainPrice(){
		// Returns false as soon as one main field is non-empty and not focused; with
		// isOpenClientRankPrice off the rank fields are ignored. Example: only basePrice1 holds
		// text and it has focus, so the result is true.
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		boolean result = true;
		if(rankItem){
			if((!StringUtil.isStringEmpty(basePriceFifth.getText()) && !basePriceFifth.hasFocus())
					|| (!StringUtil.isStringEmpty(basePrice2.getText()) && !basePrice2.hasFocus()) //基本客户等级价1
					|| (!StringUtil.isStringEmpty(basePrice3.getText()) && !basePrice3.hasFocus()) //基本客户等级价2
					|| (!StringUtil.isStringEmpty(basePrice4.getText()) && !basePrice4.hasFocus()) //基本客户等级价3
					|| (!StringUtil.isStringEmpty(basePrice1.getText()) && !basePrice1.hasFocus()) //基本零售价
					|| (!StringUtil.isStringEmpty(alternatePrice.getText()) && !alternatePrice.hasFocus())
					|| (!StringUtil.isStringEmpty(basePriceSeventh.getText()) && !basePriceSeventh.hasFocus())) {
				result = false;
			}
		}else{
			if((!StringUtil.isStringEmpty(basePriceFifth.getText()) && !basePriceFifth.hasFocus())
					|| (!StringUtil.isStringEmpty(basePrice1.getText()) && !basePrice1.hasFocus()) //基本零售价
					|| (!StringUtil.isStringEmpty(alternatePrice.getText()) && !alternatePrice.hasFocus())
					|| (!StringUtil.isStringEmpty(basePriceSeventh.getText()) && !basePriceSeventh.hasFocus())) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 判断第一个副单位部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */

	private boolean hasUnfilledSecondPrice(){
		// True when the unit is absent or each checked field is empty or focused; with the rank
		// toggle off, the three rank fields are ignored.
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		boolean result = false;
		if(rankItem){
			if(unitEntityOne.isEmpty() || ((StringUtil.isStringEmpty(costPriceSecondUnit.getText()) || costPriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice2.getText()) || secondUnitPrice2.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice3.getText()) || secondUnitPrice3.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice4.getText()) || secondUnitPrice4.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice1.getText()) || secondUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceSecondUnit.getText()) || alternatePriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceSecondUnit.getText()) || priceSecondUnit.hasFocus()))){
				result = true;
			}

		}else{
			if(unitEntityOne.isEmpty() || ((StringUtil.isStringEmpty(costPriceSecondUnit.getText()) || costPriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice1.getText()) || secondUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceSecondUnit.getText()) || alternatePriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceSecondUnit.getText()) || priceSecondUnit.hasFocus()))){
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断副单位2部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */

	private boolean hasUnfilledViceUnit2Price(){
		// Same rule for viceUnit2's seven fields, or four with the rank toggle off.
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		boolean result = false;
		if(rankItem){
			if(unitEntityTwo.isEmpty() || ((StringUtil.isStringEmpty(basePriceTotal.getText()) || basePriceTotal.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice2.getText()) || primaryUnitPrice2.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice3.getText()) || primaryUnitPrice3.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice4.getText()) || primaryUnitPrice4.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice1.getText()) || primaryUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceThirdUnit.getText()) || alternatePriceThirdUnit.hasFocus())
					&& (StringUtil.isStringEmpty(viceUnit2BuyPrice.getText()) || viceUnit2BuyPrice.hasFocus()))){
				result = true;
			}

		}else{
			if(unitEntityTwo.isEmpty()
					|| ((StringUtil.isStringEmpty(basePriceTotal.getText()) || basePriceTotal.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice1.getText()) || primaryUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceThirdUnit.getText()) || alternatePriceThirdUnit.hasFocus())
					&& (StringUtil.isStringEmpty(viceUnit2BuyPrice.getText()) || viceUnit2BuyPrice.hasFocus()))){
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断副单位3部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */

	private boolean hasUnfilledViceUnit3Price(){
		// Same rule for thirdUnit's fields.
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		boolean result = false;
		if(rankItem){
			if(baseUnitEntity.isEmpty() || ((StringUtil.isStringEmpty(costPriceFourthUnit.getText()) || costPriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice2.getText()) || thirdUnitPrice2.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice3.getText()) || thirdUnitPrice3.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice4.getText()) || thirdUnitPrice4.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice1.getText()) || thirdUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceFourthUnit.getText()) || alternatePriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceEditTertiary.getText()) || priceEditTertiary.hasFocus()))){
				result = true;
			}

		}else{
			if(baseUnitEntity.isEmpty() || ((StringUtil.isStringEmpty(costPriceFourthUnit.getText()) || costPriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice1.getText()) || thirdUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceFourthUnit.getText()) || alternatePriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceEditTertiary.getText()) || priceEditTertiary.hasFocus()))){
				result = true;
			}
		}
		return result;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		// GrowingIO receives the click before the app logic.
		VdsAgent.onClick(this, view);
		// Only the tip header is handled; each click flips tipExpanded and swaps the title text,
		// arrow icon and visibility of the tip area to match.
		if(view.getId() == R.id.ll_tip_btn){
			if(tipExpanded){
				tipExpanded = false;
				((TextView)findViewById(R.id.tv_tip_title)).setText("了解相关价格");
				((ImageView)findViewById(R.id.iv_tip_icon)).setImageResource(R.drawable.arrow_down);
				findViewById(R.id.ll_tip_area).setVisibility(View.GONE);
			}else{
				tipExpanded = true;
				((TextView)findViewById(R.id.tv_tip_title)).setText("收起");
				((ImageView)findViewById(R.id.iv_tip_icon)).setImageResource(R.drawable.arrow_up);
				findViewById(R.id.ll_tip_area).setVisibility(View.VISIBLE);
			}
		}
	}
}
