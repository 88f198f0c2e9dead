/*
 * Shows a full-page tip with a solution head and body under a titled bar; both the back button and
 * the bottom button close the page. Callers go through launchActivity, which stores the four texts
 * as extras that onCreate reads back into the views.
 */
package com.obbedor.wise.seller.billcommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * A page explaining why a bill cannot go on: the tip, what to check (solution head and the
 * numbered points below it) and a button that returns to the bill.
 */
public class TipActivity extends BaseActivity {

    /**
     * Extra keys shared by launchActivity and onCreate. Both must use the same four names.
     */
    private static final String EXTRA_TIP = "Tip";
    private static final String EXTRA_SOLUTION_BOTTOM = "SolutionBottom";
    private static final String EXTRA_SOLUTION_HEAD = "SolutionHead";
    private static final String EXTRA_BUTTON_TEXT = "ButtonText";

    /**
     * Note the argument order: solutionBottom comes before solutionHead, so swapping the two
     * arguments puts each text in the other's view.
     */
    public static void launchActivity(Activity activity, String tip, String solutionBottom, String solutionHead,
                                      String buttonText) {
        Intent intent = new Intent(activity, TipActivity.class);
        intent.putExtra(EXTRA_TIP, tip);
        intent.putExtra(EXTRA_SOLUTION_BOTTOM, solutionBottom);
        intent.putExtra(EXTRA_SOLUTION_HEAD, solutionHead);
        intent.putExtra(EXTRA_BUTTON_TEXT, buttonText);
        // Started without a request code, so the caller gets no result back; finishing simply
        // returns to it.
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_tip);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("提示");
        titleBar.setBtnLeftOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_tip)).setText(getIntent().getStringExtra(EXTRA_TIP));
        ((TextView) findViewById(R.id.tv_solution_head)).setText(getIntent().getStringExtra(EXTRA_SOLUTION_HEAD));
        ((TextView) findViewById(R.id.tv_solution_bottom)).setText(getIntent().getStringExtra(EXTRA_SOLUTION_BOTTOM));
        Button button = (Button) findViewById(R.id.btn_tip_ok);
        button.setText(getIntent().getStringExtra(EXTRA_BUTTON_TEXT));
        button.setOnClickListener(v -> finish());
    }
}
