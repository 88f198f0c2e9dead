/*
 * Menu of the two table-card templates. Tapping modle1 or modle2 opens TCardActivity with "type"
 * set to "1" or "2", which picks that screen's title and the card it queries. Outside online mode
 * a toast appears and finish() is called, but onCreate has no return, so both click listeners are
 * still attached.
 */
package com.obbedor.wise.seller.order.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.order.R;

public class TCardListActivity extends BaseActivity {
    
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_tai_card_list);
		
		TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.titleBar);
		titleBar.setTitle("台卡");
		
		if(!BusiUtil.isOnlinePattern()){
			AndroidUtil.showToastMessage(TCardListActivity.this, "兼容模式不支持该功能", Toast.LENGTH_SHORT);
			// finish() only schedules the close; the rest of onCreate still runs.
			this.finish();
		}
		
		this.findViewById(R.id.modle1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				Intent intent = new Intent();
				intent.setClass(TCardListActivity.this, TCardActivity.class);
				// "1" gives TCardActivity the template 1 title.
				intent.putExtra("type", "1");
				startActivity(intent);
			}
		});
		
		this.findViewById(R.id.modle2).setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View arg0) {
				VdsAgent.onClick(this, arg0);
				Intent intent = new Intent();
				intent.setClass(TCardListActivity.this, TCardActivity.class);
				// "2" reaches TCardActivity's else branch, the same branch any value other than
				// "1" takes.
				intent.putExtra("type", "2");
				startActivity(intent);
			}
		});
	}
	
}
