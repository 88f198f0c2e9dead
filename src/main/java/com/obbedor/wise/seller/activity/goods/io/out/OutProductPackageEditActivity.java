/*
 * Edits the outbound quantity and remark of one entry in IOOutAddActivity.listData, picked by the
 * "Position" extra, or shows it read-only when the "IsDetail" extra is present. onCreate calls
 * initView, which reads the intent extras and sets up the title bar, delete button and package
 * link, then calls setupViews to wire the minus and plus buttons and fill the fields. Saving
 * checks the entered count against the unsent count and writes IOCount and IORemark straight into
 * the shared map before finishing.
 */
package com.obbedor.wise.seller.activity.goods.io.out;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出库商品编辑
 */
public class OutProductPackageEditActivity extends BaseActivity implements
        View.OnClickListener {

    SaleAndStorageBusiness business = null;
    private TitleBarView titleBar = null;

    String quantity = "";
    /**
     * Starts as the count passed in the intent; saveProduct overwrites it with the edit text
     * before validating.
     */
    private String ioCount = "";
    /**
     * Upper bound for the saved count and the number shown in the refer-price label.
     */
    private String ioUnsentCount = "";
    /**
     * Index into IOOutAddActivity.listData; both saving and deleting use it, so it must still
     * point at this product when they run.
     */
    private int position = 0;
    private EditText countEdit = null;
    /**
     * Re-entry guard for the count watcher: while true, onTextChanged returns at once.
     */
    private boolean updatingCount = false;
    private Button shortBtn = null;
    private Button plusBtn = null;
    private String unusedText = "";
    String unusedFlagText = "";
    private TextView referPriceView = null;

    boolean unusedFlagA = false;
    boolean unusedFlagB = false;
    String unusedTextB = "";
    /**
     * Stays null when the extra is missing or is not a valid JSON array.
     */
    JSONArray packageDetail = null;

    /**
     * 详情页标识
     */
    boolean isDetail = false;

    private String remarkText = "";
    private FormRemarkEditText remarkEdit = null ;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busi_pt_product_edit);
        initView();
    }

    private void initView() {
        business = new SaleAndStorageBusiness(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // These keys come from IOInListDataAdapter constants, so the caller must use the same
        // constants when building the intent.
        ioCount = getIntent().getStringExtra(
                IOInListDataAdapter.PARAM_IOCount);
        ioUnsentCount = getIntent().getStringExtra(
                IOInListDataAdapter.PARAM_IONCount);
        position = getIntent().getIntExtra("Position",0);
        findViewById(R.id.price).setVisibility(View.GONE);
        countEdit = (EditText)findViewById(R.id.count);
        //不用显示
        findViewById(R.id.totalAmt).setVisibility(View.GONE);
        findViewById(R.id.taxRate).setVisibility(View.GONE);
        findViewById(R.id.taxAmt).setVisibility(View.GONE);

        findViewById(R.id.ll_rate).setVisibility(View.GONE);

        if(getIntent().hasExtra("IORemark")){
            remarkText = getIntent().getStringExtra("IORemark");
        }
        remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);// 最大100
        // The remark field is hidden for product type 2, but saveProduct still reads its text.
        if(BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }

        shortBtn = (Button)findViewById(R.id.short_btn);
        plusBtn = (Button)findViewById(R.id.plus_btn);

        titleBar.setTitle("出库商品");
        ((TextView)findViewById(R.id.title)).setText("出库信息");
        if(getIntent().hasExtra("IsDetail")){
            isDetail = true;
        }

        // Only edit mode gets a save button, so detail mode can never write back to the list.
        if (!isDetail) {
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveProduct();
                        }
                    }, "保存");

        }
        // The delete button works only in edit mode and when the list has more than one entry, so
        // the last remaining product cannot be removed here.
        if(isDetail) {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }
        else if(IOOutAddActivity.listData.size()>1)
        {
            findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OutProductPackageEditActivity.this.confirm("确定删除该出库商品吗?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing shifts later entries down by one; the screen then closes
                            // through the static BaseActivity.baseAct reference.
                            IOOutAddActivity.listData.remove(position);
                            BaseActivity.baseAct.finish();
                        }
                    });
                }
            });
        }
        else
        {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }

        // A parse failure only prints the stack trace and leaves packageDetail null.
        if(getIntent().hasExtra("PackageDetail"))
        {
            String  pakageStr = getIntent().getStringExtra("PackageDetail");
            try {
                packageDetail = new JSONArray(pakageStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // setupViews must run last because it reads isDetail, remarkText and ioCount, which are
        // set above.
        findViewById(R.id.product_package_detail).setOnClickListener(this);
        setupViews();
    }
    /**
     * 保存商品信息
     */
    private void saveProduct() {
        try {
            // The field is overwritten even if a check below fails and the method returns early.
            ioCount = countEdit.getText().toString();
            JSONArray validatorArr = new JSONArray();


            // A single required-input rule for the quantity; when it fails, its error message is
            // shown and nothing is saved.
            validatorArr.put(new JSONObject()
                    .put(Validator.Param_Tip, "数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, ioCount)
                    .put(Validator.Param_Type, 16));

            JSONObject validatorObj = Validator.validatorData(validatorArr);
            if (!validatorObj.getBoolean(Validator.Param_CanExecute)) {
                alert(validatorObj.getString(Validator.Param_ErrorMsg));
                return;
            }

            // Rejects zero and negatives, e.g. "0" or "-2" stops here.
            if(StringUtil.strToDouble(ioCount)<=0)
            {
                alert("数量必须大于0。");
                return;
            }

            // E.g. with an unsent count of "5", entering "6" stops here, while "5" or "4.5"
            // passes.
            if(StringUtil.strToDouble(ioCount)>StringUtil.strToDouble(ioUnsentCount))
            {
                alert("数量不能大于未出库数量。");
                return;
            }

            remarkText = remarkEdit.getText().toString();
            // The map is changed in place, so the add activity sees the new values without any
            // result intent.
            Map<String, Object> curProduct = IOOutAddActivity.listData.get(position);
            curProduct.put("IOCount",ioCount);
            curProduct.put("IORemark",remarkText);

            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Failed responses show their RP_Message in a dialog; a successful ACT_QueryMerchandiseById
     * response changes nothing here.
     */
    @Override
    public void handle(Object resultObj, MessageType what) {
        try {
            if (resultObj instanceof BusinessData) {
                BusinessData data = (BusinessData) resultObj;
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_QueryMerchandiseById"
                            .equals(data.getActionName())) {
                    }
                } else {
                    sendMessageToActivity(data.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupViews() {


        // Minus: empty text becomes "0"; a value above 1 drops by one with a floor of 1, e.g.
        // "3.5" gives "2.5" and "1.5" gives "1"; a value of 1 or less is left alone; a parse error
        // resets it to "0".
        shortBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String countStr = countEdit.getText()
                        .toString();
                try {
                    if (StringUtil.isStringEmpty(countStr)
                            ) {
                        countEdit.setText("0");
                    } else if (StringUtil.strToDouble(countStr) > 1) {
                        countEdit.setText(new BigDecimal(countStr.trim()).subtract(BigDecimal.ONE).max(BigDecimal.ONE).toPlainString());
                    }
                } catch (Exception ex) {
                    countEdit.setText("0");
                }

                updateShortButton();
            }

        });

        // Plus: empty text or a parse error gives "1"; otherwise the text is turned into an int by
        // StringUtil.StringToInt and increased by one, e.g. "4" gives "5".
        plusBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String countStr = countEdit.getText()
                        .toString();
                try {
                    if (StringUtil.isStringEmpty(countStr)
                            ) {
                        countEdit.setText("1");
                    } else
                        countEdit.setText((StringUtil
                                .StringToInt(countStr) + 1) + "");
                } catch (Exception ex) {
                    countEdit.setText("1");
                }
                updateShortButton();
            }

        });

        String productName = getIntent().getStringExtra("ProductName");

        remarkEdit.setText(remarkText);

        ((TextView) findViewById(R.id.product_name))
                .setText(productName);

        referPriceView = (TextView) findViewById(R.id.refer_price);

        // The count is set before addCountWatcher runs, so the initial value does not go through
        // the watcher's format check.
        countEdit.setText(ioCount);

        if (!isDetail) {
            addCountWatcher();
            updateShortButton();
            // The unsent count is shown as an int, so a decimal value is shown in its StringToInt
            // form.
            referPriceView.setText("未出库数量：" + StringUtil.StringToInt(ioUnsentCount) + "个");
        } else {
            referPriceView.setVisibility(View.GONE);
            findViewById(R.id.count_ll).setVisibility(View.GONE);
            // Detail mode replaces the stepper row with a read-only count field and locks the
            // remark.
            FormEditText countTv = (FormEditText) findViewById(R.id.count_detail);
            countTv.setVisibility(View.VISIBLE);
            countTv.setText(ioCount);

            remarkEdit.setCanEdit(false);
        }
    }

    /**
     * 数量输入监听
     */
    private void addCountWatcher() {
        // Only warns about the format: the text is never changed, so a bad value stays until
        // saveProduct rejects it.
        countEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (updatingCount) {
                    return;
                }
                updatingCount = true;

                String countStr = countEdit.getText()
                        .toString();
                if (StringUtil.isStringEmpty(countStr)) {
                    updatingCount = false;
                } else {
                    // The toast allows up to two decimals and values under one billion; the minus
                    // button also refreshes through updateShortButton.
                    if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit
                            .getText().toString())) {
                        AndroidUtil
                                .showToastMessage(OutProductPackageEditActivity.this,
                                        "请输入正确的数量，如2.00或2，必须小于10亿（不含）",
                                        Toast.LENGTH_LONG);
                    }

                    updatingCount = false;
                    updateShortButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void updateShortButton() {
        // A count of 1 or less, or text that cannot be parsed, gives the minus button its disabled
        // look, which matches the minus logic making no change at or below 1.
        if (StringUtil.strToDouble(countEdit.getText().toString()) <= 1) {
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
        } else {
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }

        getIntent().getIntExtra("OweState", 0);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId())
        {
            // Forwards the raw "PackageDetail" string, not the parsed packageDetail field, so
            // ProductPackageInfoActivity parses it again.
            case R.id.product_package_detail:
                Intent intent = new Intent();
                intent.setAction(WiseActions.ProductPackageInfo_Action);
                intent.putExtra("PackageDetail",getIntent().getStringExtra("PackageDetail") );
                startActivity(intent);
                break;
        }

    }

}
