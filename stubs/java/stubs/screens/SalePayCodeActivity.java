// Stand-in for the pay-code screen of a sale (WiseActions.SalePayCode_Action): the mobile payment
// service is not rebuilt. It shows the amount and answers "not paid": result 99 (a payment screen's
// answer) with IsPaySuccess false, whichever way it is left.
package stubs.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SalePayCodeActivity extends Activity {

    public static final String MSG_NOT_PAID = "移动支付服务暂未开通，未支付";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(99, new Intent().putExtra("IsPaySuccess", false));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        String amount = getIntent().getStringExtra("Amount");
        text.setText((amount == null ? "" : "金额：" + amount + "\n") + MSG_NOT_PAID);
        Button back = new Button(this);
        back.setText("返回");
        back.setOnClickListener(v -> finish());
        root.addView(text);
        root.addView(back);
        setContentView(root);
    }
}
