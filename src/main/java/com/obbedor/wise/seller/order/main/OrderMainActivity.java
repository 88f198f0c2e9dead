package com.obbedor.wise.seller.order.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.wise.seller.activity.main.CustomMainActivity;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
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
        // the left menu's settings entry opens the settings as the other home pages do
        menuroot.findViewById(R.id.main_sliding_menu_setting).setOnClickListener(
                v -> startActivity(new Intent(WiseActions.settingActivity_Action)));
        // 首页: as the main screen's menu does away from it, the owner goes to the main screen, others to theirs
        menuroot.findViewById(R.id.main_sliding_menu_home).setOnClickListener(v -> startActivity(new Intent(this,
                UserLoginInfo.getInstances().getIsAdmin() ? MainWithFragmentsActivity.class : CustomMainActivity.class)));
        mainFragment = new OrderMainFragment();
        ((FragmentActivity) this).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_order_main, mainFragment).commitNow();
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
                AndroidUtil.showToastMessage(this, bd.getData().optString(BusinessData.RP_Message), 0);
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
