package com.obbedor.app.core.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;

import java.util.List;

/**
 * Pager of the setup guide (InitMenuActivity): one page per given view, the page object being
 * the view itself. The entries on the pages open the opening-balance screens (products' stock,
 * customers' receivables, suppliers' payables, accounts) and the query of them from the activity.
 */
public class InitViewPagerAdapter extends HelpViewPagerAdapter {

	private final Activity activity;

	public InitViewPagerAdapter(List<View> views, Activity activity) {
		super(views, activity);
		this.activity = activity;
		if (views != null) {
			for (View page : views) {
				wire(page, R.id.init_product, WiseActions.InitProduct_Action);
				wire(page, R.id.init_client, WiseActions.InitReceiveList_Action);
				wire(page, R.id.init_supplier, WiseActions.InitPayList_Action);
				wire(page, R.id.init_account, WiseActions.InitAccountList_Action);
				wire(page, R.id.init_query, "com.obbedor.wise.seller.order.action.BeginningDataQueryActivity");
			}
		}
	}

	/** The entry with this id on the page (if it has one) opens the screen of the action. */
	private void wire(View page, int id, final String action) {
		View entry = page.findViewById(id);
		if (entry == null)
			return;
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(action));
			}
		});
	}
}
