// Stand-in for the camera scanner screen (WiseActions.Scan_Action, and its continuous scan for the
// sale forms with stock in/out off, NOT_OPEN_WAREHOUSE_SALE_SCAN_ACTION): the camera scanner is a
// device part the first commit does not hold. The user types the code instead; it returns as a scan
// result does: RESULT_OK with the code in the extra "SCAN_RESULT". Opened for a bill
// (IsBusiContinuousScan) it looks the code's product up with the bar-code query
// (ACT_QueryMerchandiseByBarCode) and returns result 20 with the product (the answer's Data) in
// "ProInfo" and the code in "BarCode"; a code of no product shows "未扫描到商品" and stays.
// Back returns nothing.
package stubs.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends BaseActivity {

    private EditText code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        String scanHint = getIntent().getStringExtra("ScanHint");
        hint.setText(scanHint == null ? "请输入条码" : scanHint);
        code = new EditText(this);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            if (getIntent().getBooleanExtra("IsBusiContinuousScan", false)) {
                try {
                    saleAndstorageBusiness.queryMerchandiseByBarCode(code.getText().toString().trim(),
                            getIntent().getStringExtra("WarehouseId"), "1", "", "1", "1",
                            getIntent().getIntExtra("BillType", -1), getIntent().getIntExtra("SaleType", -1),
                            getIntent().getCharSequenceExtra("ContactName"), getIntent().getStringExtra("BranchId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString().trim()));
            finish();
        });
        root.addView(hint);
        root.addView(code);
        root.addView(ok);
        setContentView(root);
    }

    @Override
    public void handle(Object data, MessageType type) {
        if (data instanceof BusinessData
                && SaleAndStorageBusiness.ACT_QueryMerchandiseByBarCode.equals(((BusinessData) data).getActionName())) {
            JSONObject answer = ((BusinessData) data).getData();
            JSONObject product = answer.optJSONObject(BusinessData.PARAM_DATA);
            if (!answer.optBoolean(BusinessData.RP_IsSuccess)) {
                alert(answer.optString(BusinessData.RP_Message));
            } else if (product != null && product.optBoolean("HasData")) {
                setResult(20, new Intent().putExtra("ProInfo", product.toString())
                        .putExtra("BarCode", code.getText().toString().trim()));
                finish();
            } else {
                AndroidUtil.showToastMessage(this, "未扫描到商品", Toast.LENGTH_LONG);
            }
        }
        super.handle(data, type);
    }
}
