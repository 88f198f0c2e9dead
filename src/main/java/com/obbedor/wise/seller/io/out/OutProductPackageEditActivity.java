/*
 * Edits the outbound quantity and remark of one product row kept in the shared
 * IOOutAddActivity.listData, at the index passed as "Position". Starting values come from intent
 * extras, and the price, amount and tax widgets are hidden. In edit mode the minus and plus
 * buttons and a text watcher adjust and check the count. Save requires 0 < count ≤ the unsent
 * count and writes IOCount and IORemark straight into the row's map before finishing. Delete
 * removes the row instead. Detail mode ("IsDetail") hides the editing controls and shows the count
 * read-only, and the package-detail button opens another screen with the raw package string.
 */
package com.obbedor.wise.seller.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutProductPackageEditActivity extends BaseActivity implements
        View.OnClickListener {

    SaleAndStorageBusiness business = null;
    String ioCountLabel = "";
    String extraText = "";
    boolean pending = false;
    boolean isEdited = false;
    String ownerText = "";
    JSONArray packageDetail = null;

    boolean isDetail = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.busi_pt_product_edit);

        initViews();
    }

    private void initViews() {
        business = new SaleAndStorageBusiness(this);
        titleBar = findViewById(R.id.titleBar);
        ioCount = getIntent().getStringExtra("IOCount");
        unsentCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);
        // Index into the static shared list, defaulting to 0. Save and delete both use it, so the
        // list must not be reordered while this screen is open.
        position = getIntent().getIntExtra("Position", 0);

        findViewById(R.id.price).setVisibility(View.GONE);
        countEdit = findViewById(R.id.count);

        findViewById(R.id.totalAmt).setVisibility(View.GONE);
        findViewById(R.id.taxRate).setVisibility(View.GONE);
        findViewById(R.id.taxAmt).setVisibility(View.GONE);
        findViewById(R.id.ll_rate).setVisibility(View.GONE);
        if (getIntent().hasExtra("IORemark")) {
            remark = getIntent().getStringExtra("IORemark");
        }
        remarkEdit = findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);
        // For product type 2 the remark box is hidden, but saving still reads it, so the remark
        // passed in is written back unchanged.
        if (BusiUtil.getProductType() == 2) {
            remarkEdit.setVisibility(View.GONE);
        }

        shortBtn = findViewById(R.id.short_btn);
        plusBtn = findViewById(R.id.plus_btn);

        titleBar.setTitle("出库商品");
        ((TextView) findViewById(R.id.title)).setText("出库信息");

        if (getIntent().hasExtra("IsDetail")) {
            isDetail = true;
        }

        if (!isDetail) {
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, v -> onSaveClick(v), "保存");
        }
        if (isDetail) {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        } else {
            // Delete is offered only when more than one row exists, so this screen can never empty
            // the list.
            if (IOOutAddActivity.listData.size() > 1) {
                findViewById(R.id.delete_product).setOnClickListener(v -> onDeleteClick(v));
            } else {
                findViewById(R.id.delete_product).setVisibility(View.GONE);
            }

        }

        if (getIntent().hasExtra("PackageDetail")) {
            String packageDetailStr = getIntent().getStringExtra("PackageDetail");
            try {
                // Malformed JSON is only logged; the package-detail button forwards the raw extra
                // string regardless.
                packageDetail = new JSONArray(packageDetailStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        findViewById(R.id.product_package_detail).setOnClickListener(this);



        bindData();
    }

    /**
     * 保存商品数据
     */
    private void onSaveClick(View v) {
        saveProduct();
    }

    private void onDeleteClick(View v) {
        confirm("确定删除该出库商品吗?", (di, which) -> removeProduct(di, which));
    }

    private void removeProduct(DialogInterface dialog, int which) {
        // Removes the row by index from the shared list and closes; the calling screen sees the
        // change only through that list.
        IOOutAddActivity.listData.remove(position);
        baseAct.finish();
    }

    private void saveProduct() {
        try {
            // The count is required and must pass Validator's rule for type 16 before the range
            // checks below.
            ioCount = countEdit.getText().toString();

            JSONArray validatorData = new JSONArray();
            JSONObject validateItem = new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, ioCount).put(Validator.Param_Type, 16);
            validatorData.put(validateItem);
            JSONObject checkResult = Validator.validatorData(validatorData);
            if (!checkResult.getBoolean(Validator.Param_CanExecute)) {
                alert(checkResult.getString(Validator.Param_ErrorMsg));
                return;
            }

            // For example, with an unsent count of "5": "0" and "6" are rejected and "5" is
            // accepted.
            if (StringUtil.strToDouble(ioCount) <= 0) {
                alert("数量必须大于0。");
                return;
            }
            if (StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(unsentCount)) {
                alert("数量不能大于未出库数量。");
                return;
            }
            remark = remarkEdit.getText().toString();
            // The map in the shared list is changed in place and no result intent is set, so the
            // caller must re-read listData.
            Map<String, Object> product = IOOutAddActivity.listData.get(position);
            product.put("IOCount", ioCount);
            product.put("IORemark", remark);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType action) {
        try {
            if (data instanceof BusinessData) {
                BusinessData busiData = (BusinessData) data;
                // A failed reply shows the server's message in a dialog.
                boolean success = busiData.getData().getBoolean(BusinessData.RP_IsSuccess);
                if (success) {
                    String actName = busiData.getActionName();
                    if ("ACT_QueryMerchandiseById".equals(actName)) {

                    }
                } else {
                    sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message),
                            MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void bindData() {
        shortBtn.setOnClickListener(v -> onShortClick(v));

        plusBtn.setOnClickListener(v -> onPlusClick(v));

        String productName = getIntent().getStringExtra("ProductName");
        remarkEdit.setText(remark);
        ((TextView) findViewById(R.id.product_name)).setText(productName);

        referPrice = findViewById(R.id.refer_price);


        countEdit.setText(ioCount);

        // The watcher and the unsent-count hint are set up only in edit mode; detail mode swaps
        // the count row for a read-only field.
        if (!isDetail) {
            addCountWatcher();
            refreshShortButton();
            // The unsent count is shown as the integer StringToInt yields.
            referPrice.setText("未出库数量："+StringUtil.StringToInt(unsentCount)+"个");
        } else {
            referPrice.setVisibility(View.GONE);
            findViewById(R.id.count_ll).setVisibility(View.GONE);
            FormEditText countDetail = findViewById(R.id.count_detail);
            countDetail.setVisibility(View.VISIBLE);
            countDetail.setText(ioCount);
            remarkEdit.setCanEdit(false);
        }
    }

    private void onShortClick(View v) {
        String count = countEdit.getText().toString();
        try {
            if (StringUtil.isStringEmpty(count))
                countEdit.setText("0");
            else {
                // Counts of 1 or less are left as they are. Otherwise 1 is subtracted, with a
                // floor of 1, so "3.5" becomes "2.5" and "1.5" becomes "1". Empty input becomes
                // "0", and unparsable input also becomes "0" through the catch.
                if (StringUtil.strToDouble(count) > 1) {
                    countEdit.setText(new BigDecimal(count.trim()).subtract(BigDecimal.ONE).max(BigDecimal.ONE).toPlainString());
                }
            }
        } catch (Exception e) {
            countEdit.setText("0");
        }

        refreshShortButton();
    }

    private void onPlusClick(View v) {
        String count = countEdit.getText().toString();
        try {
            if (StringUtil.isStringEmpty(count)) {
                countEdit.setText("1");
            } else {
                // Adds 1 to the integer StringToInt gives. Empty input starts at "1", and any
                // exception also resets the count to "1".
                countEdit.setText("" + (StringUtil.StringToInt(count) + 1));
            }
        } catch (Exception e) {
            countEdit.setText("1");
        }

        refreshShortButton();
    }

    private void addCountWatcher() {

        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag keeps the handler from running again while it is already running. Empty
                // text returns early without refreshing the minus button.
                if (!textWatcherBusy) {
                    textWatcherBusy = true;
                    String price = countEdit.getText().toString();
                    if (StringUtil.isStringEmpty(price) == true) {
                        textWatcherBusy = false;
                        return;
                    }
                    // Invalid input only triggers a warning toast; the text stays, and saving
                    // rejects it through the validator.
                    if (StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit
                            .getText().toString()) == false) {
                        AndroidUtil.showToastMessage(OutProductPackageEditActivity.this,
                                "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
                    }
                    textWatcherBusy = false;
                    refreshShortButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
    }

    private void refreshShortButton() {
        // The minus button shows its disabled look whenever the count parses to 1 or less,
        // matching onShortClick, which does nothing there.
        if (StringUtil.strToDouble(countEdit.getText().toString()) <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
        } else {
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }
        getIntent().getIntExtra("OweState", 0);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before it is handled.
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.product_package_detail) {
            Intent intent = new Intent();
            intent.setAction(WiseActions.ProductPackageInfo_Action);
            // Forwards the original string extra, not the parsed packageDetail array.
            intent.putExtra("PackageDetail",getIntent().getStringExtra("PackageDetail"));
            startActivity(intent);
        }
    }

    private TitleBarView titleBar = null;

    private String ioCount = "";// 出库数量
    /**
     * Upper bound for the saved count, shown to the user in the hint.
     */
    private String unsentCount = "";// 未出库数量
    private int position = 0;
    private EditText countEdit = null;
    /**
     * Set only while the text watcher's handler runs.
     */
    private boolean textWatcherBusy = false;
    private Button shortBtn = null;
    private Button plusBtn = null;// 减、加按钮
    private String pendingText = "";
    private TextView referPrice = null;
    private String remark = "";// 备注
    private FormRemarkEditText remarkEdit = null;// 备注输入框
}
