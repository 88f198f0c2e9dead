package com.obbedor.wise.seller.sales;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.sale.ContinuePayActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleDetailActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.SalesActions;

/**
 * Sale: a sale whose WeChat payment never came is paid later from its detail (opened from the sales list),
 * with another account; when its account has been stopped since, no account is set and the save is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinuePayTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private String shop;

    @Before
    public void logIn() throws Exception {
        shop = SalesTesting.logIn(backend.server());
    }

    /** A sale of 30.00 saved as the form saves it with a WeChat account (IsStop as given): the payment never came; its SaleId. */
    private String unpaidSale(String isStop) throws Exception {
        JsonObject wx = SalesTesting.obj("AccountName", "微信");
        wx.addProperty("ContactId", shop);
        wx.addProperty("AccountType", "2");
        wx.addProperty("IsStop", isStop);
        String wxId = backend.server().store().insert("Account", "AccountId", wx).get("AccountId").getAsString();
        JsonObject sale = JsonParser.parseString("{Client:'张三',SaleAmt:'30',ShouldPayAmt:'30',DiscMony:'30',AccountType:'2',"
                + "ListData:[{ProductId:'p',ProductName:'可乐',SaleCount:'10',SalePrice:'3',SaleAmt:'30'}]}").getAsJsonObject();
        sale.addProperty("ContactId", shop);
        sale.addProperty("AcId", wxId);
        return SalesTesting.post(SalesActions.ACT_SALE_SAVE, sale).get("Data").getAsString();
    }

    /** The sale's detail from the sales list, its continue-pay row shown (for an unpaid mobile payment). */
    private ActivityController<SaleDetailActivity> detail(String saleId) {
        SaleListActivity list = SalesTesting.open(SaleListActivity.class, new Intent(WiseActions.SaleList_Action));
        waitUntil("the sale", () -> list.listData.stream().anyMatch(r -> saleId.equals(r.get("SaleId"))));
        list.onItemClick(null, null, SalesTesting.row(list.listData, "SaleId", saleId), 0);
        ActivityController<SaleDetailActivity> c = SalesTesting.controller(SaleDetailActivity.class,
                shadowOf(list).getNextStartedActivity());
        waitUntil("the continue-pay row", () -> c.get().findViewById(R.id.ll_con_pay).getVisibility() == View.VISIBLE);
        BackendRule.settle();
        return c;
    }

    /** The sale's detail; its continue-pay row opens the pay screen. */
    private ContinuePayActivity payScreen(String saleId) {
        SaleDetailActivity detail = detail(saleId).get();
        SalesTesting.forgetStarted(detail);
        detail.findViewById(R.id.ll_con_pay).performClick();
        Intent[] pay = new Intent[1];
        waitUntil("the pay screen", () -> (pay[0] = shadowOf(detail).getNextStartedActivity()) != null);
        return SalesTesting.open(ContinuePayActivity.class, pay[0]);
    }

    @Test
    public void payTheRestInCash() throws Exception {
        String cash = SalesTesting.account(backend.server(), shop);
        String saleId = unpaidSale("0");

        ContinuePayActivity pay = payScreen(saleId);
        assertEquals("30.00", ((FormEditText) pay.findViewById(R.id.fareceAmt)).getText());
        // the cash account, picked in the account picker the field opens
        SalesTesting.forgetStarted(pay);
        pay.findViewById(R.id.account).performClick();
        Intent pick = shadowOf(pay).getNextStartedActivity();
        shadowOf(pay).receiveResult(pick, 1, new Intent().putExtra("Id", cash).putExtra("Name", "现金").putExtra("AccountType", "0"));
        ((FormEditText) pay.findViewById(R.id.realAmt)).setText("30");
        SalesTesting.clickLabel(pay, "完成");
        waitUntil("saved", pay::isFinishing);

        JsonObject stored = backend.server().store().find("Sale", saleId);
        assertEquals("30.00", stored.get("ReceAmt").getAsString());
        assertEquals(cash, stored.get("AccountId").getAsString());
        assertEquals("30.00", backend.server().store().find("Account", cash).get("TotalAmt").getAsString());
    }

    /** Back on the detail after a bill changed elsewhere, it is reloaded: its line shows once, its payment still asked for. */
    @Test
    public void aReloadedDetailShowsItsLineOnce() throws Exception {
        ActivityController<SaleDetailActivity> detail = detail(unpaidSale("0"));
        detail.pause().stop();
        // as a screen leaves it when it changed a bill (voided, closed, saved)
        BaseListActivity.isRunReloadOnce = true;
        detail.restart().start().resume();
        BackendRule.settle();
        assertEquals(1, ((LinearLayout) detail.get().findViewById(R.id.listView)).getChildCount());
        // nothing left over for its next page either
        assertEquals(1, detail.get().listData.size());
        detail.pause().stop().destroy();
    }

    @Test
    public void aStoppedAccountIsNotSet() throws Exception {
        String saleId = unpaidSale("1");
        ContinuePayActivity pay = payScreen(saleId);
        SalesTesting.clickLabel(pay, "完成");
        assertEquals("请选择结算账户。", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        assertEquals("0.00", backend.server().store().find("Sale", saleId).get("ReceAmt").getAsString());
    }
}
