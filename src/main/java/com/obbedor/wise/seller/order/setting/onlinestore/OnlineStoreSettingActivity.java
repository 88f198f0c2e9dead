/*
 * Shows one checkbox for whether the store takes orders and keeps it in step with the server.
 * onCreate sends the query, and handle() sets the box from the reply. Only after that reply does
 * handle() clear the loading flag, so user toggles are saved and not the value just loaded.
 * Replies to saves show a toast, and failed replies of either kind show the server message in a
 * dialog.
 */
package com.obbedor.wise.seller.order.setting.onlinestore;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SettingBusiness;
import com.obbedor.wise.seller.order.R;

import org.json.JSONException;

/**
 * Online store settings: whether the store takes orders. The value is the shop's system setting
 * {@link #CONFIG_STORE_OPEN}, read when the screen opens and saved on every change.
 */
public class OnlineStoreSettingActivity extends BaseActivity {

    public static final String CONFIG_STORE_OPEN = "OnlineStoreIsOpen";

    private SettingBusiness settingBusiness;
    private CheckBox storeOpenCheck;
    /**
     * Stays true until a successful query reply arrives. If the query fails, toggling the box
     * saves nothing.
     */
    private boolean loading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_store_setting);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle("网店设置");
        settingBusiness = new SettingBusiness(this);
        storeOpenCheck = (CheckBox) findViewById(R.id.cb_online_store_open);
        storeOpenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the setChecked done in handle() while loading, so the loaded value is not
                // written straight back.
                if (loading) {
                    return;
                }
                try {
                    // Checking the box sends "1" and unchecking it sends "0". The reply arrives in
                    // handle() under ACT_SetSysConfig.
                    settingBusiness.setSysConfig(CONFIG_STORE_OPEN, isChecked ? "1" : "0", "网店营业");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Sent after the listener is set. Its answer comes back through handle() under
        // ACT_SysConfigValue.
        settingBusiness.querySysConfigValue(CONFIG_STORE_OPEN);
    }

    @Override
    public void handle(Object obj, MessageType type) {
        if (!(obj instanceof BusinessData)) {
            super.handle(obj, type);
            return;
        }
        BusinessData bd = (BusinessData) obj;
        try {
            // A failed reply to either action shows the server message and stops here, so loading
            // is left as it was.
            if (!bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                sendMessageToActivity(bd.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                return;
            }
            if (SettingBusiness.ACT_SysConfigValue.equals(bd.getActionName())) {
                // optInt gives 0 when ConfigValue is missing. So only a value of 1 checks the box,
                // and any other value leaves it unchecked.
                storeOpenCheck.setChecked(bd.getData().getJSONObject(BusinessData.PARAM_DATA).optInt("ConfigValue") == 1);
                // Set after setChecked, because setChecked calls the listener at once and it must
                // still see loading as true.
                loading = false;
            } else if (SettingBusiness.ACT_SetSysConfig.equals(bd.getActionName())) {
                AndroidUtil.showToastMessage(this, bd.getData().optString(BusinessData.RP_Message), Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
