/*
 * Walks the settings screen as a user reaches it from the home side menu, in one test whose steps
 * share the same settings activity. Each tap is followed by reading the intent it started; an
 * intent that carries only an action is copied and given an explicit class so Robolectric can
 * build the target screen with the same extras. Records stored in the backend before or between
 * steps decide what the screens show: one recommended app, and then a newer version row. Screens
 * that load or save in the background are awaited with waitUntil polling. Every dialog is
 * dismissed with its positive button before the next step, so that dialogMessage reads the next
 * dialog.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.dialog;
import static com.obbedor.wise.seller.testing.ShopTesting.dialogMessage;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.setting.ModPasswordActivity;
import com.obbedor.wise.seller.activity.setting.RecommendAppActivity;
import com.obbedor.wise.seller.activity.setting.ShareActivity;
import com.obbedor.wise.seller.order.setting.OrderSettingActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.sharesdk.framework.Platform;
import stubs.backend.ShellActions;

/**
 * Settings, opened from the home's side menu: modify the password, recommended apps (a tap is
 * recorded), check for a newer version, share the app (the share service is not rebuilt: not sent; an empty text is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static final String PHONE = "13900000014";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Depth-first search for the first view whose content description equals the given text;
     * returns null when no view in the tree has it.
     */
    private static View byDescription(View root, String description) {
        // The null check comes first because a view without a description has none to compare, and
        // contentEquals would fail on null.
        if (root.getContentDescription() != null && description.contentEquals(root.getContentDescription())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) root).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsFromTheHomeMenu() throws Exception {
        // Stored before login so that the recommended-apps list has exactly one row to show.
        JsonObject app = new JsonObject();
        app.addProperty("RecAppId", "app1");
        app.addProperty("RecAppName", "进销存助手");
        app.addProperty("RecAppPackageName", "com.example.helper");
        app.addProperty("RecAppUrl", "http://127.0.0.1/helper.apk");
        backend.server().store().insert("RecommendApp", "Id", app);

        Intent toHome = ShellTesting.registerAndLogIn(backend, PHONE);
        ActivityController<MainWithFragmentsActivity> homeController =
                Robolectric.buildActivity(MainWithFragmentsActivity.class, toHome).setup();
        MainWithFragmentsActivity home = homeController.get();
        // Done before the menu tap, so that getNextStartedActivity below returns the settings
        // intent and not an activity started during setup.
        forgetStarted(home);
        home.menuroot.findViewById(R.id.main_sliding_menu_setting).performClick();
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        assertEquals(WiseActions.settingActivity_Action, toSettings.getAction());
        // The started intent names only an action; copying it and setting the class keeps its
        // extras while giving buildActivity the concrete screen.
        OrderSettingActivity settings = Robolectric.buildActivity(OrderSettingActivity.class,
                new Intent(toSettings).setClass(RuntimeEnvironment.getApplication(), OrderSettingActivity.class)).setup().get();

        settings.findViewById(R.id.mod_password).performClick();
        Intent toModPassword = shadowOf(settings).getNextStartedActivity();
        assertEquals(ModPasswordActivity.class.getName(), toModPassword.getComponent().getClassName());
        // declared in the manifest, so that a device opens it
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(toModPassword, 0));

        settings.findViewById(R.id.recommend_app).performClick();
        Intent toApps = shadowOf(settings).getNextStartedActivity();
        assertEquals(WiseActions.RecommendApp_Action, toApps.getAction());
        RecommendAppActivity apps = Robolectric.buildActivity(RecommendAppActivity.class,
                new Intent(toApps).setClass(RuntimeEnvironment.getApplication(), RecommendAppActivity.class)).setup().get();
        ViewGroup list = (ViewGroup) apps.findViewById(R.id.list_view);
        // The list fills asynchronously from the backend, so the test polls until exactly the one
        // stored app appears.
        waitUntil("the recommended apps", () -> list.getChildCount() == 1);
        assertEquals("进销存助手", ((TextView) list.getChildAt(0).findViewById(R.id.rai_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.rai_download).performClick();
        // The filter accepts every row, so a non-empty result means that at least one click record
        // was saved for the tap.
        waitUntil("the tap recorded", () -> !backend.server().store().filter("RecommendAppClick", r -> true).isEmpty());

        // 检查更新: none newer stored, then a newer version of this app
        settings.findViewById(R.id.update_version).performClick();
        // With no version row stored, the check answers with the backend's newest-version message.
        assertEquals(ShellActions.MSG_NEWEST_VERSION, dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsonObject version = new JsonObject();
        // The app id ties the row to this app, so the next check finds it.
        version.addProperty("AppId", BusiUtil.getAppId());
        version.addProperty("VersionName", "9.1");
        version.addProperty("Note", "新增扫码开单");
        backend.server().store().insert("MobileVersion", "Id", version);
        settings.findViewById(R.id.update_version).performClick();
        // The message is built from the stored row: the text before the version, the version name
        // 9.1, a line break, then the note.
        assertEquals("发现新版本9.1\n新增扫码开单", dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        settings.findViewById(R.id.weibo_ll).performClick();
        Intent toShare = shadowOf(settings).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        View send = byDescription(share.getWindow().getDecorView(), "分享");
        assertNotNull(send);
        EditText text = (EditText) share.findViewById(R.id.share_content);
        // The prefilled share text is kept so that it can be restored after the empty-text check.
        String tip = text.getText().toString();
        text.setText("");
        send.performClick();
        // An empty text is refused on the screen with this message.
        assertEquals("分享内容不能为空", dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        text.setText(tip);
        send.performClick();
        // With text present the share is attempted and fails, and the failure is shown in a
        // dialog.
        assertEquals("分享失败", dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the failure dialog leads the share screen to finish, which is awaited here.
        waitUntil("the share screen closed", share::isFinishing);
        // The home activity was set up by this test, so it is torn down here.
        homeController.pause().stop().destroy();
    }
}
