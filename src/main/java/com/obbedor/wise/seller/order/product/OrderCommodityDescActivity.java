/*
 * Shows a product's description as HTML. onCreate sends a description query for the "ProductId"
 * extra, and the reply is expected back in handle. handle puts two stylesheet links from the app's
 * assets in front of the returned ProductDesc markup and loads the result into the layout's
 * WebView. With no "ProductId" extra, no query is sent and the page stays empty.
 */
package com.obbedor.wise.seller.order.product;

import android.os.Bundle;
import android.webkit.WebView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;

import org.json.JSONException;

public class OrderCommodityDescActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_web_activity);
		((TitleBarView) findViewById(R.id.titleBar)).setTitle("详细介绍");

		if (getIntent().hasExtra("ProductId")) {
			String productId = getIntent().getStringExtra("ProductId");
			SaleAndStorageBusiness mBusiness = new SaleAndStorageBusiness(OrderCommodityDescActivity.this);
			// The reply is not returned here. A successful BusinessData arriving in handle fills
			// the page.
			mBusiness.queryCommodityDesc(productId);
		}
	}

	@Override
	public void handle(Object obj, MessageType type) {
		try {
			if (obj instanceof BusinessData) {
				BusinessData data = (BusinessData) obj;
				// A failed reply is silently ignored. A JSON error is only printed. Either way the
				// web view keeps whatever it showed before.
				if (data.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					// The links are plain markup put in front of the description fragment, so the
					// description's own HTML is loaded as-is, after them.
					String baseStyle = "<link rel=\"stylesheet\" href=\"file:///android_asset/style.css\" type=\"text/css\" />"
							+ "<link rel=\"stylesheet\" href=\"file:///android_asset/normalize.css\" type=\"text/css\" />";
					String html = baseStyle
							+ data.getData().getJSONObject("Data")
									.getString("ProductDesc");
					WebView webView = (WebView) findViewById(R.id.webView);
					webView.loadDataWithBaseURL("", html, "text/html", "UTF-8",
							"");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
