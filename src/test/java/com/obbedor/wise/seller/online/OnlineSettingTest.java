package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.setting.OrderSettingActivity;
import com.obbedor.wise.seller.order.setting.OrderSystemSettingActivity;
import com.obbedor.wise.seller.order.setting.onlinestore.OnlineStoreSettingActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The order settings (opened by the home menu's settings action): negative stock saved, sub-settings opened. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSettingTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void negativeStockIsSavedAndSubSettingsOpen() throws Exception {
        String shop = logIn(backend.server());
        OrderSettingActivity setting = OnlineTesting.open(OrderSettingActivity.class,
                new Intent(WiseActions.settingActivity_Action));
        Field state = OrderSettingActivity.class.getDeclaredField("negativeInventoryState");
        state.setAccessible(true);

        BackendRule.settle(); // the screen's own settings answer first
        setting.findViewById(R.id.State_img).performClick();
        waitUntil("negative stock allowed", () -> {
            try {
                return state.getInt(setting) == 1;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        JsonObject config = backend.server().store().findFirst("SysConfig", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("1", config.get("IsAllowNegativeInventory").getAsString());

        setting.findViewById(R.id.ll_system_setting).performClick();
        assertEquals(OrderSystemSettingActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.ll_set_online_store).performClick();
        assertEquals(OnlineStoreSettingActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.finish();
    }
}
