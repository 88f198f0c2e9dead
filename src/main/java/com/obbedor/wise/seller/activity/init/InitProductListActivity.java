/*
 * Lists products with their opening stock quantity and amount, one page at a time, filtered by a
 * keyword typed in a search box or read from a barcode scan. Typing only shows or hides the clear
 * button. A search starts when the keyboard's search action fires, a scan result returns, or the
 * clear button is pressed. Each of these sets searchKey and calls reLoad, which resets to page
 * one, empties listData and calls query. The reply arrives in handle, which appends rows, offers a
 * retry on timeout, or shows the server message, and clears isSearching so the next keyboard
 * search can run. Tapping a row opens either a commodity detail or a product detail, depending on
 * the product type. Code 10 on messageHandler from the accelerometer listener opens help.
 */
package com.obbedor.wise.seller.activity.init;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SelectRank;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.adapter.InitProductListAdapter;
import com.obbedor.wise.seller.adapter.MerchandiseListAdapter;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;

import java.util.Map;

import org.json.JSONException;

/**
 * 期初商品库存
 */

public class InitProductListActivity extends BaseListActivity{
    public EditText et_key;

	private String logTag = "InitProductListActivity";
	SaleAndStorageBusiness saleAndStorageBusiness = null;
	CommonBusiness commonBusiness = null;
	public String billCodeSave = "";

	/**
	 * Holds the keyword actually sent to the server; it can differ from the box text until a
	 * search is triggered.
	 */
	private String searchKey = "";

	@Override
	public void onCreate(Bundle savedInState) {
		super.onCreate(savedInState);
        // messageHandler is a field initializer, so it already exists when the listener is built
        // here.
        sensorEventListener= new JoyinWiseSensorEventListener(messageHandler);
		initViews();
		// Must follow initViews, because query calls saleAndStorageBusiness, which is created
		// there.
		query();// 初始查一次
	}

	private void initViews() {
		saleAndStorageBusiness = new SaleAndStorageBusiness(this);
		commonBusiness = new CommonBusiness(this);
		TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
		titleBar.setTitle("期初商品库存");

        LinearLayout llSearch = (LinearLayout) findViewById(R.id.ll_search);
        llSearch.setAddStatesFromChildren(true);
        et_key = (EditText) findViewById(R.id.search_key);
        // The hint mentions attributes only when the product type is not 2.
        if(2 != BusiUtil.getProductType()) {
            et_key.setHint("请输入商品名称/规格/属性/条形码");
        }else {
            et_key.setHint("请输入商品名称/规格/条形码");
        }
        // Hides the ranking controls and dividers from the shared merchandise_list layout, leaving
        // only the search row.
        SelectRank selectRank = (SelectRank) findViewById(R.id.select_rank);
        selectRank.setVisibility(View.GONE);
        llSearch.setVisibility(View.VISIBLE);
        View rankView = findViewById(R.id.ll_rank_by);
        rankView.setVisibility(View.GONE);
        View lin = findViewById(R.id.ll_lin);
        lin.setVisibility(View.GONE);

        et_key.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Reads the whole box text rather than s. Emptying the box hides the clear button
                // and resets searchKey, but does not reload; the next search or scroll uses the
                // empty filter.
                String k = et_key.getText().toString();
                if(StringUtil.isStringEmpty(k))
                {
                    findViewById(R.id.btn_clear_search).setVisibility(View.GONE);
                    searchKey = "";
                }else
                {
                    findViewById(R.id.btn_clear_search).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Search, Go and unspecified actions all count, so an Enter key that reports
                // IME_ACTION_UNSPECIFIED also searches.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || actionId == EditorInfo.IME_ACTION_GO)

                {
                    // isSearching stays true until handle gets the reply for this query, so
                    // repeated key presses before then do not start extra reloads.
                    if (!isSearching) {
                        isSearching = true;
                        searchKey = et_key.getText().toString();
                        reLoad();
                    }
                }
                // Returning false lets the editor's default handling of the action continue.
                return false;
            }
        });

        // 绑定扫描事件
        findViewById(R.id.btn_bar).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Request code 0 is what onActivityResult matches for a standard scan result.
                Intent it = new Intent(WiseActions.Scan_Action);

                it.putExtra("Searchkey", true);
                it.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
                startActivityForResult(it, 0);
            }
        });

        // 清空搜索条件
        findViewById(R.id.btn_clear_search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // setText("") also fires the TextWatcher, which hides this button.
                        // searchKey is reset here too, so the reload runs with no filter.
                        et_key.setText("");
                        searchKey = "";
                        reLoad();
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 222 carries the barcode under "Barcode" and is handled whatever the request
        // code is.
        if (resultCode == 222) {
            String barcode = data.getStringExtra("Barcode");
            // setText fires the TextWatcher, which shows the clear button. searchKey is then read
            // back from the box, so the query uses exactly the shown text.
            et_key.setText(barcode);
            searchKey = et_key.getText().toString();
            reLoad();
        }

        // A scan that returns RESULT_OK for request code 0 carries its text under "SCAN_RESULT".
        // Because RESULT_OK is not 222, at most one of these two branches runs.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String scanCode = data.getStringExtra("SCAN_RESULT");
            et_key.setText(scanCode);
            searchKey = et_key.getText().toString();
            reLoad();
        }
    }

    /**
     * Does not call the base reLoad. It resets paging itself, so page 1 is fetched again from an
     * empty list.
     */
    @Override
    public void reLoad()
    {
        this.curPageIndex = 1;
        this.listData.clear();
        // adapter may not exist yet on an early reload, so it is only notified when present.
        if(this.adapter!=null)
            adapter.notifyDataSetChanged();
        // Hides the keyboard so the refreshed list is visible after a search.
        AndroidUtil.hideSoftInputFromWindow(this);

        query();
    }
	@Override
	public void query() {
        try {
            // The keyword is trimmed, so " abc " searches for "abc". A JSONException is only
            // printed, and the base query step still runs.
            saleAndStorageBusiness.queryInitMerchandiseList(searchKey.trim(),
                    curPageIndex, APPConstants.PageMiddleSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.query();
	}


	@Override
	public int getLayout() {
		return R.layout.merchandise_list;
	}

	@Override
	public void handle(Object data, MessageType messageType) {

		BusinessData busData;
		try {
			if (data instanceof BusinessData) {
				busData = (BusinessData) data;

				boolean isSuc = busData.getData().getBoolean(
						BusinessData.RP_IsSuccess);
				if (isSuc) {
					// The action is matched by a literal name, and successful replies from any
					// other action are ignored.
					if ("ACT_QueryInitMerchandiseList".equals(busData
							.getActionName())) {
						this.addData(busData, "");
                        isSearching = false;
					}
				} else {
                    // isSearching is cleared on failure too, otherwise a failed search would block
                    // every later keyboard search.
                    if ("ACT_QueryInitMerchandiseList".equals(busData.getActionName())) {
                        isSearching = false;
                    }
                    if ("ACT_QueryInitMerchandiseList".equals(busData.getActionName()) &&
                            BusinessData.TimeOutCode.equals(busData.getData().getString(BusinessData.RequstState))
                        )
                    {
                        confirm(InitProductListActivity.this.getResources().getString(R.string.time_out_tip), "确定", "取消", new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                                // Shows the list and hides the empty view before refreshing, so a
                                // previous no-data state does not hide the retried results.
                                mPullDownView.setVisibility(View.VISIBLE);
                                llNoDataRoot.setVisibility(View.GONE);
                                onRefresh();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(DialogInterface dialog, int which) {
                                VdsAgent.onClick(this, dialog, which);
                            }
                        });
                    }else
                    {
                        // Every other failure, including one from a different action, shows the
                        // server's message in a dialog.
                        sendMessageToActivity(
                                busData.getData().getString(
                                        BusinessData.RP_Message),
                                MessageType.SHOW_DIALOG);
                    }
				}
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
		}
	}

    @Override
    public ArrayAdapter<Map<String,Object>> getListDataAdapter(){
        return new InitProductListAdapter(this,listData);
    }

	@Override
	public void initListItemKey() {
        // Adds without clearing first, so each call appends these sixteen keys again.
        listItemKey.add(InitProductListAdapter.PARAM_ProductId);            //商品Id
        listItemKey.add(InitProductListAdapter.PARAM_ProductCode);          //商品编号
        listItemKey.add(InitProductListAdapter.PARAM_ProductName);          //商品名称
        listItemKey.add(InitProductListAdapter.PARAM_ProductUnit);          //计量单位
        listItemKey.add(InitProductListAdapter.PARAM_ProductUnitName);      //单位名称
        listItemKey.add(InitProductListAdapter.PARAM_ProductForm);          //规格型号
        listItemKey.add(InitProductListAdapter.PARAM_ClassName);            //分类名称
        listItemKey.add(InitProductListAdapter.PARAM_InitStockAmt);         //期初金额
        listItemKey.add(InitProductListAdapter.PARAM_InitStockCount);       //期初数量
        listItemKey.add(InitProductListAdapter.PARAM_ProductSalePrice);     //销售价格
        listItemKey.add(InitProductListAdapter.PARAM_ProductState);         //商品的状态
        // The last five keys come from MerchandiseListAdapter: properties, barcode, remark,
        // serial-number flag and image.
        listItemKey.add(MerchandiseListAdapter.PARAM_PropertyList);
        listItemKey.add(MerchandiseListAdapter.PARAM_BarCode);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductRemark);
        listItemKey.add(MerchandiseListAdapter.PARAM_SNManage);
        listItemKey.add(MerchandiseListAdapter.PARAM_ProductImg);

	}

    @Override
    @Instrumented
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        VdsAgent.onItemClick(this, parent, view, position, id);
        if (!this.getIsRefreshing()) {
            // The bounds check ignores positions past listData, such as a footer row, instead of
            // failing on get.
            if (position < listData.size()) {
                String pid = listData.get(position)
                        .get(InitProductListAdapter.PARAM_ProductId).toString();

                // Product type 51 opens the commodity info screen through its own helper. Every
                // other type opens the product screen in view mode with operations allowed.
                if (BusiUtil.getProductType() == 51) {
                    OrderCommodityInfoActivity.startActivityForDetail(
                            InitProductListActivity.this, pid);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(WiseActions.AddMerchandise_Action);
                    intent.putExtra("ProductId", pid);

                    // 查看详情
                    intent.putExtra("classType",
                            "ViewMerchandiseDetail");
                    intent.putExtra("CanOperate", true);

                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void setNoData(boolean isNoData) {
        // Shows either the pull-down list or the empty placeholder, never both.
        if(isNoData)
        {
            mPullDownView.setVisibility(View.GONE);
            llNoDataRoot.setVisibility(View.VISIBLE);
        }else{
            mPullDownView.setVisibility(View.VISIBLE);
            llNoDataRoot.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(sensorManager!=null)
        {
            // Registers on every resume and unregisters in onStop, so shake detection only runs
            // while the screen is in the foreground.
            sensorManager.registerListener(sensorEventListener,sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(sensorManager!=null)
        {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    // Code 10 opens help only when IsOpenHelpPage is false, so a help page already
                    // open is not opened again.
                    if(!IsOpenHelpPage){
                        shakeAction();
                    }
                    break;

            }
        }
    };

    public void shakeAction ()
    {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        // The module id makes the help page show the content for opening product stock.
        intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Init_Product);
        startActivity(intent);
    }
}
