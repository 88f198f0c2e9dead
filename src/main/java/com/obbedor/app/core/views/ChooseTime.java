/*
 * Single-choice period picker with six rows: a row's position in items, plus one, gives its type
 * (1–6). Clicking a row calls initData, which marks that row, shows the custom-date area only for
 * type 6, and recomputes the public start/end Calendars and their "yyyy-MM-dd" strings. Custom
 * dates exist only as text in two TextViews that a DatePickerDialog fills. initData(6) copies that
 * text when the row is clicked, so dates picked afterwards must be read through the getSelfDefine
 * getters. The constructor ends with initData(5), so a new view starts with null calendars and
 * empty strings.
 */
package com.obbedor.app.core.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 时间段单选：1 今日、2 昨日、3 本月、4 上个月、5 全部时间、6 自定义（两个日期）。
 * 选中后 type、startTime/endTime（5 时为 null）和 startTimeStr/endTimeStr（"yyyy-MM-dd"，5 时为 ""）随之更新；
 * 自定义的日期由页面在确认时用 getSelfDefineStartDateStr/getSelfDefineEndDateStr 取。
 */
public class ChooseTime extends LinearLayout {

	/**
	 * Selected period. initData handles any value other than 1–4 and 6 like 5, giving no dates.
	 */
	public int type = 5;

	public Calendar startTime = null;

	public Calendar endTime = null;

	public String startTimeStr = "";

	public String endTimeStr = "";

	/**
	 * Filled in the order of ids in the constructor, so index i holds the row for type i + 1.
	 */
	private final ChooseTimeItem[] items = new ChooseTimeItem[6];

	TextView selfStartView = null;

	TextView selfEndView = null;

	public ChooseTime(Context context) {
		this(context, null);
	}

	public ChooseTime(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_choose_time, this, true);
		int[] ids = {R.id.ct_today, R.id.ct_yesterday, R.id.ct_this_month, R.id.ct_last_month, R.id.ct_all, R.id.ct_self};
		for (int i = 0; i < ids.length; i++) {
			items[i] = (ChooseTimeItem) findViewById(ids[i]);
			// Copied into a final local so each lambda captures its own type; the changing loop
			// variable i cannot be captured.
			final int t = i + 1;
			items[i].setOnClickListener(v -> initData(t));
		}
		selfStartView = (TextView) findViewById(R.id.ct_start_date);
		selfEndView = (TextView) findViewById(R.id.ct_end_date);
		selfStartView.setOnClickListener(v -> pickDate(selfStartView));
		selfEndView.setOnClickListener(v -> pickDate(selfEndView));
		initData(5);
	}

	/**
	 * 选中 type 并算出它的起止日期。
	 */
	public void initData(int type) {
		this.type = type;
		for (int i = 0; i < items.length; i++)
			items[i].setChoose(i + 1 == type);
		findViewById(R.id.ct_self_layout).setVisibility(type == 6 ? View.VISIBLE : View.GONE);

		// Both ends start as now, including the time of day; only date fields are moved below, so
		// type 1 leaves both on today.
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		switch (type) {
			case 1:
				break;
			case 2:
				start.add(Calendar.DAY_OF_MONTH, -1);
				end.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 3:
				start.set(Calendar.DAY_OF_MONTH, 1);
				break;
			// Start goes back one month, then to day 1. End goes to day 1 of this month, then back
			// one day, which lands on last month's last day whatever its length. For example, in
			// March this gives February 1 to February 28 or 29.
			case 4:
				start.add(Calendar.MONTH, -1);
				start.set(Calendar.DAY_OF_MONTH, 1);
				end.set(Calendar.DAY_OF_MONTH, 1);
				end.add(Calendar.DAY_OF_MONTH, -1);
				break;
			// Strings come from the picked-date fields, as they read at this moment; the calendars
			// stay null for a custom period.
			case 6:
				startTimeStr = getSelfDefineStartDateStr();
				endTimeStr = getSelfDefineEndDateStr();
				startTime = null;
				endTime = null;
				return;
			default:
				startTime = null;
				endTime = null;
				startTimeStr = "";
				endTimeStr = "";
				return;
		}
		startTime = start;
		endTime = end;
		startTimeStr = format(start);
		endTimeStr = format(end);
	}

	private static String format(Calendar cal) {
		// A new formatter on each call; Locale.US keeps the digits ASCII whatever the device
		// locale.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}

	private void pickDate(final TextView target) {
		Calendar cal = Calendar.getInstance();
		new DatePickerDialog(getContext(), (view, year, month, day) -> {
			Calendar picked = Calendar.getInstance();
			// The dialog's month is 0-based like Calendar's, so it is set unchanged; the time of
			// day left in picked is dropped by the date-only format.
			picked.set(year, month, day);
			target.setText(format(picked));
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Whatever text the start field shows, which is "yyyy-MM-dd" once a date has been picked.
	 */
	public String getSelfDefineStartDateStr() {
		return selfStartView.getText().toString();
	}

	public String getSelfDefineEndDateStr() {
		return selfEndView.getText().toString();
	}

	/** 清空自定义的起止日期 */
	public void clearSelfDefineTime() {
		// Clears only the fields; startTimeStr and endTimeStr keep their copied values until
		// initData runs again.
		selfStartView.setText("");
		selfEndView.setText("");
	}

	/**
	 * Hides the row without changing type, so a selected today stays selected while hidden.
	 */
	public void hideToday() {
		items[0].setVisibility(View.GONE);
	}

	public void hideYesterday() {
		items[1].setVisibility(View.GONE);
	}
}
