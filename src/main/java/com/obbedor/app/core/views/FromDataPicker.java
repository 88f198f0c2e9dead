/*
 * Shows a labelled, tappable text value that opens a DatePickerDialog and writes the picked date
 * back as text. The attribute constructor inflates the row layout and applies the label, hint,
 * required marker, divider, enabled and min-date options from XML attributes. Tapping the value
 * calls showDatePick. It seeds the dialog from the current text and applies any minimum date, then
 * calls setChildDisplay so only the spinners the flag needs stay enabled. The same flag, set
 * through setFlag, decides whether dateSetListener writes "yyyy", "yyyy-MM" or "yyyy-MM-dd", which
 * is the dash-separated form showDatePick parses back.
 */
package com.obbedor.app.core.views;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.localdb.CommonLDBusiness;

import java.util.Calendar;
import java.util.Locale;

@SuppressLint("NewApi")
public class FromDataPicker extends RelativeLayout{
	//提示标签
	TextView label = null;
	//文本框
 	TextView textValue;
	//是否必填图标
	ImageView mustInputIcon = null;
	/**
	 * Rebuilt on every showDatePick call; setChildDisplay reads it, so it is null until the dialog
	 * has been shown once.
	 */
	private DatePickerDialog dialog=null;
	/**
	 * Comes from the setMinDate XML attribute; when true, the picker's minimum becomes the stored
	 * end date from CommonLDBusiness, provided that date is nonzero.
	 */
	private Boolean setMinDate = false;
	/**
	 * "year", "month" or anything else (full date); it is read both when formatting the picked
	 * value and when enabling spinners.
	 */
	private String flag;
 	/**
 	 * Pads month and day to two digits and formats by flag; e.g. year 2018, monthOfYear 2 and
 	 * dayOfMonth 5 give "2018-03-05", or "2018-03" when flag is "month".
 	 */
 	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear,
	        int dayOfMonth) {
	    	// DatePicker months are zero-based, hence the +1 here and in the padding check.
	    	String mm = String.valueOf((monthOfYear+1));
	    	String dd = String.valueOf(dayOfMonth);
	    	if((monthOfYear+1)<10)
	    	{
	    		mm="0"+(monthOfYear+1);
	    	}
	    	if(dayOfMonth<10)
	    	{
	    		dd="0"+dayOfMonth;
	    	}
	    	
	    	if("year".equals(flag)){
	    		
				FromDataPicker.this.setText(""+year);
	    	}else if("month".equals(flag)){
	    		
				FromDataPicker.this.setText(year+"-"+mm);
	    	}else{
	    		
				FromDataPicker.this.setText(year+"-"+mm+"-"+dd);
	    	}
	    }
	};

	/**
	 * Epoch milliseconds set by setMinOrMaxDate; -1 means no explicit minimum.
	 */
	private long minDate = -1;
	public FromDataPicker(Context context) {
		super(context);
	}

	
	//获取控件之后进行初始化
	public FromDataPicker(Context context, AttributeSet attrs){
		super(context,attrs);
		// Only this constructor inflates the layout and looks up the child views; the one-argument
		// constructor leaves label, textValue and mustInputIcon null.
		LayoutInflater.from(context).inflate(R.layout.view_drop_down, this, true);

		label = (TextView)findViewById(R.id.txtLabel);
		mustInputIcon = (ImageView)findViewById(R.id.mustInput);
		
		if(textValue==null)
			textValue = (TextView) findViewById(R.id.txtValue);

		textValue.setOnClickListener(v->onTextClick(v));
		
		LinearLayout line = (LinearLayout)findViewById(R.id.line);
		Boolean showLine = StyleableUtil.getBoolean(attrs,"showline",true);
		if(showLine){
			line.setVisibility(View.VISIBLE);
		}else{
			line.setVisibility(View.GONE);
		}
		
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
		
		Boolean enabled = StyleableUtil.getBoolean(attrs, "enabled", true);
		textValue.setEnabled(enabled);
		
		setMinDate = StyleableUtil.getBoolean(attrs, "setMinDate", false);
		
		Boolean mustInput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		if(!mustInput){
			mustInputIcon.setVisibility(View.INVISIBLE);
		}else{
			mustInputIcon.setVisibility(View.VISIBLE);
		}
		
		String labelText = StyleableUtil.getString(attrs, "label");
		if(StringUtil.isStringNotEmpty(labelText))
		{
			label.setText(labelText);
			// Default hint built from the label; a "hint" attribute applied below replaces it.
			textValue.setHint("请输入"+labelText);
		}
		else{
			// With no label the whole label area is hidden.
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		}
		
		String textAtrText = StyleableUtil.getString(attrs, "text");
		if(StringUtil.isStringNotEmpty(textAtrText))
			setText(textAtrText);
		
		String hint = StyleableUtil.getString(attrs, "hint");
		if(StringUtil.isStringNotEmpty(hint))
		{
			textValue.setHint(hint);
		}
	}
	private void onTextClick(View v){
		showDatePick();
	}
	
	public void showDatePick(){
		String curDate = textValue.getText().toString();
		
		Calendar cal = Calendar.getInstance();
		if(curDate==null || "".equals(curDate.toString()))
		{
			dialog=new DatePickerDialog(this.getContext(),dateSetListener,cal.get(cal.YEAR),cal.get(cal.MONTH) , cal.get(cal.DAY_OF_MONTH));
		}
		else
		{
			// Splits the stored text on "-"; e.g. "2018-03" gives year 2018, month index 2 and day
			// 1. Parts that are absent keep the default 1.
			String[] date = curDate.toString().split("-");
			int year = Integer.parseInt(date[0]);
			int month = 1;
			int day = 1;
			if(date.length>=2)
				month = Integer.parseInt(date[1])-1;
			if(date.length>=3)
				day = Integer.parseInt(date[2]);

			dialog = new DatePickerDialog(this.getContext(), dateSetListener,year,month, day);
		}
		dialog.show();
		//GrowingIO 埋点：按实际类型上报弹出的窗口
		boolean tracked = false;
		if(VdsAgent.isRightClass("android/app/DatePickerDialog", "show", "()V", "android/app/Dialog"))
		{
			VdsAgent.showDialog((Dialog) dialog);
			tracked = true;
		}
		if(!tracked && VdsAgent.isRightClass("android/app/DatePickerDialog", "show", "()V", "android/widget/Toast"))
		{
			VdsAgent.showToast((Toast) (Object) dialog);
			tracked = true;
		}
		if(!tracked && VdsAgent.isRightClass("android/app/DatePickerDialog", "show", "()V", "android/app/TimePickerDialog"))
		{
			VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
			tracked = true;
		}
		if(!tracked && VdsAgent.isRightClass("android/app/DatePickerDialog", "show", "()V", "android/widget/PopupMenu"))
		{
			VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
		}
		// Keeps the soft keyboard hidden while the dialog is open.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Any exception while locating the picker or applying limits is printed, and the dialog
		// stays open without a minimum.
		try
		{
			ViewGroup viewGroup = (ViewGroup) dialog.getWindow().getDecorView();
			DatePicker datePicker = findDatePicker(viewGroup);
			if(AndroidUtil.getSDKVersion()>=11)
			{
				Long endDate = new CommonLDBusiness().getEndDate();
				if(setMinDate && 0l!=endDate)
					datePicker.setMinDate(endDate);
				// Applied after the end date, so an explicit minimum from setMinOrMaxDate wins
				// when both are set.
				if(minDate!=-1)
					datePicker.setMinDate(minDate);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Must run after dialog is assigned above, because setChildDisplay reads the dialog's
		// window.
		setChildDisplay(flag);
	}

	public void setMinOrMaxDate(String date){
		//2018-03-01
		if(StringUtil.isStringNotEmpty(date)){
			
			// Stored as epoch milliseconds of the parsed date; an empty string leaves the previous
			// minimum in place.
			minDate = DateUtil.addDay(DateUtil.parseDateStrToDate(date),0).getTime();
		}
	}
	
	public void setFlag(String flag){
		this.flag = flag;
	}

	/**
	 * The spinner that holds the year, month or day follows the system date format. For example,
	 * with "dd-mm-yyyy" and flag "month", children 1 and 2 (month and year) stay enabled and the
	 * day spinner is disabled. Any other format is treated as year-month-day order.
	 */
	public void setChildDisplay(String flag){
		ViewGroup viewGroup = (ViewGroup) dialog.getWindow().getDecorView();
		DatePicker datePicker = findDatePicker(viewGroup);
		String dateFormat = AndroidUtil.getSystemDateFormat(BaseActivity.baseContext).toLowerCase(Locale.US);
		
		if(datePicker!=null){

			if("year".equals(flag)){

				if("mm-dd-yyyy".equals(dateFormat) || "dd-mm-yyyy".equals(dateFormat)){
					
					setPartsEnabled(datePicker,false,false,true);
				}else{
					
					setPartsEnabled(datePicker,true,false,false);
				}
			}else if("month".equals(flag)){
				
				if("mm-dd-yyyy".equals(dateFormat)){
					
					setPartsEnabled(datePicker,true,false,true);
				}else if("dd-mm-yyyy".equals(dateFormat)){
					
					setPartsEnabled(datePicker,false,true,true);
				}else{
					
					setPartsEnabled(datePicker,true,true,false);
				}
			}else{

				setPartsEnabled(datePicker,true,true,true);
			}
		}
	}
	
	private void setPartsEnabled(DatePicker datePicker,boolean year,boolean month,boolean day){

		// Assumes the picker's first child holds the spinner row as its own first child, with
		// three spinners at indexes 0 to 2; setChildDisplay maps those positions to date parts.
		ViewGroup spinners = (ViewGroup)(((ViewGroup)datePicker.getChildAt(0)).getChildAt(0));
		spinners.getChildAt(0).setEnabled(year);
		spinners.getChildAt(1).setEnabled(month);
		spinners.getChildAt(2).setEnabled(day);
	}
	
	/**
	 * Depth-first search of the view tree that returns the first DatePicker found, or null when
	 * parentView is null or contains none.
	 */
	private DatePicker findDatePicker(ViewGroup parentView) {
		DatePicker datePicker = null;
		if(parentView == null) return datePicker;
		int count = parentView.getChildCount();
		for(int i=0; i<count; i++) {
			View childView = parentView.getChildAt(i);
			if(childView instanceof DatePicker) {
				datePicker = (DatePicker)childView;
				break;
			} else if( childView instanceof ViewGroup) {
				datePicker = findDatePicker((ViewGroup)childView);
				if(datePicker != null) {
					break;
				}
			}
		}
		return datePicker;
	}
	
	/**
	 * Does not call the superclass, so only the value field changes state; re-enabling leaves the
	 * cleared hint and hidden marker as they are.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		textValue.setEnabled(enable);
		
		//如果不可用则清空hint取消必填提示
		if(!enable)
		{
			textValue.setHint("");
			mustInputIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Works like setEnabled(boolean), but when enabling it can show the required marker again; the
	 * hint stays cleared.
	 */
	public void setEnabled(boolean enable,boolean isMustInput)
	{
		textValue.setEnabled(enable);
		
		//如果不可用则清空hint取消必填提示
		if(!enable)
		{
			textValue.setHint("");
			mustInputIcon.setVisibility(View.GONE);
		}
		else{
			if(isMustInput)
				mustInputIcon.setVisibility(View.VISIBLE);
		}
	}
	
	public String getText()
	{
		return textValue.getText().toString();
	}
	
	public void setText(String text)
	{
		// Both null and the literal string "null" are shown as empty text.
		if(text==null || "null".equals(text.toString()))
			text = "";
		
		textValue.setText(text);
	}
}
