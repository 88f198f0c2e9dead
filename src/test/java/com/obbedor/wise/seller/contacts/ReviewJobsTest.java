/*
 * Exercises the review of online-shop members: setup logs in and inserts one waiting member
 * directly into the fake backend's store, review() opens the waiting list and then that member's
 * review screen, and the two tests save it passed or refused. Results are read back from the
 * store: a passed review creates a customer and links the member to it, while a refused one leaves
 * the customers empty.
 */
package com.obbedor.wise.seller.contacts;

import static com.obbedor.wise.seller.contacts.ContactsTesting.click;
import static com.obbedor.wise.seller.contacts.ContactsTesting.only;
import static com.obbedor.wise.seller.contacts.ContactsTesting.str;
import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.order.contacts.CustomSupplierOrderDetailActivity;
import com.obbedor.wise.seller.order.contacts.CustomSupplierOrderListActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Online-shop members waiting for review: listed, opened, passed (the customer is saved) or
 * refused (nothing saved).
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {

    /**
     * A new backend for each test, so a customer created by passing never shows up in the refusal
     * test.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void logIn() throws Exception {
        ContactsTesting.logIn(backend.server());
        // a member asks to order through the online shop (the request comes from the shop's web page)
        JsonObject m = new JsonObject();
        m.addProperty("ContactId", UserLoginInfo.getInstances().getContactId());
        m.addProperty("UserLoginName", "wx_zhao");
        m.addProperty("ClientName", "赵六");
        m.addProperty("ClientLink", "赵六");
        m.addProperty("ClientTel", "13700000000");
        m.addProperty("ClientRank", "0");
        m.addProperty("BusiUserId", "");
        m.addProperty("BusiUserName", "");
        m.addProperty("BusiUserIsDel", "0");
        m.addProperty("TemporaryClient", "0");
        m.addProperty("CreateDate", "2026-12-01 10:00:00");
        // ExamineState "0" marks the request as waiting; the tests expect "1" after passing and
        // "2" after refusing.
        m.addProperty("ExamineState", "0");
        // Stored in the OrderPlusUser table under the key UserId, without going through any
        // screen.
        backend.server().store().insert("OrderPlusUser", "UserId", m);
    }

    /** The review screen of the waiting member, opened from the waiting list. */
    private CustomSupplierOrderDetailActivity review() {
        // In Wait_Custom mode the list keeps its rows in listData_one, which rowOf reads.
        CustomSupplierOrderListActivity list = Robolectric.buildActivity(CustomSupplierOrderListActivity.class,
                new Intent().putExtra("operateParam", "Wait_Custom")).setup().get();
        // the list puts a date heading row before the member's row
        waitUntil("the waiting member listed", () -> rowOf(list) >= 0);
        // Uses the computed index, not 0, because a heading row comes first.
        list.onItemClick(null, null, rowOf(list), 0);
        Intent toReview = shadowOf(list).getNextStartedActivity();
        CustomSupplierOrderDetailActivity review = Robolectric.buildActivity(CustomSupplierOrderDetailActivity.class, toReview)
                .setup().get();
        // the default customer class (a required field) comes with its own answer
        waitUntil("the request shown", () -> "赵六".equals(((FormEditText) review.findViewById(R.id.name)).getText())
                && !((DropDownView) review.findViewById(R.id.classId)).getSelectValue().isEmpty());
        return review;
    }

    /**
     * Finds the member's own row: its login name matches and it lacks the ShowHead key that
     * heading rows carry; it returns -1 until the list has loaded.
     */
    private static int rowOf(CustomSupplierOrderListActivity list) {
        for (int i = 0; i < list.listData_one.size(); i++) {
            if ("wx_zhao".equals(list.listData_one.get(i).get("UserLoginName")) && !list.listData_one.get(i).containsKey("ShowHead")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void passingTheReviewSavesTheCustomer() {
        CustomSupplierOrderDetailActivity review = review();
        click(review, "保存");
        waitUntil("the review passed", review::isFinishing);
        // A passed review creates the customer from the member's request, with the requested name.
        JsonObject customer = only(backend.server().store().filter("Custom", r -> true));
        assertEquals("赵六", str(customer, "ClientName"));
        JsonObject member = only(backend.server().store().filter("OrderPlusUser", r -> true));
        assertEquals("1", str(member, "ExamineState"));
        // The member is marked passed and carries the new customer's ClientId, tying the two
        // records together.
        assertEquals(str(customer, "ClientId"), str(member, "ClientId"));
    }

    @Test
    public void refusingTheReviewSavesNothing() {
        CustomSupplierOrderDetailActivity review = review();
        // Tapping the examine image switches the decision to refused before saving.
        review.findViewById(R.id.examine_img).performClick();
        click(review, "保存");
        waitUntil("the review refused", review::isFinishing);
        assertTrue(backend.server().store().filter("Custom", r -> true).isEmpty());
        // The member record stays, marked refused with "2".
        assertEquals("2", str(only(backend.server().store().filter("OrderPlusUser", r -> true)), "ExamineState"));
    }
}
