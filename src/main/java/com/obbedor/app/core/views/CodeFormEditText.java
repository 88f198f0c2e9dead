/*
 * A labelled form field built from the form_edittext layout: label, text box, required-field
 * marker, clear button and divider line. Only the attribute constructor inflates the layout and
 * reads the custom attributes through StyleableUtil; the single-argument constructor only stores
 * the context. A watcher trims typed text to maxLength while the box is enabled and focused.
 * setEnabled, isFocused, clearFocus, setOnClickListener and setOnFocusChangeListener are
 * overridden so they act on the inner EditText rather than on this layout. setLabel and setText
 * also rewrite the hint, depending on whether the box is enabled.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.listener.IntegerKeyListener;
import com.obbedor.wise.seller.R;

/**
 * define custom edittext with the constraint-checked function
 */
public class CodeFormEditText extends RelativeLayout {
	
	private Context context;
	
	TextView labelView = null;
	
	EditText valueEdit = null;
	
	ImageView mustInputImage = null;

	public CodeFormEditText(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Hidden at construction; nothing shown here makes it visible again.
	 */
	ImageButton clearButton; 

	public CodeFormEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.form_edittext, this,true);
		
		labelView = (TextView) findViewById(R.id.txtLabel);
		
		valueEdit = (EditText) findViewById(R.id.txtValue);
		
		mustInputImage = (ImageView) findViewById(R.id.mustInput);
		context.obtainStyledAttributes(attrs,R.styleable.Form).recycle();
		
		clearButton = (ImageButton) findViewById(R.id.btnClear);
		clearButton.setVisibility(View.GONE);
		
		// Defaults: the required marker is hidden unless mustinput is true, and the divider line
		// is shown unless showline is false.
		boolean mustinput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		
		if(!mustinput)
			mustInputImage.setVisibility(View.GONE);
		else
			mustInputImage.setVisibility(View.VISIBLE);
		
		LinearLayout lineLayout = (LinearLayout) findViewById(R.id.line);
		
		boolean showline = StyleableUtil.getBoolean(attrs, "showline", true);
		
		if(!showline)
			lineLayout.setVisibility(View.GONE);
		else
			lineLayout.setVisibility(View.VISIBLE);
		
		String label = StyleableUtil.getString(attrs, "label");
		
		// setLabel runs while the box is still enabled, so the hint becomes "填写" plus the label;
		// if the enabled attribute is false, setEnabled below then replaces that hint.
		setLabel(label);
		
		String inputType = StyleableUtil.getString(attrs, "inputtype");
		
		// inputtype "1" gives a number field, "2" a phone field and "3" an email field; any other
		// value, or none, keeps the layout's own input type.
		if("1".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		else if("2".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		else if("3".equals(inputType))
			valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		String hint = StyleableUtil.getString(attrs, "hint");
		if(StringUtil.isStringNotEmpty(hint))
			valueEdit.setHint(hint);

		// If both keypad flags are true, the integer listener replaces the numeric one, because
		// setIntegerKeypad runs second.
		final boolean isNumericKeyPad = StyleableUtil.getBoolean(attrs, "isNumericKeypad", false);
		if(isNumericKeyPad)
			setNumericKeypad();

		final boolean isIntegerKeyPad = StyleableUtil.getBoolean(attrs, "isIntegerKeypad", false);
		if(isIntegerKeyPad)
			setIntegerKeypad();

		// Limits the text to 200 characters unless the maxLength attribute is given.
		final int maxLength = StyleableUtil.getInt(attrs, "maxLength", 200);

		// The listener returns false, so the EditText still handles the touch itself; a box that
		// already has focus loses it through onValueTouched.
		valueEdit.setOnTouchListener((v, event) ->{

			CodeFormEditText.this.onValueTouched(v,event);

			return false;
		});

		valueEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Text set while the box is disabled or unfocused, as from setText in code, skips
				// the length limit.
				if (!valueEdit.isEnabled() || !valueEdit.isFocused()) {
					return;
				}
				Editable editable = valueEdit.getText();
				if(! checkLength(String.valueOf(valueEdit.getText()),maxLength)) {
					Toast toast = Toast.makeText(context, "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT);
					// 显示toast的位置
					toast.setGravity(Gravity.CENTER, 0, 0);
					// show Toast
					toast.show();
					if (VdsAgent.isRightClass("android/widget/Toast", "show", "()V", "android/widget/Toast")) {
						VdsAgent.showToast(toast);
					}
					int selEndIndex=Selection.getSelectionEnd(editable);// 获取光标所在位置
					String str = editable.toString();
					// 新字符串
					String newStr=str.substring(0,maxLength);
					// setText fires this watcher again with exactly maxLength characters, so
					// checkLength passes and the recursion stops.
					valueEdit.setText(newStr);

					editable = valueEdit.getText();
					// 新字符串的长度
					int newLen=editable.length();
					// 旧光标位置超过 字符串长度
					if(selEndIndex>newLen)
					{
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

		// Read after the watcher is attached; disabling it here also switches the input type to
		// TYPE_NULL and hides the required marker.
		setEnabled(StyleableUtil.getBoolean(attrs, "enabled", true));
		
		String text = StyleableUtil.getString(attrs, "text");
		setText(text);
	}

	/**
	 * Its boolean result is not used by the touch listener.
	 */
	private boolean onValueTouched(View v, MotionEvent event) {
		if(isFocused())
		{
			clearFocus();
		}
		return false;
	}

	/**
	 * 限制输入长度
	 */
	public boolean checkLength(String str, int max)
	{
		if(str.length() > max) return false;
		return true;
	}
	
	
	public String getLabel(){
		return String.valueOf(labelView.getText()); 
	}
	
	/**
	 * A null or empty label hides the whole label container, and the hint is changed only while
	 * the box is enabled.
	 */
	public void setLabel(String label){
		if(StringUtil.isStringNotEmpty(label)){
			labelView.setText(label);
			if (valueEdit.isEnabled()) {
				valueEdit.setHint("填写" + label);
			}
		}
		else
			findViewById(R.id.llLabel).setVisibility(View.GONE);
	}

	public void setIntegerKeypad(){

		IntegerKeyListener keyListener = new IntegerKeyListener();
		valueEdit.setKeyListener(keyListener);
	}

	public void setNumericKeypad(){

		DigitsKeyListener keyListener = new DigitsKeyListener(false,true);
		valueEdit.setKeyListener(keyListener);
	}

	/**
	 * Passing true only re-enables the EditText; the input type, hint and marker changed by an
	 * earlier false are left as they are.
	 */
	public void setEnabled(boolean enabled){
		
		valueEdit.setEnabled(enabled);
			
		if(!enabled){
			if(valueEdit.getText().toString().equals("")) 
				valueEdit.setHint("无");
			else 
				valueEdit.setHint("");
			// TYPE_NULL stops the soft keyboard from opening for the disabled box.
			valueEdit.setInputType(InputType.TYPE_NULL);
			mustInputImage.setVisibility(View.GONE);
		}
	}
	
	public void setOnClickListener(OnClickListener listener){
		valueEdit.setOnClickListener(listener);
	}
	
	public boolean isFocused(){
		return valueEdit.isFocused();
	}
	
	public void clearFocus(){
		valueEdit.clearFocus();
	}
	
	public void setOnFocusChangeListener(OnFocusChangeListener listener){
		valueEdit.setOnFocusChangeListener(listener);
	}
	
	public void addTextChangedListener(TextWatcher watcher){
		valueEdit.addTextChangedListener(watcher);


	}
	
	public String getText(){
		return valueEdit.getText().toString();
	}
	
	public void setText(String text){
		// Both null and the literal text "null" are shown as an empty box.
		if(text == null || "null".equals(text.toString()))
			text = "";
		// This matches setEnabled(false): a disabled, empty box shows the hint "无".
		if(!valueEdit.isEnabled() && text.equals(""))
			valueEdit.setHint("无");
		valueEdit.setText(text);
	}
	
	public String getHint(){
		// If no hint is set, String.valueOf gives the text "null".
		return String.valueOf(valueEdit.getHint()); 
	}
}
