/*
 * A confirmation dialog with a title, a message and yes/no buttons, all set up in the constructor.
 * initView inflates alert_queren with no title bar and blocks closing by the back key or an
 * outside touch. The two click handlers share one rule: a null listener simply dismisses the
 * dialog. Otherwise the listener gets this dialog and the clicked view's id, and the dialog closes
 * afterwards only when dismissOnClick is true.
 */
package com.obbedor.app.core.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class ConfirmDialog extends Dialog {
	
	private boolean dismissOnClick = true;

	private Context context;
	
	public ConfirmDialog(@NonNull Context context, String title,String content,
						 String yes, OnClickListener yesOnclickListener, String no,
						 OnClickListener noOnclickListener, boolean dismissOnClick) {
		super(context,R.style.dialog);
		this.context = context;
		this.dismissOnClick = dismissOnClick;
		// initView must come first, because the setters below find their views only after
		// setContentView.
		initView();
		setTitleAndContent(title,content);
		setYesButton(yes,yesOnclickListener);
		setNoButton(no,noOnclickListener);
	}

	private void setNoButton(String no, OnClickListener noOnclickListener) {
		TextView noBtn = (TextView) findViewById(R.id.alert_btn_no);
		noBtn.setOnClickListener(v ->ConfirmDialog.this.onNoClicked(noOnclickListener,v));
		noBtn.setText(no);
		noBtn.setTextColor(context.getResources().getColor(R.color.dialog_title));
	}

	private void onNoClicked(OnClickListener listener,View view){
		if(listener == null){
			ConfirmDialog.this.dismiss();
			return;
		}
		// The second argument is the clicked view's resource id, not one of the DialogInterface
		// BUTTON constants.
		listener.onClick(ConfirmDialog.this, view.getId());
		// When dismissOnClick is false, the listener has to dismiss the dialog itself, for example
		// after validating the input.
		if(dismissOnClick)
			ConfirmDialog.this.dismiss();
	}

	private void setYesButton(String yes, OnClickListener yesOnclickListener) {
		TextView yesBtn = (TextView) findViewById(R.id.alert_btn_yes);
		yesBtn.setOnClickListener(v -> ConfirmDialog.this.onYesClicked(yesOnclickListener,v));
		yesBtn.setText(yes);
		yesBtn.setTextColor(context.getResources().getColor(R.color.btn_select_color));
	}

	private void onYesClicked(OnClickListener listener, View view) {
		if(listener == null){
			ConfirmDialog.this.dismiss();
			return;
		}
		listener.onClick(ConfirmDialog.this, view.getId());
		if(dismissOnClick)
			ConfirmDialog.this.dismiss();
	}

	private void setTitleAndContent(String title, String content) {
		((TextView)findViewById(R.id.alert_title)).setText(title);
		((TextView)findViewById(R.id.alert_content)).setText(content);
	}

	private void initView() {
		View view = getLayoutInflater().inflate(R.layout.alert_queren, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}
}
