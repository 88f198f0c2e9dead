/*
 * Runs a screen that writes a new notice, edits an existing one or shows one read-only. onCreate
 * reads the extras, sets up the screen for its mode and, when an id is present, asks the business
 * object for the notice. save validates the two fields and hands them to saveNotice. Both requests
 * answer asynchronously through handle, which dispatches on the action name: a loaded notice fills
 * the fields, and a successful save shows the message, sets the reload flag and closes the screen.
 * A failed answer only opens a dialog with the back-end message and keeps the screen open.
 */
package com.obbedor.wise.seller.order.promotion;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.FinanacialManagementBusiness;
import com.obbedor.wise.seller.order.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds, edits or shows one notice of the online store. Without an "Id" extra a new notice is
 * written; with it the notice is loaded, and "IsShowDetail" shows it read-only (with the
 * "CreateDate" extra). Title and content are both required.
 */
public class NoticeAddActivity extends BaseActivity {

    private EditText titleEdit;
    private EditText contentEdit;
    /**
     * Stays "" when no "Id" extra is given. saveNotice then receives "" for a new notice and the
     * id when editing.
     */
    private String noticeId = "";
    private boolean isShowDetail;
    private FinanacialManagementBusiness business;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_add);
        business = new FinanacialManagementBusiness(this);
        titleEdit = (EditText) findViewById(R.id.et_notice_title);
        contentEdit = (EditText) findViewById(R.id.et_notice_content);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        // Read-only mode disables both fields and hides the save button. Because no click listener
        // is ever attached in that branch, save cannot run.
        isShowDetail = getIntent().getBooleanExtra("IsShowDetail", false);
        if (getIntent().hasExtra("Id")) {
            noticeId = getIntent().getStringExtra("Id");
        }
        View saveButton = findViewById(R.id.btn_notice_save);
        TextView dateView = (TextView) findViewById(R.id.tv_notice_create_date);
        if (isShowDetail) {
            titleBar.setTitle("公告详情");
            titleEdit.setEnabled(false);
            contentEdit.setEnabled(false);
            saveButton.setVisibility(View.GONE);
            // The creation date is shown only in detail mode; in both other modes the date view is
            // hidden.
            dateView.setText(getIntent().getStringExtra("CreateDate"));
        } else {
            // The title depends only on whether an id arrived: no id means a new notice, any id
            // means editing.
            titleBar.setTitle(StringUtil.isStringEmpty(noticeId) ? "新增公告" : "编辑公告");
            dateView.setVisibility(View.GONE);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }
        // The notice is loaded in both edit and detail mode. Its title and content arrive later in
        // handle, not here.
        if (StringUtil.isStringNotEmpty(noticeId)) {
            try {
                business.queryNoticeById(noticeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void save() {
        // Trimmed first, so input made only of spaces counts as missing, and the trimmed text is
        // what gets saved.
        String title = titleEdit.getText().toString().trim();
        String content = contentEdit.getText().toString().trim();
        if (title.isEmpty()) {
            AndroidUtil.showToastMessage(this, "请输入公告标题", Toast.LENGTH_SHORT);
            return;
        }
        if (content.isEmpty()) {
            AndroidUtil.showToastMessage(this, "请输入公告内容", Toast.LENGTH_SHORT);
            return;
        }
        try {
            // The outcome comes back through handle with ACT_SaveNotice; the screen closes only
            // after a successful answer.
            business.saveNotice(noticeId, title, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object obj, MessageType type) {
        // Messages that are not business answers go to the base activity.
        if (!(obj instanceof BusinessData)) {
            super.handle(obj, type);
            return;
        }
        BusinessData bd = (BusinessData) obj;
        try {
            JSONObject answer = bd.getData();
            // Applies to both actions: on failure the back-end message is shown in a dialog, the
            // fields are left untouched and the screen stays open.
            if (!answer.getBoolean(BusinessData.RP_IsSuccess)) {
                sendMessageToActivity(answer.getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                return;
            }
            if (FinanacialManagementBusiness.ACT_QueryNoticeById.equals(bd.getActionName())) {
                JSONObject notice = answer.getJSONObject(BusinessData.PARAM_DATA);
                // optString fills in "" for a field missing from the answer, so a partial notice
                // does not throw here.
                titleEdit.setText(notice.optString("NoticeTitle"));
                contentEdit.setText(notice.optString("NoticeContent"));
            } else if (FinanacialManagementBusiness.ACT_SaveNotice.equals(bd.getActionName())) {
                AndroidUtil.showToastMessage(this, answer.getString(BusinessData.RP_Message), Toast.LENGTH_SHORT);
                // The shared static flag is set before finish, so it is already in place when the
                // screen underneath comes back.
                BaseListActivity.isRunReloadOnce = true;
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
