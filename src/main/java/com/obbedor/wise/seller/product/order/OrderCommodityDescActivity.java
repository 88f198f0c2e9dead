/*
 * Shows a product's long description. onCreate asks SaleAndStorageBusiness for it using the
 * ProductId extra, and the reply comes back through handle, which loads the HTML into the page's
 * WebView. Without that extra no request is sent and the page stays empty.
 */
package com.obbedor.wise.seller.product.order;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 订货商品详情
 */
public class OrderCommodityDescActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_web_activity);
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
		titleBarView.setTitle("详细介绍");
		if(getIntent().hasExtra("ProductId")){
			String ProductId = getIntent().getStringExtra("ProductId");
			SaleAndStorageBusiness business = new SaleAndStorageBusiness(this);
			business.queryCommodityDesc(ProductId);
		}
	}
	
	

	@Override
	public void handle(Object data, MessageType type) {
		try {
		if(data instanceof BusinessData){
			BusinessData reponseData = (BusinessData) data;
				// Only a successful reply is rendered; a failed one leaves the WebView blank, and
				// a missing Data or ProductDesc field ends in the JSONException catch below.
				if (reponseData.getData().getBoolean(BusinessData.RP_IsSuccess)) {
					JSONObject allData = reponseData.getData().getJSONObject(
							"Data");
					String desc = allData.getString("ProductDesc");
					  // Two stylesheet links to files in the app's assets are put in front of the
					  // description HTML.
					  desc ="<link rel=\"stylesheet\" href=\"file:///android_asset/style.css\" type=\"text/css\" /><link rel=\"stylesheet\" href=\"file:///android_asset/normalize.css\" type=\"text/css\" />"+desc;
					  WebView webView = (WebView) findViewById(R.id.webView);
					  webView.loadDataWithBaseURL("", desc, "text/html", "UTF-8", "");
					  // The GrowingIO agent receives the same load call only when its class check
					  // on WebView.loadDataWithBaseURL matches.
					  if (VdsAgent.isRightClass("android/webkit/WebView", "loadDataWithBaseURL",
							  "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
							  "android/webkit/WebView")) {
						  VdsAgent.loadDataWithBaseURL((View) webView, "", desc, "text/html", "UTF-8", "");
					  }
				}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
