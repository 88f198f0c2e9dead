/*
 * Browses a tree of product classes one level and one page at a time, and returns the class the
 * user picks to the calling screen through setResult. Queries and saves go out through
 * SaleAndStorageBusiness, and their answers come back to handle(), keyed by action name. handle()
 * builds one row per class, and tapping a row either drills into it or finishes with it as the
 * selection. classPathStack holds the crumbs of the levels entered, and its top crumb's id matches
 * parentClassId. A long press opens rename and delete buttons; both, like the add button, go
 * through the shared editing fields and then reload page 1.
 */
package com.obbedor.wise.seller.activity.basedata;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.views.ProductClassListGuideView;
import com.obbedor.wise.seller.views.ProductClassView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductClassActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * A page shorter than this many rows means there is no next page: 50 rows sets hasNext, while
	 * 49 clears it and hides the load-more button.
	 */
	public static final int Page_Size=50;
	/**
	 * Set from each list answer and read only by updateLoadMoreButton.
	 */
	public boolean hasNext=false;
	/**
	 * Page last requested; 0 means the next query loads page 1 and clears the list.
	 */
	public int curPageIndex=0;
	public boolean isloading=false;
	
	  //业务处理类
	  SaleAndStorageBusiness saleStorageBusiness = null;
	  
	  LinearLayout guideLayout = null;
	  LinearLayout rootLayout = null;
	  LinearLayout noDataLayout= null;
	  /**
	   * Empty means the top level; it is sent as the parent both in list queries and in saves of a
	   * new class.
	   */
	  String parentClassId = "";//商品分类 parentId
	  String selectedClassId = "";
	  /**
	   * Crumbs for the levels entered, as JSON objects with ClassId and ClassName; refreshGuideBar
	   * seeds index 0 as "全部" with an empty id.
	   */
	  List<JSONObject> classPathStack = new ArrayList<JSONObject>();
	  /**
	   * Read from the Intent's ClassType and compared with the WiseActions constants to pick the
	   * tap behaviour of leaf rows and the result extras.
	   */
	  String classType = "";
	  String selectedClassName = "";//选定的商品分类名称
	  
	  private String tag = "ProductClassActivity";
	  
	  /**
	   * 以下用于编辑框
	   */
	  String editingClassId;
	  /**
	   * Set by a long press (or cleared by the add button) and read by the dialog, saveService and
	   * confirmDeleteClass.
	   */
	  String editingClassName;
	  
	  
	  public void onCreate(Bundle savedInstanceState) 
	  {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.product_class_list);
		  
		  initialize();
	  }
	  
	  private void initialize() {
		  saleStorageBusiness = new SaleAndStorageBusiness(this);
		  
		  // actionType 2 is selection mode, in which leaving the screen returns the current
		  // selection; without the extra it stays 1.
		  if(getIntent().hasExtra("ActionType"))
				actionType = getIntent().getIntExtra("ActionType", 1);
		  
		  TitleBarView titleView = (TitleBarView) findViewById(R.id.titleBar);
		  titleView.setTitle("商品分类");
		  
		  titleView.setBtnLeftOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// In selection mode the title back button returns a selection only when one
            		// exists; otherwise it just closes.
            		if(actionType == 2)
            		{
            			if(StringUtil.isStringNotEmpty(selectedClassId))
                			finishWithSelection();
            			else
            				finish();
            		}
            		else
            			finish();
            	}
		  });
		  
		  classType = getIntent().getStringExtra("ClassType");
		  if(StringUtil.isStringNotEmpty(classType) 
				  && classType.equals(WiseActions.AddMerchandise_Action))
		  {
			  // The add button appears only in AddMerchandise mode and only when the user has
			  // add/edit permission on menu 140105.
			  if(BusiUtil.getPermByMenuId("140105",BusiUtil.PERM_ADD_EDIT))
				  titleView.setBtnRightFirst(R.drawable.title_add_btn,
				  		  new View.OnClickListener() {
					  	public void onClick(View v) {
					  		// An empty id makes the dialog a "new class" dialog and makes the save
					  		// create a child of parentClassId.
					  		editingClassId = "";
					  		editingClassName = "";
					  		showEditDialog();
					  	}
						}, "新增分类");
		  }
		  
		  if(getIntent().hasExtra("ClassId"))
				  selectedClassId = getIntent().getStringExtra("ClassId");
		  if(getIntent().hasExtra("ClassName"))
			  selectedClassName = getIntent().getStringExtra("ClassName");
		  
		  guideLayout = (LinearLayout)findViewById(R.id.llGuide);
		  rootLayout = (LinearLayout)findViewById(R.id.llRoot);
		  noDataLayout = (LinearLayout)findViewById(R.id.llNoData);
		  
		  // The first query runs before the stack is cleared; refreshGuideBar then seeds the root
		  // crumb, since the stack is empty.
		  queryProductClass();
		  classPathStack.clear();
		  refreshGuideBar();
		  
		  findViewById(R.id.load_more).setOnClickListener(this);
	  }
	  
	  private void refreshGuideBar() {
		  try {
			  // An empty stack gets the "全部" root crumb, so the bar always has at least one entry.
			  if(classPathStack.size() == 0)
			  {
				  JSONObject item = new JSONObject();
				  item.put("ClassId", "");
				  item.put("ClassName", "全部");
				  classPathStack.add(item);
			  }
			  guideLayout.removeAllViews();
			  
			  //只显示最后五级
			  int indexFrom = 0;
			  // Shows at most the last five crumbs: with 7 crumbs, indexFrom is 2 and crumbs 2
			  // through 6 are drawn.
			  if(classPathStack.size() > 5)
				  indexFrom = classPathStack.size()-5;
			  
			 for(int i = indexFrom; i < classPathStack.size(); i++)
			 {
				 JSONObject item = classPathStack.get(i);
				 
				 final String className = item.getString("ClassName");
				 final String classId= item.getString("ClassId");
				 final int position = i;
				 ProductClassListGuideView pcView;
				 // Style 0 goes to the first crumb drawn, 2 to the last and 1 to those between; a
				 // single crumb gets style 0.
				 if(i == indexFrom)
					 pcView = ProductClassListGuideView.create(ProductClassActivity.this, className, classId, 0);
				 else if(i == classPathStack.size()-1)
					 pcView = ProductClassListGuideView.create(ProductClassActivity.this, className, classId, 2);
				 else
					 pcView = ProductClassListGuideView.create(ProductClassActivity.this, className, classId, 1);
				 pcView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Pops every crumb above the one tapped: with 4 crumbs, tapping position 1
						// removes 3 and then 2, leaving that level on top.
						for(int i = classPathStack.size()-1; i > position; i--)
							classPathStack.remove(i);
						refreshGuideBar();
						
						//更新parentClassId，重新load
						parentClassId = classId;
						// Resetting to 0 makes queryProductClass load page 1 and clear the rows of
						// the level left.
						curPageIndex = 0;
						queryProductClass();
					}
				 });
				 guideLayout.addView(pcView);
			 }
		  } catch (JSONException e) {
				e.printStackTrace();
		  }
		  
	  }
      
	  /**
	   * 查询产品分类
	   */
	  public void queryProductClass()
	  {
		  if(isloading)
		  {
			  return;
		  }
		  // Advances the page before sending, so callers reset curPageIndex to 0 to reload from
		  // page 1, which also clears the list. While a request is out, further calls are dropped;
		  // a first-page call dropped so is sent by handle() when the pending answer arrives. Only
		  // handle() clears isloading, on success or failure of the list query.
		  curPageIndex++;
		  isloading=true;
		  try {
			  //加载第一页时清空列表
			  if(curPageIndex==1)
			  {
				  // Later pages from load-more are appended to the rows already shown.
				  rootLayout.removeAllViews();
			  }
			  saleStorageBusiness.queryProductClass(parentClassId, curPageIndex,Page_Size);
		  } catch (JSONException e) {
			  e.printStackTrace();
		  }
	  }
	  
	  int actionType=1;
	  
	  /**
	   * Dispatches answers by action name: the list query builds rows, while save and remove
	   * reload page 1. A failed answer shows its message in a dialog.
	   */
	  @Override
	  public void handle(Object m, MessageType messageType) 
	  {
        try {
			if(m instanceof BusinessData)
			{
				BusinessData msgData = (BusinessData) m;
				if(msgData.getData().getBoolean(BusinessData.RP_IsSuccess))
				{  
					if("ACT_ProductClassSetting_QueryProductClassList".equals(msgData.getActionName()))
					{
						// A row, crumb or back pressed while this page was pending reset the page
						// index and had its query dropped: this answer is for the level left, so it
						// is dropped and the level now shown is queried.
						if(curPageIndex == 0)
						{
							isloading = false;
							queryProductClass();
							return;
						}
						JSONArray dataJson = msgData.getData().getJSONArray("Data");
						if(dataJson!=null && dataJson.length()>0)
						{
							setNoData(false);
							// Fewer rows than Page_Size ends paging; a full page keeps the
							// load-more button, even when the next page turns out empty.
							if(dataJson.length()<Page_Size)
								hasNext=false;
							else
								hasNext=true;
								updateLoadMoreButton();
							// A "全部" row is added only at the top level, on page 1 and outside
							// selection mode; tapping it returns an empty id named "全部".
							if(StringUtil.isStringEmpty(parentClassId) && actionType != 2){
								if(curPageIndex == 1){
									JSONObject allJson = new JSONObject();
									allJson.put("ClassName", "全部");
									allJson.put("ClassId", "");
									
									ProductClassView pcView = new ProductClassView(this,null);
									if(StringUtil.isStringEmpty(selectedClassId))
										pcView.setIsSelected(true);
				  					LinearLayout selectLL = pcView.getSelectLL();
				  					pcView.setRes("全部", "");
				  					pcView.setArrowVisible(false);
				  					
									selectLL.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											selectedClassId = "";
											selectedClassName = "全部";
											finishWithSelection();
										}
									});
									rootLayout.addView(pcView);
								}
							}
							
							for(int i=0;i<dataJson.length();i++)
							{
								final JSONObject curJson = dataJson.getJSONObject(i);
								ProductClassView pcView = new ProductClassView (this,null);
								// The last row of each page hides its bottom divider, and the
								// first row of a later page shows a top divider so the appended
								// rows join up.
								if(i == dataJson.length()-1)
									pcView.setLineVisible(false);
								if(curPageIndex!=1)
								{
									if(i== 0 )
										pcView.setTopLineVisible(true);
								}
								final String className = curJson.getString("ClassName");
								final String classId = curJson.getString("ClassId");
								// Highlights the row that matches the class passed in or picked
								// before.
								if(selectedClassId.equals(classId))
									pcView.setIsSelected(true);
			  					LinearLayout selectLL = pcView.getSelectLL();
								selectLL.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										selectedClassId = classId;
										selectedClassName = className;
										finishWithSelection();
									}
								});
				  				
			  					pcView.setRes(className, classId);
			  					
			  					// Leaf rows (ChildCount 0) drill in only in AddMerchandise mode,
			  					// so children can be added under them; in other modes a tap on a
			  					// leaf returns it as the selection.
			  					if(curJson.getInt("ChildCount") == 0)
			  					{
			  						pcView.setArrowVisible(false);
			  						if(classType.equals(WiseActions.AddMerchandise_Action))
					  				{
			  							pcView.setOnClickListener(new View.OnClickListener() {
						  					public void onClick(View v) {
						  						if(curJson.has("IsSys"))
						  		  				{
						  		  					try {
						  		  						isSys = curJson.getInt("IsSys");
						  		  					} catch (JSONException e) {
						  		  						e.printStackTrace();
						  		  					}
						  		  				}
						  		  				
						  		  				// Drilling in clears the rows, pushes this row as a
						  		  				// crumb, makes it the parent, redraws the crumbs and
						  		  				// loads page 1 of its children.
						  		  				if(isSys==0){
							  						rootLayout.removeAllViews();
									  				parentClassId = classId;
									  				classPathStack.add(curJson);
									  				refreshGuideBar();
									  				
									  				//更新parentClassId，重新load
									  				curPageIndex = 0;
									  				queryProductClass();
						  		  				}else if(isSys==1){
						  		  					alert("默认分类为系统初始化分类，不允许编辑、删除或添加子分类");
						  		  				}
						  					}
						  				});
					  				}
					  				else
					  				{
					  					pcView.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														selectedClassId = classId;
														selectedClassName = className;
														finishWithSelection();
													}
												});
					  				}
			  					}
			  					else
			  					{
			  						// Rows with children always drill in on tap, whatever the
			  						// mode.
			  						pcView.setArrowVisible(true);
			  						pcView.setOnClickListener(new View.OnClickListener() {
					  					public void onClick(View v) {
					  						if(curJson.has("IsSys"))
					  		  				{
					  		  					try {
					  		  						isSys = curJson.getInt("IsSys");
					  		  					} catch (JSONException e) {
					  		  						e.printStackTrace();
					  		  					}
					  		  				}
					  		  				
					  		  				if(isSys==0){
					  		  					rootLayout.removeAllViews();
										  		parentClassId = classId;
	
										  		classPathStack.add(curJson);
	
										  		//更新parentClassId，重新load
										  		curPageIndex = 0;
										  		
										  		refreshGuideBar();
										  		//更新
										  		curPageIndex = 0;
												queryProductClass();
					  		  				}else if(isSys==1){
					  		  					alert("默认分类为系统初始化分类，不允许编辑、删除或添加子分类");
					  		  				}
					  					}
					  				});
			  					}

								// Long press is refused with a toast when
								// LoginActivity.IsCanEditData is false. Otherwise, for a
								// non-system row, it hides the quick buttons of the row opened
								// before, shows this row's buttons in place of its arrow, and
								// records its id, name and child state for rename or delete.
								pcView.setOnLongClickListener(new View.OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										if(!LoginActivity.IsCanEditData)
										{
											AndroidUtil.showToastMessage(ProductClassActivity.this, "当前为已结存账套，不可做任何改动", Toast.LENGTH_SHORT);
											return false;
										}
										
										if(curJson.has("IsSys"))
						  		  				{
						  		  					try {
						  		  						isSys = curJson.getInt("IsSys");
						  		  					} catch (JSONException e) {
						  		  						e.printStackTrace();
						  		  					}
						  		  				}
										if(isSys==0){
											//首先隐藏前一个item的delete按钮等
											if(selectedItemView != null)
												selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
											
											selectedItemView = v;
											quickBtnShown = true;
											v.findViewById(R.id.quick_btn).setVisibility(View.VISIBLE);
											v.findViewById(R.id.arrow_ll).setVisibility(View.GONE);
											editingClassId = classId;
											try {
												// Kept so that the arrow can be restored when the
												// quick buttons close.
												selectedHasChildren = (curJson.getInt("ChildCount") == 0 ? false : true);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											editingClassName = className;
				  		  				}else if(isSys==1){
				  		  					alert("默认分类为系统初始化分类，不允许编辑、删除或添加子分类");
				  		  				}
										
										return true;
									}
								});
								
								// Rename and delete act on selectedItemView and the editing
								// fields, which the long press on this row has set.
								pcView.findViewById(R.id.rename).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
										showEditDialog();
										((ProductClassView)selectedItemView).setArrowVisible(selectedHasChildren);
								}});
								pcView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										
										// In selection mode the class that is currently selected
										// cannot be deleted.
										if(classId.equals(selectedClassId) && actionType == 2)
										{
											alert("选中的分类不允许删除");
											return ;
										}
										
										selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
										confirmDeleteClass();
										((ProductClassView)selectedItemView).setArrowVisible(selectedHasChildren);
								}});
								
								rootLayout.addView(pcView);
							}

						}
						else
						{
							// An empty page 1 shows the no-data view; an empty later page only
							// hides load-more.
							if(curPageIndex==1){
								setNoData(true);
							}
							hasNext=false;
							updateLoadMoreButton();
						}
						// Cleared after the rows are built, so load-more or a reload can send the
						// next query.
						isloading=false;
					}
					else if("ACT_ProductClassSetting_SaveProductClass".equals(msgData.getActionName()))
					{
						JSONObject data = msgData.getData().getJSONObject("Data");
						// In selection mode a saved or newly created class becomes the selection,
						// using the id and name in the answer.
						if(actionType == 2)
						{
							selectedClassId = data.getString("ClassId");
							selectedClassName = data.getString("ClassName");
						}
						
						// A reload after saving or removing shows the change; quickBtnShown is
						// cleared because the rows are rebuilt.
						curPageIndex = 0;
						queryProductClass();
						
						quickBtnShown = false;
					}
					else if("ACT_ProductClassSetting_RemoveProductClass".equals(msgData.getActionName()))
					{
						curPageIndex = 0;
						queryProductClass();
						
						quickBtnShown = false;
					}
					
				}
				else
				{
					// Only a failed list query clears isloading; a failed save or remove leaves
					// the list state as it is.
					if("ACT_ProductClassSetting_QueryProductClassList".equals(msgData.getActionName()))
					{
						isloading = false;
					}
					sendMessageToActivity(msgData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	  }
	  
	  private void updateLoadMoreButton()
	  {
		  if(hasNext)
			  findViewById(R.id.load_more).setVisibility(View.VISIBLE);
		  else
			  findViewById(R.id.load_more).setVisibility(View.GONE);
	  }
	  
	  /**
	   * Built on the first showEditDialog and reused for each later add or rename.
	   */
	  private Dialog 				editDialog 				= null;
	  private View					selectedItemView 		= null;
	  /**
	   * While true, a back press only closes the quick buttons instead of leaving the level.
	   */
	  private boolean 				quickBtnShown = false;
	  
	  private void showEditDialog() {
		  
		  // initEditDialog must run before the lines below, since it assigns classNameInput and
		  // dialogTitleView.
		  if(editDialog == null)
			  editDialog = initEditDialog();
		  classNameInput.setEnabled(true);
		  
		  // editingClassId is the id sent by saveService, and empty means a new class.
		  if(StringUtil.isStringEmpty(editingClassId))
		  {
			  dialogTitleView.setText("新增分类");
			  classNameInput.setText("");
		  }
		  else
		  {
			  dialogTitleView.setText("编辑分类");
			  classNameInput.setText(editingClassName);
		  }
		  
		  editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			  @Override
			  public void onShow(DialogInterface dialog) {
				  	InputMethodManager inputManager = 
                          (InputMethodManager)ProductClassActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED opens the keyboard along with the dialog.
					inputManager.showSoftInput(classNameInput, InputMethodManager.SHOW_FORCED);
			  }
		  });
		  editDialog.show();
	  }
	  
	  /**
	   * The long press hides the row's arrow, so each way of closing the quick buttons shows it
	   * again only when the row has children.
	   */
	  private boolean selectedHasChildren = false;
	  private void confirmDeleteClass()
	  {
		  // Removal is sent only after the user confirms, and its answer arrives in handle() as
		  // RemoveProductClass.
		  confirm("确定要删除分类【" + editingClassName + "】吗？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						saleStorageBusiness.removeProductClass(editingClassId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		  
	  }
	  
	  /**
	   * Inflates the class_save layout into a dialog with no title and binds the title, buttons
	   * and name field that showEditDialog and saveService use.
	   */
	  public Dialog initEditDialog() {
			// 新增/编辑分类 所用 自定义Dialog
			LayoutInflater myInflater = this.getLayoutInflater();
			View classSaveDialog = myInflater.inflate(R.layout.class_save, null);

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(classSaveDialog);

			dialogTitleView = (TextView)classSaveDialog.findViewById(R.id.class_title);		
			cancelButton = (Button) classSaveDialog.findViewById(R.id.btn_no);		
			confirmButton = (Button) classSaveDialog.findViewById(R.id.btn_yes);
			classNameInput =  (EditText)classSaveDialog.findViewById(R.id.className);
			
			classNameInput.addTextChangedListener(new TextWatcher() { 
			    public void onTextChanged(CharSequence s, int start, int before,  
			            int count) { 	
			    	// Caps the name at 30 characters while the user types. The setText below calls
			    	// this listener again, but with 30 characters the check fails, so it does not
			    	// repeat.
			    	if(classNameInput.isEnabled() && 
			    			classNameInput.isFocused()){
						Editable editable = classNameInput.getText();
						
						if(classNameInput.getText().length() > 30){
							Toast.makeText(ProductClassActivity.this, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT).show();
							// Keeps the cursor where it was when possible: at 10 in a 35-character
							// text it stays at 10, and at 35 it is clamped to 30.
							int selend = Selection.getSelectionEnd(editable);
							classNameInput.setText(editable.toString().substring(0,30));
							editable = classNameInput.getText();
							int newLen = editable.length(); 

							if(selend > newLen){
								selend = editable.length();
							}

							Selection.setSelection(editable, selend);
						}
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
			
			cancelButton.setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					dialog.dismiss();
				}});
			
			// Confirm only validates and sends; the dialog closes just when validation passes.
			confirmButton.setOnClickListener(new Button.OnClickListener(){
			   public void onClick(View v) {
					saveService();
			   }
			});		

				return dialog;
		}
	  
	    private TextView dialogTitleView;
		private Button cancelButton;// 取消按钮	
		private Button confirmButton;// 确定按钮
		private EditText classNameInput;
	  
	  /**
	   * Requires a non-empty name through Validator. On failure it shows the error and leaves the
	   * dialog open; otherwise it closes the dialog and saves under the editing id and the current
	   * parent, with the user's contact, account set and user ids.
	   */
	  public void saveService()
		  {
		  	try
			{
				String className = classNameInput.getText().toString();
				
				JSONArray arrays=new JSONArray();
				arrays.put(new JSONObject().put(Validator.Param_Tip, "分类名称").put(Validator.Param_MustInput, true).put(Validator.Param_Value, className));
					JSONObject retJson=Validator.validatorData(arrays);
				if(!retJson.getBoolean(Validator.Param_CanExecute)) // 校验失败
				{
					alert(retJson.getString(Validator.Param_ErrorMsg));		
				}
				else
				{
					editDialog.dismiss();
					String contactId = UserLoginInfo.getInstances().getContactId();
					String sobId = UserLoginInfo.getInstances().getSobId();
					String userId = UserLoginInfo.getInstances().getUserId();
				
					// The name is trimmed and single quotes are removed before sending.
					saleStorageBusiness.saveProductClass(editingClassId, parentClassId, contactId, sobId, className.trim().replace("'", ""), userId);					
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		  }
	  
	  /**
	   * Swaps the class list and the no-data view, and shows the divider only with the list.
	   */
	  public void setNoData(boolean isNoData)
	  {
	  	if(isNoData)
	  	{
	  		rootLayout.setVisibility(View.GONE);
	  		noDataLayout.setVisibility(View.VISIBLE);
	  		findViewById(R.id.line).setVisibility(View.GONE);
	  	}
	  	else
	  	{
	  		rootLayout.setVisibility(View.VISIBLE);
	  		noDataLayout.setVisibility(View.GONE);
	  		findViewById(R.id.line).setVisibility(View.VISIBLE);
	  	}
	  }
	  
	  /**
		 * 选中分类，返回结果
		 */
		private void finishWithSelection()
		{
			// Returns result code 1 with ClassName and ClassId, which the finish override below
			// may set again before closing.
			Intent intent = new Intent(); 
				if(classType.equals(WiseActions.AddMerchandise_Action)
			 			|| classType.equals(WiseActions.InventoryQueryList_Action))
			{
				intent.putExtra("ClassName", selectedClassName); 
			}
			 
			intent.putExtra("ClassName", selectedClassName);
			intent.putExtra("ClassId", selectedClassId);
			
			setResult(1,intent);
			finish();
		}
	  
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // A back press closes, in order: the open quick buttons, then one level (e.g. [全部, A, B]
		 // pops B and reloads A's children), then the screen itself. At the root, selection mode
		 // returns the selection even when it is empty.
		 if(keyCode==KeyEvent.KEYCODE_BACK){
			 if(quickBtnShown) 
			 {
				 if(selectedItemView != null)
				 {
					 selectedItemView.findViewById(R.id.quick_btn).setVisibility(View.GONE);
					 ((ProductClassView)selectedItemView).setArrowVisible(selectedHasChildren);
				 }
				 quickBtnShown = false;
			 }
			 else
			 {
				 if(classPathStack.size() > 1)
				 {
					 classPathStack.remove(classPathStack.size()-1);
					 String classId = "";
					try {
						classId = classPathStack.get(classPathStack.size()-1).getString("ClassId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					 
					 refreshGuideBar();
				  		
					  //更新parentClassId，重新load
					 parentClassId = classId;
					 curPageIndex = 0;
					 queryProductClass();
			 	}
				else
				{
					if(actionType == 2)
						finishWithSelection();
					else
			  			finish();
				}
			 }
			 
		  	return true;
		 }
		return super.onKeyDown(keyCode, event);
	  }
	  
	  @Override
	  public void onClick(View v) {
			// Load-more sends a query for the next page without resetting curPageIndex, so its
			// rows are appended.
			switch (v.getId()) {
					case R.id.load_more:
						queryProductClass();
						break;
				}			
	}

	@Override
	public void finish(){
		// For InventoryQueryList every exit returns result 1 with the current selection, including
		// a plain back or the title button.
		if(WiseActions.InventoryQueryList_Action.equals(getIntent().getStringExtra("ClassType")))
		{
			Intent intent = new Intent();
	  		intent.putExtra("ClassName", selectedClassName);
	  		intent.putExtra("ClassId", selectedClassId);
	  		setResult(1,intent);
		}
		super.finish();
	}
	
	/**
	 * Shared by the row tap and long-press handlers. Each reads IsSys into it when the row has
	 * that key, and otherwise the earlier value is kept. 0 allows entering or editing, 1 shows the
	 * system-class alert, and any other value does nothing.
	 */
	int isSys = 0;
}
