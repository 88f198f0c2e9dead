/*
 * Binds each scanned-product row map to a freshly inflated list row showing name, price, unit,
 * image, a serial-number icon and a quantity. Which quantity key the row holds (BuyCount,
 * ReturnCount, TranCount, else SaleCount) decides both the count shown and the price or label
 * beside it. Touching the plus or minus button starts a RepeatPressThread. Every 200 ms while its
 * press flag holds, that thread posts incrementCount or decrementCount to the UI thread, and each
 * step writes the new text to the row and pushes it back through updateListItemCount to
 * PdaScanActivity.updateListData. One shared thread field and two press flags link the touch
 * listeners to the thread, and much behaviour branches on static mode fields of PdaScanActivity
 * and BaseActivity.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.order.PurchasedOrderAdd;
import com.obbedor.wise.seller.activity.goods.sale.SaleAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.order.SaleOrderAdd;
import com.obbedor.wise.seller.activity.goods.transfer.TransferAddActivity;
import com.obbedor.wise.seller.activity.pdascan.PdaScanActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdaScanAdapter extends ArrayAdapter<Map<String, Object>> {
	Activity activity = null;
	AsyncImageLoader imageLoader = null;
	
	/**
	 * Keys read from each row map. PARAM_Unit is shown for main-unit rows and PARAM_CurUnit for
	 * the others, and PARAM_CurCount is the stock that counts are compared against.
	 */
	public static String PARAM_ProductName = "ProductName"; 
	public static String PARAM_SalePrice = "SalePrice";
	public static String PARAM_SNManage = "SNManage";
	public static String PARAM_Unit = "ProductUnitName";
	public static String PARAM_CurUnit = "curUnitName";
	public static String PARAM_CurCount = "CurStoreCount";
	
	public PdaScanAdapter(Activity activity, List<Map<String, Object>> list) {
		super(activity, 0, list);
		this.activity = activity;
		// The picture setting is passed to the loader once, but getView reads
		// BaseActivity.isHidePicture again for every row.
		imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);
	}
	
	@Override
	public View getView(final int position,  View convertView, ViewGroup parent) {
		final Map<String, Object> item = this.getItem(position);
		
		View view =  null;
		
		
		try {
			// A new row is inflated on every call and convertView is not reused, so each returned
			// view gets listeners bound to this position's map. An exception below is printed, and
			// the partly filled view is returned, or null if inflation itself failed.
			view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.pda_scan_list_item, null);
			
			((TextView)view.findViewById(R.id.product_name)).setText(BusiUtil.getValueFromMap(item, PARAM_ProductName));

			final TextView price = (TextView)view.findViewById(R.id.price);
			
			price.setText(StringUtil.parseMoneySplitView(item.get(PARAM_SalePrice).toString(),BaseActivity.MoneyDecimalDigits));
			
			TextView unit = (TextView)view.findViewById(R.id.unit);
			
			// A row carries either IsMain or IsMainUnit. A value of "1" selects the product unit
			// name, and any other value selects the current unit name.
			boolean containIsMain = item.containsKey("IsMain");
			
			
			if(containIsMain)
			{
				
				if(item.get("IsMain").equals("1")){
					
					unit.setText(item.get(PARAM_Unit).toString());
				}else{
					
					unit.setText(item.get(PARAM_CurUnit).toString());
				}
			}else{
				
				if(item.get("IsMainUnit").equals("1")){
					
					unit.setText(item.get(PARAM_Unit).toString());
				}else{
					
					unit.setText(item.get(PARAM_CurUnit).toString());
				}
			}
			
			
			// SNManage stays 0 when the key is absent. A value of 0 hides the serial icon, and a
			// value of 1 can hide the step buttons further down.
			int SNManage = 0;
			
			if(item.containsKey(PARAM_SNManage))
			{
				SNManage = StringUtil.StringToInt(item.get(PARAM_SNManage).toString());
			}
			
			if (BaseActivity.isHidePicture)
			{
				view.findViewById(R.id.product_image_ll).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.product_image_ll).setVisibility(View.VISIBLE);
				ImageView product_image = (ImageView)view.findViewById(R.id.product_image);
				
				final String imageUrl = item.get("ProductImg").toString();
				
				//查看大图
				product_image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					@Instrumented
					public void onClick(View v) {
						VdsAgent.onClick(this, v);
						BaseActivity.baseAct.showProductImage(imageUrl);
					}
				});			
				
				if(StringUtil.isStringNotEmpty(imageUrl))
				{
					imageLoader.loadDrawableByPicasso(product_image, imageUrl,R.drawable.no_photo);
				}
				
				ImageView sn_icon = (ImageView)view.findViewById(R.id.sn_icon);
				
				// The serial-number icon is only toggled in this branch, so it is left untouched
				// while pictures are hidden.
				if(BaseActivity.isOpenSn == false || SNManage == 0)
		        {
		        	sn_icon.setVisibility(View.GONE);
		        }else{
		        	sn_icon.setVisibility(View.VISIBLE);
		        }
			}

			final TextView count = (TextView)view.findViewById(R.id.count);

			double countValue;
			
			// The first key present wins, in the order BuyCount, ReturnCount, TranCount, then
			// SaleCount. updateListItemCount uses the same order, so an edited count is written
			// back under the key it was read from.
			boolean containBuyCount = item.containsKey("BuyCount");
			
			if(containBuyCount)
			{
				countValue = StringUtil.strToDouble(item.get("BuyCount").toString());
				
				count.setText(StringUtil.getStockCount(item.get("BuyCount").toString()));
				price.setText(StringUtil.parseMoneySplitView(item.get("BuyPrice").toString(),BaseActivity.MoneyDecimalDigits)+"*");
			}
			else if(item.containsKey("ReturnCount"))
			{
				countValue = StringUtil.strToDouble(item.get("ReturnCount").toString());
				count.setText(StringUtil.getStockCount(item.get("ReturnCount").toString()));
				price.setText(StringUtil.parseMoneySplitView(item.get("ReturnPrice").toString(),BaseActivity.MoneyDecimalDigits)+"*");
			}
			else if(item.containsKey("TranCount"))
			{
				countValue = StringUtil.strToDouble(item.get("TranCount").toString());
				count.setText(StringUtil.getStockCount(item.get("TranCount").toString()));
				price.setText("调拨数量：");
							
				// A transfer row turns its count red when the amount exceeds stock, for example
				// TranCount 5 against CurStoreCount 3.
				if(StringUtil.strToDouble(item.get("TranCount").toString()).compareTo(StringUtil.strToDouble(item.get(PARAM_CurCount).toString()))>0)
				{
					count.setTextColor(activity.getResources().getColor(R.color.red));
				}
			}
			else
			{
				countValue = StringUtil.strToDouble(item.get("SaleCount").toString());
				count.setText(StringUtil.getStockCount(item.get("SaleCount").toString()));
				// When saleTypeforpda is true the sale price is shown, otherwise PFPrice is shown,
				// each followed by an asterisk.
				price.setText(PdaScanActivity.saleTypeforpda?StringUtil.parseMoneySplitView(item.get(PARAM_SalePrice).toString(),BaseActivity.MoneyDecimalDigits)+"*":StringUtil.parseMoneySplitView(item.get("PFPrice").toString(),BaseActivity.MoneyDecimalDigits)+"*");
				
				//如果商品数量大于库存，只针对单据（销售、调拨），其他商品正常显示
				if(StringUtil.strToDouble(item.get("SaleCount").toString()).compareTo(StringUtil.strToDouble(item.get(PARAM_CurCount).toString()))>0){
					// Over-stock sale counts are marked red only when scanning was opened from the
					// sale or transfer add screens.
					if(SaleAddActivity.class.getName().equals(PdaScanActivity.classNameforpda) ||
							TransferAddActivity.class.getName().equals(PdaScanActivity.classNameforpda)){
						count.setTextColor(activity.getResources().getColor(R.color.red));
					}
				}
				
			}

			final LinearLayout plus_btn = (LinearLayout)view.findViewById(R.id.plus_btn);
			final LinearLayout short_btn = (LinearLayout)view.findViewById(R.id.short_btn);
			
			final TextView short_btn_txt =  (TextView)view.findViewById(R.id.short_btn_txt);
			final TextView add_btn_txt =  (TextView)view.findViewById(R.id.add_btn_txt);
			
			// Step buttons are hidden for serial-managed products when IsOpenIO is 0, except when
			// scanning for a purchase order or a sale order.
			if(BaseActivity.IsOpenIO == 0 && SNManage == 1 
					&& (!(PdaScanActivity.classNameforpda.equals(PurchasedOrderAdd.class.getName())) 
							&& !(SaleOrderAdd.class.getName().equals(PdaScanActivity.classNameforpda)))
					)
			{	
				plus_btn.setVisibility(View.GONE);
				short_btn.setVisibility(View.GONE);
			}
			
			// The initial button tint is based on the count as shown before any press.
			setButtonColors(add_btn_txt, short_btn_txt, countValue, item);

			// DOWN starts a repeating thread. UP, CANCEL or any MOVE ends the press. Returning true
			// consumes the events.
			plus_btn.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					int action = event.getAction();

					if (action == MotionEvent.ACTION_DOWN)
					{
						// The adapter holds only one repeat thread. Interrupting the previous one
						// while it sleeps makes its run end through the InterruptedException.
						if (repeatThread != null)
							repeatThread.interrupt();
						repeatThread = new RepeatPressThread(true, count,
								item, add_btn_txt, short_btn_txt, position);
						plusPressActive = true;
						repeatThread.start();

					}
					else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_MOVE
							|| action == MotionEvent.ACTION_CANCEL)
					{
						// Only the flag is cleared here. The thread sees the change at its next
						// loop check, so one more step is still posted if the flag drops during a
						// sleep.
						if (repeatThread != null)
							plusPressActive = false;
					}

					return true;
				}
			});

			short_btn.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getAction();

					if (action == MotionEvent.ACTION_DOWN)
					{
						if (repeatThread != null)
							repeatThread.interrupt();
						repeatThread = new RepeatPressThread(false, count,
								item, add_btn_txt, short_btn_txt, position);
						shortPressActive = true;
						repeatThread.start();
					}
					else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_MOVE
							|| action == MotionEvent.ACTION_CANCEL)
					{
						// Same as the plus button, but it clears shortPressActive, which the
						// minus-direction loop polls.
						if (repeatThread != null)
							shortPressActive = false;
					}

					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	/**
	 * Set while a limit dialog is open, so that repeated steps from a held button raise one
	 * dialog. alertConfirmListener clears it on confirm.
	 */
	private boolean alertShowing = false;
	
	private DialogInterface.OnClickListener alertConfirmListener = new DialogInterface.OnClickListener() {
		
		@Override
		@Instrumented
		public void onClick(DialogInterface dialog, int which) {
			VdsAgent.onClick(this, dialog, which);
			alertShowing = false;
		}
	};
	

	/**
	 * Reads the count from the TextView text rather than from the map, adds 1, and formats the
	 * result with the user's count decimal digits and the row's IsDecimal flag, so 4 becomes 5.
	 * When the count is at or above stock on the sale or transfer screens, it either warns and
	 * continues (negative stock allowed) or warns and returns the value unchanged. Counts at or
	 * above 999999999 are left as they are and open the limit alert once.
	 */
	private double incrementCount(TextView count,
			Map<String, Object> item, int position) {
		double countValue = StringUtil.strToDouble(count.getText().toString());

		if (countValue < 999999999) {
			//数量大于，库存数量的时候
			if(countValue >= StringUtil.strToDouble(item.get(PARAM_CurCount).toString())){
				if(BaseActivity.isAllowNegativeInventory){
					if(PdaScanActivity.classNameforpda.equals(TransferAddActivity.class.getName())
							|| PdaScanActivity.classNameforpda.equals(SaleAddActivity.class.getName())){
						AndroidUtil.showToastMessage(activity, "库存不足，继续操作将会导致负库存", Toast.LENGTH_LONG);
					}
				}else{
					if(PdaScanActivity.classNameforpda.equals(TransferAddActivity.class.getName())){
						AndroidUtil.showToastMessage(activity, "库存不足,无法继续调拨", Toast.LENGTH_LONG);
						return countValue;
					}
					
					if(PdaScanActivity.classNameforpda.equals(SaleAddActivity.class.getName())){
						AndroidUtil.showToastMessage(activity, "库存不足,无法继续销售", Toast.LENGTH_LONG);
						return countValue;
					}
				}
			}
			
			countValue += 1;

			String countStr = StringUtil.getCountByUnit(StringUtil.doubleToStringForCount(countValue,
					UserLoginInfo.getInstances().getCountDecimalDigits()),
					item.get("IsDecimal").toString(), UserLoginInfo.getInstances().getCountDecimalDigits());

			count.setText(countStr);

			// Keeps the activity's list data in step with the text just shown.
			updateListItemCount(item, countStr, position);

		} else {
			if(!alertShowing)
			{
				alertShowing = true;
				((BaseActivity)activity).alert("数量需小于10亿", "确认", alertConfirmListener);
			}
		}

		return countValue;
	}

	/**
	 * Subtracts 1 only when the count is above 1, so 2 becomes 1, while 1 stays 1 and raises a
	 * one-time alert. The stock warning fires when the lowered value is still above stock and
	 * negative stock is allowed.
	 */
	private double decrementCount(TextView count,
			Map<String, Object> item, int position) {

		double countValue = StringUtil.strToDouble(count.getText().toString());

		if (countValue > 1) {
			countValue -= 1;
			//数量大于，库存数量的时候
			if(countValue > StringUtil.strToDouble(item.get(PARAM_CurCount).toString())){
				if(BaseActivity.isAllowNegativeInventory){
					if(PdaScanActivity.classNameforpda.equals(TransferAddActivity.class.getName())
							|| PdaScanActivity.classNameforpda.equals(SaleAddActivity.class.getName())){
						AndroidUtil.showToastMessage(activity, "库存不足，继续操作将会导致负库存", Toast.LENGTH_LONG);
					}
				}
			}
			
		} else {
			if(!alertShowing)
			{
				alertShowing = true;
				((BaseActivity)activity).alert("数量必须大于0", "确认", alertConfirmListener);

				// Returns early only when the alert is newly opened. While it is already showing,
				// the unchanged value is reformatted and written back below.
				return countValue;
			}
		}

		String countStr = StringUtil.getCountByUnit(StringUtil.doubleToStringForCount(countValue,
				UserLoginInfo.getInstances().getCountDecimalDigits()),
				item.get("IsDecimal").toString(), UserLoginInfo.getInstances().getCountDecimalDigits());
		count.setText(countStr);

		updateListItemCount(item, countStr, position);

		return countValue;
	}
	
	/**
	 * The count turns red only when negative stock is allowed and the count exceeds stock, for
	 * example 4 against a stock of 3. Every other case resets it to the normal text colour.
	 */
	private void setCountColor(TextView count,double countValue,Map<String, Object> item){
		if(BaseActivity.isAllowNegativeInventory){
			if(countValue > StringUtil.strToDouble(item.get(PARAM_CurCount).toString())){
				count.setTextColor(activity.getResources().getColor(R.color.red));
				return;
			}
		}
		
		count.setTextColor(activity.getResources().getColor(R.color.text_color_two));
	}

	/**
	 * Greys the plus label when the count equals stock with negative stock off, or when it has
	 * reached 999999999. Greys the minus label at exactly 1. Because these are equality tests, a
	 * count already above stock leaves plus in the normal colour.
	 */
	private void setButtonColors(TextView add_btn_txt,
			TextView short_btn_txt, double countValue,
			Map<String, Object> item) {

		//不允许负库存
		if (!BaseActivity.isAllowNegativeInventory && countValue == StringUtil.strToDouble(item.get(PARAM_CurCount).toString())) 
		{
			add_btn_txt.setTextColor(activity.getResources().getColor(R.color.about_value));
		}else if(countValue >= 999999999){
			add_btn_txt.setTextColor(activity.getResources().getColor(R.color.about_value));
		} else {
			add_btn_txt.setTextColor(activity.getResources().getColor(R.color.text_color_two));
			
		}

		if (countValue == 1) {
			short_btn_txt.setTextColor(activity.getResources().getColor(R.color.about_value));
		} else {
			short_btn_txt.setTextColor(activity.getResources().getColor(R.color.text_color_two));
		}
	}

	/**
	 * Builds a one-entry map keyed like the row's existing count key and passes it with the row
	 * position to the activity, which must be a PdaScanActivity for the cast to succeed.
	 */
	private void updateListItemCount(Map<String, Object> item, String countStr, int position){
		Map<String, Object> par = new HashMap<String, Object>();
		
		if(item.containsKey("BuyCount"))
		{
			par.put("BuyCount", countStr);
		}
		else if(item.containsKey("ReturnCount"))
		{
			par.put("ReturnCount",countStr);
		}
		else if(item.containsKey("TranCount"))
		{
			par.put("TranCount",countStr);
		}
		else
		{
			par.put("SaleCount",countStr);
		}
		
		((PdaScanActivity)activity).updateListData(position,par);
	}

	/**
	 * Ends any running repeat loop at its next flag check. The thread itself is not interrupted.
	 */
	public void resetLongPressFlag() 
	{
		plusPressActive = false;
		shortPressActive = false;
	}

	private RepeatPressThread repeatThread;
	/**
	 * These start true and become false only on UP, on CANCEL, on MOVE or through resetLongPressFlag.
	 */
	private boolean shortPressActive = true;
	private boolean plusPressActive = true;

	/**
	 * Each loop sleeps 200 ms, posts one step, then checks its flag. A 100 ms tap therefore gives
	 * one step and a 450 ms hold gives three.
	 */
	class RepeatPressThread extends Thread 
	{
		private boolean isPlus = false;
		private TextView countView;
		private TextView plusTextView;
		private TextView shortTextView;
		private Map<String, Object> item;
		private int position = 0;

		public RepeatPressThread(boolean isPlus, TextView v,
				Map<String, Object> item, TextView add_btn_txt,
				TextView short_btn_txt, int position) {
			this.isPlus = isPlus;
			countView = v;
			this.item = item;
			plusTextView = add_btn_txt;
			shortTextView = short_btn_txt;
			this.position = position;
		}

		@Override
		public void run() 
		{
			try {

				if (this.isPlus) 
				{
					while (plusPressActive) 
					{
						Thread.sleep(200);
						// Counts and views are changed on the UI thread, so each step is posted
						// rather than run here. setCountColor is applied only on the sale and
						// transfer add screens.
						activity.runOnUiThread(new Runnable() {
							public void run() 
							{
								double countValue = incrementCount(countView, item,
										position);

								setButtonColors(plusTextView, shortTextView,
										countValue, item);
								
								if(SaleAddActivity.class.getName().equals(PdaScanActivity.classNameforpda) ||
										TransferAddActivity.class.getName().equals(PdaScanActivity.classNameforpda)){
									setCountColor(countView, countValue, item);
								}
								
							}
						});

						super.run();
					}
				}
				else 
				{
					while (shortPressActive) 
					{
						Thread.sleep(200);
						activity.runOnUiThread(new Runnable() {
							public void run() 
							{
								double countValue = decrementCount(countView, item,
										position);

								setButtonColors(plusTextView, shortTextView,
										countValue, item);
								
								if(SaleAddActivity.class.getName().equals(PdaScanActivity.classNameforpda) ||
										TransferAddActivity.class.getName().equals(PdaScanActivity.classNameforpda)){
									setCountColor(countView,countValue,item);
								}
								
							}
						});

						super.run();
					}
				}

			} catch (InterruptedException e) {
				// An interrupt from a new DOWN press lands here and ends the loop.
				e.printStackTrace();
			}
		}
	}
}
