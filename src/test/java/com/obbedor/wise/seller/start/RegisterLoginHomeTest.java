package com.obbedor.wise.seller.start;

import static com.obbedor.wise.seller.start.Screens.byDescription;
import static com.obbedor.wise.seller.start.Screens.launcherIntent;
import static com.obbedor.wise.seller.start.Screens.shown;
import static com.obbedor.wise.seller.start.Screens.storedCode;
import static com.obbedor.wise.seller.start.Screens.type;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.register.RegisterActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** From the launcher: register a shop account, log in with it, the home page shows today's sales. */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginHomeTest {

    private static final String PHONE = "13800000001";
    private static final String PASSWORD = "secret1";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void registerThenLoginThenHomeShowsTodaysSales() {
        LoginActivity launcher = Robolectric.buildActivity(LoginActivity.class, launcherIntent()).setup().get();
        launcher.findViewById(R.id.tv_login_register).performClick();
        Intent toRegister = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        type(register, R.id.etUserPhone, PHONE);
        register.findViewById(R.id.get_veri_code_btn).performClick();
        waitUntil("the verification code", () -> storedCode(backend.server(), PHONE) != null);
        type(register, R.id.etPassword, PASSWORD);
        type(register, R.id.etConfirmPassword, PASSWORD);
        type(register, R.id.veri_code, storedCode(backend.server(), PHONE));
        // the industry comes back from the common select screen
        register.findViewById(R.id.ContactIndustry).performClick();
        Intent pick = shadowOf(register).getNextStartedActivity();
        assertEquals(WiseActions.CommonSelect_Action, pick.getAction());
        shadowOf(register).receiveResult(pick, 1, new Intent().putExtra("SelectedId", "1").putExtra("Name", "零售"));
        byDescription(register.getWindow().getDecorView(), "完成").performClick();

        waitUntil("the registration", register::isFinishing);
        assertNotNull(backend.server().store().findFirst("User", u -> PHONE.equals(u.get("UserLoginName").getAsString())));
        Intent toLogin = shadowOf(register).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        waitUntil("the login", login::isFinishing);
        assertEquals(PHONE, UserLoginInfo.getInstances().getUserLoginName());
        Intent toHome = shadowOf(login).getNextStartedActivity();
        assertEquals(MainWithFragmentsActivity.class.getName(), toHome.getComponent().getClassName());

        MainWithFragmentsActivity home = Robolectric.buildActivity(MainWithFragmentsActivity.class, toHome).setup().get();
        waitUntil("today's sales", () -> "0笔".equals(shown(home, R.id.tv_sale_count)));
        assertEquals("0", shown(home, R.id.tv_xiaoshou_first));
    }
}
