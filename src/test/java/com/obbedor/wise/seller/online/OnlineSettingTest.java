/*
 * Robolectric tests of the order settings screen, run against the backend server that BackendRule
 * provides. Each test first logs a shop in, because the screens read the logged-in user and send
 * their changes to that backend. The screen is then opened with the settings action. Results are
 * checked in two places: on the screen, and in the backend's stored records or the app's
 * SharedPreferences. The tests cover three things: the negative-stock switch and where its two
 * navigation rows lead; the quick-print switch surviving a fresh login call; and the quick-print
 * row being hidden once a user's print permissions are stripped and that user logs in again.
 */
package com.obbedor.wise.seller.online;

import static com.obbedor.wise.seller.online.OnlineTesting.logIn;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.setting.OrderSettingActivity;
import com.obbedor.wise.seller.order.setting.OrderSystemSettingActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.order.setting.onlinestore.OnlineStoreSettingActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.testing.ShopTesting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.backend.StartActions;

/**
 * The order settings (the home's left menu opens them by the settings action): negative stock saved, system settings
 * kept; quick print offered only to a user who may print sales.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSettingTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets its own rule and its own
     * backend server.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void negativeStockIsSavedAndSubSettingsOpen() throws Exception {
        // The returned shop id is the ContactId that the SysConfig lookup below filters on.
        String shop = logIn(backend.server());
        // OnlineTesting.open points the intent at the class, so the action only mirrors how the
        // left menu starts the screen.
        OrderSettingActivity setting = OnlineTesting.open(OrderSettingActivity.class,
                new Intent(WiseActions.settingActivity_Action));
        // The switch's current value lives in a private int field, so it is read by reflection;
        // the wait below treats 1 as allowed.
        Field state = OrderSettingActivity.class.getDeclaredField("negativeInventoryState");
        state.setAccessible(true);

        BackendRule.settle(); // the screen's own settings answer first
        // The toggle reaches the backend and the field asynchronously, which is why the next step
        // polls instead of asserting at once.
        setting.findViewById(R.id.State_img).performClick();
        waitUntil("negative stock allowed", () -> {
            try {
                return state.getInt(setting) == 1;
            } catch (IllegalAccessException e) {
                // The condition lambda cannot throw the checked reflection exception, so it is
                // rethrown unchecked as an assertion error.
                throw new AssertionError(e);
            }
        });
        // Reads the shop's configuration straight from the backend store; the saved flag is kept
        // as the string "1".
        JsonObject config = backend.server().store().findFirst("SysConfig", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("1", config.get("IsAllowNegativeInventory").getAsString());

        setting.findViewById(R.id.ll_set_online_store).performClick();
        // getNextStartedActivity removes the intent it returns, so the call after the next click
        // sees only the system-settings intent.
        assertEquals(OnlineStoreSettingActivity.class.getName(),
                shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.ll_system_setting).performClick();
        // The intent is kept so the system settings screen can be built with exactly what the
        // settings screen sent.
        Intent toSystem = shadowOf(setting).getNextStartedActivity();
        assertEquals(OrderSystemSettingActivity.class.getName(), toSystem.getComponent().getClassName());
        setting.finish();

        // system settings: pictures on Wi-Fi only (on until changed) and hidden list pictures are kept per user
        OrderSystemSettingActivity system = Robolectric.buildActivity(OrderSystemSettingActivity.class, toSystem).setup().get();
        // The preference keys carry BaseActivity.suffix, so each stored value belongs to the
        // logged-in user.
        SharedPreferences sp = system.getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
        system.findViewById(R.id.just_wifi_state_img).performClick();
        system.findViewById(R.id.hide_list_product_picture).performClick();
        // The defaults passed to getBoolean (true here, false on the next line) are the opposites
        // of the asserted values. A key that was never written therefore fails the assertion, and
        // only a stored change passes.
        assertFalse(sp.getBoolean(OrderSystemSettingActivity.PARAM_IsJustWifiLoadPicture + BaseActivity.suffix, true));
        assertTrue(sp.getBoolean(OrderSystemSettingActivity.PARAM_IsHideListProductPicture + BaseActivity.suffix, false));
        // a demo account may not clear the local data
        BaseActivity.login_flag = true;
        // Because login_flag was set on the line above, the clean-cache click is refused and only
        // raises a toast.
        system.findViewById(R.id.clean_cache).performClick();
        assertEquals("当前为演示帐号，不能清空数据", ShadowToast.getTextOfLatestToast());
        system.finish();
    }

    @Test
    public void quickPrintStaysOnAfterTheNextLogin() throws Exception {
        logIn(backend.server());
        OrderSettingActivity setting = OnlineTesting.open(OrderSettingActivity.class,
                new Intent(WiseActions.settingActivity_Action));
        BackendRule.settle();
        // A freshly registered shop starts with quick print off, so the later true reading can
        // only come from the click.
        assertFalse(UserLoginInfo.getInstances().getIsOpenQuickPrint());
        setting.findViewById(R.id.quick_print).performClick();
        // The login info singleton is updated only after the backend answers, so the test polls
        // it.
        waitUntil("quick print on", () -> UserLoginInfo.getInstances().getIsOpenQuickPrint());
        // The login action expects the hex MD5 digest of the password, and the same digest fills
        // both password fields.
        String md5 = OnlineTesting.md5(OnlineTesting.PASSWORD);
        // The login action is called directly rather than through the screen; the reply shows what
        // the next login would hand the app.
        JsonObject again = BackendRule.post(StartActions.ACT_LOGIN, OnlineTesting.obj("Code", OnlineTesting.PHONE,
                "LoginPassword", md5, "LoginAccount", OnlineTesting.PHONE, "Password", md5));
        // The flag comes back as the string "1", showing that the backend kept the switch for the
        // user.
        assertEquals("1", again.getAsJsonObject("Data").get("IsOpenQuickPrint").getAsString());
        setting.finish();
    }

    @Test
    public void quickPrintIsNotOfferedToAUserWhoMayNotPrintSales() throws Exception {
        String shop = logIn(backend.server());
        // a staff user (not the shop's admin) who may not print sales or sale orders; logged in again
        JsonObject user = backend.server().store().findFirst("User", r -> shop.equals(r.get("ContactId").getAsString()));
        // The permission array is deep-copied so the edits below change a new array; the stored
        // record changes only through update.
        JsonArray menus = user.getAsJsonArray("LoginUserPerm").deepCopy();
        for (JsonElement menu : menus) {
            String id = menu.getAsJsonObject().get("MenuId").getAsString();
            // Only the sale and sale-order menus lose their print permission; every other menu
            // keeps its Perms list.
            if (id.equals(BaseActivity.saleMenuId) || id.equals(BaseActivity.saleOrderMenuId)) {
                // JsonArray.remove drops the first element equal to the primitive and leaves the
                // array as it was when none matches.
                menu.getAsJsonObject().getAsJsonArray("Perms").remove(new JsonPrimitive("PERM_PRINT"));
            }
        }
        // The update carries only the edited permission list and IsAdmin set to false.
        JsonObject change = new JsonObject();
        change.add("LoginUserPerm", menus);
        change.addProperty("IsAdmin", false);
        backend.server().store().update("User", user.get("UserId").getAsString(), change);
        // A launcher intent for the app's own package, the way the system starts the login screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Logging in again through the screen loads the edited permissions into the session before
        // the settings screen opens.
        ShopTesting.logInOn(Robolectric.buildActivity(LoginActivity.class, launch).setup().get(),
                OnlineTesting.PHONE, OnlineTesting.PASSWORD);

        OrderSettingActivity setting = OnlineTesting.open(OrderSettingActivity.class,
                new Intent(WiseActions.settingActivity_Action));
        // With neither print permission left, the whole quick-print row is hidden rather than
        // disabled.
        assertEquals(View.GONE, setting.findViewById(R.id.ll_quick_print).getVisibility());
        setting.finish();
    }
}
