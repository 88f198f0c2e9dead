/*
 * Checks the web-store order screens against records put straight into the stub backend's store.
 * The first test stores an order, posts a price change and then walks list → detail → log and
 * detail → remittance. Each screen is opened from the intent the previous one started. The other
 * tests build a waiting order with waitingOrder and switch its detail to taking with taking.
 * Before pressing 确认 they vary the shop's settings, the customer, the order's lines, serials or
 * the user's rights. Each test logs in first, and the shop id from that log-in ties every stored
 * record to the logged-in shop.
 */
package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sn.SNSelectListActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineRemittanceActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleDetailActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleListActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleProductActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleLogActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

import stubs.backend.SalesActions;

/** Online sales: a web-store order in the list, its detail, its log (a price change) and its remittance; orders taken. */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        // The shop id returned here is put on every record a test stores, so the logged-in screens
        // see them.
        shop = SalesTesting.logIn(backend.server());
    }

    @Test
    public void listDetailLogAndRemittance() throws Exception {
        // an order a customer placed in the web store (not made by this program) and paid by transfer
        JsonObject web = JsonParser.parseString("{SaleNo:'WD1',ClientName:'网店客户',ShopOrderState:'2',SaleAmt:'8',"
                + "FAReceAmt:'8',RemitBankName:'工商银行',RemitBankAccount:'6222',RemitBankAccountName:'王五',"
                + "ProductList:[{ProductId:'p',ProductName:'可乐',SaleCount:'2',SalePrice:'4',SaleAmt:'8'}]}").getAsJsonObject();
        web.addProperty("ContactId", shop);
        // Inserting directly stores the order as the web store would, and the store hands back the
        // generated SaleId.
        String id = backend.server().store().insert("OnlineOrder", "SaleId", web).get("SaleId").getAsString();
        JsonObject price = SalesTesting.obj("SaleId", id);
        price.addProperty("ContactId", shop);
        price.addProperty("OtherAmt", "-1");
        // The -1 of OtherAmt is what the log shows as a 改价 entry and what brings the remittance
        // down to 7.00 below.
        SalesTesting.post(SalesActions.ACT_ONLINE_CHANGE_PRICE, price);

        OrderOnlineSaleListActivity list = SalesTesting.open(OrderOnlineSaleListActivity.class,
                new Intent(WiseActions.OrderOnlineSaleList_Action));
        // The list loads asynchronously, so it is polled until a row carries this order's SaleId.
        waitUntil("the order", () -> list.listData_one.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        // row looks up the position of the order's row, and the click starts the detail activity,
        // which is then read back with getNextStartedActivity.
        list.onItemClick(null, null, SalesTesting.row(list.listData_one, "SaleId", id), 0);

        OrderOnlineSaleDetailActivity detail = SalesTesting.open(OrderOnlineSaleDetailActivity.class,
                shadowOf(list).getNextStartedActivity());
        // The client field is filled only once the detail's load answers, so the test waits for
        // the stored client name before tapping anything.
        waitUntil("the detail", () -> "网店客户".equals(String.valueOf(
                ((com.obbedor.app.core.views.EditView) detail.findViewById(R.id.ev_client)).getText())));

        detail.findViewById(R.id.rl_pay_state).performClick();
        OrderOnlineSaleLogActivity log = SalesTesting.open(OrderOnlineSaleLogActivity.class,
                shadowOf(detail).getNextStartedActivity());
        LinearLayout logs = log.findViewById(R.id.ll_list);
        // Exactly one log entry is expected: the price change posted above.
        waitUntil("the log", () -> logs.getChildCount() == 1);
        assertEquals("改价", ((TextView) logs.getChildAt(0).findViewById(R.id.tv_flag)).getText().toString());

        detail.findViewById(R.id.sv_remittance_info).performClick();
        OrderOnlineRemittanceActivity remit = SalesTesting.open(OrderOnlineRemittanceActivity.class,
                shadowOf(detail).getNextStartedActivity());
        assertEquals("工商银行", ((TextView) remit.findViewById(R.id.tv_remittance_bank)).getText().toString());
        // The order's 8 with the posted -1 applied gives 7, shown with two decimals.
        assertEquals("7.00", String.valueOf(
                ((com.obbedor.app.core.views.EditView) remit.findViewById(R.id.ev_remittance_amt)).getText()));
    }

    /**
     * A shopper's order on account (the web store's default pay way) of two 可乐 at 4, waiting to be taken, on the
     * shop's warehouse and with the owner as its sales person; line changes the order's only line before it is stored.
     */
    private String waitingOrder(Consumer<JsonObject> line) {
        // A real product is needed here, because taking the order works on the product id that is
        // put on the line below.
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "4", "10");
        // The shop's first warehouse is used both for the order and for its line, so the line's
        // warehouse matches the order's.
        JsonObject warehouse = backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()));
        JsonObject web = JsonParser.parseString("{SaleNo:'WD2',ClientName:'网店客户',ShopOrderState:'2',PayWay:'4',SaleAmt:'8',"
                + "FAReceAmt:'8',DeliveryPeople:'李四',DeliveryPhone:'13800000001',DeliveryAddress:'北京路1号',Remark:'',"
                + "ProductList:[{ProductName:'可乐',ProductUnitName:'瓶',SaleCount:'2',SalePrice:'4',SaleAmt:'8',UnitRatio:'1'}]}").getAsJsonObject();
        web.addProperty("ContactId", shop);
        web.addProperty("WarehouseId", warehouse.get("WarehouseId").getAsString());
        web.addProperty("WarehouseName", warehouse.get("WarehouseName").getAsString());
        // The owner is the sales person, which makes the last test's rights change meaningful.
        web.addProperty("SaleUserId", SalesTesting.owner(backend.server(), shop).get("UserId").getAsString());
        web.addProperty("SaleUserName", "店主");
        JsonObject first = web.getAsJsonArray("ProductList").get(0).getAsJsonObject();
        first.addProperty("ProductId", productId);
        first.addProperty("WarehouseId", warehouse.get("WarehouseId").getAsString());
        first.addProperty("WarehouseName", warehouse.get("WarehouseName").getAsString());
        // The line is changed before the insert, so the stored order already carries whatever the
        // consumer added.
        line.accept(first);
        return backend.server().store().insert("OnlineOrder", "SaleId", web).get("SaleId").getAsString();
    }

    /** The order's detail, switched to taking it (接单); its 确认 takes it. */
    private OrderOnlineSaleDetailActivity taking(String id) {
        OrderOnlineSaleDetailActivity detail = SalesTesting.open(OrderOnlineSaleDetailActivity.class,
                new Intent().putExtra("SaleId", id));
        // Settling lets the detail finish loading before 接单 is pressed; the clicks would otherwise
        // act on an empty form.
        BackendRule.settle();
        detail.findViewById(R.id.btn_confirm).performClick();
        // The second settle lets whatever the switch to taking loads come in before the test
        // presses 确认.
        BackendRule.settle();
        return detail;
    }

    @Test
    public void onAccountOrderIsTakenWithTheRemark() throws Exception {
        // A no-op consumer keeps the single plain line.
        String id = waitingOrder(line -> { });
        OrderOnlineSaleDetailActivity detail = taking(id);
        ((EditText) detail.findViewById(R.id.et_remark)).setText("下午送货");
        SalesTesting.clickLabel(detail, "确认");
        waitUntil("taken", detail::isFinishing);

        JsonObject stored = backend.server().store().find("OnlineOrder", id);
        // Taking moves the order from state "2" to "3", and the remark typed just before 确认 is
        // stored with it.
        assertEquals("3", stored.get("ShopOrderState").getAsString());
        assertEquals("下午送货", stored.get("Remark").getAsString());
    }

    @Test
    public void dontRemindTickedInTheCreditPromptHoldsForTheClientsNextOrder() throws Exception {
        // the shop's account periods on; 网店客户 pays monthly from three months ago, on credit up to 1.00
        JsonObject on = new JsonObject();
        // Account periods only take effect after the new log-in on the screen below.
        on.addProperty("IsOpenAccountPeriod", true);
        backend.server().store().update("SysConfig", backend.server().store().findFirst("SysConfig",
                r -> shop.equals(r.get("ContactId").getAsString())).get("SysConfigId").getAsString(), on);
        SalesTesting.logInOnScreen();
        // The start date is three months back. It is formatted with Locale.US so the digits are
        // ASCII whatever the default locale is.
        java.util.Calendar when = java.util.Calendar.getInstance();
        when.add(java.util.Calendar.MONTH, -3);
        JsonObject customer = JsonParser.parseString("{ClientName:'网店客户',IsAPOption:'1',ApType:'2',AccountPeriod:'1',"
                + "ApCreditLimit:'1'}").getAsJsonObject();
        customer.addProperty("ContactId", shop);
        customer.addProperty("AccountStartTime", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(when.getTime()));
        backend.server().store().insert("Custom", "ClientId", customer);

        OrderOnlineSaleDetailActivity detail = taking(waitingOrder(line -> { }));
        SalesTesting.clickLabel(detail, "确认");
        waitUntil("the credit prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The prompt has no ids to find its views by, so its controls are reached by position
        // under the dialog's content view.
        ViewGroup prompt = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // By position, the third child is the don't-remind tick. The second child of the fourth is
        // the button that goes on with the taking.
        prompt.getChildAt(2).performClick();
        ((ViewGroup) prompt.getChildAt(3)).getChildAt(1).performClick();
        waitUntil("taken", detail::isFinishing);

        // A second order for the same client must finish on 确认 alone; had the prompt come back,
        // the screen would stay open and the wait would not end.
        OrderOnlineSaleDetailActivity next = taking(waitingOrder(line -> { }));
        SalesTesting.clickLabel(next, "确认");
        waitUntil("the next order taken without the prompt", next::isFinishing);
    }

    @Test
    public void setMealOrderOfAShopWithWarehousesIsTaken() throws Exception {
        // the shop's setting "several warehouses" switched on, then logged in again
        JsonObject on = new JsonObject();
        // The multi-warehouse setting, like the account periods above, is read at log-in, hence
        // the new log-in.
        on.addProperty("IsOpenMultiWarehouse", true);
        backend.server().store().update("SysConfig", backend.server().store().findFirst("SysConfig",
                r -> shop.equals(r.get("ContactId").getAsString())).get("SysConfigId").getAsString(), on);
        SalesTesting.logInOnScreen();
        // the line is a set meal of two 可乐, its parts as the set-meal screen saved them (no warehouse of their own)
        String id = waitingOrder(line -> {
            JsonObject part = SalesTesting.obj("ProductId", line.get("ProductId").getAsString());
            part.addProperty("ProductName", "可乐");
            part.addProperty("PTCount", "2");
            part.addProperty("UnitRatio", "1");
            line.add("PackageDetail", new JsonArray());
            line.getAsJsonArray("PackageDetail").add(part);
            line.addProperty("PTId", "pt1");
            line.addProperty("ProductName", "可乐套餐");
            line.addProperty("SaleCount", "1");
        });
        // The order's own multi-warehouse flag is set after the insert, as a partial update of the
        // stored record.
        backend.server().store().update("OnlineOrder", id, SalesTesting.obj("IsMultiWarehouse", "1"));
        OrderOnlineSaleDetailActivity detail = taking(id);
        SalesTesting.clickLabel(detail, "确认");
        waitUntil("taken", detail::isFinishing);
        // Here too, a taken order ends in state "3".
        assertEquals("3", backend.server().store().find("OnlineOrder", id).get("ShopOrderState").getAsString());
    }

    @Test
    public void serialsPickedForEachLineAreTakenWithTheirLines() throws Exception {
        // the shop keeps serial numbers; the order has a second line, 雪碧, and each product has one serial in stock
        JsonObject config = backend.server().store().findFirst("SysConfig", r -> shop.equals(r.get("ContactId").getAsString()));
        // Serial keeping is switched on in the stored config.
        backend.server().store().update("SysConfig", config.get("SysConfigId").getAsString(), SalesTesting.obj("IsOpenSN", "1"));
        String sprite = SalesTesting.product(backend.server(), shop, "雪碧", "4", "10");
        // A lambda cannot assign local variables, so the two lines are handed out through this
        // array.
        JsonObject[] lines = new JsonObject[2];
        String id = waitingOrder(line -> {
            line.addProperty("SaleCount", "1");
            line.addProperty("SNManage", "1");
            // deepCopy makes the second line a separate object. It copies the count of 1 and
            // SNManage set just above, and only product and name are changed after that.
            lines[1] = line.deepCopy();
            lines[1].addProperty("ProductId", sprite);
            lines[1].addProperty("ProductName", "雪碧");
            lines[0] = line;
        });
        JsonArray both = new JsonArray();
        both.add(lines[0]);
        both.add(lines[1]);
        JsonObject change = new JsonObject();
        change.add("ProductList", both);
        // The order was inserted with the first line only, so its stored ProductList is replaced
        // by both lines.
        backend.server().store().update("OnlineOrder", id, change);
        // Each serial is stored in its line's warehouse, which is the same shop warehouse for both
        // lines.
        serial(lines[0], "SN-COLA");
        serial(lines[1], "SN-SPRITE");

        OrderOnlineSaleDetailActivity detail = taking(id);
        detail.findViewById(R.id.rl_product).performClick();
        Intent toProducts = shadowOf(detail).getNextStartedActivity();
        // The started intent is copied, so toProducts stays intact as the request passed back with
        // the result below.
        OrderOnlineSaleProductActivity products = SalesTesting.open(OrderOnlineSaleProductActivity.class, new Intent(toProducts));
        // the serials of the second line first, then those of the first
        pickSerial(products, 1);
        pickSerial(products, 0);
        SalesTesting.clickLabel(products, "保存");
        assertTrue("the lines with their serials saved", products.isFinishing());
        // The product screen's result is handed to the detail by hand, as Robolectric does not
        // deliver it itself.
        shadowOf(detail).receiveResult(toProducts, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
        BackendRule.settle();
        SalesTesting.clickLabel(detail, "确认");
        waitUntil("taken", detail::isFinishing);

        JsonArray stored = backend.server().store().find("OnlineOrder", id).getAsJsonArray("ProductList");
        // SNList is read as a string, so the checks only look for each serial in its own line.
        assertTrue(stored.get(0).getAsJsonObject().get("SNList").getAsString().contains("SN-COLA"));
        assertTrue(stored.get(1).getAsJsonObject().get("SNList").getAsString().contains("SN-SPRITE"));
    }

    @Test
    public void aWarehouseTheUserMayNotUseIsClearedOnItsOwnLine() throws Exception {
        JsonObject on = new JsonObject();
        on.addProperty("IsOpenMultiWarehouse", true);
        backend.server().store().update("SysConfig", backend.server().store().findFirst("SysConfig",
                r -> shop.equals(r.get("ContactId").getAsString())).get("SysConfigId").getAsString(), on);
        SalesTesting.logInOnScreen();
        // a second line, 雪碧, from 二店's warehouse; the owner is stored as a user of the head branch only
        JsonObject branch = SalesTesting.obj("BranchName", "二店");
        branch.addProperty("ContactId", shop);
        JsonObject other = SalesTesting.obj("WarehouseName", "二店仓库");
        other.addProperty("ContactId", shop);
        other.addProperty("BranchId", backend.server().store().insert("Branch", "BranchId", branch).get("BranchId").getAsString());
        String otherId = backend.server().store().insert("Warehouse", "WarehouseId", other).get("WarehouseId").getAsString();
        String sprite = SalesTesting.product(backend.server(), shop, "雪碧", "4", "10");
        JsonArray both = new JsonArray();
        // The consumer collects the stored line and a copy moved to the other branch's warehouse;
        // both replace the ProductList after the insert.
        String id = waitingOrder(line -> {
            JsonObject second = line.deepCopy();
            second.addProperty("ProductId", sprite);
            second.addProperty("ProductName", "雪碧");
            second.addProperty("WarehouseId", otherId);
            second.addProperty("WarehouseName", "二店仓库");
            both.add(line);
            both.add(second);
        });
        JsonObject change = SalesTesting.obj("IsMultiWarehouse", "1");
        change.add("ProductList", both);
        backend.server().store().update("OnlineOrder", id, change);
        // Taking the owner's admin flag away leaves them a user of the head branch only.
        backend.server().store().update("User", SalesTesting.owner(backend.server(), shop).get("UserId").getAsString(),
                SalesTesting.obj("IsAdmin", "false"));

        // The detail is opened without taking, because the product screen must be opened before
        // the warehouse answer is settled.
        OrderOnlineSaleDetailActivity detail = SalesTesting.open(OrderOnlineSaleDetailActivity.class,
                new Intent().putExtra("SaleId", id));
        BackendRule.settle();
        // 接单, then 商品 before the warehouse answer is in
        detail.findViewById(R.id.btn_confirm).performClick();
        detail.findViewById(R.id.rl_product).performClick();
        OrderOnlineSaleProductActivity products = SalesTesting.open(OrderOnlineSaleProductActivity.class,
                shadowOf(detail).getNextStartedActivity());
        // Only now is the pending answer let in, while the product screen is already showing.
        BackendRule.settle();
        ListView rows = products.findViewById(R.id.lv_product_list);
        assertEquals("默认仓库", warehouseOf(rows, 0));
        // The line on the other branch's warehouse has its warehouse cleared, while the first line
        // keeps its own.
        assertEquals("", warehouseOf(rows, 1));
    }

    /**
     * Builds the row's view afresh through the adapter and reads the text of its warehouse select.
     */
    private static String warehouseOf(ListView rows, int row) {
        return ((com.obbedor.app.core.views.SelectView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.sv_warehouse)).getText();
    }

    /** The serial in stock of the line's product in its warehouse, as a purchase stores it. */
    private void serial(JsonObject line, String serialNo) {
        // Stored with the line's product and warehouse, so the serial screen finds it in stock for
        // that line.
        JsonObject serial = SalesTesting.obj("SerialNo", serialNo);
        serial.addProperty("ContactId", shop);
        serial.addProperty("ProductId", line.get("ProductId").getAsString());
        serial.addProperty("WarehouseId", line.get("WarehouseId").getAsString());
        backend.server().store().insert("ProductSN", "SerialId", serial);
    }

    /** The row's 选择序列号 opens the serial screen, where the one serial in stock is ticked and confirmed. */
    private static void pickSerial(OrderOnlineSaleProductActivity products, int row) {
        ListView list = products.findViewById(R.id.lv_product_list);
        // A row built by getView still carries the click handler, so the serial button on it
        // starts the serial screen.
        list.getAdapter().getView(row, null, list).findViewById(R.id.must_add_sn_btn).performClick();
        Intent select = shadowOf(products).getNextStartedActivity();
        SNSelectListActivity serials = SalesTesting.open(SNSelectListActivity.class, new Intent(select));
        ListView sns = serials.findViewById(R.id.sn_list);
        // The serial list is loaded asynchronously; exactly one serial is expected, the one stored
        // for this line.
        waitUntil("the serial in stock", () -> sns.getAdapter().getCount() == 1);
        sns.getAdapter().getView(0, null, sns).findViewById(R.id.check_img).performClick();
        serials.findViewById(R.id.btn_confirm).performClick();
        // The confirmed selection is handed back to the product screen by hand, with the request
        // intent that started it.
        shadowOf(products).receiveResult(select, shadowOf(serials).getResultCode(), shadowOf(serials).getResultIntent());
    }
}
