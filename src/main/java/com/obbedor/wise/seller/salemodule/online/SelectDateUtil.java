/*
 * Shows a date-time picker preset from an optional dash-separated date string, or from today when
 * the string is null or empty. It hands the chosen value to the caller's listener. After showing,
 * it reports the dialog to the VdsAgent analytics agent and keeps the soft keyboard hidden.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.DateTimePickerDialog;

import java.util.Calendar;

public class SelectDateUtil {
	public static void showDialog(String startDate, BaseActivity ctx, DateTimePickerDialog.OnDateTimeSetListener listener) {
		boolean tracked = false;
		DateTimePickerDialog dialog;
		if (startDate == null || "".equals(startDate)) {
			Calendar calendar = Calendar.getInstance();
			dialog = new DateTimePickerDialog(ctx, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		} else {
			// Parts are taken as year, month and day. The month part is lowered by one to match
			// the zero-based Calendar.MONTH used in the empty-input branch. A missing month or day
			// part falls back to 1, and a non-numeric part makes Integer.parseInt throw
			// NumberFormatException.
			String[] date = startDate.split("-");
			dialog = new DateTimePickerDialog(ctx, Integer.parseInt(date[0]), date.length < 2 ? 1 : Integer.parseInt(date[1]) - 1, date.length < 3 ? 1 : Integer.parseInt(date[2]));
		}
		dialog.setOnDateTimeSetListener(listener);
		dialog.show();
		// Report the shown dialog to the analytics agent
		if (VdsAgent.isRightClass("com/obbedor/app/core/views/DateTimePickerDialog", "show", "()V",
				"android/app/Dialog")) {
			VdsAgent.showDialog((Dialog) dialog);
			tracked = true;
		}
		// The tracked flag makes the checks run in order and stop after the first match, so at
		// most one report is made per call.
		if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/views/DateTimePickerDialog", "show", "()V",
				"android/widget/Toast")) {
			VdsAgent.showToast((Toast) (Object) dialog);
			tracked = true;
		}
		if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/views/DateTimePickerDialog", "show", "()V",
				"android/app/TimePickerDialog")) {
			VdsAgent.showDialog((TimePickerDialog) (Object) dialog);
			tracked = true;
		}
		if (!tracked && VdsAgent.isRightClass("com/obbedor/app/core/views/DateTimePickerDialog", "show", "()V",
				"android/widget/PopupMenu")) {
			VdsAgent.showPopupMenu((PopupMenu) (Object) dialog);
		}
		// Keeps the soft keyboard hidden while the picker is open.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

}
