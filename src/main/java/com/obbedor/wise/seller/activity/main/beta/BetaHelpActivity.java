/*
 * Runs a tap-through help overlay. Each tap on rl_main replaces its background with the next help
 * image, from beta_help2 to beta_help6, and the tap after the last image closes the screen. The
 * close view ends the overlay at any step. Back is swallowed, and finish turns off the exit
 * animation.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.R;

public class BetaHelpActivity extends BaseActivity{

    private View helpView;
    /**
     * Counts the pages shown so far. Starting at 1 treats the layout's own background as page one,
     * so step n moves to image n+1.
     */
    private int currentStep=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beta_activity_help);
        setupListeners();
    }

    private void setupListeners() {
        helpView = findViewById(R.id.rl_main);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
               // Trace: taps one to five show help2 through help6. On the sixth tap currentStep is
               // 6, so finish runs, and the counter still increments afterwards.
               if(currentStep==1)
                   helpView.setBackgroundResource(R.drawable.beta_help2);
               else if(currentStep==2)
                   helpView.setBackgroundResource(R.drawable.beta_help3);
               else if(currentStep==3)
                   helpView.setBackgroundResource(R.drawable.beta_help4);
               else if(currentStep==4)
                   helpView.setBackgroundResource(R.drawable.beta_help5);
               else if(currentStep==5)
                   helpView.setBackgroundResource(R.drawable.beta_help6);
               else
                    finish();

                currentStep++;
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is neither handled nor passed to super, so the activity's normal back handling is
        // skipped. The close view and the final tap are the only ways out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero transition resources make the overlay vanish at once instead of animating out.
        overridePendingTransition(0,0);
    }
}
