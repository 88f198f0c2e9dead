/*
 * Exercises the side menu of the owner's home after registration and login. The first test walks
 * through sign-in, the points rules, the marketing tools, the account screen with its discounts
 * and buy flow, and an edit of the shop name. At each step it takes the next started intent and
 * builds the screen from it. The two influence tests check that a WeChat share does not freeze the
 * page and that an Alipay link does not close it when the apps are missing. The last test switches
 * to the compatibility mode and confirms that a password change then fails and leaves the stored
 * password hash unchanged.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.main.beta.BetaAccountInfoActivity;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.pay.ProductSelectActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.activity.marketing.InfluenceActivity;
import com.obbedor.wise.seller.activity.marketing.MarketingMainActivity;
import com.obbedor.wise.seller.activity.setting.IntegralRuleActivity;
import com.obbedor.wise.seller.activity.setting.ModPasswordActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.ShellActions;

/**
 * The owner's home (after login from the launcher), its side menu: the daily sign-in, the points
 * rules behind the rank, the marketing tools, the account (points, trade, discounts) and buying the
 * program; switching to the compatibility mode.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSlidingMenuTest {

    private static final String PHONE = "13900000013";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Drains the home's queue of started intents, skipping those with no component set. It returns
     * the first one that has a component, or null when the queue runs out.
     */
    private static Intent next(MainWithFragmentsActivity home) {
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        return started;
    }

    @Test
    public void signInPointsRulesMarketingDiscountsAndBuying() throws Exception {
        // The returned intent is used to build the home, so the home gets the extras that came
        // with the login.
        Intent toHome = ShellTesting.registerAndLogIn(backend, PHONE);
        ActivityController<MainWithFragmentsActivity> controller =
                Robolectric.buildActivity(MainWithFragmentsActivity.class, toHome).setup();
        MainWithFragmentsActivity home = controller.get();

        // menuroot is a field of the home that holds the side menu, so the menu's views are looked
        // up there.
        TextView sign = (TextView) home.menuroot.findViewById(R.id.tv_sign);
        // The sign view is tapped only once it has become clickable, after the month's sign-ins
        // have loaded.
        waitUntil("the month's sign-ins", () -> sign.isClickable());
        sign.performClick();
        // The backend store is polled for a PointSign row, so the sign-in request has reached the
        // server before the label is checked.
        waitUntil("the sign-in", () -> !backend.server().store().filter("PointSign", r -> true).isEmpty());
        waitUntil("the sign-in shown", () -> "已签到".contentEquals(sign.getText()));
        // The label alone is not enough: the view must also stop being clickable once it shows
        // signed in.
        assertFalse(sign.isClickable());
        assertEquals("签到成功！积分+1", ShadowToast.getTextOfLatestToast());

        // Cleared so that next reads only what the menu taps below start.
        forgetStarted(home);
        home.menuroot.findViewById(R.id.tv_rank).performClick();
        Intent rules = next(home);
        assertEquals(IntegralRuleActivity.class.getName(), rules.getComponent().getClassName());
        // The rules screen is only built, to show it sets up from the rank intent without failing.
        Robolectric.buildActivity(IntegralRuleActivity.class, rules).setup();

        home.menuroot.findViewById(R.id.main_sliding_menu_pyg).performClick();
        Intent marketing = next(home);
        assertEquals(MarketingMainActivity.class.getName(), marketing.getComponent().getClassName());
        MarketingMainActivity tools = Robolectric.buildActivity(MarketingMainActivity.class, marketing).setup().get();
        tools.findViewById(R.id.shell_marketing_influence).performClick();
        // This intent is read from the marketing screen's own queue, not the home's.
        assertEquals(InfluenceActivity.class.getName(), shadowOf(tools).getNextStartedActivity().getComponent().getClassName());

        // the account: discounts, and buying the program (the pay service is not rebuilt: not paid)
        home.menuroot.findViewById(R.id.main_sliding_menu_account).performClick();
        Intent toAccount = next(home);
        assertEquals(BetaAccountInfoActivity.class.getName(), toAccount.getComponent().getClassName());
        BetaAccountInfoActivity account = Robolectric.buildActivity(BetaAccountInfoActivity.class, toAccount).setup().get();
        // the shop's points (today's sign-in) and the trade it registered under
        TextView points = (TextView) account.findViewById(R.id.tv_point);
        // The points reach 1 from this test's single sign-in. The wait covers their loading after
        // the account screen's setup.
        waitUntil("the points", () -> "当前积分1".contentEquals(points.getText()));
        assertEquals("服装鞋帽", ((TextView) account.findViewById(R.id.tv_trade_name)).getText().toString());
        account.findViewById(R.id.my_didcount).performClick();
        Intent discount = shadowOf(account).getNextStartedActivity();
        assertEquals(MyDiscount.class.getName(), discount.getComponent().getClassName());
        Robolectric.buildActivity(MyDiscount.class, discount).setup();
        // The buy flow runs through the account, pay and select screens, each built from the
        // intent the previous one started.
        account.findViewById(R.id.buy_now).performClick();
        Intent toPay = shadowOf(account).getNextStartedActivity();
        assertEquals(ProductPayActivity.class.getName(), toPay.getComponent().getClassName());
        ProductPayActivity pay = Robolectric.buildActivity(ProductPayActivity.class, toPay).setup().get();
        pay.findViewById(R.id.shell_pay_buy).performClick();
        Intent toSelect = shadowOf(pay).getNextStartedActivity();
        assertEquals(ProductSelectActivity.class.getName(), toSelect.getComponent().getClassName());
        ProductSelectActivity select = Robolectric.buildActivity(ProductSelectActivity.class, toSelect).setup().get();
        select.findViewById(R.id.buy_btn).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the wait skips it and takes the first
        // real alert that is showing.
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The alert must carry the not-paid message from ShellActions.
        assertEquals(ShellActions.MSG_NOT_PAID, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // No ProductPay row is stored, so the refused purchase leaves no payment record.
        assertTrue(backend.server().store().filter("ProductPay", r -> true).isEmpty());

        // a new shop name confirmed with the keyboard's done key is taken, as a tap beside it does
        account.findViewById(R.id.iv_change_company_name).performClick();
        EditText name = (EditText) account.findViewById(R.id.com_name);
        name.setText("新店名");
        // The done action is sent straight to the EditText, just as a keyboard would deliver it.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The shown shop name is checked right after the done action, with no wait, so it updates
        // at once.
        assertEquals("新店名", ((TextView) account.findViewById(R.id.tv_com_name)).getText().toString());
        controller.pause().stop().destroy();
    }

    /** 慧推文: a share to WeChat without the client is refused after a pause, and the screen is not frozen meanwhile. */
    @Test
    public void influenceShareWithoutWeChatKeepsTheScreenAnswering() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        // Built without an intent, so the page runs with Robolectric's default one.
        InfluenceActivity influence = Robolectric.buildActivity(InfluenceActivity.class).setup().get();
        // the page hands its share data over, then the user taps share and picks WeChat
        ((InfluenceActivity.SysClientJsImpl) shadowOf((android.webkit.WebView) influence.findViewById(R.id.webView))
                .getJavascriptInterface("SysClientJs")).setShareData("标题", "说明", "http://promo-app.example/a", "");
        java.util.ArrayList<android.view.View> share = new java.util.ArrayList<>();
        // The share button is matched by its content description, so the search uses
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION rather than the text flag.
        influence.getWindow().getDecorView().findViewsWithText(share, "微信分享", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();
        // performIdentifierAction picks the popup item with id 0, which this test treats as the
        // WeChat choice.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        // Draining the tasks already due on the main looper must take under a second. A blocking
        // wait on the UI thread would show up here as a long idle.
        long start = System.currentTimeMillis();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("the screen froze", System.currentTimeMillis() - start < 1000);
        // Moving the looper clock on by two seconds runs the delayed refusal. Its dialog must
        // carry the no-WeChat string.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(influence.getString(R.string.title_bar_share_no_wechat),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** 慧推文: a page that hands over to Alipay on a device without the Alipay app leaves the screen open. */
    @Test
    public void influenceAlipayLinkWithoutAlipayKeepsTheScreen() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        InfluenceActivity influence = Robolectric.buildActivity(InfluenceActivity.class).setup().get();
        // With checkActivities(true), startActivity throws when no activity can handle the intent,
        // so the alipays link meets the missing-app case.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        android.webkit.WebView web = influence.findViewById(R.id.webView);
        // The client must claim the link by returning true and survive the failed start, leaving
        // the screen unfinished.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?appId=20000067"));
        assertFalse(influence.isFinishing());
    }

    /** After 切换模式 to the compatibility mode the business calls take the local script, which is not decoded: they fail there. */
    @Test
    public void compatibilityModeTakesTheLocalPath() throws Exception {
        Intent toHome = ShellTesting.registerAndLogIn(backend, PHONE);
        ActivityController<MainWithFragmentsActivity> controller =
                Robolectric.buildActivity(MainWithFragmentsActivity.class, toHome).setup();
        MainWithFragmentsActivity home = controller.get();
        // The backend is settled before the mode switch, so earlier home requests do not mix with
        // it.
        BackendRule.settle();
        home.menuroot.findViewById(R.id.ll_change_online_state).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast text is the only sign the switch took effect, so the test waits for it before
        // going on.
        waitUntil("the switch", () -> "已切换至兼容模式".equals(ShadowToast.getTextOfLatestToast()));

        // The stored hash is read before the change, so the end of the test can show it was not
        // touched.
        String password = backend.server().store().findFirst("User", r -> true).get("PasswordMD5").getAsString();
        // Built without an intent, so the password screen runs with Robolectric's default one.
        ModPasswordActivity mod = Robolectric.buildActivity(ModPasswordActivity.class).setup().get();
        ((EditText) mod.findViewById(R.id.shell_old_password)).setText(ShellTesting.PASSWORD);
        ((EditText) mod.findViewById(R.id.shell_new_password)).setText("new-pass");
        ((EditText) mod.findViewById(R.id.shell_confirm_password)).setText("new-pass");
        mod.findViewById(R.id.shell_mod_password_save).performClick();
        // As in the buy flow, ProgressDialogs are skipped, and the wait ends on the first real
        // alert that is showing.
        waitUntil("the local answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("操作失败", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The stored hash is unchanged, so the failed change left the user record as it was.
        assertEquals(password, backend.server().store().findFirst("User", r -> true).get("PasswordMD5").getAsString());
        controller.pause().stop().destroy();
    }
}
