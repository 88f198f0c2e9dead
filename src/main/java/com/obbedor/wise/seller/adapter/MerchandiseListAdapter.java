/*
 * Binds each product record, a map keyed by the PARAM_ constants, to a recycled list row and
 * returns that row. A ViewHolder is built once per inflated row and stored as its tag; each later
 * getView call reuses it and resets every visible part for the current item. Those parts are the
 * name with an optional pinned prefix, permission-gated prices, the image or serial-number marker,
 * disabled and shelf state styling, and detail lines shown only while searching. Static flags on
 * BaseActivity and the owning activity's search key decide what shows. Any exception during
 * binding is caught and printed, and the partly updated row is still returned.
 */
package com.obbedor.wise.seller.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.HollowBackgroundColorSpan;
import com.obbedor.wise.seller.basedata.R;

import java.util.List;
import java.util.Map;

/**
 * Row data comes from string-keyed maps, so the constants below are the keys getView reads.
 * PARAM_PropertyText1 and PARAM_PropertyList1 share the key Property1, so they address the same
 * entry.
 */
public class MerchandiseListAdapter extends ArrayAdapter<Map<String,Object>> {
	public final static String PARAM_ProductId = "ProductId";
	public final static String PARAM_ProductName = "ProductName";
	public final static String PARAM_ProductCode = "ProductCode";
	public final static String PARAM_ProductImg = "ProductImg";
	public final static String PARAM_ProductCostPrice = "ProductCostPrice";
	public final static String PARAM_ProductSalePrice = "ProductSalePrice";
	public final static String PARAM_ProductUnit = "ProductUnit";
	public final static String PARAM_ProductForm = "ProductForm";
	public final static String PARAM_CurCount = "CurCount";
	public final static String PARAM_PFPrice = "PFPrice";
	public final static String PARAM_ProductAttribute = "ProductAttibute";
	public final static String PARAM_ProductState = "ProductState";
	public final static String PARAM_CurStoreCount = "CurStoreCount";
	public final static String PARAM_StrPropertyValue = "StrPropertyValue";
	public final static String PARAM_PropertyText1 = "Property1";
	public final static String PARAM_PropertyText2 = "Property2";
	public final static String PARAM_PropertyText3 = "Property3";
	public final static String PARAM_PropertyText4 = "Property4";
	public final static String PARAM_PropertyText5 = "Property5";
	public final static String PARAM_ProductRemark = "ProductRemark";
	public final static String PARAM_ProductLabel = "ProductLabel";
	public final static String PARAM_IsShelf = "IsShelf";  //是否上架 1:已上架
	public final static String PARAM_Ext1 = "Ext1"; //置顶时使用
	public final static String PARAM_SNManage = "SNManage";

	public final static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
	public final static String PARAM_CurCountMobile = "CurCountMobile";
	/**
	 * Owning list activity, used for color resources and for getSearchKey, which decides whether
	 * the code, barcode and remark lines show.
	 */
	BaseListActivity activity = null;
	public final static String PARAM_ProductUnitName = "ProductUnitName";
	public final static String PARAM_IsSys = "IsSys";
	public final static String PARAM_BarCode = "BarCode";
	public final static String PARAM_StoreWarnning = "StoreWarnning";  //是否预警库存
	public final static String PARAM_HighStockCount = "HighStockCount";  //高库存
	public final static String PARAM_LowStockCount = "LowStockCount";  //低库存
	public final static String PARAM_PropertyList1 = "Property1";
	public final static String PARAM_ClassName = "ClassName";
	public final static String PARAM_InitStockCount = "InitStockCount";
	public final static String PARAM_InitStockAmt = "InitStockAmt";

	/**
	 * Resource id 0 is passed to the superclass because getView inflates its own layout and never
	 * uses the ArrayAdapter default. The image loader receives the isHidePicture value as it
	 * stands at construction time.
	 */
	public MerchandiseListAdapter(BaseListActivity activity, List<Map<String, Object>> source) {
		super(activity,0,source);
		this.activity = activity;
		imageLoader = new AsyncImageLoader(activity, BaseActivity.isHidePicture);

	}
	
	/**
	 * Java runs this null initializer before the constructor body, so the loader assigned in the
	 * constructor is the one kept.
	 */
	AsyncImageLoader imageLoader = null;
	/**
	 * Key for the specification property list that is passed with name and form when building the
	 * display name.
	 */
	public static final String PARAM_PropertyList = "PropertyList";
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View itemView = convertView;
		try {
			// A recycled view already carries its holder as the tag, so no findViewById lookups
			// repeat.
			if (itemView != null) {
				holder = (ViewHolder) itemView.getTag();
			} else {
				// Inflated with a null parent, so the layout root's own layout parameters are not
				// applied against the list.
				itemView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.merchandise_list_item, null);
				holder = new ViewHolder(itemView);
				itemView.setTag(holder);
			}
			Map<String, Object> map = getItem(position);

            ImageView img = holder.disableImage;

			TextView productNameView = holder.productName;
			String prodName = ProductUtils.getProductNameWithSpecificationProperty(BusiUtil.getValueFromMap(map, "ProductName"),
					BusiUtil.getValueFromMap(map, "ProductForm"),BusiUtil.getValueFromMap(map, PARAM_PropertyList));
			// Treated as pinned when Ext1 is present, not "0" and not empty. For example, Ext1 "3"
			// with name "Tea" gives the text "置顶Tea", and the span from 0 to 2 highlights only the
			// two-character prefix.
			if(map.containsKey(PARAM_Ext1) && !"0".equals(map.get(PARAM_Ext1).toString()) &&
					StringUtil.isStringNotEmpty(map.get(PARAM_Ext1).toString())){ //置顶
                SpannableString spanString = new SpannableString("置顶" + prodName);
                HollowBackgroundColorSpan backgroundColorSpan = new HollowBackgroundColorSpan(R.color.list_item_bottom);
                spanString.setSpan(backgroundColorSpan,0,2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                productNameView.setText(spanString);
            }else{
                productNameView.setText(prodName);
            }

			TextView referPriceLabel = holder.referPriceLabel;
			TextView referPriceTv = holder.referPrice;
			// The retail price and its label are shown only with the Perm_LSPrice permission;
			// otherwise both are GONE.
			if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
			{
				referPriceLabel.setVisibility(View.VISIBLE);
				referPriceTv.setVisibility(View.VISIBLE);
				referPriceTv.setText(StringUtil.parseMoneySplitView(""+ map.get("ProductSalePrice"), BaseActivity.MoneyDecimalDigits));
			}else{
				referPriceLabel.setVisibility(View.GONE);
				referPriceTv.setVisibility(View.GONE);
			}

            TextView pfPriceView = holder.pfPrice;
			if(BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))
			{
				pfPriceView.setText(StringUtil.parseMoneySplitView(""+ map.get("PFPrice"), BaseActivity.MoneyDecimalDigits));
				holder.pfPriceLayout.setVisibility(View.VISIBLE);
			}
			else{
				holder.pfPriceLayout.setVisibility(View.GONE);
			}

			// When the product type is 51, the buy-price block is not touched here, so it keeps
			// its layout default or earlier state.
			if(BusiUtil.getProductType()!=51) {
                TextView buyPriceView = holder.buyPrice;
                if (BusiUtil.getBasePerm(BusiUtil.Perm_JHPrice)) {
                    holder.buyPriceLayout.setVisibility(View.VISIBLE);
                    buyPriceView.setText(StringUtil.parseMoneySplitView("" + map.get("ProductCostPrice"), BaseActivity.MoneyDecimalDigits));
                } else {
                    holder.buyPriceLayout.setVisibility(View.GONE);
                }
            }

            // hasSn is read once and used in both display modes: the SN icon beside the picture,
            // or the badge used when pictures are hidden.
            int hasSn = StringUtil.StringToInt(map.get(PARAM_SNManage).toString());

            if(BaseActivity.isHidePicture){
                holder.productImageLayout.setVisibility(View.GONE);
            }else{
                holder.productImageLayout.setVisibility(View.VISIBLE);
                ImageView prodImgView = holder.productImage;
                final String url = map.get(PARAM_ProductImg).toString();
                // The lambda captures this bind's url, so a recycled row opens the image of the
                // item it now shows.
                prodImgView.setOnClickListener(v -> onProductImageClick(url, v));

                // An empty url sets the placeholder directly, which also clears any picture left
                // from the row's previous item.
                if (StringUtil.isStringNotEmpty(url)) {
                    imageLoader.loadDrawableByPicasso(prodImgView, url, R.drawable.no_photo);
                } else {
                    prodImgView.setImageResource(R.drawable.no_photo);
                }

                ImageView snIcon = holder.snIcon;
                if(BaseActivity.isOpenSn && hasSn !=0 ){
                    snIcon.setVisibility(View.VISIBLE);
                }else{
                    snIcon.setVisibility(View.GONE);
                }
            }

			// Integer.parseInt throws on a missing or non-numeric state; the catch below then
			// skips every remaining step for this row.
			int productState = Integer.parseInt(map.get(PARAM_ProductState)+"");
			
			TextView productNoView = holder.productNo;
			TextView barCodeView = holder.barCode;
			TextView remarkView = holder.remark;

			TextView productNoLabel = holder.productNoLabel;
			TextView barCodeLabel = holder.barCodeLabel;
			TextView remarkLabel = holder.remarkLabel;

			// State 0 marks the item disabled: the disabled icon is shown and all text and labels
			// turn to text_color_eight.
			if(productState == 0) {
				img.setImageResource(R.drawable.disabled_icon);
				img.setVisibility(View.VISIBLE);

				referPriceLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				referPriceTv.setTextColor(activity.getResources().getColor(R.color.text_color_eight));

				productNameView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				productNoView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				barCodeView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				remarkView.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				productNoLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				barCodeLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
				remarkLabel.setTextColor(activity.getResources().getColor(R.color.text_color_eight));
			}else {
				img.setVisibility(View.INVISIBLE);
				productNameView.setTextColor(activity.getResources().getColor(R.color.text_color_two));
				
				referPriceLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				referPriceTv.setTextColor(activity.getResources().getColor(R.color.green));

				productNoView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				barCodeView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				remarkView.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				productNoLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				barCodeLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));
				remarkLabel.setTextColor(activity.getResources().getColor(R.color.text_color_three));

                // With pictures hidden, the SN marker moves to the shared status image, since the
                // image block holding snIcon is GONE.
                if(BaseActivity.isHidePicture && BaseActivity.isOpenSn && hasSn !=0 ){
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.product_sn_icon);
                }else {
                    img.setVisibility(View.INVISIBLE);
                }

                // This check runs after the SN check and overwrites its result. If the product
                // type is not 51, or IsShelf is "1", the image ends INVISIBLE; otherwise it shows
                // the not-shelved marker.
                String isShelf = map.get(PARAM_IsShelf).toString();
                if((StringUtil.isStringNotEmpty(isShelf)&&isShelf.equals("1")) || BusiUtil.getProductType()!=51){
                    img.setVisibility(View.INVISIBLE);
                }else{
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(R.drawable.bg_not_shelf);
                }
			}
			
			// The product code, barcode and remark lines appear only while a search key is set, so
			// a row that matched on one of those fields shows it.
			if(StringUtil.isStringNotEmpty(activity.getSearchKey())){
				holder.productNoLayout.setVisibility(View.VISIBLE);
				holder.barCodeLayout.setVisibility(View.VISIBLE);
				holder.remarkLayout.setVisibility(View.VISIBLE);
				productNoView.setText(StringUtil.replaceNullStr(map.get(PARAM_ProductCode).toString()));
				barCodeView.setText(StringUtil.replaceNullStr(map.get(PARAM_BarCode).toString()));
				remarkView.setText(StringUtil.replaceNullStr(map.get(PARAM_ProductRemark).toString()));
			}else{
				holder.productNoLayout.setVisibility(View.GONE);
				holder.barCodeLayout.setVisibility(View.GONE);
				holder.remarkLayout.setVisibility(View.GONE);
			}

			// The product label text is passed to ProductUtils, which fills the tv_label view.
			ProductUtils.setLabelDataToView(holder.label, map.get(PARAM_ProductLabel).toString());
		} catch (Exception e) {
			// The row is still returned after a failure, keeping only the fields set before the
			// exception.
			e.printStackTrace();
		}
		
		return itemView;
	}

	/**
	 * The clicked view is not read. The image is shown through the static BaseActivity.baseAct
	 * instance, not through this adapter's activity.
	 */
	private static void onProductImageClick(String url, View v) {
		BaseActivity.baseAct.showProductImage(url);
	}

    /**
     * Caches each child view of one inflated row so that lookups happen only once per inflation,
     * in the constructor below.
     */
    static class ViewHolder{

	    View itemView;
        TextView productName;
        TextView referPriceLabel;
        TextView referPrice;
        TextView buyPriceLabel;
        TextView buyPrice;
        LinearLayout buyPriceLayout;
        ImageView productImage;
	    ImageView snIcon;
        TextView label;
        ImageView disableImage;
        TextView pfPrice;
        LinearLayout pfPriceLayout;
        TextView productNo;
        LinearLayout productNoLayout;
        TextView barCode;
        LinearLayout barCodeLayout;
        TextView remark;
        LinearLayout remarkLayout;
        TextView productNoLabel;
        TextView remarkLabel;
        TextView barCodeLabel;
        RelativeLayout itemMainLayout;
        LinearLayout productImageLayout;

        /**
         * Each field is looked up by id in merchandise_list_item, so the fields depend on those
         * ids existing in that layout.
         */
        ViewHolder(View view){
            this.itemView = view;
            this.productImage = view.findViewById(R.id.product_image);
            this.snIcon = view.findViewById(R.id.sn_icon);
            this.label = view.findViewById(R.id.tv_label);
            this.productImageLayout = view.findViewById(R.id.product_image_ll);
            this.productName = view.findViewById(R.id.product_name);
            this.productNoLabel = view.findViewById(R.id.product_no_label);
            this.productNo = view.findViewById(R.id.product_no);
            this.productNoLayout = view.findViewById(R.id.product_no_ll);
            this.barCodeLabel = view.findViewById(R.id.bar_code_label);
            this.barCode = view.findViewById(R.id.bar_code);
            this.barCodeLayout = view.findViewById(R.id.bar_code_ll);
            this.remarkLabel = view.findViewById(R.id.remark_label);
            this.remark = view.findViewById(R.id.remark);
            this.remarkLayout = view.findViewById(R.id.remark_ll);
            this.referPriceLabel = view.findViewById(R.id.refer_price_label);
            this.referPrice = view.findViewById(R.id.refer_price);
            this.buyPriceLabel = view.findViewById(R.id.tv_buy_price_label);
            this.buyPrice = view.findViewById(R.id.buy_price);
            this.buyPriceLayout = view.findViewById(R.id.buy_price_ll);
            this.pfPrice = view.findViewById(R.id.pf_price);;
            this.pfPriceLayout = view.findViewById(R.id.pf_price_ll);
            this.disableImage = view.findViewById(R.id.disable_img);
            this.itemMainLayout = view.findViewById(R.id.rl_item_main);
        }

    }
}
