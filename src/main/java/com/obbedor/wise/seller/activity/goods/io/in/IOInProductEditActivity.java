/*
 * Edits one row of the stock-in document kept in IOInAddActivity.listData. initViews reads the
 * row's product, warehouse, counts, remark and serial numbers from Intent extras. bindData then
 * fills the views and wires either the +/- count buttons or the serial-number button, depending on
 * whether serial management is on. saveProduct writes the count and remark back to the row only
 * when its checks pass, then finishes the activity. The public static snList carries the row's
 * serial numbers, and onRestart copies its length into the count field when the user returns to
 * this screen.
 */
package com.obbedor.wise.seller.activity.goods.io.in;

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
 * 入库商品编辑
 */
public class IOInProductEditActivity extends BaseActivity{
    /**
     * Serial numbers of the row being edited, as a JSON array. It is static, so it outlives this
     * instance; it is reset in initViews and read again by saveProduct and onRestart. Null means
     * no serial numbers were supplied.
     */
    public static JSONArray snList = null;

    private String className = "IOInProductEditActivity";
    SaleAndStorageBusiness saleAndStorageBusiness = null;
    private TitleBarView titleBar = null;
    String productId = "";
	/**
	 * Count being received, as text: first taken from the extra, then replaced by the edit box
	 * text when saving.
	 */
	private  String ioCount = "";
    /**
     * Quantity still not received; it is the upper limit for the count in saveProduct and in the
     * plus-button state.
     */
    private String unreceivedCount = "";
    private int position = 0;
    private EditText countEdit = null;
    /**
     * A non-zero value together with isOpenSn switches the screen to serial-number mode, where the
     * count cannot be typed and follows the number of serials.
     */
    private int snManage = 0;
    private Button shortBtn = null, plusBtn = null,mustAddSnBtn = null;
    /**
     * "0" forbids fractional counts; this is enforced both while typing and on save.
     */
    private String isDecimal = "";
    private String unitName = "";
    private String productForm = "";
	private String propertyList = "";
    private String warehouseId = "";
    private String warehouseName = "";
    private String branchName = "";
    private String productName = "";
    private String productImage = "";
    private String busiType = "";
    /**
     * Together with busiType, these decide which serial-number screen opens and which detail id it
     * receives.
     */
    private boolean isSaleReturn  = false;
    private String busiDetailId = "";
    private String relateHasDetailIoId = "";
    private String ioRemark = "";
    private FormRemarkEditText remarkEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.io_in_product_edit);

        initViews();
    }

    /**
     * Order matters: every extra and snList must be read before bindData runs, because bindData
     * picks the mode and fills the views from them.
     */
    private void initViews() {
        //初始化业务类
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);

        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        productId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductId);
        ioCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IOCount);
        unreceivedCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);
        position = getIntent().getIntExtra("Position", 0);
        unitName = getIntent().getStringExtra(IOInListDataAdapter.PARAM_UnitName);
        isDecimal = getIntent().getStringExtra("IsDecimal");
        productForm = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductForm);
		propertyList = getIntent().getStringExtra(IOInListDataAdapter.PARAM_PropertyList);
        warehouseId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_WarehouseId);
        warehouseName = getIntent().getStringExtra(IOInListDataAdapter.PARAM_WarehouseName);
        branchName = getIntent().getStringExtra(IOInListDataAdapter.PARAM_BranchName);
        snManage = getIntent().getIntExtra(IOInListDataAdapter.PARAM_SNManage,0);
        productName = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductName);
        busiDetailId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_BusiDetailId);
        busiType = getIntent().getStringExtra(IOInListDataAdapter.PARAM_BusiType);
        isSaleReturn = getIntent().getBooleanExtra(IOInListDataAdapter.PARAM_IsSaleReturn,false);
        relateHasDetailIoId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_RelateHasDetailIOId);

        // IORemark is optional; without it the remark starts empty.
        if(getIntent().hasExtra("IORemark")){
            ioRemark = getIntent().getStringExtra("IORemark");
        }
        remarkEdit = (FormRemarkEditText)findViewById(R.id.remark);
        remarkEdit.setMaxLength(100);
        // The remark field is hidden when the product type is 2, but its text is still saved.
        if(BusiUtil.getProductType() == 2){
            remarkEdit.setVisibility(View.GONE);
        }

        if(getIntent().hasExtra(IOInListDataAdapter.PARAM_ProductImg))
            productImage = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductImg);

        // snList is cleared here; an empty SNList extra leaves it null.
        snList = null;
        // A malformed SNList string is only logged and leaves snList null.
        if(getIntent().hasExtra("SNList")){
            try {
                if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
                    snList = new JSONArray(getIntent().getStringExtra("SNList"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        countEdit = (EditText)findViewById(R.id.count);
        shortBtn = (Button)findViewById(R.id.short_btn);
        plusBtn = (Button)findViewById(R.id.plus_btn);
        mustAddSnBtn = (Button)findViewById(R.id.must_add_sn_btn);

        // The label says "select" for the two cases that open the selection screen in bindData
        // (busiType 4 with a sale return, or busiType 7) and "add" for every other case.
        if((StringUtil.StringToInt(busiType) == 4 && isSaleReturn)
                || StringUtil.StringToInt(busiType) == 7){
            mustAddSnBtn.setText("选择序列号");
        }else{
            mustAddSnBtn.setText("新增序列号");
        }

        titleBar.setTitle("入库商品");
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               saveProduct();
            }
        }, "保存");

        // Deleting is offered only while the document has more than one row, so its last row
        // cannot be removed from this screen.
        if(IOInAddActivity.listData.size() > 1){
	        this.findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener(){
	    		@Override
	    		public void onClick(View arg0) {
	    			confirm("确认要从单据中删除该商品吗?",new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface arg0, int arg1) {
	    					// Removes the row by the index received at launch; IOInAddActivity
	    					// sees the change because listData is shared.
	    					IOInAddActivity.listData.remove(position);
	    					baseAct.finish();
	    				}
	    			});
	    		}
	    	});
        }else{
            findViewById(R.id.delete_product).setVisibility(View.GONE);
        }

        bindData();

        this.findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showProductImage(productImage);
            }
        });

        this.findViewById(R.id.et_focus).clearFocus();
    }

    /**
     * Validates the typed count, then stores it in the shared row. Any failed check shows a
     * message and leaves the row unchanged, and the activity stays open.
     */
    private void saveProduct(){
        try {
            JSONArray validatorArray = new JSONArray();
            ioCount = countEdit.getText().toString();
            // Builds a single rule: the count must be entered and must pass validator type 16.
            // Validator.validatorData reports the result through CanExecute and ErrorMsg.
            validatorArray.put(new JSONObject().put(Validator.Param_Tip,"数量")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value,ioCount)
                    .put(Validator.Param_Type,16));

            JSONObject validator = Validator.validatorData(validatorArray);
            if(!validator.getBoolean(Validator.Param_CanExecute)){
                alert(validator.getString(Validator.Param_ErrorMsg));
            }else{
                ioRemark = remarkEdit.getText().toString();
                // These checks run in order, and the first failure wins. For example, with 5
                // unreceived, "6" is rejected as too large; with isDecimal "0", "2.5" is rejected
                // as fractional.
                if(StringUtil.strToDouble(ioCount) <= 0){
                    alert("数量必须大于0。");
                }else if(StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(unreceivedCount)){
                    alert("数量不能大于未入库数量。");
                }else if("0".equals(isDecimal) && !CommonUtil.checkInt(ioCount)){
                    alert("单位为 "+unitName+" 时，商品数量不能为小数。");
                }else{
                    // In serial mode, the number of serials decides the saved count rather than
                    // the typed text.
                    if(snManage != 0 && isOpenSn){
                        boolean validSn = false;
                        // With snList present, the integer count must equal the number of serials.
                        // For example, count "3" with 3 serials passes, but with 2 serials a toast
                        // is shown and nothing is saved. With snList null, the count must convert
                        // to 0.
                        if((snList != null || StringUtil.StringToInt(ioCount) == 0) &&
                                (snList == null || StringUtil.StringToInt(ioCount) == snList.length())){
                            validSn = true;
                        }
                        if (!validSn) {
                            AndroidUtil.showToastMessage(this, "该商品入库数量与序列号数量不一致，请维护序列号！", 1);
                            return;
                        }
                        IOInAddActivity.listData.get(position).put("SNList",snList);
                        IOInAddActivity.listData.get(position).put("IORemark",ioRemark);

                        // Position is read again here with a default of 1; this resolves to the
                        // same row as the position field whenever the extra was passed.
                        IOInAddActivity.listData.get(getIntent().getIntExtra("Position", 1))
                                .put("SNList", snList);
                            // IOCount is rewritten from the serial count, so the stored count
                            // always matches the list that was saved with it.
                            IOInAddActivity.listData.get(getIntent().getIntExtra("Position", 1))
                                    .put("IOCount", snList.length() + "");
                    }else {
                        // Outside serial mode, the validated text is stored as-is.
                        IOInAddActivity.listData.get(getIntent().getIntExtra("Position", 1))
                                .put("IOCount", ioCount);
                        IOInAddActivity.listData.get(position).put("IORemark",ioRemark);
                    }
                    finish();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData res = (BusinessData) data;

                // 获取返回数据并判断是否操作成功
                if (!res.getData().getBoolean(BusinessData.RP_IsSuccess)) {// 操作失败
                    String errorMsg = res.getData().getString(
                            BusinessData.RP_Message);
                    sendMessageToActivity(errorMsg, MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These flags mirror the button images; a click is ignored while its flag is false.
     */
    private boolean isShortEnabled = true;
    private boolean isPlusEnabled = true;

    /**
     * 刷新+/-按钮的样式
     */
    private void refreshCountButtons(){
        double count = StringUtil.strToDouble(countEdit.getText().toString());
        double countN = StringUtil.strToDouble(unreceivedCount);
        if(count <= 1){
            shortBtn.setBackgroundResource(R.drawable.short_btn_false);
            isShortEnabled = false;
        }else{
            isShortEnabled = true;
            shortBtn.setBackgroundResource(R.drawable.short_btn_true);
        }

        if(StringUtil.sub(countN,count) < 1){
            plusBtn.setBackgroundResource(R.drawable.plus_btn_false);
            isPlusEnabled = false;
        }else{
            isPlusEnabled = true;
            plusBtn.setBackgroundResource(R.drawable.plus_btn_true);
        }

    }

    private void bindData(){

        // Serial mode: the count field is locked and only the serial button is shown.
        if(snManage != 0 && isOpenSn){
                this.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
                mustAddSnBtn.setVisibility(View.VISIBLE);
                countEdit.setEnabled(false);

            mustAddSnBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // Sale returns of busiType 4 and busiType 7 open the selection screen with
                    // different detail ids; every other type opens the add screen.
                    if((StringUtil.StringToInt(busiType) == 4 && isSaleReturn)
                            ){
                        intent.setAction(WiseActions.SelectSn_Action);
                        intent.putExtra("classType", "IOInEdit");
                        intent.putExtra("BusiDetailId", busiDetailId);
                        if(snList != null) intent.putExtra("SNList", snList.toString());
                    }else if(StringUtil.StringToInt(busiType) == 7){
                        intent.setAction(WiseActions.SelectSn_Action);
                        intent.putExtra("classType", "IOInEdit");
                        intent.putExtra("BusiDetailId", relateHasDetailIoId);
                        if(snList != null) intent.putExtra("SNList", snList.toString());
                    }
                    else{
                        intent.setAction(WiseActions.AddSn_Action);
                        intent.putExtra("ClassType", "IOInEdit");
                        // The add screen receives the serials under "SnList" and "ClassType",
                        // while the selection screen uses "SNList" and "classType"; each key must
                        // match what its target screen reads.
                        if(snList != null) intent.putExtra("SnList", snList.toString());
                    }
                    intent.putExtra("BusiType", busiType);
                    intent.putExtra("ProductId", productId);
                    intent.putExtra("WarehouseId", warehouseId);
                    intent.putExtra("BranchName", branchName);
                    intent.putExtra("WarehouseName",warehouseName);
                    intent.putExtra("IONCount","" + unreceivedCount);
                    // Position lets the serial screen refer to the same row of the document.
                    intent.putExtra("Position",position);

                    baseContext.startActivity(intent);
                }
            });
        }else{
            shortBtn.setVisibility(View.VISIBLE);
            plusBtn.setVisibility(View.VISIBLE);
            mustAddSnBtn.setVisibility(View.GONE);
            countEdit.setEnabled(true);

            shortBtn.setOnClickListener(new View.OnClickListener() {// 数量减
                @Override
                public void onClick(View v) {
                    // Decrements only while the count is above 1. Empty text becomes "0", and any
                    // parse failure also resets the count to "0".
                    if(isShortEnabled){
                        String count = countEdit.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(count)) {
                                countEdit.setText("0");
                            } else if (StringUtil.strToDouble(count) > 1) {
                                // A count containing a dot keeps its decimal form, rounded to the
                                // user's count decimal digits. For example, "2.50" becomes 1.5
                                // formatted to that precision.
                                if (count.indexOf(".") > -1) {
                                    double cItem = Double.parseDouble(count);
                                    countEdit.setText(StringUtil.doubleToStringForCount(cItem - 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
                                } else {
                                    int cItem = Integer.parseInt(count);
                                    countEdit.setText("" + (cItem - 1));
                                }
                            }
                        } catch (Exception e) {
                            countEdit.setText("0");
                        }
                        refreshCountButtons();
                    }
                }
            });

            plusBtn.setOnClickListener(new View.OnClickListener() {// 数量加
                @Override
                public void onClick(View v) {
                    // Empty text becomes "1"; otherwise the count goes up by one in the same
                    // integer or decimal form. Parse failures reset it to "1", and
                    // refreshCountButtons then recomputes both buttons' enabled state.
                    if(isPlusEnabled){
                        String count = countEdit.getText().toString();
                        try {
                            if (StringUtil.isStringEmpty(count)) {
                                countEdit.setText("1");
                            } else {
                                if (count.indexOf(".") > -1) {
                                    double cItem = Double.parseDouble(count);
                                    countEdit.setText(StringUtil.doubleToStringForCount(cItem + 1, UserLoginInfo.getInstances().getCountDecimalDigits()));
                                } else {
                                    int cItem = Integer.parseInt(count);
                                    countEdit.setText("" + (cItem + 1));
                                }
                            }
                        } catch (Exception e) {
                            countEdit.setText("1");
                        }
                        refreshCountButtons();
                    }
                }
            });
        }

        remarkEdit.setText(ioRemark);
        ((TextView)findViewById(R.id.product_name)).setText(productName);
        ((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
		((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyList));
        ((TextView)findViewById(R.id.ioNCount)).setText(StringUtil.getCountByUnit(unreceivedCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);
        // In serial mode, the count is shown raw; otherwise it is formatted for the unit's decimal
        // rules.
        if(snManage != 0 && isOpenSn)
            countEdit.setText(""+ioCount);
        else
            countEdit.setText(StringUtil.getCountByUnit(ioCount, isDecimal, UserLoginInfo.getInstances().getCountDecimalDigits()));
        // Rejects a typed dot for units that forbid decimals, by restoring the text captured in
        // beforeTextChanged.
        countEdit.addTextChangedListener(new TextWatcher() {
            private String lastText = "";
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().contains(".") && isDecimal.equals("0")){
                    // This setText re-enters the watcher, but the restored text has no dot, so the
                    // recursion stops after one round.
                    countEdit.setText(lastText);

                    // Moves the cursor to the end, since replacing the text would otherwise leave
                    // it at the start.
                    Selection.setSelection(countEdit.getText(), countEdit.getText().toString().length());

                    AndroidUtil.showToastMessage(baseAct, "单位为 "+unitName+" 时，不允许输入小数", 1);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                lastText = s.toString();
            }
            public void afterTextChanged(Editable s) {
            }
        });

        ImageView productImageView = (ImageView)findViewById(R.id.product_image);
        // The image is loaded only when a URL was passed; no_photo is used as the placeholder.
        if(StringUtil.isStringNotEmpty(productImage)){
            new AsyncImageLoader(this, isHidePicture).loadDrawableByPicasso(productImageView, productImage, R.drawable.no_photo);
        }

        // Sets the initial +/- state from the count just displayed.
        refreshCountButtons();
    }

    @Override
    protected void onRestart(){
        if(snManage != 0 && isOpenSn && snList != null){
            countEdit.setText(""+snList.length());
        }
        super.onRestart();
    }
}
