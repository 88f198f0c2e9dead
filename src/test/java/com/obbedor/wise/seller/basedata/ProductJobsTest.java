/*
 * Runs the product class screen and the shelf screen under Robolectric against a stub backend,
 * then checks what the stub store holds or what the screens show. Each test logs in first, opens
 * screens with the intents the app uses, and seeds records by posting straight to the save
 * actions. Backend replies arrive asynchronously, so results are awaited with waitUntil. Dialogs
 * are reached as the latest shadow dialog, so each dialog step must come right after the click
 * that opened it.
 */
package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.ProductClassActivity;
import com.obbedor.wise.seller.activity.basedata.ShelfProductActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.backend.BaseDataActions;

/** Products: a product class added from the class screen; products put on the shelf; refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

    /**
     * JUnit builds a new test object for each test method, so every test gets its own BackendRule
     * instance.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        // Runs before every test, so the screens and the direct posts below act as a logged-in
        // user; several seeds read the contact id from UserLoginInfo afterwards.
        BaseDataTesting.logIn(backend.server());
    }

    private ProductClassActivity classScreen() {
        // Only ClassType is set here, so no class is passed in as picked; the rename test adds
        // ClassId, ClassName and ActionType to this same intent.
        return open(ProductClassActivity.class, new Intent(WiseActions.ProductClassList_Action)
                .putExtra("ClassType", WiseActions.AddMerchandise_Action));
    }

    private void addClass(ProductClassActivity screen, String name) {
        click(screen, "新增分类");
        // Takes the newest dialog, which is the one the click above opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.className)).setText(name);
        // Presses yes without waiting, so callers must wait for the save or the refusal
        // themselves.
        dialog.findViewById(R.id.btn_yes).performClick();
    }

    private int classes(String name) {
        // Counts store rows whose ClassName matches exactly; 0 means nothing was saved and 2 would
        // mean a duplicate got through.
        return backend.server().store().filter("ProductClass", r -> name.equals(r.get("ClassName").getAsString())).size();
    }

    @Test
    public void addProductClass() {
        addClass(classScreen(), "饮料");
        waitUntil("the class saved", () -> classes("饮料") == 1);
    }

    @Test
    public void emptyAndRepeatedClassNamesAreRefused() {
        ProductClassActivity screen = classScreen();
        addClass(screen, "");
        // An empty name is refused by a dialog whose text mentions 分类名称.
        BaseDataTesting.assertDialogShows("分类名称");
        // Dismissed so that this dialog cannot satisfy the isShowing check in the later wait.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        addClass(screen, "零食");
        // The first save must land before the second add, so the repeat is judged against a stored
        // row.
        waitUntil("the class saved", () -> classes("零食") == 1);
        addClass(screen, "零食");
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && BaseDataActions.MSG_CLASS_NAME_USED.equals(dialogMessage()));
        // The refused repeat leaves exactly the one row.
        assertEquals(1, classes("零食"));
    }

    /** A rename opened from a class's long press and then cancelled leaves the picked class as it was. */
    @Test
    public void cancelledRenameKeepsThePickedClass() {
        ProductClassActivity first = classScreen();
        addClass(first, "饮料");
        waitUntil("the class saved", () -> classes("饮料") == 1);
        addClass(first, "零食");
        waitUntil("the class saved", () -> classes("零食") == 1);
        // Reads back the backend-assigned ClassId of 饮料, the class passed in as picked.
        String picked = backend.server().store().filter("ProductClass", r -> "饮料".equals(r.get("ClassName").getAsString()))
                .get(0).get("ClassId").getAsString();
        ProductClassActivity screen = open(ProductClassActivity.class, new Intent(WiseActions.ProductClassList_Action)
                .putExtra("ClassId", picked).putExtra("ClassName", "饮料").putExtra("ActionType", 2)
                .putExtra("ClassType", WiseActions.AddMerchandise_Action));
        ViewGroup rows = screen.findViewById(R.id.llRoot);
        // The list order is not assumed; the next lines pick whichever of the two rows shows 零食.
        waitUntil("the classes listed", () -> rows.getChildCount() == 2);
        View other = rows.getChildAt(0);
        if (!"零食".contentEquals(((TextView) other.findViewById(R.id.pcv_name)).getText())) {
            other = rows.getChildAt(1);
        }
        // A long press on the other class brings up its rename option; the rename dialog is then
        // cancelled with btn_no.
        other.performLongClick();
        other.findViewById(R.id.rename).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        // Leaving by the toolbar's left button must still return the originally picked id as the
        // result.
        screen.findViewById(R.id.tb_left).performClick();
        assertEquals(picked, shadowOf(screen).getResultIntent().getStringExtra("ClassId"));
    }

    /** The 全部 crumb tapped while a class's sub classes are still loading lists the top level. */
    @Test
    public void crumbTappedWhileASubLevelLoadsShowsTheTopLevel() throws Exception {
        JsonObject top = BaseDataTesting.obj("ClassName", "饮料");
        // An empty ParentClassId marks the seeded class as top level.
        top.addProperty("ParentClassId", "");
        top.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        JsonObject sub = BaseDataTesting.obj("ClassName", "果汁");
        // The sub class is parented on the id that the backend returned for the saved top class.
        sub.addProperty("ParentClassId", BaseDataTesting.post(BaseDataActions.ACT_CLASS_SAVE, top)
                .getAsJsonObject("Data").get("ClassId").getAsString());
        sub.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_CLASS_SAVE, sub);
        ProductClassActivity screen = classScreen();
        ViewGroup rows = screen.findViewById(R.id.llRoot);
        // A one-element array lets the lambda hand back the row it found, since a lambda cannot
        // assign a local variable.
        View[] row = new View[1];
        waitUntil("the class listed", () -> (row[0] = classRow(rows, "饮料")) != null);
        row[0].performClick();
        // the 全部 crumb, tapped before the sub classes have come
        ((ViewGroup) screen.findViewById(R.id.llGuide)).getChildAt(0).performClick();
        // Settles the backend so that the late sub-class reply and the crumb's top-level reply
        // have both been handled before the check.
        BackendRule.settle();
        waitUntil("the list loaded", () -> !screen.isloading);
        // The top level shows 饮料, and 果汁 must not have replaced it.
        assertTrue(classRow(rows, "饮料") != null && classRow(rows, "果汁") == null);
    }

    private static View classRow(ViewGroup rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // contentEquals compares the view's CharSequence by content; the first match wins, and
            // null is returned when no row matches.
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.pcv_name)).getText())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Stores a product the way the product screen's save does. */
    private String product(String name) throws Exception {
        JsonObject p = BaseDataTesting.obj("ProductName", name);
        p.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // Returns the ProductId that the backend assigned.
        return BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, p).getAsJsonObject("Data").get("ProductId").getAsString();
    }

    private ShelfProductActivity shelfScreen() {
        // With IsShelf "1" the screen lists products to put on the shelf; the take-off test opens
        // it with "0" and gets only products already on it.
        return open(ShelfProductActivity.class, new Intent(WiseActions.ShelfProduct_Action).putExtra("IsShelf", "1"));
    }

    @Test
    public void putProductsOnTheShelf() throws Exception {
        product("可乐");
        product("雪碧");
        ShelfProductActivity shelf = shelfScreen();
        waitUntil("both products listed", () -> shelf.listData.size() == 2);
        shelf.findViewById(R.id.btn_select_all).performClick();
        // The shelf button asks for confirmation, and the positive button sends the request.
        shelf.findViewById(R.id.btn_shelf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishing is the sign that the shelf call has completed.
        waitUntil("the products on the shelf", shelf::isFinishing);
        assertEquals(2, backend.server().store().filter("Product", r -> "1".equals(r.get("IsShelf").getAsString())).size());
    }

    /** Two products of one name and a third: each id goes out with its own code and name. */
    @Test
    public void eachProductIsSentWithItsOwnCodeAndName() throws Exception {
        // Two products share a name, so a mismatch between codes and ids cannot hide behind equal
        // names.
        for (String[] p : new String[][] {{"可乐", "KL01"}, {"可乐", "KL02"}, {"雪碧", "XB01"}}) {
            JsonObject product = BaseDataTesting.obj("ProductName", p[0]);
            product.addProperty("ProductCode", p[1]);
            product.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
            BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SAVE, product);
        }
        JsonObject[] sent = new JsonObject[1];
        // Keeps the stub's own handler and wraps it, so the payload is captured and the store is
        // still updated.
        BackendServer.Action shelve = backend.server().action(BaseDataActions.ACT_PRODUCT_SHELF);
        backend.server().on(BaseDataActions.ACT_PRODUCT_SHELF, p -> {
            sent[0] = p.json();
            return shelve.handle(p);
        });
        ShelfProductActivity shelf = shelfScreen();
        waitUntil("the products listed", () -> shelf.listData.size() == 3);
        shelf.findViewById(R.id.btn_select_all).performClick();
        shelf.findViewById(R.id.btn_shelf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the products on the shelf", shelf::isFinishing);
        // Ids, codes and names are sent as comma-joined lists, expected to be parallel, with three
        // entries each.
        String[] ids = sent[0].get("ProductId").getAsString().split(",");
        String[] codes = sent[0].get("ProductCode").getAsString().split(",");
        String[] names = sent[0].get("ProductName").getAsString().split(",");
        assertEquals(3, ids.length);
        assertEquals(3, codes.length);
        assertEquals(3, names.length);
        // Position i of every list must describe the same stored product, for example the id of
        // the KL02 product paired with KL02 and not KL01.
        for (int i = 0; i < ids.length; i++) {
            JsonObject product = backend.server().store().find("Product", ids[i]);
            assertEquals(product.get("ProductCode").getAsString(), codes[i]);
            assertEquals(product.get("ProductName").getAsString(), names[i]);
        }
    }

    @Test
    public void takingOffListsTheProductsOnTheShelf() throws Exception {
        JsonObject shelf = BaseDataTesting.obj("ProductId", product("可乐"));
        product("雪碧");
        shelf.addProperty("IsShelf", "1");
        shelf.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        // Puts 可乐 on the shelf by a direct post, leaving 雪碧 off.
        BaseDataTesting.post(BaseDataActions.ACT_PRODUCT_SHELF, shelf);
        ShelfProductActivity off = open(ShelfProductActivity.class, new Intent(WiseActions.ShelfProduct_Action).putExtra("IsShelf", "0"));
        waitUntil("the product on the shelf listed", () -> off.listData.size() == 1);
        assertEquals("可乐", off.listData.get(0).get("ProductName"));
    }

    @Test
    public void nothingSelectedSendsNothing() throws Exception {
        product("可乐");
        ShelfProductActivity shelf = shelfScreen();
        waitUntil("the product listed", () -> shelf.listData.size() == 1);
        // Presses shelf with nothing selected.
        shelf.findViewById(R.id.btn_shelf).performClick();
        // The screen stays open, so no shelf call has completed.
        assertFalse(shelf.isFinishing());
        // The has check skips rows that never got an IsShelf field, such as products only saved.
        assertEquals(0, backend.server().store().filter("Product", r -> r.has("IsShelf") && "1".equals(r.get("IsShelf").getAsString())).size());
    }
}
