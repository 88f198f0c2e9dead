/*
 * Turns a list of scanned product rows into list items, each showing a name, unit, optional image,
 * a price or label, and an editable count with plus and minus buttons. Which count and price
 * fields are shown depends on the sourceActivity string and on which keys each row map holds.
 * Pressing a button starts a LongPressRepeater thread that changes the count by one every 200 ms
 * on the UI thread until the press ends. Each change checks the stock and the range limits,
 * updates the text and button colours, and passes the new count back to
 * PdaScanActivity.updateListData. The adapter fields repeater, plusActive, minusActive and
 * alertShown are shared by all rows.
 */
package com.obbedor.wise.seller.billcommon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each item is a map keyed by the field names below; getView reads them and saveCountToItem writes
 * the count back through the activity.
 */
public class PdaScanAdapter extends ArrayAdapter<Map<String,Object>> {
	/**
	 * Map keys read from each row; PARAM_CurCount is the stock figure that counts are compared
	 * against.
	 */
	public static String PARAM_PFPrice = "PFPrice";
	public static String PARAM_SalePrice = "SalePrice";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_Unit = "ProductUnitName";
	public static String PARAM_CurUnit = "curUnitName";
	public static String PARAM_CurCount = "CurStoreCount";
	public static String PARAM_SNManage = "SNManage";

	/**
	 * Needed for runOnUiThread, alerts, toasts, colour resources and writing counts back.
	 */
	PdaScanActivity activity = null;

	AsyncImageLoader imageLoader = null;

	/**
	 * Only one repeater counts as current; a new press replaces it, and the older thread then
	 * leaves its loop because repeater no longer points to it.
	 */
	private LongPressRepeater repeater;

	/**
	 * Cleared by touch release, move or cancel events, or by resetLongPressFlag, to end the
	 * matching repeat loop.
	 */
	private boolean plusActive = true;
	private boolean minusActive = true;
	/**
	 * Keeps a held button from opening a new alert every 200 ms once a limit is reached.
	 */
	private boolean alertShown = false;   // 弹窗标志

	// 关闭弹窗时重置弹窗标志
	private DialogInterface.OnClickListener alertClickListener = (dialogInterface, i) -> resetAlertFlag(dialogInterface, i);

	/**
	 * Runs when the alert button is clicked, so the next limit hit can alert again.
	 */
	private void resetAlertFlag(DialogInterface dialogInterface, int i) {
		alertShown = false; // 取消弹窗后重置标识
	}

	/**
	 * Holds the views and row of the pressed button so each repeated step edits that row.
	 */
	class LongPressRepeater extends Thread {
		private boolean isPlus;
		private TextView countView;
		private Map item;
		private TextView addButtonText;
		private TextView shortButtonText;
		private int position;

		public LongPressRepeater(boolean isPlus, TextView countView, Map item, TextView addButtonText, TextView shortButtonText, int position) {
			this.isPlus = isPlus;
			this.countView = countView;
			this.item = item;
			this.addButtonText = addButtonText;
			this.shortButtonText = shortButtonText;
			this.position = position;
		}

		@Override
		public void run() {
			try {
				if (isPlus) {
					// The flag is checked before the sleep, so a tap released within 200 ms still
					// gives exactly one step: down at 0 ms, up at 50 ms, one increment at 200 ms,
					// then the loop ends.
					while (plusActive && repeater == this) {
						Thread.sleep(200);
						// Views may only be changed on the UI thread, so each step is posted there
						// rather than run on this thread.
						activity.runOnUiThread(this::applyIncrement);
						super.run();
					}
				} else {
					while (minusActive && repeater == this) {
						Thread.sleep(200);
						activity.runOnUiThread(this::applyDecrement);
						super.run();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		private void applyIncrement() {
			double count = increaseCount(countView, item, position);
			updateButtonColors(addButtonText, shortButtonText, count, item);
			// The count turns red or back to normal only on sale and transfer screens, the only
			// ones where stock is a limit.
			if ("SaleAddActivity".equals(sourceActivity) || "TransferAddActivity".equals(sourceActivity)) {
				setCountColor(countView, count, item);
			}
		}

		private void applyDecrement() {
			double count = decreaseCount(countView, item, position);
			updateButtonColors(addButtonText, shortButtonText, count, item);
			if ("SaleAddActivity".equals(sourceActivity) || "TransferAddActivity".equals(sourceActivity)) {
				setCountColor(countView, count, item);
			}
		}
	}

	/**
	 * Names the calling screen; it picks the count fields in getView and turns on the stock
	 * checks.
	 */
	private String sourceActivity = "";

	public PdaScanAdapter(PdaScanActivity scanActivity,
						  List<Map<String, Object>> items, String sourceActivity) {
		// A layout id of 0 is fine here because getView inflates its own layout.
		super(scanActivity, 0, items);
		activity = scanActivity;
		imageLoader = new AsyncImageLoader(scanActivity, BaseActivity.isHidePicture);
		this.sourceActivity = sourceActivity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map entity = getItem(position);
		View rowView = null;

		try {
			LayoutInflater layoutInflater = ((Activity) this.getContext())
					.getLayoutInflater();

			// A new row is inflated on each call and convertView is not reused, so the listeners
			// and colours set below always start fresh.
			rowView = layoutInflater.inflate(R.layout.pda_scan_list_item, null);

			TextView tv = (TextView) rowView.findViewById(R.id.product_name);

			tv.setText(BusiUtil.getValueFromMap(entity, PARAM_ProductName));


			TextView pfPrice = (TextView) rowView.findViewById(R.id.price);
			TextView unit = (TextView) rowView.findViewById(R.id.unit);
			// Rows with an IsMain key use it; other rows fall back to IsMainUnit. A value of "1"
			// shows the base unit name, anything else shows the current unit.
			if (entity.containsKey("IsMain") ? entity.get("IsMain").equals("1")
					: entity.get("IsMainUnit").equals("1")){
				unit.setText(entity.get(PARAM_Unit).toString());
			}else{
				unit.setText(entity.get(PARAM_CurUnit).toString());
			}

			// Stays 0 when the row has no SNManage key, which hides the serial icon and keeps the
			// buttons.
			int SNManage = 0;
			if(entity.containsKey(PARAM_SNManage)){
				SNManage = StringUtil.StringToInt(entity.get(PARAM_SNManage).toString());

			}

			if(BaseActivity.isHidePicture){
				rowView.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}else{
				rowView.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
				ImageView moreIcon = (ImageView) rowView.findViewById(R.id.product_image);

				// The click listener is set even when the image string is empty; in that case the
				// loader is not called.
				String img = entity.get("ProductImg").toString();
				moreIcon.setOnClickListener(v -> showProductImage(img, v));

				if (StringUtil.isStringNotEmpty(img)) {
					imageLoader.loadDrawableByPicasso(moreIcon, img, R.drawable.no_photo);
				}
				ImageView ivSN = (ImageView) rowView.findViewById(R.id.sn_icon);
				if(BaseActivity.isOpenSn && SNManage != 0){
					ivSN.setVisibility(View.VISIBLE);
				}else{
					ivSN.setVisibility(View.GONE);
				}
			}

			TextView count = (TextView) rowView.findViewById(R.id.count);


			double countDouble;
			// The first branch whose screen name matches and whose key is present wins; for
			// example a purchase screen row without BuyCount drops to the SaleCount branch.
			if(("PurchasedAddActivity".equals(sourceActivity) || "PurchasedOrderAdd".equals(sourceActivity)) && entity.containsKey("BuyCount")) {
				countDouble = StringUtil.strToDouble(entity.get("BuyCount").toString());
				count.setText(StringUtil.getStockCount(entity.get("BuyCount").toString()));
				pfPrice.setText(StringUtil.parseMoneySplitView(entity.get("BuyPrice").toString(), BaseActivity.MoneyDecimalDigits));
			}else if(("SaleReturnAddForMultiWarehouseActivity".equals(sourceActivity) || "SaleReturnAddActivity".equals(sourceActivity)
					||"PurchasedReturnAddActivity".equals(sourceActivity)) && entity.containsKey("ReturnCount")){
				countDouble = StringUtil.strToDouble(entity.get("ReturnCount").toString());
				count.setText(StringUtil.getStockCount(entity.get("ReturnCount").toString()));
				pfPrice.setText(StringUtil.parseMoneySplitView(entity.get("ReturnPrice").toString(), BaseActivity.MoneyDecimalDigits));
			}else if("TransferAddActivity".equals(sourceActivity) && entity.containsKey("TranCount")){
				countDouble = StringUtil.strToDouble(entity.get("TranCount").toString());
				count.setText(StringUtil.getStockCount(entity.get("TranCount").toString()));
				pfPrice.setText("调拨数量：");
				// For example, TranCount 12 against CurStoreCount 10 compares greater than 0, so
				// the count is drawn red.
				if(StringUtil.strToDouble(entity.get("TranCount").toString()).compareTo(
						StringUtil.strToDouble(entity.get(PARAM_CurCount).toString()))>0){//库存不足
					count.setTextColor(activity.getResources().getColor(R.color.red));
				}
				rowView.findViewById(R.id.tv_mul).setVisibility(View.GONE);
			}else{
				countDouble = StringUtil.strToDouble(entity.get("SaleCount").toString());
				count.setText(StringUtil.getStockCount(entity.get("SaleCount").toString()));
				pfPrice.setText(StringUtil.parseMoneySplitView(entity.get(PARAM_SalePrice).toString(),
						BaseActivity.MoneyDecimalDigits));
				if(StringUtil.strToDouble(entity.get("SaleCount").toString()).compareTo(
						StringUtil.strToDouble(entity.get(PARAM_CurCount).toString()))>0 &&
						("SaleAddActivity".equals(sourceActivity) || "TransferAddActivity".equals(sourceActivity))) {//库存不足
					count.setTextColor(activity.getResources().getColor(R.color.red));
				}
			}

			// The layout id plus_btn is the increase button despite this variable's name; it is
			// wired to onPlusTouch below.
			LinearLayout minusBtn = (LinearLayout) rowView.findViewById(R.id.plus_btn);
			LinearLayout decreaseBtn = (LinearLayout) rowView.findViewById(R.id.short_btn);
			TextView shortButtonTxt=(TextView) rowView.findViewById(R.id.short_btn_txt);
			TextView addButtonTxt=(TextView) rowView.findViewById(R.id.add_btn_txt);
			// Serial-managed rows with IsOpenIO at 0 lose both buttons except on the two order
			// screens.
			if(BaseActivity.IsOpenIO == 0 && SNManage ==1
					&& !sourceActivity.equals("PurchasedOrderAdd") && !"SaleOrderAdd".equals(sourceActivity)){
				minusBtn.setVisibility(View.GONE);
				decreaseBtn.setVisibility(View.GONE);
			}
			updateButtonColors(addButtonTxt, shortButtonTxt, countDouble, entity);

			// Each row's listeners capture its own views, map and position, so a repeater always
			// edits the row that was pressed.
			minusBtn.setOnTouchListener((v, event) -> onPlusTouch(count, entity, addButtonTxt, shortButtonTxt, position, v, event));

			decreaseBtn.setOnTouchListener((v, event) -> onMinusTouch(count, entity, addButtonTxt, shortButtonTxt, position, v, event));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}

	private static void showProductImage(String image, View v) {
		BaseActivity.baseAct.showProductImage(image);
	}

	private boolean onPlusTouch(TextView countView, Map item,
								 TextView addButtonText, TextView shortButtonText,
								 int position, View view, MotionEvent event) {
		int action = event.getAction();

		// Starts the repeat on press; any movement counts as a release, so sliding a finger stops
		// the repeat.
		if (action == MotionEvent.ACTION_DOWN) {
			repeater = new LongPressRepeater(true, countView, item, addButtonText, shortButtonText, position);
			plusActive = true;
			repeater.start();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {  // 处理按钮松开或移动事件
			if (repeater != null) {
				plusActive = false;
			}
		}
		return true;
	}

	private boolean onMinusTouch(TextView countView, Map item,
								 TextView addButtonText, TextView shortButtonText,
								 int position, View view, MotionEvent event) {
		int action = event.getAction();

		// Same as onPlusTouch, but drives decreaseCount through minusActive.
		if (action == MotionEvent.ACTION_DOWN) {
			repeater = new LongPressRepeater(false, countView, item, addButtonText, shortButtonText, position);
			minusActive = true;
			repeater.start();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {  // 处理按钮松开或移动事件
			if (repeater != null) {
				minusActive = false;
			}
		}
		return true;
	}

	private double decreaseCount(TextView countView, Map item, int position) {
		// The count is read back from the TextView, so repeated steps build on what is shown
		// rather than on the map.
		double count = StringUtil.strToDouble(countView.getText().toString());
		// The floor is 1; for example, at 2 the count becomes 1, and at 1 the quantity must be
		// above zero alert appears and nothing changes.
		if (count > 1) {
			count -= 1;
			// Reaching this warning needs a count still above stock after the decrease, and it
			// only informs the user; the step still happens.
			if (count > StringUtil.strToDouble(item.get(PARAM_CurCount).toString())) {
				if(UserLoginInfo.getInstances().getIsAllowNegativeInventory() &&
						(sourceActivity.equals("TransferAddActivity") || sourceActivity.equals("SaleAddActivity"))){
					AndroidUtil.showToastMessage(activity, "库存不足，继续操作将会导致负库存", 1);
				}
			}
		}else if(!alertShown){
			alertShown = true; // 显示弹窗后设置标识
			activity.alert("数量必须大于0", "确认", alertClickListener);
			return count;
		}

		// The number is formatted with the user's count decimal digits and the row's IsDecimal
		// flag before it is shown and saved.
		String countNew = StringUtil.getCountByUnit(
				StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()),
				item.get("IsDecimal").toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
		countView.setText(countNew);

		saveCountToItem(item, countNew, position);
		return count;
	}

	private double increaseCount(TextView countView, Map item, int position) {
		double count = StringUtil.strToDouble(countView.getText().toString());
		// 数量上限为10亿
		if(count < 999999999) {
			// At or above stock on sale and transfer screens: if negative stock is allowed, a
			// warning toast shows and the count still rises; if not, a toast shows and the count
			// is returned unchanged. For example, count 5 with stock 5 on a sale screen stays 5.
			if (count >= StringUtil.strToDouble(item.get(PARAM_CurCount).toString())) {
				if (UserLoginInfo.getInstances().getIsAllowNegativeInventory()) {
					if (sourceActivity.equals("TransferAddActivity") || sourceActivity.equals("SaleAddActivity")) {
						AndroidUtil.showToastMessage(activity, "库存不足，继续操作将会导致负库存", 1);
					}
				} else {
					if (sourceActivity.equals("TransferAddActivity")) {
						AndroidUtil.showToastMessage(activity, "库存不足,无法继续调拨", 1);
						return count;
					} else if (sourceActivity.equals("SaleAddActivity")) {
						AndroidUtil.showToastMessage(activity, "库存不足,无法继续销售", 1);
						return count;
					}
				}
			}
		}else{
			if(!alertShown){
				alertShown = true; // 显示弹窗后设置标识
				activity.alert("数量需小于10亿", "确认", alertClickListener);
			}
			return count;
		}


		// Only reached when no limit returned early.
		count += 1;
		String countNew = StringUtil.getCountByUnit(
				StringUtil.doubleToStringForCount(count, UserLoginInfo.getInstances().getCountDecimalDigits()),
				item.get("IsDecimal").toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
		countView.setText(countNew);


		saveCountToItem(item, countNew, position);
		return count;
	}

	// 允许负库存时，数量超过库存显示红色
	private void setCountColor(TextView countView, double count, Map item) {
		// Red means the count is above stock; otherwise the colour goes back to the normal text
		// colour.
		if(UserLoginInfo.getInstances().getIsAllowNegativeInventory() && count > StringUtil.strToDouble(item.get(PARAM_CurCount).toString())){
			countView.setTextColor(activity.getResources().getColor(R.color.red));
		} else {
			countView.setTextColor(activity.getResources().getColor(R.color.text_color_two));
		}
	}

	private void updateButtonColors(TextView addButtonText, TextView shortButtonText, double count, Map item) {

		// The plus text is greyed when stock blocks further increases, that is count equal to
		// stock with negative stock off on sale or transfer screens, or when the count has reached
		// the 999999999 cap.
		if((!UserLoginInfo.getInstances().getIsAllowNegativeInventory() && count == StringUtil.strToDouble(item.get(PARAM_CurCount).toString())
				&& (sourceActivity.equals("SaleAddActivity") || sourceActivity.equals("TransferAddActivity"))) || count >= 9.99999999E8){

			addButtonText.setTextColor(activity.getResources().getColor(R.color.about_value));

		}else{
			addButtonText.setTextColor(activity.getResources().getColor(R.color.text_color_two));
		}
		// Greys the minus text at exactly 1, matching the floor in decreaseCount.
		if(count ==1){

			shortButtonText.setTextColor(activity.getResources().getColor(R.color.about_value));

		}else {

			shortButtonText.setTextColor(activity.getResources().getColor(R.color.text_color_two));

		}
	}

	private void saveCountToItem(Map item, String countNew, int position) {
		Map<String, Object> updateMap = new HashMap<>();
		// The field is picked by which key the row holds, in the order BuyCount, ReturnCount,
		// TranCount, else SaleCount, not by sourceActivity.
		if (item.containsKey("BuyCount")) {
			updateMap.put("BuyCount", countNew);
		} else if (item.containsKey("ReturnCount")) {
			updateMap.put("ReturnCount", countNew);
		} else if (item.containsKey("TranCount")) {
			updateMap.put("TranCount", countNew);
		} else {
			updateMap.put("SaleCount", countNew);
		}
		// Only the changed field is sent, together with the row position, so the activity merges
		// it into that row.
		activity.updateListData(position, updateMap);
	}

	/**
	 * Clearing both flags ends any running repeater at its next loop check.
	 */
	public void resetLongPressFlag() {
		plusActive = false;
		minusActive = false;
	}

}
