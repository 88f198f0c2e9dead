/*
 * Each test registers a fresh owner through the backend server, optionally turns SysConfig flags
 * on, logs in, builds the order home and clears the intents the login started, so next() sees only
 * what the test's own clicks start. Clicks are checked by the intent they start; opens() builds
 * the declared screen from that intent and reads its title, and figures() polls a report until its
 * lines appear. putOn() drives the quick-menu chooser and resumes the home so its tiles are
 * rebuilt. The last test seeds bills straight into the store and traces the totals each report
 * shows.
 */
package com.obbedor.wise.seller.start;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static com.obbedor.wise.seller.testing.ShopTesting.forgetStarted;
import static com.obbedor.wise.seller.testing.ShopTesting.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.db.LoginUserDBHelper;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.ProductClassActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.main.ManageBaseDataMenuActivity;
import com.obbedor.wise.seller.activity.main.beta.BetaAccountInfoActivity;
import com.obbedor.wise.seller.activity.marketing.MarketingMainActivity;
import com.obbedor.wise.seller.activity.report.busistate.BusiStatePagerReportActivity;
import com.obbedor.wise.seller.activity.report.employeesale.EmployeeSaleReportActivity;
import com.obbedor.wise.seller.activity.report.sale.SaleReportActivity;
import com.obbedor.wise.seller.order.main.OrderMainActivity;
import com.obbedor.wise.seller.order.main.OrderManageQuickMenuActivity;
import com.obbedor.wise.seller.testing.BackendRule;
import com.obbedor.wise.seller.views.QuickMenuItemView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubs.backend.BaseDataActions;

/**
 * The owner's order home, reached from the launcher: its side menu, the main screen it leads to,
 * the quick-menu chooser and the reports it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderHomeTest {

    /**
     * Every owner is registered and logged in with this password; only the phone differs from test
     * to test.
     */
    private static final String PASSWORD = "secret1";

    @Rule
    public BackendRule backend = new BackendRule();

    /** The home of a new shop's owner, with the shop's settings named (e.g. IsOpenIO) on before the login. */
    private ActivityController<OrderMainActivity> home(String phone, String... settingsOn) throws Exception {
        // The store must hold a SysConfig row once registration is done, since the next lines read
        // the first one and dereference it.
        Screens.registerThroughServer(backend.server(), phone, PASSWORD);
        JsonObject on = new JsonObject();
        for (String setting : settingsOn) {
            on.addProperty(setting, true);
        }
        // Only the named settings are set to true, in one update of the first SysConfig row; with
        // no names the update object is empty. It runs before the login so the home reads the
        // flags when it is set up.
        backend.server().store().update("SysConfig",
                backend.server().store().findFirst("SysConfig", r -> true).get("SysConfigId").getAsString(), on);
        ActivityController<OrderMainActivity> home = Robolectric.buildActivity(OrderMainActivity.class,
                Screens.logInRegistered(phone, PASSWORD, false)).setup();
        // Drops the activities started by the login and setup, so the first next() call returns
        // the intent of the test's own click.
        forgetStarted(home.get());
        return home;
    }

    /**
     * Pops the next started intent; each call consumes one, and a click that started nothing fails
     * the assertion here.
     */
    private static Intent next(Activity act) {
        Intent started = shadowOf(act).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** The title of the screen the manifest declares for the intent, opened with it (some set it on an answer). */
    private static String opens(Intent intent) throws Exception {
        // Resolves the intent through the package manager, so an action-only intent also maps to
        // the class the manifest declares; that class is built with the same intent, and settle()
        // lets its queries answer before the title is read.
        Activity screen = Robolectric.buildActivity(Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        BackendRule.settle();
        return text(screen.getWindow().getDecorView(), R.id.tb_title);
    }

    /** The home with the chooser's menus (ids of its items) put on. */
    private static void putOn(ActivityController<OrderMainActivity> home, int... items) {
        // tv_add_more starts the chooser, which Robolectric does not launch by itself, so it is
        // built from the started intent.
        home.get().findViewById(R.id.tv_add_more).performClick();
        OrderManageQuickMenuActivity chooser = Robolectric.buildActivity(OrderManageQuickMenuActivity.class,
                next(home.get())).setup().get();
        BackendRule.settle();
        // Each click toggles one item, so passing an item that is already on would take it off.
        for (int item : items) {
            chooser.findViewById(item).performClick();
        }
        // Finishing the chooser and pausing then resuming the home makes the home reload its quick
        // menus, which is where the new tiles come from.
        chooser.finish();
        home.pause().resume();
    }

    /**
     * Finds a quick-menu row by its title text and returns its clickable main part; null when no
     * row has that title, which the last test uses to show a menu is absent. The add button lives
     * in the parent of the returned view.
     */
    private static View tile(Activity home, String name) {
        ViewGroup menus = (ViewGroup) home.findViewById(R.id.quick_menu_list);
        for (int i = 0; i < menus.getChildCount(); i++) {
            if (name.equals(((TextView) menus.getChildAt(i).findViewById(R.id.quick_menu_title)).getText().toString())) {
                return menus.getChildAt(i).findViewById(R.id.quick_menu_main);
            }
        }
        return null;
    }

    /** The dialog showing last, other than the progress of a call. */
    private static Dialog showing() {
        // Keeps the last shown dialog that is still showing, skipping progress dialogs, so a
        // call's progress left on screen is never returned.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof ProgressDialog)) {
                found = d;
            }
        }
        assertNotNull(found);
        return found;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The lines of a report once its figures have come. */
    private static List<String> figures(Activity report) {
        LinearLayout lines = (LinearLayout) report.findViewById(R.id.shell_report_figures);
        // Polls until the first line appears; the lines are read as they are at that moment, each
        // child being one TextView.
        waitUntil("the figures", () -> lines.getChildCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            out.add(((TextView) lines.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void theSideMenuDoesWhatTheMainScreensDoes() throws Exception {
        OrderMainActivity home = home("13800000011").get();
        // menuroot holds the side menu; each entry is checked by the component class or action of
        // the intent it starts.
        home.menuroot.findViewById(R.id.main_sliding_menu_base_data).performClick();
        assertEquals(ManageBaseDataMenuActivity.class.getName(), next(home).getComponent().getClassName());
        home.menuroot.findViewById(R.id.main_sliding_menu_pyg).performClick();
        assertEquals(MarketingMainActivity.class.getName(), next(home).getComponent().getClassName());
        home.menuroot.findViewById(R.id.main_sliding_menu_account).performClick();
        assertEquals(BetaAccountInfoActivity.class.getName(), next(home).getComponent().getClassName());
        home.menuroot.findViewById(R.id.main_sliding_menu_service).performClick();
        // The service entry starts an intent by action, so its action is compared rather than a
        // class.
        assertEquals(WiseActions.about_Action, next(home).getAction());

        // the mode switch asks first; the home then shows the mode and drops the online sales card
        home.menuroot.findViewById(R.id.ll_change_online_state).performClick();
        ((AlertDialog) showing()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handler posts its work; idling the main looper runs it before the
        // mode text and the card's visibility are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("兼容模式", text(home.getWindow().getDecorView(), R.id.tv_online_state_txt));
        assertEquals(View.GONE, home.findViewById(R.id.cv_statement).getVisibility());
    }

    @Test
    public void theMainScreenOpensASecondTimeWithWhatIsNew() throws Exception {
        OrderMainActivity home = home("13800000012").get();
        // The same home opens the main screen twice so the first and second dialogs can be
        // compared.
        for (int time = 1; time <= 2; time++) {
            home.menuroot.findViewById(R.id.main_sliding_menu_home).performClick();
            ActivityController<MainWithFragmentsActivity> main =
                    Robolectric.buildActivity(MainWithFragmentsActivity.class, next(home)).setup();
            // its queries are answered while it is open, not after it is closed
            BackendRule.settle();
            // the first time the guide, the second what is new in the order build
            Dialog dialog = showing();
            // tv_no_navigation is looked for as the mark of the first-time dialog: present on the
            // first round, absent on the second.
            assertEquals(time == 1, dialog.findViewById(R.id.tv_no_navigation) != null);
            dialog.findViewById(R.id.close_btn).performClick();
            assertTrue(!dialog.isShowing());
            // Destroyed each round so the second round builds a new main screen from a new intent.
            main.pause().stop().destroy();
        }
    }

    @Test
    public void theChooserAddsAndRemovesQuickMenusThatOpenTheirScreens() throws Exception {
        // Stock in/out and write-off are turned on so the chooser also offers the menus those
        // settings control.
        ActivityController<OrderMainActivity> controller = home("13800000013", "IsOpenIO", "IsOpenWriteOff");
        OrderMainActivity home = controller.get();
        // the seven default menus, the purchase report among them
        assertEquals(7, ((ViewGroup) home.findViewById(R.id.quick_menu_list)).getChildCount());
        assertNotNull(tile(home, "进货报表"));

        home.findViewById(R.id.tv_add_more).performClick();
        OrderManageQuickMenuActivity chooser = Robolectric.buildActivity(OrderManageQuickMenuActivity.class,
                next(home)).setup().get();
        BackendRule.settle();
        // every menu offered (with stock in/out and write-off on) is a local_menu row whose screen is declared
        ViewGroup items = (ViewGroup) chooser.findViewById(R.id.item_101).getParent();
        // item_101's parent holds the chooser's items; only visible QuickMenuItemView children are
        // checked, hidden ones being menus not offered.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof QuickMenuItemView && items.getChildAt(i).getVisibility() == View.VISIBLE) {
                QuickMenuItemView item = (QuickMenuItemView) items.getChildAt(i);
                // the home opens OrderListAct, else ListAct
                JSONObject row = LoginUserDBHelper.queryJSONObject("select MenuName,case when ifnull(OrderListAct,'')=''"
                        + " then ListAct else OrderListAct end as Act from local_menu where MenuId=?", new String[] {item.getMenuId()});
                // The label's first two characters are dropped before it is matched against the
                // end of MenuName; the menu id is the failure message.
                assertTrue(item.getMenuId(), row.getString("MenuName").endsWith(text(item, R.id.qmi_label).substring(2)));
                // Act is resolved as an intent action, so it must be declared in the manifest for
                // this to pass.
                assertNotNull(row.getString("Act"), RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(new Intent(row.getString("Act")), 0));
            }
        }
        // the sale menu is on the home already; the customers are put on, off and on again
        assertEquals("已添加", text(chooser.findViewById(R.id.item_101), R.id.qmi_state));
        View customers = chooser.findViewById(R.id.item_301);
        assertEquals("添加", text(customers, R.id.qmi_state));
        // Two clicks put it on and take it off again, back to 添加; the third click leaves it on.
        customers.performClick();
        customers.performClick();
        assertEquals("添加", text(customers, R.id.qmi_state));
        customers.performClick();
        assertEquals("已添加", text(customers, R.id.qmi_state));
        // The title bar's left button closes the chooser.
        chooser.findViewById(R.id.titleBar).findViewById(R.id.tb_left).performClick();
        assertTrue(chooser.isFinishing());

        // Pausing and resuming reloads the tiles: the seven default menus plus customers give
        // eight.
        controller.pause().resume();
        assertEquals(8, ((ViewGroup) home.findViewById(R.id.quick_menu_list)).getChildCount());
        tile(home, "客户").performClick();
        Intent toCustomers = next(home);
        // The customers tile passes operateParam Custom rather than naming a class, so only that
        // the intent resolves is checked.
        assertEquals("Custom", toCustomers.getStringExtra("operateParam"));
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(toCustomers, 0));

        // the purchase, stock and money menus and the guide open their screens, their add buttons the add forms
        putOn(controller, R.id.item_701, R.id.item_104, R.id.item_106, R.id.item_107, R.id.item_111, R.id.item_112,
                R.id.item_201, R.id.item_206, R.id.item_205, R.id.item_207, R.id.item_204, R.id.item_507);
        // Each row holds the tile title, the title of the screen the tile opens, and the title of
        // the screen its add button opens, or null when the row shows no add button.
        String[][] screens = {{"进货", "进货历史", "新增进货"}, {"进货订单", "进货订单历史", "新增进货订单"},
                {"进货退货", "进货退货历史", "新增进货退货"}, {"盘点", "盘点列表", "新增盘点"}, {"调拨", "调拨历史", "新增调拨"},
                {"出库", "出库历史", null}, {"入库", "入库历史", null}, {"日常收支", "日常收支", "新增收入"},
                {"账户转账", "账户转账", "新增转账"}, {"资金流水", "资金流水", null}, {"往来核销", "核销欠款", "新增收款"},
                {"应收客户欠款", "应收应付款", "新增收款"}, {"应付供应商欠款", "应收应付款", "新增付款"}, {"新手向导", "新手向导", null}};
        for (String[] screen : screens) {
            View menu = tile(home, screen[0]);
            menu.performClick();
            // The tile title is the failure message, so a mismatch names the menu that went wrong.
            assertEquals(screen[0], screen[1], opens(next(home)));
            // The add button sits in the row around the tile's main part.
            View row = (View) menu.getParent();
            assertEquals(screen[0], screen[2] != null, row.findViewById(R.id.quick_menu_add).getVisibility() == View.VISIBLE);
            if (screen[2] != null) {
                row.findViewById(R.id.quick_menu_add_btn).performClick();
                assertEquals(screen[0], screen[2], opens(next(home)));
            }
        }
    }

    @Test
    public void theProductClassesOpenFromTheHomeToBeManaged() throws Exception {
        ActivityController<OrderMainActivity> controller = home("13800000015");
        // The product-class menu is put on the home before the class is saved.
        putOn(controller, R.id.item_505);
        JsonObject cls = new JsonObject();
        cls.addProperty("ClassName", "饮料");
        cls.addProperty("ParentClassId", "");
        cls.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // Saved through the backend's class-save action under the logged-in shop's ContactId, so
        // the list opened next includes it.
        BackendRule.post(BaseDataActions.ACT_CLASS_SAVE, cls);
        tile(controller.get(), "商品分类").performClick();
        ProductClassActivity classes = open(ProductClassActivity.class, next(controller.get()));
        LinearLayout root = (LinearLayout) classes.findViewById(R.id.llRoot);
        // Two children: the 全部 entry plus the one class saved above.
        waitUntil("全部 and the class listed", () -> root.getChildCount() == 2);
        // as the base-data menu opens them: new classes can be added
        assertNotNull(Screens.byDescription(classes.getWindow().getDecorView(), "新增分类"));
    }

    /**
     * Inserts one bill for the shop with WriteBack 0, then adds the name and value pairs; a pair
     * may override WriteBack, as one sale does with 1. A trailing name with no value is ignored
     * because the loop needs i + 1 inside the array.
     */
    private void storeBill(String shop, String entity, String idField, String... fields) {
        JsonObject r = new JsonObject();
        r.addProperty("ContactId", shop);
        r.addProperty("WriteBack", "0");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            r.addProperty(fields[i], fields[i + 1]);
        }
        backend.server().store().insert(entity, idField, r);
    }

    @Test
    public void theReportsShowTheFiguresOfTheirPeriod() throws Exception {
        ActivityController<OrderMainActivity> controller = home("13800000014");
        OrderMainActivity home = controller.get();
        // The first User row is taken as the owner home() registered, giving the shop and user ids
        // the bills are stored under.
        JsonObject owner = backend.server().store().findFirst("User", r -> true);
        String shop = owner.get("ContactId").getAsString();
        String user = owner.get("UserId").getAsString();
        // Dates are yyyy-MM-dd on the current day; c moves back 3 and then 7 more days, giving
        // today, three and ten days ago.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        String today = day.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -3);
        String threeDaysAgo = day.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -7);
        String tenDaysAgo = day.format(c.getTime());
        storeBill(shop, "Sale", "SaleId", "SaleDate", today + " 09:00:00", "TotalAmt", "120", "CostAmt", "70",
                "SaleUser", user, "SaleUserName", "店长");
        storeBill(shop, "Sale", "SaleId", "SaleDate", threeDaysAgo, "TotalAmt", "80", "CostAmt", "50",
                "SaleUser", user, "SaleUserName", "店长");
        // This sale is ten days ago, outside the seven-day report, and the next one has WriteBack
        // 1; neither reaches any total below.
        storeBill(shop, "Sale", "SaleId", "SaleDate", tenDaysAgo, "TotalAmt", "500", "CostAmt", "1");
        storeBill(shop, "Sale", "SaleId", "SaleDate", today, "TotalAmt", "999", "CostAmt", "1", "WriteBack", "1");
        storeBill(shop, "SaleReturn", "ReturnId", "ReturnDate", today, "PayAmt", "20", "SaleUserId", user,
                "SaleUserName", "店长");
        storeBill(shop, "Buy", "BuyId", "BuyDate", today, "TotalAmt", "300");
        storeBill(shop, "BuyReturn", "ReturnId", "ReturnDate", today, "TotalAmt", "30");
        // ProjectType 1 and 2 are the income 50 and expense 15 the business-state report shows
        // below.
        storeBill(shop, "Capital", "Id", "BusiDate", today, "ProjectType", "1", "CapitalAmt", "50");
        storeBill(shop, "Capital", "Id", "BusiDate", today, "ProjectType", "2", "CapitalAmt", "15");

        // the sales trend opens the sale report of its seven days
        ViewGroup chart = (ViewGroup) home.findViewById(R.id.customCurveChart1);
        waitUntil("the sales trend", () -> chart.getChildCount() > 0);
        // The last chart point is clicked; the sale report it opens covers the trend's seven days.
        chart.getChildAt(chart.getChildCount() - 1).performClick();
        Intent toSales = next(home);
        assertEquals(SaleReportActivity.class.getName(), toSales.getComponent().getClassName());
        // Sales 120 + 80 = 200 over 2 bills, return 20 over 1, net 200 − 20 = 180, profit (120 −
        // 70) + (80 − 50) = 80.
        List<String> sales = figures(Robolectric.buildActivity(SaleReportActivity.class, toSales).setup().get());
        assertEquals("[销售额  200.00, 销售单数  2, 退货额  20.00, 退货单数  1, 净销售额  180.00, 毛利  80.00]",
                sales.toString());

        // 进货报表, a default quick menu: the purchases of today
        tile(home, "进货报表").performClick();
        List<String> buys = figures(open(SaleReportActivity.class, next(home)));
        // Today's purchase 300 less its return 30 gives the net 270.
        assertEquals("[进货额  300.00, 进货单数  1, 退货额  30.00, 退货单数  1, 净进货额  270.00]", buys.toString());

        // 经营状况 and 员工业绩, put on the home from the chooser
        putOn(controller, R.id.item_405, R.id.item_406);
        tile(home, "经营状况").performClick();
        List<String> state = figures(open(BusiStatePagerReportActivity.class, next(home)));
        // Today only: sales 120 − 20 return = 100, profit 120 − 70 = 50, net purchases 270, income
        // 50 and expense 15.
        assertEquals("[销售额  100.00, 毛利  50.00, 进货额  270.00, 收入  50.00, 支出  15.00]", state.toString());
        tile(home, "员工业绩").performClick();
        List<String> employees = figures(open(EmployeeSaleReportActivity.class, next(home)));
        // Only today's bills count here: the owner's sale of 120 and return of 20 give net 100,
        // while the owner's sale three days ago is outside this period.
        assertEquals("[店长  销售 120.00（1单）  退货 20.00  净销售 100.00]", employees.toString());
        // The profit report was never put on, so no tile carries that title and tile() returns
        // null.
        assertNull(tile(home, "利润报表"));
    }
}
