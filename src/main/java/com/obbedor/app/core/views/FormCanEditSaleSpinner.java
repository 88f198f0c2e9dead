/*
 * A form row for picking a client or supplier, holding an auto-complete text box, a pick button
 * and a read-only text mode. Choices come from a JSON list set by setDataArray, or from a server
 * search when that list is empty. Pressing search in the keyboard, or tapping the button, can open
 * the contacts selection screen with request code 10 for clients (viewType "2") or 11 for
 * suppliers (viewType "3"). The result arrives in the hosting Activity, not here, so the host must
 * push the chosen id and name back with setText(id, name). The quote filter, the touch handler and
 * the delayed drop-down placement are all attached to the same text box, valueView.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.adapter.AutoTextSaleAdapater;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.LogUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.views.ComAutoCompleteTextView;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 显示控件包含编辑框和展开按钮的组件
 */
public class FormCanEditSaleSpinner extends RelativeLayout implements View.OnClickListener
{
	TextView labelView=null;
	ImageView mustInputIcon=null;
	/**
	 * Rows of the current client or supplier list, read by the drop-down, the name and id lookups
	 * and setSelectValue; stays null until setDataArray is called.
	 */
	JSONArray dataArray = null;
	ComAutoCompleteTextView valueView =null;
	LinearLayout btnLayout =null;
	OkHttpClient httpClient = new OkHttpClient();
	public static final MediaType JSON
		    = MediaType.parse("application/json; charset=utf-8");
	
	AutoTextSaleAdapater adapter = null;
	/** 选择布局 */
	private RelativeLayout selectLayout = null;
	/** 文本布局 */
	private RelativeLayout textLayout = null;
	/** 显示文本的textview */
	private TextView runTextView = null;
	/** 选中供应商或者客户ID */ 
	private String selectedId = "";
	/** 选中供应商或者客户名称 */ 
	private String selectedName = "";
	private Context context;
	private Activity activity;
	/** 线布局 */
	private LinearLayout lineView = null;
	/** 控件类型 2：客户 3：供应商 */
	private String viewType = "0"; 
	private String branchId = "";
	/** 仓库id */
	private String warehouseId = "";
	
	private boolean showTip = false;
	private String tip = "";
	private boolean selectContact = false;
	private boolean showAdd = true;
	private String showStop = "0";
	
	/**
	 * True while no local list is loaded, and set again when setDataArray receives an empty array;
	 * in that state a keyboard search asks the server instead of the adapter.
	 */
	private boolean over300Contacts =true;
	
	// 是否快捷添加，零售客户
	private boolean temporaryClient = false;
	
	/**
	 * Blocks a second server search while one is pending; onSearchResult clears it one second
	 * after the result arrives.
	 */
	private boolean requesting = false;
	private boolean enabled=true;
	
	public FormCanEditSaleSpinner(Context context)
	{
		super(context);
		this.context = context;
	}
	
	/**
	 * The context must be an Activity, because it is cast and later used to start the selection
	 * screens.
	 */
	public FormCanEditSaleSpinner(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		this.activity = (Activity)context;
		
		
		//添加布局文件
		LayoutInflater.from(context).inflate(R.layout.form_can_edit_spinner, this ,true);
		labelView = (TextView)findViewById(R.id.txtLabel);
		mustInputIcon = (ImageView)findViewById(R.id.mustInput);
		mustInputIcon = (ImageView)findViewById(R.id.mustInput);
		valueView = (ComAutoCompleteTextView)findViewById(R.id.txtValue);
		// Sets a first full-screen-width layout for the list; updateDropDownPosition replaces the
		// offset about one second later.
		valueView.setDropDownHorizontalOffset(-AndroidUtil.getScreenWidth(((Activity)context))); 
		valueView.setDropDownWidth(AndroidUtil.getScreenWidth(((Activity)context)));
		initDropDownListStyle(); //动态修改下拉列表的样式
		// AutoCompleteTextView treats a threshold of zero or less as 1, so filtering starts from
		// the first typed character; onValueTouch opens the full list when the box is empty.
		valueView.setThreshold(0);
		
		
		selectLayout = (RelativeLayout)findViewById(R.id.select); 
		textLayout = (RelativeLayout)findViewById(R.id.txt);
		runTextView = (TextView)findViewById(R.id.runtxtValue);
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
		
		boolean mustInput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		
		if(!mustInput){
			mustInputIcon.setVisibility(View.INVISIBLE);
		}
		else{
			mustInputIcon.setVisibility(View.VISIBLE);
		}
		
		// Caps the typed length, 20 characters when the attribute is absent.
		int maxLength = StyleableUtil.getInt(attrs, "maxLength", 20);
		valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		lineView = (LinearLayout)findViewById(R.id.line);
		
		showAdd = StyleableUtil.getBoolean(attrs, "showAdd", true);
		
		boolean isShowLine = StyleableUtil.getBoolean(attrs, "showline", true);
		if(isShowLine)
			lineView.setVisibility(View.VISIBLE);
		else
			lineView.setVisibility(View.GONE);
			
		String labelText = StyleableUtil.getString(attrs, "label");
		
		if(StringUtil.isStringNotEmpty(labelText))
			labelView.setText(labelText);
		else
			 findViewById(R.id.llLabel).setVisibility(View.GONE);
		
		String hintStr = StyleableUtil.getString(attrs, "hint");
		if(StringUtil.isStringNotEmpty(hintStr))
		{
			valueView.setHint(hintStr);				
		}
		btnLayout = (LinearLayout)findViewById(R.id.btn);		
		btnLayout.setOnClickListener(this);
		
		// Strips apostrophes as soon as they are typed. Calling setText inside onTextChanged runs
		// this watcher again, but the text no longer holds a quote, so that second pass does
		// nothing.
		valueView.addTextChangedListener(
				new  TextWatcher(){
					@Override
					public void afterTextChanged(Editable s) {
						LogUtil.i("afterTextChanged",valueView.getText().toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						Editable editable = valueView.getText();
						if(valueView.getText().toString().indexOf("'")>-1){
							String valueStr = valueView.getText().toString();
							// With more text than the quote alone, every quote is removed and the
							// cursor goes to the end, e.g. "ab'c" becomes "abc"; a lone quote
							// clears the box and opens the list instead.
							if(valueStr.length()>1)
							{
								valueView.setText(valueStr.replace("'",""));
								int length = valueView.getText().length();//返回字符串长度
								if(length>0){
									Selection.setSelection(valueView.getText(), length);
								}
							}
							else {
								valueView.setText("");
								if(!valueView.isPopupShowing()){
									valueView.showDropDown();
								}
							}

						}
					}
				}
		);
		
		// The lambda hands every touch to onValueTouch.
		valueView.setOnTouchListener(
				(view,event) -> onValueTouch(view, event)
		);
		
		// The viewType attribute decides between client ("2") and supplier ("3") for every search,
		// lookup and selection screen that follows.
		viewType=StyleableUtil.getString(attrs, "viewType");
	}
	
	/**
	 * On a touch in an empty box, opens the list at 44 dp per row, with a limit of five rows: 3
	 * rows give 132 dp and 8 rows give 220 dp. Nothing opens before setDataArray. It returns false
	 * so the text box still handles the touch itself, for focus and the cursor.
	 */
	private boolean onValueTouch(View view,MotionEvent event){
		if(valueView.getText().toString().length()==0){
			if(!valueView.isPopupShowing()){
				if(dataArray!=null)
				{
					valueView.setDropDownHeight(AndroidUtil.dip2px(activity, Math.min(dataArray.length(),5) * 44));
					valueView.showDropDown();
				}
			}
		}
		return false;
	}
	
	public void setisTemporaryClient( boolean temporaryClient){
		this.temporaryClient = temporaryClient;
		
	}
	
	
	
	/**
	 * Turns the keyboard's enter key into a search key and decides what a search does. Call it
	 * after setDataArray, since it reads adapter and over300Contacts when the key is pressed.
	 */
	public void setSaleContactSearch(){
		valueView.setSingleLine(); //防止回车换行
		valueView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		valueView.setOnEditorActionListener (new TextView.OnEditorActionListener() {  
            @Override  
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
                if (actionId == EditorInfo.IME_ACTION_SEARCH) 
                {
                	// An empty box only shows a prompt, asking for a client name when viewType is
                	// "2" and a supplier name in every other case.
                	if(StringUtil.isStringEmpty(valueView.getText().toString())) {
						if("2".equals(viewType))
							AndroidUtil.showToastMessage(activity, "请输入客户名称", Toast.LENGTH_SHORT);
						else
							AndroidUtil.showToastMessage(activity, "请输入供应商名称",Toast.LENGTH_SHORT);
                	}
					else
                	{
                		JSONObject obj = new JSONObject();

                		// adapter exists whenever over300Contacts is false, because setDataArray
                		// sets both together; its first row is checked for the IsNew marker.
                		if(!over300Contacts)
                			obj = (JSONObject) adapter.getItem(0);
                		
                		// With no local list, a server search replaces all local matching.
                		if(over300Contacts)
                		{
                			requestSearch();
                		}
						else if(obj.has("IsNew"))
						{
							// A first row marked IsNew ends the action here and leaves the typed
							// text as it is.
							return false;
						}
						else if(hasSingleExistingMatch()){
							String strId = BusiUtil.getValue(obj, "2".equals(viewType)?"ClientId":"SupplierId");
							String strName = BusiUtil.getValue(obj, "2".equals(viewType)?"ClientName":"SupplierName");
							setText(strId, strName);
							
							Selection.setSelection(valueView.getText(),valueView.getText().toString().length());
							valueView.dismissDropDown();
						}
                		else
                    	{
                      		// Any other case opens the selection screen with the typed text as the
                      		// search key.
                      		Intent intent = new Intent(); // 查找 
                       		
                    		intent.putExtra("searchkey", valueView.getText().toString());
                    		intent.putExtra("ShowAdd", showAdd);
                    		
                        	intent.setAction(WiseActions.ContactsSelect_Action); 
            				
            				if("2".equals(viewType))
            				{
            					intent.putExtra("ActionType", true);
            					intent.putExtra("Title", "选择客户");
            					intent.putExtra("ShowRelate", true);
								intent.putExtra("IsTemporaryClient", temporaryClient);
            					activity.startActivityForResult(intent, 10);
            				}
            				else if("3".equals(viewType))
            				{
            					intent.putExtra("Title", "选择供应商");
            					intent.putExtra("ActionType", false);
            					intent.putExtra("ShowRelate", true);
            					activity.startActivityForResult(intent, 11);
            				}
                    	}
                	}
                    
                } 
                
                // Every path returns false, which leaves the action to the text view's default
                // handling.
                return false;  
            }

			// True only when the adapter holds exactly one row and that row lacks IsNew.
			private boolean hasSingleExistingMatch(){
				return adapter!=null
						&&adapter.getCount()==1
						&& !((JSONObject) adapter.getItem(0)).has("IsNew") ;
			}
        });  
	}
	
	private void requestSearch(){
		if(requesting)
			return;

		try {
			requesting=true;
			JSONObject params = new JSONObject();
			// The search key is the current box content, and IsSelect and SearchType are both sent
			// as "1".
			params.put("SearchKey",valueView.getText());
			params.put("IsSelect","1");
			params.put("SearchType","1");

			// The endpoint follows viewType: customers for "2", suppliers otherwise.
			// onSearchResult runs when the result comes back.
			AsyncRequestUtil.getInstance().request(
					(JSONObject result)->onSearchResult(result),
					params,
					"2".equals(viewType)? APPUrl.URL_QueryCustom:APPUrl.URL_QuerySupplier);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A missing Data key, or a Data value whose text is empty, is treated as an empty list.
	 */
	private void onSearchResult(JSONObject result) throws JSONException {
		JSONArray array = new JSONArray();
		if(result.has("Data") && StringUtil.isStringNotEmpty(result.get("Data").toString()))
			array = result.getJSONArray("Data");
		// One hit is applied directly with setText(id, name); zero or several hits open the
		// selection screen, seeded with the typed text.
		if(array.length()==1){
			JSONObject obj = array.getJSONObject(0);
			if("2".equals(viewType))
			{
				String strId = BusiUtil.getValue(obj, "ClientId");
				String strName = BusiUtil.getValue(obj, "ClientName");
				setText(strId, strName);
			}
			else
			{
				String strId = BusiUtil.getValue(obj, "SupplierId");
				String strName = BusiUtil.getValue(obj, "SupplierName");
				setText(strId, strName);
			}
		}
    	else
    	{
			Intent intent = new Intent(); // 查找
      		
    		intent.putExtra("searchkey", valueView.getText().toString());
    		intent.putExtra("ShowAdd", showAdd);
    		
        	intent.setAction(WiseActions.ContactsSelect_Action); 
			
			if("2".equals(viewType))
			{
				intent.putExtra("ActionType", true);
				intent.putExtra("Title", "选择客户");
				intent.putExtra("ShowRelate", true);
				intent.putExtra("IsTemporaryClient", temporaryClient);
				activity.startActivityForResult(intent, 10);
			}
			else if("3".equals(viewType))
			{
				intent.putExtra("Title", "选择供应商");
				intent.putExtra("ActionType", false);
				intent.putExtra("ShowRelate", true);
				activity.startActivityForResult(intent, 11);
			}
    	}
		// The requesting flag is cleared one second later, so a repeated key press soon after a
		// result does not start a new search.
		postDelayed(()->resetRequesting(), 1000L);
	}

	private void resetRequesting(){
		requesting=false;
	}

	/**
	 * 增加监听事件
	 * @param listener
	 */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		valueView.setOnItemSelectedListener(listener);
	}
	
	/**
	 * 设置组件是否可用
	 * @param enabled
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Disabling hides the required-field icon, and enabling again does not bring it back; the
		// two-argument overload can restore it.
		valueView.setEnabled(enabled);
		btnLayout.setEnabled(enabled);
		if(!enabled) {
			mustInputIcon.setVisibility(View.INVISIBLE);
		}
		this.enabled=enabled;
	}
	
	
	/**
	 * 设置组件是否可用
	 * @param enabled
	 * @param showIcon:当组件可用时，是否显示必填项图标
	 */
	public void setEnabled(boolean enabled,boolean showIcon)
	{
		// The icon is shown again only when enabling with showIcon true; enabling with showIcon
		// false leaves it as it was.
		valueView.setEnabled(enabled);
		btnLayout.setEnabled(enabled);
		if(!enabled) {
			mustInputIcon.setVisibility(View.INVISIBLE);
		}
		else if(showIcon)
			mustInputIcon.setVisibility(View.VISIBLE);
		
		this.enabled=enabled;
	}
	
	public void setWarehouseId(String warehouseId)
	{
		this.warehouseId = warehouseId;
	}
	
	/**
	 * 设置仓库信息
	 * @param warehouseId 仓库id
	 * @param branchId 机构id
	 */
	public void setWarehouseInfo(String warehouseId,String branchId)
	{
		this.warehouseId = warehouseId;
		this.branchId = branchId;
	}
	
	public void setShowTip(boolean showTip)
	{
		this.showTip = showTip;
	}
	
	public void setTip(String tip)
	{
		this.tip = tip;
	}
	
	/**
	 * 设置组件是否可以编辑
	 * @param canEdit
	 */
	public void setCanEdit(boolean canEdit)
	{
		valueView.setEnabled(canEdit);
	}
	
	/**
	 * 设置机构ID，传给选择页
	 * @param branchId
	 */
	public void setBranchId(String branchId)
	{
		// Rebinds the adapter to the same current list, if the adapter exists.
		this.branchId = branchId;
		if(adapter!=null){
			adapter.setArray(getDataArray());
		}
	}
	
	/**
	 * 设置选择供应商/客户时是否同时选择联系人
	 * @param checked
	 */
	public void setIsSelectContact(boolean checked)
	{
		selectContact = checked;
	}
	
	public String getSelectedId()
	{
		return selectedId;
	}
	
	/**
	 * true shows the editable layout and sets the icon from mustInput; false switches to the
	 * read-only text and copies in what the box currently holds.
	 */
	public void setState(boolean state,boolean mustInput)
	{
		if(state) {
			if (mustInput) {
				mustInputIcon.setVisibility(View.VISIBLE);
			} else{
				mustInputIcon.setVisibility(View.INVISIBLE);
			}
			findViewById(R.id.select).setVisibility(View.VISIBLE);
			findViewById(R.id.txt).setVisibility(View.GONE);
		}
		else {
			mustInputIcon.setVisibility(View.INVISIBLE);
			findViewById(R.id.select).setVisibility(View.GONE);
			findViewById(R.id.txt).setVisibility(View.VISIBLE);
			runTextView.setText(valueView.getText().toString());
			
		}
	}
	
	public void setLabelColor(int color)
	{
		labelView.setTextColor(color);
	}
	
	public void setBtnEnabled(boolean isOk)
	{
		btnLayout.setEnabled(isOk);
	}
	
	/**
	 * 设置只读显示文本
	 */
	public void setRunText(String txt)
	{
		mustInputIcon.setVisibility(View.INVISIBLE);
		selectLayout.setVisibility(View.GONE);
		textLayout.setVisibility(View.VISIBLE);
		runTextView.setTextColor(getResources().getColor(R.color.text_color_two));
		
		// null and the literal text "null" are both shown as an empty string.
		if(txt==null) txt = "";
		if(txt.toString().equals("null")) txt = "";
		
		// The placeholder hint is set only when the read-only text view is disabled and the text
		// is empty.
		if(!runTextView.isEnabled() && txt.equals(""))
		{
			runTextView.setHint("无");
		}
		runTextView.setText(txt);
	}
	
	/**
	 * 设置默认选中值
	 * @param value
	 * @throws JSONException 
	 */
	public void setSelectValue(String value) throws JSONException
	{
		// Finds the row whose ClientId equals value and shows its ClientName; it does nothing when
		// the list is empty or has no match.
		if(dataArray==null || dataArray.length()==0)
			return;
		else
		{			
			for(int i=0;i<dataArray.length();i++)
			{
				JSONObject dataObj = dataArray.getJSONObject(i);
				// The name is read before the ids are compared, so a row without ClientName throws
				// JSONException even when its id would not match.
				String name = dataObj.getString("ClientName");
				if(!value.equals(dataObj.getString("ClientId")))
					continue;
				else
				{
					valueView.setText(name);				
					return;
				}
			}
			return; //找不到值直接返回
		}
	}
	
	/**
	 * 获取选中文本
	 * @return
	 */
	public String getSelectedText()
	{
		if(dataArray==null || dataArray.length()==0)
			return "";			
		return "";
	}	
	
	/**
	 * Returns the typed text with the leading and trailing spaces removed, not the selected id.
	 */
	public String getText()
	{
		return valueView.getText().toString().trim();
	}
	
	public void setText(String value)
	{
		selectLayout.setVisibility(View.VISIBLE);
		textLayout.setVisibility(View.GONE);
		mustInputIcon.setVisibility(View.VISIBLE);
		
		valueView.setText(value);
	}
	
	/**
	 *   设置默认值
	 */
	public void setText(String id,String name)
	{
		// Stores the id and name that the pick button sends back to the selection screen as Id and
		// Name, then moves the cursor to the end of the name.
		selectedId = id;
		selectedName = name;
		valueView.setText(name);
		Selection.setSelection(valueView.getText(),name.length());
	}
	
	@Override
	public void clearFocus()
	{
		valueView.clearFocus();
	}
	
	public boolean getIsOver300Contacts(){
		return over300Contacts;
	}

	public void setShowStop(String showStop)
	{
		this.showStop = showStop;
	}
	
	/**
	 * 设置标题
	 * @param text
	 */
	public void setLabel(String text)
	{
		labelView.setText(text);
	}

	/**
	 * 是否显示底部线条
	 * @param isShow
	 */
	public void showLine(boolean isShow)
	{
		if(isShow)
			lineView.setVisibility(View.VISIBLE);
		else
			lineView.setVisibility(View.GONE);
	}
	
	@Override
    @Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Clicks from any view other than the button layout are ignored, and a viewType other than
		// "2" or "3" opens nothing.
		if(v.getId()==R.id.btn)
		{
			if("2".equals(viewType))
			{
				Intent intent = new Intent(); // 选择
				intent.putExtra("Id", selectedId);
				intent.putExtra("Name", selectedName);
				// IsShowStop is added only when showStop is "1".
				if(showStop.equals("1"))
					intent.putExtra("IsShowStop", showStop);
				intent.putExtra("ActionType", true);
				intent.putExtra("ShowAdd", showAdd);
				intent.putExtra("ShowRelate", true);
				intent.putExtra("Title", "选择客户");
				intent.putExtra("BranchId", branchId);
				if(selectContact)
				{
					intent.putExtra("IsSelectContact", true);
				}
				intent.setAction(WiseActions.ContactsSelect_Action);
				// 是否快捷添加零售客户
				intent.putExtra("IsTemporaryClient", temporaryClient);
				// Request code 10 marks a client pick in the host's onActivityResult; the supplier
				// branch uses 11.
				activity.startActivityForResult(intent, 10);
			}
			else if("3".equals(viewType))
			{
				Intent intent = new Intent(); // 选择 
				if(showStop.equals("1"))
					intent.putExtra("IsShowStop", showStop);
				intent.putExtra("Id", selectedId);
				intent.putExtra("Name", selectedName);
				intent.putExtra("Title", "选择供应商");
				intent.putExtra("ShowAdd", showAdd);

				intent.putExtra("ShowRelate", true);
				intent.putExtra("BranchId", branchId);
				if(selectContact)
				{
					intent.putExtra("IsSelectContact", true);
				}
				intent.putExtra("ActionType", false);				
				intent.setAction(WiseActions.ContactsSelect_Action);
				activity.startActivityForResult(intent, 11);
			}
		}
	}
	
	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}
	
	public AutoCompleteTextView getValueView()
	{
		return valueView;
	}
	
	public void setTextHint(String hint)
	{
		valueView.setHint(hint);
	}
	
	public String getClientIdByClientName(String clientName)
	{
		return getClientIdByClientName(clientName, new ClientBusiUserUtil(activity));
	}
	
	/**
	 * Returns the ClientId of the first row whose ClientName matches exactly, and loads that row
	 * into busiUserUtil. When nothing matches, busiUserUtil is reset and "" is returned. A row
	 * that fails to parse is logged and skipped.
	 */
	public String getClientIdByClientName(String clientName, ClientBusiUserUtil busiUserUtil)
	{
		if(dataArray!=null)
		{
			for(int i=0;i<dataArray.length();i++)
			{
				try {
					JSONObject dataObj = dataArray.getJSONObject(i);
					String name = dataObj.getString("ClientName");
					if(name.equals(clientName))
					{
						busiUserUtil.setData(dataObj);
						return dataObj.getString("ClientId");
					}						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		busiUserUtil.reset();
		return "";
	}
	
	/**
	 * Same exact-name search over SupplierName, returning SupplierId or "", with no helper to
	 * fill.
	 */
	public String getSupplierIdBySupplierName(String supplierName)
	{
		if(dataArray!=null)
		{
			for(int i=0;i<dataArray.length();i++)
			{
				try {
					JSONObject dataObj = dataArray.getJSONObject(i);
					String name = dataObj.getString("SupplierName");
					if(name.equals(supplierName))
						return dataObj.getString("SupplierId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	public JSONArray getDataArray() {
		return dataArray;
	}
	/**
	 * 设置客户、供应商下拉列表的可选值
	 * @param dataArray
	 */
	public void setDataArray(JSONArray dataArray) {
		// An empty array switches keyboard searches to the server; any rows switch them back to
		// local matching.
		if(dataArray.length() == 0 )
			over300Contacts = true;
		else
			over300Contacts = false;
		
		this.dataArray = dataArray;
		
		// The adapter copies viewType when it is built, so call setViewType before setDataArray; a
		// later change of type does not reach the existing adapter.
		adapter = new AutoTextSaleAdapater(
				getDataArray(), 
				valueView, 
				activity, viewType); 
		valueView.setAdapter(adapter);
	}
	
	/**
	 * 增加文本监听事件
	 * @param watcher
	 */
	public void addTextChangedListener(final TextWatcher watcher)
	{
		// Adds a second quote filter that wraps the caller's watcher; only its onTextChanged is
		// forwarded to the caller.
		valueView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {				
				LogUtil.i("afterTextChanged",valueView.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
		
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				Editable editable = valueView.getText();
				// This filter drops the last character, not the quote itself. Each setText runs
				// the filter again, so trimming goes on until no quote is left: "a'bc" becomes
				// "a'b", then "a'", then "a".
				if(valueView.getText().toString().indexOf("'")>-1)
				{
					String valueStr = valueView.getText().toString();
					LogUtil.d("FormCanEditSpinner", valueStr);
					if(valueStr.length()>1)
					{
						valueView.setText(valueStr.substring(0,valueStr.length()-1));				
						int length = valueView.getText().length();//返回字符串长度
						if(length>0){
							Selection.setSelection(editable, length);
						}
					}
					else{
						valueView.setText("");
					}
				}
				// The caller sees the original change arguments, once for each pass of the
				// trimming.
				watcher.onTextChanged(s, start, before, count);
			}			
		});
	}

	public void setRelateId(String relateId) {
		selectedId = relateId;
	}

	public void setRelateName(String relateName) {
		selectedName = relateName;
	}

	/**
	 * 动态修改下拉列表的样式，
	 * 将下拉列表对齐到文本输入框下方，并设置为屏幕宽度
	 */
	public void initDropDownListStyle()
	{
		// The screen position used below is known only after layout, so the adjustment waits one
		// second.
		valueView.postDelayed(() -> updateDropDownPosition(), 1000L);
	}

	/**
	 * Moves the list so that it starts 50 px from the screen's left edge, whatever the box's
	 * horizontal position, e.g. a box at x = 300 gets an offset of -250. The list sits 25 px lower
	 * and is as wide as the screen.
	 */
	private void updateDropDownPosition() {
		// 动态调整下拉列表的位置
		int[] location = new int[2];
		valueView.getLocationOnScreen(location); // 获取当前View的位置
		valueView.setDropDownHorizontalOffset(-location[0] + 50); // X座标偏移量
		valueView.setDropDownVerticalOffset(25); // Y座标偏移量
		valueView.setDropDownWidth(AndroidUtil.getScreenWidth(activity)); // 设置下拉列表宽度
	}
}
