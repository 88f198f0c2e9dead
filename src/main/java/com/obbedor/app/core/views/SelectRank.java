/*
 * Keeps one selected sort item with a direction for each item, draws them, and notifies a listener
 * when the user changes them. Each tap goes through onRankClick. It updates states and selected,
 * redraws through refresh, stores the index in shared preferences in intelligent mode, and then
 * calls Rank.rankBy. setSort and setIsIntelligentSort change the same state without the callback.
 * The label setters only rename the four items, so a caller has to read an index's meaning from
 * the labels it set.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.wise.seller.R;

/**
 * 列表上方的排序栏：最多 4 个排序项（下标 0..3）。点一项选中它，再点在降序/升序间切换；
 * 同时只有一项在排序，getstate() 里该项为 "desc"/"asc"，其余为 ""。每次改变都回调 setrank 给的监听。
 */
public class SelectRank extends LinearLayout {

	/** 排序改变的回调 */
	public interface Rank {
		void rankBy();
	}

	/** 旧写法的排序回调（实现 rankFun） */
	public static abstract class rankInterface implements Rank {
		public abstract void rankFun();

		@Override
		public void rankBy() {
			rankFun();
		}
	}

	/**
	 * Size of every per-item array; an index outside 0..3 passed to setSort, setViewGone or
	 * setViewVisible throws ArrayIndexOutOfBoundsException.
	 */
	private static final int COUNT = 4;

	private final LinearLayout[] rankViews = new LinearLayout[COUNT];

	private final TextView[] rankTexts = new TextView[COUNT];

	private final ImageView[] rankArrows = new ImageView[COUNT];

	/**
	 * Starts with item 0 sorted descending, which matches selected = 0.
	 */
	private final String[] states = {"desc", "", "", ""};

	/** 当前选中的排序项 */
	private int selected = 0;

	private Rank rank = null;

	private ImageView searchRed = null;

	/** 筛选按钮（设置了监听才显示） */
	private View searchView = null;

	/** 智能排序时记住选中项的键（加上用户 id） */
	private String intelligentKey = null;

	public SelectRank(Context context) {
		this(context, null);
	}

	public SelectRank(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.view_select_rank, this, true);
		int[] views = {R.id.sr_rank_0, R.id.sr_rank_1, R.id.sr_rank_2, R.id.sr_rank_3};
		int[] texts = {R.id.sr_text_0, R.id.sr_text_1, R.id.sr_text_2, R.id.sr_text_3};
		int[] arrows = {R.id.sr_arrow_0, R.id.sr_arrow_1, R.id.sr_arrow_2, R.id.sr_arrow_3};
		String[] labels = {"时间", "编码", "名称", "价格"};
		for (int i = 0; i < COUNT; i++) {
			rankViews[i] = (LinearLayout) findViewById(views[i]);
			rankTexts[i] = (TextView) findViewById(texts[i]);
			rankArrows[i] = (ImageView) findViewById(arrows[i]);
			rankTexts[i].setText(labels[i]);
			// Copied into a final local so that each lambda keeps its own index.
			final int index = i;
			rankViews[i].setOnClickListener(v -> onRankClick(index));
		}
		searchRed = (ImageView) findViewById(R.id.sr_search_red);
		searchView = findViewById(R.id.sr_search);
		refresh();
	}

	private void onRankClick(int index) {
		// Tapping the selected item flips its direction, while tapping another item makes it the
		// only one, sorted "desc". For example, with item 0 selected, tapping 2 gives {"", "",
		// "desc", ""}, and tapping 2 again gives {"", "", "asc", ""}.
		if (selected == index) {
			states[index] = "desc".equals(states[index]) ? "asc" : "desc";
		} else {
			select(index, "desc");
		}
		refresh();
		// Saved only after setIsIntelligentSort has set a key; the preference key is that key plus
		// the upper-case user id, and the value is the selected index.
		if (intelligentKey != null)
			BusiUtil.setSharedPreferencesValue(getContext(),
					intelligentKey + UserLoginInfo.getInstances().getUserId().toUpperCase(), selected);
		if (rank != null)
			rank.rankBy();
	}

	private void select(int index, String order) {
		// Clearing every item first keeps at most one non-empty state.
		for (int i = 0; i < COUNT; i++)
			states[i] = "";
		states[index] = order;
		selected = index;
	}

	private void refresh() {
		for (int i = 0; i < COUNT; i++) {
			// Only the selected item is blue and shows its arrow. The others use INVISIBLE rather
			// than GONE, so the arrow space stays and the labels do not shift.
			boolean on = i == selected;
			rankTexts[i].setTextColor(getResources().getColor(on ? R.color.widget_blue : R.color.widget_value));
			rankArrows[i].setVisibility(on ? View.VISIBLE : View.INVISIBLE);
			rankArrows[i].setImageResource("asc".equals(states[i]) ? R.drawable.arrow_up : R.drawable.arrow_down);
		}
	}

	public void setrank(Rank rank) {
		this.rank = rank;
	}

	/**
	 * 各项的排序方式（"desc"/"asc"/""），下标同排序项。
	 */
	public String[] getstate() {
		// Returns a copy, so callers cannot alter the internal states.
		return states.clone();
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * 设置 index 项为当前排序（不回调）。
	 */
	public void setSort(int index, boolean asc) {
		// Neither rankBy nor the saved preference is triggered from here.
		select(index, asc ? "asc" : "desc");
		refresh();
	}

	public View getFirstRankView() {
		return rankViews[0];
	}

	public View getFourRankView() {
		return rankViews[3];
	}

	public void setViewGone(int index) {
		rankViews[index].setVisibility(View.GONE);
	}

	public void setViewVisible(int index) {
		rankViews[index].setVisibility(View.VISIBLE);
	}

	/** 销售单据：日期、单号、客户、金额 */
	public void setSaleTxt() {
		setTexts("日期", "单号", "客户", "金额");
	}

	/** 采购单据：日期、单号、供应商、金额 */
	public void setPurchaseTxt() {
		setTexts("日期", "单号", "供应商", "金额");
	}

	/** 客户/供应商：时间、编码、名称三项 */
	public void setSpecial() {
		setTexts("时间", "编码", "名称", "");
		// Hides item 3 after blanking its label; the current selection is left unchanged.
		rankViews[3].setVisibility(View.GONE);
	}

	/** 通用客户/供应商列表：同 setSpecial */
	public void setSpecialForCommon() {
		setSpecial();
	}

	/**
	 * 选择商品的智能排序：第 0 项为"智能"，其后为时间、编码、名称；savedIndex 为上次选中的项。
	 * 之后每次点选都以 key + 用户 id（大写）记住选中项。
	 */
	public void setIsIntelligentSort(String key, int savedIndex) {
		intelligentKey = key;
		setTexts("智能", "时间", "编码", "名称");
		// An index outside 0..3, such as -1, keeps the current selection.
		if (savedIndex >= 0 && savedIndex < COUNT)
			select(savedIndex, "desc");
		refresh();
	}

	public void setNumTxt(String text) {
		rankTexts[1].setText(text);
	}

	public void setNameTxt(String text) {
		rankTexts[2].setText(text);
	}

	public void setPriceTxt(String text) {
		rankTexts[3].setText(text);
	}

	private void setTexts(String t0, String t1, String t2, String t3) {
		rankTexts[0].setText(t0);
		rankTexts[1].setText(t1);
		rankTexts[2].setText(t2);
		rankTexts[3].setText(t3);
	}

	/** 排序栏右端的筛选按钮：设置点击监听并显示按钮 */
	public void setOnClickSearch(View.OnClickListener listener) {
		searchView.setOnClickListener(listener);
		// A null listener also hides the button.
		searchView.setVisibility(listener == null ? View.GONE : View.VISIBLE);
	}

	/** 搜索条件生效时显示红点 */
	public void showSearchRed(boolean show) {
		searchRed.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
