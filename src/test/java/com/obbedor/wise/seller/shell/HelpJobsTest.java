/*
 * Drives two help screens through Robolectric. The first test opens the login screen from a
 * launcher intent and shows the update dialog over it. It taps the dialog's free tip, then builds
 * the help centre page from the intent that tap started, checking the page's web view URL and its
 * title. The second test opens the intro pages as a first start and steps the pager. It checks
 * that the dot row hides only on the last page, and that the start button starts the login action
 * and finishes the intro.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpActivity;
import com.obbedor.wise.seller.activity.help.HelpCenterActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.newfunction.NewFunctionUtil;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Help: the help centre the update dialog's free-upgrade tip opens (the order product), and the
 * intro pages whose start button goes on to the login on a first start.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void theUpdateTipOpensTheHelpCentre() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        LoginActivity login = controller.get();
        // Cleared before the dialog is shown, so the next started activity read below is the one
        // the tip tap starts, not one queued during setup.
        forgetStarted(login);
        NewFunctionUtil.showUpdateDialog(login, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_free_tip).performClick();
        // If the tap started nothing, this is null and getComponent below throws rather than
        // failing an assertion.
        Intent help = shadowOf(login).getNextStartedActivity();
        assertEquals(HelpCenterActivity.class.getName(), help.getComponent().getClassName());
        dialog.dismiss();

        // The page is built from the very intent the tip started, so it receives the extras the
        // dialog put on it.
        ActivityController<HelpCenterActivity> page = Robolectric.buildActivity(HelpCenterActivity.class, help).setup();
        WebView web = (WebView) page.get().findViewById(R.id.shell_web_view);
        // The web view's last loaded URL must equal the HelpUrl extra, so the page loads that
        // extra during setup.
        assertEquals(help.getStringExtra("HelpUrl"), shadowOf(web).getLastLoadedUrl());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shell_title_help_center),
                ((TextView) page.get().findViewById(R.id.titleBar).findViewById(R.id.tb_title)).getText().toString());
        // Both controllers are torn down, the help page before the login screen it was opened
        // from.
        page.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** The order product has three pages; the dots go on the last, whose start button opens the login. */
    @Test
    public void introPagesEndInTheLogin() {
        Intent first = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra(HelpActivity.PARAM_IS_FIRST, true);
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, first).setup();
        HelpActivity help = controller.get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.helpPager);
        assertEquals(3, pager.getAdapter().getCount());
        View dots = help.findViewById(R.id.ll);
        assertEquals(View.GONE, help.findViewById(R.id.dot3).getVisibility());
        // On the last page (index 2) the dot row is gone. Moving back to index 1 shows it again,
        // so its visibility follows the current page in both directions.
        pager.setCurrentItem(2);
        assertEquals(View.GONE, dots.getVisibility());
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // The pager goes back to the last page before the start button is tapped.
        pager.setCurrentItem(2);
        help.findViewById(R.id.iv_start).performClick();
        // The login is reached through its action string, not a component class, so the action is
        // checked.
        assertEquals(WiseActions.Login_Action, shadowOf(help).getNextStartedActivity().getAction());
        // The intro finishes itself when it hands over to the login.
        assertTrue(help.isFinishing());
        controller.pause().stop().destroy();
    }
}
