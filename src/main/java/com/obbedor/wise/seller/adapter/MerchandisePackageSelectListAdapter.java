/*
 * Builds the rows of a list where a seller picks item packages: tapping a row selects it and opens
 * its quantity and price fields, and an optional discount-rate field. Each position is inflated
 * once and cached in the static subViewPackageList, so later calls for that position return the
 * cached view with its listeners already bound instead of binding again. Every tap or edit is
 * checked through static methods of MerchandisePackageSelectListActivity: submitDataCheck returns
 * a hint string, where "true" means accepted, and updatePerProductFor is passed the row's current
 * price and quantity, so the selection state is kept on that activity rather than here. When
 * discounts are enabled, setupDiscount links the discount and price fields so that editing either
 * one recomputes the other from the original sale price.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.MerchandisePackageSelectListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品套餐选择列表适配器
 */
public class MerchandisePackageSelectListAdapter extends BaseContainsSubViewListAdapter<Map<String, Object>> {
    /**
     * Keys for each row's Map and for the objects in its package-detail JSON array; being static
     * and non-final, they are shared by every adapter instance.
     */
    public static String PARAM_ProductId = "ProductId";//商品id
    public static String PARAM_PTName = "PTName";//套餐名
    public static String PARAM_PTId = "PTId";//套餐id
    public static String PARAM_ProductUnit = "ProductUnit";//商品单位
    public static String PARAM_PackageDetail = "PackageDetail";//套餐详情
    public static String PARAM_PTPrice = "PTPrice";//结算价
    public static String PARAM_PTCount = "PTCount";//套餐数量
    public static String PARAM_CurStoreCount = "CurStoreCount";//库存量
    public static String PARAM_UnitName = "UnitName";//单位名
    public static String PARAM_ProductName = "ProductName";//商品名
    public static String PARAM_PTAmt = "PTAmt";//结算金额
    public static String PARAM_SalePrice = "SalePrice";//销售价格
    public static String PARAM_PTState = "PTState";//状态
    /**
     * Row views cached by list position and shared by all adapter instances. getView only ever
     * adds here, so as long as entries remain, a new data list gets back the rows built for the
     * old items at the same positions.
     */
    public static List<BaseContainsSubViewListAdapterItemView> subViewPackageList = new ArrayList<BaseContainsSubViewListAdapterItemView>();
    public ImageView arrow_icon = null;
    public View rowView = null;
    private MerchandisePackageSelectListActivity activity = null;
    /**
     * Set by any row's price watcher and cleared by the price focus listener, so the check on
     * losing focus runs only when a price changed since the last check; one flag serves every row
     * of this adapter.
     */
    boolean priceEdited = false;

    /**
     * A percentage: the discounted price is rate × sale price ÷ 100, so the default of 100 leaves
     * the price unchanged. It is stored into an item only when the item has no DiscountRate yet.
     */
    private double defaultDiscountRate = 100;
    private boolean discountEnabled = false;

    /**
     * The cast on the next lines means any Activity other than
     * MerchandisePackageSelectListActivity throws ClassCastException. The layout id passed up is 0
     * because getView inflates its own item layout.
     */
    public MerchandisePackageSelectListAdapter(Activity activity, List<Map<String, Object>> objects,boolean discountEnabled,double defaultDiscountRate) {
        super(activity, 0, objects);
        this.activity = (MerchandisePackageSelectListActivity) activity;

        this.defaultDiscountRate = defaultDiscountRate;
        this.discountEnabled = discountEnabled;
    }

    /**
     * 适配器方法，用于显示列表
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;
        // A cached row is returned as it is, with no rebinding; convertView is never used.
        if (position < subViewPackageList.size()) {
            row = subViewPackageList.get(position).getView();
        } else {
            row = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.merchandise_package_select_list_item, null);

            final BaseContainsSubViewListAdapterItemView subView = new BaseContainsSubViewListAdapterItemView();
            subView.setView(row);
            try
            {
                // Positions are filled in order, so position equals size and this appends. If a
                // position is skipped, e.g. size 3 and position 5, add throws
                // IndexOutOfBoundsException; the catch discards it, the row goes uncached and is
                // built again on the next call.
                subViewPackageList.add(position, subView);
            }
            catch(Exception ex){

            }
            //Map对象作为数据的载体
            final Map item = (Map) getItem(position);
            final EditText priceEdit = (EditText) row.findViewById(R.id.price);
            final EditText amountEdit = (EditText) row.findViewById(R.id.amount);
            final ImageView checkIcon = (ImageView) row.findViewById(R.id.check_icon);
            final LinearLayout moreInfo = (LinearLayout) row.findViewById(R.id.more_info);
            TextView productName = (TextView) row.findViewById(R.id.product_name);
            TextView packageProducts = (TextView) row.findViewById(R.id.package_products);
            TextView referPrice = (TextView) row.findViewById(R.id.refer_price);
            String PTName = BusiUtil.getValueFromMap(item,PARAM_PTName);
            // A missing PTState makes toString throw, and a non-numeric one makes parseInt throw.
            // State 1 later blocks the row from being selected.
            final int state = Integer.parseInt(item.get(PARAM_PTState).toString());

            // Shows the package contents as one line joined by buildPackageDetailText.
            packageProducts.setText("套餐商品："+buildPackageDetailText((JSONArray) item.get(PARAM_PackageDetail)));

            String SalePrice = BusiUtil.getValueFromMap(item,PARAM_SalePrice);
            productName.setText(PTName);
            // The reference price uses view formatting and the editable price uses edit
            // formatting, both with BaseActivity.MoneyDecimalDigits.
            referPrice.setText(StringUtil.parseMoneyView(SalePrice,BaseActivity.MoneyDecimalDigits));
            priceEdit.setText(StringUtil.parseMoneyEdit(SalePrice, BaseActivity.MoneyDecimalDigits));
            //已选中的商品，需要做标识
            if (item != null) {
                // A package counts as selected per package id and warehouse id. A non-null result
                // opens the row as checked and restores its saved values: sale values if SaleCount
                // is present, otherwise return values. These setText calls run before any watcher
                // is attached, so they trigger no checks.
                Map productChecked = MerchandisePackageSelectListActivity.isProductChecked(item.get(PARAM_PTId).toString(), item.get("WarehouseId").toString());
                if (productChecked != null) {
                    moreInfo.setVisibility(View.VISIBLE);
                    subView.setVisibility(View.VISIBLE);
                    checkIcon.setImageResource(R.drawable.class_check);
                    if(productChecked.containsKey("SaleCount")){
                        amountEdit.setText(productChecked.get("SaleCount").toString());
                        priceEdit.setText(productChecked.get("SalePrice").toString());
                    }else{
                        amountEdit.setText(productChecked.get("ReturnCount").toString());
                        priceEdit.setText(productChecked.get("ReturnPrice").toString());
                    }
                }
            }

            // Final copy of the row for the listeners; it is passed to submitDataCheck and stored
            // as the activity's editingView.
            final View rootView = row;

            LinearLayout list_main = (LinearLayout) row.findViewById(R.id.list_main);
            // Tapping the main area toggles selection, and the visibility of moreInfo serves as
            // the selected flag.
            list_main.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    BaseActivity.IsDialogShow = false;
                    // State 1 only shows a toast; the row stays unselected and no activity method
                    // is called.
                    if(1 == state){
                        AndroidUtil.showToastMessage(activity,"对不起，该套餐中部分商品已停用。暂不能使用。",Toast.LENGTH_LONG);
                    }
                    else {
                        if (moreInfo.getVisibility() == View.VISIBLE) {
                            moreInfo.setVisibility(View.GONE);
                            checkIcon.setImageResource(R.drawable.class_uncheck);
                            subView.setVisibility(View.GONE);
                            //移除
                            if (item != null) {
                                // Deselecting removes the entry under the same package id and
                                // warehouse id used by isProductChecked.
                                MerchandisePackageSelectListActivity.removePerProductFor(item.get(PARAM_PTId).toString(), item.get("WarehouseId").toString());
                            }
                        } else {
                            moreInfo.setVisibility(View.VISIBLE);
                            subView.setVisibility(View.VISIBLE);
                            checkIcon.setImageResource(R.drawable.class_check);
                            //新增
                            if (item != null) {
                                // A new selection is checked with the row's current price and
                                // quantity. The flag 1 is passed on every quantity path and 0 on
                                // every price path.
                                String hint = MerchandisePackageSelectListActivity.submitDataCheck(item.get(PARAM_PTId).toString(), position, priceEdit.getText().toString(),
                                        amountEdit.getText().toString(), 1, rootView, item);
                                // The "insufficient stock, cannot continue selling" hint collapses
                                // the details and shows the unchecked icon. The "some products
                                // would go into negative stock" hint only warns, and the row stays
                                // selected.
                                if (hint.equals("库存不足，无法继续销售")) {
                                    moreInfo.setVisibility(View.GONE);
                                    checkIcon.setImageResource(R.drawable.class_uncheck);
                                }
                                else if(hint.equals("该商品套餐中部分商品库存不足，继续销售将会导致负库存")){
                                    AndroidUtil.showToastMessage(activity,hint,Toast.LENGTH_LONG);
                                }
                                // Runs whatever the hint was, and records this row as the
                                // activity's current position.
                                MerchandisePackageSelectListActivity.submitDataPerProduct(position, amountEdit.getText().toString(),
                                        priceEdit.getText().toString(), item);
                                MerchandisePackageSelectListActivity.position = position;
                            }

                        }
                    }
                }
            });
            final Button shortBtn = (Button) row.findViewById(R.id.short_btn);
            final Button plusBtn = (Button) row.findViewById(R.id.plus_btn);


            final TextView canShort = (TextView) row.findViewById(R.id.can_short);
            // canShort holds "1" or "0" as the enabled flag for the minus button;
            // updateShortButton computes it from the amount and also sets the button's background.
            boolean can = updateShortButton(amountEdit,shortBtn);

            if (!can) { //不大于1，不能再减
                canShort.setText("0");
            }
            else {
                canShort.setText("1");
            }

            shortBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // Anything other than "1" means the amount is at most 1, so the tap does
                    // nothing.
                    if (!"1".equals(canShort.getText().toString())) {
                        return;
                    }
                    String value = amountEdit.getText().toString();
                    try {
                        if (StringUtil.isStringEmpty(value)) {
                            amountEdit.setText("0");
                        } else {
                            // Amounts at or below 1 are not decremented, so the minus button never
                            // takes the quantity below 1.
                            if(StringUtil.strToDouble(value) <= 1){
                                //不做处理
                            }
                            else {
                                if (item != null) {
                                    // The amount minus one is checked before anything is applied;
                                    // for "3" the proposed value is "2". Only the "true" hint and
                                    // the negative-stock warning apply it, and any other hint
                                    // leaves the text unchanged.
                                    String hint = MerchandisePackageSelectListActivity.submitDataCheck(item.get(PARAM_PTId).toString(), position, priceEdit.getText().toString(),
                                            StringUtil.StringToInt(amountEdit.getText().toString()) - 1 + "", 1, rootView, item);
                                    if (hint.equals("true")) {
                                        amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                        // Text with a dot is decremented as a double, e.g. "2.5"
                                        // becomes "1.5"; otherwise it stays an integer, e.g. "3"
                                        // becomes "2".
                                        if (value.indexOf(".") > -1)
                                            amountEdit.setText(Double.parseDouble(value) - 1 + "");
                                        else
                                            amountEdit.setText(Integer.parseInt(value) - 1 + "");
                                    }
                                    else if(hint.equals("该商品套餐中部分商品库存不足，继续销售将会导致负库存")){
                                        AndroidUtil.showToastMessage(activity,hint,Toast.LENGTH_LONG);
                                        amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                        if (value.indexOf(".") > -1)
                                            amountEdit.setText(Double.parseDouble(value) - 1 + "");
                                        else
                                            amountEdit.setText(Integer.parseInt(value) - 1 + "");
                                    }
                                }
                            }
                        }
                        // Reports the field values after the tap, whether or not the amount
                        // changed.
                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                    } catch (Exception e) {
                        // Any parse failure resets the amount to "0" and reports that. The setText
                        // also fires the amount watcher, which reports again.
                        amountEdit.setText("0");

                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                    }
                    // Refreshes the minus button and its flag from the amount as it stands after
                    // the tap.
                    boolean can = updateShortButton(amountEdit,shortBtn);

                    canShort.setText(can?"1":"0");
                }
            });

            plusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    String value = amountEdit.getText().toString();
                    try {
                        // An empty amount becomes "0" without incrementing, so starting empty it
                        // takes two taps to reach 1: the first gives "0", the second checks "1"
                        // and sets it.
                        if (StringUtil.isStringEmpty(value)) {
                            amountEdit.setText("0");
                        } else {
                            if (item != null) {
                                // The amount plus one is checked first, e.g. "2" proposes "3". It
                                // is applied only on "true" or on the negative-stock warning.
                                String hint = MerchandisePackageSelectListActivity.submitDataCheck(item.get(PARAM_PTId).toString(), position, priceEdit.getText().toString(),
                                        StringUtil.StringToInt(amountEdit.getText().toString()) + 1 + "", 1, rootView, item);
                                if (hint.equals("true")) {
                                    amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                    if (value.indexOf(".") > -1)
                                        amountEdit.setText(Double.parseDouble(value) + 1 + "");
                                    else
                                        amountEdit.setText(Integer.parseInt(value) + 1 + "");
                                } else if(hint.equals("该商品套餐中部分商品库存不足，继续销售将会导致负库存")){
                                    AndroidUtil.showToastMessage(activity,hint,Toast.LENGTH_LONG);
                                    amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                    if (value.indexOf(".") > -1)
                                        amountEdit.setText(Double.parseDouble(value) + 1 + "");
                                    else
                                        amountEdit.setText(Integer.parseInt(value) + 1 + "");
                                }
                            }
                        }

                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                    } catch (Exception e) {
                        amountEdit.setText("0");

                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                    }

                    boolean can = updateShortButton(amountEdit,shortBtn);
                    canShort.setText(can?"1":"0");
                }
            });

            // Alias of amountEdit used inside the watcher.
            final EditText finalAmountEdit = amountEdit;
            amountEdit.addTextChangedListener(new TextWatcher() {
                // Text as it was before the current change, filled by beforeTextChanged and used
                // to restore the field when a dot is typed.
                private String value = "";

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Quantities must be whole numbers. Any dot restores the whole-number part of
                    // the text from before the edit and moves the cursor to the end. That setText
                    // runs this watcher again with the old text, and the return stops the current pass.
                    if (s.toString().contains(".")) {
                        finalAmountEdit.setText(value.contains(".") ? value.substring(0, value.indexOf(".")) : value);
                        Selection.setSelection(finalAmountEdit.getText(), finalAmountEdit.getText().toString().length());
                        AndroidUtil.showToastMessage(BaseActivity.baseAct, "商品套餐数量必须输入整数", Toast.LENGTH_LONG);
                        return;
                    }
                    // Marks this row as the one being edited in the activity's shared editingView.
                    if(MerchandisePackageSelectListActivity.editingView != rootView){
                        MerchandisePackageSelectListActivity.editingView = rootView;
                    }
                    // The raw text is reported before the format check, and again below with
                    // either the corrected or the unchanged text.
                    MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), finalAmountEdit.getText().toString(), 1);

                    boolean can = updateShortButton(finalAmountEdit,shortBtn);

                    canShort.setText(can?"1":"0");

                    String amountStr = finalAmountEdit.getText().toString();
                    // Text that fails isInputNumberAllowZeroTwoDecimal is replaced by "0" in red
                    // with a toast; that setText runs this watcher once more with "0", which
                    // passes.
                    if (StringUtil.isStringNotEmpty(amountStr) && !StringUtil.isInputNumberAllowZeroTwoDecimal(amountStr)) {
                        finalAmountEdit.setText("0");
                        finalAmountEdit.setTextColor(activity.getResources().getColor(R.color.red));
                        AndroidUtil.showToastMessage(activity, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                        Selection.setSelection(finalAmountEdit.getText(), finalAmountEdit.getText().toString().length());

                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), finalAmountEdit.getText().toString(), 1);
                    } else {
                        finalAmountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), finalAmountEdit.getText().toString(), 1);
                        // Recomputed after the colour change; it matches the result above because
                        // the text is the same.
                        boolean newcan = updateShortButton(amountEdit,shortBtn);
                        canShort.setText(newcan?"1":"0");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    value = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    // Runs only on losing focus, with an item present and a non-empty adapter; a
                    // quantity of exactly "0" is reported without being checked.
                    if (!view.hasFocus() && item != null && getCount() != 0) {
                        //当数量不为零时，才校验是否正确输入
                        if(!amountEdit.getText().toString().equals("0")) {
                            String hint = MerchandisePackageSelectListActivity.submitDataCheck(item.get(PARAM_PTId).toString(), position, priceEdit.getText().toString(),
                                    amountEdit.getText().toString(), 1, rootView, item);
                            // Hint handling: "true" keeps the amount in normal colour.
                            // Insufficient stock resets it to 1. The negative-stock warning keeps
                            // it, shows a toast and restores normal colour. Any other hint resets
                            // it to 0 and shows the hint. Every case ends by reporting the amount.
                            if (hint.equals("true")) {
                                amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                            } else {
                                amountEdit.setTextColor(activity.getResources().getColor(R.color.red));
                                if (hint.equals("库存不足，无法继续销售")) {
                                    amountEdit.setText("1");
                                }
                                else if(hint.equals("该商品套餐中部分商品库存不足，继续销售将会导致负库存")){
                                    AndroidUtil.showToastMessage(activity,hint,Toast.LENGTH_LONG);
                                    amountEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                }
                                else {
                                    amountEdit.setText("0");
                                    AndroidUtil.showToastMessage(activity, hint, Toast.LENGTH_LONG);
                                }
                                MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                            }
                        }
                        else if(!view.hasFocus() && amountEdit.getText().toString().equals("0")){
                            MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 1);
                        }
                    }
                }
            });

            priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    // The check runs only after a price change and on losing focus, and clearing
                    // priceEdited first means a second focus loss with no new edit is skipped.
                    if ((priceEdited && !hasFocus) && item != null && getCount() != 0) {
                        priceEdited = false;
                        //当单价不为零时，才校验是否正确输入
                        if(!priceEdit.getText().toString().equals("0")) {
                            // The flag 0 marks this as the price path; the amount is passed
                            // unchanged.
                            String hint = MerchandisePackageSelectListActivity.submitDataCheck(item.get(PARAM_PTId).toString(), position, priceEdit.getText().toString(),
                                    amountEdit.getText().toString(), 0, rootView, item);

                            if (hint.equals("true")) {
                                priceEdit.setTextColor(activity.getResources().getColor(R.color.detail_content));
                                MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 0);
                            } else {
                                // A rejected price becomes "0" in red, the hint is shown, and the
                                // zero is reported.
                                priceEdit.setText("0");
                                priceEdit.setTextColor(activity.getResources().getColor(R.color.red));
                                AndroidUtil.showToastMessage(activity, hint, Toast.LENGTH_LONG);

                                MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 0);
                            }
                        }
                        else if(!view.hasFocus() && priceEdit.getText().toString().equals("0")){
                            MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 0);
                        }
                    }
                }
            });

            priceEdit.addTextChangedListener(new TextWatcher() {
                String previousText;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if(MerchandisePackageSelectListActivity.editingView != rootView){
                        MerchandisePackageSelectListActivity.editingView = rootView;
                    }
                    // A price above 999999999 is undone by restoring previousText with the cursor
                    // at the end; that setText runs this watcher again with the old text, and the
                    // return stops the current pass.
                    double price = StringUtil.strToDouble(priceEdit.getText().toString());
                    if(price > 999999999d) {
                        priceEdit.setText(previousText);
                        Selection.setSelection(priceEdit.getText(),priceEdit.length());
                        return;
                    }
                    if(priceEdit.getText().toString().indexOf(".") > -1){
                        String pstr = priceEdit.getText().toString();
                        // Extra decimals are cut, not rounded: with MoneyDecimalDigits of 2,
                        // "12.345" has 3 decimals and becomes substring(0, 2 + 2 + 1) = "12.34".
                        int len = pstr.length() - pstr.indexOf(".") - 1;
                        if( len > BaseActivity.MoneyDecimalDigits){
                            pstr = pstr.substring(0,pstr.indexOf(".") + BaseActivity.MoneyDecimalDigits + 1);
                            priceEdit.setText(pstr);
                        }
                    }
                    // After a possible truncation, the cursor is put back at the end of any text
                    // that contains a dot.
                    if(priceEdit.getText().toString().indexOf(".") > -1){
                        int length = priceEdit.getText().length();
                        if(length > 0)
                            Selection.setSelection(priceEdit.getText(), length);
                    }
                    // Reports every accepted price keystroke with the price flag 0.
                    if (item != null && getCount() != 0) {
                        MerchandisePackageSelectListActivity.updatePerProductFor(item.get(PARAM_PTId).toString(), priceEdit.getText().toString(), amountEdit.getText().toString(), 0);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                    previousText = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Marks any text change, including ones set from the discount watcher, so the
                    // next focus loss checks the price.
                    priceEdited = true;
                }
            });

            final EditText discount = (EditText)row.findViewById(R.id.et_discount);
            if(discountEnabled) {
                final String productId = item.get(PARAM_PTId).toString();
                // The default rate is written into the item's Map, so it stays with the data and
                // is reused by later bindings of the same item.
                if(!item.containsKey("DiscountRate")){
                    item.put("DiscountRate",defaultDiscountRate);
                }
                // Captures the original sale price as the base, independent of any restored
                // selection.
                discount.setTag(StringUtil.parseMoneyEdit(SalePrice, BaseActivity.MoneyDecimalDigits));
                // The rate text shown is the stored DiscountRate formatted by doubleStrToStr.
                setupDiscount(row,discount,priceEdit,productId,StringUtil.doubleStrToStr(item.get("DiscountRate").toString()));
            }
        }
        return row;
    }

    /**
     * Shows the discount block and relabels the price as the discounted unit price. The discount
     * text is set before its watcher is attached, so the initial rate does not recompute the
     * price.
     */
    private void setupDiscount(View row,final EditText discount,final EditText price,final String productId,String priceDiscount){
        View includeDiscount = row.findViewById(R.id.include_discount);
        includeDiscount.setVisibility(View.VISIBLE);

        TextView tvPriceLabel = (TextView)row.findViewById(R.id.tv_price_label);
        tvPriceLabel.setText("折后单价(元)");

        discount.setText(priceDiscount);
        discount.addTextChangedListener(new TextWatcher() {
            String pstr = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String percent = s.toString();
                // Only when validateAndAmendDiscountRate accepts the text, given the last accepted
                // rate in pstr, is the price recomputed and the rate reported.
                if(ProductUtils.validateAndAmendDiscountRate(discount,percent,pstr)){
                    // The base is the original sale price held in the tag. A zero or unparseable
                    // base stops here, before the rate is reported.
                    String originPrice = (String)discount.getTag();
                    if(StringUtil.strToDouble(originPrice) == 0)
                        return;

                    // updatingPrice is set here and cleared in afterTextChanged. Together with the
                    // focus checks, it keeps the price and discount watchers from setting each
                    // other's text in an endless loop.
                    if(!updatingPrice) {
                        updatingPrice = true;
                        if (StringUtil.isStringNotEmpty(percent)) {
                            // Price = rate × base ÷ 100, formatted with the user's price decimal
                            // digits; for example, rate 85 and base 20.00 give 17, shown as
                            // "17.00" with two digits.
                            String priceStr = DoubleUtil.getPriceStr(DoubleUtil.div(DoubleUtil.mul(percent, originPrice), 100.0),
                                    UserLoginInfo.getInstances().getPriceDecimalDigits());
                            // While the price field has focus, its text is left alone so the
                            // user's own typing is not overwritten.
                            if (activity.getWindow().getCurrentFocus() != price)
                                price.setText(priceStr);
                        }
                        else {
                            // An empty rate sets the price to zero in the same format.
                            price.setText(DoubleUtil.getPriceStr(0.0,UserLoginInfo.getInstances().getPriceDecimalDigits()));
                        }
                    }

                    // The raw rate text is reported to the activity even when the guard skipped
                    // the price update.
                    activity.updateDiscountDate(productId,percent);
                    pstr = percent;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatingPrice = false;
            }
        });

        price.addTextChangedListener(new TextWatcher() {
            String pstr = "";
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String priceStr = s.toString();
                String originPrice = (String)discount.getTag();
                // A zero base returns before the division below, which would otherwise divide by
                // zero.
                if(StringUtil.strToDouble(originPrice) == 0)
                    return;

                // updatingDiscount is cleared in afterTextChanged, so only the first pass of each
                // price change can write the rate.
                if(!updatingDiscount) {
                    updatingDiscount = true;
                    if (StringUtil.isStringNotEmpty(priceStr)) {
                        // Rate = 100 × price ÷ base; for example, price 15 with base 20 gives 75.
                        String percent = StringUtil.doubleToString(DoubleUtil.mul(100.0, DoubleUtil.div(priceStr, originPrice)));
                        // The rate is not rewritten while the user is typing in the discount
                        // field, which is also what stops a rate edit from coming back around
                        // through the price.
                        if (activity.getWindow().getCurrentFocus() != discount)
                            discount.setText(percent);
                    }
                }

                pstr = priceStr;
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatingDiscount = false;
            }
        });
    }

    /**
     * Shared by every row of this adapter, not kept per row.
     */
    private boolean updatingPrice = false;
    private boolean updatingDiscount = false;

    /**
     * 更新 减数量按钮
     */
    private boolean updateShortButton(final EditText amountEdit ,final Button shortBtn ){
        // Amounts at or below 1 disable the minus button: "1" returns false and sets the disabled
        // background, "2" returns true.
        boolean canShortBtnClicked = true;
        double amount = StringUtil.strToDouble(amountEdit.getText().toString());
        if(amount <= 1){
            canShortBtnClicked = false;
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
        }
        else{
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }

        return canShortBtnClicked;
    }

    /**
     * Joins the entries as name(count unit) separated by "、", e.g. "A(2pcs)、B(1box)", with counts
     * formatted to the user's count decimal digits. A null array gives an empty string.
     */
    private String buildPackageDetailText(JSONArray jsonArray){
        StringBuffer sb = new StringBuffer();
        JSONObject jsonObject = null;
        if(null != jsonArray){
            for(int i=0;i<jsonArray.length();i++){
                try {
                    jsonObject = jsonArray.getJSONObject(i);
                    String productName = BusiUtil.getValue(jsonObject,PARAM_ProductName);
                    String unitName = BusiUtil.getValue(jsonObject,PARAM_UnitName);
                    String count = BusiUtil.getValue(jsonObject,PARAM_PTCount);
                    count = StringUtil.formatCount(count,UserLoginInfo.getInstances().getCountDecimalDigits());

                    // The separator is left off only after the last index.
                    if(i!=jsonArray.length() - 1){
                        sb.append(productName+"("+count+unitName+")、");
                    }else{
                        sb.append(productName+"("+count+unitName+")");
                    }
                } catch (JSONException e) {
                    // An entry that fails to parse is logged and left out, and the loop moves on
                    // to the next one.
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }


}
