/*
 * Shows one stock-in bill in three swipeable pages: all detail lines, the in-bills already posted
 * against it, and the lines still waiting to come in. Picking a page through a tab button or a
 * swipe sets listType, clears that page to its no-data view and asks IOBusiness for the detail;
 * the reply comes back through handle, and setDetailPageInfo fills the header and the page that
 * listType names. On the waiting page the user ticks lines, sets amounts or serial numbers, and
 * submitInRequest checks them and starts the stock-in entry screen. The static productListData and
 * ProductViewList are filled in the same order, so index i in one matches index i in the other,
 * and serial-number screens return results by that index.
 */
package com.obbedor.wise.seller.io.in;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.PurchasedAddScanSerialNumberActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.CommonBusiness;
import com.obbedor.app.core.common.CommonUtil;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.common.JoyinWiseSensorEventListener;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.BusiContinueScanProductDialog;
import com.obbedor.app.core.views.SearchDropDownView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.adapter.IOInListDataAdapter;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.business.IOBusiness;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.business.SettingBusiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 入库未入库明细界面
 */
public class IONotInDetailActivity extends BaseActivity {
    private TitleBarView titleBar = null;
    private LinearLayout headerLayout = null;
    private String pageTag = "IOInDetailActivity";
    /**
     * Holds the three inflated pages in a fixed order: 0 is all lines, 1 is posted in-bills, 2 is
     * waiting lines. Other methods find each page's widgets by these indices, so InitViewPager
     * must keep adding them in this order.
     */
    public List<View> tabList = new ArrayList<View>();
    private ViewPager viewPager;//页卡内容
    /**
     * Starts at 2 so the pager opens on the waiting page, which matches listType's starting value
     * of 3.
     */
    public int curentTabIndex = 2;
    private ImageView allSelectImage;
    private ImageView inSelectImage;
    private ImageView notInSelectImage;
    private View menuView = null;
    /**
     * Static, so code outside this class can set it. onRestart checks it, reloads the current page
     * when it is true, and then clears it.
     */
    public static boolean must_reload = false;
    /**
     * Keys copied from each JSON detail line into productListData. Fields not listed here are
     * dropped, so they never reach the pages or the submitted DetailList.
     */
    public List<String> listItemKey = new ArrayList<String>();
    /**
     * Static and shared: openScanSnDialog hands this same list to the serial-number scanner. Each
     * element is the detail line at the same index in ProductViewList.
     */
    public static List<Map<String, Object>> productListData = new ArrayList<Map<String, Object>>();
    IOBusiness ioBusiness = null;
    private String ioId;
    CommonBusiness commonBusiness = null;
    AsyncImageLoader imageLoader = null;
    /**
     * 1 means all lines, 2 means posted in-bills, 3 means waiting lines. It is sent to the query
     * as text, for example "3", and it picks which branch of setDetailPageInfo fills a page.
     */
    private int listType = 3;
    private BusiContinueScanProductDialog continueScanDialog = null;
    private JSONObject scanProductJson = null;
    /**
     * Holds the text "1" or "0". onSubmitClick compares it with "1", and a successful unlock
     * response sets it back to "0" before the submit is retried.
     */
    private String isLocked = "0"; //原单据中的仓库是否在盘点
    /**
     * Read from the launching intent and passed on to the stock-in entry screen. When that screen
     * returns result 12, this flag decides whether this page also closes with result 12.
     */
    private boolean fromBillAdd = false;//是否从单据关联进来的
    /**
     * Should equal the number of waiting-line views whose hidden is_open text is "1".
     * toggleProductCheck and selectAll keep it in step; switching to page 2 or rebuilding that
     * page resets it to 0.
     */
    private int selectedCount = 0;
    /**
     * Set only when the waiting page is built, so it stays null until the first waiting-page
     * response.
     */
    private Button selectAllButton = null;
    /**
     * Kept as a field because the offline check in submitInRequest may defer the submit. The
     * CheckIOState reply in handle then sends this same JSON.
     */
    JSONObject requestJson = null;
    /**
     * These header values start empty and are overwritten from each detail response in
     * setDetailPageInfo. submitInRequest copies them into the request header.
     */
    private String crId = "";
    private String crName = "";
    private String crType = "";
    private String warehouseName = "";
    private String outWarehouseName = "";
    private String warehouseId = "";
    private String branchId = "";
    private String branchName = "";
    private String outBranchName = "";
    private String busiNo = "";
    private String busiType = "";
    private String remark = "";
    /**
     * When true and busiType is 4, the serial-number button switches from adding new numbers to
     * choosing existing ones.
     */
    private boolean isSaleReturn = false;//是否是销售退货

    /**
     * Guards openIOInAdd against starting the entry screen twice. onRestart clears it once the
     * user comes back.
     */
    boolean submitting = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorEventListener = new JoyinWiseSensorEventListener(handler);
        setContentView(R.layout.io_not_in_detail);
        initView();

    }

    /**
     * Receives the shake listener's messages on the main thread. A message whose what is 10 opens
     * the help page, unless IsOpenHelpPage is already set.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 10) {
                if (IsOpenHelpPage) return;
                shakeAction();
            }
        }
    };

    /**
     * Order matters here. The view-permission check runs first, the pages are inflated and the
     * detail keys listed before any reply can be parsed, and ioBusiness is created before
     * resetTabContent sends the first query.
     */
    private void initView()
    {
        // Without view permission, the page shows a toast and closes before any request is sent.
        if (!BusiUtil.getPermByMenuId(this.inMenuId,BusiUtil.PERM_VIEW)){
            AndroidUtil.showToastMessage(IONotInDetailActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
            this.finish();
            return;
        }
        //查开关
        new SettingBusiness(this).querySysConfigValue("IsAllowOfflineIO");
        final IONotInDetailActivity activity = this;

        // The reply is stored in state by handle's GetSOBState branch.
        querySOBState();

        // Must run before resetTabContent and the tab listeners, which all read tabList by index.
        InitViewPager();//设置左右页卡
        slidingMenu = this.initSlidingMenu(R.layout.io_in_detail_menu);
        menuView = slidingMenu.getMenu();

        // Must run before any detail reply reaches setDetailPageInfo, which filters each line by
        // these keys.
        this.initListItemKey();
        imageLoader = new AsyncImageLoader(this,isHidePicture);
        // Id of the bill being shown. It goes into every detail query and into the submit request.
        ioId = getIntent().getStringExtra("IOId");
        ioBusiness = new IOBusiness(this);
        commonBusiness = new CommonBusiness(this);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        titleBar = (TitleBarView) findViewById(R.id.titleBar);

        // This local shadows the busiType field and only sets the title. The field is filled later
        // from the detail response.
        String busiType = getIntent().getStringExtra("BusiType");
        this.fromBillAdd = getIntent().getBooleanExtra("isFromBillAdd", false);

        // The text from getIODesc gives the title, the menu caption and the detail label their
        // shared name.
        String billName = BusiUtil.getIODesc("0",busiType);
        titleBar.setTitle(billName+"单");
        titleBar.setBtnRightFirst(R.drawable.title_info_btn, view-> activity.showSlidingMenu(view),billName+"单");

        ((TextView)findViewById(R.id.detail_label)).setText(billName+"单详细");
        titleBar.setBtnLeftOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // A back press while a bill id is present returns result 121 to the caller.
                // Otherwise the page closes with no result.
                if(StringUtil.isStringNotEmpty(ioId))
                {
                     setResult(121);
                    finish();
                }
                else
                {
                    finish();
                }
            }
        });


        allSelectImage = (ImageView) findViewById(R.id.all_select);
        inSelectImage = (ImageView) findViewById(R.id.in_select);
        notInSelectImage = (ImageView) findViewById(R.id.not_in_select);
        findViewById(R.id.all_btn).setOnClickListener(view-> activity.onAllSelectClick(view));
        findViewById(R.id.in_btn).setOnClickListener(view-> activity.onInSelectClick(view));
        findViewById(R.id.not_in_btn).setOnClickListener(view-> activity.onNotInSelectClick(view));
        // Sends the first query for the starting page (listType 3). updateTabColors then
        // highlights that page's button.
        this.resetTabContent();
        this.updateTabColors();
    }

    /**
     * 显示左侧菜单
     *
     * @param view
     */
    private void showSlidingMenu(View view) {
        slidingMenu.showMenu();
    }


    /**
     * Each tab button sets listType, shows only its own underline image, clears its page and
     * reloads, then moves the pager to the matching page.
     */
    private void onAllSelectClick(View view) {
        listType = 1;
        allSelectImage.setVisibility(View.VISIBLE);
        inSelectImage.setVisibility(View.GONE);
        notInSelectImage.setVisibility(View.GONE);
        this.resetTabContent();
        updateTabColors();
        viewPager.setCurrentItem(0);
    }

    private void onInSelectClick(View view) {
        listType = 2;
        allSelectImage.setVisibility(View.GONE);
        notInSelectImage.setVisibility(View.GONE);
        this.inSelectImage.setVisibility(View.VISIBLE);
        this.resetTabContent();
        this.updateTabColors();
        viewPager.setCurrentItem(1);
    }

    private void onNotInSelectClick(View view) {
        listType = 3;
        // The waiting page is rebuilt from scratch, so the tick count starts again from zero.
        selectedCount = 0;
        allSelectImage.setVisibility(View.GONE);
        notInSelectImage.setVisibility(View.VISIBLE);
        this.inSelectImage.setVisibility(View.GONE);
        this.resetTabContent();
        this.updateTabColors();
        viewPager.setCurrentItem(2);
    }

    /**
     * The page listener is attached after the first setCurrentItem, so opening on page 2 does not
     * fire onPageSelected. The first load comes from initView's resetTabContent.
     */
    public void InitViewPager() {

        viewPager = (ViewPager) findViewById(R.id.vPager);
        LayoutInflater li = getLayoutInflater();
        tabList.add(li.inflate(R.layout.io_in_detail_inner_one, null));
        tabList.add(li.inflate(R.layout.io_in_detail_inner_two, null));
        tabList.add(li.inflate(R.layout.io_in_detail_inner_three, null));

        viewPager.setAdapter(new TabPagerAdapter(tabList));
        viewPager.setCurrentItem(curentTabIndex);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

    }

    /***
     * 页卡切换监听
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int arg0) {
            // Swipes go through the same steps as the tab buttons: the page index becomes listType
            // (0 gives 1, 1 gives 2, 2 gives 3), the underline and colours follow, and the page is
            // cleared and queried again.
            switch (arg0) {
                case 0:
                    listType = 1;
                    setCurrentTabIndex(0);
                    allSelectImage.setVisibility(View.VISIBLE);
                    inSelectImage.setVisibility(View.GONE);
                    notInSelectImage.setVisibility(View.GONE);
                    resetTabContent();
                    updateTabColors();
                    break;
                case 1:
                    listType = 2;
                    setCurrentTabIndex(1);
                    allSelectImage.setVisibility(View.GONE);
                    inSelectImage.setVisibility(View.VISIBLE);
                    notInSelectImage.setVisibility(View.GONE);
                    updateTabColors();
                    resetTabContent();
                    break;
                case 2:
                    listType = 3;
                    selectedCount = 0;
                    setCurrentTabIndex(2);
                    allSelectImage.setVisibility(View.GONE);
                    inSelectImage.setVisibility(View.GONE);
                    notInSelectImage.setVisibility(View.VISIBLE);
                    updateTabColors();
                    resetTabContent();
                    break;
            }

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    }

    /***
     * 页卡适配器
     */
    public class TabPagerAdapter extends PagerAdapter {

        /**
         * 界面列表
         */
        public List<View> mListViews;

        /**
         * Keeps a reference to tabList, so the three views inflated once are reused whenever the
         * pager adds them again, and their filled contents survive.
         */
        public TabPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;// 构造方法，参数是界面
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));// 删除页卡
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Adds the stored page view to the pager and returns that view itself as the page key.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(mListViews.get(arg1), 0);// 添加页卡
            return mListViews.get(arg1);
        }

        /**
         * Because instantiateItem returns the view as its own key, a plain identity check is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returning null means the pager keeps no state of its own; each page's content comes back
         * from the next query.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    /**
     * Only records the index; moving the pager is left to the caller.
     */
    public void setCurrentTabIndex(int curentTabIndex) {
        this.curentTabIndex = curentTabIndex;
    }


    /**
     * Highlights the button for the current listType and turns the other two black. A listType
     * outside 1 to 3 leaves the colours as they were.
     */
    private void updateTabColors() {
        if(1 == listType)
        {
            ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
            ((Button) findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
        }
        else if(2 == listType)
        {
            ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
            ((Button) findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.black));
        }
        else if(3 == listType)
        {
            ((Button) findViewById(R.id.all_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.in_btn)).setTextColor(getResources().getColor(R.color.black));
            ((Button) findViewById(R.id.not_in_btn)).setTextColor(getResources().getColor(R.color.tab_select_line));
        }
    }

    /**
     * Hides the current page's content and shows its no-data view until the reply arrives. If the
     * reply has no lines, or parsing fails, the page stays in this empty state.
     */
    private void resetTabContent() {
        if(1 == listType)
        {
            tabList.get(0).findViewById(R.id.sv_one).setVisibility(View.GONE);
            tabList.get(0).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
        }
        else if(2 == listType)
        {
            tabList.get(1).findViewById(R.id.sv_two).setVisibility(View.GONE);
            tabList.get(1).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
        }
        else if(3 == listType)
        {
            tabList.get(2).findViewById(R.id.sv_three).setVisibility(View.GONE);
            tabList.get(2).findViewById(R.id.llNoDataRoot).setVisibility(View.VISIBLE);
            findViewById(R.id.llBtn).setVisibility(View.GONE);
        }
        // The reload runs for every listType, including values outside 1 to 3.
        reloadDetail();
    }


    @Override
    protected void onRestart() {
        // Coming back from the entry screen allows a new submit.
        submitting = false;
        boolean isDetail = false;
        // Only a set must_reload causes a reload here. The tick count is cleared because the
        // waiting page will be rebuilt.
        if(must_reload){
            reloadDetail();
            selectedCount=0;
            must_reload = false;
        }else{
            isDetail = true;
        }
        if(isDetail){
            int currentListType = listType;
        }

        super.onRestart();
    }

    /**
     * Sends two requests: the serial-number switch, which sets isOpenSn in handle, and the bill
     * detail for the current listType. fillThreeTab reads isOpenSn when the detail reply is
     * handled.
     */
    private void reloadDetail(){
        try {
            queryIsOpenSn();
            ioBusiness.queryIOInDetail(listType+"",ioId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //填充页卡2
    private void fillTwoTab(JSONArray detailObjectList) {
        // Each element of detailObjectList is one posted in-bill with its own product list. The
        // caller empties the container first, so rows are only ever added here.
        LinearLayout twoLayout = (LinearLayout) tabList.get(1).findViewById(R.id.two);
        try {
            int rowCount = detailObjectList.length();
            for(int i=0;i<rowCount;i++) {
                JSONObject rowObject = detailObjectList.getJSONObject(i);
                // This local shadows the field, so each row's click and long press act on that
                // posted in-bill, not on the bill this page shows.
                final String ioId = rowObject.getString("IOId");
                final String busiType = rowObject.getString("BusiType");
                View view = getLayoutInflater().inflate(R.layout.io_not_in_detail_io_in_item,
                        null);
                String writeBack = rowObject.getString("WriteBack");
                final IONotInDetailActivity activity = this;
                // A long press may void the posted in-bill. onVoidLongClick decides whether the
                // press counts as consumed.
                view.findViewById(R.id.listView).setOnLongClickListener(v-> activity.onVoidLongClick(rowObject, writeBack,ioId,v));
                // A tap opens that in-bill's own detail page.
                view.findViewById(R.id.listView).setOnClickListener(v-> openIODetailPage(ioId,busiType,v));
                ((TextView) view.findViewById(R.id.ioNo)).setText("入库单号："
                        + rowObject.getString("IONo"));
                LinearLayout listView = (LinearLayout) view.findViewById(R.id.listView);

                // One line is added per product of the in-bill, with its posted count and unit.
                JSONArray productList = rowObject.getJSONArray(IOInListDataAdapter.PARAM_ProductList);
                int productCount = productList.length();

                for (int k = 0; k < productCount; k++)
                {
                    View itemView = getLayoutInflater().inflate(
                            R.layout.io_detail_merchandise_list_item_two, null);
                    final JSONObject productObj = productList.getJSONObject(k);
                    // The first product drops its divider so it sits directly under the bill
                    // number.
                    if(k == 0){
                        itemView.findViewById(R.id.top_line).setVisibility(View.GONE);
                    }
                    ImageView productImage = (ImageView) itemView
                            .findViewById(R.id.product_image);
                    final String ProductImg = BusiUtil.getValue(productObj,"ProductImg");
                    imageLoader.loadDrawableByPicasso(productImage,
                            ProductImg, R.drawable.no_photo);
                    productImage.setOnClickListener(v-> activity.onTwoImageClick(ProductImg,v));
                    // The serial-number icon shows only when SNManage is present and converts to a
                    // non-zero int.
                    if(productObj.has(IOInListDataAdapter.PARAM_SNManage)) {
                        String snManage = "" + productObj.getString(IOInListDataAdapter.PARAM_SNManage);
                        if(StringUtil.StringToInt(snManage)!=0){
                            itemView.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
                        }else{
                            itemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
                        }
                    }else {
                        itemView.findViewById(R.id.sn_icon).setVisibility(View.GONE);
                    }
                    TextView productName = (TextView) itemView.findViewById(R.id.product_name);
                    String productForm = "";
                    if (productObj.has(IOInListDataAdapter.PARAM_ProductForm)) {
                        productForm = productObj.get(IOInListDataAdapter.PARAM_ProductForm).toString();
                    }
                    String propertyList = "";
                    if (productObj.has(IOInListDataAdapter.PARAM_PropertyList)){
                        propertyList = BusiUtil.formatPropertyList(productObj.get(IOInListDataAdapter.PARAM_PropertyList).toString());
                    }
                    // When BusiUtil.getProductType() is 2, properties are left out of the product
                    // name.
                    if(BusiUtil.getProductType() == 2){
                        propertyList = "";
                    }
                    // The name is joined from name, form and properties with slashes, and empty
                    // parts are skipped. For example "Cup", "Large", "Red" gives "Cup/Large/Red",
                    // and an empty form gives "Cup/Red".
                    productName.setText(StringUtil.replaceNullStr(productObj.get("ProductName").toString())+(StringUtil.isStringEmpty(productForm)?"":"/"+productForm)+(StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));
                    // The count is formatted by the line's IsDecimal flag and the user's
                    // decimal-digit setting, then the unit name is appended.
                    String ioCount = StringUtil.getCountByUnit(productObj.getString("IOCount"),productObj.getString("IsDecimal"),UserLoginInfo.getInstances().getCountDecimalDigits());
                    ((TextView) itemView.findViewById(R.id.IoYCount))
                            .setText(ioCount+StringUtil.replaceNullStr(productObj.getString("UnitName")));

                    listView.addView(itemView);
                }
                twoLayout.addView(view);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Voiding needs write-off permission for the row's creator and business user, and a WriteBack
     * value of "0". If either check fails it returns false, leaving the long press unconsumed.
     * Otherwise it returns true, whether or not the confirm dialog was shown.
     */
    private boolean onVoidLongClick(JSONObject rowObject, String writeBack, final String ioId, View v) {
        if (!BusiUtil.getWriteOffOtherBillPerm(BusiUtil.getValue(rowObject,"CreateUserId"),BusiUtil.getValue(rowObject,"BusiUserId"))) {
            AndroidUtil.showToastMessage(IONotInDetailActivity.this, "您没有作废该单据的权限", Toast.LENGTH_SHORT);
            return false;
        }
        // Any WriteBack other than "0" ends here silently, without a toast.
        if(!"0".equals(writeBack)){
            return false;
        }
        // Only when canChangeStore allows it is the confirm shown. Confirming sends the void
        // request, and the IOINWriteBack reply in handle shows its message and reloads the page.
        if(canChangeStore()) {
            confirm("确定要作废这条单据么？",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ioBusiness.iOInWriteBack(ioId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
        return true;
    }

    /**
     * Static, so it starts the activity through baseAct, not through this instance. It passes the
     * row's id and business type to the detail action.
     */
    private static void openIODetailPage(String ioId, String busiType, View v) {
        Intent intent = new Intent();
        intent.putExtra("IOId", ioId);
        intent.putExtra("BusiType", busiType);
        intent.setAction(WiseActions.IOInDetail_Action);
        baseAct.startActivity(intent);
    }

    private void onTwoImageClick(String ProductImg, View view) {
        showProductImage(ProductImg);
    }

    //填充页卡3
    private void fillThreeTab() {
        // Builds one view per productListData entry, in order, and records each view in
        // ProductViewList at the same index. Hidden text views hold per-row state: is_open for the
        // tick, can_plus and can_short for the button flags, and detail_id for the line id.
        // submitInRequest and selectAll read these back.
        LinearLayout threeLayout = (LinearLayout) tabList.get(2).findViewById(R.id.three);
        // A fresh list each build, so indices sent to the serial-number screens match only the
        // views built here.
        ProductViewList = new LinkedList<>();
        final IONotInDetailActivity activity = this;
        for (int i=0,count=productListData.size();i<count;i++){
            final Map productObject = productListData.get(i);
            final View view = getLayoutInflater().inflate(
                    R.layout.io_in_detail_merchandise_list_item_three, null);
            if(i == 0){
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            String snManage = BusiUtil.getValueFromMap(productObject, IOInListDataAdapter.PARAM_SNManage);
            if(productObject.containsKey(IOInListDataAdapter.PARAM_SNManage)) {
                if(StringUtil.StringToInt(snManage)!=0){
                    view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
                }
            }else {
                view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
            }

            Button mustAddSnBtn = (Button) view.findViewById(R.id.must_add_sn_btn);
            // busiType here is the field set from the response. Type 4 as a sale return, and type
            // 7, choose existing serial numbers; every other type adds new ones.
            if((4==StringUtil.StringToInt(busiType) && isSaleReturn) || 7 == StringUtil.StringToInt(busiType)){ //销售退货
                mustAddSnBtn.setText("选择序列号");
            }else {
                mustAddSnBtn.setText("新增序列号");
            }

            // Read with toString, so these keys are expected in every waiting line, even if the
            // server sent them as JSON null, which the copy stores as "".
            final String relateDetailIOId = productObject.get(IOInListDataAdapter.PARAM_RelateHasDetailIOId).toString();
            final String busiDetailId = productObject.get(IOInListDataAdapter.PARAM_BusiDetailId).toString();

            // These text views hold "1" or "0" and act as flags. The text watcher writes them, and
            // increaseCount and decreaseCount only act when the flag is "1".
            final TextView canPlus = (TextView) view.findViewById(R.id.can_plus);
            final TextView canShort = (TextView) view.findViewById(R.id.can_short);
            ((TextView) view.findViewById(R.id.detail_id)).setText(productObject.get(IOInListDataAdapter.PARAM_Id).toString());
            TextView productName = (TextView) view.findViewById(R.id.product_name);
            String productForm = "";
            if(productObject.containsKey(IOInListDataAdapter.PARAM_ProductForm)) {
                productForm = productObject.get(IOInListDataAdapter.PARAM_ProductForm).toString();
            }
            String propertyList = "";
            if (productObject.containsKey(IOInListDataAdapter.PARAM_PropertyList)){
                propertyList = BusiUtil.formatPropertyList(productObject.get(IOInListDataAdapter.PARAM_PropertyList).toString());
            }
            if(BusiUtil.getProductType() == 2){
                propertyList = "";
            }
            productName.setText(StringUtil.replaceNullStr(productObject.get("ProductName").toString())+(StringUtil.isStringEmpty(productForm)?"":"/"+productForm)+(StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));

            ImageView productImage = (ImageView) view
                    .findViewById(R.id.product_image);
            final String ProductImg = BusiUtil.getValueFromMap(productObject,"ProductImg");
            imageLoader.loadDrawableByPicasso(productImage,
                    ProductImg, R.drawable.no_photo);
            productImage.setOnClickListener(v-> activity.onThreeImageClick(ProductImg,v));
            // "0" marks a unit that takes whole numbers only. The text watcher and submitInRequest
            // both check it.
            final String isDecimal = productObject.get("IsDecimal").toString();
            final String currentNum = StringUtil.getCountByUnit(productObject.get(IOInListDataAdapter.PARAM_IONCount).toString(),productObject.get("IsDecimal").toString(),UserLoginInfo.getInstances().getCountDecimalDigits());
            String unit = productObject.get("UnitName").toString();
            ((TextView) view
                    .findViewById(R.id.IoNCount)).setText(currentNum+unit);

            final String productId = productObject.get(IOInListDataAdapter.PARAM_ProductId).toString();
            final TextView productOpen = (TextView) view.findViewById(R.id.is_open);
            final ImageView checkIcon = (ImageView) view.findViewById(R.id.check_icon);
            final LinearLayout moreInfo = (LinearLayout) view.findViewById(R.id.more_info);
            // Tapping a row ticks or unticks it for stock-in and shows or hides its amount
            // controls.
            view.setOnClickListener(v-> activity.toggleProductCheck(productOpen,moreInfo,checkIcon,v));
            Button shortBtn = (Button) view.findViewById(R.id.short_btn);
            Button plusBtn = (Button) view.findViewById(R.id.plus_btn);
            final EditText plusNumber = (EditText) view.findViewById(R.id.amount);
            final LinearLayout codeBtnLL = (LinearLayout)view.findViewById(R.id.io_in_detail_ll_code_btn);
            // The waiting amount, parsed back from the formatted text. It is the upper limit for
            // the plus button, and the point at which the scanner reports the serial numbers as
            // full.
            final double IoNCount = StringUtil.strToDouble(currentNum);
            final Button shortBtnRef = shortBtn;
            final Button plusBtnRef = plusBtn;
            final TextView canPlusRef = canPlus;
            final TextView canShortRef = canShort;
            final double  IoNCountRef = IoNCount;
            final int finalI = i;
            // When serial numbers are switched on and the product is serial-managed, the amount
            // can only come from serial-number screens. The plus and minus buttons are hidden and
            // the field is disabled.
            if(isOpenSn && StringUtil.StringToInt(snManage) != 0) {
                mustAddSnBtn.setVisibility(View.VISIBLE);
                // Only business type 1 also gets the scan-code button.
                if(1==StringUtil.StringToInt(busiType)) {//采购单显示扫码按钮
                    codeBtnLL.setVisibility(View.VISIBLE);
                }
                shortBtn.setVisibility(View.GONE);
                plusBtn.setVisibility(View.GONE);
                plusNumber.setEnabled(false);

                mustAddSnBtn.setOnClickListener(v-> activity.openSnSelect(busiDetailId,productObject,relateDetailIOId,productId,IoNCount,finalI,v));

                codeBtnLL.setOnClickListener(v -> activity.openScanSnDialog(IoNCount,plusNumber,productObject,finalI,productId,v));
            }else{
                mustAddSnBtn.setVisibility(View.GONE);
                codeBtnLL.setVisibility(View.GONE);
                shortBtn.setVisibility(View.VISIBLE);
                plusBtn.setVisibility(View.VISIBLE);
                plusNumber.setEnabled(true);
                plusBtn.setOnClickListener(v-> activity.increaseCount(canPlus,plusNumber,v));
                shortBtn.setOnClickListener(v-> activity.decreaseCount(canShort,plusNumber,v));


            }


            // Attached before the first setText below, so that first value already runs through
            // the watcher and sets the button flags and backgrounds.
            plusNumber.addTextChangedListener(new TextWatcher() {
                String before = "";

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Keeps the previous text, so a decimal typed into a whole-number unit can be
                    // rolled back.
                    before = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int lengthBefore, int count) {
                    // The normal path runs unless the unit is whole-number and the text contains a
                    // dot; that one case goes to the rollback branch.
                    if(!"0".equals(isDecimal)||!s.toString().contains(".")){
                        shortBtnRef.setBackgroundResource(
                                R.drawable.short_btn_true);
                        plusBtnRef.setBackgroundResource(
                                R.drawable.plus_btn_true);
                        canPlusRef.setText("1");
                        canShortRef.setText("1");
                        double nCount = StringUtil.strToDouble(plusNumber.getText().toString());
                        String nCountStr = plusNumber.getText().toString();
                        // If the text has more decimals than the setting allows, a dialog is shown
                        // and the text is cut down. setText runs this watcher again on the shorter
                        // value, and the cursor is moved to the end.
                        if (StringUtil.isCountDecimalDigitsOverSetting(nCountStr,UserLoginInfo.getInstances().getCountDecimalDigits())){
                            alertForCountDecimalDigits("抱歉，系统设置数量小数位为"+UserLoginInfo.getInstances().getCountDecimalDigits()+"位，无法输入更多位数，请在设置-功能设置中设置支持更多小数位。");
                            plusNumber.setText(StringUtil.formatCountWhichDecimalDigitsOverSetting(nCountStr,UserLoginInfo.getInstances().getCountDecimalDigits()));
                            Selection.setSelection(plusNumber.getText(),plusNumber.getText().toString().length());
                        }

                        // Plus is turned off when one more would exceed the waiting amount. For
                        // example, with a waiting amount of 5, the value 4 keeps plus on (4+1 is
                        // not above 5), while 4.5 or 5 turn it off.
                        if(nCount==IoNCountRef || (StringUtil.add(nCount,1)>IoNCountRef)){
                            plusBtnRef.setBackgroundResource(
                                    R.drawable.plus_btn_false);
                            canPlusRef
                                    .setText("0");
                        }
                        // Minus is turned off at 1 or below, matching decreaseCount, which only
                        // subtracts from values above 1.
                        if(nCount<=1){
                            shortBtnRef.setBackgroundResource(
                                    R.drawable.short_btn_false);
                            canShortRef
                                    .setText("0");
                        }
                    }else{
                        // Restores the previous text, formatted to the decimal setting, and warns
                        // that this unit does not take decimals.
                        if("0".equals(isDecimal)&&plusNumber.getText().toString().contains(".")){
                            plusNumber.setText(StringUtil.formatCount(before,UserLoginInfo.getInstances().getCountDecimalDigits()));
                            Selection.setSelection(plusNumber.getText(),plusNumber.getText().toString().length());
                            AndroidUtil.showToastMessage(baseAct,"单位为 "+ unit + " 时，不允许输入小数",Toast.LENGTH_LONG);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

           // Serial-managed purchase lines start at 0 and are filled as numbers are scanned. All
           // other lines start at the full waiting amount.
           if(isOpenSn && StringUtil.StringToInt(snManage) != 0 && 1==StringUtil.StringToInt(busiType)){
               plusNumber.setText("0");
           }else{
               plusNumber.setText(StringUtil.parseCountView(currentNum));
           }



            threeLayout.addView(view);

            // The view's position here is the index used by onActivityResult codes 111 and 222.
            ProductViewList.add(view);
        }

        // The select-all and submit buttons live on page 2 and are wired again on each rebuild.
        selectAllButton = (Button) tabList.get(2).findViewById(R.id.selectAllBtn);
        selectAllButton.setOnClickListener(view-> activity.onSelectAllClick(view));
        ((Button) tabList.get(2).findViewById(R.id.ioInBtn)).setOnClickListener(view-> activity.onSubmitClick(view));
    }

    private void onThreeImageClick(String ProductImg, View view) {
        showProductImage(ProductImg);
    }

    /**
     * The is_open text flips between "0" and "1" and selectedCount moves with it. The select-all
     * label reads "全不选" only when every row is ticked.
     */
    private void toggleProductCheck(TextView productOpen, LinearLayout moreInfo, ImageView checkIcon, View v) {
        if("0".equals(productOpen.getText().toString())){
            moreInfo.setVisibility(View.VISIBLE);
            selectedCount++;
            checkIcon.setImageResource(R.drawable.class_check);
            productOpen.setText("1");
        }else{
            moreInfo.setVisibility(View.GONE);
            checkIcon.setImageResource(R.drawable.class_uncheck);
            selectedCount--;
            productOpen.setText("0");
        }

        if(selectedCount == ProductViewList.size()){
            selectAllButton.setText("全不选");
        }else{
            selectAllButton.setText("全选");
        }
    }

    /**
     * Three paths. A sale return of type 4 chooses numbers by BusiDetailId. Type 7 chooses them by
     * the related detail id. Every other type opens the add screen, with this line's numbers and
     * all lines' numbers. Position lets the reply under code 222 find the row again.
     */
    private void openSnSelect(String busiDetailId, final Map productObject, String relateDetailIOId, String productId, final double IoNCount, int finalI, View v) {
        Intent intent = new Intent();
        if(4==StringUtil.StringToInt(busiType) && isSaleReturn) { //销售退货
            intent.setAction(WiseActions.SelectSn_Action);
            intent.putExtra("classType", "IOIn");
            intent.putExtra("BusiDetailId", busiDetailId);
            if(productObject.containsKey("SNList")){
                intent.putExtra("SNList", productObject.get("SNList").toString());
            }
        }else if(7 == StringUtil.StringToInt(busiType)){
            // Type 7 passes the related detail id under the same BusiDetailId key.
            intent.setAction(WiseActions.SelectSn_Action);
            intent.putExtra("classType", "IOIn");
            intent.putExtra("BusiDetailId", relateDetailIOId);
            if(productObject.containsKey("SNList")){
                intent.putExtra("SNList", productObject.get("SNList").toString());
            }
        } else {
            // The add path passes the line's list under SnList, while the choose paths use SNList.
            intent.setAction(WiseActions.AddSn_Action);
            intent.putExtra("ClassType","IOIn");
            if (productObject.containsKey("SNList")) {
                intent.putExtra("SnList", productObject.get("SNList").toString());
            }
            // getSnArray collects serial numbers across all lines, so the add screen can see
            // numbers already taken by other lines.
            intent.putExtra("AllProductSNList",getSnArray(productListData).toString());
        }
        intent.putExtra("BusiType", busiType);
        intent.putExtra("ProductId", productId);
        intent.putExtra("WarehouseId", warehouseId);
        intent.putExtra("BranchName", branchName);
        intent.putExtra("WarehouseName", warehouseName);
        intent.putExtra("IONCount", ""+IoNCount);
        intent.putExtra("Position",finalI);
        // The reply is handled under code 222. It replaces the line's SNList and IOCount and
        // rewrites the row's amount.
        startActivityForResult(intent, 222);
    }

    /**
     * When the amount already equals the waiting amount, an alert stops the scan. Otherwise the
     * scanner opens with the line as JSON, its current serial numbers and stock, and its row
     * index. The reply comes back under code 111.
     */
    private void openScanSnDialog(final double IoNCount, final EditText plusNumber, final Map productObject, int finalI, String productId, View v) {
        if (IoNCount == StringUtil.strToDouble((plusNumber.getText().toString()))) {
            alert("序列号数量已满");
        } else {
            JSONObject obj = new JSONObject(productObject);
            Intent intent = new Intent(WiseActions.PurchasedAddScanSerialNumber_Action);
            intent.putExtra("ClassType", "IOIn");
            intent.putExtra("ScanHint", "请扫描商品 序列号");
            if (productObject.containsKey("SNList")) {
                intent.putExtra("SnList", productObject.get("SNList").toString());
            }
            intent.putExtra("IsScanSN", true);
            intent.putExtra("Position", finalI);
            intent.putExtra("IONCount", "" + IoNCount);
            intent.putExtra("ProductObj", obj.toString());
            intent.putExtra("CurStoreCount", productObject.get(IOInListDataAdapter.PARAM_CurStoreCount).toString());
            intent.putExtra("ProductId", productId);
            intent.putExtra("WarehouseId", warehouseId);
            intent.putExtra("IsBusiContinuousScan",true);
            intent.putExtra("WarehouseId", warehouseId);
            // This static field is assigned the same list object, so the scanner works on the
            // entries this page submits.
            PurchasedAddScanSerialNumberActivity.listData = productListData;
            startActivityForResult(intent, 111);
        }
    }

    /**
     * Static, and acts only when the plus flag is "1". Empty text becomes "0"; otherwise the value
     * goes up by 1, so "2.5" becomes "3.5". Text that cannot be handled becomes "0".
     */
    private static void increaseCount(TextView canPlusView, EditText plusNumber, View v) {
        if ("1".equals(canPlusView.getText().toString())) {
            String plusNumberStr = plusNumber.getText().toString();
            try {
                if (StringUtil.isStringEmpty(plusNumberStr)) {
                    plusNumber.setText("0");
                } else {
                    //直接加1
                    plusNumber.setText(StringUtil.parseCountView(""+StringUtil.add(StringUtil.strToDouble(plusNumberStr),1)));
                }
            } catch (Exception e) {
                plusNumber.setText("0");
            }
        }
    }

    /**
     * Acts only when the minus flag is "1", and subtracts only from values above 1. For example,
     * "1.5" becomes "0.5" and "1" stays "1". Empty or unhandled text becomes "0".
     */
    private static void decreaseCount(TextView canShortView, EditText plusNumber, View v) {
        if ("1".equals(canShortView.getText().toString())) {
            String plusNumberStr = plusNumber.getText().toString();
            try {
                if (StringUtil.isStringEmpty(plusNumberStr)) {
                    plusNumber.setText("0");
                } else {
                    //直接减1
                    if (Double.parseDouble(plusNumberStr) > 1)
                        plusNumber.setText(StringUtil.parseCountView("" + (StringUtil.sub(StringUtil.strToDouble(plusNumberStr), 1))));

                }
            } catch (Exception e) {
                plusNumber.setText("0");
            }
        }
    }

    private void onSelectAllClick(View view) {
        selectAll();
    }

    /**
     * Checks run in order: editing allowed, stock-in permission, at least one ticked row, then the
     * warehouse lock. Each failure shows a message and stops, with nothing sent.
     */
    private void onSubmitClick(View view) {
        try {

            if (!LoginActivity.IsCanEditData) {
                AndroidUtil.showToastMessage(IONotInDetailActivity.this, getString(R.string.balance_sob_no_edit), Toast.LENGTH_SHORT);
                return;
            }

            if (!BusiUtil.getPermByMenuId(inMenuId,BusiUtil.PERM_WAREHOUSE_IN)){
                AndroidUtil.showToastMessage(IONotInDetailActivity.this, getResources().getString(R.string.no_perm), Toast.LENGTH_LONG);
                return;
            }

            // selectedCount is used here instead of rescanning the rows, so it must stay in step
            // with the is_open flags.
            if(selectedCount == 0){
                AndroidUtil.showToastMessage(IONotInDetailActivity.this, "请选择入库商品。", Toast.LENGTH_LONG);
                return;
            }
            //判断仓库是否锁定
            if(isLocked.equals("1")){
                // A locked warehouse gets a choice. The quick-unlock button sends the unlock
                // request, and its successful reply resubmits from handle; the other button closes
                // this page.
                confirm("原单据中的仓库正在盘点，请解锁该仓库后再进行此操作！","快速解锁","知道了",
                        (dialog, which) -> unlockWarehouse(dialog, which),
                        (dialog, which) -> finishOnCancel(dialog, which));
            }else{
                submitInRequest();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    /**
     * Toggles between all ticked and none ticked. The all-ticked case is detected by selectedCount
     * equal to the row count, and the count is then set directly to 0 or to the row count.
     */
    private void selectAll() {
        if(selectedCount == ProductViewList.size()){
            for(int i=0,count=selectedCount;i<count;i++){
                View view = ProductViewList.get(i);
                ((TextView)view.findViewById(R.id.is_open)).setText("0");
                ((ImageView)view.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_uncheck);
                ((LinearLayout)view.findViewById(R.id.more_info)).setVisibility(View.GONE);
            }
            selectedCount = 0;
            selectAllButton.setText("全选");
        }else{
            for(int i=0,count=ProductViewList.size();i<count;i++){
                View view = ProductViewList.get(i);
                ((TextView)view.findViewById(R.id.is_open)).setText("1");
                ((ImageView)view.findViewById(R.id.check_icon)).setImageResource(R.drawable.class_check);
                ((LinearLayout)view.findViewById(R.id.more_info)).setVisibility(View.VISIBLE);
            }
            selectedCount = ProductViewList.size();
            selectAllButton.setText("全不选");
        }
    }


    /**
     * Unlocks the warehouse taken from the last detail response. A successful reply clears
     * isLocked and calls submitInRequest again.
     */
    private void unlockWarehouse(DialogInterface dialog, int which) {
        try{
            new SaleAndStorageBusiness(IONotInDetailActivity.this).updateWarehouseLockState(warehouseId, warehouseName, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the dialog this way closes the page; nothing is submitted.
     */
    private void finishOnCancel(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Builds the header from fields filled by setDetailPageInfo, then adds one detail for each
     * ticked row. Any failed check shows a toast and returns before anything is sent. Row i is
     * checked against productListData index i, which relies on fillThreeTab having built both
     * lists in the same order.
     */
    private void submitInRequest() throws JSONException {
        requestJson = new JSONObject();
        requestJson.put(IOInListDataAdapter.PARAM_CRId,crId);
        requestJson.put("CRName",crName);
        requestJson.put("CRType",crType);
        requestJson.put(IOInListDataAdapter.PARAM_WarehouseId,warehouseId);
        requestJson.put("WarehouseName",warehouseName);
        requestJson.put("OutWarehouseName",outWarehouseName);
        requestJson.put(IOInListDataAdapter.PARAM_BranchId,branchId);
        requestJson.put("BranchName",branchName);
        requestJson.put("OutBranchName",outBranchName);
        requestJson.put("BusiNo",busiNo);
        requestJson.put("IOId",ioId);
        requestJson.put("BusiType",busiType);
        requestJson.put(IOInListDataAdapter.PARAM_IsSaleReturn,isSaleReturn);
        requestJson.put("IORemark",remark);
        JSONArray detailArray = new JSONArray();
        boolean isSubmit = true;
        // Only rows whose hidden is_open text is "1" are included.
        for (int i=0,count = ProductViewList.size();i<count;i++){
            final View view = ProductViewList.get(i);
            String isOpen = ((TextView)view.findViewById(R.id.is_open)).getText().toString();
            if ("1".equals(isOpen)) {
                String detailId = ((TextView) view.findViewById(R.id.detail_id)).getText().toString();
                String plusNumber = ((EditText) view.findViewById(R.id.amount)).getText().toString();
                String productName = ((TextView) view.findViewById(R.id.product_name)).getText().toString();
                // A zero amount, or text that parses to zero, stops the whole submit.
                if(StringUtil.strToDouble(plusNumber) == 0){
                    AndroidUtil.showToastMessage(IONotInDetailActivity.this,"商品["+productName+"]的入库数量必须大于0。",Toast.LENGTH_LONG);
                    return;
                }
                //当单位为小数点时，不限制输入
                if (productListData.get(i).containsKey("IsDecimal") && "0".equals(productListData.get(i).get("IsDecimal").toString())){
                    if (StringUtil.isStringNotEmpty(plusNumber) && !CommonUtil.checkInt(plusNumber)){
                        AndroidUtil.showToastMessage(IONotInDetailActivity.this, "商品[" + productName + "]的入库数量必须输入整数。",Toast.LENGTH_LONG);
                        return;
                    }
                }
                // Finds the stored line with the same Id as the row and builds its JSON from every
                // key kept in the map.
                for (int j=0,len=productListData.size();j<len;j++){
                    Map orderDetail = productListData.get(j);
                    if(detailId.equals(orderDetail.get(IOInListDataAdapter.PARAM_Id).toString())){
                        // The typed amount is written into the shared map before the later checks
                        // run, so it stays there even if a check below stops the submit.
                        orderDetail.put("IOCount",plusNumber);
                        JSONObject detailObj = new JSONObject();
                        for(Object key : orderDetail.keySet()){

                            // A serial-number list held as text is parsed into a real JSON array,
                            // so the server receives an array. An empty or null value is copied as
                            // it is.
                            if("SNList".equals(key) && orderDetail.get(key)!=null && StringUtil.isStringNotEmpty(orderDetail.get(key).toString())){
                                JSONArray snListArray = new JSONArray(orderDetail.get(key).toString());
                                detailObj.put(key.toString(),snListArray);
                            }else {
                                detailObj.put(key.toString(),orderDetail.get(key));
                            }

                        }
                        detailArray.put(detailObj);
                    }
                }

                // The check reads the detail just appended. With serial numbers switched on and a
                // serial-managed line, the whole-number amount must equal the number of serial
                // numbers; otherwise the amount must not exceed the waiting amount.
                if(StringUtil.StringToInt(detailArray.getJSONObject(detailArray.length() -1).getString(IOInListDataAdapter.PARAM_SNManage)) != 0 && isOpenSn){
                    String lastProductName = detailArray.getJSONObject(detailArray.length() - 1).getString("ProductName");
                    String lastIOCount = detailArray.getJSONObject(detailArray.length() - 1).getString("IOCount");
                    JSONArray lastSnList = null;
                    if(detailArray.getJSONObject(detailArray.length() - 1).has("SNList")) {
                        lastSnList = detailArray.getJSONObject(detailArray.length() - 1).optJSONArray("SNList");
                    }
                    // For example, IOCount "3" with two serial numbers stops the submit. So does a
                    // non-zero count with no list at all. A count of 0 with no list passes.
                    if((lastSnList==null&&StringUtil.StringToInt(lastIOCount)!=0)||(lastSnList!=null&&StringUtil.StringToInt(lastIOCount)!=lastSnList.length())){
                        AndroidUtil.showToastMessage(IONotInDetailActivity.this, "商品[" + lastProductName + "]入库数量与序列号数量不一致，请维护序列号！",Toast.LENGTH_LONG);
                        return;
                    }
                }else{
                    String lastProductName4Sn =detailArray.getJSONObject(detailArray.length() - 1).getString("ProductName");

                    String ioNCount = detailArray.getJSONObject(detailArray.length() - 1).getString(IOInListDataAdapter.PARAM_IONCount);

                    // For example, a waiting amount of 5 with 6 typed stops the submit, while 5
                    // passes.
                    if(StringUtil.strToDouble(plusNumber)>StringUtil.strToDouble(ioNCount)){
                        AndroidUtil.showToastMessage(IONotInDetailActivity.this, "商品[" + lastProductName4Sn + "]入库数量已大于未入库数量！", Toast.LENGTH_LONG);
                        return;
                    }
                }

            }

        }

        requestJson.put("DetailList",detailArray);

        // When LoginActivity.login_flag is false, the per-user online-mode preference is false (it
        // defaults to true), and the server is reachable, the lines are first checked with the
        // server. The CheckIOState reply then decides whether to open the entry screen.
        if(!LoginActivity.login_flag) {
            if(!BusiUtil.getSharedPreferencesValue(baseContext, UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true)) {
                if (JoyinWiseApplication.isServer_can_connection()) {
                    checkIOState(detailArray);
                    isSubmit = false;
                }
            }
        }
        // When the server check was sent, isSubmit is false and the submit waits for the
        // CheckIOState reply.
        if(isSubmit)
            openIOInAdd(requestJson.toString());
    }

    /**
     * Sends only the line id and amount for each detail. On success, handle's CheckIOState branch
     * reuses requestJson. A null array sends nothing, and an unreachable server skips the request.
     */
    private void checkIOState(JSONArray detailArray) {
        if(JoyinWiseApplication.isServer_can_connection()) {
            try {
                JSONObject obj = null;
                JSONArray newArray = new JSONArray();
                if(detailArray != null){
                    int size = detailArray.length();
                    for(int i=0; i< size; i++){
                        JSONObject detailObj = detailArray.getJSONObject(i);
                        obj = new JSONObject();
                        obj.put("IODetailId",BusiUtil.getValue(detailObj,"Id"));
                        obj.put("IOCount",BusiUtil.getValue(detailObj,"IOCount"));
                        newArray.put(obj);
                    }
                    // The 0 argument is passed through to IOBusiness as it stands.
                    ioBusiness.checkIOState(ioId,0,newArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The submitting flag lets only the first call start the screen until onRestart clears it. The
     * reply under code 12 can close this page, or offer continued scanning.
     */
    private void openIOInAdd(String detailJson){
        if(!submitting){
            submitting = true;
            Intent ioInIntent = new Intent();
            ioInIntent.setAction(WiseActions.IOInAdd_Action);
            ioInIntent.putExtra("isFromBillAdd",fromBillAdd);
            ioInIntent.putExtra("IOObj",detailJson);
            startActivityForResult(ioInIntent, 12);
        }
    }

    //填充页卡1
    private void fillOneTab() {
        // The container is emptied first, so a reload replaces the rows instead of adding to them.
        LinearLayout listView1 = (LinearLayout) tabList.get(0).findViewById(R.id.listView);
        listView1.removeAllViews();
        final IONotInDetailActivity activity = this;
        for (int i=0,count=productListData.size();i<count;i++){
            View view = getLayoutInflater().inflate(
                    R.layout.io_detail_merchandise_list_item_one, null);
            final Map productObj = productListData.get(i);
            if(i == 0){
                view.findViewById(R.id.top_line).setVisibility(View.VISIBLE);
            }
            ImageView productImage = (ImageView) view
                    .findViewById(R.id.product_image);
            String ProductImg = BusiUtil.getValueFromMap(productObj,"ProductImg");
            imageLoader.loadDrawableByPicasso(productImage,
                    ProductImg, R.drawable.no_photo);

            productImage.setOnClickListener(v-> activity.onOneImageClick(ProductImg,v));
            if(productObj.containsKey(IOInListDataAdapter.PARAM_SNManage)) {
                String snManage = "" + productObj.get(IOInListDataAdapter.PARAM_SNManage);
                if(StringUtil.StringToInt(snManage)!=0){
                    view.findViewById(R.id.sn_icon).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
                }
            }else {
                view.findViewById(R.id.sn_icon).setVisibility(View.GONE);
            }
            TextView productName = (TextView) view.findViewById(R.id.product_name);
            // Unlike the other pages, form and properties are read without checking for the key,
            // so every line is expected to carry both.
            String productForm = productObj.get(IOInListDataAdapter.PARAM_ProductForm).toString();
            String propertyList = BusiUtil.formatPropertyList(productObj.get(IOInListDataAdapter.PARAM_PropertyList).toString());
            if(BusiUtil.getProductType() == 2){
                propertyList = "";
            }
            productName.setText(String.valueOf(productObj
                    .get("ProductName"))+(StringUtil.isStringEmpty(productForm)?"":"/"+productForm)+(StringUtil.isStringEmpty(propertyList)?"":"/"+propertyList));
            TextView stateView = (TextView) view.findViewById(R.id.state);
            ((TextView) view.findViewById(R.id.state_label)).setText("入库状态：");
            String isDecimal = productObj.get("IsDecimal").toString();
            String IoYCount = StringUtil.getCountByUnit(productObj.get(IOInListDataAdapter.PARAM_IOYCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
            String IoNCount = StringUtil.getCountByUnit(productObj.get(IOInListDataAdapter.PARAM_IONCount).toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());
            String IoLocalCount = StringUtil.getCountByUnit(productObj.get("IOCount").toString(),isDecimal,UserLoginInfo.getInstances().getCountDecimalDigits());


            //入库数量
            ((TextView) view
                    .findViewById(R.id.IoCount)).setText(IoLocalCount+StringUtil.replaceNullStr((String)productObj
                    .get("UnitName")));

            // The status row shows only when some amount is already in: "全部入库" when nothing is
            // still waiting, "部分入库" otherwise. For example, 3 in and 0 waiting shows the first; 3
            // in and 2 waiting shows the second; 0 in hides the row.
            if(0.0 != StringUtil.strToDouble(IoYCount)){
                view.findViewById(R.id.state_ll).setVisibility(View.VISIBLE);
                stateView.setVisibility(View.VISIBLE);
                if(StringUtil.strToDouble(IoNCount)==0.0){
                    stateView.setText("全部入库");
                }else{
                    stateView.setText("部分入库");
                }
            }else {
                view.findViewById(R.id.state_ll).setVisibility(View.GONE);
                stateView.setVisibility(View.GONE);
            }

            // The in-count row is shown only when it is non-zero. It stays hidden otherwise.
            if(0.0 != StringUtil.strToDouble(IoYCount)){
                view.findViewById(R.id.ll_IOYCount).setVisibility(View.VISIBLE);
                //已入库数量
                ((TextView) view
                        .findViewById(R.id.IoYCount)).setText(IoYCount+StringUtil.replaceNullStr((String)productObj
                        .get("UnitName")));
            }

            // The remark row shows only when the line has a non-empty IORemark. A missing key
            // leaves the row as the layout sets it.
            if(productObj.containsKey("IORemark")){
                String remark = productObj.get("IORemark").toString();
                if(StringUtil.isStringNotEmpty(remark)){
                    view.findViewById(R.id.remark_ll).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.remark)).setText(remark);
                }else{
                    view.findViewById(R.id.remark_ll).setVisibility(View.GONE);
                }

            }

            listView1.addView(view);
        }
    }

    private void onOneImageClick(String ProductImg, View view) {
        showProductImage(ProductImg);
    }

    /**
     * Closes the page without setting a result.
     */
    public void goBack(){
        finish();
    }
    /**
     * Sets the static reload flag on BaseListActivity before closing the page.
     */
    public void backReload(){
        BaseListActivity.isRunReloadOnce = true;
        finish();
    }

    /**
     * Every reply from the business classes arrives here. A successful reply is dispatched by
     * action name; a failed one shows its message in a dialog. A JSONException anywhere in the
     * chain is printed and otherwise ignored.
     */
    @Override
    public void handle(Object o, MessageType messageType) {
        try {
            if(o instanceof BusinessData){
                BusinessData busiData = (BusinessData)o;
                if(busiData.getData().getBoolean(BusinessData.RP_IsSuccess)){
                    if("IOBusiness.QueryIOINDetail".equals(busiData.getActionName())){
                        setDetailPageInfo(busiData);
                    } else  if("IOBusiness.IOINWriteBack".equals(busiData.getActionName())){
                        sendMessageToActivity(busiData.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                        // After a successful void, the current page is queried again, so the
                        // voided bill's amounts show as waiting.
                        reloadDetail();
                    } else if("IOBusiness.CheckIOState".equals(busiData.getActionName())) {
                        JSONObject data = busiData.getData().getJSONObject("Data");
                        boolean isCheckIOState = false;
                        if(data.has("IOState")){
                            isCheckIOState = data.getBoolean("IOState");
                        }
                        // Only an explicit true IOState opens the entry screen. A missing field
                        // counts as false and shows the server's message.
                        if(isCheckIOState){
                            openIOInAdd(requestJson.toString());
                        }else {
                            AndroidUtil.showToastMessage(this,busiData.getData().getString(BusinessData.RP_Message),Toast.LENGTH_LONG);
                        }
                    } else if ("ACT_Config_Sn".equals(busiData.getActionName())) {
                        JSONObject data = busiData.getData().getJSONObject("Data");

                        int sn = data.getInt("ConfigValue");
                        // ConfigValue 0 turns serial numbers off and 1 turns them on; any other
                        // value leaves isOpenSn unchanged.
                        if (sn == 0) {
                            isOpenSn = false;
                        } else if (sn == 1) {
                            isOpenSn = true;
                        }

                    }else if(SaleAndStorageBusiness.ACT_StoreReserve_GetSOBState.equals(busiData.getActionName())){
                        // Stores the account-set state in the inherited state field.
                        state = busiData.getData().getInt(BusinessData.PARAM_DATA);
                    }else if("ACT_WareHouse_UpdateWarehouseLockState".equals(busiData.getActionName())){
                        // The unlock succeeded, so the submit blocked in onSubmitClick is retried
                        // with the same ticked rows.
                        isLocked = "0";
                        submitInRequest();
                    }
                }else{
                    sendMessageToActivity(busiData.getData().getString(BusinessData.
                            RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置详情页信息
     */
    public void setDetailPageInfo(BusinessData busiData) throws JSONException {
        // Required header keys are read with getString, so a missing key throws. handle catches
        // it, and the page stays in the empty state set by resetTabContent. The optional keys are
        // read only when present.
        JSONObject data = busiData.getData().getJSONObject(BusinessData.PARAM_DATA);
        isLocked = data.getString("IsLocked");
        warehouseId = data.getString(IOInListDataAdapter.PARAM_WarehouseId);
        warehouseName = data.getString("WarehouseName");
        if(data.has("OutWarehouseName")) {
            outWarehouseName = data.getString("OutWarehouseName");
        }
        if(data.has("OutBranchName")){
            outBranchName = data.getString("OutBranchName");
        }
        branchId = data.getString(IOInListDataAdapter.PARAM_BranchId);
        branchName = data.getString("BranchName");
        busiNo = data.getString("BusiNo");
        remark = data.getString("IORemark");
        if(data.has(IOInListDataAdapter.PARAM_CRId)) {
            crId = data.getString(IOInListDataAdapter.PARAM_CRId);
        }
        if(data.has("CRName")) {
            crName = data.getString("CRName");
        }
        if(data.has("CRType")) {
            crType = data.getString("CRType");
        }
        busiType = data.getString("BusiType");
        if(data.has(IOInListDataAdapter.PARAM_IsSaleReturn)) {
            isSaleReturn = data.getBoolean(IOInListDataAdapter.PARAM_IsSaleReturn);
        }
        data.getInt("WriteBack");
        ((SearchDropDownView) findViewById(R.id.io_in_warehouse))
                .setText(BusiUtil.getNowVersionStr(data.getString("BranchName"),data.getString("WarehouseName")));
        // The outgoing warehouse row appears only when the response names one.
        if(StringUtil.isStringNotEmpty(BusiUtil.getValue(data, "OutWarehouseName"))) {
            findViewById(R.id.io_out_warehouse).setVisibility(View.VISIBLE);
            ((SearchDropDownView) findViewById(R.id.io_out_warehouse))
                    .setText(BusiUtil.getNowVersionStr(BusiUtil.getValue(data, "OutBranchName"), data.getString("OutWarehouseName")));
        }
        ((SearchDropDownView) findViewById(R.id.busiNo))
                .setText(busiNo);
        ((SearchDropDownView) findViewById(R.id.io_user))
                .setText(data.getString("IOUserName"));
        ((SearchDropDownView) findViewById(R.id.io_date))
                .setText(data.getString("BusiDate"));
        ((SearchDropDownView) findViewById(R.id.create_user))
                .setText(data.getString(IOInListDataAdapter.PARAM_CreateUserName));
        ((SearchDropDownView) findViewById(R.id.create_date))
                .setText(data.getString(IOInListDataAdapter.PARAM_CreateDate));
        ((TextView) findViewById(R.id.remark))
                .setText(StringUtil.replaceNullStr(data.getString("IORemark")));

        // The same detail array feeds whichever page listType names. Pages 1 and 3 copy it into
        // productListData; page 2 uses it as a list of in-bills.
        JSONArray detailList = data.getJSONArray("DetailList");
        if (1 == listType) {
            // An empty list leaves productListData with its old contents, and shows the no-data
            // view.
            if(detailList.length()>0) {
                productListData.clear();
                for (int m = 0; m < detailList.length(); m++) {
                    Map<String, Object> productDetailInfo = new HashMap<String, Object>();
                    for (String key : listItemKey) {
                        if (detailList.getJSONObject(m).has(key)) {
                            Object value = detailList.getJSONObject(m).get(key);
                            // JSON null prints as "null", so both real nulls and the text "null"
                            // are stored as "". That keeps later toString calls from failing on
                            // those keys.
                            if (value == null || "null".equals(value.toString())) {
                                productDetailInfo.put(key, "");
                            } else {
                                productDetailInfo.put(key, value);
                            }
                        }
                    }
                    productListData.add(productDetailInfo);
                }
                fillOneTab();
                tabList.get(0).findViewById(R.id.sv_one)
                        .setVisibility(View.VISIBLE);
                tabList.get(0).findViewById(R.id.llNoDataRoot)
                        .setVisibility(View.GONE);
            }else {
                tabList.get(0).findViewById(R.id.llNoDataRoot)
                        .setVisibility(View.VISIBLE);
                tabList.get(0).findViewById(R.id.sv_one)
                        .setVisibility(View.GONE);
                findViewById(R.id.llBtn)
                        .setVisibility(View.GONE);
            }
        } else if (2 == listType) {
            if(detailList.length()>0) {
                tabList.get(1).findViewById(R.id.llNoDataRoot)
                        .setVisibility(View.GONE);
                tabList.get(1).findViewById(R.id.sv_two)
                        .setVisibility(View.VISIBLE);
                ((LinearLayout) tabList.get(1).findViewById(R.id.two)).removeAllViews();
                fillTwoTab(detailList);
            }else {
                tabList.get(1).findViewById(R.id.llNoDataRoot)
                        .setVisibility(View.VISIBLE);
                tabList.get(1).findViewById(R.id.sv_two)
                        .setVisibility(View.GONE);
            }
        } else if (3 == listType) {
            if(detailList.length()>0) {
                productListData.clear();
                for (int m = 0; m < detailList.length(); m++) {
                    Map<String, Object> productDetailInfo = new HashMap<String, Object>();
                    for (String key : listItemKey) {
                        if (detailList.getJSONObject(m).has(key)) {
                            Object value = detailList.getJSONObject(m).get(key);
                            if(value==null||"null".equals(value.toString())){
                                productDetailInfo.put(key, "");
                            }else {
                                productDetailInfo.put(key, value);
                            }
                        }
                    }
                    productListData.add(productDetailInfo);
                }
                tabList.get(2).findViewById(R.id.llNoDataRoot)
                        .setVisibility(View.GONE);
                tabList.get(2).findViewById(R.id.sv_three)
                        .setVisibility(View.VISIBLE);
                ((LinearLayout) tabList.get(2).findViewById(R.id.three)).removeAllViews();
                // The rows are rebuilt unticked, so the count goes back to 0 before fillThreeTab.
                selectedCount = 0;
                fillThreeTab();

                // The bottom bar with the select-all and submit buttons shows only when there are
                // waiting lines.
                tabList.get(2).findViewById(R.id.bottom_menu).setVisibility(View.VISIBLE);
            }else {
                tabList.get(2).findViewById(R.id.llNoDataRoot)
                        .setVisibility(View.VISIBLE);
                tabList.get(2).findViewById(R.id.sv_three)
                        .setVisibility(View.GONE);
                tabList.get(2).findViewById(R.id.bottom_menu).setVisibility(View.GONE);
            }
        }
        // Resets the label after every reply, since no row is ticked after a rebuild.
        if(selectAllButton != null)
            selectAllButton.setText("全选");
    }

    /**
     * Static and rebuilt by fillThreeTab. It is indexed in step with productListData by the submit
     * and the serial-number replies.
     */
    public static List<View> ProductViewList = null;

    /**
     * Called once from initView; calling it again would only add duplicate keys. A new field
     * needed on the pages or in the submit must be added here, or it is dropped.
     */
    public void initListItemKey() {
        listItemKey.add(IOInListDataAdapter.PARAM_ProductForm);
        listItemKey.add(IOInListDataAdapter.PARAM_IOYCount);
        listItemKey.add(IOInListDataAdapter.PARAM_IONCount);
        listItemKey.add("IsDecimal");
        listItemKey.add("IOCount");
        listItemKey.add("UnitName");
        listItemKey.add(IOInListDataAdapter.PARAM_UnitId);
        listItemKey.add(IOInListDataAdapter.PARAM_Id);
        listItemKey.add("ProductName");
        listItemKey.add(IOInListDataAdapter.PARAM_ProductImg);
        listItemKey.add(IOInListDataAdapter.PARAM_SNList);
        listItemKey.add(IOInListDataAdapter.PARAM_ProductId);
        listItemKey.add(IOInListDataAdapter.PARAM_BusiDetailId);
        listItemKey.add("IORemark");
        listItemKey.add(IOInListDataAdapter.PARAM_RelateHasDetailIOId);
        listItemKey.add(IOInListDataAdapter.PARAM_SNManage);
        listItemKey.add(IOInListDataAdapter.PARAM_PropertyList);
        listItemKey.add(IOInListDataAdapter.PARAM_CurStoreCount);
        listItemKey.add("PTId");
        listItemKey.add("PackageDetail");
    }

    /**
     * Back first closes the side menu if it is open. With a bill id present, the page sets result
     * 121 and finishes; the key then still goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                slidingMenu.toggle();
            }
            // Matches the title-bar back button, so callers get 121 either way.
            if (StringUtil.isStringNotEmpty(ioId)) {
                setResult(121);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Request codes: 12 is the entry screen (or the continued scanner), 1 picks a warehouse, 21
     * edits the scanned product's serial numbers, 111 is the serial scanner, and 222 chooses or
     * adds serial numbers. Except for the first branch, a null intent is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When this page was opened from adding a bill and the entry screen returns 12, the same
        // result is passed back and this page closes.
        if (requestCode == 12 && resultCode == 12 && fromBillAdd) {
            setResult(12);
            finish();
        } else if (data != null) {
            // Result 20 carries the scanned product. The continue-scan dialog is created once and
            // reused, and its buttons are wired again each time.
            if (requestCode == 12 && resultCode == 20) {
                String proObj = data.getStringExtra("ProInfo");
                // 显示继续扫描提示
                if (continueScanDialog == null) {
                    // The dialog is created on the first scan result and kept for later ones.
                    continueScanDialog = BusiContinueScanProductDialog.createDialog(IONotInDetailActivity.this, "IONotInDetailActivity");

                }
                if (StringUtil.isStringNotEmpty(proObj)) {
                    try {
                        scanProductJson = new JSONObject(proObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final IONotInDetailActivity activity = this;
                ((Button) continueScanDialog.findViewById(R.id.btn_continue_scan)).setOnClickListener(view-> activity.onContinueScanClick(view));

                ((Button) continueScanDialog.findViewById(R.id.btn_done)).setOnClickListener(view-> activity.onDoneClick(view));

                ((Button) continueScanDialog.findViewById(R.id.sn_btn)).setOnClickListener( view-> onSnClick(view));

                continueScanDialog.show();
                // 统计SDK对弹窗显示的记录
                boolean isShowTracked = false;
                // Up to four checks let VdsAgent record the dialog show. Each later check runs
                // only if no earlier one matched.
                if (VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog", "show", "()V",
                        "android/app/Dialog")) {
                    VdsAgent.showDialog((Dialog) continueScanDialog);
                    isShowTracked = true;
                }
                if (!isShowTracked && VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog",
                        "show", "()V", "android/widget/Toast")) {
                    VdsAgent.showToast((Toast) (Object) continueScanDialog);
                    isShowTracked = true;
                }
                if (!isShowTracked && VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog",
                        "show", "()V", "android/app/TimePickerDialog")) {
                    VdsAgent.showDialog((TimePickerDialog) (Object) continueScanDialog);
                    isShowTracked = true;
                }
                if (!isShowTracked && VdsAgent.isRightClass("com/obbedor/app/core/views/BusiContinueScanProductDialog",
                        "show", "()V", "android/widget/PopupMenu")) {
                    VdsAgent.showPopupMenu((PopupMenu) (Object) continueScanDialog);
                }
            } else if (1 == requestCode) {
                // Takes the chosen warehouse, branch name and branch id, so later requests use
                // them.
                warehouseId = data.getStringExtra("Id");
                branchName = data.getStringExtra("BranchName");
                if(!branchId.equals(data.getStringExtra("BranchId"))) {
                    branchId = data.getStringExtra("BranchId");
                }
            }else if(10 == requestCode){
            } else if (21 == requestCode && resultCode == 1) {
                // A non-empty serial list replaces the scanned product's SNList and updates the
                // dialog's count. An empty list changes nothing.
                if (data != null && data.hasExtra("SNList")) {
                    String snListStr = data.getStringExtra("SNList");
                    JSONArray snListArray = null;
                    if (StringUtil.isStringNotEmpty(snListStr)) {
                        try {
                            snListArray = new JSONArray(snListStr);
                            scanProductJson.put("SNList", snListArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (snListArray != null && snListArray.length() != 0) {
                        continueScanDialog.setCount(snListArray.length() + "");
                    }
                }
            } else if (111 == requestCode && resultCode == 1) {
                // The scanner returns the row index and a whole-number count. The count becomes
                // the row's amount text, which runs the row's text watcher.
                int position = data.getIntExtra("position", 0);
                int intNum = data.getIntExtra("ioCount", 0);
                View view = ProductViewList.get(position);
                ((EditText) view.findViewById(R.id.amount)).setText(String.format(Locale.CHINA, "%d", intNum));
            } else if (222 == requestCode && resultCode == 1) {
                // The returned list replaces the line's SNList, and its length becomes both the
                // stored IOCount and the row's amount. For example, three numbers set IOCount to
                // "3".
                int position = data.getIntExtra("position", 0);
                try {
                    JSONArray snList = new JSONArray(data.getStringExtra("snList"));
                    int intNum = snList.length();
                    productListData.get(position).put("SNList", snList);
                    productListData.get(position).put("IOCount", "" + intNum);
                    View view = ProductViewList.get(position);
                    ((EditText) view.findViewById(R.id.amount)).setText(String.format(Locale.CHINA, "%d", intNum));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Restarts scanning with the current warehouse under request code 12, so each scan comes back
     * through the continue-scan branch again.
     */
    private void onContinueScanClick(View view) {
        continueScanDialog.dismiss();
        // 重设继续扫描时的warehouseId
        Intent intent = new Intent(WiseActions.Scan_Action);
        intent.putExtra("IsBusiContinuousScan",
                true);
        intent.putExtra("WarehouseId", warehouseId);
        startActivityForResult(intent, 12);
    }

    private void onDoneClick(View view) {
        continueScanDialog.dismiss();
    }

    /**
     * The shake listener is registered only while the page is active, and only when the inherited
     * sensorManager exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 开启监听
        if (sensorManager != null) {// 注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregisters what onResume registered, so shakes are not handled while the page is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 解除监听器
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * Opens the help page for this module.
     */
    public void shakeAction() {
        Intent it = new Intent();
        it.setClass(baseContext, HelpPageActivity.class);
        it.putExtra("ModuleId", HelpCenterModuleIdConstant.In_Not_Detail);
        startActivity(it);
    }

    private static void onSnClick(View view) {
    }
}
