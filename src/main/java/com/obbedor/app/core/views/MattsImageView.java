/*
 * Builds a composite image view by inflating view_matts_image into itself and switching between a
 * group of four image slots and one large single image. The loadMatts overloads show the group and
 * hide the single image, and loadSingleImage does the reverse, so each call sets the mode.
 * loadPackageMatts reads "ProductImg" from the first items of a JSON array and forwards them to
 * the loadMatts overload that matches the item count. The child views are looked up once at
 * construction, so the layout must contain every id used here.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 多张图片展示
 */
public class MattsImageView extends LinearLayout {
    private Context context;

    private ImageView image1View;
    private ImageView image2View;
    private ImageView image3View;
    private ImageView image4View;
    private ImageView singleImageView;
    private LinearLayout mattsLayout;

    public MattsImageView(Context context) {
        this(context, null);
    }

    public MattsImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MattsImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflation must come before initViews, because findViewById only finds children once they
        // have been added to this layout.
        LayoutInflater.from(context).inflate(R.layout.view_matts_image, this);
        initViews();
    }

    private void initViews() {
        image1View = (ImageView) findViewById(R.id.iv_1);
        image2View = (ImageView) findViewById(R.id.iv_2);
        image3View = (ImageView) findViewById(R.id.iv_3);
        image4View = (ImageView) findViewById(R.id.iv_4);
        singleImageView = (ImageView) findViewById(R.id.iv_single_image);
        mattsLayout = (LinearLayout) findViewById(R.id.ll_matts);
    }

    /**
     * 显示SN图标
     */
    public void setSnVisible(){
        // Nothing in this class hides the icon again, so once shown it stays visible for the life
        // of the view.
        findViewById(R.id.sn_icon).setVisibility(VISIBLE);
    }

    /**
     * 展示不同数量的图片，num以内的空图片显示默认图
     */
    public void loadMatts(String image1Url,String image2Url,String image3Url,String image4Url,int num) {
        // Visibility is reset on every call so that the group comes back after an earlier
        // loadSingleImage hid it.
        mattsLayout.setVisibility(VISIBLE);
        singleImageView.setVisibility(GONE);
        // An empty url only gets the no_photo resource directly when its slot index is below num.
        // For example, loadMatts(a, "", "", "", 2) sets slot 2 to no_photo, while slots 3 and 4
        // fall through to the loader with an empty url.
        if(StringUtil.isStringEmpty(image1Url) && num > 0){
            image1View.setImageResource(R.drawable.no_photo);
        }else{
            AsyncImageLoader.loadImageByPicasso(image1View,image1Url,R.drawable.no_photo,context);
        }
        if(StringUtil.isStringEmpty(image2Url) && num > 1){
            image2View.setImageResource(R.drawable.no_photo);
        }else{
            AsyncImageLoader.loadImageByPicasso(image2View,image2Url,R.drawable.no_photo,context);
        }
        if(StringUtil.isStringEmpty(image3Url) && num > 2){
            image3View.setImageResource(R.drawable.no_photo);
        }else{
            AsyncImageLoader.loadImageByPicasso(image3View,image3Url,R.drawable.no_photo,context);
        }
        if(StringUtil.isStringEmpty(image4Url) && num > 3){
            image4View.setImageResource(R.drawable.no_photo);
        }else{
            AsyncImageLoader.loadImageByPicasso(image4View,image4Url,R.drawable.no_photo,context);
        }
    }

    public void loadMatts(String image1Url) {
        // With num 1, slots 2 to 4 are past the count, so their empty strings go to the loader
        // rather than straight to no_photo.
        loadMatts(image1Url,"","","",1);
    }

    public void loadMatts(String image1Url,String image2Url) {
        loadMatts(image1Url,image2Url,"","",2);
    }

    public void loadMatts(String image1Url,String image2Url,String image3Url) {
        loadMatts(image1Url,image2Url,image3Url,"",3);
    }

    /**
     * 只加载一张图片的情况
     */
    public void loadSingleImage(String imgUrl){
        mattsLayout.setVisibility(GONE);
        singleImageView.setVisibility(VISIBLE);
        AsyncImageLoader.loadImageByPicasso(singleImageView,imgUrl,R.drawable.no_photo,context);
    }

    /**
     * 展示组合图片
     */
    public void loadPackageMatts(JSONArray resultList) {
        // An empty array skips everything, so the view keeps whatever images and visibility it had
        // before.
        int size = resultList.length();
        if (size >= 1) {
            try {
                switch (size) {
                    case 1:
                        this.loadMatts(BusiUtil.getValue(resultList.getJSONObject(0), "ProductImg"));
                        break;
                    case 2:
                        this.loadMatts(BusiUtil.getValue(resultList.getJSONObject(0), "ProductImg"),
                                BusiUtil.getValue(resultList.getJSONObject(1), "ProductImg"));
                        break;
                    case 3:
                        this.loadMatts(BusiUtil.getValue(resultList.getJSONObject(0), "ProductImg"),
                                BusiUtil.getValue(resultList.getJSONObject(1), "ProductImg"),
                                BusiUtil.getValue(resultList.getJSONObject(2), "ProductImg"));
                        break;
                    // Covers four or more items, and anything past index 3 is ignored. For
                    // example, six items show only the first four.
                    default:
                        this.loadMatts(BusiUtil.getValue(resultList.getJSONObject(0), "ProductImg"),
                                BusiUtil.getValue(resultList.getJSONObject(1), "ProductImg"),
                                BusiUtil.getValue(resultList.getJSONObject(2), "ProductImg"),
                                BusiUtil.getValue(resultList.getJSONObject(3), "ProductImg"),4);
                        break;
                }
            } catch (JSONException e) {
                // The arguments are read before loadMatts runs, so an entry that is not an object
                // throws before any image is set, leaving the view unchanged.
                e.printStackTrace();
            }
        }
    }
}
