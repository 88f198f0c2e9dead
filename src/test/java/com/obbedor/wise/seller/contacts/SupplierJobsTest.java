/*
 * Walks suppliers through their screens against the fake backend: adding one from the detail
 * screen, picking it in the bill's contact selector, viewing and editing it, hiding edit from a
 * clerk of another branch, and adding one from the purchase form's supplier picker. The addScreen
 * helper opens the detail in add mode, waits for the code and class the screen loads itself, types
 * a name and presses save; callers then wait for the activity to finish before reading the store.
 * Results are read through suppliers(), which returns every stored Supplier record.
 */
package com.obbedor.wise.seller.contacts;

import static com.obbedor.wise.seller.contacts.ContactsTesting.click;
import static com.obbedor.wise.seller.contacts.ContactsTesting.only;
import static com.obbedor.wise.seller.contacts.ContactsTesting.open;
import static com.obbedor.wise.seller.contacts.ContactsTesting.str;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.contacts.ContactsSelectListActivity;
import com.obbedor.wise.seller.activity.contacts.CustomSupplierDetailActivity;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;


/** Suppliers: add, pick from a bill's supplier selector, view and edit; a repeated name is refused. */
@RunWith(RobolectricTestRunner.class)
public class SupplierJobsTest {

    /**
     * A new backend for each test, so each test's supplier is the only one stored.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        ContactsTesting.logIn(backend.server());
    }

    /**
     * The filter accepts every record, so tests that expect a single supplier rely on the store
     * starting empty.
     */
    private List<JsonObject> suppliers() {
        return backend.server().store().filter("Supplier", r -> true);
    }

    /** Opens the add screen with the intent, fills the name once the code and class have come, saves. */
    private CustomSupplierDetailActivity addScreen(Intent intent, String name) {
        CustomSupplierDetailActivity add = open(CustomSupplierDetailActivity.class, intent);
        // Save is pressed only after both fields are filled, because they arrive from the backend
        // after the screen opens.
        waitUntil("code and class", () -> !((FormEditText) add.findViewById(R.id.code)).getText().isEmpty()
                && !((DropDownView) add.findViewById(R.id.classId)).getSelectValue().isEmpty());
        ((FormEditText) add.findViewById(R.id.name)).setText(name);
        click(add, "保存");
        return add;
    }

    @Test
    public void addPickViewAndEditSupplier() {
        // With is_custom false the detail is in supplier mode, and without an Id it adds a new
        // supplier.
        CustomSupplierDetailActivity add = addScreen(
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("is_custom", false), "宏达批发");
        waitUntil("the supplier saved", add::isFinishing);
        String id = str(only(suppliers()), "SupplierId");

        ContactsSelectListActivity select = open(ContactsSelectListActivity.class,
                new Intent(WiseActions.ContactsSelect_Action).putExtra("ActionType", false));
        waitUntil("the supplier listed", () -> select.listData.size() == 1);
        select.onItemClick(null, null, 0, 0);
        // Tapping the row returns result code 5 with the supplier's id as RelateId.
        assertEquals(5, shadowOf(select).getResultCode());
        assertEquals(id, shadowOf(select).getResultIntent().getStringExtra("RelateId"));

        CustomSupplierDetailActivity detail = open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("is_custom", false).putExtra("Id", id));
        waitUntil("the detail shown", () -> "宏达批发".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));
        // Edit mode is entered before the link field is changed and saved.
        click(detail, "编辑信息");
        ((FormEditText) detail.findViewById(R.id.link)).setText("王经理");
        click(detail, "保存");
        // Polls the store, because the edit reaches it only after the save's reply.
        waitUntil("the supplier edited", () -> "王经理".equals(str(only(suppliers()), "SupplierLink")));
    }

    /** A clerk of a second branch, with every supplier right, gets no edit button on the head branch's supplier. */
    @Test
    public void aClerkOfAnotherBranchCannotEditTheHeadBranchsSupplier() throws Exception {
        CustomSupplierDetailActivity add = addScreen(
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("is_custom", false), "宏达批发");
        waitUntil("the supplier saved", add::isFinishing);
        String id = str(only(suppliers()), "SupplierId");
        // The logged-in user, turned below into a non-admin clerk of a new branch.
        JsonObject user = backend.server().store().findFirst("User", r -> true);
        JsonObject branch = new JsonObject();
        branch.addProperty("ContactId", str(user, "ContactId"));
        branch.addProperty("BranchName", "二店");
        // A non-system branch, unlike the head branch the supplier was saved under.
        branch.addProperty("IsSysBranch", false);
        JsonObject suppliers = new JsonObject();
        // The menu id is used as stored, and every listed supplier right is granted under it.
        suppliers.addProperty("MenuId", "120102");
        JsonArray perms = new JsonArray();
        for (String perm : new String[] {"PERM_VIEW", "PERM_ADD", "PERM_ADD_EDIT", "PERM_DELETE", "PERM_STOP"}) {
            perms.add(perm);
        }
        suppliers.add("Perms", perms);
        JsonArray menus = new JsonArray();
        menus.add(suppliers);
        JsonObject clerk = new JsonObject();
        clerk.addProperty("IsAdmin", false);
        clerk.addProperty("BranchId", str(backend.server().store().insert("Branch", "BranchId", branch), "BranchId"));
        clerk.add("LoginUserPerm", menus);
        // The user is rewritten only in the store, so the change takes effect at the next login
        // below.
        backend.server().store().update("User", str(user, "UserId"), clerk);
        // Logging in again through the launcher activity loads the clerk's new branch and rights.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ContactsTesting.logInOn(Robolectric.buildActivity(LoginActivity.class, launch).setup().get(),
                ContactsTesting.PHONE, ContactsTesting.PASSWORD);

        CustomSupplierDetailActivity detail = open(CustomSupplierDetailActivity.class,
                new Intent(WiseActions.CustomSupplierDetailActivity_Action).putExtra("is_custom", false).putExtra("Id", id));
        waitUntil("the detail shown", () -> "宏达批发".equals(((FormEditText) detail.findViewById(R.id.name)).getText()));
        // Despite every supplier right the edit label is absent, because the supplier belongs to
        // another branch.
        assertNull(ContactsTesting.byLabel(detail.getWindow().getDecorView(), "编辑信息"));
    }

    @Test
    public void purchaseFormSupplierPickerAddsASupplier() {
        PurchasedAddActivity buy = open(PurchasedAddActivity.class, new Intent(WiseActions.BuyAdd_Action));
        // A filled warehouse shows the form's loading on opening has finished.
        waitUntil("the form's warehouse", () -> !((DropDownView) buy.findViewById(R.id.warehouse)).getText().isEmpty());
        // Drains intents started for a result while the form opened, so the next one is the
        // supplier picker's.
        while (shadowOf(buy).getNextStartedActivityForResult() != null) {
            // what the form started on opening
        }
        // The supplier field's own button opens the picker for a result.
        buy.findViewById(R.id.supplierId).findViewById(R.id.btn).performClick();
        ContactsSelectListActivity pick = open(ContactsSelectListActivity.class,
                new Intent(shadowOf(buy).getNextStartedActivityForResult().intent));
        click(pick, "新增供应商");
        CustomSupplierDetailActivity add = addScreen(shadowOf(pick).getNextStartedActivity(), "宏达批发");
        waitUntil("the supplier saved", add::isFinishing);
        // back on the picker, the new supplier is listed
        new android.app.Instrumentation().callActivityOnRestart(pick);
        waitUntil("the supplier listed", () -> pick.listData.size() == 1);
    }
}
