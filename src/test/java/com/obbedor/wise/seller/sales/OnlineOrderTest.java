package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.sale.OrderOnlineRemittanceActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleDetailActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleListActivity;
import com.obbedor.wise.seller.order.sale.OrderOnlineSaleLogActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.SalesActions;

/** Online sales: a web-store order in the list, its detail, its log (a price change) and its remittance; an order taken. */
@RunWith(RobolectricTestRunner.class)
public class OnlineOrderTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    @Test
    public void listDetailLogAndRemittance() throws Exception {
        // an order a customer placed in the web store (not made by this program) and paid by transfer
        JsonObject web = JsonParser.parseString("{SaleNo:'WD1',ClientName:'网店客户',ShopOrderState:'2',SaleAmt:'8',"
                + "FAReceAmt:'8',RemitBankName:'工商银行',RemitBankAccount:'6222',RemitBankAccountName:'王五',"
                + "ProductList:[{ProductId:'p',ProductName:'可乐',SaleCount:'2',SalePrice:'4',SaleAmt:'8'}]}").getAsJsonObject();
        web.addProperty("ContactId", shop);
        String id = backend.server().store().insert("OnlineOrder", "SaleId", web).get("SaleId").getAsString();
        JsonObject price = SalesTesting.obj("SaleId", id);
        price.addProperty("ContactId", shop);
        price.addProperty("OtherAmt", "-1");
        SalesTesting.post(SalesActions.ACT_ONLINE_CHANGE_PRICE, price);

        OrderOnlineSaleListActivity list = SalesTesting.open(OrderOnlineSaleListActivity.class,
                new Intent(WiseActions.OrderOnlineSaleList_Action));
        waitUntil("the order", () -> list.listData_one.stream().anyMatch(r -> id.equals(r.get("SaleId"))));
        list.onItemClick(null, null, SalesTesting.row(list.listData_one, "SaleId", id), 0);

        OrderOnlineSaleDetailActivity detail = SalesTesting.open(OrderOnlineSaleDetailActivity.class,
                shadowOf(list).getNextStartedActivity());
        waitUntil("the detail", () -> "网店客户".equals(String.valueOf(
                ((com.obbedor.app.core.views.EditView) detail.findViewById(R.id.ev_client)).getText())));

        detail.findViewById(R.id.rl_pay_state).performClick();
        OrderOnlineSaleLogActivity log = SalesTesting.open(OrderOnlineSaleLogActivity.class,
                shadowOf(detail).getNextStartedActivity());
        LinearLayout logs = log.findViewById(R.id.ll_list);
        waitUntil("the log", () -> logs.getChildCount() == 1);
        assertEquals("改价", ((TextView) logs.getChildAt(0).findViewById(R.id.tv_flag)).getText().toString());

        detail.findViewById(R.id.sv_remittance_info).performClick();
        OrderOnlineRemittanceActivity remit = SalesTesting.open(OrderOnlineRemittanceActivity.class,
                shadowOf(detail).getNextStartedActivity());
        assertEquals("工商银行", ((TextView) remit.findViewById(R.id.tv_remittance_bank)).getText().toString());
        assertEquals("7.00", String.valueOf(
                ((com.obbedor.app.core.views.EditView) remit.findViewById(R.id.ev_remittance_amt)).getText()));
    }

    @Test
    public void onAccountOrderIsTakenWithTheRemark() throws Exception {
        // a shopper's order on account (the web store's default pay way), waiting to be taken, on the shop's warehouse
        String productId = SalesTesting.product(backend.server(), shop, "可乐", "4", "10");
        JsonObject warehouse = backend.server().store().findFirst("Warehouse", r -> shop.equals(r.get("ContactId").getAsString()));
        JsonObject user = SalesTesting.owner(backend.server(), shop);
        JsonObject web = JsonParser.parseString("{SaleNo:'WD2',ClientName:'网店客户',ShopOrderState:'2',PayWay:'4',SaleAmt:'8',"
                + "FAReceAmt:'8',DeliveryPeople:'李四',DeliveryPhone:'13800000001',DeliveryAddress:'北京路1号',Remark:'',"
                + "ProductList:[{ProductName:'可乐',ProductUnitName:'瓶',SaleCount:'2',SalePrice:'4',SaleAmt:'8',UnitRatio:'1'}]}").getAsJsonObject();
        web.addProperty("ContactId", shop);
        web.addProperty("WarehouseId", warehouse.get("WarehouseId").getAsString());
        web.addProperty("WarehouseName", warehouse.get("WarehouseName").getAsString());
        web.addProperty("SaleUserId", user.get("UserId").getAsString());
        web.addProperty("SaleUserName", "店主");
        JsonObject line = web.getAsJsonArray("ProductList").get(0).getAsJsonObject();
        line.addProperty("ProductId", productId);
        line.addProperty("WarehouseId", warehouse.get("WarehouseId").getAsString());
        String id = backend.server().store().insert("OnlineOrder", "SaleId", web).get("SaleId").getAsString();

        OrderOnlineSaleDetailActivity detail = SalesTesting.open(OrderOnlineSaleDetailActivity.class,
                new Intent().putExtra("SaleId", id));
        BackendRule.settle();
        detail.findViewById(R.id.btn_confirm).performClick();
        BackendRule.settle();
        ((EditText) detail.findViewById(R.id.et_remark)).setText("下午送货");
        SalesTesting.clickLabel(detail, "确认");
        waitUntil("taken", detail::isFinishing);

        JsonObject stored = backend.server().store().find("OnlineOrder", id);
        assertEquals("3", stored.get("ShopOrderState").getAsString());
        assertEquals("下午送货", stored.get("Remark").getAsString());
    }
}
