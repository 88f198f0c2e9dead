/*
 * Shows a single guide layout; tapping its image finishes the activity, returning to whichever
 * screen started it.
 */
package com.obbedor.wise.seller.order.marketing;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.wise.seller.order.R;

public class ReletedProductGiude extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.releted_product_guide);
		findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
			@Instrumented
			@Override
			public void onClick(View view) {
				VdsAgent.onClick(this, view);
				finish();
			}
		});
	}
}
