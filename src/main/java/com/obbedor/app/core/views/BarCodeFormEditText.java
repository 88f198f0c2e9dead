/*
 * A form row built from the bar_code_item layout, holding a unit-name label, a bar-code text field
 * and an image button. The constructor inflates the layout into this view, looks up the three
 * children and attaches a watcher that keeps the bar code to at most 30 characters. The getters
 * and setters read and write those children directly. setFormEnable switches editing on or off and
 * picks a matching text colour.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.wise.seller.R;

public class BarCodeFormEditText extends RelativeLayout {
	
	private Context context;
	
	TextView unitNameView = null;
	
	EditText barCodeText = null;
	
	ImageView barCodeButton = null;

	public BarCodeFormEditText(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.bar_code_item, this,true);
		
		unitNameView = (TextView) findViewById(R.id.unit_name);
		
		barCodeText = (EditText) findViewById(R.id.bar_code_text);
		
		barCodeButton = (ImageView) findViewById(R.id.bar_code_btn);

		barCodeText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				Editable editable = barCodeText.getText();
				int len = barCodeText.getText().length();// 当前输入长度
				// Example: pasting text that makes 35 characters with the caret at 35 shows the
				// toast, keeps the first 30 characters and moves the caret to 30.
				if (len > 30)
				{
					Toast toast = Toast.makeText(context, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT);
					// 显示toast的位置
					toast.setGravity(Gravity.CENTER, 0, 0);
					// show Toast
					toast.show();
					// The toast is also passed to the GrowingIO agent when its class check passes.
					if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
						VdsAgent.showToast(toast);
					}
					// The caret position is read before setText, because setText replaces the
					// whole content and resets the selection.
					int selEndIndex=Selection.getSelectionEnd(editable);// 获取光标所在位置
					String str = editable.toString();
					// 新字符串
					String newStr=str.substring(0,30);
					// setText fires this watcher again, but the new text is exactly 30 characters,
					// so the length check fails and the recursion stops.
					barCodeText.setText(newStr);
					editable = barCodeText.getText();
					// 新字符串的长度
					int newLen=editable.length();
					// 旧光标位置超过 字符串长度
					if(selEndIndex>newLen) {
						selEndIndex= editable.length();
					}
					// 设置新光标所在的位置
					Selection.setSelection(editable, selEndIndex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});


	}
	
	public String getUnitName(){
		return unitNameView.getText().toString();
	}
	
	public void setUnitName(String unitName){
		unitNameView.setText(unitName);
	}
	
	public String getBarCode(){
		return barCodeText.getText().toString();
	}
	
	public void setBarCode(String barCode){
		barCodeText.setText(barCode);
	}
	
	public ImageView getBarCodeImage(){
		return barCodeButton;
	}
	
	public void setBarCodeImageVisiable(boolean isshow){
		// GONE frees the button's space in the row, unlike INVISIBLE.
		if(isshow)
			barCodeButton.setVisibility(View.VISIBLE);
		else
			barCodeButton.setVisibility(View.GONE);
	}
	
	public void setFormEnable(boolean isEnable){
		if(isEnable)
		{
			barCodeText.setEnabled(true);
			// The colour is read from resources on each call, so the enabled and disabled looks
			// are set by text_color_two and detail_content.
			barCodeText.setTextColor(getResources().getColor(R.color.text_color_two));
		}
		else
		{
			barCodeText.setEnabled(false);
			barCodeText.setTextColor(getResources().getColor(R.color.detail_content));
		}
		
	}
}
