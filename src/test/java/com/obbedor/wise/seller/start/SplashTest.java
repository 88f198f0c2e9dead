/*
 * Runs the launcher (Splash) against an account that is registered and logged in once with the
 * password remembered, so later Splash starts find a remembered login. One test expects Splash to
 * log in by itself and start the order home. The other marks the shop's Contact record in the
 * server store for upgrade, then follows the offer dialog, a web order that holds the upgrade
 * back, the update screen's password check and the upgrade request written back to the store.
 * Dialogs are looked up in Robolectric's list of shown dialogs, messages through ShadowToast, and
 * started screens through each activity's shadow.
 */
package com.obbedor.wise.seller.start;

import static com.obbedor.wise.seller.start.Screens.launcherIntent;
import static com.obbedor.wise.seller.start.Screens.logIn;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.common.UpdateActivity;
import com.obbedor.wise.seller.activity.common.UpdateSuccessActivity;
import com.obbedor.wise.seller.order.main.OrderMainActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StartActions;

/**
 * The launcher (Splash): with the login remembered it logs in by itself and goes home; an account
 * whose data is to be upgraded is offered the upgrade first, which asks for the password.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static final String PHONE = "13800000003";
    private static final String PASSWORD = "secret1";

    @Rule
    public BackendRule backend = new BackendRule();

    /** The upgrade offer, once it shows. */
    private static Dialog offer() {
        // Every dialog shown so far is scanned, not only the latest, so a dismissed dialog or an
        // alert without the yes button is passed over.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.alert_btn_yes) != null) {
                return d;
            }
        }
        // Null until the offer shows, which lets waitUntil poll this method as its condition.
        return null;
    }

    @Test
    public void theRememberedLoginGoesStraightHome() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Checks that the manifest's launch entry is Splash, so launcherIntent() reaches the
        // screen these tests build.
        assertEquals(Splash.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(pkg).getComponent().getClassName());
        logIn(backend.server(), PHONE, PASSWORD, true); // once, with the password remembered

        Splash splash = Robolectric.buildActivity(Splash.class, launcherIntent()).setup().get();
        // Splash finishing marks its automatic login as done; only then is the started home intent
        // read.
        waitUntil("the login", splash::isFinishing);
        assertEquals(OrderMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAccountToUpgradeIsOfferedTheUpgradeWhichChecksThePassword() throws Exception {
        logIn(backend.server(), PHONE, PASSWORD, true); // once, with the password remembered
        // The first Contact record is taken as the shop whose upgrade state is changed.
        JsonObject shop = backend.server().store().findFirst("Contact", r -> true);
        JsonObject toMove = new JsonObject();
        toMove.addProperty("UpdateState", 1);
        // With UpdateState 1 on the shop's record, the next Splash start shows the upgrade offer,
        // as the waits below show.
        backend.server().store().update("Contact", shop.get("ContactId").getAsString(), toMove);
        // a web order waiting to be taken stops the upgrade until it is handled (here: shipped)
        JsonObject webOrder = new JsonObject();
        webOrder.addProperty("ContactId", shop.get("ContactId").getAsString());
        webOrder.addProperty("ShopOrderState", "2");
        // insert gives back the stored record with its SaleId filled in; the id is kept so the
        // same order can be changed later.
        String orderId = backend.server().store().insert("OnlineOrder", "SaleId", webOrder).get("SaleId").getAsString();
        Splash waiting = Robolectric.buildActivity(Splash.class, launcherIntent()).setup().get();
        waitUntil("the upgrade offer", () -> offer() != null);
        offer().findViewById(R.id.alert_btn_yes).performClick();
        // With the web order still waiting, pressing yes shows an alert about the pending order,
        // and no screen is started.
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("尚有 1个待处理网店订单"));
        assertNull(shadowOf(waiting).getNextStartedActivity());
        webOrder.addProperty("ShopOrderState", "4");
        // The same JsonObject is sent again under its id with the new ShopOrderState, so the order
        // no longer holds the upgrade back.
        backend.server().store().update("OnlineOrder", orderId, webOrder);

        Splash splash = Robolectric.buildActivity(Splash.class, launcherIntent()).setup().get();
        waitUntil("the upgrade offer", () -> offer() != null);
        // Splash stays open while the offer waits for an answer instead of going on to the login.
        assertFalse(splash.isFinishing());
        Dialog offer = offer();
        offer.findViewById(R.id.alert_btn_yes).performClick();
        Intent toUpdate = shadowOf(splash).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), toUpdate.getComponent().getClassName());
        // The update screen is told by this extra that it was opened from the launcher.
        assertTrue(toUpdate.getBooleanExtra("IsFromSplash", false));

        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, toUpdate).setup().get();
        FormEditText password = (FormEditText) update.findViewById(R.id.password);
        password.setText("wrong-pass");
        update.findViewById(R.id.btn_update).performClick();
        waitUntil("the refusal", () -> StartActions.MSG_WRONG_PASSWORD.equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password brings the server's refusal message, and the update screen stays open
        // for another try.
        assertFalse(update.isFinishing());

        // The same field is reused; with the right password the request goes through and the
        // screen closes.
        password.setText(PASSWORD);
        update.findViewById(R.id.btn_update).performClick();
        waitUntil("the upgrade asked for", update::isFinishing);
        assertEquals(UpdateSuccessActivity.class.getName(),
                shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        // 立即升级 (UpdateType 2) asks the move now: SynType 1
        assertEquals(1, backend.server().store().find("Contact", shop.get("ContactId").getAsString())
                .get("SynType").getAsInt());
    }
}
