// Stand-in for the camera scanner screen (WiseActions.Scan_Action): the camera scanner is a device
// part the first commit does not hold. The user types the code instead; it returns as a scan
// result does: RESULT_OK with the code in the extra "SCAN_RESULT". Back returns nothing.
package stubs.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        String scanHint = getIntent().getStringExtra("ScanHint");
        hint.setText(scanHint == null ? "请输入条码" : scanHint);
        final EditText code = new EditText(this);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString().trim()));
            finish();
        });
        root.addView(hint);
        root.addView(code);
        root.addView(ok);
        setContentView(root);
    }
}
