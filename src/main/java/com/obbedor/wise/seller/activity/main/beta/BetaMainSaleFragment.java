/*
 * Drives the sales tab of the beta main screen: it inflates the layout, restores a per-user flag
 * that masks money figures, and wires the click handlers. The host BetaMainActivity runs the
 * queries (from onResume and sendRequestToServer). The results come back through the
 * handle...OnSuccess overrides, which fill in gross profit, sales amount, order count, the gift
 * marker and the unread red dot. The flag is_hidden is shared by the eye-toggle listener and the
 * sales result handler, so a result that arrives late still respects the current choice. initView
 * must bind the TextView fields before any result handler runs, because the handlers write to
 * those fields without null checks.
 */
package com.obbedor.wise.seller.activity.main.beta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.LocalUserInfo;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DateUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.beta.view.BetaMainBottomBarView;
import com.obbedor.wise.seller.activity.pay.ProductPayActivity;
import com.obbedor.wise.seller.activity.setting.MyDiscount;
import com.obbedor.wise.seller.views.MainTopBarView;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 - 销售界面
 */
public class BetaMainSaleFragment extends BetaMainBaseFragment {

    /**
     * Root of the inflated layout; every findViewById here goes through it, so it is null until
     * onCreateView has run.
     */
    private View fragmentView;//当前view
    //首页 - 销售界面 数据更新
    private TextView first_maoli,sec_maoli,th_maoli,first_xiaoshou,sec_xiaoshou,th_xiaoshou = null;
    /**
     * The *_hidden views are placeholders shown in place of the real amounts while is_hidden is
     * true.
     */
    private TextView maoli_hidden,xiaoshou_hidden, sale_count, sale_hidden = null;
    /**
     * Shows the "show" drawable while amounts are masked and the "hide" drawable while they are
     * visible, so the icon offers the opposite action.
     */
    private ImageView sale_sorh;//销售界面，金额隐藏状态

    //获取记录
    private TextView saleLastRow,purchaseLastRow,financeLastRow;

    //含未读红点的菜单项
    private View mLastMenuItemLL = null;

    /**
     * Loaded from preferences in onCreateView, flipped by the toggle, and read again whenever
     * sales data arrives.
     */
    private boolean is_hidden = false;
    private MainTopBarView topBar;
    private BetaMainBottomBarView bottomBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.beta_main_sale_fragment,container,false);

        // The key is suffixed with the user ID, so each account keeps its own masking choice; with
        // no saved value the amounts are shown.
        is_hidden = BusiUtil.getSharedPreferencesValue(getActivity(), "SaleNeedHidden"+ UserLoginInfo.getInstances().getUserId(),false);

        initView();
        return fragmentView;
    }

    private void initView()
    {
        // The casts require the host to be a BetaMainActivity; any other host throws
        // ClassCastException.
        topBar = ((BetaMainActivity)getActivity()).getTopBarView();
        bottomBar = ((BetaMainActivity)getActivity()).getBottomBarView();

        // Only when the product type is 2 is the upgrade entry made visible and clickable;
        // otherwise its visibility is left as the layout defines it.
        if(2 == BusiUtil.getProductType())//产品类型为2时，显示升级按钮
        {
            fragmentView.findViewById(R.id.ll_update).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.ll_update).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ProductPayActivity.class);
                    intent.putExtra("IsFreeUpdate",true);
                    getActivity().startActivity(intent);
                }
            });
        }

        // The listener reads sale_sorh and the amount views only at click time, so binding them
        // later in initView is fine.
        fragmentView.findViewById(R.id.iv_sale_sorh).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Each branch flips the flag, stores it under the same per-user key, and swaps the
                // figures with their placeholders. th_maoli and th_xiaoshou are not touched.
                if(!is_hidden)
                {
                    is_hidden = true;
                    sale_sorh.setImageResource(R.drawable.order_custom_main_show);
                    BusiUtil.setSharedPreferencesValue(getActivity(), "SaleNeedHidden"+UserLoginInfo.getInstances().getUserId(),true);
                    first_maoli.setVisibility(View.GONE);
                    sec_maoli.setVisibility(View.GONE);
                    sale_count.setVisibility(View.GONE);
                    first_xiaoshou.setVisibility(View.GONE);
                    sec_xiaoshou.setVisibility(View.GONE);

                    sale_hidden.setVisibility(View.VISIBLE);
                    maoli_hidden.setVisibility(View.VISIBLE);
                    xiaoshou_hidden.setVisibility(View.VISIBLE);
                }
                else
                {
                    is_hidden = false;
                    sale_sorh.setImageResource(R.drawable.order_custom_main_hide);
                    BusiUtil.setSharedPreferencesValue(getActivity(), "SaleNeedHidden"+UserLoginInfo.getInstances().getUserId(),false);
                    first_maoli.setVisibility(View.VISIBLE);
                    sec_maoli.setVisibility(View.VISIBLE);
                    sale_count.setVisibility(View.VISIBLE);
                    first_xiaoshou.setVisibility(View.VISIBLE);
                    sec_xiaoshou.setVisibility(View.VISIBLE);

                    sale_hidden.setVisibility(View.GONE);
                    maoli_hidden.setVisibility(View.GONE);
                    xiaoshou_hidden.setVisibility(View.GONE);
                }
            }
        });

        // Opens the host's alert, which explains that gross profit is sales minus cost price times
        // quantity and that negative-stock outflows can skew the cost.
        fragmentView.findViewById(R.id.tv_profit_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ((BetaMainActivity)getActivity()).alert("销售毛利为当期每笔销售的毛利累加值，单笔某商品销售毛利=销售额-成本价×销售量\n负库存出库时，将会导致成本价出现偏差，在WEB端库存状况页面可查看商品的成本明细，若成本出错，您可以根据页面提示进行修正。");
            }
        });

        //优惠券
        fragmentView.findViewById(R.id.ishas_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyDiscount.class);
                // Hides the gift marker before opening the discount screen.
                // handleQueryGiftOnSuccess shows it again only when a new RecordId arrives.
                fragmentView.findViewById(R.id.ishas_gift).setVisibility(View.GONE);
                startActivity(intent);
            }
        });

        //绑定销售界面控件
        sale_sorh = (ImageView)fragmentView.findViewById(R.id.iv_sale_sorh);
        // Binding happens before setRemindText and drawOnlineOrder run and before any query result
        // can reach the handlers.
        first_maoli = (TextView) fragmentView.findViewById(R.id.tv_maoli_first);
        sec_maoli = (TextView) fragmentView.findViewById(R.id.tv_maoli_second);
        maoli_hidden = (TextView) fragmentView.findViewById(R.id.tv_maoli_hidden);
        th_maoli = (TextView) fragmentView.findViewById(R.id.tv_maoli_third);
        first_xiaoshou = (TextView) fragmentView.findViewById(R.id.tv_xiaoshou_first);
        sec_xiaoshou = (TextView) fragmentView.findViewById(R.id.tv_xiaoshou_second);
        xiaoshou_hidden = (TextView) fragmentView.findViewById(R.id.tv_xiaoshou_hidden);
        th_xiaoshou = (TextView) fragmentView.findViewById(R.id.tv_xiaoshou_third);
        sale_count = (TextView) fragmentView.findViewById(R.id.tv_sale_count);
        sale_hidden = (TextView) fragmentView.findViewById(R.id.tv_sale_hidden);

        setRemindText();
        drawOnlineOrder();
    }

    /**
     * Because && binds tighter than ||, the banner is skipped when the product type is neither 0
     * nor 1, or the user has paid, or the login flag is set.
     */
    private void setRemindText()
    {
        //产品类型不为0或1、已付费或已登录时，不显示到期提示
        if(BusiUtil.getProductType()!=0 && BusiUtil.getProductType()!=1
                || UserLoginInfo.getInstances().getIsPay() || UserLoginInfo.getInstances().getLoginFlag())
            return;

        // Declared final so the close listener below can capture it.
        final RelativeLayout dueTipLayout = (RelativeLayout)fragmentView.findViewById(R.id.rl_due_tip);

        dueTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Forwards the tap to the host's ad area view, reusing whatever handler that view
                // has.
                getActivity().findViewById(R.id.iv_ad_area).performClick();
            }
        });
        fragmentView.findViewById(R.id.ib_due_tip_close).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dueTipLayout.setVisibility(View.GONE);
            }
        });

        // A negative value means the deadline has passed. For example, a deadline three days ahead
        // gives 3, and the banner then reads "3" followed by 天后到期.
        int daysBetween = DateUtil.daysBetween(new Date(), LocalUserInfo.getInstances(BaseActivity.baseAct).getDeadLine());

        // A value of 0 (deadline today) still takes the countdown branch and shows 0.
        if(daysBetween < 0) {
            ((TextView) fragmentView.findViewById(R.id.tv_due_tip)).setText(String.format(Locale.CHINA,"您的账户已于%s到期",DateUtil.format(LocalUserInfo.getInstances(BaseActivity.baseAct).getDeadLine())));
            ((TextView) fragmentView.findViewById(R.id.tv_purchasing_tip)).setText("请尽快购买！");
        }
        else {
            ((TextView) fragmentView.findViewById(R.id.tv_countdown)).setText(String.format(Locale.CHINA,"%d",daysBetween));
            ((TextView) fragmentView.findViewById(R.id.tv_due_tip)).setText("天后到期");
            ((TextView) fragmentView.findViewById(R.id.tv_purchasing_tip)).setText("试用期账户，请尽快购买！");
        }

        // The banner is revealed only after its text is filled; the early return leaves it in its
        // layout state.
        dueTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Re-fetches the top bar from the host and sets the title and global search. The second menu
     * section's background and visibility then follow the per-user online-pattern preference,
     * which defaults to true. getView() is non-null only after onCreateView.
     */
    @Override
    public void initTop() {
        topBar = ((BetaMainActivity)getActivity()).getTopBarView();
        topBar.setTopView();
		topBar.setTitle("销售");
        topBar.setOverallSearch(true);

        View rootView = getView();
        // The preference key is the lower-cased user ID joined with IsOnlinePatternKey. The
        // offline background is chosen only when that preference is false and
        // BaseActivity.login_flag is false.
        if(!BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)
                && !BaseActivity.login_flag){
            rootView.findViewById(R.id.ll_second_main).setBackgroundResource(R.drawable.main_second_disonline_bg);
        }else {
            rootView.findViewById(R.id.ll_second_main).setBackgroundResource(R.drawable.main_second_bg);
        }

        if (BusiUtil.getSharedPreferencesValue(BaseActivity.baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)){
            rootView.findViewById(R.id.ll_second_main).setVisibility(View.VISIBLE);
        }else {
            rootView.findViewById(R.id.ll_second_main).setVisibility(View.GONE);
        }
    }

    /**
     * getString throws JSONException when SalesGrossProfit, SalesMoney or SalesItems is missing,
     * so no view is updated in that case.
     */
    @Override
    public void handleQuerySaleForMainOnSuccess(BusinessData data) throws JSONException {
        super.handleQuerySaleForMainOnSuccess(data);
        JSONObject json = data.getData().getJSONObject(BusinessData.PARAM_DATA);

        // The second and third parts are made visible before the masking state below is reapplied
        // on top of them.
        sec_maoli.setVisibility(View.VISIBLE);
        th_maoli.setVisibility(View.VISIBLE);
        sec_xiaoshou.setVisibility(View.VISIBLE);
        th_xiaoshou.setVisibility(View.VISIBLE);

        String maoli = json.getString("SalesGrossProfit");
        String xiaoshou = json.getString("SalesMoney");
        String xiaoshoucount = json.getString("SalesItems");
        maoli = StringUtil.parseMoneySplitEdit(maoli, BaseActivity.MoneyDecimalDigits);
        xiaoshou = StringUtil.parseMoneySplitEdit(xiaoshou, BaseActivity.MoneyDecimalDigits);

        // Each formatted amount is split at its first dot: for example, 1234.50 becomes 1234 and
        // .50, shown in two views. The formatted string must contain a dot, or substring receives
        // -1 and throws.
        first_maoli.setText(maoli.substring(0, maoli.indexOf(".")));
        sec_maoli.setText(maoli.substring(maoli.indexOf(".")));
        first_xiaoshou.setText(xiaoshou.substring(0, xiaoshou.indexOf(".")));
        sec_xiaoshou.setText(xiaoshou.substring(xiaoshou.indexOf(".")));
        sale_count.setText(xiaoshoucount + "笔");

        // Reapplies the masking state because the response can arrive after the user toggled it or
        // after the view was recreated with a saved flag.
        if(is_hidden){
            sale_sorh.setImageResource(R.drawable.order_custom_main_show);
            first_maoli.setVisibility(View.GONE);
            sec_maoli.setVisibility(View.GONE);
            sale_count.setVisibility(View.GONE);
            first_xiaoshou.setVisibility(View.GONE);
            sec_xiaoshou.setVisibility(View.GONE);

            sale_hidden.setVisibility(View.VISIBLE);
            maoli_hidden.setVisibility(View.VISIBLE);
            xiaoshou_hidden.setVisibility(View.VISIBLE);
        }else {
            sale_sorh.setImageResource(R.drawable.order_custom_main_hide);
            first_maoli.setVisibility(View.VISIBLE);
            sec_maoli.setVisibility(View.VISIBLE);
            sale_count.setVisibility(View.VISIBLE);
            first_xiaoshou.setVisibility(View.VISIBLE);
            sec_xiaoshou.setVisibility(View.VISIBLE);

            sale_hidden.setVisibility(View.GONE);
            maoli_hidden.setVisibility(View.GONE);
            xiaoshou_hidden.setVisibility(View.GONE);
        }
    }

    /**
     * Each row is filled only when its view is bound and its key is present; a missing key leaves
     * that row as it was.
     */
    @Override
    public void handleQueryLastMoneyRecordOnSuccess(BusinessData data) throws JSONException {
        super.handleQueryLastMoneyRecordOnSuccess(data);
        JSONObject json = data.getData().getJSONObject(BusinessData.PARAM_DATA);
        if(null != saleLastRow && json.has("SaleAmt")){
            String p = StringUtil.parseMoneySplitView(json.getString("SaleAmt"), BaseActivity.MoneyDecimalDigits);
            saleLastRow.setText("最近新增"+"销售"+p);
            saleLastRow.setVisibility(View.VISIBLE);
        }

        if(null != purchaseLastRow && json.has("BuyAmt")){
            String p = StringUtil.parseMoneySplitView(json.getString("BuyAmt"), BaseActivity.MoneyDecimalDigits);
            purchaseLastRow.setText("最近新增"+"进货"+p);
            purchaseLastRow.setVisibility(View.VISIBLE);
        }

        if(null != financeLastRow && json.has("FundsFlow")){
            // FundsFlow is a nested object carrying both the amount (LastAmt) and the business
            // name (BusiName) shown in the row.
            JSONObject financeLast = json.getJSONObject("FundsFlow");
            String p = StringUtil.parseMoneySplitView(financeLast.getString("LastAmt"), BaseActivity.MoneyDecimalDigits);
            financeLastRow.setText("最近一笔:" + financeLast.getString("BusiName")+p);
            financeLastRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleQueryClientOverdueOnSuccess(BusinessData data) throws JSONException {
        super.handleQueryClientOverdueOnSuccess(data);
        // The bottom bar's account button is refreshed first, even when mLastMenuItemLL is null.
        bottomBar.setManageAccountBottomButton();
        if(null != mLastMenuItemLL) {
            // The red dot is shown only if all three hold: there is an unread receive-pay item,
            // the menu has not been marked read in preferences, and the account period is open.
            boolean hasNewInAr = BaseActivity.hasNoReadReceivePay
                    && !BusiUtil.getSharedPreferencesValue(getActivity(), APPConstants.IsReadReceivePayMenu, false)
                    && UserLoginInfo.getInstances().getIsOpenAccountPeriod();
            if (hasNewInAr) {
                mLastMenuItemLL.findViewById(R.id.im_no_read_red_dot).setVisibility(View.VISIBLE);
            } else {
                mLastMenuItemLL.findViewById(R.id.im_no_read_red_dot).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Compares the gift RecordId with the last one stored for this contact. A match hides the
     * marker; a new ID shows it and stores the ID, so each gift record lights the marker once.
     */
    public void handleQueryGiftOnSuccess(BusinessData data) throws JSONException {
        String RecordId = data.getData().getJSONObject("Data").getString("RecordId");
        SharedPreferences preferences = getActivity().getSharedPreferences(APPConstants.SharedPreferences_URL, Context.MODE_PRIVATE);
        String ShowRecordId = preferences.getString("IsShowGift" + BaseActivity.suffix + UserLoginInfo.getInstances().getContactId(), "");
        if (ShowRecordId.equals(RecordId)){
            fragmentView.findViewById(R.id.ishas_gift).setVisibility(View.GONE);
        }else {
            fragmentView.findViewById(R.id.ishas_gift).setVisibility(View.VISIBLE);
            // apply() writes the preference asynchronously; the in-memory value is updated at
            // once, so a following read sees the new ID.
            preferences.edit().putString("IsShowGift" + BaseActivity.suffix + UserLoginInfo.getInstances().getContactId(),RecordId).apply();
        }
    }

    //查询和更新销售界面中的信息，最近一笔进货，销售，收支
    @Override
    public void onResume() {
        // The last-record and sales queries run on every resume, so the figures refresh whenever
        // the tab comes back.
        super.onResume();

        ((BetaMainActivity)getActivity()).queryLastMoneyRecord();
        ((BetaMainActivity)getActivity()).querySaleForMain();
    }

    @Override
    public void sendRequestToServer() {
        // Issues the same two queries as onResume plus the online-order check.
        super.sendRequestToServer();
        ((BetaMainActivity)getActivity()).queryLastMoneyRecord();
        ((BetaMainActivity)getActivity()).querySaleForMain();
        ((BetaMainActivity)getActivity()).checkShowOnlineOrder();
    }

    public void drawOnlineOrder()
    {
         // The online-order menu appears only when the user's show-online-order setting is on and
         // the app is in online pattern.
         if(UserLoginInfo.getInstances().getShowOnlineOrder() && BusiUtil.isOnlinePattern()) {
            fragmentView.findViewById(R.id.sale_order_line_menu).setVisibility(View.VISIBLE);
        } else {
            fragmentView.findViewById(R.id.sale_order_line_menu).setVisibility(View.GONE);
        }
    }

    @Override
    public void onChangeToOfflineMode() {
        // Hides the menu before delegating to the base class's mode-change handling.
        fragmentView.findViewById(R.id.sale_order_line_menu).setVisibility(View.GONE);
        super.onChangeToOfflineMode();
    }

    @Override
    public void onChangeToOnlineMode() {
        // When the show-online-order setting is off, the menu's current visibility is left
        // unchanged rather than hidden.
        if(UserLoginInfo.getInstances().getShowOnlineOrder()) {
            fragmentView.findViewById(R.id.sale_order_line_menu).setVisibility(View.VISIBLE);
        }
        super.onChangeToOnlineMode();
    }
}
