/*
 * Checks that a pushed message becomes exactly one notification, and that tapping it leads to the
 * screen its push type and link call for. The helper notified builds the message, hands it to the
 * receiver and returns the Intent saved inside the notification's content PendingIntent. The
 * single test first logs a shop in, because every opened link must end with that shop's contact
 * id. It then sends three pushes in turn, and each one clears the notification the previous one
 * left.
 */
package com.obbedor.wise.seller.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.receiver.MiReceiver;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.main.AdActivity;
import com.obbedor.wise.seller.activity.push.PushWebActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A pushed message (Xiaomi receiver, registered in the manifest) is shown as a notification that
 * opens the page the message names: a web page, or the home ad page for a home-ad link; without a
 * page, this edition's start screen (named by its application id).
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private static final String PHONE = "13900000015";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Fills the message's extras the way a server push carries them, so the receiver reads its
     * type, link, title, content and id from there.
     */
    private static Intent notified(Application app, String pushType, String webUrl) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels earlier notifications so that the count of 1 below counts only this message's
        // notification; the second and third calls in the test depend on it.
        nm.cancelAll();
        MiPushMessage message = new MiPushMessage();
        message.getExtra().put("pushtype", pushType);
        message.getExtra().put("weburl", webUrl);
        message.getExtra().put("productversion", "51"); // this edition's pushes
        message.getExtra().put("title", "系统公告");
        message.getExtra().put("content", "新版本已发布");
        message.getExtra().put("messageid", "m1");
        new MiReceiver().onReceivePassThroughMessage(app, message);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // The content intent is a PendingIntent, and its shadow returns the Intent it wraps, which
        // is what a tap would start.
        return shadowOf(shown.get(0).contentIntent).getSavedIntent();
    }

    private static boolean shows(View v, String text) {
        // contentEquals accepts any CharSequence, so styled text in a TextView still matches; the
        // search is depth-first and stops at the first hit.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aPushedMessageOpensTheNamedPage() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        Application app = RuntimeEnvironment.getApplication();
        // The contact id is read after login because both links below must end with it.
        String shop = UserLoginInfo.getInstances().getContactId();

        Intent page = notified(app, "28", "http://127.0.0.1/notice?id=7");
        assertEquals(PushWebActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("RedirectUrl");
        // The link keeps its own query and gains parameters: it must start with the pushed link
        // followed by &version= and end with &ContactId= plus the shop's id; the url is the
        // failure message, so a mismatch prints it.
        assertTrue(url, url.startsWith("http://127.0.0.1/notice?id=7&version=") && url.endsWith("&ContactId=" + shop));
        assertEquals("m1", page.getStringExtra("MessageId"));
        // Opening the page with that very intent must show the pushed title inside the title bar.
        PushWebActivity web = Robolectric.buildActivity(PushWebActivity.class, page).setup().get();
        assertTrue(shows(web.findViewById(R.id.titleBar), "系统公告"));

        // A link whose query carries home_ad goes to the ad screen instead, again with the shop's
        // contact id appended.
        Intent ad = notified(app, "27", "http://127.0.0.1/ad?flag=home_ad");
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getStringExtra("AdUrl").endsWith("&ContactId=" + shop));

        // With an empty link no component is checked; the intent is resolved through the package
        // manager below, so the manifest must map it to the start screen.
        Intent start = notified(app, "26", "");
        assertEquals("com.obbedor.wise.seller.order", app.getPackageName());
        // getIdentifier returns 0 when this package has no such drawable.
        assertTrue(app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName()) != 0); // AndroidUtil's menu icons
        assertEquals(Splash.class.getName(), app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
    }
}
