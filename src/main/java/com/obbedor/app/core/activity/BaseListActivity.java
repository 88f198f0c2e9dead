/*
 * Shows one paged list that grows page by page. onCreate sets the layout and then calls
 * initBaseList, which finds the views, asks the subclass for the row keys and the adapter, and
 * adds the click and scroll listeners. When the list stops scrolling with its last row on screen,
 * loadNextPage picks the page after the last one loaded and calls query. The subclass sends that
 * request and passes the answer to addData, which appends the rows through ListDataUtil, decides
 * whether another page exists and switches between the list and the no-data image. isRefreshing
 * stops a second load from starting while one is in progress.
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
import com.obbedor.wise.seller.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * A paged list screen. The layout from {@link #getLayout()} holds a ListView R.id.listView and the
 * no-data image R.id.llNoDataRoot. Subclasses fill {@link #listItemKey} in initListItemKey(), give the
 * adapter over {@link #listData} in getListDataAdapter(), send the page {@link #curPageIndex} in query()
 * (ending with super.query()) and pass the answer to {@link #addData(BusinessData, String)}. Scrolling to
 * the end loads the next page; {@link #reLoad()} starts again from page 1.
 */
public class BaseListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/** 其他界面修改了数据，返回时刷新一次 */
	public static boolean isRunReloadOnce = false;

	/** 列表数据，每行为 listItemKey 中各键的值 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	/** 每行取的字段 */
	public List<String> listItemKey = new ArrayList<String>();
	/**
	 * Stays null while getListDataAdapter returns null; addData asks for it again each time an
	 * answer arrives.
	 */
	public ArrayAdapter<Map<String, Object>> adapter;
	public ListView listView;
	/** 列表区域（无数据时隐藏） */
	public PullDownView mPullDownView;
	/** 无数据图片 */
	public ImageView llNoDataRoot;
	/** 当前页（从 1 开始） */
	public int curPageIndex = 1;
	/** 每页条数 */
	public int nowPageSize = APPConstants.PageMiddleSize;
	/** 刷新时保留当前页 */
	public static boolean reloadAtCurPage = false;

	/**
	 * Set by query and cleared by addData or onRequestFinished; while it is true, scrolling to the
	 * end requests nothing.
	 */
	private boolean isRefreshing = false;
	/**
	 * Becomes false once the loaded rows reach TotalCount or a page comes back short; reLoad sets
	 * it true again.
	 */
	private boolean hasNext = true;
	/** 最后一次成功加载的页 */
	private int loadedPageIndex = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getLayout() != 0)
			setContentView(getLayout());
		// Must follow setContentView, because initBaseList looks up its views in the content view;
		// missing views stay null and each later use checks for that.
		initBaseList();
	}

	/** 找到列表视图并挂上适配器 */
	public void initBaseList() {
		listView = (ListView) findViewById(R.id.listView);
		mPullDownView = PullDownView.wrap(listView);
		llNoDataRoot = (ImageView) findViewById(R.id.llNoDataRoot);
		// Keys that are already filled are kept, so initListItemKey runs only while the list is
		// empty and does not add them twice.
		if (listItemKey.isEmpty())
			initListItemKey();
		adapter = getListDataAdapter();
		if (listView != null) {
			if (adapter != null)
				listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Fires only when scrolling stops with the final row visible. For example,
					// with 20 rows (count 20) and last visible position 19, the next page loads.
					if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1)
						loadNextPage();
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
	}

	/** 布局 */
	public int getLayout() {
		// Returning 0 makes onCreate skip setContentView.
		return 0;
	}

	/** 填写 listItemKey */
	public void initListItemKey() {
	}

	/** 列表适配器（数据为 listData） */
	public ArrayAdapter<Map<String, Object>> getListDataAdapter() {
		// A null result leaves the ListView without an adapter until addData asks again.
		return null;
	}

	/** 发送当前页的查询；子类发送请求后调用 super.query() */
	public void query() {
		// Called last by subclasses, after the request is sent, so the load is marked as in
		// progress.
		isRefreshing = true;
	}

	/** 从第 1 页重新加载 */
	public void reLoad() {
		// When the static reloadAtCurPage is set, the same page is requested again into the
		// emptied list instead of page 1.
		if (!reloadAtCurPage)
			curPageIndex = 1;
		// The rows are cleared and the adapter notified before the query, so the view drops the
		// old rows right away and addData appends to an empty list.
		listData.clear();
		hasNext = true;
		if (adapter != null)
			adapter.notifyDataSetChanged();
		query();
	}

	/** 回到列表：其他界面修改了数据时刷新一次 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is static and shared by every list screen, so only the first one to restart
		// consumes it.
		if (isRunReloadOnce) {
			isRunReloadOnce = false;
			reLoad();
		}
		// Cleared on every restart, so the keep-current-page setting applies to at most the one
		// reload above.
		reloadAtCurPage = false;
	}

	/** 下拉刷新 */
	public void onRefresh() {
		reLoad();
	}

	/** 搜索框中的关键字（有搜索框的列表界面覆盖） */
	public String getSearchKey() {
		return "";
	}

	/** 正在加载 */
	public boolean getIsRefreshing() {
		return isRefreshing;
	}

	@Override
	protected void onRequestFinished() {
		isRefreshing = false;
	}

	private void loadNextPage() {
		if (isRefreshing || !hasNext || listData.isEmpty() || (mPullDownView != null && !mPullDownView.isNeedPaging()))
			return;
		// Counts from the last page whose answer reached addData, not from curPageIndex. If page 3
		// was asked for but its answer never reached addData (loadedPageIndex still 2), the next
		// scroll asks for page 3 again.
		curPageIndex = loadedPageIndex + 1;
		query();
	}

	/**
	 * 把列表应答的 Data 追加到 listData。groupKey 不为空时，该字段（日期取前 10 位）与上一行不同的行
	 * 之前插入一行标题（同一行的数据加 PARAM_ShowHead）。
	 */
	public void addData(BusinessData data, String groupKey) {
		// Cleared before the null checks, so even an empty answer ends the load.
		isRefreshing = false;
		if (data == null || data.getData() == null)
			return;
		// Only an answer that carries Data moves the loaded page forward.
		loadedPageIndex = curPageIndex;
		int count;
		try {
			// If parsing fails the count is 0; rows already appended before the exception stay in
			// listData.
			count = ListDataUtil.appendRows(data.getData(), listData, listItemKey, groupKey);
		} catch (JSONException e) {
			e.printStackTrace();
			count = 0;
		}
		int total = data.getData().optInt("TotalCount", -1);
		int rows = ListDataUtil.countRows(listData);
		// When TotalCount is present, more pages exist while the rows shown are fewer than the
		// total, e.g. 40 of 45 gives true. Without it, a full page counts as a sign of more: with
		// nowPageSize 20, 20 rows give true and 7 give false. countRows leaves out the header rows
		// so they do not inflate the count.
		hasNext = total >= 0 ? rows < total : count >= nowPageSize;
		// Builds the adapter lazily, for subclasses whose getListDataAdapter returned null during
		// initBaseList.
		if (adapter == null) {
			adapter = getListDataAdapter();
			if (listView != null && adapter != null)
				listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		setNoData(listData.isEmpty());
	}

	/** 有无数据时切换列表与无数据图片 */
	public void setNoData(boolean isNoData) {
		// The list area and the no-data image are always set to opposite visibilities.
		if (mPullDownView != null)
			mPullDownView.setVisibility(isNoData ? View.GONE : View.VISIBLE);
		if (llNoDataRoot != null)
			llNoDataRoot.setVisibility(isNoData ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}
