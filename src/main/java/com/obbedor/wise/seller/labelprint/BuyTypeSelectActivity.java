/*
 * Lets the user pick one of two purchase document types and hands the choice back to the calling
 * screen. onCreate inflates the layout, then initViews reads the incoming "Id" and
 * "SearchDropDownView" extras, sets the title, wires both rows to onClick and marks the current
 * choice. onClick puts "Id" ("0" or "1") and a display name into a result intent with result code
 * 31, then finishes.
 */
package com.obbedor.wise.seller.labelprint;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

public class BuyTypeSelectActivity extends BaseActivity implements View.OnClickListener{
	
	private TitleBarView titleBar = null;
	private String selectedTypeId="";
	private String callerName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_type_select_activity);
		initViews();
	}
	
	private void initViews(){
		selectedTypeId = getIntent().getStringExtra("Id");
		callerName = getIntent().getStringExtra("SearchDropDownView");    

		titleBar = (TitleBarView)findViewById(R.id.titleBar);
		if(StringUtil.isStringEmpty(callerName)){
			titleBar.setTitle("选择合计值");
		}else{
			// A non-empty caller name other than "MultiLabelPrintActivity" leaves the title from
			// the layout unchanged.
			if(callerName.equals("MultiLabelPrintActivity")){
				titleBar.setTitle("选择单据类型");
			}
		}
		
		findViewById(R.id.ll_type_one).setOnClickListener(this);
		findViewById(R.id.ll_type_two).setOnClickListener(this);
		
		showSelectedTypeIcon();
	}

	private void showSelectedTypeIcon(){
		// A null, empty or "0" id marks the first row; any other value, such as "1", marks the
		// second.
		if(StringUtil.isStringEmpty(selectedTypeId) || "0".equals(selectedTypeId)){
			findViewById(R.id.iv_type_one).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.iv_type_two).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.ll_type_one:
			intent.putExtra("Id", "0");
			intent.putExtra("Name", "进货单");
			break;
		case R.id.ll_type_two:
			intent.putExtra("Id", "1");
			intent.putExtra("Name", "进货入库单");
			break;
		}
		setResult(31, intent);
		finish();	

	}
}
