/*
 * Lets the user edit the quantity and remark of one inbound entry held in the shared
 * IOInAddActivity.listData, at the index given by the "Position" intent extra. initView reads the
 * intent extras and sets up the screen, then bindData fills the fields. In edit mode the +/-
 * buttons and a text watcher keep the count field and the minus button's look in step. On save,
 * the count is validated and written back into the entry's map. On delete, the entry is removed
 * from the list. With "IsDetail" present, the screen is read-only and has no save or delete.
 */
package com.obbedor.wise.seller.io.in;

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

public class InProductPackageEditActivity extends BaseActivity implements View.OnClickListener
{
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	
	String coverReturnQty = "";
	String coverReturnTotalAmt="";
	boolean hasSendGetFilingStatus = false;
	boolean hasFabricationFormula = false;
	
	String packageName = "";
	/**
	 * Parsed from the "PackageDetail" extra; stays null when the extra is absent or its JSON fails
	 * to parse, since the exception is only printed.
	 */
	JSONArray packageDetail = null;
	
	/**
	 * Set by the mere presence of the "IsDetail" extra, whatever its value; it switches the whole
	 * screen to read-only display.
	 */
	boolean isDetail = false;
	
	private TitleBarView titleBar = null;
	
	//入库商品的数量
    private String ioCount = "";
    /**
     * Count not yet received in, taken from the intent; it is the upper bound checked on save and
     * the number shown in the hint label.
     */
    private String ioNCount = "";
    
	/**
	 * Index into IOInAddActivity.listData; both save and delete act on whatever entry sits at this
	 * index when they run.
	 */
	private int position = 0;
	private EditText countEditText = null;
	/**
	 * Re-entry guard for the count TextWatcher, held true only while the watcher's own checks run.
	 */
	private boolean isTextWatcherBusy = false;
	private Button shortBtn = null;
	
    private Button plusBtn = null;
    
    private String productId = "";
    
    private TextView referPriceView = null;

    private String remark = "";
	private FormRemarkEditText remarkEditText = null;

	
    
	@Override
	public void onCreate(Bundle savedInstanceState) { 
	 super.onCreate(savedInstanceState); 
	 setContentView(R.layout.busi_pt_product_edit);
	 initView();
	}
	
	private void initView(){
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		
		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		
		// Only the initial count; saveProduct replaces it with the edit field's text before
		// validating.
		ioCount = this.getIntent().getStringExtra("IOCount");
		ioNCount = this.getIntent().getStringExtra(IOInListDataAdapter.PARAM_IONCount);

		position = this.getIntent().getIntExtra("Position",0);

		findViewById(R.id.price).setVisibility(View.GONE);
		countEditText = (EditText)findViewById(R.id.count);
		findViewById(R.id.totalAmt).setVisibility(View.GONE);
		findViewById(R.id.taxRate).setVisibility(View.GONE);
		findViewById(R.id.taxAmt).setVisibility(View.GONE);
		findViewById(R.id.ll_rate).setVisibility(View.GONE);
		
		// Without this extra, remark keeps "" so the remark field is never given a null string.
		if(this.getIntent().hasExtra("IORemark"))
			remark = this.getIntent().getStringExtra("IORemark");
		
		remarkEditText = (FormRemarkEditText)findViewById(R.id.remark);
		remarkEditText.setMaxLength(100);
		
		// Hiding the remark field doesn't drop the remark: bindData still puts the old value into
		// it, and save reads it back unchanged.
		if(BusiUtil.getProductType() == 2)
		{
			remarkEditText.setVisibility(View.GONE);
		}
		
        shortBtn = (Button)findViewById(R.id.short_btn);
        plusBtn = (Button)findViewById(R.id.plus_btn);
    	
    	titleBar.setTitle("入库商品");
    	TextView tv = (TextView)findViewById(R.id.title);
    	tv.setText("入库信息");
        
        if(this.getIntent().hasExtra("IsDetail"))
        	isDetail = true;
        
        if(!isDetail)
        {
	        titleBar.setBtnRightFirst(R.drawable.title_finish_btn,
	                new View.OnClickListener() {
	                    public void onClick(View v) {
	                        onSaveClick(v);
	                    }
	                },"保存");
        }
        
        if(isDetail)
        {
        	findViewById(R.id.delete_product).setVisibility(View.GONE);
        }
        else
        {
	        // Delete is offered only when the list holds more than one entry, so this screen can
	        // never empty the list.
	        if(IOInAddActivity.listData.size() > 1)
	        {
	        	findViewById(R.id.delete_product).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onDeleteClick(v);
                    }
                });
	        }
	        else
	        {
	        	findViewById(R.id.delete_product).setVisibility(View.GONE);
	        }
        }
        
	    if(this.getIntent().hasExtra("PackageDetail"))
	    {
		    String packageDetailJson = getIntent().getStringExtra("PackageDetail");
		    try {
				packageDetail = new JSONArray(packageDetailJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    findViewById(R.id.product_package_detail).setOnClickListener(this);
	    
	    // Must run after the views are found and the extras are read, because bindData uses
	    // shortBtn, remarkEditText, ioCount and isDetail.
	    bindData();
	}
	
	private void onSaveClick(View v) {
		saveProduct();
    }
	
	private void onDeleteClick(View v) {
		confirm("确定删除该入库商品吗?",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeProduct(dialog, which);
			}
        });
		
    }
	
	private void removeProduct(DialogInterface dialog, int which)
	{
		// Removing by index shifts every later entry down by one, so positions held elsewhere for
		// those entries become stale.
		IOInAddActivity.listData.remove(position);
		baseAct.finish();
	}
	
	private void saveProduct()
	{
		try {
			ioCount = countEditText.getText().toString();
			
			JSONArray jsonArray = new JSONArray();
			// Builds a single validation rule for the count: it must be entered, and it is checked
			// by Validator under type code 16.
			jsonArray.put(new JSONObject().put(Validator.Param_Tip, "数量").put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, ioCount).put(Validator.Param_Type, 16));
			 
			//先验证数据合法性
			JSONObject validatorObj = Validator.validatorData(jsonArray);
			//判断验证后的结果，如果为false，说明验证未通过
			if(!validatorObj.getBoolean(Validator.Param_CanExecute))
			{
				alert(validatorObj.getString(Validator.Param_ErrorMsg));
				return;
			}
			
			remark = remarkEditText.getText().toString();

			// The range checks run only after the format check passes. With ioNCount "5": "0" is
			// refused, "6" is refused as too many, and "5" is saved.
			if(StringUtil.strToDouble(ioCount) <= 0)
	    	{
	    		alert("数量必须大于0。");
	    		return;
	    	}
			else if(StringUtil.strToDouble(ioCount) > StringUtil.strToDouble(ioNCount))
	    	{
	    		alert("数量不能大于未入库数量。");
	    		return;
	    	}
			// Updates the shared map in place, so the list screen sees the new IOCount and
			// IORemark without any result intent; other keys are left as they were.
			Map<String, Object> productInfo = IOInAddActivity.listData.get(position);
			productInfo.put("IOCount", ioCount);
			productInfo.put("IORemark", remark);
			this.finish();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On success, ACT_QueryMerchandiseById returns at once and any other successful action does
	 * nothing either; only a failed response produces output, showing its RP_Message as a dialog.
	 */
	@Override
	public void handle(Object result, MessageType messageType) {
		try {
			if(result instanceof BusinessData) {
				BusinessData mBusinessData = (BusinessData)result;
				if (mBusinessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if("ACT_QueryMerchandiseById".equals(mBusinessData.getActionName())){
						return;
					}
					}
				else{
					sendMessageToActivity(mBusinessData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void bindData()
	{
		shortBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				decreaseCount(v);
				
			}
		});
		
		plusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				increaseCount(v);
				
			}

		});
		
		String productName = this.getIntent().getStringExtra("ProductName");
		remarkEditText.setText(remark);
		
		((TextView)findViewById(R.id.product_name)).setText(productName);
		referPriceView = ((TextView)findViewById(R.id.refer_price));
		
		
		((EditText)findViewById(R.id.count)).setText(ioCount);
		if(!isDetail)
		{
			// The label parses ioNCount as an int, while the save check compares it as a double.
			referPriceView.setText("未入库数量：" + StringUtil.StringToInt(ioNCount) + "个");
			

			//商品的数量监听
			addCountWatcher();
	        
			updateShortButton();
		}
		else
		{
			// Detail mode swaps the stepper row for a static count field and makes the remark
			// read-only.
			referPriceView.setVisibility(View.GONE);
			findViewById(R.id.count_ll).setVisibility(View.GONE);
			FormEditText detailCount = (FormEditText)findViewById(R.id.count_detail);
			detailCount.setText(ioCount);
			detailCount.setVisibility(View.VISIBLE);
			remarkEditText.setCanEdit(false);
		}
			
			
	}
	
	private void decreaseCount(View v)
    {
    	// This local shadows the field, so the saved ioCount stays unchanged until saveProduct
    	// runs.
    	String ioCount = countEditText.getText().toString();
    	try
    	{
	    	// Empty becomes "0". Only values above 1 change: "3" becomes "2" and "1.5" becomes 0.5
	    	// raised to "1" by max. "1" or "0.5" stay as they are, so a click never pushes a value
	    	// below 1.
	    	if(StringUtil.isStringEmpty(ioCount))
	    	{
	    		countEditText.setText("0");//点击-时，如果是空值，则设置为0
	    	}
	    	else if(StringUtil.strToDouble(ioCount) > 1)
	    		countEditText.setText(new BigDecimal(ioCount.trim()).subtract(BigDecimal.ONE).max(BigDecimal.ONE).toPlainString());
    	}
    	catch(Exception e) {
    		// Reached when BigDecimal can't parse the text that strToDouble read as above 1.
    		countEditText.setText("0");
    	}

    	updateShortButton();
    }
    
    private void increaseCount(View v)
    {
    	String ioCount = countEditText.getText().toString();
    	
    	
    	
    	try
    	{
	    	if(StringUtil.isStringEmpty(ioCount))
	    	{
	    		countEditText.setText("1");//点击+时，如果是空值，则设置为1
	    	}
	    	else
	    	{
	    		// Adds one to the integer reading of the text, e.g. "4" becomes "5"; if parsing
	    		// throws, the catch resets the count to "1".
	    		countEditText.setText("" + (StringUtil.StringToInt(ioCount)+1));
	    	}
    	}
    	catch(Exception e){
    		countEditText.setText("1");
    	}
    	updateShortButton();
    }
    
	private void addCountWatcher() {
		countEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// setText calls from the buttons also fire this watcher; the flag keeps one pass
				// at a time.
				if(!isTextWatcherBusy)
				{
					isTextWatcherBusy = true;//标识已经进入到TextWatcher，己方法完成前，不对进行其它修改
					// An empty field returns before updateShortButton, so the minus button keeps
					// its previous look.
					if (StringUtil.isStringEmpty(InProductPackageEditActivity.this.countEditText.getText().toString())) {
						isTextWatcherBusy = false;
						return;
					}else{
						// A badly formed count only triggers a toast; the text stays, and
						// saveProduct's Validator still checks it.
						if(!StringUtil.isInputNumberAllowNegativeTwoDecimal(countEditText.getText().toString())){
							AndroidUtil.showToastMessage(InProductPackageEditActivity.this, "请输入正确的数量，如2.00或2，必须小于10亿（不含）", Toast.LENGTH_LONG);
						}
					} 
					isTextWatcherBusy = false;
					
					updateShortButton();
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}
	
	/**
	 * A count of 1 or less (empty or bad text included, if strToDouble reads them so) shows the
	 * disabled minus drawable, matching decreaseCount's floor of 1.
	 */
	private void updateShortButton() {
		if (StringUtil.strToDouble(countEditText.getText().toString()) <= 1) {
			shortBtn.setBackgroundResource(R.drawable.short_btn_false);
		}else{
			shortBtn.setBackgroundResource(R.drawable.short_btn_true);
		}
		int oweState = getIntent().getIntExtra("OweState",0);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Passes the click to the GrowingIO agent before the activity handles it.
		VdsAgent.onClick(this, v);
	    if(v.getId() == R.id.product_package_detail)
	    {
	    	Intent intent = new Intent();
			intent.setAction(WiseActions.ProductPackageInfo_Action);
			// Forwards the raw JSON string from the intent, not the parsed packageDetail field.
			intent.putExtra("PackageDetail", getIntent().getStringExtra("PackageDetail"));
			startActivity(intent);	
	    }
	}
}
