/*
 * Lets the user edit, or in detail mode only view, the inbound count and remark of one entry in
 * the shared IOInAddActivity.listData list, chosen by the "Position" extra. initView reads the
 * intent extras, hides the price and tax rows, and wires the save, delete and package-detail
 * actions. It then calls bindListeners, which fills the fields and hooks up the minus and plus
 * buttons and the count watcher. Saving checks the typed count against the unstored count and
 * writes "IOCount" and "IORemark" back into that entry's map, while deleting removes the entry.
 * updateShortButton runs after each count change to restyle the minus button.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InProductPackageEditActivity extends BaseActivity implements
        android.view.View.OnClickListener
{
    SaleAndStorageBusiness business = null;

    private TitleBarView titleBar = null;

    String unusedText = "";
    /**
     * Starts as the IOCount extra and is shown in countEdit by bindListeners; saveProduct replaces
     * it with the edited text before validating.
     */
    private String ioCount = "";
    /**
     * Upper bound for a saved count, compared as a double in saveProduct and also shown in the
     * label under the count.
     */
    private String ioUnstoredCount = "";
    /**
     * Index into IOInAddActivity.listData used by both save and delete; it falls back to 0 when
     * the extra is absent.
     */
    private int position = 0;
    private EditText countEdit = null;
    /**
     * Re-entrancy guard for the count watcher; it is set and cleared within a single onTextChanged
     * call.
     */
    private boolean isCountUpdating = false;
    private Button shortButton = null;
    private Button plusButton = null;

    private String unusedName = "";
    String unusedNote = "";
    private TextView referPriceView = null;
    boolean unusedFlagOne = false;
    boolean unusedFlagTwo = false;
    String unusedCode = "";
    /**
     * Stays null when the PackageDetail extra is missing or is not a JSON array; the detail button
     * forwards the raw extra string instead of this array.
     */
    JSONArray packageDetail = null;
    /**
     * Set when the intent carries an IsDetail extra at all, whatever its value.
     */
    boolean isDetail = false;
    private String ioRemark = "";
    private FormRemarkEditText remarkEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busi_pt_product_edit);
        initView();
    }

    private void initView() {
        business = new SaleAndStorageBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);
        ioCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IOCount);
        ioUnstoredCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);
        position = getIntent().getIntExtra("Position", 0);
        findViewById(R.id.price).setVisibility(View.GONE);
        countEdit = (EditText) findViewById(R.id.count);

        findViewById(R.id.totalAmt).setVisibility(View.GONE);
        findViewById(R.id.taxRate).setVisibility(View.GONE);
        findViewById(R.id.taxAmt).setVisibility(View.GONE);
        findViewById(R.id.ll_rate).setVisibility(View.GONE);

        // The hasExtra guard keeps the "" default, because getStringExtra returns null for a
        // missing key.
        if(this.getIntent().hasExtra("IORemark")){
            ioRemark = getIntent().getStringExtra("IORemark");
        }

        remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);

        // Hiding the field keeps its text, which bindListeners fills from ioRemark, so saving
        // writes the incoming remark back unchanged.
        if(BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }

        shortButton = (Button) findViewById(R.id.short_btn);
        plusButton = (Button) findViewById(R.id.plus_btn);

        titleBar.setTitle("入库商品");


        ((TextView) findViewById(R.id.title)).setText("入库信息");

        if(this.getIntent().hasExtra("IsDetail"))
            this.isDetail = true;


        // The save button exists only in edit mode, so detail mode offers no path to saveProduct.
        if(!this.isDetail)
        {
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
                    new View.OnClickListener() {

                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            saveProduct();

                        }
                    }, "保存");
        }

        // Delete is offered only when editing and the list holds more than one entry, so the last
        // entry cannot be removed from this screen.
        if(this.isDetail)
        {
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }
        else if(IOInAddActivity.listData.size() > 1)
        {
            findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener()
            {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    InProductPackageEditActivity.this
                            .confirm("确定删除该入库商品吗?", new DialogInterface.OnClickListener() {
                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);
                                    // The entry is removed by the stored index, and then the
                                    // screen is closed through baseAct.
                                    IOInAddActivity.listData.remove(position);
                                    InProductPackageEditActivity.baseAct.finish();
                                }
                            });
                }
            });
        }else{
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }

        // A parse failure is only printed, and packageDetail stays null.
        if(this.getIntent().hasExtra("PackageDetail")){
            String packageStr = getIntent().getStringExtra("PackageDetail");
            try {
                this.packageDetail = new JSONArray(packageStr);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        findViewById(R.id.product_package_detail).setOnClickListener(this);

        // Must run after the extras and views above are read, because it fills the fields from
        // ioCount, ioRemark and isDetail.
        bindListeners();
    }

    private void saveProduct(){
        try
        {
            // The text is read from the field rather than the extra, so the user's edit is what
            // gets validated and stored.
            ioCount = countEdit.getText().toString();
            JSONArray validateJson = new JSONArray();

            JSONObject data = new JSONObject();
            data.put(Validator.Param_Tip, "数量");
            data.put(Validator.Param_MustInput, true);
            data.put(Validator.Param_Value, ioCount);
            data.put(Validator.Param_Type, 16);

            validateJson.put(data);

            // When CanExecute is false, the validator's ErrorMsg is shown and nothing is saved.
            JSONObject validateResult = Validator.validatorData(validateJson);
            if (!validateResult.getBoolean(Validator.Param_CanExecute)) {
                this.alert(validateResult.getString(Validator.Param_ErrorMsg));
                return;
            }

            ioRemark = remarkEdit.getText().toString();
            // Rejects, for example, "0" or "-2": the watcher's check allows negatives, so this is
            // where they are stopped.
            if (StringUtil.strToDouble(ioCount) <= 0) {
                this.alert("数量必须大于0。");
                return;
            }

            // With an unstored count of "5", an input of "6" is rejected, while "5" or "4.5"
            // passes because both sides are compared as doubles.
            if(StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(ioUnstoredCount)){
                this.alert("数量不能大于未入库数量。");
                return;
            }

            // The map is the list's own entry, so the puts below change the shared list directly,
            // and finish returns without a result intent.
            Map<String, Object> dataMap = IOInAddActivity.listData.get(position);
            dataMap.put("IOCount",ioCount);
            dataMap.put("IORemark",ioRemark);
            this.finish();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    /**
     * 处理消息
     */
    @Override
    public void handle(Object data, MessageType type)
    {
        try {
            // Only a failure reply has an effect here: its message is shown as a dialog, while a
            // successful ACT_QueryMerchandiseById reply is accepted without any action.
            if (data instanceof BusinessData) {
                BusinessData sbdata = (BusinessData) data;
                if (sbdata.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    // 处理每个接口返回的数据
                    if("ACT_QueryMerchandiseById".equals(sbdata.getActionName())){

                    }
                } else {
                    sendMessageToActivity(
                            sbdata.getData().getString(BusinessData.RP_Message),
                            MessageType.SHOW_DIALOG);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * 绑定相应的事件
     */
    private void bindListeners()
    {
        /*
         * 短按钮按下的相应的处理
		 */
        shortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // An empty field becomes "0". A value above 1 drops by one and is clamped at 1, so
                // "3.5" becomes "2.5" and "1.5" becomes "1". Values of 1 or less stay unchanged.
                // Text that BigDecimal cannot parse falls into the catch and resets to "0".
                String countstr = countEdit.getText().toString();
                try {
                    if (StringUtil.isStringEmpty(countstr))
                    {
                        countEdit.setText("0");
                    }
                    else
                    {
                        if (StringUtil.strToDouble(countstr) > 1)
                            countEdit.setText(new BigDecimal(countstr.trim()).subtract(BigDecimal.ONE).max(BigDecimal.ONE).toPlainString());
                    }
                } catch (Exception e)
                {
                    countEdit.setText("0");
                }
                updateShortButton();
            }
        });
        /*
         * plusButton按钮按下的事件处理
		 */
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Parses the text as an int and adds one, so "4" becomes "5". An empty field
                // becomes "1", and any exception also resets the field to "1".
                String countstr = countEdit.getText().toString();
                try {
                    if (StringUtil.isStringEmpty(countstr))
                    {
                        countEdit.setText("1");
                    }
                    else
                    {
                        countEdit.setText((StringUtil.StringToInt(countstr) + 1) + "");
                    }
                } catch (Exception e)
                {
                    countEdit.setText("1");
                }
                updateShortButton();
            }
        });

        String productName = this.getIntent().getStringExtra("ProductName");
        // The fields are filled here, before addCountWatcher is attached, so setting the initial
        // count does not trigger the watcher's toast.
        remarkEdit.setText(ioRemark);

        ((TextView)findViewById(R.id.product_name)).setText(productName);
        referPriceView = (TextView)findViewById(R.id.refer_price);
        countEdit.setText(ioCount);

        // Edit mode shows the unstored-count label and watches typing. Detail mode swaps the
        // editable count row for the read-only count_detail field and locks the remark.
        if(!this.isDetail){
            referPriceView.setText("未入库数量："+StringUtil.StringToInt(ioUnstoredCount) +"个");
            //增加对数量的改变监听
            this.addCountWatcher();
            updateShortButton();
        }else{
            referPriceView.setVisibility(View.GONE);
            findViewById(R.id.count_ll).setVisibility(View.GONE);

            FormEditText countDetail = (FormEditText) findViewById(R.id.count_detail);
            countDetail.setText(ioCount);
            countDetail.setVisibility(View.VISIBLE);

            remarkEdit.setCanEdit(false);
        }
    }


    /**
     * 增加对数量的改变监听
     */
    private void addCountWatcher()
    {
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Skips nested calls while a change is already being handled.
                if (InProductPackageEditActivity.this.isCountUpdating)
                    return;

                InProductPackageEditActivity.this.isCountUpdating = true;
                // Empty text is allowed silently, so the user can clear the field while typing.
                if(StringUtil.isStringEmpty(countEdit.getText()
                        .toString())){
                    InProductPackageEditActivity.this.isCountUpdating = false;
                    return;
                }

                // Invalid input only raises a toast and the text stays in the field; saveProduct
                // validates the count again before storing it.
                if (!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEdit.getText()
                        .toString())) {
                    AndroidUtil.showToastMessage(
                            InProductPackageEditActivity.this,
                            "请输入正确的数量，如2.00或2，必须小于10亿（不含）", 1);
                }

                InProductPackageEditActivity.this.isCountUpdating = false;

                // This is reached only for non-empty text, so clearing the field leaves the minus
                // button's previous look in place.
                updateShortButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after)
            {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 根据数量重置shortbutton的背景
     */
    private void updateShortButton()
    {
        // A count of 1 or less uses short_btn_false, which matches the minus handler leaving such
        // values unchanged; unparsable text goes through the same strToDouble comparison.
        if (StringUtil.strToDouble(countEdit.getText().toString()) <= 1)
            shortButton.setBackgroundResource(R.drawable.short_btn_false);
        else
            shortButton.setBackgroundResource(R.drawable.short_btn_true);
        this.getIntent().getIntExtra("OweState", 0);

    }

    @Override
    @Instrumented
    public void onClick(View v){
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            // Starts the screen registered for ProductPackageInfo_Action and passes it the raw
            // PackageDetail extra, not the parsed packageDetail, so a missing extra is passed on
            // as null.
            case R.id.product_package_detail:
                Intent intent = new Intent();
                intent.setAction(WiseActions.ProductPackageInfo_Action);

                intent.putExtra("PackageDetail",this.getIntent().getStringExtra("PackageDetail"));

                startActivity(intent);

                break;
        }
    }
}
