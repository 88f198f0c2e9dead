package com.obbedor.app.core.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.R;

import java.util.List;

/**
 * Pager of the setup guide (InitMenuActivity): one page per given view, the page object being
 * the view itself. The entries on the pages open the opening-balance screens (products' stock,
 * customers' receivables, suppliers' payables, accounts) and the query of them from the activity.
 */
public class InitViewPagerAdapter extends PagerAdapter {

	private List<View> views;
	private Activity activity;

	public InitViewPagerAdapter(List<View> views, Activity activity) {
		this.views = views;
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

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = views.get(position);
		if (page.getParent() == null)
			container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
