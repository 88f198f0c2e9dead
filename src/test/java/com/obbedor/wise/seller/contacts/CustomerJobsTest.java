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

import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        ContactsTesting.logIn(backend.server());
    }

    private List<JsonObject> customers() {
        return backend.server().store().filter("Custom", r -> true);
    }

    /** The add screen, once the next code and the default class have arrived. */
    private CustomSupplierDetailActivity addScreen() {
        CustomSupplierDetailActivity add = open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("is_custom", true));
        waitUntil("code and class", () -> !((FormEditText) add.findViewById(R.id.code)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.classId)).getSelectValue().isEmpty());
        return add;
    }

    private void addCustomer(String name) {
        CustomSupplierDetailActivity add = addScreen();
        ((FormEditText) add.findViewById(R.id.name)).setText(name);
        ((FormEditText) add.findViewById(R.id.Tel)).setText("13800000000");
        click(add, "保存");
        waitUntil("the customer saved", add::isFinishing);
    }

    @Test
    public void addPickViewStopAndDeleteCustomer() {
        addCustomer("张三");
        JsonObject saved = only(customers());
        assertEquals("张三", str(saved, "ClientName"));
        assertEquals(ContactsActions.DEFAULT_CLASS_NAME, str(saved, "ClassName"));
        String id = str(saved, "ClientId");

        // a bill's customer selector lists it and hands it back
        ContactsSelectListActivity select = open(ContactsSelectListActivity.class,
                new Intent(WiseActions.ContactsSelect_Action).putExtra("ActionType", true));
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
        String card = shadowOf(detail).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(card, card.contains("张三") && card.contains("13800000000"));
        click(detail, "编辑信息");
        detail.findViewById(R.id.isStop_img).performClick();
        click(detail, "保存");
        waitUntil("the customer stopped", () -> "1".equals(str(only(customers()), "IsStop")));

        // delete from the edit screen
        waitUntil("back to the detail", () -> ContactsTesting.byLabel(detail.getWindow().getDecorView(), "编辑信息") != null);
        click(detail, "编辑信息");
        detail.findViewById(R.id.delete_contacts).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the customer removed", () -> customers().isEmpty());
    }

    @Test
    public void emptyNameIsRefused() {
        CustomSupplierDetailActivity add = addScreen();
        click(add, "保存");
        assertTrue(dialogMessage().contains("名称"));
        assertTrue(customers().isEmpty());
    }

    @Test
    public void repeatedNameIsRefusedByTheServer() {
        addCustomer("李四");
        CustomSupplierDetailActivity second = addScreen();
        ((FormEditText) second.findViewById(R.id.name)).setText("李四");
        click(second, "保存");
        assertEquals(ContactsActions.MSG_CUSTOM_NAME_USED, dialogMessage());
        assertEquals(1, customers().size());
    }
}
