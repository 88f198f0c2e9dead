/*
 * A five-button bottom navigation bar that tracks one selected tab in selectedIndex, where 1 to 5
 * stand for sale, product, buy, stock and funds. The attribute constructor inflates the layout,
 * reads select_index and paints the buttons. setMenuClickListener then routes all five buttons
 * through one shared listener, which fires the matching callback only when the tab changes and
 * then repaints every button. performClickBottomButton drives the same path from code, so it has
 * an effect only after the listener has been set.
 */
package com.obbedor.wise.seller.activity.main.beta.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.views.StyleableUtil;
import com.obbedor.wise.seller.R;

public class BetaMainBottomBarView extends RelativeLayout{
	private ImageButton saleButton,productButton,buyButton,stockButton,fundsButton;
	private int selectedIndex = 1;
	/**
	 * Does not inflate the layout, so the button fields stay null; only the attribute constructor
	 * builds the bar.
	 */
	public BetaMainBottomBarView(Context context) {
		super(context);
	}

	public BetaMainBottomBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.beta_main_bottom_menu_bar, this,true);
		context.obtainStyledAttributes(attrs, R.styleable.Form).recycle();
		// Falls back to 1, the sale tab, when the layout gives no select_index.
		selectedIndex = StyleableUtil.getInt(attrs,"select_index",1);
		saleButton = (ImageButton)findViewById(R.id.ib_bottom_sale); 
		productButton = (ImageButton)findViewById(R.id.ib_bottom_product);
		buyButton = (ImageButton)findViewById(R.id.ib_bottom_buy);
		stockButton = (ImageButton)findViewById(R.id.ib_bottom_stock);
		fundsButton = (ImageButton)findViewById(R.id.ib_bottom_funds);
		setAllBottomButtonBySelectedIndex();
	}
	public void setMenuClickListener(final OnBottomButtonClickInterface listener){
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected fires no callback and keeps the index;
				// only the repaint below still runs.
				if(v.getId() == R.id.ib_bottom_sale && selectedIndex!=1){
					listener.onSaleClick();
					selectedIndex = 1;
				}else if(v.getId() == R.id.ib_bottom_product && selectedIndex!=2){
					// The product tab is refused while all three conditions hold: the database is
					// not overridden, the per-user online-pattern flag (lowercased user id plus
					// the key constant, default true) is false, and the login is not a demo. The
					// early return skips both the index change and the repaint.
					if(!AndroidUtil.getIsOverrideDB()
							&& !BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext,
							UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey,true)
							&& !BaseActivity.login_flag){
						//不允许操作，提示信息
						AndroidUtil.showToastMessage(BaseActivity.baseContext,"首次登录正在同步数据，请稍后再试！",Toast.LENGTH_LONG);
						return;
					}
					listener.onProductClick();
					selectedIndex = 2;
				}else if(v.getId() == R.id.ib_bottom_buy && selectedIndex!=3){
					listener.onBuyClick();
					selectedIndex = 3;
				}else if(v.getId() == R.id.ib_bottom_stock && selectedIndex!=4){
					listener.onStockClick();
					selectedIndex = 4;
				}else if(v.getId() == R.id.ib_bottom_funds && selectedIndex!=5){
					listener.onFundsClick();
					selectedIndex = 5;
				}
				// Repaints after every click, so the drawables always match selectedIndex
				// afterwards.
				setAllBottomButtonBySelectedIndex();
			}
		};
		saleButton.setOnClickListener(clickListener);
		productButton.setOnClickListener(clickListener);
		buyButton.setOnClickListener(clickListener);
		stockButton.setOnClickListener(clickListener);
		fundsButton.setOnClickListener(clickListener);
	}
	/** The account-set change screen has been opened from the screen holding this bar. */
	private boolean hasStartedSobChangeActivity;

	/** Records that the account set may have been changed from the screen holding this bar. */
	public void setHasStartedSobChangeActivity(boolean started) {
		this.hasStartedSobChangeActivity = started;
	}

	/**
	 * Each button gets its pressed drawable only when its index equals selectedIndex, so exactly
	 * one is highlighted for an index from 1 to 5 and none for any other value.
	 */
	public void setAllBottomButtonBySelectedIndex(){
		updateSaleButton();
		setManageGoodsBottomButton();
		setManageAccountBottomButton();
		updateStockButton();
		updateFundsButton();
	}
	private void updateSaleButton(){
		if(1==selectedIndex){
			saleButton.setBackgroundResource(R.drawable.beta_bottom_sale_p);
		}else{
			saleButton.setBackgroundResource(R.drawable.beta_bottom_btn_sale);
		}
	}
	public void setManageGoodsBottomButton(){
		if(2==selectedIndex){
			productButton.setBackgroundResource(R.drawable.beta_bottom_product_p);
		}else{
			productButton.setBackgroundResource(R.drawable.beta_bottom_btn_product);
		}
	}
	public void setManageAccountBottomButton(){
		if(3==selectedIndex){
			buyButton.setBackgroundResource(R.drawable.beta_bottom_buy_p);
		}else{
			buyButton.setBackgroundResource(R.drawable.beta_bottom_btn_buy);
		}
	}
	private void updateStockButton(){
		if(4==selectedIndex){
			stockButton.setBackgroundResource(R.drawable.beta_bottom_stock_p);
		}else{
			stockButton.setBackgroundResource(R.drawable.beta_bottom_btn_stock);
		}
	}
	private void updateFundsButton(){
		if(5==selectedIndex){
			fundsButton.setBackgroundResource(R.drawable.beta_bottom_funds_p);
		}else{
			fundsButton.setBackgroundResource(R.drawable.beta_bottom_btn_funds);
		}
	}
	/**
	 * Index 3 clicks the buy button, which through the listener calls onBuyClick and sets
	 * selectedIndex to 3. Values outside 1 to 5 do nothing, and without a listener the click
	 * changes nothing.
	 */
	public void performClickBottomButton(int index){
		switch(index){
		case 1:
			saleButton.performClick();
			break;
		case 2:
			productButton.performClick();
			break;
		case 3:
			buyButton.performClick();
			break;
		case 4:
			stockButton.performClick();
			break;
		case 5:
			fundsButton.performClick();
			break;
		}		
	}
	/**
	 * Each callback runs only when its tab is clicked while another tab is selected, and it runs
	 * before the new index is stored.
	 */
	public interface OnBottomButtonClickInterface{
		public void onSaleClick();
		public void onProductClick();
		public void onBuyClick();
		public void onStockClick();
		public void onFundsClick();
	}
}
