/*
 * Sends a pay request through the WX API factory, takes the intent it starts as the answer, and
 * replays that intent first into the pay entry screen and then, retargeted, into the login entry
 * screen. The pay screen must show its alert at setup and finish once the positive button is
 * pressed and the main looper has run. The login entry must finish at setup and start no other
 * screen.
 */
package com.obbedor.wise.seller.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.manystores.wxapi.WXPayEntryActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.modelpay.PayReq;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * WeChat's answers as it hands them to the entry screens (the SDK stand-in: WeChat is not here, so a
 * payment comes back cancelled): the pay entry says the payment was cancelled and closes; a share
 * answer closes the WeChat entry without a login.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntriesTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void aCancelledPaymentIsToldAndAShareAnswerCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // sendReq returns true when the request is accepted; its answer then shows up as the
        // application's next started activity.
        assertTrue(WXAPIFactory.createWXAPI(app, app.getString(R.string.wx_app_id)).sendReq(new PayReq()));
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());

        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付失败,操作已经取消.", String.valueOf(shadowOf(told).getMessage()));
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button's handler posted, so finishing is checked
        // only after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());

        WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(answer).setClass(app, WXEntryActivity.class)).setup().get();
        assertTrue(share.isFinishing());
        // Nothing started means the answer did not lead to a login.
        assertNull(shadowOf(share).getNextStartedActivity());
    }
}
