/*
 * Drives the single-warehouse sale return form under Robolectric, against the backend BackendRule
 * provides. logIn sets up a shop with a product stocked at 20, an account, and a stored sale of
 * two at 3.00 paid into that account. Each test then opens the form from the returns list, either
 * tied to that sale through the sales list (returnOfTheSale) or with no sale (returnOfNoSale).
 * Child screens such as line edit, package edit, batch delete and the product picker are opened
 * with SalesTesting.open while formScreen is paused and stopped, and the form shows their changes
 * once restarted and resumed. Only the sales-list pick, the scan and the account pick reach the
 * form through receiveResult. Results are read from the backend store or from the form's views,
 * and every returns list opened is destroyed in close.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.MerchandisePurchasedSelectListActivity;
import com.obbedor.wise.seller.activity.goods.sale.ReturnedSaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnProductEditActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.BatchDeleteProductActivity;
import com.obbedor.wise.seller.salemodule.salereturn.SaleReturnProductPackageEditActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.SalesActions;
import stubs.screens.ScanActivity;

/** Sale return: a stored sale picked from the sales list is returned (whole, or a line edited to less; lines removed in a batch); a product scanned by its bar code is returned without a sale, its goods go back into stock; it cannot be returned twice. */
@RunWith(RobolectricTestRunner.class)
public class SaleReturnTest {

    /**
     * Gives each test its own backend server, whose store the tests seed and read back.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;
    private String productId;
    private String saleId;
    private String accountId;
    /**
     * Reassigned by each helper call, so it always holds the form opened last; tests use it to
     * stop and restart that form.
     */
    private ActivityController<SaleReturnAddActivity> formScreen;
    /**
     * Every returns list opened, since a test may open the form more than once.
     */
    private final List<ActivityController<?>> lists = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        // Logs in with no extra settings, so the shop keeps one warehouse.
        shop = SalesTesting.logIn(backend.server());
        productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        // The sale is paid into this account, and returnTheSaleOnce expects its total back at 0.00
        // after the return.
        accountId = SalesTesting.account(backend.server(), shop);
        // Two units at 3 give SaleAmt 6, matching ShouldPayAmt and DiscMony.
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'6',DiscMony:'6',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        sale.addProperty("ContactId", shop);
        sale.addProperty("AcId", accountId);
        sale.addProperty("SaleUser", SalesTesting.owner(backend.server(), shop).get("UserId").getAsString());
        // Here the warehouse goes on the sale itself, not on its line.
        sale.addProperty("WarehouseId", backend.server().store().findFirst("Warehouse",
                r -> shop.equals(r.get("ContactId").getAsString())).get("WarehouseId").getAsString());
        // The backend answers with the new sale's id in Data.
        saleId = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
    }

    @After
    public void close() {
        // the returns list listens for the forms' reload events until it is destroyed
        for (ActivityController<?> c : lists) {
            c.pause().stop().destroy();
        }
    }

    /**
     * The return form the returns list's add button opens, with the sale picked in the sales list it opens
     * (null when the list refuses the sale).
     */
    private SaleReturnAddActivity returnOfTheSale() {
        ActivityController<ReturnedSaleListActivity> returns = SalesTesting.controller(ReturnedSaleListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedSaleListActivity"));
        // Kept before anything can fail, so close destroys it even when the helper returns null.
        lists.add(returns);
        // The form opens from the intent the returns list starts for its add entry.
        formScreen = SalesTesting.controller(SaleReturnAddActivity.class, SalesTesting.added(returns.get(), "新增销售退货"));
        SaleReturnAddActivity form = formScreen.get();
        // A filled bill number is the sign that the form's defaults have loaded.
        waitUntil("the form's defaults", () -> !((com.obbedor.app.core.views.FormEditText) form.findViewById(R.id.BillNo)).getText().isEmpty());
        // Drops activities started so far, so the next started activity is the sales list opened
        // by the click below.
        SalesTesting.forgetStarted(form);
        form.findViewById(R.id.relation_sale).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        // The sales list gets a copy of the intent; the original addresses the result.
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(pick));
        // Rows load asynchronously; this waits until the stored sale is listed.
        waitUntil("the sale", () -> list.listData.stream().anyMatch(r -> saleId.equals(r.get("SaleId"))));
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", saleId), 0);
        // a partly returned sale is first asked about (whether all of it was returned)
        BackendRule.settle();
        // A list still open after settling has kept the sale rather than handing it back, so there
        // is no result to deliver.
        if (!list.isFinishing()) {
            return null;
        }
        // Delivers the list's result to the form under the request that started it.
        shadowOf(form).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        LinearLayout lines = form.findViewById(R.id.listView);
        // The sale's lines are fetched after the pick and appear later.
        waitUntil("the sale's lines", () -> lines.getChildCount() > 0);
        return form;
    }

    @Test
    public void returnTheSaleOnce() throws Exception {
        SaleReturnAddActivity form = returnOfTheSale();
        // Saving is triggered by the button's label text.
        SalesTesting.clickLabel(form, "保存");
        // The form finishes only once the backend accepted the return.
        waitUntil("saved", form::isFinishing);

        JsonObject ret = backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals(saleId, ret.get("SaleId").getAsString());
        // numbered by its own bill type's counter
        assertTrue(ret.get("ReturnNo").getAsString(), ret.get("ReturnNo").getAsString().startsWith("SK" + CommonBusiness.SetType_SaleReturn));
        // The client name comes from the picked sale.
        assertEquals("张三", ret.get("ClientName").getAsString());
        // 20 - 2 sold + 2 returned leaves the stock at 20.
        assertEquals("20", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
        // the 6.00 the sale received is paid back from its account
        assertEquals("0.00", backend.server().store().find("Account", accountId).get("TotalAmt").getAsString());

        // nothing is left of the sale to return
        assertNull(returnOfTheSale());
        // The sales list refuses a fully returned sale with this toast.
        assertEquals("该单据已全部退货，不能再进行退货！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editTheReturnedLine() throws Exception {
        SaleReturnAddActivity form = returnOfTheSale();
        ((LinearLayout) form.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        // The form is stopped while the edit screen covers it and restarted after it closes.
        formScreen.pause().stop();
        SaleReturnProductEditActivity edit = SalesTesting.open(SaleReturnProductEditActivity.class,
                shadowOf(form).getNextStartedActivity());
        // the product's answer fills the line (count, price) in: edit after it came
        waitUntil("the product", () -> "可乐".contentEquals(((TextView) edit.findViewById(R.id.product_name)).getText()));
        EditText count = edit.findViewById(R.id.count);
        // A count of 0 is refused with a dialog and the edit screen stays open.
        count.setText("0");
        SalesTesting.clickLabel(edit, "保存");
        assertEquals("数量必须大于0", SalesTesting.dialogMessage());

        // A count of 1 is accepted and the edit screen closes.
        count.setText("1");
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        // On restart the form shows the edited count before it is saved.
        formScreen.restart().start().resume();
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        // 20 - 2 sold + 1 returned leaves 19 in stock.
        assertEquals("19", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());

        // the partly returned sale (stocked out as it was saved) is asked about before it is returned again
        SaleReturnAddActivity again = returnOfTheSale();
        // The sale's single line is offered again, since one of its two units has not been
        // returned.
        assertEquals(1, ((LinearLayout) again.findViewById(R.id.listView)).getChildCount());
    }

    /**
     * A line's count changed on its edit screen shows on return, also after an account was picked before it (the
     * picker's result coming between onStart and onResume, as Android delivers it to this target SDK).
     */
    @Test
    public void aLineEditedAfterAnAccountPickShowsOnReturn() throws Exception {
        SaleReturnAddActivity form = returnOfTheSale();
        // The account field starts its picker for a result.
        form.findViewById(R.id.account).performClick();
        Intent account = shadowOf(form).getNextStartedActivityForResult().intent;
        // The form is left started but not resumed, where the account result arrives.
        formScreen.pause().stop().restart().start();
        // Result code 1 with the id and name of the shop's account.
        shadowOf(form).receiveResult(account, 1, new Intent().putExtra("Id", accountId).putExtra("Name", "现金"));
        formScreen.resume();
        LinearLayout lines = form.findViewById(R.id.listView);
        // Clicking the line's main view opens its edit screen.
        lines.getChildAt(0).findViewById(R.id.item_main).performClick();
        formScreen.pause().stop();
        SaleReturnProductEditActivity edit = SalesTesting.open(SaleReturnProductEditActivity.class,
                shadowOf(form).getNextStartedActivity());
        // The product's data arrives asynchronously; the count is set only after it filled the
        // screen.
        waitUntil("the product", () -> "可乐".contentEquals(((TextView) edit.findViewById(R.id.product_name)).getText()));
        ((EditText) edit.findViewById(R.id.count)).setText("1");
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        formScreen.restart().start().resume();
        // After resume the line shows the count set on its edit screen.
        assertEquals("1", ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).getText().toString());
    }

    /** A count typed above what is left of the sale is cut to it, and the line is saved. */
    @Test
    public void aCountAboveTheSalesIsCutToIt() throws Exception {
        SaleReturnAddActivity form = returnOfTheSale();
        ((LinearLayout) form.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        formScreen.pause().stop();
        SaleReturnProductEditActivity edit = SalesTesting.open(SaleReturnProductEditActivity.class,
                shadowOf(form).getNextStartedActivity());
        waitUntil("the product", () -> "可乐".contentEquals(((TextView) edit.findViewById(R.id.product_name)).getText()));
        EditText count = edit.findViewById(R.id.count);
        // The sale sold 2, so typing 5 is cut back to 2 in the field itself.
        count.setText("5");
        assertEquals("2", count.getText().toString());
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        formScreen.restart().start().resume();
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        // The saved line holds the capped count of 2.
        assertEquals("2", backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()))
                .getAsJsonArray("ReturnDetails").get(0).getAsJsonObject().get("ReturnCount").getAsString());
    }

    /** A set meal's count is whole: one typed above what is left of the sale is cut to it, one pasted with a fraction to its whole part, and that count is saved. */
    @Test
    public void aSetMealCountIsCutToWholeSetsAndSaved() throws Exception {
        // A set meal sold twice at 5 for 10, each set holding two of the product.
        JsonObject sale = JsonParser.parseString("{Client:'张三',ShouldPayAmt:'10',DiscMony:'10',"
                + "ListData:[{PTId:'pt1',ProductName:'可乐套餐',SaleCount:'2',SalePrice:'5',SaleAmt:'10',UnitRatio:'1',"
                + "PackageDetail:[{ProductName:'可乐',PTCount:'2'}]}]}").getAsJsonObject();
        // The product id goes on the set's component, which is known only at run time.
        sale.getAsJsonArray("ListData").get(0).getAsJsonObject().getAsJsonArray("PackageDetail").get(0).getAsJsonObject()
                .addProperty("ProductId", productId);
        sale.addProperty("ContactId", shop);
        sale.addProperty("AcId", accountId);
        sale.addProperty("SaleUser", SalesTesting.owner(backend.server(), shop).get("UserId").getAsString());
        sale.addProperty("WarehouseId", backend.server().store().findFirst("Warehouse",
                r -> shop.equals(r.get("ContactId").getAsString())).get("WarehouseId").getAsString());
        // saleId now names the set-meal sale, so returnOfTheSale picks it rather than the sale
        // made in logIn.
        saleId = SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
        SaleReturnAddActivity form = returnOfTheSale();
        ((LinearLayout) form.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.item_main).performClick();
        formScreen.pause().stop();
        // A set-meal line opens the package edit screen instead of the plain line editor.
        SaleReturnProductPackageEditActivity edit = SalesTesting.open(SaleReturnProductPackageEditActivity.class,
                shadowOf(form).getNextStartedActivity());
        EditText count = edit.findViewById(R.id.count);
        // 5 is above the 2 sets sold, so the field is cut to 2.
        count.setText("5");
        assertEquals("2", count.getText().toString());
        // 1.5 keeps only its whole part, leaving 1.
        count.setText("1.5");
        assertEquals("1", count.getText().toString());
        SalesTesting.clickLabel(edit, "保存");
        assertTrue(edit.isFinishing());
        formScreen.restart().start().resume();
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        // The saved line holds the one whole set.
        assertEquals("1", backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()))
                .getAsJsonArray("ReturnDetails").get(0).getAsJsonObject().get("ReturnCount").getAsString());
    }

    /** With line discounts on, a return refused for its number is saved again at the line's prices, its discount sent once. */
    @Test
    public void aRefusedReturnKeepsTheLineDiscount() throws Exception {
        // line discounts are the shop's setting, read at login
        JsonObject on = new JsonObject();
        // The flag is written into the shop's SysConfig record in the store.
        on.addProperty("IsOpenSaleDetailDiscount", true);
        backend.server().store().update("SysConfig", backend.server().store().findFirst("SysConfig",
                r -> shop.equals(r.get("ContactId").getAsString())).get("SysConfigId").getAsString(), on);
        // Logs in again so the form reads the changed setting.
        SalesTesting.logInOnScreen();
        // the sale's line was sold at 3.00 of its 4.00 list price
        JsonObject sale = backend.server().store().find("Sale", saleId);
        // The stored sale gets a list price of 4 above the 3 it was sold at.
        sale.getAsJsonArray("SaleDetails").get(0).getAsJsonObject().addProperty("RefPrice", "4");
        backend.server().store().update("Sale", saleId, sale);
        // An earlier return takes bill number XT-1 so that the form's first save is refused.
        JsonObject earlier = JsonParser.parseString("{Client:'李四',BillNo:'XT-1',"
                + "ListData:[{ProductId:'x',ProductName:'x',ReturnCount:'1',ReturnPrice:'3',ReturnAmt:'3'}]}").getAsJsonObject();
        earlier.addProperty("ContactId", shop);
        SalesTesting.post(SalesActions.ACT_RETURN_SAVE, earlier);

        SaleReturnAddActivity form = returnOfTheSale();
        ((com.obbedor.app.core.views.FormEditText) form.findViewById(R.id.BillNo)).setText("XT-1");
        SalesTesting.clickLabel(form, "保存");
        // The first save fails with the backend's message for a used bill number.
        assertEquals(SalesActions.MSG_BILL_NO_USED, SalesTesting.dialogMessage(true));
        ((com.obbedor.app.core.views.FormEditText) form.findViewById(R.id.BillNo)).setText("XT-2");
        // The same form is saved again under a free number, its lines unchanged.
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        JsonObject line = backend.server().store().findFirst("SaleReturn", r -> "XT-2".equals(r.get("ReturnNo").getAsString()))
                .getAsJsonArray("ReturnDetails").get(0).getAsJsonObject();
        // The saved line keeps the 4.00 list price as ReturnPrice and the sold 3.00 as
        // DiscountPrice.
        assertEquals("4.00", line.get("ReturnPrice").getAsString());
        assertEquals("3.00", line.get("DiscountPrice").getAsString());
    }

    @Test
    public void batchRemoveTheLines() {
        SaleReturnAddActivity form = returnOfTheSale();
        // The batch delete button opens a screen listing the form's lines.
        form.findViewById(R.id.batch_delete).performClick();
        formScreen.pause().stop();
        BatchDeleteProductActivity remove = SalesTesting.open(BatchDeleteProductActivity.class,
                shadowOf(form).getNextStartedActivity());
        // Selects every line, then deletes them, which closes the screen.
        remove.findViewById(R.id.selectAllBtn).performClick();
        remove.findViewById(R.id.delete).performClick();
        assertTrue(remove.isFinishing());
        // The form picks up the removal when restarted.
        formScreen.restart().start().resume();
        // nothing left to return: the lines and the save button are hidden
        assertEquals(0, SaleReturnAddActivity.listData.size());
        assertEquals(android.view.View.GONE, form.findViewById(R.id.listView).getVisibility());
    }

    /** The return form the returns list's add button opens, for 张三 and no sale. */
    private SaleReturnAddActivity returnOfNoSale() {
        ActivityController<ReturnedSaleListActivity> returns = SalesTesting.controller(ReturnedSaleListActivity.class,
                new Intent("com.obbedor.wise.seller.order.action.ReturnedSaleListActivity"));
        lists.add(returns);
        formScreen = SalesTesting.controller(SaleReturnAddActivity.class, SalesTesting.added(returns.get(), "新增销售退货"));
        SaleReturnAddActivity form = formScreen.get();
        // Without a sale, the default warehouse being selected is the sign the form finished
        // loading.
        waitUntil("the form's default warehouse", () -> !((DropDownView) form.findViewById(R.id.warehouse_spinner)).getSelectValue().isEmpty());
        // Drops activities started so far, so the next started activity is the one the test's
        // click opens.
        SalesTesting.forgetStarted(form);
        ((FormCanEditSaleSpinner) form.findViewById(R.id.clientId)).setText("张三");
        return form;
    }

    /** A line of no sale, scanned by its bar code, has no cap on its count; its + raises it. */
    @Test
    public void scanAProductIntoAReturnOfNoSale() {
        SaleReturnAddActivity form = returnOfNoSale();
        // The bar code is stored after the form opened; the scan looks it up by this code.
        backend.server().store().update("Product", productId, SalesTesting.obj("BarCode", "690001"));
        form.findViewById(R.id.add_product_code_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        ScanActivity scanner = SalesTesting.open(ScanActivity.class, new Intent(scan.intent));
        // The scanner's layout is reached by position: child 1 is the code field and child 2 the
        // confirm button.
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(1)).setText("690001");
        root.getChildAt(2).performClick();
        // The scanner's result goes to the form under the request the scan button started.
        shadowOf(form).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        LinearLayout lines = form.findViewById(R.id.listView);
        waitUntil("the scanned line", () -> lines.getChildCount() == 1);
        // With no sale to cap it, plus raises the count from 1 to 2.
        lines.getChildAt(0).findViewById(R.id.plus_btn).performClick();
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);
        JsonObject ret = backend.server().store().findFirst("SaleReturn", r -> shop.equals(r.get("ContactId").getAsString()));
        JsonObject line = ret.getAsJsonArray("ReturnDetails").get(0).getAsJsonObject();
        assertEquals("", ret.get("SaleId").getAsString());
        assertEquals("张三", ret.get("ClientName").getAsString());
        assertEquals(productId, line.get("ProductId").getAsString());
        // The saved count is the raised 2.
        assertEquals("2", line.get("ReturnCount").getAsString());
    }

    /** So has one picked in the product list; a count typed into it is shown. */
    @Test
    public void pickAProductIntoAReturnOfNoSale() {
        SaleReturnAddActivity form = returnOfNoSale();
        form.findViewById(R.id.add_product).performClick();
        // The form is stopped while the picker covers it; the picked line shows only after
        // restart.
        formScreen.pause().stop();
        MerchandisePurchasedSelectListActivity picker = SalesTesting.open(MerchandisePurchasedSelectListActivity.class,
                shadowOf(form).getNextStartedActivity());
        ListView products = picker.findViewById(R.id.listView);
        // The adapter is set and filled asynchronously, so both are waited for.
        waitUntil("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
        // The first row's main view is clicked to select its product.
        products.getAdapter().getView(0, null, products).findViewById(R.id.list_main).performClick();
        BackendRule.settle();
        // Saving in the picker closes it without handing the form a result.
        picker.findViewById(R.id.btnSave).performClick();
        assertTrue(picker.isFinishing());
        formScreen.restart().start().resume();
        LinearLayout lines = form.findViewById(R.id.listView);
        assertEquals(1, lines.getChildCount());
        ((EditText) lines.getChildAt(0).findViewById(R.id.amount)).setText("3");
        // The count text shows the typed 3 followed by the product's unit text.
        assertEquals("3瓶", ((TextView) lines.getChildAt(0).findViewById(R.id.count)).getText().toString());
    }
}
