/*
 * Centered dialog with a fixed layout whose OK button only dismisses it.
 */
package com.obbedor.app.core.views;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.wise.seller.R;

public class NoAccountSelectDialog extends Dialog {
	
	public NoAccountSelectDialog(@NonNull Context context) {
		super(context, R.style.CustomProgressDialog);

		setContentView(getLayoutInflater().inflate(R.layout.no_account_select_dialog,null));

		getWindow().getAttributes().gravity = Gravity.CENTER;
		// Nine tenths of the screen width, dividing first in integer math; e.g. 1085 px gives 108
		// * 9 = 972.
		getWindow().getAttributes().width = AndroidUtil.getScreenWidth(BaseActivity.baseAct)/10*9;
		
		this.findViewById(R.id.btn_ok).setOnClickListener(v-> onOkClick(v));
	}
	
	private void onOkClick(View v){

		dismiss();
	}
}
