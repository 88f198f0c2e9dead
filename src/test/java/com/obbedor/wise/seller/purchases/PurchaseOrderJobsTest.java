/*
 * Drives the purchase-order screens under Robolectric against the in-memory backend that
 * BackendRule serves, then checks the stored BuyOrder and Buy records. Setup seeds two suppliers,
 * one default account and one product costing 8.00. addScreen gives a filled add screen for each
 * test. The main path runs in order: save on the add screen, find the order in the list, open its
 * detail and product row, audit it, then turn it into a purchase whose save marks the order
 * turned. The other tests cover adding scanned products to a turned purchase and refusals when the
 * supplier is empty.
 */
package com.obbedor.wise.seller.purchases;

import static com.obbedor.wise.seller.purchases.PurchasesTesting.click;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.clickRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.dialogMessage;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.insert;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.lastRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.next;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.only;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.open;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.pickProduct;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.productRow;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.str;
import static com.obbedor.wise.seller.purchases.PurchasesTesting.waitSaved;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedAddActivity;
import com.obbedor.wise.seller.activity.goods.buy.order.MerchandisePurchasedOrderSelectList;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderAdd;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderDetail;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderList;
import com.obbedor.wise.seller.buymodule.buyorder.PurchasedOrderDetailProductActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.screens.ScanActivity;


/** Purchase orders: pick a product, save; list, detail and its product; audit and turn into a purchase; refusals. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseOrderJobsTest {

    /**
     * Screens are launched by these intent action strings, not by component, so the manifest's
     * intent filters are exercised.
     */
    private static final String ADD = "com.obbedor.wise.seller.order.action.PurchasedOrderAdd";
    private static final String LIST = "com.obbedor.wise.seller.order.action.PurchasedOrderList";

    /**
     * JUnit 4 makes a new instance of the test class for each test, so each test gets its own
     * BackendRule and store.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Kept from setup so addScreen's no-supplier path can build a row from it without the product
     * screen.
     */
    private JsonObject product;

    @Before
    public void logIn() throws Exception {
        PurchasesTesting.logIn(backend.server());
        insert(backend.server().store(), "Supplier", "SupplierId", "SupplierName", "甲供应商", "IsStop", "0");
        insert(backend.server().store(), "Supplier", "SupplierId", "SupplierName", "停用供应商", "IsStop", "1");
        // The only account, flagged as default with an empty BranchId; the turned purchase screen
        // is waited on until its account drop-down holds a selection.
        insert(backend.server().store(), "Account", "AccountId", "AccountName", "现金", "TotalAmt", "100.00",
                "IsStop", "0", "DefaultOption", "1", "BranchId", "");
        // Code P1 is what the scan test types into the scanner, and cost 8.00 is the price the
        // order tests expect on each line.
        product = insert(backend.server().store(), "Product", "ProductId", "ProductName", "茶杯", "ProductCode", "P1",
                "ProductUnit", "", "ProductUnitName", "个", "ProductCostPrice", "8.00", "ProductState", "1");
    }

    private List<JsonObject> orders() {
        // The filter accepts every row, so this returns all stored orders; tests use its size to
        // see whether a save happened.
        return backend.server().store().filter("BuyOrder", r -> true);
    }

    /**
     * The add screen once its bill number has arrived, with the supplier typed and the product picked
     * in a count of 1 + plus (plus 0: the product screen refused for want of a supplier, one row of
     * 1 x 8.00 added as it hands rows back).
     */
    private PurchasedOrderAdd addScreen(String supplier, int plus) {
        // The add screen is opened by action; the controller is kept so its lifecycle can be
        // cycled once rows are in.
        ActivityController<PurchasedOrderAdd> c = open(PurchasedOrderAdd.class, new Intent(ADD));
        PurchasedOrderAdd add = c.get();
        // The bill number arrives after the screen is created, so the supplier is typed only once
        // that answer is in and cannot overwrite it.
        waitUntil("the bill number", () -> !((FormEditText) add.findViewById(R.id.BillNo)).getText().isEmpty());
        ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).setText(supplier);
        // With plus 2, the product screen adds 2 to the first count of 1, so the order line holds
        // 3 cups.
        if (plus > 0) {
            pickProduct(add, MerchandisePurchasedOrderSelectList.class, plus);
        } else {
            // no product screen without a supplier
            add.findViewById(R.id.add_product).performClick();
            // Without a supplier, the product screen must not open; a null next activity proves
            // that nothing was started.
            assertNull(shadowOf(add).getNextStartedActivity());
            // Fills the screen's rows the way the product screen would: one row, count 1, price
            // 8.00.
            PurchasedOrderAdd.addProductInforToListData(productRow(product, "1", "8.00"));
        }
        // Pausing through resuming lets the screen pick up rows added while it was not in front,
        // as on a return from the product screen.
        c.pause().stop().restart().start().resume();
        return add;
    }

    @Test
    public void addListAuditAndTurnAnOrder() {
        PurchasedOrderAdd add = addScreen("甲供应商", 2);
        click(add, "保存");
        waitSaved("the order saved", () -> orders().size() == 1);
        JsonObject o = only(orders());
        assertEquals("甲供应商", str(o, "SupplierName"));
        // 3 cups at 8.00 give 24.00: a count of 1 plus 2 from addScreen.
        assertEquals("24.00", str(o, "BuyAmt"));
        assertEquals("3", str(o.getAsJsonArray("BuyDetails").get(0).getAsJsonObject(), "BuyCount"));
        assertEquals("8.00", str(o.getAsJsonArray("BuyDetails").get(0).getAsJsonObject(), "BuyPrice"));

        PurchasedOrderList list = open(PurchasedOrderList.class, new Intent(LIST)).get();
        // The list loads in the background; the order counts as listed once any row's BuyId
        // matches the stored one.
        waitUntil("the order listed", () -> list.listData.stream().anyMatch(r -> str(o, "BuyId").equals(r.get("BuyId"))));

        list.onItemClick(null, null, lastRow(list), 0);
        PurchasedOrderDetail detail = next(list, PurchasedOrderDetail.class);
        // The detail is filled once its bill-number field equals the stored BuyNo, so the supplier
        // is read only after that.
        waitUntil("the detail shown", () -> str(o, "BuyNo").equals(((FormEditText) detail.findViewById(R.id.buyNo)).getText()));
        assertEquals("甲供应商", ((FormEditText) detail.findViewById(R.id.supplier)).getText());
        clickRow(detail, 0);
        PurchasedOrderDetailProductActivity row = next(detail, PurchasedOrderDetailProductActivity.class);
        // The product screen reports the count of 3 that was saved on the order line.
        waitUntil("the product's count", () -> "3".equals(((TextView) row.findViewById(R.id.count)).getText().toString()));

        // audit it, then turn it into a purchase paid from the account
        click(detail, "审核");
        // Auditing is confirmed in the store (AuditState 1) before the button label changes to the
        // turn label.
        waitUntil("the order audited", () -> "1".equals(str(only(orders()), "AuditState")));
        waitUntil("the turn button", () -> "转进货".equals(((TextView) detail.findViewById(R.id.turn_buy)).getText().toString()));
        click(detail, "转进货");
        // The intent the detail started is reused to open the purchase screen, so the purchase
        // receives the order's data.
        Intent turn = shadowOf(detail).getNextStartedActivity();
        PurchasedAddActivity buy = open(PurchasedAddActivity.class, turn).get();
        // The screen is ready once the order's one row, a selected account and a bill number have
        // all arrived.
        waitUntil("the order's rows", () -> PurchasedAddActivity.listData.size() == 1
                && !((DropDownView) buy.findViewById(R.id.account)).getSelectValue().isEmpty()
                && !((FormEditText) buy.findViewById(R.id.BillNo)).getText().toString().isEmpty());
        ((FormEditText) buy.findViewById(R.id.realPayAmt)).setText("24.00");
        click(buy, "保存");
        // the order is marked turned (BillState 2) once the purchase is stored
        waitSaved("the purchase saved", () -> backend.server().store().filter("Buy", r -> true).size() == 1
                && "2".equals(str(only(orders()), "BillState")));
        // The purchase points back to its order through OrderBuyId.
        assertEquals(str(o, "BuyId"), str(only(backend.server().store().filter("Buy", r -> true)), "OrderBuyId"));
    }

    @Test
    public void theOrdersProductScannedTwiceIntoTheTurnedPurchaseIsAdded() {
        // A plus of 1 stores an order line of 2 cups at 8.00.
        click(addScreen("甲供应商", 1), "保存");
        waitSaved("the order saved", () -> orders().size() == 1);
        // The detail is opened straight by action with the order's BuyId and a WriteBack of "0",
        // not from the list.
        PurchasedOrderDetail detail = open(PurchasedOrderDetail.class, new Intent("com.obbedor.wise.seller.order.action.buyOrderDetailActivity")
                .putExtra("BuyId", str(only(orders()), "BuyId")).putExtra("WriteBack", "0")).get();
        TextView turn = detail.findViewById(R.id.turn_buy);
        // Before the audit, the same button shows the audit label; it switches to the turn label
        // only after auditing.
        waitUntil("the audit button", () -> "审核".equals(turn.getText().toString()));
        click(detail, "审核");
        waitUntil("the turn button", () -> "转进货".equals(turn.getText().toString()));
        click(detail, "转进货");
        PurchasedAddActivity buy = open(PurchasedAddActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        waitUntil("the order's line of 2", () -> PurchasedAddActivity.listData.size() == 1
                && !((DropDownView) buy.findViewById(R.id.warehouse)).getText().isEmpty());
        // the scan button, twice: the order's product by its code, one more each time at the order's price
        for (int i = 0; i < 2; i++) {
            // The scan button starts the scanner for a result; the request intent is needed later
            // to deliver that result back.
            buy.findViewById(R.id.ll_code_btn).performClick();
            ShadowActivity.IntentForResult scan = shadowOf(buy).getNextStartedActivityForResult();
            ScanActivity scanner = open(ScanActivity.class, new Intent(scan.intent)).get();
            // The scanner's first content child holds the code field at index 1 and the confirm
            // button at index 2.
            ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) root.getChildAt(1)).setText("P1");
            root.getChildAt(2).performClick();
            // The scanner closes itself once it has found the product for the code.
            waitUntil("the code's product", scanner::isFinishing);
            // Hands the scanner's result code and intent back to the purchase screen, as the
            // system would on return.
            shadowOf(buy).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            // Each scanned product opens a dialog; price 8.00 is typed and the dialog confirmed.
            Dialog scanned = ShadowDialog.getLatestDialog();
            ((EditText) scanned.findViewById(R.id.price)).setText("8.00");
            scanned.findViewById(R.id.btn_done).performClick();
        }
        // Adds up the counts over all rows, so it does not matter whether scans merge into the
        // order's row: 2 + 1 + 1 = 4.
        assertEquals(4.0, PurchasedAddActivity.listData.stream()
                .mapToDouble(r -> Double.parseDouble(String.valueOf(r.get("BuyCount")))).sum(), 0.001);
    }

    @Test
    public void emptySupplierIsRefused() {
        // A plus of 0 takes the no-supplier path, so the product is in place while the supplier
        // stays empty.
        PurchasedOrderAdd add = addScreen("", 0);
        click(add, "保存");
        // The refusal names the supplier, and nothing reaches the store.
        assertTrue(dialogMessage().contains("供应商"));
        assertTrue(orders().isEmpty());
    }

    @Test
    public void aPlainSaveAfterARefusedSaveAndAuditIsNotAudited() {
        PurchasedOrderAdd add = addScreen("", 0);
        click(add, "更多");
        // The first child of the title bar's popup is the save-and-audit entry, as the label check
        // below confirms.
        TextView audit = (TextView) ((ViewGroup) ((TitleBarView) add.findViewById(R.id.titleBar)).popupWindow.getContentView()).getChildAt(0);
        assertEquals("保存并审核", audit.getText().toString());
        audit.performClick();
        assertTrue(dialogMessage().contains("供应商"));
        // the supplier typed, the plain save stores the order unaudited
        ((FormCanEditSpinner) add.findViewById(R.id.supplierId)).setText("甲供应商");
        click(add, "保存");
        waitSaved("the order saved", () -> orders().size() == 1);
        // AuditState "0" shows that the refused save-and-audit did not carry its audit over to the
        // later plain save.
        assertEquals("0", str(only(orders()), "AuditState"));
    }
}
