/*
 * Covers the account and sales-side screens one test at a time, each built directly with
 * Robolectric from a hand-made intent. loggedIn stores a user row holding the MD5 of a known
 * password and puts a matching login into UserLoginInfo, so screens that read the current user or
 * check the old password see consistent data without going through the login screens. The password
 * test checks the screen's refusals in order: missing old password, mismatched new passwords,
 * wrong old password, and finally a stored change. The other tests follow what a tap starts,
 * whether a result handed back, a chooser, or the next screen, and check the extras it carries.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.security.MD5;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.pay.PayTypeSelectActivity;
import com.obbedor.wise.seller.activity.pay.ProductOrderActivity;
import com.obbedor.wise.seller.activity.setting.ModPasswordActivity;
import com.obbedor.wise.seller.activity.share.SendBillActivity;
import com.obbedor.wise.seller.activity.share.SendBillTimeActivity;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.wise.seller.testing.BackendRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.ShellActions;
import stubs.screens.SalePayCodeActivity;
import stubs.screens.ScanActivity;

/** Shell jobs: sign-in (stand-in), password, paying the program's order, the scanner, sending a bill. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Package-visible, unlike the other test classes' phone constants.
     */
    static final String PHONE = "13900000011";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Builds a one-property Gson object, the seed for a user row.
     */
    private static JsonObject obj(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    /**
     * The logged-in user as the login answer leaves it (UserLoginInfo); AllowEmpCount is the shop's
     * licensed user count that the buy screen starts from.
     */
    private String loggedIn() throws Exception {
        // The contact id shop1 must match the one put into the login info below, so that the row
        // and the session describe the same shop.
        JsonObject user = obj("ContactId", "shop1");
        user.addProperty("UserLoginName", PHONE);
        // Only the MD5 of old-pass is stored, so the password screen's old-password check must
        // hash what is typed before comparing.
        user.addProperty("PasswordMD5", MD5.md5("old-pass"));
        // The store hands back the inserted row with its generated UserId, which the session and
        // later lookups use.
        String userId = backend.server().store().insert("User", "UserId", user).get("UserId").getAsString();
        // Sets the session directly; AllowEmpCount 3 matches the userNum extra the order test
        // passes.
        UserLoginInfo.getInstances().setLoginInfo(new JSONObject()
                .put("UserId", userId).put("ContactId", "shop1").put("UserLoginName", PHONE)
                .put("IsAdmin", true).put("AllowEmpCount", "3"));
        return userId;
    }

    /**
     * Fills the three fields and taps save, so each call is one complete attempt on the same
     * screen.
     */
    private static void type(ModPasswordActivity screen, String old, String pwd, String again) {
        ((EditText) screen.findViewById(R.id.shell_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.shell_new_password)).setText(pwd);
        ((EditText) screen.findViewById(R.id.shell_confirm_password)).setText(again);
        screen.findViewById(R.id.shell_mod_password_save).performClick();
    }

    @Test
    public void modifyPasswordChecksTheFieldsAndTheOldPassword() throws Exception {
        String userId = loggedIn();
        ModPasswordActivity screen = Robolectric.buildActivity(ModPasswordActivity.class).setup().get();
        // An empty old password is refused before the two new passwords are compared.
        type(screen, "", "new-pass", "new-pass");
        assertEquals("请输入原密码", dialogMessage(true));
        // Old password correct but confirmation different: refused on the screen with the mismatch
        // message.
        type(screen, "old-pass", "new-pass", "other");
        assertEquals("两次输入的新密码不一致", dialogMessage(true));
        // A wrong old password gets past the screen's checks and is refused by the backend, whose
        // message is shown.
        type(screen, "wrong", "new-pass", "new-pass");
        assertEquals(ShellActions.MSG_WRONG_OLD_PASSWORD, dialogMessage(true));
        type(screen, "old-pass", "new-pass", "new-pass");
        // Success closes the screen; waiting for isFinishing ensures that the save has completed
        // before the row is read.
        waitUntil("the new password stored", screen::isFinishing);
        // The stored hash now equals the MD5 of the new password.
        assertEquals(MD5.md5("new-pass"), backend.server().store().find("User", userId).get("PasswordMD5").getAsString());
    }

    /** Paying the order by Alipay, then WeChat: the signing services refuse, the refusal is shown. */
    @Test
    public void payingTheOrderShowsTheRefusal() throws Exception {
        loggedIn();
        // Extras describe one order: 1 year, sum 988, 3 users, order number P001 and an empty
        // product list given as the JSON text [].
        Intent in = new Intent().putExtra("userName", PHONE).putExtra("proYears", "1").putExtra("proSum", "988")
                .putExtra("userNum", "3").putExtra("order_No", "P001").putExtra("endtime", "2030-01-01").putExtra("piList", "[]");
        ProductOrderActivity order = Robolectric.buildActivity(ProductOrderActivity.class, in).setup().get();
        // Both pay types run on the same order screen, so each pass starts from the same pay
        // button.
        for (int payType : new int[] {PayTypeSelectActivity.PAY_TYPE_ALIPAY, PayTypeSelectActivity.PAY_TYPE_WEIXIN}) {
            order.findViewById(R.id.alipay_order).performClick();
            Intent pick = shadowOf(order).getNextStartedActivity();
            assertEquals(PayTypeSelectActivity.class.getName(), pick.getComponent().getClassName());
            // Returns the pay type as the picker's result code, as if the picker had finished with
            // it; no data intent is passed.
            shadowOf(order).receiveResult(pick, payType, null);
            // Each refusal is shown as this backend message.
            assertEquals(ShellActions.MSG_NOT_PAID, dialogMessage(true));
        }
    }

    /** 扫码 on the sales list opens the scanner stand-in: the code typed comes back as the scan result. */
    @Test
    public void scannedCodeReachesTheSalesList() throws Exception {
        loggedIn();
        // Started with the sale-list action, the intent the app uses to reach this screen.
        SaleListActivity list = Robolectric.buildActivity(SaleListActivity.class, new Intent(WiseActions.SaleList_Action)).setup().get();
        list.findViewById(R.id.btn_bar).performClick();
        // The bar button starts the scanner for a result; the request code is kept so that the
        // result can be handed back.
        ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
        // The scan intent is resolved through the package manager, so it is the manifest that
        // decides which activity handles it.
        ResolveInfo scanner = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(scan.intent, 0);
        assertEquals(ScanActivity.class.getName(), scanner.activityInfo.name);
        ScanActivity typed = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
        // The scanner's layout is read by position: the content frame's first child holds the edit
        // field at index 1 and the confirm control at index 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) typed.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("XS0001");
        root.getChildAt(2).performClick();
        // The two activities were built separately, so the test hands the scanner's result code
        // and intent to the list itself.
        list.onActivityResult(scan.requestCode, shadowOf(typed).getResultCode(), shadowOf(typed).getResultIntent());
        // The scanned code lands in the list's search field.
        assertEquals("XS0001", ((EditText) list.findViewById(R.id.search_key)).getText().toString());
        // the sale forms' pay code has its stand-in screen too
        assertEquals(SalePayCodeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(WiseActions.SalePayCode_Action), 0).activityInfo.name);
    }

    @Test
    public void sendBillSharesTheBillLink() {
        Intent in = new Intent().putExtra("BusiId", "sale-1").putExtra("ClientName", "张三")
                .putExtra("ClientId", "c1").putExtra("SaleNo", "XS001").putExtra("classType", "SaleDetailActivity");
        SendBillActivity send = Robolectric.buildActivity(SendBillActivity.class, in).setup().get();
        send.findViewById(R.id.shell_send_bill_send).performClick();
        // The send tap starts a chooser, and the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(send).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must open with the client's name and carry the bill's BusiId in its
        // link; the text is the failure message.
        assertTrue(text, text.startsWith("张三") && text.contains("BusiId=sale-1"));
    }

    @Test
    public void sendBillTimeChecksThePeriodThenSendsIt() {
        Intent in = new Intent().putExtra("StartDate", "2020-01-05").putExtra("EndDate", "2020-03-01")
                .putExtra("ClientName", "张三").putExtra("ClientId", "c1");
        SendBillTimeActivity time = Robolectric.buildActivity(SendBillTimeActivity.class, in).setup().get();
        time.findViewById(R.id.select_period_time).performClick();
        ((DropDownView) time.findViewById(R.id.start_date)).setText("2020-01-01");
        // A start date of 2020-01-01 lies before the first-debt date 2020-01-05 passed as
        // StartDate, so it is refused, and the message names that date.
        time.findViewById(R.id.create_web_bill_btn).performClick();
        assertEquals("开始时间不能低于第一次欠款时间2020-01-05", dialogMessage(true));
        ((DropDownView) time.findViewById(R.id.start_date)).setText("2020-02-01");
        time.findViewById(R.id.create_web_bill_btn).performClick();
        Intent send = shadowOf(time).getNextStartedActivity();
        assertEquals(SendBillActivity.class.getName(), send.getComponent().getClassName());
        // The chosen start date, not the original one, is passed on together with the client's
        // name.
        assertEquals("2020-02-01", send.getStringExtra("StartDate"));
        assertEquals("张三", send.getStringExtra("ClientName"));
    }
}
