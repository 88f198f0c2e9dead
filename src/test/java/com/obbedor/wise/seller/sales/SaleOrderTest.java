/*
 * Tests of sale orders. Orders are made through the order form the orders list opens, or posted
 * straight to the back end. They are then opened in the detail screen, where the deposit record
 * and the turn button that audits or turns an order into a sale are checked. A special-price
 * activity's use of the product picker is tested too. open() registers each screen's controller,
 * and @After pauses, stops and destroys every one of them. Assertions read the stored SaleOrder,
 * Sale, Product and activity rows from the backend store.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.MerchandiseSaleOrderSelectList;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderDetail;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderList;
import com.obbedor.wise.seller.order.promotion.BarginPriceAddOrderActivity;
import com.obbedor.wise.seller.salemodule.saleorder.SaleOrderDetailDepositActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.OnlineActions;
import stubs.backend.SalesActions;

/** Sale orders: an order with a deposit made through the order form; an audited order from the list, its deposit record, turned into a sale. */
@RunWith(RobolectricTestRunner.class)
public class SaleOrderTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;
    private String productId;
    private String accountId;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
        productId = SalesTesting.product(backend.server(), shop, "可乐", "3", "20");
        accountId = SalesTesting.account(backend.server(), shop);
    }

    @After
    public void close() {
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Hands back the created activity and keeps its controller for teardown.
     */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = SalesTesting.controller(type, intent);
        screens.add(c);
        return c.get();
    }

    /** The order form the orders list's add button opens (labelled for the online-shop build, type 51). */
    private SaleOrderAdd orderForm() {
        SaleOrderList list = open(SaleOrderList.class, new Intent("com.obbedor.wise.seller.order.action.SaleOrderList"));
        SaleOrderAdd form = open(SaleOrderAdd.class, SalesTesting.added(list, "网店订单"));
        // The form is used only after its bill number, account and handler defaults have all
        // arrived.
        waitUntil("the form's defaults", () -> !((FormEditText) form.findViewById(R.id.BillNo)).getText().isEmpty()
                && !((DropDownView) form.findViewById(R.id.account)).getSelectValue().isEmpty()
                && !((DropDownView) form.findViewById(R.id.saleUser)).getSelectValue().isEmpty());
        // Later reads of started intents then see only what a test's own clicks start.
        SalesTesting.forgetStarted(form);
        return form;
    }

    /** count pieces of the first product, ticked in the product screen the form opens. */
    private void pick(SaleOrderAdd form, int count) {
        // This click must come after a customer is set, or the form shows a toast instead of
        // starting the picker.
        form.findViewById(R.id.add_product).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        MerchandiseSaleOrderSelectList picker = open(MerchandiseSaleOrderSelectList.class, new Intent(pick));
        ListView list = picker.findViewById(R.id.listView);
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The first product row is built and ticked. After setup the only product is 可乐.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.list_main).performClick();
        waitUntil("the units", () -> MerchandiseSaleOrderSelectList.selectedDataList.get(0).containsKey("UnitList"));
        ((EditText) row.findViewById(R.id.amount)).setText(String.valueOf(count));
        picker.findViewById(R.id.btnSave).performClick();
        waitUntil("the product screen closed", picker::isFinishing);
        // Result code 1 with no data is what the form gets back for the picker's request.
        shadowOf(form).receiveResult(pick, 1, null);
    }

    @Test
    public void orderWithDeposit() {
        SaleOrderAdd form = orderForm();
        ((FormCanEditSaleSpinner) form.findViewById(R.id.clientId)).setText("张三");
        // Typing the customer and picking 4 pieces at 3 gives a 12.00 order. The 5 typed into
        // fet_order_amt becomes its Deposit of 5.00.
        pick(form, 4);
        ((FormEditText) form.findViewById(R.id.fet_order_amt)).setText("5");
        SalesTesting.clickLabel(form, "保存");
        waitUntil("saved", form::isFinishing);

        JsonObject order = backend.server().store().findFirst("SaleOrder", r -> shop.equals(r.get("ContactId").getAsString()));
        assertEquals("张三", order.get("ClientName").getAsString());
        assertEquals("12.00", order.get("SaleAmt").getAsString());
        assertEquals("5.00", order.get("Deposit").getAsString());
        assertEquals("4", order.getAsJsonArray("SaleDetails").get(0).getAsJsonObject().get("SaleCount").getAsString());
    }

    @Test
    public void productsNeedACustomer() {
        SaleOrderAdd form = orderForm();
        // No customer has been typed yet, so the click only toasts.
        form.findViewById(R.id.add_product).performClick();
        assertEquals("请先输入/选择客户信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void auditedOrderTurnsIntoASale() throws Exception {
        // The order is posted with SaveMode '1' and a FetOrderAmt of 5. The detail later shows no
        // audit button, and the deposit screen shows 5.00.
        JsonObject order = JsonParser.parseString("{ClientName:'张三',SaveMode:'1',SaleAmt:'6',FetOrderAmt:'5',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        order.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        order.addProperty("ContactId", shop);
        order.addProperty("AccountId", accountId);
        // The shop owner's user gives the order its handler and branch.
        JsonObject user = SalesTesting.owner(backend.server(), shop);
        order.addProperty("SaleUser", user.get("UserId").getAsString());
        order.addProperty("BranchId", user.get("BranchId").getAsString());
        String orderId = SalesTesting.post(SalesActions.ACT_ORDER_SAVE, order).get("Data").getAsString();
        // first turned into a WeChat sale whose payment never came (the order stays to turn, and
        // cannot be unaudited while it waits); that sale is written off below
        JsonObject unpaid = JsonParser.parseString("{Client:'张三',SaleAmt:'6',ShouldPayAmt:'6',AccountType:'2',"
                + "ListData:[{ProductName:'可乐',SaleCount:'2',SalePrice:'3',SaleAmt:'6',UnitRatio:'1'}]}").getAsJsonObject();
        unpaid.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        unpaid.addProperty("ContactId", shop);
        unpaid.addProperty("SaleOrderId", orderId);
        // The sale points at the order through SaleOrderId and has a payment that never completes.
        String unpaidId = SalesTesting.post(SalesActions.ACT_SALE_SAVE, unpaid).get("Data").getAsString();

        SaleOrderList list = open(SaleOrderList.class, new Intent("com.obbedor.wise.seller.order.action.SaleOrderList"));
        // Order rows are keyed by SaleId, not by an order-specific key.
        waitUntil("the order", () -> list.listData.stream().anyMatch(r -> orderId.equals(r.get("SaleId"))));
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", orderId), 0);
        SaleOrderDetail detail = open(SaleOrderDetail.class, shadowOf(list).getNextStartedActivity());
        Button turn = detail.findViewById(R.id.turn_sale);
        // The detail is done loading once the turn button reads 转销售.
        waitUntil("the order's detail", () -> "转销售".contentEquals(turn.getText()));
        assertEquals(View.GONE, detail.findViewById(R.id.audit_btn).getVisibility());
        assertEquals("可乐", ((TextView) detail.findViewById(R.id.listView).findViewById(R.id.productName)).getText().toString());
        // The unpaid sale is written off only after the detail has loaded, so the detail was built
        // while that sale still held the order.
        unpaid.addProperty("SaleId", unpaidId);
        SalesTesting.post(SalesActions.ACT_SALE_WRITE_BACK, unpaid);

        // the deposit's record
        detail.findViewById(R.id.rl_deposit).performClick();
        // Clicking rl_deposit starts the deposit record screen, whose total is the order's 5.00.
        SaleOrderDetailDepositActivity deposit = open(SaleOrderDetailDepositActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("5.00", ((TextView) deposit.findViewById(R.id.tv_total_deposit)).getText().toString());

        turn.performClick();

        // The turn button starts the sale form filled with the order's single line.
        SaleAddActivity sale = open(SaleAddActivity.class, shadowOf(detail).getNextStartedActivity());
        waitUntil("the order's lines", () -> SaleAddActivity.listData.size() == 1);
        // and the form's other answers (bill number, defaults) before it is saved
        BackendRule.settle();
        SalesTesting.clickLabel(sale, "保存");
        waitUntil("saved", sale::isFinishing);

        JsonObject stored = backend.server().store().findFirst("Sale", r -> orderId.equals(r.get("SaleOrderId").getAsString()));
        assertEquals("张三", stored.get("ClientName").getAsString());
        JsonObject turned = backend.server().store().find("SaleOrder", orderId);
        // NoReturnCount 0 on the order line shows both pieces were turned. Stock drops from 20 to
        // 18.
        assertEquals("0", turned.getAsJsonArray("SaleDetails").get(0).getAsJsonObject().get("NoReturnCount").getAsString());
        assertEquals("18", backend.server().store().find("Product", productId).get("CurStoreCount").getAsString());
        // the sale took the order's whole deposit
        assertEquals("0.00", turned.get("SurplusDeposit").getAsString());
    }

    @Test
    public void anOrderAuditedInItsDetailShowsItsLinesOnce() throws Exception {
        // 16 lines: the detail shows them 15 at a time
        JsonObject order = JsonParser.parseString("{ClientName:'张三',SaveMode:'0',SaleAmt:'48',ListData:[]}").getAsJsonObject();
        for (int i = 0; i < 16; i++) {
            JsonObject line = JsonParser.parseString("{ProductName:'可乐',SaleCount:'1',SalePrice:'3',SaleAmt:'3',UnitRatio:'1'}").getAsJsonObject();
            line.addProperty("ProductId", productId);
            order.getAsJsonArray("ListData").add(line);
        }
        order.addProperty("ContactId", shop);
        String orderId = SalesTesting.post(SalesActions.ACT_ORDER_SAVE, order).get("Data").getAsString();

        SaleOrderList list = open(SaleOrderList.class, new Intent("com.obbedor.wise.seller.order.action.SaleOrderList"));
        waitUntil("the order", () -> list.listData.stream().anyMatch(r -> orderId.equals(r.get("SaleId"))));
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", orderId), 0);
        SaleOrderDetail detail = open(SaleOrderDetail.class, shadowOf(list).getNextStartedActivity());
        LinearLayout lines = detail.findViewById(R.id.listView);
        // The first page holds 15 of the 16 lines.
        waitUntil("the order's first lines", () -> lines.getChildCount() == 15);
        BackendRule.settle();
        // 审核 (the turn button of an unaudited order); the order is queried again
        detail.findViewById(R.id.turn_sale).performClick();
        waitUntil("audited", () -> "1".equals(backend.server().store().find("SaleOrder", orderId).get("AuditState").getAsString()));
        // After the detail queries the order again, it must still hold 15 rows, so the reload
        // replaced the lines rather than adding them again.
        BackendRule.settle();
        assertEquals(15, lines.getChildCount());
    }

    @Test
    public void aSpecialPriceActivityPicksUpTheLastSpecialPrice() throws Exception {
        // a special-price activity running now sells 可乐 at 2.50
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        // The activity sells 可乐 at 2.5 and runs from today to today, which overlaps the period the
        // picker is opened for.
        JsonObject running = JsonParser.parseString("{ActivityType:'1',Title:'特价',ActivityState:'1',"
                + "ListData:[{ProductName:'可乐',ProductUnit:'',SpecialPrice:'2.5'}]}").getAsJsonObject();
        running.getAsJsonArray("ListData").get(0).getAsJsonObject().addProperty("ProductId", productId);
        running.addProperty("ContactId", shop);
        running.addProperty("StartDate", today);
        running.addProperty("FinalEnd", today);
        SalesTesting.post(OnlineActions.ACT_PROMOTION_SAVE, running);

        // the product screen as a new special-price activity's form opens it (by class), for today
        MerchandiseSaleOrderSelectList picker = open(MerchandiseSaleOrderSelectList.class, new Intent()
                .putExtra("IsBarginPriceActivity", true).putExtra("StartDate", today).putExtra("EndDate", today));
        ListView list = picker.findViewById(R.id.listView);
        waitUntil("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.list_main).performClick();
        // Ticking the product loads 2.5 as its SpecialPrice from the running activity.
        waitUntil("the last special price", () -> "2.5".equals(MerchandiseSaleOrderSelectList.selectedDataList.get(0).get("SpecialPrice")));
        // the product is in another special-price activity in that period: it is left out
        picker.findViewById(R.id.btnSave).performClick();
        waitUntil("the product screen closed", picker::isFinishing);
        assertEquals("已为您自动过滤参与了同一时段内其他特价活动的同一单位商品", ShadowToast.getTextOfLatestToast());
        // BarginPriceAddOrderActivity.listData is static, and it stays empty because the
        // overlapping product was filtered out.
        assertEquals(0, BarginPriceAddOrderActivity.listData.size());
    }
}
