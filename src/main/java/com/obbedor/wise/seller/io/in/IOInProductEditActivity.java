/*
 * Edits one row of the inbound-stock list held in IOInAddActivity.listData: the count to receive,
 * a remark, and, for serial-managed products, the serial list. initView copies the row's values
 * from Intent extras into fields, then refreshView binds them to the form and chooses between
 * plus/minus buttons and a serial button. saveProduct checks the count and writes the count,
 * remark and serials back into listData before finishing; deleting removes that row instead. The
 * serial screen is started with request code 1, and its result replaces the static snList and the
 * count.
 */
package com.obbedor.wise.seller.io.in;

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

public class IOInProductEditActivity extends BaseActivity {
	
	SaleAndStorageBusiness storageBusiness = null;
	
	String productId = "";
	private String logTag = "IOInProductEditActivity";
	
	 private TitleBarView titleBar = null;
	 /**
	  * Count as text; starts as the IOCount extra and is replaced by the edit box text when
	  * saving.
	  */
	 private String ioCount = "";
	 /**
	  * Remaining quantity not yet received; it is the upper bound for the saved count and for the
	  * plus button.
	  */
	 private String notInCount = "";
	 /**
	  * Index of the edited row in IOInAddActivity.listData; delete and save both use it directly,
	  * so the list must keep its order while this screen is open.
	  */
	 private int position = 0;
	 private EditText countEdit = null;
	 
	 /**
	  * Non-zero marks a serial-managed product; together with the inherited isOpenSn flag it
	  * switches the form to serial entry.
	  */
	 private int snManage = 0;
			 
	 private Button shortButton = null;
	 private Button plusButton = null;
	 private Button snButton = null;
	 /**
	  * "0" means the unit takes only whole numbers, and then both typing and saving reject a
	  * decimal count.
	  */
	 private String isDecimal = "";
	 private String unitName = "";
		
	 private String productForm = "";			//规格
	 private String propertyList = "";			//属性
	 private String warehouseId = ""; 			//仓库Id
	 private String warehouseName = "";			//仓库名称
	 private String branchName = "";				//分店名称
	 private String productName = "";
	 private String productImage = "";
	 private String busiType = "";
	 private boolean isSaleReturn = false;
	 private String busiDetailId = "";//序列号使用
	 private String relateDetailIoId = "";
	 private String ioRemark = "";
	 private FormRemarkEditText remarkEdit = null;
	/**
	 * Static, so it outlives this screen. initView clears it and fills it only when a non-empty
	 * SNList extra arrives.
	 */
	public static JSONArray snList = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.io_in_product_edit);
		initView();
	}

	/**
	 * Reads every extra before any view is bound, because refreshView at the end depends on these
	 * fields; ioRemark and productImage keep their empty defaults when their extras are absent.
	 */
	private void initView() {
		storageBusiness = new SaleAndStorageBusiness(this);
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		productId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductId);
		ioCount = getIntent().getStringExtra("IOCount");
		notInCount = getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);
		position = getIntent().getIntExtra("Position", 0);
		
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
		busiType  = getIntent().getStringExtra("BusiType");
		isSaleReturn = getIntent().getBooleanExtra(IOInListDataAdapter.PARAM_IsSaleReturn,false);
		relateDetailIoId = getIntent().getStringExtra(IOInListDataAdapter.PARAM_RelateHasDetailIOId);
		if(getIntent().hasExtra("IORemark")){
			ioRemark = getIntent().getStringExtra("IORemark");
		}
		remarkEdit = (FormRemarkEditText) findViewById(R.id.remark);
		remarkEdit.setMaxLength(100);
		// Product type 2 hides the remark box, but its text is still read and saved.
		if (BusiUtil.getProductType() == 2) {
			remarkEdit.setVisibility(View.GONE);
		}
		
		if(getIntent().hasExtra(IOInListDataAdapter.PARAM_ProductImg))
			productImage = getIntent().getStringExtra(IOInListDataAdapter.PARAM_ProductImg);
		
		// A parse failure only prints the stack trace and leaves snList null.
		snList = null;
		if(getIntent().hasExtra("SNList")){
			try {
				if(StringUtil.isStringNotEmpty(getIntent().getStringExtra("SNList")))
					snList = new JSONArray( getIntent().getStringExtra("SNList"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		countEdit = (EditText)findViewById(R.id.count);
		shortButton = (Button)findViewById(R.id.short_btn);
		plusButton = (Button)findViewById(R.id.plus_btn);
		snButton = (Button)findViewById(R.id.must_add_sn_btn);
		
		// Sale returns (busiType 4 with the return flag) and busiType 7 are labelled as selecting
		// serials; every other type is labelled as adding them. openSnPage branches the same way.
		if((4 == StringUtil.StringToInt(busiType) && isSaleReturn) || 7 == StringUtil.StringToInt(busiType)){
			snButton.setText("选择序列号");
		}else{
			snButton.setText("新增序列号");
		}
		
		titleBar.setTitle("入库商品");
		titleBar.setBtnRightFirst(R.drawable.title_finish_btn,new View.OnClickListener(){
			@Override
			public void onClick(View v){
				onSaveClick(v);
			}
		},"保存");	
		
		// Delete is wired only when the bill holds more than one row, so deleting can never empty
		// the list; with a single row the button is hidden.
		if(IOInAddActivity.listData.size() > 1)
			findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onDeleteClick(v);
				}
			});
		else
			findViewById(R.id.delete_product).setVisibility(View.GONE);
		
		refreshView();
		
		findViewById(R.id.product_image).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onImageClick(v);
			}
		});
		((EditText)findViewById(R.id.et_focus)).clearFocus();
	}

	private void onSaveClick(View v){
		saveProduct();
	}
	
	private void onDeleteClick(View v){
		confirm("确认要从单据中删除该商品吗?",new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				onDeleteConfirm(dialog,which);
			}
		});
	}
	
	/**
	 * Removes the row at position and closes the screen without saving any edits.
	 */
	private void onDeleteConfirm(DialogInterface dialog,int which){
		IOInAddActivity.listData.remove(position);
		baseAct.finish();
	}
	
	private void onImageClick(View v){
		showProductImage(productImage);
	}
	
	/**
	 * Checks run in order, and the first failure shows an alert and keeps the screen open: the
	 * Validator's required check, count above 0, count not above notInCount, a whole number when
	 * isDecimal is "0", and in serial mode the serial count. Example: with notInCount 5, an input
	 * of 6 stops at the not-above-remaining alert.
	 */
	private void saveProduct(){
		
		try {
			JSONArray validatorArray = new JSONArray();
			ioCount = countEdit.getText().toString();
			validatorArray.put(new JSONObject()
				.put(Validator.Param_Tip, "数量")
				.put(Validator.Param_MustInput, true)
				.put(Validator.Param_Value, ioCount)
				.put(Validator.Param_Type, 16)
			);
			JSONObject resultObj = Validator.validatorData(validatorArray);
			if(!resultObj.getBoolean(Validator.Param_CanExecute)){
				 alert(resultObj.getString(Validator.Param_ErrorMsg));
			}else{
				ioRemark = remarkEdit.getText().toString();
				if(StringUtil.strToDouble(ioCount) <= 0){
					alert("数量" + "必须大于0。");
				}else if(StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(notInCount)){
					alert("数量不能大于未入库数量。");
				}else if("0".equals(isDecimal) && !CommonUtil.checkInt(ioCount)){
					alert("单位为 " + unitName + " 时，商品数量不能为小数。");
				}else if(snManage != 0 && isOpenSn){
					// With a serial list, the whole-number count must equal its length; count 3
					// with 3 serials passes. Without a list, the count must parse to 0. Any other
					// case shows the mismatch toast and keeps the screen open.
					if((snList != null || StringUtil.StringToInt(ioCount) == 0) && (snList == null || StringUtil.StringToInt(ioCount) == snList.length())){
						IOInAddActivity.listData.get(position).put("SNList",snList);
						IOInAddActivity.listData.get(position).put("IORemark", ioRemark);
						// These writes reread the Position extra with default 1, so they reach the
						// same row as position whenever the extra was sent. IOCount is stored as
						// the serial count, not the typed text.
						IOInAddActivity.listData.get(getIntent().getIntExtra("Position",1)).put("SNList",snList);
						IOInAddActivity.listData.get(getIntent().getIntExtra("Position",1)).put("IOCount",""+snList.length());
						finish();
					}else{
						AndroidUtil.showToastMessage(IOInProductEditActivity.this,"该商品入库数量与序列号数量不一致，请维护序列号！",Toast.LENGTH_LONG);
					}
				}else{
					// IOCount keeps the typed text exactly as entered, without reformatting.
					IOInAddActivity.listData.get(getIntent().getIntExtra("Position",1)).put("IOCount",ioCount);
					IOInAddActivity.listData.get(position).put("IORemark",ioRemark);
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData busiData = (BusinessData) data;
				if (!busiData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recomputed only in updateButtonStates, which runs after each plus/minus click and in
	 * refreshView but not while typing; the click handlers rely on these flags.
	 */
	private boolean canShort = true;
	private boolean canPlus = true;
	
	/**
	 * Minus is disabled at or below 1, and plus is disabled when StringUtil.sub(notInCounts,
	 * nowCount) is under 1. Example: notInCount 5 with count 4.5 gives 0.5, so plus is disabled; a
	 * count of 1 disables minus.
	 */
	private void updateButtonStates(){
		double nowCount = StringUtil.strToDouble(countEdit.getText().toString());
		double notInCounts = StringUtil.strToDouble(notInCount);
		if(nowCount <= 1){
			shortButton.setBackgroundResource(R.drawable.short_btn_false);
			canShort = false;
		}else{
			canShort = true;
			shortButton.setBackgroundResource(R.drawable.short_btn_true);
		}
		
		if(StringUtil.sub(notInCounts,nowCount) < 1){
			plusButton.setBackgroundResource(R.drawable.plus_btn_false);
			canPlus = false;
		}else{
			canPlus = true;
			plusButton.setBackgroundResource(R.drawable.plus_btn_true);
		}
	}
	
	private void refreshView(){

		// In non-serial mode the count is typed or stepped. In serial mode the count box is
		// locked, and only the serial screen can change it.
		if(snManage == 0 || !isOpenSn){
			shortButton.setVisibility(View.VISIBLE);
			plusButton.setVisibility(View.VISIBLE);
			snButton.setVisibility(View.GONE);
			countEdit.setEnabled(true);
			
			shortButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onMinusClick(v);
				}
			});
			
			plusButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					onPlusClick(v);
				}
			});
		}else{
			findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
			shortButton.setVisibility(View.GONE);
			plusButton.setVisibility(View.GONE);
			snButton.setVisibility(View.VISIBLE);
			

			countEdit.setEnabled(false);
			
			snButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					openSnPage(v);
				}
			});
		}
		
		remarkEdit.setText(ioRemark);
		
		((TextView)findViewById(R.id.product_name)).setText(productName);
		((TextView)findViewById(R.id.product_form)).setText(StringUtil.replaceNullStr(productForm));
		((TextView)findViewById(R.id.attribute)).setText(StringUtil.replaceNullStr(propertyList));
		((TextView)findViewById(R.id.ioNCount)).setText(StringUtil.getCountByUnit(notInCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()) + unitName);
		// Serial mode shows ioCount unformatted because it mirrors the serial count; otherwise the
		// count is formatted by unit and the account's count decimal digits.
		if(snManage == 0 || !isOpenSn){
			countEdit.setText(StringUtil.getCountByUnit(ioCount,isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits()));
		}else{
			countEdit.setText(""+ioCount);
		}
		countEdit.addTextChangedListener(new TextWatcher() {
			private String previousText = "";

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Saves the text before each edit so that a rejected change can be undone.
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Decimals are not allowed for this unit: restore the previous text
				if (s.toString().contains(".") && isDecimal.equals("0")) {
					// Restoring previousText re-enters this watcher; the nested call stops unless
					// that text also contains a point. The caret is then moved to the end.
					countEdit.setText(previousText);
					Selection.setSelection(countEdit.getText(), countEdit
							.getText().toString().length());
					AndroidUtil.showToastMessage(baseAct, "单位为 " + unitName
							+ " 时，不允许输入小数", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ImageView productImageImg = (ImageView)findViewById(R.id.product_image);
		// The image is loaded only when a path exists; otherwise the layout's own image stays.
		if(StringUtil.isStringNotEmpty(productImage)){
			AsyncImageLoader imgLoader = new AsyncImageLoader(this,isHidePicture);
			imgLoader.loadDrawableByPicasso(productImageImg, productImage, R.drawable.no_photo);
		}
		
		updateButtonStates();
	}
	
	/**
	 * Its result arrives in onActivityResult under request code 1. Both select branches send the
	 * current list as SNList with key classType, while the add branch uses the keys ClassType and
	 * SnList.
	 */
	private void openSnPage(View v){
		Intent intent = new Intent();
		
		if(4 == StringUtil.StringToInt(busiType) && isSaleReturn){
			intent.setAction(WiseActions.SelectSn_Action);
			intent.putExtra("classType","IOInEdit");
			intent.putExtra("BusiDetailId",busiDetailId);
			if(snList != null){
				intent.putExtra("SNList",snList.toString());
			}
		}else if(7 == StringUtil.StringToInt(busiType)){
			intent.setAction(WiseActions.SelectSn_Action);
			intent.putExtra("classType","IOInEdit");
			intent.putExtra("BusiDetailId",relateDetailIoId);
			if(snList != null){
				intent.putExtra("SNList",snList.toString());
			}
		}else{
			intent.setAction(WiseActions.AddSn_Action);
			intent.putExtra("ClassType","IOInEdit");
			if(snList != null){
				intent.putExtra("SnList",snList.toString());
			}
		}
		
		// The serials of every row, built by getSnArray from listData, go along as
		// AllProductSNList, together with this row's product, warehouse and remaining count.
		intent.putExtra("AllProductSNList",getSnArray(IOInAddActivity.listData).toString());
		intent.putExtra("BusiType",busiType);
		intent.putExtra("ProductId",productId);
		intent.putExtra("WarehouseId", warehouseId);
		intent.putExtra("BranchName",branchName);
		intent.putExtra("WarehouseName",warehouseName);
		intent.putExtra("IONCount",""+notInCount);
		intent.putExtra("Position",position);
		startActivityForResult(intent,1);
	}
	
	/**
	 * Acts only above 1. Empty text becomes "0"; decimal text steps down through
	 * doubleToStringForCount with the account's digits ("2.5" gives 1.5); integer text steps down
	 * by Integer.parseInt; unparseable text resets to "0".
	 */
	private void onMinusClick(View v){
		if(canShort){
			String nowText = countEdit.getText().toString();
			
			try{
				if(StringUtil.isStringEmpty(nowText)){
					countEdit.setText("0");
				}else if(StringUtil.strToDouble(nowText) > 1){
					if( nowText.indexOf(".")> -1){
						countEdit.setText(StringUtil.doubleToStringForCount(Double.parseDouble(nowText) - 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
					}else{
						countEdit.setText((Integer.parseInt(nowText) - 1) + "");
					}
				}
			}catch(Exception e){
				countEdit.setText("0");
			}
	
			updateButtonStates();
		}
	}
	
	/**
	 * Empty text becomes "1"; otherwise it adds 1 the same way minus subtracts, and unparseable
	 * text resets to "1". The upper limit is enforced only through canPlus from the last
	 * button-state update.
	 */
	private void onPlusClick(View v){
		if(canPlus){
			String nowText = countEdit.getText().toString();
			
			try{
				if(StringUtil.isStringEmpty(nowText)){
					countEdit.setText("1");
				}else if( nowText.indexOf(".")> -1){
					countEdit.setText(StringUtil.doubleToStringForCount(Double.parseDouble(nowText) + 1,UserLoginInfo.getInstances().getCountDecimalDigits()));
				}else{
					countEdit.setText((Integer.parseInt(nowText) + 1) + "");
				}
			}catch(Exception e){
				countEdit.setText("1");
			}
	
			updateButtonStates();
		}
	}
	
    @Override
    protected void onRestart() {
    	// With serials kept, every restart resets the count to the serial count whenever a list
    	// exists.
    	if(snManage != 0 && isOpenSn && snList != null){
			countEdit.setText(""+snList.length());
		}
		super.onRestart();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from the serial screen is used. The returned list replaces snList and
		// the count becomes its length; for example, 4 serials set the count to 4.
		if (requestCode == 1 && resultCode == 1) {
			try {
				snList = new JSONArray(data.getStringExtra("snList"));
				countEdit.setText(""+snList.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
