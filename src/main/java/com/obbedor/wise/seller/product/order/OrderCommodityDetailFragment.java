/*
 * Shows a read-only detail page for one commodity and launches the screens that view or edit its
 * parts. onCreateView asks the host OrderCommodityInfoActivity to query the commodity, then binds
 * the widgets. setData later fills every section from commodityInfo, which setProductInfo stores.
 * Several fields (rootView, commodityInfo, summaryText, price, initStock, stockWarn,
 * multiUnitBarcode, singleUnitBarcodeLayout, singleUnitBarcodeValue, snSwitch, sn) come from
 * OrderCommodityBaseFragment. Shelving goes through the host's shelfCommodity call, and
 * handleShelfProduct then flips the local shelf flag and redraws that state. Promotion opens a
 * ContentPad panel window that onDestroyView removes.
 */
package com.obbedor.wise.seller.product.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.adapter.HelpViewPagerAdapter;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.marketing.share.OrderShareProduct9ImagesToWeCommentActivity;
import com.obbedor.wise.seller.marketing.share.OrderShareProductImagesToWeCommentActivity;
import com.obbedor.wise.seller.marketing.share.OrderShareProductWithWatermarkToWeCommentActivity;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in the base fragment's view hooks and click hooks for the detail case; every refresh
 * method reads the shared commodityInfo, so it must be set before setData runs.
 */
public class OrderCommodityDetailFragment extends OrderCommodityBaseFragment {
    /**
     * One dot per image page, taken from existing children of ll_image_dot; built only when the
     * commodity has more than one image, otherwise left null.
     */
    private ImageView[] imageDots;
    /**
     * Index of the page whose dot is currently drawn as selected; onPageSelected uses it to
     * unselect the previous dot before moving on.
     */
    private int currentPageIndex;
    private TextView unitNameText; // 单位
    private TextView classNameText; // 商品分类
    private TextView commodityNameText; // 商品名称
    private TextView commodityNoText; // 商品编号
    private TextView labelText; // 商品标签
    /**
     * Replaced by a new pad on every showContextPad call; the share handlers call hidden() on
     * whichever pad is current.
     */
    private ContentPad contentPad = null;

    private TextView shelveText; // 上下架
    private TextView popularizingText; // 推广
    private TextView popularizingTipText; // 推广提示
    private RelativeLayout popularizingLayout; // 推广

    /**
     * Rebuilt by initImagePager; its size bounds the page positions onPageSelected accepts and the
     * number of dots initImageDots uses.
     */
    private ArrayList<View> pageViews = new ArrayList<View>();
    private ArrayList<ImageView> pageImageViews = new ArrayList<>();
    /**
     * Root view returned by contentPad.setup(); showPadWindow adds it to the WindowManager and
     * onDestroyView removes it if it is still attached.
     */
    private View popupView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The commodity query is issued before the widgets are bound; setData writes to those
        // widget fields, so it depends on initViews having finished.
        rootView = inflater.inflate(R.layout.fragment_order_commodity_detail, container, false);
        loadCommodityData();
        initViews(rootView);
        return rootView;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO analytics agent before any handling.
        VdsAgent.onClick(this, v);
        // The base class handles its own click targets first; this method only adds the shelve
        // text and the promotion row.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_shelve) {
            // 上/下架
            toggleShelf();
        } else if (id == R.id.rl_popularizing) {
            // 商品推广
            onPopularizingClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one onClickProductDescription uses; a result code of 99 from
        // that screen finishes the whole host activity, not just this fragment.
        if (requestCode == 1 && resultCode == 99) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        // A non-null window token means the panel is still attached; removing a view that was
        // never added or is already gone would throw.
        if (popupView != null && popupView.getWindowToken() != null) {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .removeViewImmediate(popupView);
        }
        super.onDestroyView();
    }

    /**
     * The host must be an OrderCommodityInfoActivity, or the cast throws ClassCastException.
     */
    @Override
    protected void loadCommodityData() {
        ((OrderCommodityInfoActivity) getActivity()).queryCommodityInfo();
    }

    @Override
    protected void initViews(View view) {
        // The base class binds its shared widgets first; this class then binds the name, number,
        // remark, shelf and promotion views.
        super.initViews(view);
        initBasicViews(view);
        initShelfViews(view);
    }

    /**
     * Needs both commodityInfo and a created view: initImages uses getView(), and each refresh
     * dereferences commodityInfo and the bound widgets.
     */
    public void setData() {
        // 设置图片
        initImages();
        fillBasicInfo();
        classNameText.setText(commodityInfo.getClassName());
        unitNameText.setText(buildUnitText());
        refreshPriceText();
        refreshBarcodeState();
        refreshSnManage();
        refreshShelfState();
        refreshLabel();
        refreshStockText();
        refreshStockWarnText();

        ((SelectView)rootView.findViewById(R.id.sv_relative)).setText(commodityInfo.getRelateProductCount()+"个商品");

        // A product without a description still shows the row, but with StringUtil's placeholder
        // for an empty string and the row switched to its off state.
        if (commodityInfo.getNotEmptyProductDesc() == 0){
            SelectView s = (SelectView) rootView.findViewById(R.id.sv_product_description);
            s.setText(StringUtil.replaceNullStr(""));
            s.setViewState(false);
        }
    }

    /**
     * Only stores the entity and redraws nothing; call setData afterwards to show it.
     */
    public void setProductInfo(OrderCommodityInfoEntity productInfo) {
        this.commodityInfo = productInfo;
    }

    private void initBasicViews(View view) {
        commodityNameText = (TextView) view.findViewById(R.id.tv_commodity_name);
        commodityNoText = (TextView) view.findViewById(R.id.tv_commodity_no);
        // summaryText is the base-class field; it shows the commodity remark.
        summaryText = (TextView) view.findViewById(R.id.tv_remark);
    }

    private void fillBasicInfo() {
        commodityNameText.setText(commodityInfo.getNameWithSpec());
        commodityNoText.setText(commodityInfo.getCommodityNo());
        summaryText.setText(commodityInfo.getRemark());
    }

    private void initShelfViews(View view) {
        shelveText = (TextView) view.findViewById(R.id.tv_shelve);
        popularizingText = (TextView) view.findViewById(R.id.tv_popularizing);
        popularizingTipText = (TextView) view.findViewById(R.id.tv_popularizing_tip);
        popularizingLayout = (RelativeLayout) view.findViewById(R.id.rl_popularizing);
        shelveText.setOnClickListener(this);
        popularizingLayout.setOnClickListener(this);
    }

    private void toggleShelf() {
        // Requires the add/edit permission for menu id 140101; without it a toast is shown and the
        // shelf state is left unchanged.
        boolean hasPermission = BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT");
        if (!hasPermission) {
            AndroidUtil.showToastMessage(getActivity(), "您没有该权限，请联系管理员配置权限", 1);
            return;
        }
        // The preference key is the lower-cased user id followed by IsOnlinePatternKey, with true
        // as the default, so a user with no saved setting counts as online.
        boolean showOnline = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!showOnline) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
        } else if (commodityInfo != null) {
            // A shelf value of 1 requests 0, and any other value requests 1; the host sends the
            // request, and handleShelfProduct updates the local flag afterwards.
            if (commodityInfo.getShelf() == 1) {
                // 下架
                ((OrderCommodityInfoActivity) getActivity()).shelfCommodity(0);
            } else {
                // 上架
                ((OrderCommodityInfoActivity) getActivity()).shelfCommodity(1);
            }
        }
    }

    private void onPopularizingClick() {
        // Same online check as toggleShelf; the promotion row is also disabled by
        // refreshShelfState whenever the product is stopped or off the shelf.
        boolean showOnline = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!showOnline) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
        } else if (commodityInfo != null) {
            // 商品推广
            showContextPad();
        }
    }

    public void showContextPad() {
        // Each of the four share buttons launches its own screen and then hides the pad; the
        // cancel button only hides it.
        contentPad = new ContentPad(getActivity());
        contentPad.addButton("推广主图至朋友圈", R.drawable.btn_select_photo, view -> shareMainImageToMoments(view), R.color.white);
        contentPad.addButton("推广主图（九宫格切图）至朋友圈", R.drawable.btn_select_photo, view -> shareNineGridToMoments(view), R.color.white);
        contentPad.addButton("推广多图至朋友圈", R.drawable.btn_select_photo, view -> shareMultiImagesToMoments(view), R.color.white);
        contentPad.addButton("推广链接", R.drawable.btn_select_photo, view -> sharePopularizeLink(view), R.color.white);
        contentPad.addButton("取消", R.drawable.btn_cancel, view -> cancelPad(view), R.color.text_color_two);

        // setup() builds the pad's view; it is kept so showPadWindow can add it and onDestroyView
        // can remove it.
        popupView = contentPad.setup();
        // Adding a window must happen on the UI thread; when this already runs there,
        // Activity.runOnUiThread runs the task at once, so the window exists before the next line.
        getActivity().runOnUiThread(() -> showPadWindow());
        contentPad.setOutsideTouchEnable(true);
    }

    private void shareMainImageToMoments(View view) {
        // The watermark and nine-grid shares take the same arguments (product URL, name,
        // specification pair, main image URL); only the target screen differs.
        OrderShareProductWithWatermarkToWeCommentActivity.launchActivity(getActivity(), commodityInfo.getProductUrl(), commodityInfo.getCommodityName(),
                commodityInfo.getSpecificationInfo().getProductSpecification(), commodityInfo.getSpecificationInfo().getSpecifications(), commodityInfo.getMainImageUrl());
        contentPad.hidden();
    }

    private void shareNineGridToMoments(View view) {
        OrderShareProduct9ImagesToWeCommentActivity.launchActivity(getActivity(), commodityInfo.getProductUrl(), commodityInfo.getCommodityName(),
                commodityInfo.getSpecificationInfo().getProductSpecification(), commodityInfo.getSpecificationInfo().getSpecifications(), commodityInfo.getMainImageUrl());
        contentPad.hidden();
    }

    private void shareMultiImagesToMoments(View v) {
        // Unlike the other two shares, this one passes the whole images JSON array first and the
        // product URL last.
        OrderShareProductImagesToWeCommentActivity.launchActivity(getActivity(), commodityInfo.getImagesJSONArray(), commodityInfo.getCommodityName(),
                commodityInfo.getSpecificationInfo().getProductSpecification(), commodityInfo.getSpecificationInfo().getSpecifications(), commodityInfo.getProductUrl());
        contentPad.hidden();
    }

    private void sharePopularizeLink(View v) {
        // Opens the invite dialog screen explicitly with the product name, main image URL and
        // share URL as extras.
        Intent intent = new Intent();
        intent.putExtra("ProductName", commodityInfo.getCommodityName());
        intent.putExtra("ImageUrl", commodityInfo.getMainImageUrl());
        intent.putExtra("ShareUrl", commodityInfo.getProductUrl());
        intent.setClass(getActivity(), InviteCustomOpenInternetShopDialog.class);
        startActivity(intent);
        contentPad.hidden();
    }

    private void cancelPad(View v) {
        contentPad.hidden();
    }

    // 将推广菜单作为面板窗口显示在底部
    private void showPadWindow() {
        // Adds the promotion menu as a full-screen panel window at the bottom. FLAG_NOT_FOCUSABLE
        // keeps input focus, and so key events, with the activity underneath. The panel background
        // alpha is 140 of 255, about 55% opaque. Every menu action ends with contentPad.hidden(),
        // which only hides the window; onDestroyView removes it.
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);

        // Both dimensions are MATCH_PARENT, so the window covers the whole screen; setting the
        // width again repeats the constructor value.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        popupView.findViewById(R.id.contentpdpanel).getBackground().setAlpha(140);
        wm.addView(popupView, params);
    }

    /**
     * Shows the response message, then flips the local shelf flag by reading only that message,
     * not a state in the response; e.g. shelf 1 becomes 0, after which the button reads 上架 and
     * promotion is disabled. A missing message key throws JSONException before anything changes.
     */
    public void handleShelfProduct(JSONObject jsonObject) throws JSONException {
        AndroidUtil.showToastMessage(getActivity(), jsonObject.getString(BusinessData.RP_Message), 1);
        // 同步商品的上下架状态
        if (commodityInfo.getShelf() == 1) {
            commodityInfo.setShelf(0);
        } else {
            commodityInfo.setShelf(1);
        }
        refreshShelfState();
    }

    private void refreshShelfState() {
        // A product state of 0 uses the stopped badge below: shelving and promotion are both
        // disabled and greyed, and the shelve text keeps whatever it last showed.
        if (commodityInfo.getProductState() == 0) {
            popularizingText.setTextColor(getResources().getColor(R.color.btn_line_color));
            popularizingLayout.setEnabled(false);
            shelveText.setEnabled(false);
            shelveText.setTextColor(getResources().getColor(R.color.btn_line_color));
        } else {
            // On the shelf the button offers 下架 and promotion is enabled with its tip hidden; off
            // the shelf it offers 上架, promotion is greyed and disabled, and the tip is shown.
            if (commodityInfo.getShelf() == 1) {
                shelveText.setText("下架");
                popularizingText.setTextColor(getResources().getColor(R.color.detail_label));
                popularizingTipText.setVisibility(View.GONE);
                popularizingLayout.setEnabled(true);
            } else {
                shelveText.setText("上架");
                popularizingText.setTextColor(getResources().getColor(R.color.btn_line_color));
                popularizingTipText.setVisibility(View.VISIBLE);
                popularizingLayout.setEnabled(false);
            }
            shelveText.setEnabled(true);
            shelveText.setTextColor(getResources().getColor(R.color.detail_label));
        }

        // Badge: stopped image for product state 0, not_shelf image for shelf 0, hidden for shelf
        // 1; any other shelf value leaves the badge as it was.
        if (commodityInfo.getProductState() == 0) {
            rootView.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.stopped);
        } else {
            if (commodityInfo.getShelf() == 0) {
                rootView.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
                ((ImageView) rootView.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.not_shelf);
            } else if (commodityInfo.getShelf() == 1) {
                rootView.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.GONE);
            }
        }
    }

    private void initImagePager() {
        // getView() is non-null only after onCreateView has returned, so this runs only through
        // setData on a created view.
        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.vp_images);

        // 获取图片加载实例
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // isHidePicture is passed through to the loader, which decides whether real pictures are
        // fetched.
        AsyncImageLoader ImageLoader = new AsyncImageLoader(getActivity(), BaseActivity.isHidePicture);
        // Clearing both lists and the index lets setData run again without adding pages to those
        // already built.
        pageViews.clear();
        pageImageViews.clear();
        currentPageIndex = 0;

        // With no images, one placeholder page is built with an empty URL, so the loader shows the
        // no_photo drawable.
        if (commodityInfo.getImages().size() == 0) {
            View view = inflater.inflate(R.layout.layout_commodity_image, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_commodity_image);
            pageViews.add(view);
            pageImageViews.add(imageView);
            ImageLoader.loadDrawableByPicasso(imageView, "", R.drawable.no_photo);
        } else {
            for (OrderProductImageEntity i : commodityInfo.getImages()) {
                View view = inflater.inflate(R.layout.layout_commodity_image, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_commodity_image);
                pageViews.add(view);
                pageImageViews.add(imageView);
                // 加载图片
                ImageLoader.loadDrawableByPicasso(imageView, i.getImageUrl(), R.drawable.no_photo);
            }
        }
        // HelpViewPagerAdapter serves the pages from pageViews.
        viewPager.setAdapter(new HelpViewPagerAdapter(pageViews, getActivity()));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Out-of-range positions and a repeat of the current page are ignored. With a
                // single page the only position is 0, which equals currentPageIndex, so the null
                // imageDots is never touched.
                if ((position < 0 || position > pageViews.size() - 1) || currentPageIndex == position) {
                    return;
                }

                // Example: moving from page 0 to page 2 marks dot 2 selected, dot 0 unselected,
                // and stores 2 as the current index.
                imageDots[position].setImageResource(R.drawable.order_commodity_images_selected);
                imageDots[currentPageIndex].setImageResource(R.drawable.order_commodity_images_unselected);

                currentPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initImageDots() {
        LinearLayout imageDotLayout = (LinearLayout) getView().findViewById(R.id.ll_image_dot);
        // Reuses the existing children of the dot layout rather than creating views, so the layout
        // must have at least as many children as there are pages; with 3 images, children 0 to 2
        // are shown and later ones are left as they are.
        imageDots = new ImageView[pageViews.size()];
        for (int i = 0; i < pageViews.size(); i++) {
            imageDots[i] = (ImageView) imageDotLayout.getChildAt(i);
            imageDots[i].setVisibility(View.VISIBLE);
            imageDots[i].setImageResource(R.drawable.order_commodity_images_unselected);
        }

        // The pager starts on page 0, so its dot starts selected.
        currentPageIndex = 0;
        imageDots[currentPageIndex].setImageResource(R.drawable.order_commodity_images_selected);
    }

    private void initImages() {
        // A null image list skips the pager entirely; an empty list still gets the placeholder
        // page; dots appear only for two or more images.
        if (commodityInfo.getImages() != null) {
            initImagePager();
            if (commodityInfo.getImages().size() > 1) {
                initImageDots();
            }
        }
    }

    @Override
    protected void initTopViews(View view) {
        // Binds the unit text that setData fills through buildUnitText.
        unitNameText = (TextView) view.findViewById(R.id.tv_unit_name);
    }

    private String buildUnitText() {
        // Vice units are nested: unit 2 is read only if unit 1 is present, and unit 3 only if unit
        // 2 is. Example: main 瓶, unit 1 箱 with ratio 24 and unit 2 件 with ratio 48 give
        // 瓶，箱(24瓶)，件(48瓶) when the ratios format to those numbers.
        String mainUnitName = commodityInfo.getMainUnit().getUnitName();
        StringBuffer unitBuffer = new StringBuffer();
        unitBuffer.append(mainUnitName);
        if (commodityInfo.isMultiUnit()) {
            UnitEntity viceUnit1 = commodityInfo.getViceUnit1();
            if (!viceUnit1.isEmpty()) {
                unitBuffer.append("，");
                unitBuffer.append(viceUnit1.getUnitName());
                // The ratio is formatted to the user's count decimal places and followed by the
                // main unit name.
                unitBuffer.append(String.format(Locale.CHINA, "(%s%s)", StringUtil.formatCount(viceUnit1.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()), mainUnitName));
                UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
                if (!viceUnit2.isEmpty()) {
                    unitBuffer.append("，");
                    unitBuffer.append(viceUnit2.getUnitName());
                    unitBuffer.append(String.format(Locale.CHINA, "(%s%s)", StringUtil.formatCount(viceUnit2.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()), mainUnitName));

                    UnitEntity viceUnit3 = commodityInfo.getViceUnit3();
                    if (!viceUnit3.isEmpty()) {
                        unitBuffer.append("，");
                        unitBuffer.append(viceUnit3.getUnitName());
                        unitBuffer.append(String.format(Locale.CHINA, "(%s%s)", StringUtil.formatCount(viceUnit3.getUnitRatio(), UserLoginInfo.getInstances().getCountDecimalDigits()), mainUnitName));
                    }
                }
            }
        }
        return unitBuffer.toString();
    }

    @Override
    protected void onClickBarcode() {
        // Unlike buildUnitText, each vice unit name is added on its own whenever that unit is
        // present; the unit JSON array goes along only for multi-unit products, and ProductId only
        // when it is not empty.
        UnitEntity mainUnit = commodityInfo.getMainUnit();
        UnitEntity viceUnit1 = commodityInfo.getViceUnit1();
        UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
        UnitEntity viceUnit3 = commodityInfo.getViceUnit3();
        Intent intent = new Intent();
        intent.setAction(WiseActions.BarCodeSave_Action);
        intent.putExtra("tiaoCode", mainUnit.getBarcode());
        intent.putExtra("MainUnitName", mainUnit.getUnitName());
        if (!viceUnit1.isEmpty()) {
            intent.putExtra("ViceUnitName1", viceUnit1.getUnitName());
        }
        if (!viceUnit2.isEmpty()) {
            intent.putExtra("ViceUnitName2", viceUnit2.getUnitName());
        }
        if (!viceUnit3.isEmpty()) {
            intent.putExtra("ViceUnitName3", viceUnit3.getUnitName());
        }
        if (commodityInfo.isMultiUnit()) {
            intent.putExtra("UnitJSONArray", commodityInfo.getUnitsJSONArray().toString());
        }

        intent.putExtra("ShowDetail", true);
        if (StringUtil.isStringNotEmpty(commodityInfo.getCommodityId())) {
            intent.putExtra("ProductId", commodityInfo.getCommodityId());
        }
        startActivity(intent);
    }

    private void refreshBarcodeState() {
        // A multi-unit product shows the joined barcodes of all units; a single-unit product shows
        // the main barcode, or StringUtil's placeholder when that barcode is empty.
        if (commodityInfo.isMultiUnit()) {
            refreshBarcodeText();
            multiUnitBarcode.setVisibility(View.VISIBLE);
            singleUnitBarcodeLayout.setVisibility(View.GONE);
        } else {
            singleUnitBarcodeValue.setText(commodityInfo.getMainUnit().getBarcode());
            if (StringUtil.isStringEmpty(commodityInfo.getMainUnit().getBarcode())) {
                singleUnitBarcodeValue.setText(StringUtil.replaceNullStr(""));
            }
            multiUnitBarcode.setVisibility(View.GONE);
            singleUnitBarcodeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPriceText() {
        // When no unit has any nonzero price, the row shows the placeholder and is switched off.
        // Otherwise the range is taken from the first unit only.
        if (!hasUnitPrice()) {
            price.setText(StringUtil.replaceNullStr(""));
            price.setViewState(false);
            return;
        }
        JSONArray unitsArray = commodityInfo.getUnitsJSONArray();
        if (unitsArray != null && unitsArray.length() > 0) {
            try {
                // getString throws if any of the three base keys is missing; the catch below then
                // leaves the price text as it was.
                JSONObject priceObj = unitsArray.getJSONObject(0);
                List<String> priceList = new LinkedList<>();
                priceList.add(priceObj.getString("SalePrice"));
                priceList.add(priceObj.getString("PFPrice"));
                priceList.add(priceObj.getString("LowerPrice"));
                if (UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                    String wholesalePriceOne = StringUtil.getValueFromJSON(priceObj, "ClientPFPrice1");
                    String wholesalePriceTwo = StringUtil.getValueFromJSON(priceObj, "ClientPFPrice2");
                    String wholesalePriceThree = StringUtil.getValueFromJSON(priceObj, "ClientPFPrice3");
                    priceList.add(wholesalePriceOne);
                    priceList.add(wholesalePriceTwo);
                    priceList.add(wholesalePriceThree);
                }

                // Example: sale 10, wholesale 8, lower 6 give min 6 and max 10, shown as 6~10/
                // plus the first unit's name with money decimal places applied; equal values show
                // a single price. If min and max are both 0 the text becomes empty.
                double minPrice = StringUtil.getMinData(priceList);
                double maxPrice = StringUtil.getMaxData(priceList);
                String priceText = "";
                if (minPrice != 0 || maxPrice != 0) {
                    boolean hasPricePerm = BusiUtil.checkIsHasPricePerm();
                    if (!hasPricePerm) {
                        // Users without price permission see only that a price was entered, never
                        // the amount.
                        priceText = "已填写";
                    } else {
                        String unitName = priceObj.getString("UnitName");
                        if (minPrice == maxPrice) {
                            priceText = StringUtil.parseMoneyEdit(minPrice + "", BaseActivity.MoneyDecimalDigits) + "/" + unitName;
                        } else {
                            priceText = StringUtil.parseMoneyEdit(minPrice + "", BaseActivity.MoneyDecimalDigits) + "~" + StringUtil.parseMoneyEdit(maxPrice + "", BaseActivity.MoneyDecimalDigits) + "/" + unitName;
                        }
                    }
                }
                price.setText(priceText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean hasUnitPrice() {
        // Returns true at the first unit with any nonzero price among sale, wholesale, lower and
        // buy. The three client-rank prices are checked only for product type 0 with rank pricing
        // on; otherwise empty strings are added in their place. A unit that fails to parse is
        // skipped, and a null array gives false.
        JSONArray unitsArray = commodityInfo.getUnitsJSONArray();
        if (unitsArray != null) {
            int unitsLen = unitsArray.length();
            for (int i = 0; i < unitsLen; i++) {
                try {
                    JSONObject priceObj = unitsArray.getJSONObject(i);
                    List<String> priceList = new LinkedList<>();
                    priceList.add(StringUtil.getValueFromJSON(priceObj, "SalePrice"));
                    priceList.add(StringUtil.getValueFromJSON(priceObj, "PFPrice"));
                    priceList.add(StringUtil.getValueFromJSON(priceObj, "LowerPrice"));
                    priceList.add(StringUtil.getValueFromJSON(priceObj, "BuyPrice"));

                    String clientPFPrice1 = "";
                    String clientPFPrice2 = "";
                    String clientPFPrice3 = "";

                    if ((BusiUtil.getProductType() == 0) && UserLoginInfo.getInstances().isOpenClientRankPrice()) {
                        clientPFPrice1 = StringUtil.getValueFromJSON(priceObj, "ClientPFPrice1");
                        clientPFPrice2 = StringUtil.getValueFromJSON(priceObj, "ClientPFPrice2");
                        clientPFPrice3 = StringUtil.getValueFromJSON(priceObj, "ClientPFPrice3");
                    }
                    priceList.add(clientPFPrice1);
                    priceList.add(clientPFPrice2);
                    priceList.add(clientPFPrice3);
                    if (!StringUtil.checkIsAllDataZero(priceList)) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        return false;
    }

    private void refreshStockText() {
        // Sums InitStock over rows whose IsStop is "0". Example: two active rows with 5 and 3 give
        // 8, formatted to the count decimal places. hasStock becomes true when any active row has
        // a nonzero stock, price or amount.
        JSONArray initAndStockArray = commodityInfo.getInitAndStockArrayForDetail();
        double initStockAmout = 0.0;
        boolean hasStock = false;
        if (initAndStockArray != null && initAndStockArray.length() != 0) {
            int listLen = initAndStockArray.length();
            for (int i = 0; i < listLen; i++) {
                try {
                    JSONObject initObj = initAndStockArray.getJSONObject(i);
                    if ("0".equals(StringUtil.getValueFromJSON(initObj, "IsStop"))) {
                        double initStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(initObj, "InitStock"));
                        initStockAmout = DoubleUtil.add(initStockAmout, initStock);
                        double initPrice = StringUtil.strToDouble(StringUtil.getValueFromJSON(initObj, "InitPrice"));
                        double initAmt = StringUtil.strToDouble(StringUtil.getValueFromJSON(initObj, "InitAmt"));
                        if (initStock != 0 || initPrice != 0 || initAmt != 0) {
                            hasStock = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        String stockText = "";
        // A zero total with a priced row leaves the text empty but the row enabled; a zero total
        // with no such row shows the placeholder and disables the row.
        if (initStockAmout != 0) {
            stockText = StringUtil.formatCount(initStockAmout + "", UserLoginInfo.getInstances().getCountDecimalDigits());
        } else {
            if (!hasStock) {
                stockText = StringUtil.replaceNullStr("");
                initStock.setViewState(false);
                initStock.setClickable(false);
            }
            initStock.setText(stockText);
        }
        initStock.setText(stockText);
    }

    private void refreshStockWarnText() {
        // showUIType decides the display: 0 shows the placeholder and disables the row, 1 shows a
        // single lower~upper range, and 2 leaves the text empty with the row enabled.
        String warnValueString = "";
        JSONArray stockWarnRangeArr = commodityInfo.getStockWarnArray();
        int showUIType = 0; // 0：无数据 1：统一预警值 2：单位预警值
        if (stockWarnRangeArr != null && stockWarnRangeArr.length() > 0) {
            // A uniform warning range across all rows is shown from the first row; e.g. lower 10
            // and upper 100 become 10~100 after count formatting.
            if (isStockWarnUniform()) {
                try {
                    JSONObject stockWarnObj = stockWarnRangeArr.getJSONObject(0);
                    double lowerStock = 0, highStock = 0;
                    String lowerStockStr = "", highStockStr = "";
                    if (StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(stockWarnObj, "LowerStock"))) {
                        lowerStockStr = StringUtil.formatCount(StringUtil.getValueFromJSON(stockWarnObj, "LowerStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
                        // The value is parsed from the already formatted string, so a value that
                        // formats to zero counts as zero below.
                        lowerStock = StringUtil.strToDouble(lowerStockStr);
                    } else {
                        lowerStockStr = StringUtil.replaceNullStr("");
                    }
                    if (StringUtil.isStringNotEmpty(StringUtil.getValueFromJSON(stockWarnObj, "HighStock"))) {
                        highStockStr = StringUtil.formatCount(StringUtil.getValueFromJSON(stockWarnObj, "HighStock"), UserLoginInfo.getInstances().getCountDecimalDigits());
                        highStock = StringUtil.strToDouble(highStockStr);
                    } else {
                        highStockStr = StringUtil.replaceNullStr("");
                    }
                    if (lowerStock != 0 || highStock != 0) {
                        showUIType = 1;
                        warnValueString = lowerStockStr + "~" + highStockStr;
                    } else {
                        showUIType = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Rows that differ must hold at least one parsed nonzero value, so this branch
                // normally gives type 2.
                if (hasStockWarnValue()) {
                    showUIType = 2;
                }
            }
        }
        if (showUIType == 0) {
            warnValueString = StringUtil.replaceNullStr("");
            stockWarn.setViewState(false);
            stockWarn.setClickable(false);
        }
        stockWarn.setText(warnValueString);
    }

    private boolean isStockWarnUniform() {
        // Compares each row's parsed lower and upper values with the first row's. Rows [10,100]
        // and [10,100] give true; [10,100] and [5,100] give false. A null or empty array, or rows
        // that fail to parse, also count as uniform.
        JSONArray stockWarnRangeArr = commodityInfo.getStockWarnArray();
        if (stockWarnRangeArr != null && stockWarnRangeArr.length() > 0) {
            int len = stockWarnRangeArr.length();
            double lowerStockFirst = 0, highStockFirst = 0;
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject stockWarnObj = stockWarnRangeArr.getJSONObject(i);
                    double lowerStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(stockWarnObj, "LowerStock"));
                    double highStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(stockWarnObj, "HighStock"));
                    if (i == 0) {
                        lowerStockFirst = lowerStock;
                        highStockFirst = highStock;
                    } else {
                        if (lowerStockFirst != lowerStock)
                            return false;
                        if (highStockFirst != highStock)
                            return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private boolean hasStockWarnValue() {
        // True as soon as any row has a nonzero lower or upper value; the upper value is read only
        // when the lower one is zero.
        JSONArray stockWarnRangeArr = commodityInfo.getStockWarnArray();
        if (stockWarnRangeArr != null && stockWarnRangeArr.length() > 0) {
            int len = stockWarnRangeArr.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject stockWarnObj = stockWarnRangeArr.getJSONObject(i);
                    double lowerStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(stockWarnObj, "LowerStock"));
                    if (lowerStock != 0)
                        return true;
                    double highStock = StringUtil.strToDouble(StringUtil.getValueFromJSON(stockWarnObj, "HighStock"));
                    if (highStock != 0)
                        return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private void refreshBarcodeText() {
        // Units without a BarCode key add an empty string to the join; when the joined result is
        // empty the row shows the placeholder and is disabled.
        String barCodeStr = "";
        JSONArray unitsJSONArray = commodityInfo.getUnitsJSONArray();
        if (unitsJSONArray != null && unitsJSONArray.length() > 0) {
            int len = unitsJSONArray.length();
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject unitObj = unitsJSONArray.getJSONObject(i);
                    String barCode = "";
                    if (unitObj.has("BarCode")) {
                        barCode = unitObj.getString("BarCode");
                    }
                    barCodeStr = StringUtil.joinStr(barCodeStr, barCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (StringUtil.isStringEmpty(barCodeStr)) {
            barCodeStr = StringUtil.replaceNullStr(barCodeStr);
            multiUnitBarcode.setClickable(false);
            multiUnitBarcode.setViewState(false);
        }
        multiUnitBarcode.setText(barCodeStr);
    }

    @Override
    protected void initUnitViews(View view) {
        // Binds the class name text that setData fills.
        classNameText = (TextView) view.findViewById(R.id.tv_class_name);
    }

    @Override
    protected void onClickProductDescription() {
        // Opened with request code 1, so onActivityResult can close the host when that screen
        // returns 99.
        boolean showOnline = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!showOnline) {
            AndroidUtil.showToastMessage(getActivity(), getString(R.string.notOnline_pattern), 0);
        } else {
            Intent intent = new Intent(getActivity(), OrderCommodityDescActivity.class);
            intent.putExtra("ProductId", commodityInfo.getCommodityId());
            intent.putExtra("IsDetail", 1);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void initBottomViews(View view) {
        // Binds the label text filled by refreshLabel.
        labelText = (TextView) view.findViewById(R.id.tv_label);
    }

    private void refreshLabel() {
        // The label row is made visible even when the product has no labels; ProductUtils formats
        // the label string into the view.
        String productLabelStr = commodityInfo.getProductLabel();
        labelText.setVisibility(View.VISIBLE);
        ProductUtils.setLabelDataToView(labelText, productLabelStr);
    }

    @Override
    protected void onClickInputPrice() {
        // Passes all four units along with the multi-unit flag, so the price screen can show each
        // unit's prices.
        OrderProductPriceActivity.launchActivityForDetail(getActivity(), commodityInfo.isMultiUnit(),
                commodityInfo.getMainUnit(), commodityInfo.getViceUnit1(), commodityInfo.getViceUnit2(), commodityInfo.getViceUnit3());
    }

    @Override
    protected void onClickInitStock() {
        // onClickStockWarn builds the same extras and differs only in the action. The class type
        // goes under both classType and ClassType; snManageSelect is fixed at 1 and IsGuide at
        // false.
        Intent intent = new Intent();
        intent.setAction(WiseActions.InputInitialValue_Action);
        intent.putExtra("classType", "ViewMerchandiseDetail");
        intent.putExtra("ClassType", "ViewMerchandiseDetail");
        intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
        intent.putExtra("IsDecimal", commodityInfo.getMainUnit().isDecimal() ? 1 : 0);
        intent.putExtra("snManageSelect", 1);
        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        intent.putExtra("IsGuide", false);
        startActivity(intent);
    }

    @Override
    protected void onClickStockWarn() {
        Intent intent = new Intent();
        intent.setAction(WiseActions.StockWarnValue_Action);
        intent.putExtra("classType", "ViewMerchandiseDetail");
        intent.putExtra("ClassType", "ViewMerchandiseDetail");
        intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
        intent.putExtra("IsDecimal", commodityInfo.getMainUnit().isDecimal() ? 1 : 0);
        intent.putExtra("snManageSelect", 1);
        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        intent.putExtra("IsGuide", false);
        startActivity(intent);
    }

    @Override
    protected void onClickSn() {
        Intent intent = new Intent();
        // The serial-number list is opened by action with just the product id.
        intent.setAction(WiseActions.ProductSnDetailList_Action);
        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        startActivity(intent);
    }

    private void refreshSnManage() {
        // Any nonzero SnManage turns the switch on and shows the serial-number row and its
        // divider; zero only turns the switch off and does not hide the row.
        if (commodityInfo.getSnManage() != 0) {
            snSwitch.setSwitchStateForSN(true);
            snSwitch.setBottomLineVisibility(View.VISIBLE);
            sn.setVisibility(View.VISIBLE);
        } else {
            snSwitch.setSwitchStateForSN(false);
        }
    }

    @Override
    protected void onClickRelative() {
        // Same online check as the other online-only actions; passes this fragment and 1 to the
        // related-products launcher.
        boolean showOnline = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances().getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!showOnline){
            AndroidUtil.showToastMessage(getActivity(),getString(R.string.notOnline_pattern), 0);
        }else {
            OrderProductRelativeActivity.launchActivityForDetail(this, commodityInfo.getCommodityId(), 1);
        }
    }
}
