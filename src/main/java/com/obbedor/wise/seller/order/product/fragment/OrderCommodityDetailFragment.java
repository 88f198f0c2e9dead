/*
 * Shows a single commodity's details and lets the seller act on it. The host
 * OrderCommodityInfoActivity loads the commodity and changes its shelf state. Before calling
 * setData, the commodity must be passed in through setProductInfo, and the views must already be
 * bound. setData then fills the image carousel with its dots, the name and unit text, the barcode,
 * the serial-number section, the shelf buttons and the label. Click handlers gate some actions on
 * a per-user online-mode preference, and then launch screens with intents built from the loaded
 * commodity. Promotion opens a floating panel that is attached to the window manager here, and
 * removed again in onDestroyView if it is still attached.
 */
package com.obbedor.wise.seller.order.product.fragment;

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
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.goods.InviteCustomOpenInternetShopDialog;
import com.obbedor.wise.seller.order.product.OrderCommodityDescActivity;
import com.obbedor.wise.seller.order.product.OrderCommodityInfoActivity;
import com.obbedor.wise.seller.order.product.OrderProductPriceActivity;
import com.obbedor.wise.seller.order.product.OrderProductRelativeActivity;
import com.obbedor.wise.seller.order.product.OrderShareProduct9ImagesToWeCommentActivity;
import com.obbedor.wise.seller.order.product.OrderShareProductImagesToWeCommentActivity;
import com.obbedor.wise.seller.order.product.OrderShareProductWithWatermarkToWeCommentActivity;
import com.obbedor.wise.seller.order.product.entity.OrderCommodityInfoEntity;
import com.obbedor.wise.seller.order.product.entity.OrderProductImageEntity;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.views.ContentPad;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品信息详情页面
 */
public class OrderCommodityDetailFragment extends OrderCommodityBaseFragment {
    private TextView commodityNameView;// 商品名称
    private TextView commodityNoView;// 商品编码
    private TextView classNameView; // 商品类型
    private TextView unitNameView; // 计量单位
    private ContentPad contentPad = null;// 微信分享弹出面板
    private View contentPadView;// 微信分享弹出面板视图
    private TextView labelView; //商品标签
    private TextView shelveView;// 上下架操作按钮
    private TextView popularizingView;// 推广商品操作按钮
    private TextView popularizingTipView;// 上架商品推广操作按钮下的提示文字
    private RelativeLayout popularizingLayout;// 上架商品推广操作按钮

    // 商品图片相关
    private ArrayList<View> pageViews = new ArrayList();// 滑动的image视图集合
    /**
     * Parallel to pageViews: entry i is the image view inside page i, added in the same order.
     */
    private ArrayList<ImageView> pageImageViews = new ArrayList();// 获取滑动image视图集合
    private int selectedIndex;// 当前商品图片轮播位置
    /**
     * One dot per carousel page, taken from the existing children of the dot container. It is only
     * filled when there is more than one image.
     */
    private ImageView[] dotViews;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in a field because setData and updateShelfState look views up through
        // it after this method returns.
        rootView = inflater.inflate(R.layout.fragment_order_commodity_detail, container, false);
        // The host activity is asked to query the commodity before the views are bound. Data
        // should therefore only be applied later through setProductInfo and setData, never inside
        // this call.
        requestCommodityInfo();
        bindViews(rootView);
        return rootView;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The base class handles its own ids first. Ids that neither the base class nor this
        // switch knows are ignored.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_shelve:
                toggleShelf();
                break;

            case R.id.rl_popularizing:
                onPopularizeClick();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onClickProductDescription starts the description screen with.
        // Only when that screen returns result code 99 does the whole host activity close.
        if (requestCode == 1 && resultCode == 99) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        // A null window token means the promotion panel was built but never attached, or has
        // already been removed. Calling removeViewImmediate then would throw, so removal only
        // happens while the view is still attached.
        if (contentPadView != null && contentPadView.getWindowToken() != null) {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .removeViewImmediate(contentPadView);
        }
        // The panel is removed before the superclass teardown, while getActivity still returns the
        // host.
        super.onDestroyView();
    }

    @Override
    protected void requestCommodityInfo() {
        ((OrderCommodityInfoActivity) getActivity()).queryCommodityInfo();
    }

    @Override
    protected void bindViews(View v) {
        // The base class binds shared views first. It calls the init*View hooks overridden below,
        // which set unitNameView, classNameView and labelView.
        super.bindViews(v);
        bindNameViews(v);
        bindShelfViews(v);
    }

    /**
     * 填充商品信息内容
     */
    public void setData() {
        // Nothing here checks commodityInfo for null, so setProductInfo must have been called
        // first. Because initImagePager uses getView, this must also run after onCreateView has
        // returned.
        setupImages();
        fillBasicInfo();
        classNameView.setText(commodityInfo.getClassName()); // 类型
        unitNameView.setText(buildUnitDescription()); // 计量单位
        updateBarcodeDisplay(); // 条码
        updateSnManageView();// 串码管理
        updateShelfState(); // 上下架控制
        showProductLabel(); // 商品标签

        ((SelectView) rootView.findViewById(R.id.sv_relative))
                .setText(commodityInfo.getRelateProductCount() + "个商品");
        // The description row only gets the placeholder when the flag is 0. Any other value leaves
        // the row text as the layout defined it.
        if (commodityInfo.getNotEmptyProductDesc() == 0) {
            ((SelectView) rootView.findViewById(R.id.sv_product_description))
                    .setText("未填写");
        }
    }

    public void setProductInfo(OrderCommodityInfoEntity commodityInfo) {
        // This only stores the reference. Nothing is redrawn until setData is called.
        this.commodityInfo = commodityInfo;
    }

    private void bindNameViews(View v) {
        commodityNameView = (TextView) v.findViewById(R.id.tv_commodity_name);
        commodityNoView = (TextView) v.findViewById(R.id.tv_commodity_no);
        // remarkView is declared in the base class, but it is bound here alongside the name views.
        remarkView = (TextView) v.findViewById(R.id.tv_remark);
    }

    private void fillBasicInfo() {
        // The name includes the specification, so the name view can differ from getCommodityName,
        // which the share actions use.
        commodityNameView.setText(commodityInfo.getNameWithSpec());
        commodityNoView.setText(commodityInfo.getCommodityNo());
        remarkView.setText(commodityInfo.getRemark());
    }

    private void bindShelfViews(View v) {
        shelveView = (TextView) v.findViewById(R.id.tv_shelve);
        popularizingView = (TextView) v.findViewById(R.id.tv_popularizing);
        popularizingTipView = (TextView) v.findViewById(R.id.tv_popularizing_tip);
        popularizingLayout = (RelativeLayout) v.findViewById(R.id.rl_popularizing);

        // Both listeners route to this fragment's onClick, which tells them apart by view id.
        shelveView.setOnClickListener(this);
        popularizingLayout.setOnClickListener(this);
    }

    /**
     * 商品上下架切换
     */
    private void toggleShelf() {
        // Checks run in a fixed order: permission first, then online mode, then loaded data. A
        // user without permission sees the permission message even when the app is in
        // compatibility mode.
        if (!BusiUtil.getPermByMenuId("140101", "PERM_ADD_EDIT")) {
            AndroidUtil.showToastMessage(getActivity(), "您没有该权限，请联系管理员配置权限", Toast.LENGTH_LONG);
            return;
        }

        // The preference key is the lowercased user id plus a shared suffix. A missing preference
        // counts as online mode.
        boolean isOnlineBusiness = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances()
                .getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!isOnlineBusiness) {
            AndroidUtil.showToastMessage(getActivity(), "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
            return;
        }

        // Without loaded data there is nothing to toggle, so the click is silently ignored.
        if (commodityInfo == null) {
            return;
        }

        // The target state is the opposite of the current one (1 asks for 0, anything else asks
        // for 1). The local value is not changed here; handleShelfProduct flips it when the result
        // arrives.
        if (commodityInfo.getShelf() == 1) {
            // 下架
            ((OrderCommodityInfoActivity) getActivity()).shelfCommodity(0);
        } else {
            // 上架
            ((OrderCommodityInfoActivity) getActivity()).shelfCommodity(1);
        }
    }

    /**
     * 商品推广点击事件
     */
    private void onPopularizeClick() {
        // This is the same online-mode check as toggleShelf, but with no permission check before
        // it.
        boolean isOnlineBusiness = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances()
                .getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!isOnlineBusiness) {
            AndroidUtil.showToastMessage(getActivity(), "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
            return;
        }

        if (commodityInfo == null) {
            return;
        }
        // The panel needs commodityInfo for every button, which is why the null check comes first.
        showContextPad();
    }

    public void showContextPad() {
        // A new panel and view are built on every call. contentPadView always points at the most
        // recent one, and that is the one onDestroyView detaches.
        contentPad = new ContentPad(getActivity());
        contentPad.addButton("推广主图至朋友圈", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Shares the product link, name, specification data and main image. The receiving
                // screen is the watermark variant.
                OrderShareProductWithWatermarkToWeCommentActivity.launchActivity(getActivity(), commodityInfo.getProductUrl()
                        , commodityInfo.getCommodityName()
                        , commodityInfo.getSpecificationInfo().getProductSpecification()
                        ,commodityInfo.getSpecificationInfo().getSpecifications()
                        , commodityInfo.getMainImageUrl());
                contentPad.hidden();
            }
        }, R.color.white);

        // The arguments are the same as in the first button. Only the launched screen differs.
        contentPad.addButton("推广主图（九宫格切图）至朋友圈", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                OrderShareProduct9ImagesToWeCommentActivity.launchActivity(getActivity(), commodityInfo.getProductUrl()
                        , commodityInfo.getCommodityName()
                        , commodityInfo.getSpecificationInfo().getProductSpecification()
                        , commodityInfo.getSpecificationInfo().getSpecifications()
                        , commodityInfo.getMainImageUrl());
                contentPad.hidden();
            }
        }, R.color.white);

        contentPad.addButton("推广多图至朋友圈", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Unlike the other share buttons, this one passes the whole image array and puts
                // the product link last.
                OrderShareProductImagesToWeCommentActivity.launchActivity(getActivity(), commodityInfo.getImagesJSONArray()
                        , commodityInfo.getCommodityName()
                        , commodityInfo.getSpecificationInfo().getProductSpecification()
                        ,commodityInfo.getSpecificationInfo().getSpecifications()
                        , commodityInfo.getProductUrl());
                contentPad.hidden();
            }
        }, R.color.white);
        contentPad.addButton("推广链接", R.drawable.btn_select_photo, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The link-sharing dialog is an activity started with an explicit class. It gets
                // the name, main image and product link under the keys it reads.
                Intent intent = new Intent();
                intent.putExtra("ProductName",commodityInfo.getCommodityName());
                intent.putExtra("ImageUrl",commodityInfo.getMainImageUrl());
                intent.putExtra("ShareUrl",commodityInfo.getProductUrl());
                intent.setClass(getActivity(),InviteCustomOpenInternetShopDialog.class);
                startActivity(intent);
                contentPad.hidden();
            }
        }, R.color.white);
        contentPad.addButton("取消", R.drawable.btn_cancel, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The cancel button only hides the panel; it stays attached to the window manager
                // until onDestroyView.
                contentPad.hidden();
            }
        }, R.color.text_color_two); // 第一个参数为按钮的内容,第二个参数为按钮的图片，第三个为按钮的点击，第四个为按钮文字的颜色
        // The view must exist before the runnable below adds it to the window manager.
        contentPadView = contentPad.setup();
        // When this is already the UI thread, runOnUiThread runs the block at once. Otherwise it
        // is posted.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                WindowManager windowManager = (WindowManager) getActivity()
                        .getSystemService(Context.WINDOW_SERVICE);

                // An application panel sized to fill the window that never takes focus, so key
                // input stays with the activity underneath.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);

                params.gravity = Gravity.BOTTOM;
                params.width = LayoutParams.MATCH_PARENT;
                // An alpha of 140 out of 255 dims the screen behind the buttons without hiding it.
                contentPadView.findViewById(R.id.contentpdpanel).getBackground()
                        .setAlpha(140); // 设置背景半透明
                windowManager.addView(contentPadView, params);
            }
        });
        // This lets a touch outside the buttons close the panel, as the ContentPad API suggests.
        contentPad.setOutsideTouchEnable(true);
    }

    public void handleShelfProduct(JSONObject json) throws JSONException {
        // getString throws JSONException when the message key is missing. In that case the shelf
        // state below is left untouched and the exception goes to the caller.
        String msg = json.getString(BusinessData.RP_Message);
        AndroidUtil.showToastMessage(getActivity(), msg, Toast.LENGTH_LONG);

        // 切换上下架
        if (commodityInfo.getShelf() == 1) {
            // The flip does not depend on the message content: 1 becomes 0, and any other value
            // becomes 1. The buttons and badge are then redrawn from the new value.
            commodityInfo.setShelf(0);
        } else {
            commodityInfo.setShelf(1);
        }
        updateShelfState();
    }

    /**
     * 商品上下架控制
     */
    private void updateShelfState() {
        // 商品已停用，上下架和推广按钮置灰
        if (commodityInfo.getProductState() == 0) {
            popularizingView.setTextColor(getResources().getColor(R.color.btn_line_color));
            popularizingLayout.setEnabled(false);
            shelveView.setEnabled(false);
            shelveView.setTextColor(getResources().getColor(R.color.btn_line_color));
        } else {
            // 按上下架设置文字
            if (commodityInfo.getShelf() == 1) {
                shelveView.setText("下架");
                popularizingView.setTextColor(getResources().getColor(R.color.detail_label));
                popularizingTipView.setVisibility(View.GONE);
                popularizingLayout.setEnabled(true);
            } else {
                shelveView.setText("上架");
                popularizingView.setTextColor(getResources().getColor(R.color.btn_line_color));
                popularizingTipView.setVisibility(View.VISIBLE);
                popularizingLayout.setEnabled(false);
            }

            shelveView.setEnabled(true);
            shelveView.setTextColor(getResources().getColor(R.color.detail_label));
        }

        // 显示商品已上下架的状态标志
        if (commodityInfo.getProductState() == 0) {
            rootView.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.stopped);
        } else if (commodityInfo.getShelf() == 0) {
            rootView.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.iv_stop_or_shelf)).setImageResource(R.drawable.not_shelf);
        } else if (commodityInfo.getShelf() == 1) {
            rootView.findViewById(R.id.iv_stop_or_shelf).setVisibility(View.GONE);
        }
    }

    /**
     * 填充商品图片轮播
     */
    private void initImagePager() {
        // getView, rather than rootView, is used here, so this only works once onCreateView has
        // returned.
        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.vp_images);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader(
                getActivity(), BaseActivity.isHidePicture);
        // Clearing first makes a repeated setData rebuild the carousel instead of adding pages
        // twice. selectedIndex goes back to the first page.
        pageViews.clear();
        pageImageViews.clear();
        selectedIndex = 0;

        // Without images, one page still gets built so the pager is never empty. An empty URL
        // makes the loader fall back to the no-photo drawable.
        if (commodityInfo.getImages().size() == 0) {
            View v = inflater.inflate(R.layout.layout_commodity_image, null);
            ImageView iv = (ImageView) v.findViewById(R.id.iv_commodity_image);
            pageViews.add(v);
            pageImageViews.add(iv);
            asyncImageLoader.loadDrawableByPicasso(iv, "", R.drawable.no_photo);
        } else {
            for (OrderProductImageEntity image : commodityInfo.getImages()) {
                View v = inflater.inflate(R.layout.layout_commodity_image, null);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_commodity_image);
                pageViews.add(v);
                pageImageViews.add(iv);
                // Each page loads its image asynchronously, with no-photo as the placeholder or
                // fallback.
                asyncImageLoader.loadDrawableByPicasso(iv, image.getImageUrl(), R.drawable.no_photo);
            }
        }

        // The adapter gets pageViews itself, so the page count matches what was just built.
        HelpViewPagerAdapter helpPager = new HelpViewPagerAdapter(pageViews, getActivity());
        viewPager.setAdapter(helpPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is checked against the page list before it is used to index
                // dotViews.
                if (position >= 0 && position <= pageViews.size() - 1) {
                    // With a single page, position 0 always equals selectedIndex, so dotViews is
                    // never touched. That matters because dots are only built for two or more
                    // images.
                    if (selectedIndex != position) {//滑动页面改变了
                        //把滑动到的设为当前点击状态
                        dotViews[position].setImageResource(R.drawable.order_commodity_images_selected);
                        // The new dot is highlighted before the old one is cleared. Example: a
                        // swipe from page 0 to page 2 selects dot 2, clears dot 0, and sets
                        // selectedIndex to 2.
                        dotViews[selectedIndex].setImageResource(R.drawable.order_commodity_images_unselected);
                        selectedIndex = position;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * 图片小圆点
     */
    private void initImageDots() {
        LinearLayout ll_image_dot = (LinearLayout) getView().findViewById(R.id.ll_image_dot);
        // The layout must already contain at least as many ImageView children as there are pages.
        // Dots are reused from the layout, not created.
        dotViews = new ImageView[pageViews.size()];
        for (int i = 0; i < pageViews.size(); i++) {
            // Only the first pageViews.size() children are made visible. Any extra children keep
            // their layout visibility.
            dotViews[i] = (ImageView) ll_image_dot.getChildAt(i);
            dotViews[i].setVisibility(View.VISIBLE);
            dotViews[i].setImageResource(R.drawable.order_commodity_images_unselected);
        }
        selectedIndex = 0;
        // Example: three images make dots 0 to 2 visible and unselected, then highlight dot 0 to
        // match the pager's first page.
        dotViews[selectedIndex].setImageResource(R.drawable.order_commodity_images_selected);
    }

    private void setupImages() {
        // When the image list is null, both the pager and the dots are skipped. An empty list
        // still builds the placeholder page, but no dots.
        if (commodityInfo.getImages() != null) {
            initImagePager();
            // One image needs no dots, so dotViews stays unset in that case.
            if (commodityInfo.getImages().size() > 1) {
                initImageDots();
            }
        }
    }

    @Override
    protected void initUnitNameView(View v) {
        unitNameView = (TextView) v.findViewById(R.id.tv_unit_name);
    }

    private String buildUnitDescription() {
        // The main unit is always listed first. Its name is also the unit each secondary ratio is
        // expressed in.
        String mainUnitName = commodityInfo.getMainUnit().getUnitName();
        StringBuffer unitNameBuilder = new StringBuffer();
        unitNameBuilder.append(mainUnitName);

        // Secondary units are chained: unit 2 is only read when unit 1 is filled, and unit 3 only
        // when unit 2 is filled. An empty unit 1 hides all secondary units.
        if (commodityInfo.isMultiUnit()) {
            final UnitEntity viceUnit1 = commodityInfo.getViceUnit1();

            if (!viceUnit1.isEmpty()) {
                // Each secondary unit adds a full-width comma, its name and its ratio in the main
                // unit. With main unit 瓶 and a first secondary unit 箱 whose ratio formats as 24,
                // the text becomes 瓶，箱(24瓶).
                unitNameBuilder
                        .append("，")
                        .append(viceUnit1.getUnitName())
                        .append(String.format(Locale.CHINA, "(%s%s)",
                                StringUtil.formatCount(viceUnit1.getUnitRatio(), UserLoginInfo.getInstances()
                                        .getCountDecimalDigits())
                                , mainUnitName));

                final UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
                if (!viceUnit2.isEmpty()) {
                    unitNameBuilder
                            .append("，")
                            .append(viceUnit2.getUnitName())
                            .append(String.format(Locale.CHINA, "(%s%s)",
                                    StringUtil.formatCount(viceUnit2.getUnitRatio(),
                                            UserLoginInfo.getInstances().getCountDecimalDigits()), mainUnitName));

                    final UnitEntity viceUnit3 = commodityInfo.getViceUnit3();

                    if (!viceUnit3.isEmpty()) {
                        unitNameBuilder
                                .append("，")
                                .append(viceUnit3.getUnitName())
                                .append(String.format(Locale.CHINA, "(%s%s)",
                                        StringUtil.formatCount(viceUnit3.getUnitRatio(),
                                                UserLoginInfo.getInstances().getCountDecimalDigits()), mainUnitName));
                    }
                }
            }
        }

        return unitNameBuilder.toString();
    }

    @Override
    protected void onClickBarcode() {
        UnitEntity mainUnit = commodityInfo.getMainUnit();
        UnitEntity viceUnit1 = commodityInfo.getViceUnit1();
        UnitEntity viceUnit2 = commodityInfo.getViceUnit2();
        UnitEntity viceUnit3 = commodityInfo.getViceUnit3();

        Intent intent = new Intent();
        intent.setAction(WiseActions.BarCodeSave_Action);
        // The barcode passed on is always the main unit's, even for multi-unit products.
        intent.putExtra("tiaoCode", mainUnit.getBarcode());
        intent.putExtra("MainUnitName", mainUnit.getUnitName());

        // Secondary unit names are added whenever they are filled, whatever isMultiUnit returns.
        // The full unit array is only sent for multi-unit products.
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

        // ShowDetail marks the barcode screen as opened from the detail page. ProductId is left
        // out when the id is empty.
        intent.putExtra("ShowDetail", true);
        if (StringUtil.isStringNotEmpty(commodityInfo.getCommodityId())) {
            intent.putExtra("ProductId", commodityInfo.getCommodityId());
        }

        startActivity(intent);
    }

    private void updateBarcodeDisplay() {
        // 多计量单位
        if (commodityInfo.isMultiUnit()) {
            boolean hasBarcode = false;
            // Any unit with a non-empty BarCode counts as a barcode. An entry that cannot be read
            // is logged and treated as having none, and the scan continues.
            for (int i = 0; i < commodityInfo.getUnitsJSONArray().length(); i++) {
                try {
                    if (StringUtil.isStringNotEmpty(
                            commodityInfo.getUnitsJSONArray().getJSONObject(i).get("BarCode").toString())) {
                        hasBarcode = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // When a barcode is found, the multi-unit text is not set here, so it keeps whatever
            // it held before.
            if (!hasBarcode) {
                multiUnitBarcodeView.setText("未填写");
            }

            multiUnitBarcodeView.setVisibility(View.VISIBLE);
            barcodeLayout.setVisibility(View.GONE);
        } else { // 单计量单位
            // The barcode is written first and then overwritten with the placeholder when it is
            // empty. The view therefore never shows an empty string.
            barcodeView.setText(commodityInfo.getMainUnit().getBarcode());
            if (StringUtil.isStringEmpty(commodityInfo.getMainUnit().getBarcode())) {
                barcodeView.setText("未填写");
            }

            multiUnitBarcodeView.setVisibility(View.GONE);
            barcodeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initClassNameView(View v) {
        classNameView = (TextView) v.findViewById(R.id.tv_class_name);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onClickProductDescription() {
        // Editing the description is only allowed in online mode. The compatibility mode message
        // is shown otherwise.
        boolean isOnlineBusiness = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances()
                .getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!isOnlineBusiness) {
            AndroidUtil.showToastMessage(getActivity(), "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(getActivity(), OrderCommodityDescActivity.class);
        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        // IsDetail 1 opens the description screen from the detail page. Request code 1 ties its
        // result to onActivityResult.
        intent.putExtra("IsDetail", 1);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void initLabelView(View v) {
        labelView = (TextView) v.findViewById(R.id.tv_label);
    }

    private void showProductLabel() {
        String productLabel = commodityInfo.getProductLabel();
        // The label view is made visible even when the label is empty. How an empty label is shown
        // is left to ProductUtils.
        labelView.setVisibility(View.VISIBLE);
        ProductUtils.setLabelDataToView(labelView, productLabel);
    }

    @Override
    protected void onClickInputPrice() {
        // Only the unit data is passed on. The price screen gets the multi-unit flag and all four
        // units, whether they are filled or not.
        OrderProductPriceActivity.launchActivityForDetail(getActivity(), commodityInfo.isMultiUnit(), commodityInfo.getMainUnit(), commodityInfo.getViceUnit1(), commodityInfo.getViceUnit2(), commodityInfo.getViceUnit3());
    }

    @Override
    protected void onClickInitialValue() {
        Intent intent = new Intent();
        intent.setAction(WiseActions.InputInitialValue_Action);
        // The same value is put under both key spellings, so the receiving screen finds it under
        // either one.
        intent.putExtra("classType", "ViewMerchandiseDetail");
        intent.putExtra("ClassType", "ViewMerchandiseDetail");

        intent.putExtra("unitName", commodityInfo.getMainUnit().getUnitName());
        // Whether the main unit allows decimals is sent as 1 or 0, not as a boolean.
        intent.putExtra("IsDecimal", commodityInfo.getMainUnit().isDecimal() ? 1 : 0);
        intent.putExtra("snManageSelect", 1);

        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        // IsGuide false and the fixed snManageSelect of 1 are sent with each call, for the detail
        // page.
        intent.putExtra("IsGuide", false);
        startActivity(intent);
    }

    @Override
    protected void onClickStockWarnValue() {
        Intent intent = new Intent();
        // This uses the same extras as the initial-value screen, but starts the stock-warning
        // action instead.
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
    protected void onClickSnDetail() {
        Intent intent = new Intent();
        intent.setAction(WiseActions.ProductSnDetailList_Action);
        // The serial-number list only needs the product id.
        intent.putExtra("ProductId", commodityInfo.getCommodityId());
        startActivity(intent);
    }

    private void updateSnManageView() {
        int snManageFlag = commodityInfo.getSnManage();
        // Any non-zero flag turns the serial-number switch on, shows its bottom line and shows the
        // detail row. A flag of 0 changes nothing, so the layout's default state stays.
        if (snManageFlag != 0){
            snManageSwitch.setSwitchState(true);
            snManageSwitch.setBottomLineVisibility(View.VISIBLE);
            snDetailView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClickRelativeProduct() {
        // Related products also require online mode.
        boolean isOnlineBusiness = BusiUtil.getSharedPreferencesValue(getActivity(), UserLoginInfo.getInstances()
                .getUserId().toLowerCase() + APPConstants.IsOnlinePatternKey, true);
        if (!isOnlineBusiness) {
            AndroidUtil.showToastMessage(getActivity(), "当前为兼容模式，该功能暂不可用", Toast.LENGTH_SHORT);
            return;
        }

        // The fragment itself is passed, not the activity, so a result from the related-products
        // screen can come back to this fragment.
        OrderProductRelativeActivity.launchActivityForDetail(
                this, commodityInfo.getCommodityId(), 1); // 关联商品
    }
}
