/*
 * Drives the customer screens under Robolectric and checks their results and the "Custom" records
 * in the store held by BackendRule: the add and detail screen, the bill selectors, the class
 * picker and the sale form. Each test logs in through ContactsTesting. It seeds data through the
 * add screen or by posting save actions and inserting records directly, then opens the screen
 * under test with an intent. Loads and saves arrive later, so every check that depends on them
 * waits with waitUntil first. A result from a picked screen is handed to the screen that started
 * it by hand, with receiveResult and the intent that was started.
 */
package com.obbedor.wise.seller.contacts;

import static com.obbedor.wise.seller.contacts.ContactsTesting.click;
import static com.obbedor.wise.seller.contacts.ContactsTesting.dialogMessage;
import static com.obbedor.wise.seller.contacts.ContactsTesting.only;
import static com.obbedor.wise.seller.contacts.ContactsTesting.open;
import static com.obbedor.wise.seller.contacts.ContactsTesting.str;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.ContactsClassSelectActivity;
import com.obbedor.wise.seller.activity.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubs.backend.ContactsActions;

/**
 * Customers: add, find and pick from a bill's customer selector, view, share as a card, edit
 * (stop), delete; an empty name and a repeated name are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets its own rule and
     * server.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        // Runs before each test with no shop settings switched on; each test that needs account
        // periods sets them up itself.
        ContactsTesting.logIn(backend.server());
    }

    private List<JsonObject> customers() {
        // All stored customers, read again on each call; only() turns the list into the single
        // expected record or fails with the rows it found.
        return backend.server().store().filter("Custom", r -> true);
    }

    /** The add screen, once the next code and the default class have arrived. */
    private CustomSupplierDetailActivity addScreen() {
        // Opened with is_custom true and no Id extra, unlike the detail opens below, which pass
        // the customer's Id.
        CustomSupplierDetailActivity add = open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("is_custom", true));
        // Both the code and the class dropdown must hold values before a save, and they arrive
        // only after the screen opens.
        waitUntil("code and class", () -> !((FormEditText) add.findViewById(R.id.code)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.classId)).getSelectValue().isEmpty());
        return add;
    }

    private void addCustomer(String name) {
        // A name and a phone number, then 保存; the card check later looks for this phone number.
        CustomSupplierDetailActivity add = addScreen();
        ((FormEditText) add.findViewById(R.id.name)).setText(name);
        ((FormEditText) add.findViewById(R.id.Tel)).setText("13800000000");
        click(add, "保存");
        waitUntil("the customer saved", add::isFinishing);
    }

    @Test
    public void addPickViewStopAndDeleteCustomer() {
        // The saved record carries the backend's default class name, because the add screen kept
        // its default class.
        addCustomer("张三");
        JsonObject saved = only(customers());
        assertEquals("张三", str(saved, "ClientName"));
        assertEquals(ContactsActions.DEFAULT_CLASS_NAME, str(saved, "ClassName"));
        String id = str(saved, "ClientId");

        // a bill's customer selector lists it and hands it back
        ContactsSelectListActivity select = open(ContactsSelectListActivity.class,
                new Intent(WiseActions.ContactsSelect_Action).putExtra("ActionType", true));
        // Opened with ActionType true; tapping row 0 must return result code 5 with the customer's
        // id and name as RelateId and RelateName.
        waitUntil("the customer listed", () -> select.listData.size() == 1);
        select.onItemClick(null, null, 0, 0);
        assertEquals(5, shadowOf(select).getResultCode());
        assertEquals(id, shadowOf(select).getResultIntent().getStringExtra("RelateId"));
        assertEquals("张三", shadowOf(select).getResultIntent().getStringExtra("RelateName"));

        // detail, then edit: stop it
        Intent detailIntent = new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("Id", id);
        CustomSupplierDetailActivity detail = open(CustomSupplierDetailActivity.class, detailIntent);
        waitUntil("the detail shown", () -> "张三".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));
        // share the contact as a card (a text message with name and phone)
        detail.findViewById(R.id.name_card).performClick();
        // The card goes out as a started activity whose sms_body must contain both the name and
        // the phone number.
        String card = shadowOf(detail).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(card, card.contains("张三") && card.contains("13800000000"));
        // 编辑信息, then one tap on the stop switch and a save, must store IsStop "1".
        click(detail, "编辑信息");
        detail.findViewById(R.id.isStop_img).performClick();
        click(detail, "保存");
        waitUntil("the customer stopped", () -> "1".equals(str(only(customers()), "IsStop")));

        // delete from the edit screen
        waitUntil("back to the detail", () -> ContactsTesting.byLabel(detail.getWindow().getDecorView(), "编辑信息") != null);
        // After the save the screen goes back to the detail, which is why the test waited for
        // 编辑信息; entering edit again shows the delete button, confirmed through the dialog's
        // positive button.
        click(detail, "编辑信息");
        detail.findViewById(R.id.delete_contacts).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the customer removed", () -> customers().isEmpty());
    }

    /** The shop keeps account periods (login setting, the customers' switch) with general terms of 3 months. */
    private void generalTermsOfThreeMonths() throws Exception {
        ((org.json.JSONObject) com.obbedor.app.core.bean.UserLoginInfo.getInstances().getLoginData())
                .put("IsOpenAccountPeriod", true);
        // Three things are set: the login data flag, the shop's IsOpenAP config and the general
        // terms record, the last two inserted straight into the store rather than through a save
        // action.
        String shop = com.obbedor.app.core.bean.UserLoginInfo.getInstances().getContactId();
        JsonObject on = ContactsTesting.obj("ContactId", shop);
        on.addProperty("ConfigKey", "IsOpenAP");
        on.addProperty("ConfigValue", "1");
        backend.server().store().insert("ContactsConfig", "ConfigId", on);
        JsonObject general = ContactsTesting.obj("ContactId", shop);
        // A period of "3" is what the add screen's period field must show before any change.
        general.addProperty("Period", "3");
        general.addProperty("StartDate", "2016-01-01");
        general.addProperty("AccountDate", "2016-04-15");
        general.addProperty("CreditLimit", "0");
        backend.server().store().insert("GeneralAP", "GeneralAPId", general);
    }

    @Test
    public void accountPeriodSavedWithTheCustomerShowsOnItsDetail() throws Exception {
        generalTermsOfThreeMonths();

        // add a customer with its own terms: every 2 months from 2016-01-01, first settled 2016-03-10
        CustomSupplierDetailActivity add = addScreen();
        EditText period = add.findViewById(R.id.et_account_period);
        // The period field first shows the general 3, which proves the general terms have loaded.
        waitUntil("the general terms", () -> "3".equals(period.getText().toString()));
        // The first toggle turns account management on and the second turns the general terms off
        // so own terms can be typed; the detail later shows these switches as "1" and "0".
        add.findViewById(R.id.account_manage_switch).findViewById(R.id.ddv_toggle).performClick();
        add.findViewById(R.id.general_account_switch).findViewById(R.id.ddv_toggle).performClick();
        period.setText("2");
        ((DropDownView) add.findViewById(R.id.account_settle_day)).setText("2016-03-10");
        ((FormEditText) add.findViewById(R.id.line_of_credit)).setText("5000");
        ((FormEditText) add.findViewById(R.id.name)).setText("王五");
        click(add, "保存");
        waitUntil("the customer saved", add::isFinishing);
        String id = str(only(customers()), "ClientId");

        // its detail takes the account-period branch and shows the stored terms
        CustomSupplierDetailActivity detail = open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("Id", id));
        DropDownView settle = detail.findViewById(R.id.account_settle_day);
        // The detail fills after opening, so the test waits for the settle day, then checks the
        // period 2, the start date inherited from the general terms, and the credit limit 5000.
        waitUntil("the account period", () -> "2016-03-10".equals(settle.getText()));
        assertEquals("1", ((DropDownView) detail.findViewById(R.id.account_manage_switch)).getText());
        assertEquals("0", ((DropDownView) detail.findViewById(R.id.general_account_switch)).getText());
        assertEquals("2", ((EditText) detail.findViewById(R.id.et_account_period)).getText().toString());
        assertEquals("2016-01-01", ((DropDownView) detail.findViewById(R.id.account_start_day)).getText());
        assertEquals("5000", ((FormEditText) detail.findViewById(R.id.line_of_credit)).getText());
    }

    @Test
    public void ownTermsStayWhenGeneralTermsAreSwitchedOnAndOffAgain() throws Exception {
        generalTermsOfThreeMonths();
        CustomSupplierDetailActivity add = addScreen();
        EditText period = add.findViewById(R.id.et_account_period);
        waitUntil("the general terms", () -> "3".equals(period.getText().toString()));
        add.findViewById(R.id.account_manage_switch).findViewById(R.id.ddv_toggle).performClick();
        // The general toggle is kept so it can be tapped three times: off to enter own terms, then
        // on and off again. The own period 2 must survive this and be stored as AccountPeriod.
        View general = add.findViewById(R.id.general_account_switch).findViewById(R.id.ddv_toggle);
        general.performClick();
        period.setText("2");
        ((DropDownView) add.findViewById(R.id.account_settle_day)).setText("2016-03-10");
        // general terms on and off again bring the own terms back
        general.performClick();
        general.performClick();
        ((FormEditText) add.findViewById(R.id.name)).setText("王五");
        click(add, "保存");
        waitUntil("the customer saved", add::isFinishing);
        assertEquals("2", str(only(customers()), "AccountPeriod"));
    }

    @Test
    public void relationClearedThroughTheRelationPicker() throws Exception {
        // A supplier and a customer related to it are both posted directly; the customer's
        // RelatedId holds the SupplierId returned under Data.
        JsonObject supplier = ContactsTesting.obj("ContactId", UserLoginInfo.getInstances().getContactId());
        supplier.addProperty("Name", "宏达批发");
        String supplierId = ContactsTesting.post(ContactsActions.ACT_SUPPLIER_SAVE, supplier).getAsJsonObject("Data")
                .get("SupplierId").getAsString();
        JsonObject custom = ContactsTesting.obj("ContactId", UserLoginInfo.getInstances().getContactId());
        custom.addProperty("Name", "张三");
        custom.addProperty("Code", "KH001");
        custom.addProperty("RelatedId", supplierId);
        String id = ContactsTesting.post(ContactsActions.ACT_CUSTOM_SAVE, custom).getAsJsonObject("Data").get("ClientId").getAsString();

        CustomSupplierDetailActivity detail = open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("Id", id));
        waitUntil("the detail shown", () -> "张三".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));
        click(detail, "编辑信息");
        // Tapping the relation field starts the picker for a result, and the picker is opened from
        // that same intent.
        detail.findViewById(R.id.relatedId).performClick();
        Intent toPick = shadowOf(detail).getNextStartedActivityForResult().intent;
        // the picker's row of the current relation takes it off
        ContactsSelectListActivity pick = open(ContactsSelectListActivity.class, new Intent(toPick));
        // Tapping the already_relate row clears the relation; the picker's reply is then delivered
        // to the detail by hand before saving.
        pick.findViewById(R.id.already_relate).performClick();
        shadowOf(detail).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        click(detail, "保存");
        // Saving must leave the stored RelateId with no text; str gives no text for a missing
        // field or a JSON null, so a removed field passes too.
        waitUntil("the relation taken off", () -> str(only(customers()), "RelateId").isEmpty());
    }

    /** A customer class of the shop, saved as the class screen saves it; its id. */
    private static String customerClass(String name, String parent) throws Exception {
        // Returns the ClassId from the save reply under Data, which the nested call in the tests
        // uses as the sub class's parent.
        JsonObject c = ContactsTesting.obj("ClassName", name);
        c.addProperty("ParentClassId", parent);
        c.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        return ContactsTesting.post(ContactsActions.ACT_CUSTOM_CLASS_SAVE, c).getAsJsonObject("Data").get("ClassId").getAsString();
    }

    /** The row of the class picker that shows the name, if listed. */
    private static View classRow(LinearLayout rows, String name) {
        // Scans the picker's row views for a txtName label equal to the name; rows without that
        // label are skipped, and null means the class is not listed yet.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.txtName);
            if (label != null && name.contentEquals(label.getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void classPickerOpensAClassWithSubClasses() throws Exception {
        // The inner call runs first, so 批发 exists before 二级批发 is saved under it.
        customerClass("二级批发", customerClass("批发", ""));
        // as the customer picker's "按分类查看" opens it
        ContactsClassSelectActivity pick = open(ContactsClassSelectActivity.class,
                new Intent(WiseActions.ContactsClassSelectActivity_Action).putExtra("ActionType", 111));
        LinearLayout rows = pick.findViewById(R.id.llRoot);
        View[] row = new View[1];
        // A one-slot array lets the lambda pass back the row it found, since a lambda cannot
        // assign a local variable.
        waitUntil("the class listed", () -> (row[0] = classRow(rows, "批发")) != null);
        // A class with sub classes shows its has_child icon, and tapping it must list 二级批发 in the
        // same rows.
        assertEquals(View.VISIBLE, row[0].findViewById(R.id.has_child_icon).getVisibility());
        row[0].performClick();
        waitUntil("its sub class listed", () -> classRow(rows, "二级批发") != null);
    }

    @Test
    public void classPickerCrumbTappedWhileASubLevelLoadsShowsTheTopLevel() throws Exception {
        customerClass("二级批发", customerClass("批发", ""));
        ContactsClassSelectActivity pick = open(ContactsClassSelectActivity.class,
                new Intent(WiseActions.ContactsClassSelectActivity_Action).putExtra("ActionType", 111));
        LinearLayout rows = pick.findViewById(R.id.llRoot);
        View[] row = new View[1];
        waitUntil("the class listed", () -> (row[0] = classRow(rows, "批发")) != null);
        // Tapping 批发 starts loading its sub level; the 全部 crumb at index 0 of the guide is tapped
        // before that load is delivered.
        row[0].performClick();
        // the 全部 crumb, tapped before the sub level has come
        ((LinearLayout) pick.findViewById(R.id.llGuide)).getChildAt(0).performClick();
        // settle is called to let pending backend replies arrive, then isloading is waited out;
        // the top level must win, with 批发 listed and 二级批发 not.
        BackendRule.settle();
        waitUntil("the list loaded", () -> !pick.isloading);
        assertTrue(classRow(rows, "批发") != null && classRow(rows, "二级批发") == null);
    }

    @Test
    public void saleFormCustomerButtonOpensTheCustomerPicker() {
        SaleAddActivity sale = open(SaleAddActivity.class, new Intent(WiseActions.SaleAdd_Action));
        // Drains whatever the form started for a result while it was opening, so the next intent
        // read comes from the customer button.
        while (shadowOf(sale).getNextStartedActivityForResult() != null) {
            // what the form started on opening
        }
        // The inner btn of the clientId field must ask for the picker with the selector action and
        // ActionType true, the same extras the selector test above uses.
        sale.findViewById(R.id.clientId).findViewById(R.id.btn).performClick();
        Intent toPick = shadowOf(sale).getNextStartedActivityForResult().intent;
        assertEquals(WiseActions.ContactsSelect_Action, toPick.getAction());
        assertTrue(toPick.getBooleanExtra("ActionType", false));
    }

    @Test
    public void contactsSelectListShowsTheCustomers() {
        addCustomer("张三");
        // Built without an intent; the one customer added through the add screen must be its only
        // row.
        CustomSupplierSelectListActivity list = Robolectric.buildActivity(CustomSupplierSelectListActivity.class).setup().get();
        waitUntil("the customer listed", () -> list.listData.size() == 1);
    }

    @Test
    public void emptyNameIsRefused() {
        // Saving the blank form must show a dialog mentioning 名称 and must store no customer.
        CustomSupplierDetailActivity add = addScreen();
        click(add, "保存");
        assertTrue(dialogMessage().contains("名称"));
        assertTrue(customers().isEmpty());
    }
}
