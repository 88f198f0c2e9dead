/*
 * Drives the customer and supplier list screens under Robolectric against a BackendRule fake
 * server, clicking through list, search, level filter, detail and add screens. Setup logs in with
 * customer levels, saves two customers through the backend's save action and inserts one sale
 * straight into the store, so every test starts from the same data. The lists fill their rows
 * first and each row's debt afterwards, so every check polls with waitUntil instead of asserting
 * at once. The helpers row and field read the activity's listData_two maps, and moreItem finds
 * title-bar menu entries by their text.
 */
package com.obbedor.wise.seller.contacts;

import static com.obbedor.wise.seller.contacts.ContactsTesting.click;
import static com.obbedor.wise.seller.contacts.ContactsTesting.obj;
import static com.obbedor.wise.seller.contacts.ContactsTesting.open;
import static com.obbedor.wise.seller.contacts.ContactsTesting.post;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.common.CommonSelectActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierListActivity;
import com.obbedor.wise.seller.order.contacts.CustomSupplierOrderDetailActivity;
import com.obbedor.wise.seller.order.contacts.CustomSupplierOrderListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.backend.ContactsActions;

/**
 * The customer and supplier lists as the order product's home menu opens them (this build is
 * product type 51: customers in the customer-management list, the contact list showing
 * suppliers): rows with their debt (opening debt plus unpaid sales or purchases), keyword search,
 * the customer-level filter, adding a customer, a row opening the detail and the supplier's detail
 * starting a new purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /**
     * A new backend for each test, so records saved by one test never reach another.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The id the server gave the first customer; the detail intent started from the list must
     * carry it.
     */
    private String zhangId;

    @Before
    public void logInWithLevels() throws Exception {
        // customerLevelFilter depends on this login turning customer levels on, since it opens the
        // list's level view.
        ContactsTesting.logIn(backend.server(), "IsOpenCustomLevel");
        // Level "0" with an opening debt of 100; the returned Data object holds the new ClientId.
        zhangId = save(ContactsActions.ACT_CUSTOM_SAVE, "张三", "0", "100").get("ClientId").getAsString();
        // Level "2" with no opening debt: the only customer the level filter must keep, and the
        // one the search for the first customer's first character drops.
        save(ContactsActions.ACT_CUSTOM_SAVE, "李四", "2", "0");
        // a sale of 30 on which 10 was paid, saved by the sale screens
        JsonObject sale = obj("ContactId", UserLoginInfo.getInstances().getContactId());
        sale.addProperty("ClientId", zhangId);
        // The unpaid part is FAReceAmt minus ReceAmt, 30 − 10 = 20, which added to the opening 100
        // gives the 120.00 the list must show.
        sale.addProperty("FAReceAmt", "30");
        sale.addProperty("ReceAmt", "10");
        // Inserted straight into the store, so no sale screen or sale action runs.
        backend.server().store().insert("Sale", "SaleId", sale);
    }

    /**
     * Builds the record the detail screen would post, tied to the logged-in contact, and returns
     * the response's Data object; it throws whatever post throws.
     */
    private static JsonObject save(String action, String name, String level, String initAmt) throws Exception {
        JsonObject c = obj("ContactId", UserLoginInfo.getInstances().getContactId());
        c.addProperty("Name", name);
        c.addProperty("LevelId", level);
        c.addProperty("InitAmt", initAmt);
        return post(action, c).getAsJsonObject("Data");
    }

    /** The customer-management list as the home menu's customer row (its OrderListAct) opens it. */
    private static CustomSupplierOrderListActivity customers() {
        return open(CustomSupplierOrderListActivity.class,
                new Intent(CUSTOMER_LIST_ACTION).putExtra("operateParam", "Custom"));
    }

    private static final String CUSTOMER_LIST_ACTION =
            "com.obbedor.wise.seller.order.action.contacts.CustomSupplierOrderListActivity";

    /**
     * Returns the index of the first row whose field, turned to text, equals value, or -1; because
     * of String.valueOf a missing field matches only the text "null".
     */
    private static int row(List<Map<String, Object>> rows, String field, String value) {
        for (int i = 0; i < rows.size(); i++) {
            if (value.equals(String.valueOf(rows.get(i).get(field)))) {
                return i;
            }
        }
        return -1;
    }

    private static String field(List<Map<String, Object>> rows, int i, String f) {
        // Returns "" for -1, so a poll that runs before the row arrives compares false instead of
        // throwing.
        return i < 0 ? "" : String.valueOf(rows.get(i).get(f));
    }

    @Test
    public void customersListedWithDebtSearchedOpenedAndAdded() {
        CustomSupplierOrderListActivity list = customers();
        // each row's debt arrives after the list
        waitUntil("both customers with their debt", () -> list.listData_two.size() == 2
                && "120.00".equals(field(list.listData_two, row(list.listData_two, "ClientName", "张三"), "receivables")));

        // The first click opens the search box, the value is typed, and the second click runs the
        // search.
        click(list, "搜索往来单位");
        ((TitleBarView) list.findViewById(R.id.titleBar)).setSercherValue("张");
        click(list, "搜索往来单位");
        waitUntil("only 张三, with the debt", () -> list.listData_two.size() == 1 && row(list.listData_two, "ClientName", "张三") == 0
                && "120.00".equals(field(list.listData_two, 0, "receivables")));

        // Position 0 is right only because the search left a single row.
        list.onItemClick(null, null, 0, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        assertEquals(zhangId, toDetail.getStringExtra("Id"));
        // The list passes its computed debt to the detail as a two-decimal string.
        assertEquals("120.00", toDetail.getStringExtra("TotalAmt"));
        CustomSupplierOrderDetailActivity detail = Robolectric.buildActivity(CustomSupplierOrderDetailActivity.class, toDetail)
                .setup().get();
        waitUntil("the detail", () -> "张三".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));

        // a new customer from the list's add button
        click(list, "新增客户");
        // Built from the intent the add button started; the code and class are filled by the
        // screen itself after opening, so saving waits for both.
        CustomSupplierOrderDetailActivity add = Robolectric.buildActivity(CustomSupplierOrderDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        waitUntil("the code", () -> !((FormEditText) add.findViewById(R.id.code)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.classId)).getSelectValue().isEmpty());
        ((FormEditText) add.findViewById(R.id.name)).setText("王五");
        click(add, "保存");
        waitUntil("the customer saved", add::isFinishing);
        // Exactly one stored customer with the new name shows the save ran once.
        assertEquals(1, backend.server().store().filter("Custom", r -> "王五".equals(r.get("ClientName").getAsString())).size());
    }

    @Test
    public void customerLevelFilter() {
        CustomSupplierOrderListActivity list = customers();
        waitUntil("both customers", () -> list.listData_two.size() == 2);
        View level = list.findViewById(R.id.custom_level);
        // Drains the intents the list started while opening, so the next call returns the level
        // picker's.
        while (shadowOf(list).getNextStartedActivityForResult() != null) {
            // what the list started before (not the level picker)
        }
        level.findViewById(R.id.ll_main).performClick();
        Intent toPick = shadowOf(list).getNextStartedActivityForResult().intent;
        CommonSelectActivity pick = open(CommonSelectActivity.class, new Intent(toPick));
        ListView rows = (ListView) pick.findViewById(R.id.cs_list);
        // The level picker offers five rows.
        assertEquals(5, rows.getAdapter().getCount());
        // Picking the fourth row and handing the picker's result back to the list sets the filter
        // the finish button applies; the wait below shows it keeps only the level "2" customer.
        shadowOf(rows).performItemClick(3);
        shadowOf(list).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ((View) level.getParent()).findViewById(R.id.finish_btn).performClick();
        waitUntil("only the level-2 customer", () -> list.listData_two.size() == 1
                && row(list.listData_two, "ClientName", "李四") == 0);
    }

    @Test
    public void supplierListedWithDebtAndOpened() throws Exception {
        // A supplier with no level and an opening debt of 50, saved only in this test so the
        // customer tests still see two rows.
        String id = save(ContactsActions.ACT_SUPPLIER_SAVE, "宏达批发", "", "50").get("SupplierId").getAsString();
        CustomSupplierListActivity list = open(CustomSupplierListActivity.class,
                new Intent(WiseActions.CustomSupplierList_Action).putExtra("operateParam", "Supplier"));
        // With no purchases the payable equals the opening 50, shown as 50.00.
        waitUntil("the supplier with its debt", () -> list.listData_two.size() == 1
                && "50.00".equals(field(list.listData_two, row(list.listData_two, "SupplierName", "宏达批发"), "payables")));

        list.onItemClick(null, null, 0, 0);
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        assertEquals("50.00", toDetail.getStringExtra("TotalAmt"));
        CustomSupplierDetailActivity detail = open(CustomSupplierDetailActivity.class, toDetail);
        waitUntil("the detail", () -> "宏达批发".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));
        assertEquals("50.00", ((FormEditText) detail.findViewById(R.id.initAmt)).getText());
        // a new purchase from this supplier from the detail's menu
        click(detail, "更多");
        // The "更多" click must come first: it opens the title bar's popup whose items moreItem
        // searches.
        moreItem(detail, "新增进货").performClick();
        Intent toBuy = shadowOf(detail).getNextStartedActivity();
        assertEquals(WiseActions.BuyAdd_Action, toBuy.getAction());
        // The new purchase starts on BuyAdd_Action with this supplier's id passed along.
        assertEquals(id, toBuy.getStringExtra("SupplierId"));
    }

    /** An item of the title bar's "more" menu. */
    private static View moreItem(Activity act, String label) {
        TitleBarView bar = (TitleBarView) act.findViewById(R.id.titleBar);
        ViewGroup items = (ViewGroup) bar.popupWindow.getContentView();
        // Treats each child of the popup's content as a TextView; the first whose text equals
        // label wins, and no match fails the test.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (label.contentEquals(((TextView) items.getChildAt(i)).getText())) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + label);
    }
}
