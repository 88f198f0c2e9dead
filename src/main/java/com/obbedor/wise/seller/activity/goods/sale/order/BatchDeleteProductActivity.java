/*
 * Shows a product list owned by another screen and lets the user tick products and remove them
 * from it in bulk. The type extra picks whose static listData is used, and dataList refers to that
 * same list, so removals change the caller's data directly. Each row's isSelect entry holds "1" or
 * "0". Row taps and select-all change it along with selectedCount, which decides whether the
 * remove button is active. Removing finishes with result code 444.
 */
package com.obbedor.wise.seller.activity.goods.sale.order;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.goods.buy.PurchasedReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddActivity;
import com.obbedor.wise.seller.activity.goods.sale.SaleReturnAddForMultiWarehouseActivity;
import com.obbedor.wise.seller.adapter.BatchDeleteProductAdapter;

import java.util.List;
import java.util.Map;

public class BatchDeleteProductActivity extends BaseActivity {
   
	private String selectFlag = "0";
	/**
	 * Static, and the same list object as the chosen screen's listData; nothing here copies it.
	 */
	private static List<Map<String, Object>> dataList;
	
	private ListView listView;
	private ArrayAdapter adapter;
	private Button selectAllBtn;
	private Button deleteBtn;
	
	/**
	 * Number of rows marked "1", shown in the remove button's label.
	 */
	private int selectedCount = 0;
	private boolean initialFlag = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_delete_product);
        
        // The caller must pass a type extra: "0" for sale returns, "1" for multi-warehouse sale
        // returns, and anything else for purchase returns.
        if(getIntent().getStringExtra("type").equals("0")){
        	dataList = SaleReturnAddActivity.listData;
        }else if(getIntent().getStringExtra("type").equals("1")){
        	dataList = SaleReturnAddForMultiWarehouseActivity.listData;
        }else{
        	dataList = PurchasedReturnAddActivity.listData;
        }
        
        
        initViews();
    }
    
    private void initViews(){
    	selectAllBtn = (Button)findViewById(R.id.selectAllBtn);
        deleteBtn = (Button)findViewById(R.id.delete);
        
        TitleBarView titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("批量移除商品");
        
        // Every row starts unselected, which clears any marks left from an earlier visit.
        for(int i = 0; i<dataList.size(); i++){
        	dataList.get(i).put("isSelect",selectFlag);
        }
        
        listView = (ListView)findViewById(R.id.listview);
        
        adapter = new BatchDeleteProductAdapter(this, dataList);
        listView.setAdapter(adapter);
        
        // Only type "1" puts the adapter in warehouse mode.
        if(getIntent().getStringExtra("type").equals("1")){
        	((BatchDeleteProductAdapter)adapter).setWarehouse(true);
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Toggles the row and adjusts the count. For example, with two rows marked,
				// tapping one of them leaves a count of 1 in the label.
				if(dataList.get(position).get("isSelect").equals("1")){
					dataList.get(position).put("isSelect", "0");
					deleteBtn.setText("移除(" + --selectedCount + ")");
				}else{
					dataList.get(position).put("isSelect", "1");
					deleteBtn.setText("移除(" + ++selectedCount + ")");
				}
				
				// At zero the label drops its count and greys out, and the button gets no
				// listener, so tapping it does nothing.
				if(selectedCount == 0){
					deleteBtn.setText("移除");
					deleteBtn.setTextColor(getResources().getColor(R.color.text_color_eight));
					listView = (ListView)findViewById(R.id.listview);
					deleteBtn.setOnClickListener(null);
				}else{
					deleteBtn.setTextColor(getResources().getColor(R.color.text_color_six));
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// Walks backwards so that removing an item does not shift the indices
							// still to be checked.
							for (int i = dataList.size() - 1; i > -1; i--) {
								if(dataList.get(i).get("isSelect").equals("1")){
									dataList.remove(i);
								}
							}
							
							AndroidUtil.showToastMessage(BatchDeleteProductActivity.this, 
									"批量移除退货商品成功", Toast.LENGTH_SHORT);
							setResult(444);
							finish();
						}
					});
				}
				adapter.notifyDataSetChanged();
			}
		});
        
        selectAllBtn = (Button) findViewById(R.id.selectAllBtn);
        selectAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				selectAll();
			}
		});
        
        deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				for (int i = dataList.size() - 1; i > -1; i--) {
					if(dataList.get(i).get("isSelect").equals("1")){
						dataList.remove(i);
					}
				}
				
				AndroidUtil.showToastMessage(BatchDeleteProductActivity.this, 
						"批量移除退货商品成功", Toast.LENGTH_SHORT);
				setResult(444);
				finish();
			}
		});
        // No row is marked yet, so the button starts greyed with no listener; a row tap or
        // select-all activates it.
        deleteBtn.setText("移除");
		deleteBtn.setTextColor(getResources().getColor(R.color.text_color_eight));
		deleteBtn.setOnClickListener(null);
    }
    
    private void selectAll(){
    	for (int i = 0; i < dataList.size(); i++) {
			dataList.get(i).put("isSelect", "1");
		}
    	// All rows are marked, so the count equals the list size. For example, three rows give a
    	// label count of 3 and selectedCount becomes 3, so a later row tap counts down from there.
    	deleteBtn.setText("移除("+dataList.size()+")");
		deleteBtn.setTextColor(getResources().getColor(R.color.text_color_six));
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				for (int i = dataList.size() - 1; i > -1; i--) {
					if(dataList.get(i).get("isSelect").equals("1")){
						dataList.remove(i);
					}
				}
				
				AndroidUtil.showToastMessage(BatchDeleteProductActivity.this, 
						"批量移除退货商品成功", Toast.LENGTH_SHORT);
				setResult(444);
				finish();
			}
		});
		selectedCount = dataList.size();
		adapter.notifyDataSetChanged();
    }
    
}
