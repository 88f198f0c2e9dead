/*
 * A popup window that shows the filter_popup layout at its content size, with the AnimBottom
 * animation. The constructor sends clicks on the filter_ll view to the listener the caller passes
 * in.
 */
package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obbedor.wise.seller.R;

public class FilterPopupWindow extends PopupWindow{

	private View contentView;
	
	public FilterPopupWindow(Activity  act,View.OnClickListener listener){
		super(act);
		LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 引入窗口配置文件
		contentView = inflater.inflate(R.layout.filter_popup, null);
		// 设置弹出窗体的布局
		setContentView(contentView);
		// 设置弹出窗体的宽和高
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// 设置弹出窗体的背景
		this.setAnimationStyle(R.style.AnimBottom);
		// A fully transparent background, so only the inflated layout is drawn.
		this.setBackgroundDrawable(new ColorDrawable(0));
		
		contentView.findViewById(R.id.filter_ll).setOnClickListener(listener);
	}
}
