/*
 * Shows one income or expense project and lets the user create it, view it, or edit it. The intent
 * extras set the starting state: projectId, isIn, isSys and IsFromCommonSelect. From that state,
 * initView picks the title, the buttons and the permissions, and refreshView redraws the form each
 * time the mode changes. Querying, saving and deleting go through FinanacialManagementBusiness,
 * and each reply comes back into handle(), which acts on the action name. A handler message from
 * the shake listener opens the help page for this module.
 */
package com.obbedor.wise.seller.money.income;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseTabListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.validator.Validator;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.adapter.RunningTypesListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for two views only: the type icon and the delete row.
 */
public class IncomeAndPayProjectSaveActivity extends BaseActivity implements View.OnClickListener {
    private ImageView incomePayTypeImg;
    FinanacialManagementBusiness business = null;
    TitleBarView titleBar = null;

    /**
     * This handler is passed to the sensor listener built in onCreate. A message with what == 10
     * opens help, but only while IsOpenHelpPage is false.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 10){
                if(!IsOpenHelpPage)
                    shakeAction();
            }
        }
    };

    /**
     * Every permission check on this screen (view, add/edit, delete) uses this menu id.
     */
    private String menuId = "110102"; //对应类型菜单的编号
    /**
     * An empty id means a new project, and a non-empty id means an existing one. The id decides
     * the title, which save handler is set, whether the type can be switched and whether delete
     * can show.
     */
    private String projectId = "";
    /**
     * In saveService, true is sent as is_in "1" (income) and false as "2" (expense).
     */
    private boolean isIn = true; //判断是支出收入
    private boolean isViewMode = false; //查看模式
    /**
     * Only "0" allows the edit button and deletion; any other value marks a built-in item.
     */
    private String isSys = "0";
    /**
     * Blocks repeated save taps while a request is pending. It is cleared when a failure reply
     * arrives or when a save succeeds outside the select-screen path.
     */
    private boolean isSaving = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is created before the layout so that onResume can register it.
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.running_types_save);
        initView();
    }

    /**
     * Kept as a field because handle() returns this trimmed name in the "Name" extra once the save
     * reply arrives.
     */
    private String projectName = "";

    private void initView() {
        business = new FinanacialManagementBusiness(this);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        // Each extra is read only when present, so the field defaults stay in place otherwise.
        if (getIntent().hasExtra("Id")) {
            projectId = getIntent().getStringExtra("Id");
        }

        if (getIntent().hasExtra("is_in")) {
            isIn = getIntent().getBooleanExtra("is_in", true);
        }

        if (getIntent().hasExtra("IsSys")) {
            isSys = getIntent().getStringExtra("IsSys");
        }

        // New project: the screen starts editable and saves through onNewSaveClick.
        if (StringUtil.isStringEmpty(projectId)) {
            titleBar.setTitle("新增项目");
            titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onNewSaveClick, "保存");
        } else {//编辑模式
            //检查查看权限
            if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_VIEW)) {
                // Without view permission the activity closes before any query is sent or any view
                // is wired.
                AndroidUtil.showToastMessage(this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                finish();
                return;
            }

            // Existing projects open read-only. The query reply reaches handle(), which calls
            // initFormData to fill the name and remark.
            isViewMode = true;
            titleBar.setTitle("项目详细");
            try {
                business.queryProjectById(projectId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The edit button is added only for non-built-in items and only with add/edit
            // permission, so built-in items stay read-only here.
            if (isSys.equals("0")) {
                if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_ADD_EDIT)) {
                    titleBar.setBtnRightFirst(R.drawable.title_edit_btn, this::onEditClick, "保存");
                }
            }

            // A caller from the select screen goes straight into editing, and this replaces any
            // edit button set above.
            if (getIntent().getBooleanExtra("IsFromCommonSelect", false)) {
                titleBar.setTitle("编辑项目");
                isViewMode = false;
                titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onSaveClick, "保存");
            }
        }

        incomePayTypeImg = (ImageView) findViewById(R.id.income_pay_type_img);
        incomePayTypeImg.setOnClickListener(this);

        // The delete row is wired only with delete permission. refreshView later shows or hides it
        // again based on the mode.
        LinearLayout delete = (LinearLayout) findViewById(R.id.delete_project);
        if (!BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
            delete.setVisibility(View.GONE);
        } else {
            delete.setOnClickListener(this);
        }
        // Applies the icon, the label and the edit state for the fields set above.
        refreshView();
    }


    /**
     * The three save handlers all call saveService; they differ only in which branch installed
     * them.
     */
    private void onNewSaveClick(View v) {
        saveService();
    }

    private void onEditClick(View v) {
        // When the static IsCanEditData flag is false, a toast is shown and the screen stays in
        // view mode.
        if (!LoginActivity.IsCanEditData) {
            AndroidUtil.showToastMessage(this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
            return;
        }
        titleBar.setTitle("编辑项目");
        // Switches to edit mode, swaps the button for a save button, and redraws so the fields
        // unlock.
        isViewMode = false;
        titleBar.setBtnRightFirst(R.drawable.title_finish_btn, this::onEditSaveClick, "保存");
        refreshView();
    }

    private void onEditSaveClick(View v) {
        saveService();
    }

    private void onSaveClick(View v) {
        saveService();
    }

    /**
     * Redraws from isIn, projectId and isViewMode. Example: an existing expense item in view mode
     * (isIn false, projectId set) hides the icon and shows the expense label. The view-mode branch
     * then greys the labels, locks both fields, and hides delete.
     */
    private void refreshView() {
        TextView incomePayTypeStr = (TextView) findViewById(R.id.income_pay_type_str);
        TextView incomePayType = (TextView) findViewById(R.id.income_pay_type);
        FormEditText typeName = (FormEditText) findViewById(R.id.projectName);
        FormRemarkEditText remark = (FormRemarkEditText) findViewById(R.id.remark);
        LinearLayout delete = (LinearLayout) findViewById(R.id.delete_project);
        // A new project shows the clickable icon, so its type can be toggled. An existing one
        // shows a fixed text label instead.
        if (isIn) {
            if (StringUtil.isStringNotEmpty(projectId)) {
                incomePayTypeImg.setVisibility(View.GONE);//编辑情况下，是否显示类型图标
                incomePayTypeStr.setVisibility(View.VISIBLE);
                incomePayTypeStr.setText("收入");//收入显示
                incomePayTypeImg.setClickable(false); //不准点击图片
            } else {
                incomePayTypeImg.setImageResource(R.drawable.in_project_icon);
                incomePayTypeImg.setVisibility(View.VISIBLE);
                incomePayTypeStr.setVisibility(View.GONE);
                incomePayTypeImg.setClickable(true); //可点击图片
            }
        } else {
            if (StringUtil.isStringNotEmpty(projectId)) {
                incomePayTypeImg.setVisibility(View.GONE);//编辑情况下，是否显示类型图标
                incomePayTypeStr.setVisibility(View.VISIBLE);
                incomePayTypeStr.setText("支出");//支出显示
                incomePayTypeImg.setClickable(false); //不准点击图片
            } else {
                incomePayTypeImg.setImageResource(R.drawable.out_project_icon);
                incomePayTypeImg.setVisibility(View.VISIBLE);
                incomePayTypeStr.setVisibility(View.GONE);
                incomePayTypeImg.setClickable(true); //可点击图片
            }
        }

        // View mode runs last, so it overrides the clickable setting made above.
        if (isViewMode) {
            incomePayTypeStr.setTextColor(getResources().getColor(R.color.detail_content));
            incomePayType.setTextColor(getResources().getColor(R.color.detail_label));
            typeName.setState(false, false);
            remark.setCanEdit(false);
            incomePayTypeImg.setClickable(false);
            delete.setVisibility(View.GONE);
        } else {
            typeName.setState(true, true);
            remark.setCanEdit(true);
            // Editing an existing project keeps its type fixed. Delete appears only when the user
            // has permission.
            if (StringUtil.isStringNotEmpty(projectId)) {
                incomePayTypeImg.setClickable(false); //不准点击图片
                if (BusiUtil.getPermByMenuId(menuId, BusiUtil.PERM_DELETE)) {
                    delete.setVisibility(View.VISIBLE);
                }
            } else {
                incomePayTypeImg.setClickable(true);
                delete.setVisibility(View.GONE);
            }
        }
    }

    //获取类型详情后初始化界面
    public void initFormData(BusinessData bdata) throws JSONException {
        // The record is read from the PARAM_DATA object. If ProjectName or the remark key is
        // missing, getString throws, and the exception reaches handle(), which prints it.
        JSONObject data = bdata.getData().getJSONObject(BusinessData.PARAM_DATA);
        FormEditText typeName = (FormEditText) findViewById(R.id.projectName);
        FormRemarkEditText remark = (FormRemarkEditText) findViewById(R.id.remark);
        typeName.setText(data.getString("ProjectName"));
        remark.setText(data.getString(RunningTypesListAdapter.PARAM_ProjectRemark));

        // IsRef is optional. When it is "1" or "true", the name field is disabled, so a referenced
        // item keeps its name.
        if (data.has(RunningTypesListAdapter.PARAM_IsRef)) {
            String isRef = data.getString(RunningTypesListAdapter.PARAM_IsRef);
            if ("1".equals(isRef) || "true".equals(isRef))
                typeName.setEnabled(false);
        }
    }

    public void goBack() {
        finish();
    }

    /**
     * Marks the list screen to reload before closing. The ClassType extra means the screen was
     * opened from CommonSelectActivity, so that screen's static flag is set; otherwise the tab
     * list flag is set.
     */
    public void backReload() {
        //判断如果是从选项界面进入则刷新选项界面
        if (getIntent().hasExtra("ClassType")) {
            CommonSelectActivity.reloadOnce = true;
        } else {
            BaseTabListActivity.isRunReloadOnce = true;
        }
        finish();
    }

    public void saveService() {
        try {
            FormEditText typeName = (FormEditText) findViewById(R.id.projectName);
            FormRemarkEditText remark = (FormRemarkEditText) findViewById(R.id.remark);
            // The name is trimmed, so the validator and the save request both use the value
            // without surrounding spaces.
            projectName = typeName.getText().trim();

            //校验表单数据 begin
            JSONArray validatorItems = new JSONArray();
            validatorItems.put(new JSONObject()
                    .put(Validator.Param_Tip, "账目类型")
                    .put(Validator.Param_MustInput, true)
                    .put(Validator.Param_Value, projectName));
            // When CanExecute is false, the validator's message is shown and nothing is sent.
            JSONObject result = Validator.validatorData(validatorItems);
            if (!result.getBoolean(Validator.Param_CanExecute)) {
                alert(result.getString(Validator.Param_ErrorMsg));
                return;
            } else {
                String Remark = remark.getText().toString();
                // The user id goes into OPerName and the contact id into OPerId, in the order
                // saveProject expects.
                String OPerName = UserLoginInfo.getInstances().getUserId();
                String OPerId = UserLoginInfo.getInstances().getContactId();
                String SobId = UserLoginInfo.getInstances().getSobId();
                String is_in = "1";
                if (!isIn)
                    is_in = "2";
                // A tap that comes while a save is pending is ignored. projectId is empty for a
                // new project and filled for an edit.
                if (!isSaving) {
                    isSaving = true;
                    business.saveProject(projectId, projectName, is_in, Remark, OPerName, OPerId, SobId);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void handle(Object data, MessageType messageType) {
        try {
            if (data instanceof BusinessData) {
                BusinessData bdata = (BusinessData) data;
                if (bdata.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("FinanacialManagementBusiness.ACT_Project_QueryProjectById".equals(bdata.getActionName())) {//详情界面
                        initFormData(bdata);
                    } else if ("FinanacialManagementBusiness.ACT_Project_RemoveProject".equals(bdata.getActionName())) {//删除账目类型成功后
                        AndroidUtil.showToastMessage(this, bdata.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        // From the select screen, result code 2 carries RemoveId so the caller can
                        // drop that entry.
                        if (getIntent().getBooleanExtra("IsFromCommonSelect", false)) {
                            Intent intent = new Intent();
                            intent.putExtra("RemoveId", projectId);
                            this.setResult(2, intent);
                            finish();
                            return;
                        }
                        backReload();
                    } else if ("FinanacialManagementBusiness.ACT_Project_SaveProject".equals(bdata.getActionName())) {//提示完添加后
                        AndroidUtil.showToastMessage(this, bdata.getData().getString(BusinessData.RP_Message), Toast.LENGTH_LONG);
                        // From the select screen, result code 1 carries the name and EditId, which
                        // is empty for a new project.
                        if (getIntent().getBooleanExtra("IsFromCommonSelect", false)) {
                            Intent intent = new Intent();
                            intent.putExtra("Name", projectName);
                            intent.putExtra("EditId", projectId);
                            this.setResult(1, intent);
                            finish();
                            return;
                        }
                        // After an existing project is saved, a fresh detail screen is started
                        // with the same extras. It opens in view mode with reloaded data, and
                        // backReload then closes this one.
                        if (StringUtil.isStringNotEmpty(projectId)) {
                            Intent intent = new Intent();
                            intent.setAction(WiseActions.IncomeAndPayProjectSave_Action);
                            intent.putExtra("Id", projectId);
                            intent.putExtra("is_in", isIn);
                            intent.putExtra("IsSys", isSys);
                            startActivity(intent);
                        }
                        isSaving = false;
                        backReload();
                    }
                } else {
                    // A failed reply lets the user try saving again.
                    isSaving = false;
                    sendMessageToActivity(bdata.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent before the app handles it.
        VdsAgent.onClick(this, v);
        {
            int id = v.getId();
            // Toggles between income and expense. This can only happen while the icon is
            // clickable, which refreshView allows only for new projects.
            if (id == R.id.income_pay_type_img) {
                if (isIn) {
                    incomePayTypeImg.setImageResource(R.drawable.out_project_icon);
                    isIn = false;
                } else {
                    incomePayTypeImg.setImageResource(R.drawable.in_project_icon);
                    isIn = true;
                }
                refreshView();
            } else if (id == R.id.delete_project) {
                // Built-in items are refused before the confirm dialog appears.
                if (!isSys.equals("0")) {
                    alert("系统内置账目类型不能删除!");
                    return;
                }

                confirm("确定要删除该账目类型？", this::onDeleteConfirm);
            }
        }
    }

    private void onDeleteConfirm(DialogInterface dialog, int id) {
        try {
            // The reply arrives in handle() under the RemoveProject action.
            business.removeProject(projectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer listener is registered on resume and removed on stop, so shake
        // detection runs only while the screen is visible. Both calls are skipped when
        // sensorManager is null.
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null) {// 取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help page with the module id for the income and pay project screen.
     */
    public void shakeAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.InComePay_Project_Add);
        startActivity(intent);
    }
}
