/*
 * Runs up to three paged lists, one per ViewPager tab, from a single screen. InitViewPager fills
 * tabList; initTabs then finds each page's ListView and no-data image, adds the listeners and
 * prepares the current tab. Each tab has its own group of data, key, adapter, page, view and
 * hasNext fields, chosen by index through the private listOf/adapterOf/curPageOf helpers. The
 * subclass hooks take no tab argument, so query, getListDataAdapter, initListItemKey and addData
 * all work on curentTabIndex. The single isloading flag is shared by every tab, so only one load
 * runs at a time across the whole screen.
 */
package com.obbedor.app.core.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A list screen with up to three tabs (pages of a ViewPager). InitViewPager() fills {@link #tabList}
 * with the pages; each page holds a ListView R.id.listView and a no-data image R.id.llNoDataRoot.
 * The tab {@link #curentTabIndex} is the current one: initListItemKey(), getListDataAdapter(), query()
 * and {@link #addData(BusinessData, String)} work on its listData_/listItemKey_/adapter_/curPageIndex_
 * fields (_one, _two, _three for tabs 0, 1, 2). Scrolling to the end of a tab loads its next page.
 */
public class BaseTabListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** 其他界面修改了数据，返回时刷新一次 */
	public static boolean isRunReloadOnce = false;

	/** 各标签页的视图 */
	public List<View> tabList = new ArrayList<View>();
	/** 当前标签页（0、1、2） */
	public int curentTabIndex = 0;
	/** 每页条数 */
	public int nowPageSize = APPConstants.PageMiddleSize;

	/**
	 * One list per tab, chosen by index through listOf; any index other than 0 or 1 maps to the
	 * _three fields.
	 */
	public List<Map<String, Object>> listData_one = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> listData_two = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> listData_three = new ArrayList<Map<String, Object>>();
	public List<String> listItemKey_one = new ArrayList<String>();
	public List<String> listItemKey_two = new ArrayList<String>();
	public List<String> listItemKey_three = new ArrayList<String>();
	public ArrayAdapter<Map<String, Object>> adapter_one;
	public ArrayAdapter<Map<String, Object>> adapter_two;
	public ArrayAdapter<Map<String, Object>> adapter_three;
	public int curPageIndex_one = 1;
	public int curPageIndex_two = 1;
	public int curPageIndex_three = 1;
	public ListView listView_one;
	public ListView listView_two;
	public ListView listView_three;
	public PullDownView mPullDownView_one;
	public PullDownView mPullDownView_two;
	public PullDownView mPullDownView_three;
	public ImageView llNoDataRoot_one;
	public ImageView llNoDataRoot_two;
	public ImageView llNoDataRoot_three;
	/** 该标签页已加载过 */
	public boolean already_load_tab_one = false;
	/**
	 * Set by addData once a tab's answer carrying Data arrives; this class never clears them.
	 */
	public boolean already_load_tab_two = false;
	public boolean already_load_tab_three = false;

	/** 第一页还有下一页 */
	public boolean hasNext_one = true;
	public boolean hasNext_two = true;
	public boolean hasNext_three = true;
	/** 正在加载 */
	public boolean isloading = false;
	/** 是否分页 */
	public boolean needPaging = true;
	/** 列表最后一个可见行及可见行数（翻页后恢复位置） */
	public int itemsLastIndex = 0;
	/**
	 * Updated in onScroll only while the scrolling list belongs to the current tab.
	 */
	public int visibleItemCount = 0;
	/** 第一页已加载的最后一行 */
	public int nowItemIndex_one = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getLayout() != 0)
			setContentView(getLayout());
		// InitViewPager must fill tabList before initTabs reads it, and the layout is set before
		// that.
		InitViewPager();
		initTabs();
	}

	private void initTabs() {
		// Wires at most three pages; any extra pages get no listeners, and with fewer pages the
		// fields of the missing tabs stay null.
		for (int i = 0; i < tabList.size() && i < 3; i++) {
			View page = tabList.get(i);
			ListView lv = (ListView) page.findViewById(R.id.listView);
			ImageView noData = (ImageView) page.findViewById(R.id.llNoDataRoot);
			PullDownView pull = PullDownView.wrap(lv);
			// A final copy of the index, so each listener knows its own tab.
			final int tab = i;
			if (lv != null) {
				lv.setOnItemClickListener(this);
				lv.setOnItemLongClickListener(this);
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1)
							loadNextPage(tab);
					}

					@Override
					public void onScroll(AbsListView view, int first, int visible, int total) {
						// Lists that are not current still scroll, but they do not overwrite the
						// shared position fields.
						if (tab == curentTabIndex) {
							visibleItemCount = visible;
							itemsLastIndex = first + visible - 1;
						}
					}
				});
			}
			if (i == 0) {
				listView_one = lv;
				mPullDownView_one = pull;
				llNoDataRoot_one = noData;
			} else if (i == 1) {
				listView_two = lv;
				mPullDownView_two = pull;
				llNoDataRoot_two = noData;
			} else {
				listView_three = lv;
				mPullDownView_three = pull;
				llNoDataRoot_three = noData;
			}
		}
		// Only the current tab gets its keys and adapter here; other tabs are prepared when they
		// become current, through initCurrentTabList, resetTabState, prepareReload or addData.
		prepareTab(curentTabIndex);
	}

	/** 标签页（InitViewPager 中填写 tabList 并设置 ViewPager） */
	public void InitViewPager() {
	}

	public int getLayout() {
		return 0;
	}

	/** 填写当前标签页的 listItemKey_ */
	public void initListItemKey() {
	}

	/** 当前标签页的适配器 */
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		return null;
	}

	/** 发送当前标签页当前页的查询；子类发送请求后调用 super.query() */
	public void query() {
		isloading = true;
	}

	/** 当前标签页从第 1 页重新加载 */
	public void reLoad() {
		// Unlike resetTabState, this does not call prepareTab, so on a tab not yet prepared the
		// adapter is still null and nothing is notified until addData prepares it.
		setCurPage(curentTabIndex, 1);
		List<Map<String, Object>> list = listOf(curentTabIndex);
		if (list != null)
			list.clear();
		setHasNext(curentTabIndex, true);
		ArrayAdapter<Map<String, Object>> a = adapterOf(curentTabIndex);
		if (a != null)
			a.notifyDataSetChanged();
		query();
	}

	public void onRefresh() {
		reLoad();
	}

	/**
	 * 当前标签页的列表就绪：字段和适配器尚未建立时建立，并挂到该页的 ListView（切换标签页后、reLoad 前调用）。
	 */
	public void initCurrentTabList() {
		prepareTab(curentTabIndex);
	}

	/** 同 {@link #initCurrentTabList()} */
	public void initTabView() {
		initCurrentTabList();
	}

	/** 同 {@link #initCurrentTabList()} */
	public void initListView() {
		initCurrentTabList();
	}

	/** 切换标签页后调用：同 {@link #initCurrentTabList()} */
	public void onTabChanged() {
		initCurrentTabList();
	}

	/**
	 * 当前标签页从头开始：列表就绪，回到第 1 页、清空已加载的行、可再翻页、没有进行中的加载，显示列表而非无数据图片。
	 */
	public void resetTabState() {
		// The index is read once, so every step below works on the same tab.
		int tab = curentTabIndex;
		prepareTab(tab);
		setCurPage(tab, 1);
		List<Map<String, Object>> list = listOf(tab);
		if (list != null)
			list.clear();
		setHasNext(tab, true);
		// isloading is shared, so clearing it here also ends the loading state seen by the other
		// tabs.
		isloading = false;
		ArrayAdapter<Map<String, Object>> a = adapterOf(tab);
		if (a != null)
			a.notifyDataSetChanged();
		// Shows the list rather than the no-data image until an answer says otherwise.
		setNoData(false);
	}

	/** 同 {@link #resetTabState()} */
	public void resetTabData() {
		resetTabState();
	}

	/** 同 {@link #resetTabState()} */
	public void resetCurrentTab() {
		resetTabState();
	}

	/** 同 {@link #resetTabState()} */
	public void resetTabList() {
		resetTabState();
	}

	/** 同 {@link #resetTabState()} */
	public void initTabState() {
		resetTabState();
	}

	/** 同 {@link #resetTabState()} */
	public void resetListData() {
		resetTabState();
	}

	/** 同 {@link #resetTabState()} */
	public void resetListState() {
		resetTabState();
	}

	/** 当前标签页的查询回到第 1 页：同 {@link #resetTabState()} */
	public void resetQueryCondition() {
		resetTabState();
	}

	/**
	 * 子类覆盖 reLoad() 时，在清空数据之后、发送查询之前调用：列表就绪，可再翻页，没有进行中的加载。
	 */
	public void prepareReload() {
		// Leaves the page index and the rows as the overriding reLoad set them.
		prepareTab(curentTabIndex);
		setHasNext(curentTabIndex, true);
		isloading = false;
	}

	/**
	 * 请求失败时调用：结束加载状态，提示应答中的 Message（data 为 BusinessData）。
	 */
	public void handle_error(Object data, MessageType type) {
		isloading = false;
		// The message comes either from the Message field of a BusinessData answer or from a
		// String passed directly; null or empty shows nothing.
		String msg = null;
		if (data instanceof BusinessData && ((BusinessData) data).getData() != null)
			msg = ((BusinessData) data).getData().optString(BusinessData.RP_Message, null);
		else if (data instanceof String)
			msg = (String) data;
		if (msg != null && msg.length() > 0)
			alert(msg);
	}

	public boolean getIsRefreshing() {
		return isloading;
	}

	@Override
	protected void onRequestFinished() {
		isloading = false;
	}

	/**
	 * 把列表应答的 Data 追加到当前标签页（分组规则同 BaseListActivity.addData）。
	 */
	public void addData(BusinessData data, String groupKey) throws JSONException {
		// Unlike BaseListActivity.addData, a JSONException from appendRows reaches the caller
		// here; rows appended before it stay, and hasNext, the adapter and the no-data view are
		// left as they were.
		isloading = false;
		if (data == null || data.getData() == null)
			return;
		// The rows go to the tab that is current when the answer arrives, not the one that was
		// current when query ran.
		int tab = curentTabIndex;
		// Creates the keys and adapter first, so appendRows fills in the right fields and the
		// notify below reaches a real adapter when one exists.
		prepareTab(tab);
		List<Map<String, Object>> list = listOf(tab);
		int count = ListDataUtil.appendRows(data.getData(), list, keysOf(tab), groupKey);
		int total = data.getData().optInt("TotalCount", -1);
		// Same rule as BaseListActivity: with TotalCount, more pages exist while the rows shown
		// (headers left out) are fewer; without it, only a full page of nowPageSize signals more.
		setHasNext(tab, total >= 0 ? ListDataUtil.countRows(list) < total : count >= nowPageSize);
		if (tab == 0)
			already_load_tab_one = true;
		else if (tab == 1)
			already_load_tab_two = true;
		else
			already_load_tab_three = true;
		ArrayAdapter<Map<String, Object>> a = adapterOf(tab);
		if (a != null)
			a.notifyDataSetChanged();
		setNoData(list.isEmpty());
	}

	/** 当前标签页有无数据时切换列表与无数据图片 */
	public void setNoData(boolean isNoData) {
		// The chained conditions send any index other than 0 or 1 to the third tab's views.
		View list = curentTabIndex == 0 ? mPullDownView_one : curentTabIndex == 1 ? mPullDownView_two : mPullDownView_three;
		View noData = curentTabIndex == 0 ? llNoDataRoot_one : curentTabIndex == 1 ? llNoDataRoot_two : llNoDataRoot_three;
		if (list != null)
			list.setVisibility(isNoData ? View.GONE : View.VISIBLE);
		if (noData != null)
			noData.setVisibility(isNoData ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	// ------------------------------------------------------------------ 各标签页

	/** 标签页的字段和适配器尚未建立时建立 */
	private void prepareTab(int tab) {
		// Out-of-range indexes are ignored, which keeps the helpers' fallback to the _three fields
		// from being used by mistake.
		if (tab < 0 || tab > 2)
			return;
		// initListItemKey and getListDataAdapter take no tab, so they fill in whatever
		// curentTabIndex selects; every caller here passes curentTabIndex for that reason.
		if (keysOf(tab).isEmpty())
			initListItemKey();
		if (adapterOf(tab) == null) {
			ArrayAdapter<Map<String, Object>> a = getListDataAdapter();
			ListView lv = tab == 0 ? listView_one : tab == 1 ? listView_two : listView_three;
			if (tab == 0)
				adapter_one = a;
			else if (tab == 1)
				adapter_two = a;
			else
				adapter_three = a;
			// A null adapter stays null and is asked for again on the next prepareTab.
			if (lv != null && a != null)
				lv.setAdapter(a);
		}
	}

	private void loadNextPage(int tab) {
		PullDownView pull = tab == 0 ? mPullDownView_one : tab == 1 ? mPullDownView_two : mPullDownView_three;
		List<Map<String, Object>> list = listOf(tab);
		// Only the current tab pages. An empty list never pages, so the first page must come from
		// reLoad or query.
		if (tab != curentTabIndex || isloading || !needPaging || !hasNextOf(tab) || list == null || list.isEmpty()
				|| (pull != null && !pull.isNeedPaging()))
			return;
		// Advances from the tab's own current page index and then queries.
		setCurPage(tab, curPageOf(tab) + 1);
		query();
	}

	private List<Map<String, Object>> listOf(int tab) {
		return tab == 0 ? listData_one : tab == 1 ? listData_two : listData_three;
	}

	private List<String> keysOf(int tab) {
		return tab == 0 ? listItemKey_one : tab == 1 ? listItemKey_two : listItemKey_three;
	}

	private ArrayAdapter<Map<String, Object>> adapterOf(int tab) {
		return tab == 0 ? adapter_one : tab == 1 ? adapter_two : adapter_three;
	}

	private int curPageOf(int tab) {
		return tab == 0 ? curPageIndex_one : tab == 1 ? curPageIndex_two : curPageIndex_three;
	}

	/**
	 * Any index other than 0 or 1 writes the third tab's page.
	 */
	private void setCurPage(int tab, int page) {
		if (tab == 0)
			curPageIndex_one = page;
		else if (tab == 1)
			curPageIndex_two = page;
		else
			curPageIndex_three = page;
	}

	private boolean hasNextOf(int tab) {
		return tab == 0 ? hasNext_one : tab == 1 ? hasNext_two : hasNext_three;
	}

	private void setHasNext(int tab, boolean hasNext) {
		if (tab == 0)
			hasNext_one = hasNext;
		else if (tab == 1)
			hasNext_two = hasNext;
		else
			hasNext_three = hasNext;
	}
}
