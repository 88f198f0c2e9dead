/*
 * Edits one product line of an outbound stock document, kept in the static
 * IOOutAddActivity.listData, at the index passed as the "Position" extra. initView reads the
 * product's values from intent extras and wires the save, delete and image handlers.
 * setupCountControls then picks one of two modes: plus/minus buttons over an editable count box,
 * or, when snManage is nonzero and the inherited isOpenSn flag is set, a read-only count tied to a
 * serial-number selection screen. The static snList holds the chosen serial numbers, and onRestart
 * copies its length into the count box. saveEdit checks the count against the not-yet-shipped
 * quantity before writing IOCount, IORemark and SNList into the list entry and finishing.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 编辑单据中出库的商品(出库)
 */
public class IOOutProductEditActivity extends BaseActivity {

    /**
     * 序列号集合
     */
    public static JSONArray snList = null;
    private String className = "IOInProductEditActivity";
    SaleAndStorageBusiness business = null;
    private TitleBarView titleBar = null;
    /**
     * 添加的商品的id
     */
    String productId = "";
    /**
     * 出库数量
     */
    private String ioCount = "";
    /**
     * 未出库数量
     */
    private String ionCount = "";
    /**
     * 商品在列表中的索引
     */
    private int position = 0;
    /**
     * ioCount数量编辑框
     */
    private EditText countEditText = null;
    /**
     * 是否序列号管理进销存
     */
    private int snManage = 0;
    /**
     * 减少ioCount
     */
    private Button shortButton = null;
    /**
     * 增加ioCount
     */
    private Button plusButton = null;
    /**
     * 录入序列号按钮
     */
    private Button mustAddSnButton = null;
    /**
     * 商品ioCount是否允许输入小数
     */
    private String isDecimal = "";
    /**
     * 商品的单位名称
     */
    private String unitName = "";
    /**
     * Spec and attribute text shown under the product name; both pass through
     * StringUtil.replaceNullStr before display.
     */
    private String productForm = "";
    private String propertyList = "";
    /**
     * Warehouse, branch, detail id, business type and the buy-return flag are not shown on this
     * screen; they are only forwarded unchanged to the serial-number selection screen.
     */
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    private String productName = "";
    /**
     * Loaded into product_image only when non-empty. Tapping the image passes the same string to
     * showProductImage.
     */
    private String productImage = "";
    private String busiType = "";
    private boolean isBuyReturn = false;
    private String busiDetailId = "";
    /**
     * 备注
     */
    private String remark = "";
    /**
     * Its text is saved as IORemark. It is hidden when BusiUtil.getProductType() returns 2, but
     * saveEdit still reads it.
     */
    private FormRemarkEditText remarkEditText = null;
    /**
     * 减少按钮是否可用
     */
    private boolean shortEnabled = true;
    /**
     * 增加按钮是否可用
     */
    private boolean plusEnabled = true;

    /**
     * setContentView must run before initView, because initView and setupCountControls look up
     * every view with findViewById.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.io_out_product_edit);
        initView();
    }

    /**
     * Reads all extras into fields first, then finds the views. It must finish finding
     * countEditText, the buttons and remarkEditText before setupCountControls, which uses them.
     */
    private void initView() {
        business = new SaleAndStorageBusiness(IOOutProductEditActivity.this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        /** 获取要编辑的商品id **/
        productId = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductId);

        // Both arrive as strings. ionCount is the upper bound for the count, used by saveEdit and
        // by refreshCountButtons.
        ioCount = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_IOCount);
        ionCount = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);
        /** 商品在列表中的索引 **/
        position = this.getIntent().getIntExtra("Position", 0);
        unitName = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_UnitName);
        isDecimal = this.getIntent().getStringExtra("IsDecimal");
        productForm = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductForm);
        propertyList = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_PropertyList);

        warehouseId = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_WarehouseId);
        warehouseName = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_WarehouseName);
        branchName = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_BranchName);
        // A default of 0 selects plain count mode, unless isOpenSn also holds.
        snManage = this.getIntent().getIntExtra(IOInListDataAdapter.PARAM_SNManage, 0);
        productName = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductName);
        busiDetailId = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_BusiDetailId);
        busiType = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_BusiType);
        isBuyReturn = this.getIntent().getBooleanExtra(IOInListDataAdapter.PARAM_IsBuyReturn, false);

        // Without the extra, remark keeps its initial empty string.
        if (this.getIntent().hasExtra("IORemark")) {
            remark = this.getIntent().getStringExtra("IORemark");
        }

        remarkEditText = (FormRemarkEditText) findViewById(R.id.remark);
        remarkEditText.setMaxLength(100);
        if (BusiUtil.getProductType() == 2)
            remarkEditText.setVisibility(View.GONE);
        if (this.getIntent().hasExtra(IOInListDataAdapter.PARAM_ProductImg)) {
            productImage = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductImg);
        }
        // snList is static; it is cleared here and filled only when a non-empty SNList extra
        // arrives.
        snList = null;
        if (this.getIntent().hasExtra("SNList")) { //序列号

            try {
                // An empty or unparsable SNList extra leaves snList null. In serial mode the count
                // must then match a null list when saving.
                if (StringUtil.isStringNotEmpty(this.getIntent().getStringExtra("SNList")))
                    snList = new JSONArray(this.getIntent().getStringExtra("SNList"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        countEditText = (EditText) findViewById(R.id.count);
        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);

        mustAddSnButton = (Button) findViewById(R.id.must_add_sn_btn);
        mustAddSnButton.setText("选择序列号");

        titleBar.setTitle("出库商品");
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                saveEdit();
            }
        }, "保存");
        // The delete action is offered only when the document has more than one line, so this
        // screen never removes the last product.
        if (IOOutAddActivity.listData.size() > 1) {
            findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    confirm("确认要从单据中删除该商品吗?", new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Removes the entry at position and closes right away. Any unsaved
                            // count or remark edits are dropped.
                            IOOutAddActivity.listData.remove(position);
                            baseAct.finish();
                        }
                    });
                }
            });
        } else {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }

        // Runs after the views and extras are loaded, since it fills the text fields and chooses
        // the control mode from snManage and isOpenSn.
        setupCountControls();

        findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                showProductImage(productImage);
            }
        });

        ((EditText) findViewById(R.id.et_focus)).clearFocus();
    }

    /**
     * Rejects the entry with an alert at the first failed check: validator result, count above
     * zero, count not above ionCount, then whole-number rule. Only then does it write into
     * listData and finish.
     */
    private void saveEdit() {
        try {
            boolean snCountMatches = false;
            JSONArray arr = new JSONArray();
            ioCount = countEditText.getText().toString();
            remark = remarkEditText.getText().toString();
            //先校验合格性
            arr
                    .put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput,
                            true).put(Validator.Param_Value, ioCount)
                            .put(Validator.Param_Type, 16));
            // Validator type 16 is applied to the count as required input. Its error message is
            // shown as is.
            JSONObject validResult = Validator.validatorData(arr);
            if (!validResult.getBoolean(Validator.Param_CanExecute)) {
                IOOutProductEditActivity.this.alert(validResult
                        .getString(Validator.Param_ErrorMsg));
                return;
            }

            // A count like "0" or "-1" stops here, so later steps always see a positive count.
            if (StringUtil.strToDouble(ioCount) <= 0) {
                IOOutProductEditActivity.this.alert("数量必须大于0。");
                return;
            }

            // Example: with ionCount "5", an entry of "6" is rejected here and "5" passes.
            if (StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(ionCount)) {
                IOOutProductEditActivity.this.alert("数量不能大于未出库数量。");
                return;
            }

            // When isDecimal is "0", an entry such as "2.5" is rejected through
            // CommonUtil.checkInt with the unit name in the message.
            if (("0".equals(isDecimal))) {
                if (!CommonUtil.checkInt(ioCount)) {
                    IOOutProductEditActivity.this.alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                    return;
                }
            }
            // Plain mode stores the count as the string typed in the box, together with the
            // remark.
            if (snManage == 0 || !isOpenSn) {
                IOOutAddActivity.listData.get(getIntent().getIntExtra("Position", 1)).put(
                        "IOCount", ioCount);
                IOOutAddActivity.listData.get(position).put("IORemark", remark);
            } else {
                // A match needs the integer value of the count to equal snList.length(). With a
                // null snList it needs that value to be 0. Example: count "3" with three serial
                // numbers matches; count "3" with two does not.
                snCountMatches = (snList == null && StringUtil.StringToInt(ioCount) != 0)
                        || (snList != null && StringUtil.StringToInt(ioCount) != snList.length()) ? false : true;

                if (!snCountMatches) {
                    AndroidUtil.showToastMessage(this, "该商品出库数量与序列号数量不一致，请维护序列号！", Toast.LENGTH_LONG);
                    return;
                }
                IOOutAddActivity.listData.get(position).put("SNList", snList);
                IOOutAddActivity.listData.get(position).put("IORemark", remark);
                IOOutAddActivity.listData.get(getIntent().getIntExtra("Position", 1)).put(
                        "SNList", snList);
                // In serial mode, IOCount is stored as the integer number of serial numbers, not
                // as the typed string.
                IOOutAddActivity.listData.get(getIntent().getIntExtra("Position", 1)).put("IOCount", snList.length());
            }
            finish();
        } catch (JSONException e) {
            // A JSON error is only logged. finish is skipped, so the screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to failed BusinessData replies, showing their message in a dialog. Successful
     * replies and other message types do nothing here.
     */
    @Override
    public void handle(Object msgObj, MessageType msgType) {
        try {
            if (msgObj instanceof BusinessData) {
                BusinessData data = (BusinessData) msgObj;

                if (!data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    this.sendMessageToActivity(data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets shortEnabled and plusEnabled, which the click handlers check, and swaps the button
     * images to match. Example: with the box at "1", the minus button is disabled.
     */
    private void refreshCountButtons() {
        double currentIOCount = StringUtil.strToDouble(countEditText.getText().toString());
        double maxIOCount = StringUtil.strToDouble(ionCount);
        if (currentIOCount <= 1) {
            shortButton.setBackgroundResource(R.drawable.short_btn_false);
            shortEnabled = false;
        } else {
            shortEnabled = true;
            shortButton.setBackgroundResource(R.drawable.short_btn_true);
        }

        // The plus button is disabled when StringUtil.sub(ionCount, current) is below 1. The plus
        // handler itself does not compare against ionCount, so this flag is what limits it.
        if (StringUtil.sub(maxIOCount, currentIOCount) < 1) {
            plusButton.setBackgroundResource(R.drawable.plus_btn_false);
            plusEnabled = false;
        } else {
            plusEnabled = true;
            plusButton.setBackgroundResource(R.drawable.plus_btn_true);
        }
    }

    /**
     * Chooses serial mode or plain mode, fills the product text fields and the initial count,
     * attaches the decimal guard, loads the image, then sets the button states.
     */
    private void setupCountControls() {
        if (snManage != 0 && isOpenSn) {
            findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            shortButton.setVisibility(View.GONE);
            plusButton.setVisibility(View.GONE);
            mustAddSnButton.setVisibility(View.VISIBLE);
            // In serial mode the count can't be typed. It follows the serial list instead.
            countEditText.setEnabled(false);

            mustAddSnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented

                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Opens the selection screen with the action WiseActions.SelectSn_Action,
                    // passing the product, warehouse, unshipped count and list position.
                    Intent intent = new Intent();
                    intent.putExtra("classType", "IOOutEdit");
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("WarehouseName", warehouseName);
                    intent.putExtra("BranchName", branchName);
                    intent.putExtra("IONCount", ionCount);
                    intent.putExtra("Position", position);
                    intent.putExtra("BusiDetailId", busiDetailId);
                    intent.putExtra("BusiType", busiType);
                    intent.putExtra("IsBuyReturn", isBuyReturn);

                    // The current selection is sent as a JSON string only when one exists.
                    if (snList != null)
                        intent.putExtra("SNList", snList.toString());
                    intent.setAction(WiseActions.SelectSn_Action);
                    baseAct.startActivity(intent);
                }
            });
        } else {
            shortButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
            mustAddSnButton.setVisibility(View.GONE);
            countEditText.setEnabled(true);

            // Minus lowers the count by 1 only while it is above 1. An empty box becomes "0", and
            // any parse error resets it to "0".
            shortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (shortEnabled) {
                        String orgCount = countEditText.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(orgCount)) {
                                countEditText.setText("0");
                            } else if (StringUtil.strToDouble(orgCount) > 1) {
                                String data = StringUtil.sub(
                                        StringUtil.strToDouble(orgCount), 1) + "";
                                // The result is formatted through StringUtil.parseCountView before
                                // it goes back into the box.
                                data = StringUtil.parseCountView(data);
                                countEditText.setText(data);
                            }
                        } catch (Exception e) {
                            countEditText.setText("0");
                        }
                        refreshCountButtons();
                    }
                }
            });

            // Plus adds 1 to the current value. An empty box becomes "1", and any error also
            // resets it to "1".
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (plusEnabled) {
                        String orgCount = countEditText.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(orgCount)) {
                                countEditText.setText("1");
                            } else {
                                String data = StringUtil.add(
                                        StringUtil.strToDouble(orgCount), 1) + "";
                                data = StringUtil.parseCountView(data);
                                countEditText.setText(data);
                            }
                        } catch (Exception e) {
                            countEditText.setText("1");
                        }
                        // The button states are recomputed after each step, so plus turns off once
                        // the count nears ionCount.
                        refreshCountButtons();
                    }
                }
            });
        }

        // The initial texts are set before the TextWatcher is attached, so the starting count is
        // not passed through the decimal guard.
        remarkEditText.setText(remark);
        ((TextView) findViewById(R.id.product_name)).setText(productName);
        ((TextView) findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
        ((TextView) findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyList));
        ((TextView) findViewById(R.id.ioNCount)).setText(StringUtil.getCountByUnit(StringUtil.strToDouble(ionCount), isDecimal,
                UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);
        // Plain mode shows ioCount formatted by unit. Serial mode shows its integer value instead.
        if (snManage == 0 || !isOpenSn) {
            countEditText.setText(StringUtil.getCountByUnit(ioCount, isDecimal,
                    UserLoginInfo.getInstances().getCountDecimalDigits()));
        } else {
            countEditText.setText(StringUtil.StringToInt(ioCount) + "");
        }

        // Undoes any edit that adds a decimal point when decimals are not allowed for the unit.
        countEditText.addTextChangedListener(new TextWatcher() {
            private String preText = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String afterContent = s.toString();
                // If the new text contains "." and isDecimal is "0", the box goes back to the text
                // saved in beforeTextChanged, the cursor moves to the end, and a toast names the
                // unit.
                if (afterContent.contains(".") && isDecimal.equals("0")) {
                    countEditText.setText(preText);
                    Selection.setSelection(countEditText.getText(), countEditText.getText().toString().length());
                    AndroidUtil.showToastMessage(baseAct, "单位为 " + unitName + " 时，不允许输入小数", Toast.LENGTH_LONG);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the text as it was before each change, so onTextChanged has a value to
                // restore.
                preText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView pic = (ImageView) findViewById(R.id.product_image);
        if (StringUtil.isStringNotEmpty(productImage)) {
            AsyncImageLoader asyncImageLoader = new AsyncImageLoader(this, isHidePicture);
            asyncImageLoader.loadDrawableByPicasso(pic, productImage, R.drawable.no_photo);
        }
        // Called once after the initial count is set, so both buttons start in the right state.
        refreshCountButtons();
    }

    @Override
    protected void onRestart() {
        // In serial mode, when the user comes back, the count box shows the size of whatever
        // snList holds. It is left alone when snList is null.
        if (snManage != 0 && isOpenSn && snList != null) countEditText.setText(snList.length() + "");
        super.onRestart();
    }
}
