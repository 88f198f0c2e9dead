/*
 * Shows a form for a branch's warehouse, prefilled from the launching intent, and on save
 * validates it and submits it together with the branch. Field values are written into the static
 * BranchSaveActivity.branchWarehouseObj, which BranchSaveActivity also holds and which
 * initFormData reads back into the form. The branch JSON comes from the "BranchObj" extra and both
 * objects go out in one saveNewBranch call. The reply arrives in handle, which ends the activity
 * with result 1 on success, or 2 plus an error message on failure.
 */
package com.obbedor.wise.seller.warehouse.branch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.adapter.WareHouseListAdapter;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门店仓库  --保存
 */
public class BranchWarehouseSaveActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Assigned in initViews; carries the title and the save button.
	 */
	private TitleBarView titleBarView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.branch_warehouse_save);
		// Must run after setContentView, since every findViewById below needs the inflated layout.
		initViews();
	}

	private void initViews() {
		titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("门店仓库");
		// The save button routes through onSaveClick to saveWarehouse.
		titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
				this::onSaveClick, "保存");
		
		// onClick reveals tips_content when this view is tapped.
		findViewById(R.id.tips).setOnClickListener(this);

		// Only link, tel, zip code, mail and address are prefilled from extras; name, code and
		// remark start empty unless initFormData fills them.
		String warehouseLink = getIntent().getStringExtra("Link");
		FormEditText warehouseLinkEdit = (FormEditText) findViewById(R.id.warehouseLink);
		warehouseLinkEdit.setText(warehouseLink);
		String warehouseTel = getIntent().getStringExtra("Tel");
		FormEditText warehouseTelEdit = (FormEditText) findViewById(R.id.warehouseTel);
		warehouseTelEdit.setText(warehouseTel);
		String warehouseZipCode = getIntent().getStringExtra("ZipCode");
		FormEditText warehouseZipCodeEdit = (FormEditText) findViewById(R.id.warehouseZipcode);
		warehouseZipCodeEdit.setText(warehouseZipCode);
		String warehouseMail = getIntent().getStringExtra("Mail");
		FormEditText warehouseMailEdit = (FormEditText) findViewById(R.id.warehouseMail);
		warehouseMailEdit.setText(warehouseMail);
		String warehouseAddress = getIntent().getStringExtra("Address");
		FormEditText warehouseAddressEdit = (FormEditText) findViewById(R.id.warehouseAddress);
		warehouseAddressEdit.setText(warehouseAddress);
	}

	private void onSaveClick(View v) {
		saveWarehouse();
	}

	// 保存门店仓库信息
	private void saveWarehouse()
	{
		// The progress bar stays up until the validation-failure branch below or a successful
		// reply in handle closes it.
		sendMessageToActivity("", MessageType.SHOW_PROGRESS_BAR);
		try {
			// Created lazily so values already put by BranchSaveActivity are kept; the puts below
			// overwrite the same keys.
			if(BranchSaveActivity.branchWarehouseObj == null)
				BranchSaveActivity.branchWarehouseObj = new JSONObject();
			// Only the name is trimmed, so a name of spaces reaches the must-input check as an
			// empty string; other fields are stored as typed.
			String warehouseName = ((FormEditText) findViewById(R.id.warehouseName)).getText().trim();
			String warehouseCode = ((FormEditText) findViewById(R.id.warehouseCode)).getText();
			String warehouseTel = ((FormEditText) findViewById(R.id.warehouseTel)).getText();
			String warehouseMail = ((FormEditText) findViewById(R.id.warehouseMail)).getText();
			String warehouseZipCode = ((FormEditText) findViewById(R.id.warehouseZipcode)).getText();
			// One rule object per field: label used in the message, required flag, value and, for
			// mail and zip, a Param_Type code (2 and 3).
			JSONArray valid = new JSONArray();
			valid.put(new JSONObject().put(Validator.Param_Tip, "仓库名称")
					.put(Validator.Param_MustInput, true)
					.put(Validator.Param_Value, warehouseName));
			valid.put(new JSONObject().put(Validator.Param_Tip, "邮箱")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, warehouseMail)
					.put(Validator.Param_Type, 2));
			valid.put(new JSONObject().put(Validator.Param_Tip, "邮政编码")
					.put(Validator.Param_MustInput, false)
					.put(Validator.Param_Value, warehouseZipCode)
					.put(Validator.Param_Type, 3));
			// The result holds Param_CanExecute and, when that is false, Param_ErrorMsg for the
			// alert.
			JSONObject validatorResult = Validator.validatorData(valid);
			if ( !validatorResult.getBoolean(Validator.Param_CanExecute)) {
				alert(validatorResult.getString(Validator.Param_ErrorMsg));
				sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
				return;
			}
			// Link, address and remark are read only after validation passes and are not
			// validated.
			String warehouseLink = ((FormEditText) findViewById(R.id.warehouseLink)).getText();
			String warehouseAddress = ((FormEditText) findViewById(R.id.warehouseAddress)).getText();
			String remark = ((EditText) findViewById(R.id.remark)).getText().toString();

			// These literal keys must equal the WareHouseListAdapter constants initFormData reads,
			// or refilling the form throws.
			BranchSaveActivity.branchWarehouseObj.put("WarehouseSimpleName", warehouseName);
			BranchSaveActivity.branchWarehouseObj.put("WarehouseCode", warehouseCode);
			BranchSaveActivity.branchWarehouseObj.put("WarehouseLink", warehouseLink);
			BranchSaveActivity.branchWarehouseObj.put("WarehouseTel", warehouseTel);
			BranchSaveActivity.branchWarehouseObj.put("WarehouseEmail", warehouseMail );
			BranchSaveActivity.branchWarehouseObj.put("WarehouseZipCode", warehouseZipCode);
			BranchSaveActivity.branchWarehouseObj.put("WarehouseAddress", warehouseAddress);
			BranchSaveActivity.branchWarehouseObj.put("WarehouseRemark", remark);
			// The branch is parsed from the caller's JSON text on each save; the reply to
			// saveNewBranch comes back through handle.
			JSONObject branchObj = new JSONObject(getIntent().getStringExtra("BranchObj"));
			new SaleAndStorageBusiness(this).saveNewBranch(branchObj, BranchSaveActivity.branchWarehouseObj );
		} catch (JSONException e) {
			// A JSON failure is only logged, leaving the activity open.
			e.printStackTrace();
		}
	}

	@Override
	public void handle(Object data, MessageType msgType) {
		try {
			if (data instanceof BusinessData) {
				BusinessData businessData = (BusinessData) data;
				if (businessData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					if ("ACT_Branch_SaveBranch".equals(businessData.getActionName())) {
						AndroidUtil
								.showToastMessage(
										this,
										businessData.getData().getString(
												BusinessData.RP_Message), Toast.LENGTH_LONG);
						// Cleared so the next warehouse form starts empty; initFormData skips when
						// it is null.
						BranchSaveActivity.branchWarehouseObj = null;
						//保存成功后，通知列表界面进行数据刷新
						BaseListActivity.isRunReloadOnce = true;
						// Result code 1 marks a saved branch for the caller.
						setResult(1);
						finish();
						sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
					}
				}else{
					// Any failed reply ends this screen with result 2, passing the server message
					// in ErrorMsg under the AddBranch action.
					String errMsg = businessData.getData().getString(
							BusinessData.RP_Message);
					Intent intent = new Intent();
					intent.setAction(WiseActions.AddBranch_Action);
					intent.putExtra("ErrorMsg", errMsg);
					setResult(2, intent);
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the shared object is null; otherwise every one of the eight keys must be
	 * present, since getString throws JSONException on a missing one.
	 */
	public void initFormData(BusinessData bData) throws JSONException {
		if(BranchSaveActivity.branchWarehouseObj != null) {
			EditText remarkEdit = (EditText) findViewById(R.id.remark);
			FormEditText warehouseName = (FormEditText) findViewById(R.id.warehouseName);
			FormEditText warehouseCode = (FormEditText) findViewById(R.id.warehouseCode);
			FormEditText warehouseLink = (FormEditText) findViewById(R.id.warehouseLink);
			FormEditText warehouseTel = (FormEditText) findViewById(R.id.warehouseTel);
			FormEditText warehouseZipCode = (FormEditText) findViewById(R.id.warehouseZipcode);
			FormEditText warehouseMail = (FormEditText) findViewById(R.id.warehouseMail);
			FormEditText warehouseAddress = (FormEditText) findViewById(R.id.warehouseAddress);
			remarkEdit.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseRemark));
			warehouseName.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseSimpleName));
			warehouseCode.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseCode));
			warehouseLink.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseLink));
			warehouseTel.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseTel));
			warehouseZipCode.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseZipCode));
			warehouseMail.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseEmail));
			warehouseAddress.setText(BranchSaveActivity.branchWarehouseObj.getString(WareHouseListAdapter.PARAM_WarehouseAddress));
		}
	}

	public void goBack(){
		// Returns result 1 with an intent naming BranchSaveActivity as its target.
		Intent intent = new Intent(this, BranchSaveActivity.class);
		setResult(1, intent);
		finish();
		sendMessageToActivity("", MessageType.CLOSE_PROGRESS_BAR);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		// Only the tips view is handled; other clicks are ignored.
		if(v.getId() == R.id.tips)
		{
			TextView tips = (TextView)findViewById(R.id.tips_content);
			tips.setVisibility(View.VISIBLE);
		}
	}

}
