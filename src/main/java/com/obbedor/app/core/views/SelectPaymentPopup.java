/*
 * Builds a full-width popup that shows a payment title and amount, and passes every click on its
 * four controls to one listener from the page. The only state it keeps is the remember flag, which
 * the page flips through rememberToggle and reads through getIsRemember.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

/**
 * 移动支付方式选择弹层：ll_qr 出示收款码，ll_bar 扫顾客付款码，ll_remember 记住选择，iv_close 关闭。
 * 所有点击都交给页面的 listener（页面按 id 处理，记住选择时调用 rememberToggle）。
 * accountType "1" 支付宝、"2" 微信，决定标题。
 */
public class SelectPaymentPopup extends PopupWindow {

	private final ImageView rememberImage;

	private boolean isRemember = false;

	public SelectPaymentPopup(Context context, View.OnClickListener listener, String accountType, String amount) {
		super(context);
		View root = LayoutInflater.from(context).inflate(R.layout.view_select_payment_popup, null);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// Colour 0 is fully transparent, so only the inflated layout is visible.
		setBackgroundDrawable(new ColorDrawable(0));

		((TextView) root.findViewById(R.id.spp_title)).setText("1".equals(accountType)
				? R.string.widget_pay_alipay : R.string.widget_pay_wechat);
		((TextView) root.findViewById(R.id.spp_amount)).setText("¥" + (amount == null ? "" : amount));
		rememberImage = (ImageView) root.findViewById(R.id.spp_remember_img);

		root.findViewById(R.id.ll_qr).setOnClickListener(listener);
		root.findViewById(R.id.ll_bar).setOnClickListener(listener);
		root.findViewById(R.id.ll_remember).setOnClickListener(listener);
		root.findViewById(R.id.iv_close).setOnClickListener(listener);
	}

	/** 切换"记住选择" */
	public void rememberToggle() {
		// A click on ll_remember does not toggle by itself; the listener has to call this. The
		// flag starts false, and the icon is set from it on every call.
		isRemember = !isRemember;
		rememberImage.setImageResource(isRemember ? R.drawable.class_check : R.drawable.class_uncheck);
	}

	public boolean getIsRemember() {
		return isRemember;
	}
}
