/*
 * Builds the funds "more" menu screen. It shows item_207 only when the logged-in user's write-off
 * option is on; otherwise it hides that item and turns off the line on item_206.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.os.Bundle;
import android.view.View;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.beta.view.BetaSecondMenuItemView;

public class BetaFundsMoreActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beta_funds_more_activity);
        TitleBarView titleBar =  ((TitleBarView)findViewById(R.id.titleBar));
        titleBar.setTitle("资金-更多");

        // The flag is read only in onCreate, so a change made after the screen opens does not show
        // until the activity is created again.
        if(UserLoginInfo.getInstances().getIsOpenWriteOff()){
            findViewById(R.id.item_207).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.item_207).setVisibility(View.GONE);
            ((BetaSecondMenuItemView)findViewById(R.id.item_206)).setLineVisibility(false);
        }
    }
}
