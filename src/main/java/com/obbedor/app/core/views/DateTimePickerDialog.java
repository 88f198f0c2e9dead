/*
 * DatePickerDialog that installs its own date-set listener and passes the picked date on as
 * "yyyy-MM-dd". The optional OnDateTimeSetListener may be set at any time before the user
 * confirms.
 */
package com.obbedor.app.core.views;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * 日期选择对话框，选中后以 "yyyy-MM-dd" 回调 OnDateTimeSetListener。month 从 0 开始（同 Calendar）。
 */
public class DateTimePickerDialog extends DatePickerDialog {

	/** 选中日期的回调 */
	public interface OnDateTimeSetListener {
		void OnDateTimeSet(String dateStr);
	}

	private OnDateTimeSetListener onDateTimeSetListener = null;

	public DateTimePickerDialog(Context context, int year, int month, int dayOfMonth) {
		super(context, null, year, month, dayOfMonth);
		// m is 0-based, so one is added. For example, m 0 and d 5 give "-01-05" after the year.
		setOnDateSetListener((view, y, m, d) -> {
			if (onDateTimeSetListener != null)
				onDateTimeSetListener.OnDateTimeSet(String.format("%04d-%02d-%02d", y, m + 1, d));
		});
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		this.onDateTimeSetListener = listener;
	}
}
