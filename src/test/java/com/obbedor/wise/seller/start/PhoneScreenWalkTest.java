package com.obbedor.wise.seller.start;

import static com.obbedor.wise.seller.start.Screens.launcherIntent;
import static com.obbedor.wise.seller.start.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.obbedor.app.core.views.JoYinSwipeLayout;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.Splash;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.register.RegisterActivity;
import com.obbedor.wise.seller.order.main.OrderMainActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * On a phone of 360 by 740 dp, drawn with native graphics, the ways in from the launcher are
 * followed by touch: the login and register screens, the owner's order home, the screens its quick
 * menus open, its side menu and the screens of its entries, the main screen, its side menu and its
 * bottom tabs. On each screen every control the user can press has a size, lies on the screen (or in
 * a list or scroll view) and gets a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreenWalkTest {

    private static final String PHONE = "13800000046";
    private static final String PASSWORD = "secret1";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void everyControlFromTheLauncherShowsAndTakesATouch() throws Exception {
        Screens.registerThroughServer(backend.server(), PHONE, PASSWORD);
        Splash splash = Robolectric.buildActivity(Splash.class, launcherIntent()).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(splash)).setup().get();
        usable(login.getWindow().getDecorView(), "login");

        touch(login.findViewById(R.id.tv_login_register));
        usable(Robolectric.buildActivity(RegisterActivity.class, started(login)).setup().get()
                .getWindow().getDecorView(), "register");

        type(login, R.id.et_login_account, PHONE);
        type(login, R.id.et_login_password, PASSWORD);
        touch(login.findViewById(R.id.btn_login));
        BackendRule.waitUntil("the login", login::isFinishing);
        OrderMainActivity home = Robolectric.buildActivity(OrderMainActivity.class, started(login)).setup().get();
        BackendRule.settle();
        usable(home.getWindow().getDecorView(), "order home");
        ViewGroup tiles = (ViewGroup) home.findViewById(R.id.quick_menu_list);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            touch(tiles.getChildAt(i).findViewById(R.id.quick_menu_main));
            Intent list = started(home);
            usable(open(list).getWindow().getDecorView(), "quick menu " + list.getAction());
        }

        touch(home.findViewById(R.id.rl_sliding));
        assertTrue("the side menu opens", home.slidingMenu.isMenuShowing());
        usable(home.slidingMenu.getMenu(), "order home's side menu");
        for (int entry : new int[] {R.id.main_sliding_menu_base_data, R.id.main_sliding_menu_pyg,
                R.id.main_sliding_menu_setting, R.id.main_sliding_menu_account}) {
            if (!home.slidingMenu.isMenuShowing()) {
                touch(home.findViewById(R.id.rl_sliding));
            }
            touch(home.slidingMenu.getMenu().findViewById(entry));
            Intent screen = started(home);
            usable(open(screen).getWindow().getDecorView(), "side menu " + screen);
        }
        if (!home.slidingMenu.isMenuShowing()) {
            touch(home.findViewById(R.id.rl_sliding));
        }

        touch(home.slidingMenu.getMenu().findViewById(R.id.main_sliding_menu_home));
        MainWithFragmentsActivity main = Robolectric.buildActivity(MainWithFragmentsActivity.class, started(home))
                .setup().get();
        BackendRule.settle();
        usable(main.getWindow().getDecorView(), "main screen");
        for (int tab : new int[] {R.id.ib_bottom_buy, R.id.ib_bottom_stock, R.id.ib_bottom_funds, R.id.ib_bottom_sale}) {
            touch(main.findViewById(tab));
            BackendRule.settle();
            usable(main.getWindow().getDecorView(), "main screen's tab " + main.getResources().getResourceEntryName(tab));
        }
        touch(main.findViewById(R.id.ll_first));
        assertTrue("the side menu opens", main.slidingMenu.isMenuShowing());
        usable(main.slidingMenu.getMenu(), "main screen's side menu");
    }

    /** The screen the manifest declares for the intent, opened with it and its first answers in. */
    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        BackendRule.settle();
        return screen;
    }

    /** The next screen of this program that the activity started. */
    private static Intent started(Activity act) {
        Intent next;
        do {
            next = shadowOf(act).getNextStartedActivity();
        } while (next != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0) == null);
        return next;
    }

    /** Presses the view as a finger does (scrolling it into sight first): a down and an up at its centre, handed to its window. */
    private static void touch(View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        idle();
        List<String> faults = new ArrayList<>();
        check(v.getRootView(), v, false, false, faults);
        assertEquals("the control to press", new ArrayList<String>(), faults);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** Every control in the tree (as far as it shows) has a size, lies on the screen and gets a touch. */
    private static void usable(View root, String screen) {
        idle();
        List<String> faults = new ArrayList<>();
        walk(root, root, false, false, faults);
        assertEquals(screen, new ArrayList<String>(), faults);
    }

    /**
     * Down the tree; below a list or scroll view (up and down), a pager or a swipe row (sideways) a
     * control may lie beyond that edge, as a finger brings it in.
     */
    private static void walk(View root, View v, boolean scrollsDown, boolean scrollsAside, List<String> faults) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.isClickable() && v.isEnabled() || v instanceof EditText) {
            check(root, v, scrollsDown, scrollsAside, faults);
        }
        if (v instanceof ViewGroup) {
            boolean down = scrollsDown || v instanceof ScrollView || v instanceof AbsListView;
            boolean aside = scrollsAside || v instanceof HorizontalScrollView || v.getClass().getName().endsWith("ViewPager")
                    || v instanceof JoYinSwipeLayout;
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(root, g.getChildAt(i), down, aside, faults);
            }
        }
    }

    private static void check(View root, View v, boolean scrollsDown, boolean scrollsAside, List<String> faults) {
        String name = v.getClass().getSimpleName() + " "
                + (v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()));
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        int width = v.getResources().getDisplayMetrics().widthPixels;
        int height = v.getResources().getDisplayMetrics().heightPixels;
        Rect shown = new Rect();
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            faults.add(name + " is " + v.getWidth() + "x" + v.getHeight() + " px");
        } else if (!scrollsAside && (at[0] < 0 || at[0] + v.getWidth() > width)
                || !scrollsDown && (at[1] < 0 || at[1] + v.getHeight() > height)) {
            faults.add(name + " lies off the screen at " + at[0] + "," + at[1]);
        } else if (v.getGlobalVisibleRect(shown) && shown.contains(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2)) {
            View hit = hit(root, at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
            if (hit != null && hit != v && !inside(hit, v) && !inside(v, hit)) {
                faults.add(name + " is covered by " + hit.getClass().getSimpleName() + " "
                        + (hit.getId() == View.NO_ID ? "" : hit.getResources().getResourceEntryName(hit.getId())));
            }
        }
    }

    /** The view a touch at the screen point goes to: the topmost clickable one under it. */
    private static View hit(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth()
                || y >= at[1] + v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = hit(g.getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return v.isClickable() ? v : null;
    }

    private static boolean inside(View v, View group) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == group) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
