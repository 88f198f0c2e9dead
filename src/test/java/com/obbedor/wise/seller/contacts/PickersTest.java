/*
 * Opens the small picker and invitation activities alone under Robolectric, with no backend, and
 * checks the result each sends back or what it leaves on the clipboard. Each test builds its
 * activity from an intent carrying the current choice, clicks one view, then reads the result code
 * and extras from the shadow activity.
 */
package com.obbedor.wise.seller.contacts;

import static com.obbedor.wise.seller.contacts.ContactsTesting.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierShareSelectActivity;
import com.obbedor.wise.seller.order.goods.CustomLevelSelect;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The small screens of the contact part: share-state and customer-level pickers, the online-shop invitation. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * The Id extra is the current share state, which decides which option is marked.
     */
    private CustomSupplierShareSelectActivity picker(String current) {
        return open(CustomSupplierShareSelectActivity.class,
                new Intent(WiseActions.CustomSupplierShareSelectActivity_Action).putExtra("Id", current));
    }

    @Test
    public void sharedAndNotSharedComeBack() {
        CustomSupplierShareSelectActivity pick = picker("");
        // With an empty current state the all-option mark is shown.
        assertEquals(android.view.View.VISIBLE, pick.findViewById(R.id.all_select).getVisibility());
        pick.findViewById(R.id.ll_share).performClick();
        // Choosing shared ends with result code 6 and Id "1", the values the caller reads back.
        assertEquals(6, shadowOf(pick).getResultCode());
        assertEquals("1", shadowOf(pick).getResultIntent().getStringExtra("Id"));

        // A second picker, starting from "1", checks the other option: it returns "0" together
        // with its display name.
        CustomSupplierShareSelectActivity again = picker("1");
        again.findViewById(R.id.ll_not_share).performClick();
        assertEquals("0", shadowOf(again).getResultIntent().getStringExtra("Id"));
        assertEquals("未共享", shadowOf(again).getResultIntent().getStringExtra("Name"));
    }

    @Test
    public void customerLevelComesBackWithItsName() {
        CustomLevelSelect pick = Robolectric.buildActivity(CustomLevelSelect.class,
                new Intent().putExtra("Id", "1").putExtra("add", true)).setup().get();
        assertEquals(android.view.View.VISIBLE, pick.findViewById(R.id.level_select_1).getVisibility());
        pick.findViewById(R.id.ll_level_2).performClick();
        // The result carries the chosen level's id and display name under the class's own
        // RESULT_LEVEL code.
        assertEquals(CustomLevelSelect.RESULT_LEVEL, shadowOf(pick).getResultCode());
        assertEquals("2", shadowOf(pick).getResultIntent().getStringExtra("Id"));
        assertEquals("二级客户", shadowOf(pick).getResultIntent().getStringExtra("Name"));
    }

    @Test
    public void invitationCopiesTheShopLink() {
        InviteCustomOpenInternetShopDialog invite = Robolectric.buildActivity(InviteCustomOpenInternetShopDialog.class,
                new Intent().putExtra("IsFromClient", true).putExtra("UserLoginName", "wx_zhao")
                        .putExtra("UserLoginPassword", "123456").putExtra("ShareUrl", "http://127.0.0.1/shop")).setup().get();
        // Copying must put text containing both the login name and the share link on the clipboard
        // and then close the dialog.
        invite.findViewById(R.id.copy_btn).performClick();
        ClipboardManager cm = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        org.junit.Assert.assertTrue(copied.contains("wx_zhao") && copied.contains("http://127.0.0.1/shop"));
        org.junit.Assert.assertTrue(invite.isFinishing());
    }
}
