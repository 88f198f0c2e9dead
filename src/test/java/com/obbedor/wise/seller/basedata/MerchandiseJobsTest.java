package com.obbedor.wise.seller.basedata;

import static com.obbedor.wise.seller.basedata.BaseDataTesting.click;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.dialogMessage;
import static com.obbedor.wise.seller.basedata.BaseDataTesting.open;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.basedata.MerchandiseSaveActivity;
import com.obbedor.wise.seller.activity.basedata.UnitSelectActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import stubs.backend.BaseDataActions;

/** Products: add one with a unit chosen on the unit screen; an empty name is refused. */
@RunWith(RobolectricTestRunner.class)
public class MerchandiseJobsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        BaseDataTesting.logIn(backend.server());
    }

    private List<JsonObject> products() {
        return backend.server().store().filter("Product", r -> true);
    }

    private MerchandiseSaveActivity addScreen() {
        return open(MerchandiseSaveActivity.class, new Intent(WiseActions.AddMerchandise_Action)
                .putExtra("classType", "AddMerchandise"));
    }

    @Test
    public void addProductWithAUnit() throws Exception {
        JsonObject unit = BaseDataTesting.obj("UnitName", "瓶");
        unit.addProperty("IsStop", "0");
        unit.addProperty("IsDecimal", "0");
        unit.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        BaseDataTesting.post(BaseDataActions.ACT_UNIT_SAVE, unit);

        MerchandiseSaveActivity add = addScreen();
        // the unit field opens the unit choice; the chosen unit comes back to the product screen
        add.findViewById(R.id.unit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        UnitSelectActivity select = open(UnitSelectActivity.class, new Intent(pick.intent));
        ListView lv = (ListView) select.findViewById(R.id.unit_listview);
        waitUntil("the units listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        lv.getOnItemClickListener().onItemClick(lv, null, 0, 0);
        shadowOf(add).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        ((FormEditText) add.findViewById(R.id.product_name)).setText("可乐");
        ((TextView) add.findViewById(R.id.product_no)).setText("SP001");
        click(add, "保存");
        waitUntil("the product saved", () -> !products().isEmpty());
        JsonObject saved = products().get(0);
        assertEquals("可乐", saved.get("ProductName").getAsString());
        assertEquals("SP001", saved.get("ProductCode").getAsString());
    }

    @Test
    public void emptyNameIsRefused() {
        MerchandiseSaveActivity add = addScreen();
        click(add, "保存");
        assertTrue(dialogMessage().contains("商品名称"));
        assertTrue(products().isEmpty());
    }
}
