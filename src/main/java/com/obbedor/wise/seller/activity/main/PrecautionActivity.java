package com.obbedor.wise.seller.activity.main;

import android.content.Intent;
import android.os.Bundle;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.event.ShowRedDotEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 注意事项: the reminders a push marks with the red dot of the home top bar (stock warnings).
 * Opening it clears that dot.
 */
public class PrecautionActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_precaution);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle(getString(R.string.shell_title_precaution));
        EventBus.getDefault().postSticky(new ShowRedDotEvent(ShowRedDotEvent.EventType.EVENT_TYPE_HIDE_RED_DOT,
                PrecautionActivity.class.getSimpleName()));
        findViewById(R.id.shell_precaution_stock_warning).setOnClickListener(v ->
                startActivity(new Intent(WiseActions.StockWarning_Action)));
    }
}
