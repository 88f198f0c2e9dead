/*
 * A single row view for one branch's stock. It inflates a fixed layout into itself, fills three
 * text fields with the branch name, count and unit, and exposes an inner LinearLayout that callers
 * can add their own children to.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.wise.seller.R;

public class StockWarehouseFormTextView extends RelativeLayout {
	
	private TextView branchNameView = null;
	private TextView countView = null;
	private TextView unitNameView = null;
	private LinearLayout warehouseStockList = null;
	private Context context = null;
	
	public StockWarehouseFormTextView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater flater = LayoutInflater.from(context);
        // Inflating with attachToRoot set to true makes this layout the parent, so the
        // findViewById calls below search the inflated children.
        flater.inflate(R.layout.stock_warehouse_item, this, true);
        
        branchNameView = (TextView)findViewById(R.id.branch_name);
        countView = (TextView)findViewById(R.id.count);
        unitNameView = (TextView)findViewById(R.id.unit_name);
        
        warehouseStockList = (LinearLayout)findViewById(R.id.warehouse_stock_list);
	}
	
	public void setBranchAllText(final String branchName,String count,String unitName){
		branchNameView.setText(branchName);
		countView.setText(count);
		unitNameView.setText(unitName);
	}
	
	/**
	 * Returns the same container each time; anything a caller adds to it is shown inside this
	 * view.
	 */
	public LinearLayout getWareouseStockView(){
		return this.warehouseStockList;
	}
}
