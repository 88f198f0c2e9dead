/*
 * Lets the user choose a customer level from four fixed rows. onCreate marks the level whose index
 * equals the "Id" extra. A click on a row returns that index as "Id" and its label as "Name", with
 * RESULT_LEVEL, and closes the screen.
 */
package com.obbedor.wise.seller.order.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

/**
 * 客户等级选择：普通客户(0)、一级(1)、二级(2)、三级客户(3)。
 * 传入 Id 为当前等级；选中后以 resultCode 814 返回 Id 和 Name。
 */
public class CustomLevelSelect extends BaseActivity implements View.OnClickListener {

	/** 等级选中后的返回码 */
	public static final int RESULT_LEVEL = 814;

	/**
	 * The three arrays run in parallel, and the index is the level Id. A new level needs an entry
	 * in all three.
	 */
	private static final String[] LEVEL_NAMES = {"普通客户", "一级客户", "二级客户", "三级客户"};
	private static final int[] ROW_IDS = {R.id.ll_level_0, R.id.ll_level_1, R.id.ll_level_2, R.id.ll_level_3};
	private static final int[] MARK_IDS = {R.id.level_select_0, R.id.level_select_1, R.id.level_select_2, R.id.level_select_3};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_level_select);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("客户等级");

		String selectedId = getIntent().getStringExtra("Id");
		for (int i = 0; i < ROW_IDS.length; i++) {
			// Id is compared as text "0" to "3". Null or any other value leaves every mark hidden.
			// INVISIBLE keeps the mark's space in the row.
			findViewById(MARK_IDS[i]).setVisibility(String.valueOf(i).equals(selectedId) ? View.VISIBLE : View.INVISIBLE);
			findViewById(ROW_IDS[i]).setOnClickListener(this);
		}
	}

	@Override
	@Instrumented
	public void onClick(View v) {
		// The click is passed to the VdsAgent instrumentation before it is handled.
		VdsAgent.onClick(this, v);
		// A click on a view that is not one of the rows changes nothing and keeps the screen open.
		for (int i = 0; i < ROW_IDS.length; i++) {
			if (v.getId() == ROW_IDS[i]) {
				Intent intent = new Intent();
				intent.putExtra("Id", String.valueOf(i));
				intent.putExtra("Name", LEVEL_NAMES[i]);
				// The result code is 814, not RESULT_OK, so the caller must check for RESULT_LEVEL
				// to read the choice.
				setResult(RESULT_LEVEL, intent);
				finish();
				return;
			}
		}
	}
}
