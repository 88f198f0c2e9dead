/*
 * Lets the user type a bar code, look it up in one warehouse, and close the screen when the
 * product is found. The search field's editor action sends the query through
 * SaleAndStorageBusiness, and the reply is delivered to handle. On success, handle stores the
 * whole response in the static rpData. showQueryResult then reads the HasData flag inside it to
 * choose between a found toast followed by finish and a not-found toast. The isSearching flag is
 * set by the action handler and cleared in handle, so only one query runs at a time.
 */
package com.obbedor.wise.seller.inventory;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryInventoryProductActivity extends BaseActivity implements
        View.OnClickListener {

    public EditText et_key;
    SaleAndStorageBusiness storageBusiness = null;

    /**
     * Holds the text that was last submitted as a search; it is reset to "" whenever the field
     * becomes empty.
     */
    private String barCode = "";
    /**
     * Static, so the last successful reply outlives this activity instance; the product result
     * sits under its PARAM_DATA object.
     */
    public static JSONObject rpData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query_inventory_product);

        initView();

    }

    private void initView() {
        storageBusiness = new SaleAndStorageBusiness(this);
        TitleBarView barView = (TitleBarView) findViewById(R.id.titleBar);
        barView.setTitle("查找商品");
        et_key = (EditText) findViewById(R.id.search_key);

        et_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Runs on every edit: the clear button is visible only while the field has text,
                // and emptying the field also forgets the submitted barCode.
                if (StringUtil.isStringEmpty(et_key.getText().toString())) {
                    findViewById(R.id.btn_clear).setVisibility(View.GONE);
                    barCode = "";
                } else {
                    findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The lambda returns onSearchAction's result, which is false in every path, so the editor
        // still performs its own default handling of the action.
        et_key.setOnEditorActionListener((view, actionId, event) -> onSearchAction(view, actionId, event));

        findViewById(R.id.btn_clear).setOnClickListener(view -> clearSearch(view));
    }

    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {

        // IME_NULL is the action id sent for the Enter key, so a hardware Enter searches just like
        // the keyboard's search or go button.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_NULL
                || actionId == EditorInfo.IME_ACTION_GO) {

            // The flag blocks a second query while one is pending. It is cleared after a
            // successful ACT_QueryMerchandiseByBarCode reply or a failure reply.
            if (!isSearching) {
                barCode = et_key.getText().toString();
                // getStringExtra gives null when the launching intent has no WarehouseId, and that
                // null is passed on as is.
                String warehouseId = getIntent().getStringExtra("WarehouseId") ;
                // An empty field sends nothing and leaves isSearching false, so the next action
                // can try again.
                if(StringUtil.isStringNotEmpty(barCode))
                {
                    isSearching = true;
                    try {
                        storageBusiness.queryMerchandiseByBarCode(barCode, warehouseId , "1", "", "1", "1", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    private void clearSearch(View view) {
        // Setting empty text fires onTextChanged above, which hides this button and resets
        // barCode.
        et_key.setText("");
    }

    @Override
    public void handle(Object busiData, MessageType MessageType) {
        try {

            if (busiData instanceof BusinessData) {
                BusinessData data = (BusinessData) busiData;
                // A success reply for any other action is ignored and leaves isSearching
                // unchanged; a failure reply of any action clears it and shows the server message
                // in a dialog.
                if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                    if ("ACT_QueryMerchandiseByBarCode"
                            .equals(data.getActionName())) {
                        // rpData must be set before showQueryResult, which reads it rather than
                        // taking the data as a parameter.
                        rpData = data.getData();
                        showQueryResult();
                        isSearching = false;
                    }
                } else {
                    isSearching = false;
                    sendMessageToActivity(data.getData().getString(
                            BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private void showQueryResult() {
        try {
            // Only HasData true counts as found; otherwise the screen stays open so the code can
            // be edited and searched again. A missing data object or key throws JSONException,
            // which is only printed.
            if(rpData.getJSONObject(BusinessData.PARAM_DATA).getBoolean("HasData"))
            {
                AndroidUtil.showToastMessage(this,"扫描到商品",Toast.LENGTH_LONG);
                finish();
            }else
            {
                AndroidUtil.showToastMessage(this,"未扫描到商品",Toast.LENGTH_LONG);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO analytics SDK.
        VdsAgent.onClick(this, v);
        v.getId();

    }
}
