package com.obbedor.wise.seller.printing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbedor.wise.seller.testing.ShopTesting;

import stubs.backend.BackendServer;

/** Shared steps of the printing tests: a shop logged in through the login screen, screens as the program opens them. */
final class PrintingTesting extends ShopTesting {

    static final String PHONE = "13900000010";
    static final String PASSWORD = "secret10";

    private PrintingTesting() {
    }

    /** Registers a shop on the stand-in, logs in through the login screen and returns the shop's ContactId. */
    static String logIn(BackendServer server) throws Exception {
        return logInShop(server, PHONE, PASSWORD);
    }

    /** The screen the activity started last, opened as the manifest declares it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        return open(expected, intent);
    }

    /** Clicks the shown view whose content description or text is the label (title bar buttons). */
    static void click(Activity act, String label) {
        View v = byLabel(act.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, v);
        v.performClick();
    }

    private static View byLabel(View root, String label) {
        CharSequence d = root.getContentDescription();
        boolean text = root instanceof TextView && label.contentEquals(((TextView) root).getText());
        if (root.isShown() && (text || (d != null && label.contentEquals(d)))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byLabel(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
