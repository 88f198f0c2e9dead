/*
 * Robolectric tests of the base data menu. One test opens the menu from the home screen's side
 * menu and checks which entries show, and that the unit entry starts the unit list. The other
 * posts a product class to the backend, then checks that the class entry's screen lists it and
 * offers adding another. Both tests log in first through BaseDataTesting.logIn.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;

import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.ProductClassActivity;
import com.obbedor.wise.seller.activity.basedata.UnitListActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BaseDataActions;

/** The base data menu from the home screen's side menu; its entries open the base data lists. */
@RunWith(RobolectricTestRunner.class)
public class BaseDataMenuTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        // Registers and logs in a shop on this test's server; the later steps depend on that
        // session.
        BaseDataTesting.logIn(backend.server());
    }

    @Test
    public void homeSideMenuOpensTheBaseDataMenu() {
        // The home screen is built from BaseDataTesting's home intent and fully set up, so its
        // side menu exists before it is clicked.
        MainWithFragmentsActivity home = Robolectric.buildActivity(MainWithFragmentsActivity.class,
                BaseDataTesting.home).setup().get();
        // forgetStarted runs on the home screen before the click, so the intent read below is the
        // one the side menu's base data entry started.
        forgetStarted(home);
        home.menuroot.findViewById(R.id.main_sliding_menu_base_data).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // The side menu must start ManageBaseDataMenuActivity by its component's class name.
        assertEquals(ManageBaseDataMenuActivity.class.getName(), started.getComponent().getClassName());
        // The menu is built from the very intent the side menu started, so any extras it carries
        // reach the menu.
        ManageBaseDataMenuActivity menu = Robolectric.buildActivity(ManageBaseDataMenuActivity.class, started).setup().get();

        // the order edition keeps its warehouses here, without branches
        assertEquals(View.GONE, menu.findViewById(R.id.branch_menu).getVisibility());
        // The warehouse entry shows while the branch entry above is hidden.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.warehouse_menu).getVisibility());
        menu.findViewById(R.id.unit_menu).performClick();
        // The unit entry must start an activity that open accepts as UnitListActivity.
        open(UnitListActivity.class, shadowOf(menu).getNextStartedActivity());
        // Finishes the home screen this test built.
        home.finish();
    }

    /** The product class entry opens the classes to manage: listed, and new ones can be added. */
    @Test
    public void productClassEntryManagesTheClasses() throws Exception {
        // The class 饮料 is posted to the backend before its screen opens, so the screen's first
        // load can list it.
        JsonObject cls = BaseDataTesting.obj("ClassName", "饮料");
        cls.addProperty("ParentClassId", "");
        cls.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_CLASS_SAVE, cls);
        // The product class entry of the menu must open ProductClassActivity.
        ProductClassActivity classes = BaseDataTesting.fromMenu(R.id.product_class_menu, ProductClassActivity.class);
        LinearLayout root = (LinearLayout) classes.findViewById(R.id.llRoot);
        // The class rows are added to llRoot once they load, so the wait is for two children: the
        // 全部 row and 饮料.
        waitUntil("全部 and the class listed", () -> root.getChildCount() == 2);
        BaseDataTesting.click(classes, "新增分类");
        // 新增分类 opens a dialog, recognised by the className field it holds.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.className));
    }
}
