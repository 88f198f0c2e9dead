/*
 * Drives the first-use path through real screens built by Robolectric, with the BackendRule's
 * server answering their requests. The login screen from the launcher hands off to registration,
 * the register screen gets a code and posts the account, and a new login screen then logs in with
 * nothing typed and starts the order home. Each step takes the intent the previous activity
 * started, read from its shadow, and builds the next activity from it, so the steps must run in
 * the screens' own order. waitUntil covers each request by polling a condition until the answer
 * has arrived.
 */
package com.obbedor.wise.seller.start;

import static com.obbedor.wise.seller.start.Screens.byDescription;
import static com.obbedor.wise.seller.start.Screens.openLogin;
import static com.obbedor.wise.seller.start.Screens.storedCode;
import static com.obbedor.wise.seller.start.Screens.type;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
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

/** From the launcher: register a shop account, log in with it, the (order) home page shows the sales of the last days. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginHomeTest {

    /**
     * The phone is the account's login name and also the key under which the server stores the
     * verification code, so storedCode and the User lookup both search by it.
     */
    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "secret1";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void registerThenLoginThenHomeShowsTodaysSales() {
        LoginActivity launcher = openLogin();
        launcher.findViewById(R.id.tv_login_register).performClick();
        // performClick runs the handler at once; Robolectric only records the started activity, so
        // the test reads that intent and builds the register screen from it.
        Intent toRegister = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        type(register, R.id.etUserPhone, PHONE);
        register.findViewById(R.id.get_veri_code_btn).performClick();
        // the screen takes the next request only once the code's answer came (the button then counts down)
        waitUntil("the verification code", () -> storedCode(backend.server(), PHONE) != null
                && !register.findViewById(R.id.get_veri_code_btn).isEnabled());
        type(register, R.id.etPassword, PASSWORD);
        type(register, R.id.etConfirmPassword, PASSWORD);
        // Read only after the wait above, so the code is known to be in the store and is not null
        // here.
        type(register, R.id.veri_code, storedCode(backend.server(), PHONE));
        // the industry comes back from the common select screen
        register.findViewById(R.id.ContactIndustry).performClick();
        // The select screen is never built: receiveResult hands the register screen an answer
        // directly, with request code 1 and the extras SelectedId and Name.
        Intent pick = shadowOf(register).getNextStartedActivity();
        assertEquals(WiseActions.CommonSelect_Action, pick.getAction());
        shadowOf(register).receiveResult(pick, 1, new Intent().putExtra("SelectedId", "1").putExtra("Name", "零售"));
        // The submit button is found by its content description, not by an id.
        byDescription(register.getWindow().getDecorView(), "完成").performClick();

        waitUntil("the registration", register::isFinishing);
        // A finished screen alone proves little; the User record whose UserLoginName equals PHONE
        // shows that the account really reached the server.
        assertNotNull(backend.server().store().findFirst("User", u -> PHONE.equals(u.get("UserLoginName").getAsString())));
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        // No credentials are typed here: the login built from the register screen's intent
        // finishes by itself, and the UserLoginInfo singleton then holds the phone.
        waitUntil("the login", login::isFinishing);
        assertEquals(PHONE, UserLoginInfo.getInstances().getUserLoginName());
        Intent toHome = shadowOf(login).getNextStartedActivity();
        // the order build (product type 51): the owner's home is the order home with its sales trend
        assertEquals(OrderMainActivity.class.getName(), toHome.getComponent().getClassName());

        OrderMainActivity home = Robolectric.buildActivity(OrderMainActivity.class, toHome).setup().get();
        // The chart gets children only once the sales answer has been drawn, so a child count
        // above zero shows that the data came.
        waitUntil("the sales of the last days", () -> ((ViewGroup) home.findViewById(R.id.customCurveChart1)).getChildCount() > 0);
        // the side menu's 首页 leads the owner on to the main screen
        home.findViewById(R.id.main_sliding_menu_home).performClick();
        assertEquals(MainWithFragmentsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
