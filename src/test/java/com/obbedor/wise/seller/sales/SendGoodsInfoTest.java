/*
 * Checks that the send-goods info screen shows the delivery fields an out-bill screen passes as
 * intent extras, and that they cannot be edited. A shop is logged in first. The intent is built
 * with the four IOInListDataAdapter extras and opened through SalesTesting.open. Each field is
 * then read back by its view id. The edit helper walks the view tree to reach the EditText inside
 * the remark field, because that inner view is the one whose enabled flag is checked.
 */
package com.obbedor.wise.seller.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.app.core.views.FormRemarkEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.SendGoodsInfoActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Send-goods info: the out-bill screens open it with the bill's delivery fields, shown read-only. */
@RunWith(RobolectricTestRunner.class)
public class SendGoodsInfoTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void showsTheDeliveryFieldsOfTheBill() throws Exception {
        // The returned ContactId is not used; the call is made only to log the shop in.
        SalesTesting.logIn(backend.server());
        // the extras IOOutDetailActivity / IOOutAddActivity put on their send-goods row's intent
        Intent open = new Intent(WiseActions.SendGoodsInfo_Action)
                .putExtra(IOInListDataAdapter.PARAM_ReceDate, "2026-12-18")
                .putExtra(IOInListDataAdapter.PARAM_ReceAddress, "中山路1号")
                .putExtra(IOInListDataAdapter.PARAM_ClientTel, "13800000000")
                .putExtra(IOInListDataAdapter.PARAM_ClientLink, "张三");
        SendGoodsInfoActivity info = SalesTesting.open(SendGoodsInfoActivity.class, open);

        // The result of getText is compared directly with a String, so each extra must come back
        // exactly as it was put on the intent.
        assertEquals("2026-12-18", ((FormEditText) info.findViewById(R.id.sendTime)).getText());
        assertEquals("张三", ((FormEditText) info.findViewById(R.id.linkMan)).getText());
        assertEquals("13800000000", ((FormEditText) info.findViewById(R.id.linkTel)).getText());
        // The remark field is a container: its text is read here, and its inner EditText is
        // checked below.
        FormRemarkEditText address = info.findViewById(R.id.receaddress);
        assertEquals("中山路1号", address.getText());
        // the address cannot be edited here
        assertFalse(edit(address).isEnabled());
        info.finish();
    }

    /**
     * Walks the tree depth-first in child order and returns the first EditText it meets, or null
     * if the subtree has none. A view that is neither an EditText nor a ViewGroup ends its branch
     * at once.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // The instanceof test sits in the loop condition, so a plain View skips the body and is
        // never cast to ViewGroup.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }
}
