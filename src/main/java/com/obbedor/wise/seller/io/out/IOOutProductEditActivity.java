/*
 * Edits one product line of an outbound document held in the static IOOutAddActivity.listData, at
 * the index from the Position extra. initView reads the line's fields from Intent extras and then
 * calls updateView. updateView picks one of two modes: a stepper mode with minus/plus buttons and
 * an editable count, or a serial-number mode where the count is locked and follows the length of
 * the static snList filled by the serial picker. saveProduct validates the count and writes
 * IOCount and IORemark back into listData before finishing, and in serial mode it also writes
 * SNList. onDeleteClick asks for confirmation and then removes the line.
 */
package com.obbedor.wise.seller.io.out;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOOutProductEditActivity extends BaseActivity {
    SaleAndStorageBusiness business = null;

    String productId = "";

    private String logTag = "IOInProductEditActivity";
    private TitleBarView titleBar = null;
    /**
     * ioCount is the quantity being issued, kept as text. ioNCount is the quantity not yet issued
     * and is the upper limit for ioCount. position is the index of this line in
     * IOOutAddActivity.listData.
     */
    private String ioCount = "";
    private String ioNCount= "";
    private int position = 0;
    private EditText countEdit = null;
    private int snManage = 0;
    private Button shortBtn = null;
    private Button plusBtn = null;
    private Button mustAddSnBtn = null;
    /**
     * "0" means the unit allows only whole numbers. The save check and the text watcher both test
     * for this value.
     */
    private String isDecimal = "";
    private String unitName = "";
    private String productForm = "";
    private String propertyList = "";
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    private String productName = "";
    private String productImg = "";
    private String busiType = "";
    private boolean isBuyReturn = false;
    private String busiDetailId = "";
    private String remark = "";
    private FormRemarkEditText remarkEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.io_out_product_edit);
        initView();
    }

    private void initView() {
        business = new SaleAndStorageBusiness(this);

        titleBar = (TitleBarView)findViewById(R.id.titleBar);

        productId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductId);
        ioCount = getIntent().getStringExtra("IOCount");
        ioNCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);
        position = getIntent().getIntExtra("Position",0);
        unitName = getIntent().getStringExtra("UnitName");
        isDecimal = getIntent().getStringExtra("IsDecimal");
        productForm = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductForm);
        propertyList = getIntent().getStringExtra(IOInListDataAdapter.PARAM_PropertyList);
        warehouseId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_WarehouseId);
        warehouseName = getIntent().getStringExtra("WarehouseName");
        branchName = getIntent().getStringExtra("BranchName");
        snManage = getIntent().getIntExtra(IOInListDataAdapter.PARAM_SNManage, 0);
        productName = getIntent().getStringExtra("ProductName");
        busiDetailId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_BusiDetailId);
        busiType = getIntent().getStringExtra("BusiType");
        isBuyReturn = getIntent().getBooleanExtra(IOInListDataAdapter.PARAM_IsBuyReturn, false);

        // remark keeps its empty default unless the IORemark extra is present.
        if (getIntent().hasExtra("IORemark"))
            remark = getIntent().getStringExtra("IORemark");
        remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);
        // With product type 2 the remark field is hidden. Its text, set from remark in updateView,
        // is still read and saved by saveProduct.
        if (BusiUtil.getProductType() == 2) {
            remarkEdit.setVisibility(View.GONE);
        }
        if (getIntent().hasExtra(IOInListDataAdapter.PARAM_ProductImg))
            productImg = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductImg);
        // A parse failure leaves snList null.
        snList = null;
        if(getIntent().hasExtra("SNList")){
            try {
                if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
                    snList = new JSONArray(getIntent().getStringExtra("SNList"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        countEdit = (EditText) findViewById(R.id.count);
        shortBtn = (Button)findViewById(R.id.short_btn);
        plusBtn = (Button)findViewById(R.id.plus_btn);
        mustAddSnBtn = (Button) findViewById(R.id.must_add_sn_btn);
        mustAddSnBtn.setText("选择序列号");

        titleBar.setTitle("出库商品");

        final IOOutProductEditActivity activity = this;
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onSaveClick(v);
            }
        }, "保存");

        // Delete is offered only when the document has more than one line, so the last product
        // cannot be removed here.
        if(IOOutAddActivity.listData.size() > 1){
            findViewById(R.id.delete_product).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.onDeleteClick(v);
                        }
                    });
        }else{
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }

        // updateView must run after the views are looked up and snList is parsed, because it reads
        // both.
        updateView();

        findViewById(R.id.product_image).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onProductImageClick(v);
                    }
                });
        
        EditText et = (EditText) this.findViewById(R.id.et_focus);
        et.clearFocus();
    }

    private void onSaveClick(View v){
        saveProduct();
    }

    private void onDeleteClick(View v){
    	IOOutProductEditActivity activity = this;
        confirm("确认要从单据中删除该商品吗?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.deleteProduct(dialog, which);
            }
        });
    }

    private void deleteProduct(DialogInterface dialog, int which){
        // Removing by index shifts every later line down by one. The screen then closes.
        IOOutAddActivity.listData.remove(position);
        baseAct.finish();
    }

    private void onProductImageClick(View v){
        showProductImage(productImg);
    }

    /**
     * Set by refreshButtons and checked by onMinusClick and onPlusClick. A disabled-looking button
     * therefore does nothing when tapped.
     */
    private boolean canDecrease = true;
    private boolean canIncrease = true;
    private void saveProduct() {
        try {
            JSONArray validatorArray = new JSONArray();

            ioCount = countEdit.getText().toString();

            remark = remarkEdit.getText().toString();
            
            // The count is required and is checked by Validator. On failure, Validator's message
            // is shown and nothing is written.
            validatorArray.put(new JSONObject().put(Validator.Param_Tip,"数量")
            .put(Validator.Param_MustInput, true)
            .put(Validator.Param_Value, ioCount)
            .put(Validator.Param_Type, 16));
            
            JSONObject validatorObj = Validator.validatorData(validatorArray);

            if(!validatorObj.getBoolean(Validator.Param_CanExecute)) {
                alert(validatorObj.getString(Validator.Param_ErrorMsg));
                return;
            }

            // For example, with ioNCount "5", a count of "0" fails here and a count of "6" fails
            // at the next check.
            if(StringUtil.strToDouble(ioCount)<=0){
                alert("数量必须大于0。");
                return;
            }

            double dIoCount = StringUtil.strToDouble(ioCount), dIoNCount = StringUtil.strToDouble(ioNCount);

            if(dIoCount > dIoNCount){
                alert("数量不能大于未出库数量。");
                return;
            }

            // With isDecimal "0", a count such as "2.5" fails CommonUtil.checkInt and is rejected.
            if ("0".equals(isDecimal) && !CommonUtil.checkInt(ioCount)) {
                alert("单位为 " + unitName + " 时，商品数量不能为小数。");
                return;
            }
             
            // In serial mode the save passes in two cases: snList is non-null and its length
            // equals the integer count, or snList is null and the count converts to 0. For
            // example, count 3 with three serials saves, while count 3 with two serials shows the
            // toast.
            if(snManage != 0 && isOpenSn){ //必须录入序列号
                boolean isSnFlag = false;
                if(snList != null || StringUtil.StringToInt(ioCount)==0){
                    if(snList == null || StringUtil.StringToInt(ioCount)==snList.length())
                        isSnFlag = true;
                }
                if(!isSnFlag){
                    AndroidUtil.showToastMessage(this, "该商品出库数量与序列号数量不一致，请维护序列号！",Toast.LENGTH_LONG);
                    return;
                }
                // In serial mode IOCount is stored as the integer serial count. Stepper mode
                // stores the count text as typed.
                IOOutAddActivity.listData.get(position).put("SNList",snList);
                IOOutAddActivity.listData.get(position).put("IORemark",remark);
                IOOutAddActivity.listData.get(getIntent().getIntExtra("Position",1)).put("SNList",snList);
                IOOutAddActivity.listData.get(getIntent().getIntExtra("Position",1)).put("IOCount",snList.length());
            }else{
                IOOutAddActivity.listData.get(getIntent().getIntExtra("Position",1)).put("IOCount",ioCount);
                IOOutAddActivity.listData.get(position).put("IORemark",remark);
            }
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Only failed responses are handled: their message is shown as a dialog. Successful responses
     * are ignored.
     */
    @Override
    public void handle(Object result, MessageType messageType) {
        try {
            if(result instanceof BusinessData) {
                BusinessData bd = (BusinessData)result;

                if(!bd.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both the look and the allowed state of the stepper buttons. With count 1 and ioNCount
     * 5, minus is disabled and plus is enabled (5 - 1 = 4). With count 4.5 and ioNCount 5, plus is
     * disabled because 0.5 < 1.
     */
    private void refreshButtons(){
        double count = StringUtil.strToDouble(countEdit.getText().toString());
        double max = StringUtil.strToDouble(ioNCount);
        if(count<=1){
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            canDecrease = false;
        }else{
            canDecrease = true;
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }
        if(StringUtil.sub(max,count)<1){
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            canIncrease = false;
        }
        else {
            canIncrease = true;
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
        }
    }

    private void updateView(){
        // Stepper mode applies when the product has no serial management or isOpenSn is false.
        // Otherwise the count can only change through the serial picker.
        if(snManage==0 || !isOpenSn){
            shortBtn.setVisibility(View.VISIBLE);
            plusBtn.setVisibility(View.VISIBLE);
            mustAddSnBtn.setVisibility(View.GONE);
            countEdit.setEnabled(true);
            shortBtn.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMinusClick(v);
                        }
                    });
            plusBtn.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPlusClick(v);
                        }
                    });
        }else{
            findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
            shortBtn.setVisibility(View.GONE);
            plusBtn.setVisibility(View.GONE);
            mustAddSnBtn.setVisibility(View.VISIBLE);
            countEdit.setEnabled(false);

            mustAddSnBtn.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSelectSnClick(v);
                        }
                    });
        }
        remarkEdit.setText(remark);
        ((TextView)findViewById(R.id.product_name)).setText(productName);
        ((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
        ((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyList));
        ((TextView)findViewById(R.id.ioNCount)).setText(StringUtil.getCountByUnit(StringUtil.strToDouble(ioNCount),
                isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits())+unitName);

        // Serial mode shows the count as an integer. Stepper mode formats it by unit and the
        // configured number of decimal digits.
        if(snManage!=0&&isOpenSn)
            countEdit.setText(""+StringUtil.StringToInt(ioCount));
        else
            countEdit.setText(StringUtil.getCountByUnit(ioCount, isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));

        // previousText is captured before each edit. If the new text has a "." and the unit is
        // whole-number only, the old text is restored, the cursor moves to the end, and a toast is
        // shown. The restored text has no ".", so the second pass through onTextChanged does
        // nothing.
        countEdit.addTextChangedListener(new TextWatcher() {
            private String previousText = "";  //  之前值

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".") && isDecimal.equals("0")) {  //  输入小数且单位不能为小数
                    countEdit.setText(previousText);
                    Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());
                    AndroidUtil.showToastMessage(baseAct, "单位为 " + unitName + " 时，不允许输入小数", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The image is loaded only when a path was passed, with no_photo as the placeholder.
        ImageView productImageView = (ImageView) findViewById(R.id.product_image);
        if (StringUtil.isStringNotEmpty(productImg))
            new AsyncImageLoader(this, isHidePicture).loadDrawableByPicasso(productImageView, productImg,R.drawable.no_photo);
        refreshButtons();
    }

    /**
     * Static, so its value outlives this activity. It is cleared when this screen opens and then
     * filled from the SNList extra or the serial picker.
     */
    public static JSONArray snList;
    /**
     * Opens the serial picker with request code 1. It passes the warehouse, the not-yet-issued
     * count and the current snList as text, if there is one. onActivityResult handles the reply.
     */
    private void onSelectSnClick(View v){
        Intent intent = new Intent();
        intent.putExtra("classType", "IOOutEdit");
        intent.putExtra("ProductId",productId);
        intent.putExtra("WarehouseId",warehouseId);
        intent.putExtra("WarehouseName",warehouseName);
        intent.putExtra("BranchName",branchName);
        intent.putExtra("IONCount",ioNCount);
        intent.putExtra("Position",position);
        intent.putExtra("BusiDetailId",busiDetailId);
        intent.putExtra("BusiType",busiType);
        intent.putExtra("IsBuyReturn",isBuyReturn);
        if(snList!=null)
            intent.putExtra("SNList",snList.toString());
        intent.setAction(WiseActions.SelectSn_Action);
        startActivityForResult(intent, 1);
    }

    /**
     * An empty field becomes "0". A value above 1 drops by 1, for example "3.5" becomes 2.5,
     * formatted by parseCountView. A value of 1 or less stays unchanged. Any parse error resets
     * the field to "0".
     */
    private void onMinusClick(View v){
        if(canDecrease){
            String shortCountStr = countEdit.getText().toString();
            try{
                if(StringUtil.isStringEmpty(shortCountStr)){
                    countEdit.setText("0");
                }
                else{
                    double shortCount = StringUtil.strToDouble(shortCountStr);
                    if(shortCount>1){
                        shortCountStr = ""+StringUtil.sub(shortCount, 1);
                        shortCountStr = StringUtil.parseCountView(shortCountStr);
                        countEdit.setText(shortCountStr);
                    }
                }
            }catch (Exception ex){
                countEdit.setText("0");
            }

            refreshButtons();
        }
    }

    /**
     * An empty field becomes "1". Otherwise 1 is added, for example "2" becomes 3, formatted by
     * parseCountView. Any error resets the field to "1".
     */
    private void onPlusClick(View v){
        if(canIncrease){
            String plusCount = countEdit.getText().toString();
            try{
                if(StringUtil.isStringEmpty(plusCount)){
                    countEdit.setText("1");
                }else{
                    plusCount = ""+StringUtil.add(StringUtil.strToDouble(plusCount), 1);
                    plusCount = StringUtil.parseCountView(plusCount);
                    countEdit.setText(plusCount);
                }
            }catch (Exception ex){
                countEdit.setText("1");
            }
            refreshButtons();
        }
    }

    /**
     * In serial mode the count is resynced to the length of the static snList each time the
     * activity restarts.
     */
    @Override
    protected void  onRestart(){
        if(snManage!=0 && isOpenSn && snList!=null)
            countEdit.setText("" + snList.length());
        
        super.onRestart();
    }

    /**
     * Acts only when both the request code and the result code are 1. The list arrives under the
     * lowercase "snList" key and replaces the static snList, and the count is set to its length. A
     * parse error keeps the previous list.
     */
    @Override
    protected void onActivityResult(int uCode, int ideCode, Intent intent) {
        super.onActivityResult(uCode, ideCode, intent);
        if (uCode == 1 && ideCode == 1) {
            try {
                snList = new JSONArray(intent.getStringExtra("snList"));
                countEdit.setText("" + snList.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
