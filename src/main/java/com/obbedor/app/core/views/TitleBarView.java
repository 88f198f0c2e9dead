package com.obbedor.app.core.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;
import com.obbedor.app.core.common.BusiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The title bar of every screen: a back button (finishes the activity unless another listener is
 * set), the title, up to five right buttons (tb_btn1 is the rightmost), a search field that can
 * take the title's place, and a warehouse chooser for the product select lists.
 */
public class TitleBarView extends RelativeLayout {

	/** Told when the user picks a warehouse in the chooser set by setWarehouseSelectMode. */
	public interface WarehouseSelectListViewInterface {
		void onItemClick();
	}

	private static final String WECHAT_PACKAGE = "com.tencent.mm";
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";

	/**
	 * The left (back) button. Screens may set its click listener directly, which replaces the
	 * back action.
	 */
	public View btnLeft;

	/**
	 * The menu of the "more" button (setBtnRightThird with lists). Its items do not close it:
	 * their listeners call popupWindow.dismiss() themselves.
	 */
	public PopupWindow popupWindow;

	private LinearLayout leftLayout;
	private ImageView backImage;
	private ImageView menuImage;
	private TextView backText;
	private TextView titleText;
	private ImageView modeImage;
	private ImageView syncImage;
	private LinearLayout centerLayout;
	private TextView centerTitleText;
	private LinearLayout warehouseLayout;
	private TextView warehouseNameText;
	private LinearLayout searchLayout;
	private EditText searchEdit;

	/** Right buttons, index 0 = first (rightmost). */
	private final LinearLayout[] rightButtons = new LinearLayout[5];
	private final ImageView[] rightIcons = new ImageView[5];
	private final TextView[] rightTexts = new TextView[5];

	private OnClickListener leftListener;
	/** Set while the left button opens the first-level (sliding) menu. */
	private OnClickListener firstLevelMenuListener;

	private List<Map<String, Object>> warehouseList;
	private String warehouseId = "";
	private String warehouseName = "";
	private WarehouseSelectListViewInterface warehouseListener;

	private Handler shareHandler;
	private String shareImageUrl;

	public TitleBarView(Context context) {
		super(context);
		init();
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		String title = StyleableUtil.getString(attrs, "text");
		if (title != null)
			setTitle(title);
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_title_bar, this, true);
		if (getBackground() == null)
			setBackgroundResource(R.color.title_bar_background);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.title_bar_height));

		leftLayout = (LinearLayout) findViewById(R.id.tb_left);
		backImage = (ImageView) findViewById(R.id.tb_back);
		menuImage = (ImageView) findViewById(R.id.tb_menu);
		backText = (TextView) findViewById(R.id.tb_back_text);
		titleText = (TextView) findViewById(R.id.tb_title);
		modeImage = (ImageView) findViewById(R.id.tb_mode);
		syncImage = (ImageView) findViewById(R.id.tb_sync);
		centerLayout = (LinearLayout) findViewById(R.id.tb_center);
		centerTitleText = (TextView) findViewById(R.id.tb_title_center);
		warehouseLayout = (LinearLayout) findViewById(R.id.tb_warehouse);
		warehouseNameText = (TextView) findViewById(R.id.tb_warehouse_name);
		searchLayout = (LinearLayout) findViewById(R.id.tb_search);
		searchEdit = (EditText) findViewById(R.id.tb_search_text);

		int[] buttonIds = {R.id.tb_btn1, R.id.tb_btn2, R.id.tb_btn3, R.id.tb_btn4, R.id.tb_btn5};
		int[] iconIds = {R.id.tb_btn1_icon, R.id.tb_btn2_icon, R.id.tb_btn3_icon, R.id.tb_btn4_icon, R.id.tb_btn5_icon};
		int[] textIds = {R.id.tb_btn1_text, R.id.tb_btn2_text, R.id.tb_btn3_text, R.id.tb_btn4_text, R.id.tb_btn5_text};
		for (int i = 0; i < 5; i++) {
			rightButtons[i] = (LinearLayout) findViewById(buttonIds[i]);
			rightIcons[i] = (ImageView) findViewById(iconIds[i]);
			rightTexts[i] = (TextView) findViewById(textIds[i]);
		}

		btnLeft = leftLayout;
		leftLayout.setOnClickListener(this::onLeftClick);
		popupWindow = new PopupWindow(getContext());
		warehouseLayout.setOnClickListener(this::onWarehouseClick);
	}

	// ---------------------------------------------------------------- left side and title

	private void onLeftClick(View v) {
		if (firstLevelMenuListener != null) {
			firstLevelMenuListener.onClick(v);
		} else if (leftListener != null) {
			leftListener.onClick(v);
		} else if (getSearchIsShow()) {
			// A plain back first closes an open search, as the screens' back keys do.
			hideSearch();
		} else {
			Activity activity = findActivity();
			if (activity != null)
				activity.finish();
		}
	}

	private Activity findActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public void setTitle(String title) {
		titleText.setText(title == null ? "" : title);
		if (centerTitleText.getVisibility() == View.VISIBLE)
			centerTitleText.setText(titleText.getText());
	}

	/** Shows the title centred in the bar instead of beside the back button. */
	public void setTitleCenter(String title) {
		titleText.setText(title == null ? "" : title);
		titleText.setVisibility(View.GONE);
		centerTitleText.setText(titleText.getText());
		centerTitleText.setVisibility(View.VISIBLE);
		centerLayout.setVisibility(View.VISIBLE);
	}

	public TextView getTxtTitle() {
		return titleText;
	}

	/** Shows the "返回" text beside the back arrow. */
	public void showBackText() {
		backText.setText(R.string.title_bar_back);
		backText.setVisibility(View.VISIBLE);
	}

	/** Shows (true) or hides (false) the back arrow; the left side stays clickable. */
	public void setTitleBackNo(boolean showBack) {
		backImage.setVisibility(showBack ? View.VISIBLE : View.GONE);
	}

	/** Replaces the default back action (finish) of the left button. */
	public void setBtnLeftOnClickListener(OnClickListener listener) {
		this.leftListener = listener;
	}

	/** Turns the left button into the menu button of a first-level screen. */
	public void changeToFirstLevelMenu(OnClickListener menuListener) {
		this.firstLevelMenuListener = menuListener;
		backImage.setVisibility(View.GONE);
		menuImage.setVisibility(View.VISIBLE);
	}

	/** Gives the left button its back arrow and back action again. */
	public void changeFirstLeftButtonFromFirstLevelMenuToNormal() {
		this.firstLevelMenuListener = null;
		menuImage.setVisibility(View.GONE);
		backImage.setVisibility(View.VISIBLE);
	}

	/** Shows the offline ("compatibility") mode mark when the app is not in online mode. */
	public void setTopView() {
		modeImage.setVisibility(BusiUtil.isOnlinePattern() ? View.GONE : View.VISIBLE);
	}

	/** Shows or hides the mark telling that offline data is being uploaded. */
	public void setSysDataView(boolean syncing) {
		syncImage.setVisibility(syncing ? View.VISIBLE : View.GONE);
	}

	// ---------------------------------------------------------------- right buttons

	private void setIconButton(int index, int drawableId, OnClickListener listener, String description) {
		rightIcons[index].setImageResource(drawableId);
		rightIcons[index].setVisibility(View.VISIBLE);
		rightTexts[index].setVisibility(View.GONE);
		showRightButton(index, listener, description);
	}

	private void setTextButton(int index, String text, OnClickListener listener, String description) {
		rightTexts[index].setText(text);
		rightTexts[index].setVisibility(View.VISIBLE);
		rightIcons[index].setVisibility(View.GONE);
		showRightButton(index, listener, description);
	}

	private void showRightButton(int index, OnClickListener listener, String description) {
		rightButtons[index].setContentDescription(description);
		rightButtons[index].setOnClickListener(listener);
		rightButtons[index].setClickable(true);
		rightButtons[index].setVisibility(View.VISIBLE);
	}

	/** A button that opens a menu; item i calls listeners.get(i) with the button as view. */
	private void setMenuButton(int index, int drawableId, final List<OnClickListener> listeners,
			final List<String> titles, String description) {
		setIconButton(index, drawableId, v -> showMoreMenu(v, titles, listeners), description);
	}

	private void showMoreMenu(View anchor, List<String> titles, List<OnClickListener> listeners) {
		if (titles == null || titles.isEmpty())
			return;
		float density = getResources().getDisplayMetrics().density;
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < titles.size(); i++) {
			TextView item = new TextView(getContext());
			item.setText(titles.get(i));
			item.setTextColor(getResources().getColor(R.color.edit_value));
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			item.setGravity(Gravity.CENTER_VERTICAL);
			item.setMinWidth((int) (120 * density));
			item.setMinHeight((int) (44 * density));
			item.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
			final OnClickListener listener = listeners != null && i < listeners.size() ? listeners.get(i) : null;
			item.setOnClickListener(v -> {
				if (listener != null)
					listener.onClick(v);
			});
			content.addView(item);
		}
		popupWindow.setContentView(content);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popupWindow.showAsDropDown(anchor);
	}

	private void showMenu(final View anchor, List<String> titles, final List<OnClickListener> listeners) {
		if (titles == null || titles.isEmpty())
			return;
		PopupMenu popup = new PopupMenu(getContext(), anchor);
		for (int i = 0; i < titles.size(); i++)
			popup.getMenu().add(Menu.NONE, i, i, titles.get(i));
		popup.setOnMenuItemClickListener(item -> {
			int i = item.getItemId();
			if (listeners != null && i >= 0 && i < listeners.size() && listeners.get(i) != null)
				listeners.get(i).onClick(anchor);
			return true;
		});
		popup.show();
	}

	private void showButton(int index, boolean show) {
		rightButtons[index].setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setBtnRightFirst(int drawableId, OnClickListener listener, String description) {
		setIconButton(0, drawableId, listener, description);
	}

	public void setBtnRightFirst(int drawableId, OnClickListener listener) {
		setIconButton(0, drawableId, listener, null);
	}

	/** Shows or hides the first right button as it was set. */
	public void setBtnRightFirst(boolean show) {
		showButton(0, show);
	}

	public void setBtnRightFirstIsShow(boolean show) {
		showButton(0, show);
	}

	/** Background (colour or drawable resource) of the first right button. */
	public void setBtnRightFirstLLBackgroud(int resId) {
		rightButtons[0].setBackgroundResource(resId);
	}

	public void setBtnRightSecond(int drawableId, OnClickListener listener, String description) {
		setIconButton(1, drawableId, listener, description);
	}

	public void setBtnRightSecond(int drawableId, OnClickListener listener) {
		setIconButton(1, drawableId, listener, null);
	}

	public void setBtnRightSecond(boolean show) {
		showButton(1, show);
	}

	public void setBtnRightThird(int drawableId, OnClickListener listener, String description) {
		setIconButton(2, drawableId, listener, description);
	}

	public void setBtnRightThird(int drawableId, OnClickListener listener) {
		setIconButton(2, drawableId, listener, null);
	}

	/** The third button as a "more" button: a menu of titles, each with its listener. */
	public void setBtnRightThird(int drawableId, List<OnClickListener> listeners, List<String> titles,
			String description) {
		setMenuButton(2, drawableId, listeners, titles, description);
	}

	public void setBtnRightThird(boolean show) {
		showButton(2, show);
	}

	/** The fourth button shows text rather than an icon. */
	public void setBtnRightFour(String text, OnClickListener listener, String description) {
		setTextButton(3, text, listener, description);
	}

	public void setBtnRightFour(String text, OnClickListener listener) {
		setTextButton(3, text, listener, text);
	}

	public void setBtnRightFour(boolean show) {
		showButton(3, show);
	}

	/** The fifth button shows text rather than an icon. */
	public void setBtnRightFive(String text, OnClickListener listener, String description) {
		setTextButton(4, text, listener, description);
	}

	public void setBtnRightFive(String text, OnClickListener listener) {
		setTextButton(4, text, listener, text);
	}

	public void setBtnRightFive(boolean show) {
		showButton(4, show);
	}

	// ---------------------------------------------------------------- search field

	/**
	 * Shows (true) or hides (false) the search field in the title's place, with the given hint.
	 * Showing it focuses the field and opens the keyboard.
	 */
	public void showSearchCondition(boolean show, String hint) {
		searchEdit.setHint(hint == null ? "" : hint);
		if (show) {
			searchLayout.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
			searchEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
		} else {
			closeSearch();
		}
	}

	private void closeSearch() {
		searchLayout.setVisibility(View.GONE);
		if (centerTitleText.getVisibility() != View.VISIBLE)
			titleText.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		searchEdit.clearFocus();
	}

	/** Closes the search field and empties it. */
	public void hideSearch() {
		searchEdit.setText("");
		closeSearch();
	}

	public boolean getSearchIsShow() {
		return searchLayout.getVisibility() == View.VISIBLE;
	}

	public String getSearchValue() {
		return searchEdit.getText().toString();
	}

	public void setSercherValue(String value) {
		searchEdit.setText(value == null ? "" : value);
		searchEdit.setSelection(searchEdit.getText().length());
	}

	public void setSearchHint(String hint) {
		searchEdit.setHint(hint == null ? "" : hint);
	}

	/** Called when the keyboard's search/enter key is pressed in the search field. */
	public void setOnEditorFinishEvent(TextView.OnEditorActionListener listener) {
		searchEdit.setOnEditorActionListener(listener);
	}

	public EditText getEt_search() {
		return searchEdit;
	}

	// ---------------------------------------------------------------- warehouse chooser

	/**
	 * Puts a warehouse chooser in the middle of the bar. Each entry of list holds "Name" and "ID"
	 * (an empty ID is the booking entry). The given default is selected; the left side shows
	 * backText instead of the title. Picking a warehouse updates getWarehouseId/Name and then
	 * calls listener.onItemClick().
	 */
	public void setWarehouseSelectMode(List<Map<String, Object>> list, String defaultName, String defaultId,
			WarehouseSelectListViewInterface listener, String backText) {
		this.warehouseList = list == null ? new ArrayList<Map<String, Object>>() : list;
		this.warehouseListener = listener;
		this.warehouseId = defaultId == null ? "" : defaultId;
		this.warehouseName = defaultName == null ? "" : defaultName;
		warehouseNameText.setText(this.warehouseName);

		this.backText.setText(backText == null ? "" : backText);
		this.backText.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
		centerTitleText.setVisibility(View.GONE);
		warehouseLayout.setVisibility(View.VISIBLE);
		centerLayout.setVisibility(View.VISIBLE);
	}

	private void onWarehouseClick(View v) {
		if (warehouseList == null || warehouseList.isEmpty())
			return;
		PopupMenu popup = new PopupMenu(getContext(), v);
		for (int i = 0; i < warehouseList.size(); i++)
			popup.getMenu().add(Menu.NONE, i, i, String.valueOf(warehouseList.get(i).get("Name")));
		popup.setOnMenuItemClickListener(item -> {
			Map<String, Object> entry = warehouseList.get(item.getItemId());
			Object id = entry.get("ID");
			Object name = entry.get("Name");
			warehouseId = id == null ? "" : id.toString();
			warehouseName = name == null ? "" : name.toString();
			warehouseNameText.setText(warehouseName);
			if (warehouseListener != null)
				warehouseListener.onItemClick();
			return true;
		});
		popup.show();
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	// ---------------------------------------------------------------- share

	/** Receives the share result: a message whose data holds "msg". */
	public void setShareHandler(Handler handler) {
		this.shareHandler = handler;
	}

	/**
	 * With enabled, the second right button (the share button) opens a menu that shares the image
	 * at imageUrl to WeChat friends, Moments, QQ or QZone; without, it does nothing.
	 */
	public void initShareMenu(boolean enabled, String imageUrl) {
		this.shareImageUrl = imageUrl;
		if (!enabled) {
			rightButtons[1].setOnClickListener(null);
			return;
		}
		final List<String> titles = new ArrayList<>();
		final List<OnClickListener> listeners = new ArrayList<>();
		titles.add(getResources().getString(R.string.title_bar_share_wechat));
		listeners.add(v -> shareMarketingToWeChat("", "", shareImageUrl, shareImageUrl));
		titles.add(getResources().getString(R.string.title_bar_share_moments));
		listeners.add(v -> shareMarketingToWeXinMoments("", "", shareImageUrl, shareImageUrl));
		titles.add(getResources().getString(R.string.title_bar_share_qq));
		listeners.add(v -> shareMarketingToQQ("", "", shareImageUrl, shareImageUrl));
		titles.add(getResources().getString(R.string.title_bar_share_qzone));
		listeners.add(v -> shareMarketingToQZone("", "", shareImageUrl, shareImageUrl));
		rightButtons[1].setOnClickListener(v -> showMenu(v, titles, listeners));
	}

	/** Opens a menu under the first right button to share the page to WeChat friends or Moments. */
	public void showSharePopUpWindowForInfluence(final String title, final String desc, final String url,
			final String imageUrl) {
		List<String> titles = new ArrayList<>();
		List<OnClickListener> listeners = new ArrayList<>();
		titles.add(getResources().getString(R.string.title_bar_share_wechat));
		listeners.add(v -> shareMarketingToWeChat(title, desc, url, imageUrl));
		titles.add(getResources().getString(R.string.title_bar_share_moments));
		listeners.add(v -> shareMarketingToWeXinMoments(title, desc, url, imageUrl));
		showMenu(rightButtons[0], titles, listeners);
	}

	public void shareMarketingToWeChat(String title, String desc, String url, String imageUrl) {
		shareTo(WECHAT_PACKAGE, title, desc, url, R.string.title_bar_share_no_wechat);
	}

	public void shareMarketingToWeXinMoments(String title, String desc, String url, String imageUrl) {
		shareTo(WECHAT_PACKAGE, title, desc, url, R.string.title_bar_share_no_wechat);
	}

	public void shareMarketingToQQ(String title, String desc, String url, String imageUrl) {
		shareTo(QQ_PACKAGE, title, desc, url, R.string.title_bar_share_no_qq);
	}

	public void shareMarketingToQZone(String title, String desc, String url, String imageUrl) {
		shareTo(QQ_PACKAGE, title, desc, url, R.string.title_bar_share_no_qq);
	}

	/**
	 * Hands the link to the client app's share screen. Without the client (or without anything to
	 * share) the share handler gets a failure message; a handed-over share posts nothing, the
	 * client app reports to the user itself.
	 */
	private void shareTo(String clientPackage, String title, String desc, String url, int noClientMessage) {
		if (url == null || url.length() == 0) {
			postShareResult(getResources().getString(R.string.title_bar_share_failed));
			return;
		}
		if (!isInstalled(clientPackage)) {
			postShareResult(getResources().getString(noClientMessage));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(clientPackage);
		intent.putExtra(Intent.EXTRA_SUBJECT, title == null ? "" : title);
		StringBuilder text = new StringBuilder();
		if (title != null && title.length() > 0)
			text.append(title).append('\n');
		if (desc != null && desc.length() > 0)
			text.append(desc).append('\n');
		text.append(url);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		if (!(getContext() instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			postShareResult(getResources().getString(R.string.title_bar_share_failed));
		}
	}

	private boolean isInstalled(String packageName) {
		try {
			getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void postShareResult(String text) {
		if (shareHandler == null)
			return;
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("msg", text);
		msg.setData(data);
		shareHandler.sendMessage(msg);
	}
}
