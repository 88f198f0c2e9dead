/*
 * Builds one share text from the launching intent and lets the user share it, copy it or close the
 * panel. onCreate writes a headline line (promotion name, else product name, else the default
 * invitation), then account and password lines when IsFromClient is set, then the address on the
 * last line. The address is the ShareUrl extra, or the shop login address built from the logged-in
 * user. onCreate stores the text in shareText before any button can be tapped, and onClick only
 * reads it. Share and copy both close the panel after acting, and so does cancel.
 */
package com.obbedor.wise.seller.order.goods;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

/**
 * 邀请客户开通网店（分享面板）：把网店地址（或传入的商品 ShareUrl、促销活动）连同说明分享出去或复制。
 * 客户注册完成时（IsFromClient）带上登录账号和密码。
 */
public class InviteCustomOpenInternetShopDialog extends BaseActivity implements View.OnClickListener {

	/**
	 * The full text as shown in invite_content; onClick shares or copies exactly this string.
	 */
	private String shareText = "";
	private String shareUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_custom_open_internet_shop_dialog);
		Intent in = getIntent();
		// When no usable ShareUrl extra is given, the address falls back to the user's namespace
		// plus the login path, with this user's id and the app id as query values.
		shareUrl = in.getStringExtra("ShareUrl");
		if (StringUtil.isStringEmpty(shareUrl))
			shareUrl = UserLoginInfo.getInstances().getNameSpace()
					+ "/UCenter-webapp/orderPlus/shop/login/init.htm?View=2&UserId=" + UserLoginInfo.getInstances().getUserId()
					+ "&AppId=" + BusiUtil.getAppId();

		StringBuilder text = new StringBuilder();
		// The promotion flag wins over a product name. With IsFromPromotion true and ProductName
		// also set, only the "活动：" line is written.
		if (in.getBooleanExtra("IsFromPromotion", false)) {
			text.append("活动：").append(StringUtil.replaceNullStr(in.getStringExtra("ActivityName"))).append('\n');
		} else if (in.hasExtra("ProductName")) {
			text.append(StringUtil.replaceNullStr(in.getStringExtra("ProductName"))).append('\n');
		} else {
			text.append("邀请您开通网店，在线订货更方便").append('\n');
		}
		// These two lines go between the headline and the address, so a client invite reads:
		// headline, account, password, address.
		if (in.getBooleanExtra("IsFromClient", false)) {
			text.append("账号：").append(StringUtil.replaceNullStr(in.getStringExtra("UserLoginName"))).append('\n');
			text.append("密码：").append(StringUtil.replaceNullStr(in.getStringExtra("UserLoginPassword"))).append('\n');
		}
		// The address always ends the text and has no newline after it.
		text.append(shareUrl);
		shareText = text.toString();
		((TextView) findViewById(R.id.invite_content)).setText(shareText);

		findViewById(R.id.share_btn).setOnClickListener(this);
		findViewById(R.id.copy_btn).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the GrowingIO agent before the button is handled.
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.share_btn) {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, shareText);
			// The chooser lets the user pick any app that accepts plain text; the panel closes
			// right after the chooser starts.
			startActivity(Intent.createChooser(send, "分享到"));
			finish();
		} else if (id == R.id.copy_btn) {
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// The clip label "invite" is only a description; the pasted content is shareText.
			cm.setPrimaryClip(ClipData.newPlainText("invite", shareText));
			showToastMessage("已复制");
			finish();
		} else if (id == R.id.cancel_btn) {
			finish();
		}
	}
}
