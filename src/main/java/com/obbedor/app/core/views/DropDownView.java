/*
 * Form row with a label, a value text and an arrow, built from a layout and configured from tag
 * attributes through StyleableUtil. It holds two values: the shown text in valueView and an id in
 * selectValue. In toggle mode, selectValue alone holds the state and reads back as "1" or "0".
 * onViewClick handles every click: it ignores the click when the row is not editable and hands it
 * to the page listener if one is set. Otherwise a date row opens a DatePickerDialog, optionally
 * followed by a TimePickerDialog, and writes the result back with setText. A row counts as a date
 * row when viewType is "date".
 */
package com.obbedor.app.core.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 表单中的选择项：标签 + 选中文本 + 右箭头。
 * 普通选择项的点击由页面的 OnClickListener 处理（打开选择页，结果用 setText(id,name) 写回）；
 * 日期项（viewType="date"，或布局未给 viewType 时 id 名以 date/Date 结尾）点击自己弹出日期选择，
 * setShowHMS(true) 时再选时分秒；开关项（addToggleOnClickListener 之后）显示开关图，文本 "1" 为开。
 */
public class DropDownView extends RelativeLayout {

	private static final String TYPE_DATE = "date";

	TextView labelView = null;

	TextView valueView = null;

	ImageView mustInputImage = null;

	ImageView arrowImage = null;

	ImageView toggleImage = null;

	LinearLayout lineView = null;

	LinearLayout firstLineView = null;

	LinearLayout contentLayout = null;

	/** 选中项的 id */
	private String selectValue = "";

	/**
	 * Only "date" changes behaviour; it comes from the viewType attribute, from onFinishInflate or
	 * from setShowHMS(true).
	 */
	private String viewType = "";

	/** 日期是否带时分秒 */
	private boolean showHMS = false;

	/** 日期下限（毫秒），-1 为不限 */
	private long minDate = -1;

	/** 是否为开关项 */
	private boolean toggleMode = false;

	/** 账期开关（通用账期），开关状态用不同的提示文本 */
	private boolean forAccount = false;

	/** 选择经手人时是否验证仓库权限 */
	private boolean verifyWarehousePerm = true;

	/**
	 * Set only by setState; while false, taps on the row and on the toggle image do nothing.
	 */
	private boolean editable = true;

	/** 可选状态下是否显示必填标记 */
	private boolean mustInputMark = false;

	/**
	 * Kept here because setOnClickListener is overridden; the listener actually installed on the
	 * view is onViewClick.
	 */
	private OnClickListener clickListener = null;

	/**
	 * 不加载布局的构造只供代码 new 之后不用的场合；设置方法需要 AttributeSet 构造。
	 */
	public DropDownView(Context context) {
		this(context, null);
	}

	public DropDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_drop_down, this, true);

		labelView = (TextView) findViewById(R.id.txtLabel);
		valueView = (TextView) findViewById(R.id.txtValue);
		mustInputImage = (ImageView) findViewById(R.id.mustInput);
		arrowImage = (ImageView) findViewById(R.id.ddv_arrow);
		toggleImage = (ImageView) findViewById(R.id.ddv_toggle);
		lineView = (LinearLayout) findViewById(R.id.line);
		firstLineView = (LinearLayout) findViewById(R.id.ddv_first_line);
		contentLayout = (LinearLayout) findViewById(R.id.ddv_content);

		boolean mustinput = StyleableUtil.getBoolean(attrs, "mustinput", false);
		// INVISIBLE keeps the mark's space in the layout, while GONE (setMustInputGone) removes
		// it.
		mustInputImage.setVisibility(mustinput ? View.VISIBLE : View.INVISIBLE);
		// Remembered so setEnabled(true) can show the mark again.
		mustInputMark = mustinput;

		boolean showline = StyleableUtil.getBoolean(attrs, "showline", true);
		lineView.setVisibility(showline ? View.VISIBLE : View.GONE);

		// Runs while editable is still true, so a label also sets the hint "请选择" plus the label; a
		// non-empty hint attribute read next replaces it.
		setLabel(StyleableUtil.getString(attrs, "label"));

		String hint = StyleableUtil.getString(attrs, "hint");
		if (StringUtil.isStringNotEmpty(hint))
			valueView.setHint(hint);

		String type = StyleableUtil.getString(attrs, "viewType");
		// A missing attribute becomes empty, so onFinishInflate can still detect a date row from
		// its id.
		viewType = type == null ? "" : type;

		verifyWarehousePerm = StyleableUtil.getBoolean(attrs, "verifyWarehousePerm", true);

		String text = StyleableUtil.getString(attrs, "text");
		if (StringUtil.isStringNotEmpty(text))
			setText(text);

		// super is called directly because this class's own setOnClickListener only stores the
		// page listener.
		super.setOnClickListener(v -> onViewClick(v));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The generated layouts carry no viewType; a date field is then known by its id name.
		if (StringUtil.isStringEmpty(viewType) && getId() != View.NO_ID) {
			try {
				String name = getResources().getResourceEntryName(getId());
				// For example, an id named deliveryDate makes a date row, while one named dates
				// does not.
				if (name.endsWith("Date") || name.endsWith("date"))
					viewType = TYPE_DATE;
			} catch (Exception e) {
				// id without a resource name
			}
		}
	}

	private void onViewClick(View v) {
		if (!editable)
			return;
		if (clickListener != null) {
			clickListener.onClick(this);
		} else if (TYPE_DATE.equals(viewType)) {
			showDatePick();
		}
	}

	/**
	 * 页面的点击监听；收到的 View 是本控件（页面用 v.getId() 区分）。设置后日期项不再自己弹出日期选择。
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Only stored; passing null brings back the built-in date picking for date rows.
		clickListener = listener;
	}

	/**
	 * 设为开关项：显示开关图，点击交给 listener（页面再用 setText("1"/"0") 设置开关状态）。
	 */
	public void addToggleOnClickListener(OnClickListener listener) {
		toggleMode = true;
		toggleImage.setVisibility(View.VISIBLE);
		arrowImage.setVisibility(View.GONE);
		// The value text stays visible only for the account toggle, where it carries the state
		// caption.
		valueView.setVisibility(forAccount ? View.VISIBLE : View.GONE);
		toggleImage.setOnClickListener(v -> {
			// Only the image is wired; a tap elsewhere on the row still goes through onViewClick.
			if (editable && listener != null)
				listener.onClick(DropDownView.this);
		});
		// Draws the state already in selectValue, such as an id given earlier through setText(id,
		// name).
		refreshToggle();
	}

	/**
	 * 通用账期开关：开关旁显示"使用通用账期"/"自定义账期"。
	 */
	public void setForAccount(boolean forAccount) {
		this.forAccount = forAccount;
		if (toggleMode)
			valueView.setVisibility(forAccount ? View.VISIBLE : View.GONE);
		refreshToggle();
	}

	private void refreshToggle() {
		if (!toggleMode)
			return;
		// Any value other than "1", including empty, draws the switch as off.
		boolean on = "1".equals(selectValue);
		toggleImage.setImageResource(on ? R.drawable.on : R.drawable.off);
		if (forAccount)
			valueView.setText(on ? getResources().getString(R.string.widget_account_general)
					: getResources().getString(R.string.widget_account_custom));
	}

	public void showDatePick() {
		final Calendar cal = Calendar.getInstance();
		// Opens on the current value when it parses; otherwise cal stays on today.
		Date cur = parseDate(getText());
		if (cur != null)
			cal.setTime(cur);
		// The same cal is passed on to the time picker, so the chosen date survives into the final
		// value.
		DatePickerDialog dialog = new DatePickerDialog(getContext(), (DatePicker view, int year, int month, int day) -> {
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			if (showHMS) {
				showTimePick(cal);
			} else {
				setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()));
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// -1 means no lower bound; setMinDate sets it.
		if (minDate != -1)
			dialog.getDatePicker().setMinDate(minDate);
		dialog.show();
	}

	private void showTimePick(final Calendar cal) {
		TimePickerDialog dialog = new TimePickerDialog(getContext(), (view, hour, minute) -> {
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, minute);
			// Seconds are not picked; they keep the value cal already had, either from the parsed
			// text or from the moment the dialog opened.
			setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(cal.getTime()));
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
		dialog.show();
	}

	private static Date parseDate(String text) {
		if (StringUtil.isStringEmpty(text))
			return null;
		// Longest pattern first, because parse ignores trailing text: "yyyy-MM-dd" alone would
		// also match a value with a time and drop the time.
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String p : patterns) {
			try {
				return new SimpleDateFormat(p, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next shape
			}
		}
		// Null for empty text or when no pattern matches; callers then fall back to today or to no
		// bound.
		return null;
	}

	/**
	 * 日期精确到时分秒（选完日期再选时间）；也把本控件设为日期项。
	 */
	public void setShowHMS(boolean showHMS) {
		// false leaves viewType as it is, so the row stays a date row if it was one.
		this.showHMS = showHMS;
		if (showHMS)
			viewType = TYPE_DATE;
	}

	/**
	 * 日期选择的下限，"yyyy-MM-dd"；空为不限。
	 */
	public void setMinDate(String date) {
		Date d = parseDate(date);
		// A parsed "yyyy-MM-dd" gives midnight of that day in the default time zone; empty or
		// unparsable text clears the bound.
		minDate = d == null ? -1 : d.getTime();
	}

	public boolean getVerifyWarehousePerm() {
		return verifyWarehousePerm;
	}

	public String getLabel() {
		return labelView.getText().toString();
	}

	/**
	 * 设置标签，同时把提示设为"请选择"+标签；空标签隐藏标签区。
	 */
	public void setLabel(String label) {
		if (StringUtil.isStringNotEmpty(label)) {
			findViewById(R.id.llLabel).setVisibility(View.VISIBLE);
			labelView.setText(label);
			// Skipped after setState(false), so a read-only row keeps its "无" hint or its cleared
			// hint.
			if (editable)
				valueView.setHint("请选择" + label);
		} else {
			findViewById(R.id.llLabel).setVisibility(View.GONE);
		}
	}

	/** 只改标签文字，提示不变 */
	public void setLabelWithoutClearHint(String label) {
		labelView.setText(label);
	}

	/** 只改标签文字，提示不变 */
	public void setOnlyLabel(String label) {
		labelView.setText(label);
	}

	/**
	 * 标签区和内容区的宽度比例：标签占 1，内容占 weight。
	 */
	public void initLabel(float weight) {
		setContentWeight(weight);
	}

	public void setContentWeight(float weight) {
		// The cast requires valueView's parent to be a LinearLayout in the inflated layout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) valueView.getLayoutParams();
		lp.weight = weight;
		valueView.setLayoutParams(lp);
	}

	public void setLabelColor(int color) {
		labelView.setTextColor(color);
	}

	public void setTextColor(int color) {
		valueView.setTextColor(color);
	}

	public void setTextHintColor(int color) {
		valueView.setHintTextColor(color);
	}

	public void setHint(String hint) {
		valueView.setHint(hint);
	}

	public void setMustInputGone() {
		mustInputImage.setVisibility(View.GONE);
		// Clearing the flag keeps a later setEnabled(true) from showing the mark again.
		mustInputMark = false;
	}

	public void setArrawVisible(boolean visible) {
		arrowImage.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setFirstLineVisiable(boolean visible) {
		firstLineView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * true：可选样式（显示箭头）；false：只显示文本的样式（无箭头，文字灰色），点击仍交给监听。
	 */
	public void setDisable(boolean selectable) {
		// Changes looks only; editable and click handling stay as they were.
		arrowImage.setVisibility(selectable ? View.VISIBLE : View.GONE);
		valueView.setTextColor(getResources().getColor(selectable ? R.color.widget_value : R.color.widget_value_disabled));
	}

	/**
	 * state 为 true 可选（mustInput 控制必填标记）；false 只读：无箭头、无必填标记、不响应点击，空值显示"无"。
	 */
	public void setState(boolean state, boolean mustInput) {
		editable = state;
		if (state) {
			mustInputMark = mustInput;
			mustInputImage.setVisibility(mustInput ? View.VISIBLE : View.INVISIBLE);
			// A toggle row keeps its arrow hidden.
			if (!toggleMode)
				arrowImage.setVisibility(View.VISIBLE);
			String label = labelView.getText().toString();
			if (StringUtil.isStringNotEmpty(label))
				valueView.setHint("请选择" + label);
		} else {
			mustInputImage.setVisibility(View.INVISIBLE);
			arrowImage.setVisibility(View.GONE);
			// An empty read-only value shows the hint "无". In toggle mode getText is never empty,
			// so the hint is cleared there.
			valueView.setHint(getText().length() == 0 ? "无" : "");
		}
		// The toggle's click listener also checks editable, so this adds the disabled drawable
		// state.
		toggleImage.setEnabled(state);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Reuses the last mustInputMark, so enabling again restores the required mark as it was.
		setState(enabled, mustInputMark);
	}

	/**
	 * 设置显示文本（选中 id 不变）；开关项的 "1"/"0" 同时是开关状态。
	 */
	public void setText(String text) {
		// The literal text "null" is treated like a missing value.
		if (text == null || "null".equals(text))
			text = "";
		// In toggle mode the text is the state; valueView keeps the account caption or stays
		// hidden.
		if (toggleMode) {
			selectValue = text;
			refreshToggle();
			return;
		}
		valueView.setText(text);
	}

	/**
	 * 设置选中项的 id 和显示名称。
	 */
	public void setText(String id, String name) {
		if (name == null || "null".equals(name))
			name = "";
		// The id is kept apart from the shown name, and the page reads it back with
		// getSelectValue.
		selectValue = id == null || "null".equals(id) ? "" : id;
		if (toggleMode)
			refreshToggle();
		else
			valueView.setText(name);
	}

	/**
	 * 设置显示文本，并按 showArrow 显示/隐藏箭头。
	 */
	public void setText(String text, boolean showArrow) {
		setText(text);
		// Also applies to toggle rows, whose arrow is otherwise hidden.
		arrowImage.setVisibility(showArrow ? View.VISIBLE : View.GONE);
	}

	/**
	 * 显示文本并显示箭头（可再选择）。
	 */
	public void setTextShowArrow(String text) {
		setText(text, true);
	}

	/**
	 * 显示文本；开关项返回 "1"/"0"。
	 */
	public String getText() {
		if (toggleMode)
			return "1".equals(selectValue) ? "1" : "0";
		return valueView.getText().toString();
	}

	public String getSelectValue() {
		if (toggleMode)
			return "1".equals(selectValue) ? "1" : "0";
		// Set only by setText(id, name); outside toggle mode setText(text) leaves it unchanged.
		return selectValue;
	}

	public void addTextChangedListener(TextWatcher watcher) {
		valueView.addTextChangedListener(watcher);
	}
}
