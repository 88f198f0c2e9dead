package com.obbedor.wise.seller.order.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.wise.seller.business.ReportBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.main.fragments.OrderMainFragment;

import org.json.JSONException;

/**
 * Home of the online-order module: hosts OrderMainFragment (sales trend and quick menus) under a
 * left sliding menu, and hands the home answers (sales of the last days, latest money records)
 * to the fragment.
 */
public class OrderMainActivity extends BaseActivity {

    private OrderMainFragment mainFragment;
    private SaleAndStorageBusiness saleAndStorageBusiness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_main);
        saleAndStorageBusiness = new SaleAndStorageBusiness(this);
        slidingMenu = initMainSlidingMenu(R.layout.beta_main_sliding_menu, 0);
        mainFragment = new OrderMainFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_order_main, mainFragment).commitNow();
    }

    /**
     * The left menu's entries do what they do on the main screen: they are bound to the handler the
     * main screens share (menuClickListener).
     */
    @Override
    protected void initMenuClickListener() {
        View menu = slidingMenu.getMenu();
        for (int id : new int[] {R.id.main_sliding_menu_home, R.id.main_sliding_menu_waring,
                R.id.main_sliding_menu_base_data, R.id.main_sliding_menu_setting, R.id.main_sliding_menu_invite,
                R.id.main_sliding_menu_sys, R.id.main_sliding_menu_service, R.id.main_sliding_menu_account,
                R.id.ll_change_online_state, R.id.iv_ad_area, R.id.main_sliding_menu_pyg, R.id.ll_sliding_user,
                R.id.tv_sign}) {
            menu.findViewById(id).setOnClickListener(menuClickListener);
        }
    }

    /** Asks for the latest sale, purchase, money and online-order amounts shown on the quick menus. */
    public void getLastMoneyRecord() {
        try {
            saleAndStorageBusiness.getLastMoneyRecord("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Opens the left menu, or closes it when it is showing. */
    public void toggleSlidingMenu() {
        if (slidingMenu == null) {
            return;
        }
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else {
            slidingMenu.showMenu();
        }
    }

    /** The sales statement card follows the online/compatibility mode. */
    @Override
    protected void onChangeToOnlineMode() {
        mainFragment.toggleToOnlineMode();
        super.onChangeToOnlineMode();
    }

    @Override
    protected void onChangeToOfflineMode() {
        mainFragment.toggleToOffOnlineMode();
        super.onChangeToOfflineMode();
    }

    @Override
    public void handle(Object data, MessageType type) {
        if (!(data instanceof BusinessData)) {
            super.handle(data, type);
            return;
        }
        BusinessData bd = (BusinessData) data;
        try {
            if (!bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                AndroidUtil.showToastMessage(this, bd.getData().optString(BusinessData.RP_Message), Toast.LENGTH_SHORT);
                return;
            }
            if (ReportBusiness.ACT_QuerySaleDataForHome.equals(bd.getActionName())) {
                mainFragment.drawChart(bd.getData().getJSONArray(BusinessData.PARAM_DATA));
            } else if (SaleAndStorageBusiness.ACT_Main_QueryLastMoneyRecord.equals(bd.getActionName())) {
                mainFragment.handleQueryLastMoneyRecordOnSuccess(bd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
