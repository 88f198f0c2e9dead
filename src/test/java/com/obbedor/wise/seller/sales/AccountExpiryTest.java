/*
 * Checks that a newly registered shop reaches its deadline even after it posts settings that clear
 * the deadline and mark it paid. The test logs in through the shared sales helpers and posts three
 * settings, each of which must be accepted. It then logs in again on screen, opens the sale form
 * and answers the form's blocking dialog. The test passes when the form finishes and the store
 * holds no sale for that shop.
 */
package com.obbedor.wise.seller.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stubs.backend.OnlineActions;

/** A shop as registered has paid for nothing, whatever its settings say: past its deadline, its sale form stops. */
@RunWith(RobolectricTestRunner.class)
public class AccountExpiryTest {

    /**
     * The rule is built with unpaidShops(), and the expiry checked below relies on that setting.
     */
    @Rule
    public BackendRule backend = new BackendRule().unpaidShops();

    @Test
    public void newShopCannotSaveASale() throws Exception {
        String shop = SalesTesting.logIn(backend.server());
        // the shop's settings cannot clear its deadline nor mark it paid
        for (String[] setting : new String[][] {{"IsDeadLine", "0"}, {"DeadLineDate", "2099-12-31"}, {"IsPay", "1"}}) {
            JsonObject set = SalesTesting.obj("ContactId", shop);
            set.addProperty("ConfigKey", setting[0]);
            set.addProperty("Value", setting[1]);
            // Each setting must be accepted (IsSuccess true), so the deadline that follows shows
            // that the settings were stored yet had no effect.
            assertTrue(SalesTesting.post(OnlineActions.ACT_SET_SYS_CONFIG, set).get("IsSuccess").getAsBoolean());
        }
        // Logging in again on screen refreshes UserLoginInfo, whose deadline flag is checked next.
        SalesTesting.logInOnScreen();
        assertTrue(UserLoginInfo.getInstances().getIsDeadLine());

        SaleAddActivity sale = SalesTesting.open(SaleAddActivity.class, new Intent(WiseActions.SaleAdd_Action));
        // the form's own requests show their progress dialogs after it
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> !(d instanceof ProgressDialog)).findFirst().get();
        // The message carries today's date, so the test expects the deadline to fall on the day
        // the test runs.
        assertEquals("您的账套已于" + LocalDate.now() + "到期，请续费后继续使用。", shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled, so its positive button is the way out; settle lets any
        // request from that click finish before the finishing check.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.settle();
        assertTrue(sale.isFinishing());
        assertTrue(backend.server().store().filter("Sale", r -> shop.equals(r.get("ContactId").getAsString())).isEmpty());
    }
}
