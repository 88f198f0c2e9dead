/*
 * Opens SendBillActivity for either a sales bill or a sales-return bill, filling the Intent extras
 * from a Gson JsonObject. The constructor stores the context, a type code and the JSON, and
 * sendBill picks the branch: 1 builds the sale Intent, 2 builds the return Intent, and any other
 * value starts nothing. Both branches put the record id under the same "BusiId" key, so the
 * receiving screen reads one key for either kind and tells them apart by "classType".
 */
package com.obbedor.app.core.share;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obbedor.wise.seller.activity.share.SendBillActivity;

public class SeedBillUtil {
    private JsonObject data;
    private int type = 1;   //1销售单，2销售退货
    private Context context;

    public SeedBillUtil(Context context, int type, JsonObject data){
        this.context = context;
        this.type = type;
        this.data = data;
    }

    public void sendBill(){
        if(type == 1)
            sendSaleBill();
        else if(type == 2)
            sendReturnBill();
    }

    private void sendSaleBill(){
        Intent i = new Intent(context, SendBillActivity.class);
        // The keys SaleId, ClientName, ClientId and SaleNo must be present: Gson's get returns
        // null for a missing key, and calling getAsString on it throws.
        i.putExtra("BusiId", data.get("SaleId").getAsString());
        i.putExtra("ClientName", data.get("ClientName").getAsString());
        i.putExtra("ClientId", data.get("ClientId").getAsString());
        i.putExtra("SaleNo", data.get("SaleNo").getAsString());
        i.putExtra("classType", "SaleDetailActivity");
        // This optional key is copied only when present, so without it the started screen gets no
        // such extra.
        if(data.has("PayHasStopOrDelProduct")) {
            i.putExtra("PayHasStopOrDelProduct", data.get("PayHasStopOrDelProduct").getAsString());
        }
        context.startActivity(i);
    }

    private void sendReturnBill(){
        Intent i = new Intent(context, SendBillActivity.class);
        // ReturnId fills the shared BusiId extra, and ReturnNo takes the place of SaleNo from the
        // sale branch.
        i.putExtra("BusiId", data.get("ReturnId").getAsString());
        i.putExtra("ClientName", data.get("ClientName").getAsString());
        i.putExtra("ClientId", data.get("ClientId").getAsString());
        i.putExtra("ReturnNo", data.get("ReturnNo").getAsString());
        i.putExtra("classType", "SaleReturnDetailActivity");
        context.startActivity(i);
    }

}
