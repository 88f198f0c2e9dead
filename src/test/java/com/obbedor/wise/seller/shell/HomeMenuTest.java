/*
 * Tests the menu home after a shop owner registers and logs in: its menu rows, a push intent that
 * has no page, and shake-to-help. The helpers find a menu row by its quick_menu_title text and
 * collect the Head_Name texts of heading rows, looking only at the list's direct children. The tap
 * helper clicks again and again, for up to fifteen seconds, until the home starts an activity,
 * because the first click may only start a server check. The shake test sends an accelerometer
 * event through Robolectric's sensor shadow. It then checks that a second shake, made while the
 * help page is open, starts nothing.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.main.CustomMainActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The home menu: a registered owner logs in from the launcher; the menu home (the one the role
 * switch opens) lists the menu rows of local_menu for the login's menus under their parents, and a
 * row opens its list screen, its add button its new screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    private static final String PHONE = "13900000012";

    @Rule
    public BackendRule backend = new BackendRule();

    /** The menu row (quick_menu) whose title is the given name. */
    private static View row(ViewGroup list, String name) {
        // Only direct children of the list are searched. A child without a quick_menu_title view,
        // such as a heading row, gets null from findViewById and is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.quick_menu_title);
            // contentEquals compares the characters whatever CharSequence type the TextView holds,
            // so styled text still matches.
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Collects, in list order, the Head_Name text of each direct child that has one. Rows without
     * that view are not headings and add nothing.
     */
    private static List<String> headers(ViewGroup list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView head = (TextView) list.getChildAt(i).findViewById(R.id.Head_Name);
            if (head != null) {
                names.add(head.getText().toString());
            }
        }
        return names;
    }

    /** Taps until the screen starts something: the first tap may find the server unchecked and check it. */
    private static Intent tap(CustomMainActivity home, View button) {
        // Started intents are cleared first, so an intent left over from an earlier tap is not
        // taken as this one's.
        forgetStarted(home);
        // The deadline runs on wall-clock time: after fifteen seconds with nothing started, the
        // loop exits and the AssertionError below fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            button.performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            // The condition is already true, so this call does not wait for any state; it is made
            // between clicks, under the server check's name.
            waitUntil("the server check", () -> true);
            // The loop pauses 50 ms between tries. An interrupt only restores the thread's flag,
            // and the loop keeps going until the deadline.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void menuRowsOpenTheirListAndNewScreens() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        Intent role = new Intent(RuntimeEnvironment.getApplication(), CustomMainActivity.class)
                .putExtra("SelectedTrade", 1).putExtra("SelectedRole", 2);
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class, role).setup();
        CustomMainActivity home = controller.get();
        ViewGroup list = (ViewGroup) home.findViewById(R.id.quick_menu_list);
        // The menu rows are filled in after setup, so the test waits for one known row before
        // reading the list.
        waitUntil("the menu rows", () -> row(list, "商品列表") != null);

        List<String> headers = headers(list);
        // The heading is counted rather than just looked up, so a duplicated heading also fails.
        // The full heading list goes into the failure message.
        assertEquals(headers.toString(), 1, headers.stream().filter("基础资料"::equals).count());
        assertNotNull(row(list, "销售单"));
        assertNotNull(row(list, "资金流水"));
        View product = row(list, "商品列表");
        // The row's main area starts the list action and its add button the new-item action. Both
        // go through tap, since either click may first start the server check.
        assertEquals(WiseActions.MerchandiseList_Action, tap(home, product.findViewById(R.id.quick_menu_main)).getAction());
        assertEquals(View.VISIBLE, product.findViewById(R.id.quick_menu_add).getVisibility());
        assertEquals(WiseActions.AddMerchandise_Action, tap(home, product.findViewById(R.id.quick_menu_add_btn)).getAction());
        // This row has its add area hidden, so not every row offers a new screen.
        assertEquals(View.GONE, row(list, "资金流水").findViewById(R.id.quick_menu_add).getVisibility());
        controller.pause().stop().destroy();
    }

    /** A push of a type the home opens no page for (here 10) starts nothing: an empty intent has no screen on a device. */
    @Test
    public void aPushWithoutAPageStartsNothing() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomMainActivity.class).putExtra("PushType", "10")).setup();
        // Null shows that setup with this push type made no startActivity call.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    /** A shake on the home opens the home's help page; while that is open, a shake opens nothing more. */
    @Test
    public void aShakeOpensTheHelpPage() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        // The accelerometer is added to the shadow sensor manager before the home is built, so one
        // exists when the home looks for it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensorShadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensorShadow.addSensor(accelerometer);
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CustomMainActivity.class)).setup();
        CustomMainActivity home = controller.get();
        forgetStarted(home);
        // The reading is 25 on the z axis alone; the test relies on this being enough to count as
        // a shake.
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 25f}).build();
        sensorShadow.sendSensorEventToListeners(shake);
        // The condition is already true, so this call does not wait for any state; it gives the
        // shake's handling its turn before the started intent is read.
        waitUntil("the shake handled", () -> true);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(HelpPageActivity.class.getName(), help.getComponent().getClassName());
        // The help page must be opened for the home page's module id.
        assertEquals(HelpCenterModuleIdConstant.Main_HomePage, help.getStringExtra("ModuleId"));

        ActivityController<HelpPageActivity> page = Robolectric.buildActivity(HelpPageActivity.class, help).setup();
        // Building the help page sets the static flag BaseActivity.IsOpenHelpPage. The null check
        // below shows the second shake respects it.
        assertTrue(BaseActivity.IsOpenHelpPage);
        // Without this wait, a missing start below could come from the two shakes merging into one
        // rather than from the open help page.
        Thread.sleep(2100); // shakes closer together count once
        sensorShadow.sendSensorEventToListeners(shake);
        waitUntil("the shake handled", () -> true);
        assertNull(shadowOf(home).getNextStartedActivity());
        // The help page is torn down before the home, and the home last.
        page.pause().stop().destroy();
        controller.pause().stop().destroy();
    }
}
