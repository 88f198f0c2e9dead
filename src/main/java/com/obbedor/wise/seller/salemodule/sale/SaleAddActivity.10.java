package com.obbedor.wise.seller.salemodule.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.SelectPaymentPopup;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.activity.goods.select.list.ProductSelectActivity;
import com.obbedor.wise.seller.activity.goods.select.util.ProductSelectLaunchUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleAddActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * 销售商品列表数据
	 */
	public static List<Map<String,Object>> listData =  new ArrayList<Map<String,Object>>();
	boolean hasSavedState;
	AutoCompleteTextView clientNameView;
	String branchId;
	boolean isEditMode;
	JSONObject saleDetailJson;
	Timer timer;
	TimerTask timerTask;
	Dialog dialog;
	SaleAndStorageBusiness saleStorageBusiness;
	CommonBusiness commonBusiness;
	private String menuId;
	private String warehouseId;//选择的仓库ID
	private String warehouseName;//仓库名称
	private String clientId;
	private String salesmanId;//销售经手人ID
	private String receAddress;//收货地址
	private String clientLink;//联系人
	private String clientTel;//联系电话
	private String accountId;
	private boolean isLoaded;
	private String clientRank;//客户等级
	private String lastSaleId;
	private TextView sendAddressView;//收货地址
	private boolean isRetail;//是否零售
	private DropDownView warehouseDropDown;
	private JSONObject billData;//订单
	private JSONArray itemsArray;
	private DropDownView salesmanDropDown;
	private TextView clientLinkView;//联系人
	private TextView clientTelView;//联系电话
	private FormCanEditSaleSpinner clientSpinner;
	private FormEditText otherAmtEdit;
	private FormEditText amountEdit;
	private JSONArray productArray;
	private JSONObject requestParams;
	private String dataType;
	private String orderId;
	private ClientBusiUserUtil clientBusiUserUtil;
	private boolean isFromOrder;
	private String billNo;
	private String afterTaxAmt;
	private SelectPaymentPopup paymentPopup;
	private boolean isDiscountEnabled;
	private int isCheckSalePrice;

	private void showBaseInfo(){
		this.findViewById(R.id.show_base_data).setVisibility(View.GONE);
		warehouseDropDown.setDisable(false);
		warehouseDropDown.setClickable(false);
		amountEdit.setState(false,false);
		amountEdit.setVisibility(View.VISIBLE);
		this.findViewById(R.id.base_info).setVisibility(View.VISIBLE);
	}

	/**
	 * 1 opens product selection, 2 opens the scanner, 3 re-applies sale type and prices. Any other
	 * value does nothing.
	 */
	private void next(int type){
		if (type == 1) {
			launchProductSelect(ProductSelectActivity.class);
		}
		else if(type == 2){
			startScanActivity();
		}else if(type == 3){
			applySaleTypeAndPrices();
		}
	}

	private void checkClientThenNext(final String name, final int type) {
		clientBusiUserUtil.queryClientInfoByName(name, result -> onClientQueriedThenNext(type, result)); //查找客户
	}

	private void onClientQueriedThenNext(int type, JSONObject result) throws JSONException {
		boolean isExist = result.getJSONObject("Data").getBoolean("ClientIsExist");
		if (!isExist) {
			// The warehouse check runs before reset(), so it reads the client/salesman data
			// already held by clientBusiUserUtil.
			checkUserWarehouseThenNext(type);
			clientBusiUserUtil.reset();//没有此客户，则清除客户业务员，在保存时会判断是否新增客户
			return;
		}
		JSONObject data = result.getJSONObject("Data");
		clientBusiUserUtil.setData(data);
		fillClientInfo(data);
		if (!clientBusiUserUtil.isBranchOK(branchId)) {
			showToastMessage(getString(R.string.client_repeat_tip));
			return;
		}
		if (!BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient) && clientBusiUserUtil
				.hasUser() && !clientBusiUserUtil.isNowUser()) {
			alert(getString(R.string.no_perm_sale_tip));
			clientBusiUserUtil.reset();
		} else {
			refreshSaleUser();
			checkUserWarehouseThenNext(type);
		}
	}

	private void checkUserWarehouseThenNext(final int type) {
		// The server check runs only when the client is bound to a salesman other than the current
		// user, multi-warehouse mode is off and a warehouse is already chosen. Every path still
		// ends in next(type).
		if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser()) {
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()){
				next(type);
				return;
			}else if (!StringUtil.isStringNotEmpty(warehouseId)) {
				next(type);
				return;
			}
			JSONObject jo = new JSONObject();
			try {
				jo.put("UserId", clientBusiUserUtil.getClientBusiUserId());
				jo.put("WarehouseId", warehouseId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AsyncRequestUtil.getInstance(this)
					.request(obj -> onWarehousePermCheckedThenNext(type, obj), jo, APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		} else {
			next(type);
		}
	}

	private void onWarehousePermCheckedThenNext(int type, JSONObject obj) throws JSONException {
		boolean isOK = obj.getBoolean("Data");
		if (isOK) {
			next(type);
		} else {
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			salesmanDropDown.setText("");
			next(type);
		}
	}

	private void fillClientInfo(JSONObject data) {
		clientLink = BusiUtil.getValue(data, "ClientLink");
		clientTel = BusiUtil.getValue(data, "ClientTel");
		receAddress = BusiUtil.getValue(data, "ClientAddress");

		clientLinkView.setText(clientLink);
		clientTelView.setText(clientTel);
		sendAddressView.setText(receAddress);
	}

	private void checkClientThenSave(String name) {
		// The salesman is required before the client lookup. The base-info section is expanded and
		// scrolled to the top so the empty field is visible.
		if (StringUtil.isStringEmpty(salesmanDropDown.getText())) {
			showToastMessage("请选择经手人");
			findViewById(R.id.show_base_data).performClick();
			((ScrollView) findViewById(R.id.scroll_view)).fullScroll(View.FOCUS_UP);
			return;
		}
		if (StringUtil.isStringEmpty(name)) {
			showToastMessage("请选择客户");
			return;
		}
		clientBusiUserUtil.queryClientInfoByName(name, result -> onClientQueriedForSave(result));
	}

	private void onClientQueriedForSave(JSONObject result) throws JSONException {
		// The client is not found, so saving will create a new client. This needs add/edit
		// permission on menuId.
		if (!result.getJSONObject("Data").getBoolean("ClientIsExist")) {
			// 客户不存在时，保存会新增客户，需要新增客户的权限
			if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
				alert("对不起，您暂无新增客户的权限");
				return;
			}
			clientBusiUserUtil.reset();
			saveService();
			return;
		}
		clientBusiUserUtil.setData(result.getJSONObject("Data"));
		if (!clientBusiUserUtil.isBranchOK(branchId)) {
			showToastMessage(getString(R.string.client_repeat_tip));
			return;
		}
		// Save branches: no bound salesman saves as is; the current user saves after syncing the
		// dropdown; another user needs Perm_LookOtherClient plus a warehouse permission check;
		// anyone else is refused.
		if (!clientBusiUserUtil.hasUser()) {
			clientBusiUserUtil.reset();
			saveService();
		} else if (clientBusiUserUtil.isNowUser()) {
			refreshSaleUser();
			saveService();
		} else if (BusiUtil.getBasePerm(BusiUtil.Perm_LookOtherClient)) {
			AsyncRequestUtil.getInstance(this).request(obj -> onSaveWarehousePermChecked(obj),
					UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? buildMultiWarehousePermParams() : buildWarehousePermParams(),
					APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		} else {
			alert(getString(R.string.no_perm_sale_tip));
		}
	}

	private void onSaveWarehousePermChecked(JSONObject result) throws JSONException {
		// The shape of Data depends on the mode: an array checked by hasAllPerm in multi-warehouse
		// mode, a single boolean otherwise.
		if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? !hasAllPerm(result.getJSONArray("Data"))
				: !result.getBoolean("Data")) {
			alert(String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，该员工无对应出库仓库权限，不可开单。",
					clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName()));
			refreshSaleUser();
			return;
		}
		// If the selected salesman differs from the one bound to the client, the dropdown is
		// switched to the bound one and saving waits for the user to confirm.
		if (clientBusiUserUtil.isSameUser(salesmanDropDown.getSelectValue())) {
			saveService();
		} else {
			refreshSaleUser();
			confirm(String.format("该单经手人已为您更改成【%s】关联的业务员【%s】，不可更改",
					clientSpinner.getText(), clientBusiUserUtil.getClientBusiUserName()), (dialog, which) -> onConfirmSave(dialog, which));
		}
	}

	private void onConfirmSave(DialogInterface dialog, int which) {
		saveService();
	}

	private void queryClientBusiUser(String name) {
		if (StringUtil.isStringEmpty(name)) {
			return;
		}
		clientBusiUserUtil.queryClientInfoByName(name, result -> onClientBusiUserQueried(result));
	}

	private void onClientBusiUserQueried(JSONObject result) throws JSONException {
		if (!result.getJSONObject("Data").getBoolean("ClientIsExist")) {
			clientBusiUserUtil.reset();
			refreshSaleUser();
			return;
		}
		clientBusiUserUtil.setData(result.getJSONObject("Data"));
		if (!clientBusiUserUtil.hasUser()) {
			clientBusiUserUtil.reset();
		}
		refreshSaleUser();
		// The permission check runs only when products are already selected and a warehouse is
		// set; otherwise the salesman switch is not checked.
		if (clientBusiUserUtil.hasUser() && !clientBusiUserUtil.isNowUser() && listData.size() > 0
				&& StringUtil.isStringNotEmpty(warehouseId)) {
			AsyncRequestUtil.getInstance(this).request(obj -> onBusiUserWarehousePermChecked(obj),
					UserLoginInfo.getInstances().getIsOpenMultiWarehouse() ? buildMultiWarehousePermParams() : buildWarehousePermParams(),
					APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}
	}

	private void onBusiUserWarehousePermChecked(JSONObject result) throws JSONException {
		if (!result.getBoolean("Data")) {
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			salesmanDropDown.setText(salesmanId, "");
		}
	}

	/**
	 * 业务员仓库权限查询参数，多仓时带上已选商品的所有仓库
	 */
	private JSONObject buildWarehousePermParams() {
		JSONObject params = new JSONObject();
		try {
			params.put("UserId", clientBusiUserUtil.getClientBusiUserId());
			if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
				// The HashSet drops duplicate warehouse IDs, so order in the request is not kept.
				// Every line must carry a WarehouseId key, or toString() throws.
				Set<String> warehouseIds = new HashSet<>();
				for (Map<String, Object> item : listData) {
					String id = item.get("WarehouseId").toString();
					if (StringUtil.isStringNotEmpty(id)) {
						warehouseIds.add(id);
					}
				}
				Iterator<String> iterator = warehouseIds.iterator();
				try {
					JSONArray array = new JSONArray();
					while (iterator.hasNext()) {
						array.put(new JSONObject().put("WarehouseId", iterator.next()));
					}
					params.put("WarehouseIds", array);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				params.put("WarehouseId", warehouseId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * 多仓时业务员仓库权限查询参数
	 */
	private JSONObject buildMultiWarehousePermParams() {
		// Same as the multi-warehouse branch of buildWarehousePermParams, but the warehouse IDs
		// always come from the selected lines.
		Set<String> warehouseIds = new HashSet<>();
		for (Map<String, Object> item : listData) {
			String id = item.get("WarehouseId").toString();
			if (StringUtil.isStringNotEmpty(id)) {
				warehouseIds.add(id);
			}
		}
		Iterator<String> iterator = warehouseIds.iterator();
		JSONObject params = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			while (iterator.hasNext()) {
				array.put(new JSONObject().put("WarehouseId", iterator.next()));
			}
			params.put("UserId", clientBusiUserUtil.getClientBusiUserId());
			params.put("WarehouseIds", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return params;
	}

	private void checkBusiUserWarehousePerm() {
		if (StringUtil.isStringNotEmpty(warehouseId)) {
			AsyncRequestUtil.getInstance(this)
					.request(obj -> onWarehousePermChecked(obj), buildWarehousePermParams(), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
		}
	}

	private void onWarehousePermChecked(JSONObject result) throws JSONException {
		if (!result.getBoolean("Data")) {
			showToastMessage(getString(R.string.relate_busi_user_tip));
			salesmanId = "";
			salesmanDropDown.setText(salesmanId, "");
		}
	}

  private boolean checkWarehouseSelected() {
    // 判断仓库是否存在，若不存在，停止执行
    if (!StringUtil.isStringNotEmpty(warehouseId)) {
      if (StringUtil.isStringEmpty(warehouseId)) {
        // In multi-warehouse mode an empty warehouseId is accepted, because each line carries its
        // own WarehouseId.
        if (UserLoginInfo.getInstances().getIsOpenMultiWarehouse()) {
          return true;
        }
        // For product type 2 the user's default warehouse is filled in silently instead of asking.
        if (BusiUtil.getProductType() == 2) {
          warehouseId = UserLoginInfo.getInstances().getDefaultWarehouseId();
          return true;
        } else {
          //若没有设置默认出库仓库，则提示
          Toast.makeText(baseAct, getString(R.string.select_warehouse_tip), Toast.LENGTH_LONG).show();
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

	private void updateRemarkButton() {
		// The button offers whichever section is still hidden. Product type 2 has only the remark
		// section, so it never offers image attachments.
		if (BusiUtil.getProductType() == 2) {
			if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE) {
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.remark_btn)).setText("整单备注");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			}
		} else {
			if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE
					&& findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
				findViewById(R.id.remark_btn).setVisibility(View.GONE);
			} else if (findViewById(R.id.ll_saleRemark).getVisibility() == View.VISIBLE) {
				((TextView) findViewById(R.id.remark_btn)).setText("图片附件");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			} else if (findViewById(R.id.ll_image_remark).getVisibility() == View.VISIBLE) {
				((TextView) findViewById(R.id.remark_btn)).setText("整单备注");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.remark_btn)).setText("更多功能");
				findViewById(R.id.remark_btn).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. An open payment popup is closed first and the background alpha
		// restored.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(paymentPopup != null && paymentPopup.isShowing()){
				setBackgroundAlpha(1.0f);
				paymentPopup.dismiss();
			}else{
				// Once isLoaded is set, leaving asks about the unknown payment status instead of
				// about unsaved lines.
				if(isLoaded){
					confirm("尚未获取到支付状态，返回后您可在销售历史中查询。确定返回？", (dialog, which) -> finishAfterConfirm(dialog, which));
				}else{
					confirmExit(false);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishAfterConfirm(DialogInterface dialog, int which) {
		finish();
	}

	private void confirmExit(boolean saleToList) {
		// 未选择商品时直接退出，无需提示
		if (listData.size() <= 0) {
			this.finish();
			listData.clear();
			return;
		}
        String tips = getString(R.string.no_save_sale_tip);
        if (!StringUtil.isStringEmpty(orderId))
          tips = getString(R.string.no_save_order_sale_tip);
		Dialog dialog = AndroidUtil.initSureDialog(0, this, tips, "继续结算", "确认退出",
            (dialog1, which) -> dismissDialog(dialog1, which),
            (dialog2, which) -> onExitConfirmed(saleToList, dialog2, which), false);
		dialog.show();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void onExitConfirmed(boolean saleToList, DialogInterface dialog, int which) {
		// Going to the sale list keeps listData and allSnMap. A plain exit clears both.
		if (saleToList) {
			openSaleList();
		} else {
			listData.clear();
			allSnMap = null;
			finish();
			BaseListActivity.isRunReloadOnce = true;
		}
	}

	private void launchProductSelect(Class c){
		// Per-product SN data and the tax rate are reset before each launch, so the selection
		// screen starts from the defaults.
		snJSONArrayPerMerchandise = null;
		taxRateStr = defaultSaleTaxRate;
		ProductSelectLaunchUtil.launchActivityForSale(this
		,c
		,44
		,isRetail ? 0 :1
		,clientSpinner.getText(),clientRank,warehouseName, warehouseId
		,billNo,branchId,UserLoginInfo.getInstances().getIsAllowNegativeInventory()
		, isDiscountEnabled, isCheckSalePrice==1,
		UserLoginInfo.getInstances().getIsOpenMultiWarehouse()
		,lastSaleId,itemsArray
		, orderId
		,null == billData ? "" : billData.toString()
		,UserLoginInfo.getInstances().getIsOpenIO(), UserLoginInfo.getInstances().getIsOpenSaleTaxRate()
		,UserLoginInfo.getInstances().getSaleTaxRate(), isFromOrder, false
		, true
		, clientSpinner.getSelectedId());
	}

	/**
	 * Static and public, so the value is shared across instances; launchProductSelect resets it to
	 * defaultSaleTaxRate.
	 */
	public static String taxRateStr = "";
	private void recalculateProductPrices() {
		if (listData != null && listData.size() > 0) {
			for(int i=0, len = listData.size(); i< len; i++) {
				Map<String,Object> item = listData.get(i);

				// 带有 PTId 的明细不重新计算价格
				if (!item.containsKey("PTId") || !StringUtil.isStringNotEmpty(item.get("PTId").toString())) {
					double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "SaleCount"));
					int priceType;
					String dealPrice = "";//参考价
					double saleAfterPrice = 0.00;
					// Price priority is SpecialPrice (type 7), then NearPrice (type 3), then the
					// PFPrice1..3 tier matching clientRank (type 99), then retail (type 1) or
					// wholesale (type 2). A tier is used only when its value is non-empty;
					// otherwise the next rule applies.
					if(item.containsKey("SpecialPrice")){//直接价
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "SpecialPrice"));
						priceType = 7;
					}else if(item.containsKey("NearPrice")){//近期价
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "NearPrice"));
						priceType = 3;
					}else if(clientRank.equals("1") && item.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "PFPrice1"))){//阶梯价1
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice1"));
						priceType = 99;
					}else if(clientRank.equals("2") && item.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "PFPrice2"))){//阶梯价2
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice2"));
						priceType = 99;
					}else if(clientRank.equals("3") && item.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(item, "PFPrice3"))){//阶梯价3
						saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice3"));
						priceType = 99;
					}else{
						priceType = 2;//批发价
						if (isRetail) {
							priceType =1;
							if(item.containsKey("ProductSalePrice"))//零售价
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "ProductSalePrice"));
							else
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "RefPrice"));
						}else{
							if(item.containsKey("PFPrice"))
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "PFPrice"));
							else
								saleAfterPrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(item, "RefPrice"));
						}
					}

					// 零售价或批发价作为参考价
					if (isRetail)
						dealPrice = BusiUtil.getValueFromMap(item, "ProductSalePrice");
					else
						dealPrice = BusiUtil.getValueFromMap(item, "PFPrice");

					// Worked example: SaleCount 2, price 10.5 and TaxRate 13 give afterTaxAmt 21,
					// taxAmt 21 × 0.13 = 2.73 and aftAmt 23.73. afterTaxAmt is stored as SaleAmt
					// and aftAmt as AfterTaxAmt.
					double afterTaxAmt = StringUtil.mul(saleCount, saleAfterPrice);

                    double taxRate = StringUtil.strToDouble(BusiUtil.getValueFromMap(item,"TaxRate"));

                    double taxAmt = StringUtil.mul(afterTaxAmt, StringUtil.div(taxRate,100));

                    double aftAmt=StringUtil.add(afterTaxAmt, taxAmt);

					item.put("PriceType",priceType+"");
                    if (isDiscountEnabled){
                      // A zero or empty reference price would divide by zero, so the discount is
                      // shown as 100.00. Otherwise, for example, price 8 against reference 10
                      // gives 80.00.
                      if(StringUtil.strToDouble(dealPrice) == 0){
                        item.put("DiscountRate","100.00");

                      }else{
                        item.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(saleAfterPrice
                            , StringUtil.strToDouble(dealPrice)), 100), 2));

                      }
                    }
					item.put("SalePrice",saleAfterPrice+"");
					item.put("RefPrice",dealPrice+"");
					item.put("SaleAmt",afterTaxAmt+"");
                    item.put("TaxAmt",taxAmt+"");
					item.put("AfterTaxAmt",aftAmt+"");

				}
			}
		}
	}
}
