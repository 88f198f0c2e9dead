/*
 * Lets the user pick one of four stocktaking state filters and hands the choice back to the
 * calling screen. On start it reads the current "Id" extra and shows the check image on the
 * matching row. A tap on any of the four rows puts that row's Id and display name into a result
 * intent and closes the screen.
 */
package com.obbedor.wise.seller.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.bill.R;

/**
 * 类描述：盘点状态选择
 */
public class InventoryTakingStateSelectActivity extends BaseActivity implements View.OnClickListener {

	private TitleBarView titleBar = null;
	/**
	 * Id of the currently selected state, as passed in by the caller; empty means the "all" row.
	 */
	private String selectedId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_taking_state_select);
		
		initViews();
	}

	private void initViews() {
		// Ids map "" to all, "1" to draft, "2" to with overage/shortage and "3" to without;
		// onClick writes back the same codes, so both places must stay in step.
		selectedId = getIntent().getStringExtra("Id");
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("盘点状态");
		findViewById(R.id.all_ll).setOnClickListener(this);
		findViewById(R.id.draft_ll).setOnClickListener(this);
		findViewById(R.id.has_overage_shortage_ll).setOnClickListener(this);
		findViewById(R.id.no_overage_shortage_ll).setOnClickListener(this);
		showSelectedState();
	}

	private void showSelectedState(){
		// Only one check image is made visible; an Id outside these codes leaves every row
		// unchecked.
		if(StringUtil.isStringEmpty(selectedId)){
			((ImageView)findViewById(R.id.all_select)).setVisibility(View.VISIBLE);
		}else if ("1".equals(selectedId)) {
			((ImageView)findViewById(R.id.draft_select_img)).setVisibility(View.VISIBLE);
		}else if ("2".equals(selectedId)) {
			((ImageView)findViewById(R.id.has_overage_shortage_select_img)).setVisibility(View.VISIBLE);
		}else if ("3".equals(selectedId)) {
			((ImageView)findViewById(R.id.no_overage_shortage_select_img)).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	@Instrumented
	public void onClick(View v) {
		// Reports the click to the GrowingIO analytics agent before handling it.
		VdsAgent.onClick(this, v);
		Intent intent = new Intent();
		int id = v.getId();
		if (id == R.id.all_ll) {
			intent.putExtra("Id", "");
			intent.putExtra("Name", "全部");
		} else if (id == R.id.draft_ll) {
			intent.putExtra("Id", "1");
			intent.putExtra("Name", "草稿");
		} else if (id == R.id.has_overage_shortage_ll) {
			intent.putExtra("Id", "2");
			intent.putExtra("Name", "有盈亏");
		} else if (id == R.id.no_overage_shortage_ll) {
			intent.putExtra("Id", "3");
			intent.putExtra("Name", "无盈亏");
		}
		// Result code 30 is used instead of RESULT_OK, so the caller's onActivityResult must check
		// for 30.
		setResult(30,intent);
		finish();
		
	}

}
