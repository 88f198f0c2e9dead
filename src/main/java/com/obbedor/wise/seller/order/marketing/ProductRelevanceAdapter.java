/*
 * Builds one list row per product map for ProductRelevanceActivity, showing image, name, price,
 * relation count and a status badge, plus up to four related products when the row is expanded.
 * Row state comes from both the item map and the hosting activity: the activity's position list
 * marks checked rows, and while the static isEdit flag is set, tapping the check icon toggles that
 * position through addRelatePosition and removeRelatePosition. Adding a related product, or
 * long-pressing one to remove it after confirmation, is handed back to the activity with the row
 * position or item map. The constructor casts its context, so the adapter requires a
 * ProductRelevanceActivity.
 */
package com.obbedor.wise.seller.order.marketing;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.adapter.BaseContainsSubViewListAdapter;
import com.obbedor.wise.seller.order.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductRelevanceAdapter extends BaseContainsSubViewListAdapter<Map<String,Object>> {
	
	/**
	 * Keys into each row's map; of this group getView reads PARAM_ProductImg and PARAM_ProductId.
	 */
	public static String PARAM_ProductId = "ProductId";
	public static String PARAM_ProductCode = "ProductCode";
	public static String PARAM_ProductName = "ProductName";
	public static String PARAM_ProductUnit = "ProductUnit";
	public static String PARAM_ProductUnitName = "ProductUnitName";
	public static String PARAM_CurStoreCount = "CurStoreCount";
	public static String PARAM_ProductCostPrice = "ProductCostPrice";
	public static String PARAM_ProductSalePrice = "ProductSalePrice";
	public static String PARAM_StoreWarnning = "StoreWarnning";
	public static String PARAM_ProductForm = "ProductForm";
	public static String PARAM_ClassName = "ClassName";
	public static String PARAM_StrPropertyValue = "StrPropertyValue";
	public static String PARAM_AvgCostPriceStr = "AvgCostPriceStr";
	public static String PARAM_InitStockCount = "InitStockCount";
	public static String PARAM_InitStockAmt = "InitStockAmt";
	public static String PARAM_IsDecimal = "IsDecimal";
	public static String PARAM_LowSalePrice = "LowSalePrice";
	public static String PARAM_LowStockCount = "LowStockCount";
	public static String PARAM_HighStockCount = "HighStockCount";

	public static String PARAM_SN_MANAGE = "SNManage";
	public static String PARAM_PropertyList = "PropertyList";
	public static String PARAM_ProductImg = "ProductImg";
	public static String PARAM_ProductRemark = "ProductRemark";
	public static String PARAM_BarCode = "BarCode";

	public static String PARAM_LowerStock = "LowerStock";
	public static String PARAM_HighStock = "HighStock";

	/**
	 * Static, so it is shared by every adapter instance; getView reads it on each call to decide
	 * whether the check icon is shown and clickable.
	 */
	public static boolean isEdit = false;
	public static boolean IsAllSelect = false;


	public ImageView arrow_icon = null;
	
	public View rowView = null;
	
	/**
	 * Set in the constructor from the context; used for resources, the selection lists and every
	 * row action callback.
	 */
	ProductRelevanceActivity relevanceActivity = null;

	private boolean multiSelect = false;
	
	/**
	 * Built once with the hide-picture flag as it stands at construction, and used only for the
	 * main product thumbnail.
	 */
	private AsyncImageLoader imageLoader = null;

	/**
	 * Passes 0 as the layout resource because getView inflates its own row; the cast throws
	 * ClassCastException for any other Activity type.
	 */
	public ProductRelevanceAdapter(Activity context,
                                   List<Map<String,Object>> list,boolean multiSelect) {
		super(context, 0, list);
		relevanceActivity = (ProductRelevanceActivity)context;
		
		this.multiSelect = multiSelect;
		imageLoader = new AsyncImageLoader(context, BaseActivity.isHidePicture);

	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		final View itemView = inflater.inflate(R.layout.item_product_relevance, null);
		Map<String,Object> jo = getItem(position);
		final ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_product_image);
		// With pictures hidden, the label view is also left unset, because setting it sits in the
		// picture branch.
		if(BaseActivity.isHidePicture) {
			imageView.setVisibility(View.GONE);
		} else {
			// Requires the ProductImg key to be present, since toString is called on its value.
			final String imageUrl = jo.get(PARAM_ProductImg).toString();
			imageLoader.loadDrawableByPicasso(imageView, imageUrl,R.drawable.no_photo);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View arg0) {
					VdsAgent.onClick(this, arg0);
					BaseActivity.baseAct.showProductImage(imageUrl);
				}
			});
			TextView tvProductLabel = (TextView) itemView.findViewById(R.id.tv_product_hot);
			ProductUtils.setLabelDataToView(tvProductLabel, BusiUtil.getValueFromMap(jo,"ProductLabel"));
		}

		jo.get(PARAM_ProductId).toString();

		final TextView tv_name = (TextView) itemView.findViewById(R.id.tv_product_name);
		tv_name.setText(ProductUtils.getProductNameWithSpecificationProperty(jo));
		final TextView tv_price = (TextView) itemView.findViewById(R.id.tv_price);
		// MaxPFPrice must be present; it is formatted with the app-wide money decimal digits.
		tv_price.setText(StringUtil.parseMoneyView(jo.get("MaxPFPrice").toString(), BaseActivity.MoneyDecimalDigits));
		final TextView tv_relative_product_count = (TextView) itemView.findViewById(R.id.tv_relative_product_count);
		// Falls back to 0 when RelationProductCount is absent.
		tv_relative_product_count.setText(Integer.toString(BusiUtil.getValueFromMap(jo, "RelationProductCount",0)));
		final View view_bottom_line = itemView.findViewById(R.id.view_bottom_line);
		view_bottom_line.setVisibility(View.GONE);
		final ImageView iv_topRight = (ImageView) itemView.findViewById(R.id.iv_top_right_label);
		// Disabled takes precedence over off-shelf: a product with ProductState "0" and IsShelf
		// "0" shows only the disabled icon, and only the disabled case greys the three texts.
		if(BusiUtil.getValueFromMap(jo, "ProductState").equals("0")) {
			iv_topRight.setVisibility(View.VISIBLE);
			iv_topRight.setImageResource(R.drawable.disabled_icon);
			tv_name.setTextColor(relevanceActivity.getResources().getColor(R.color.text_color_three));
			tv_price.setTextColor(relevanceActivity.getResources().getColor(R.color.text_color_three));
			tv_relative_product_count.setTextColor(relevanceActivity.getResources().getColor(R.color.text_color_three));
		} else if(BusiUtil.getValueFromMap(jo, "IsShelf").equals("0")) {
			iv_topRight.setVisibility(View.VISIBLE);
			iv_topRight.setImageResource(R.drawable.bg_not_shelf);
		} else {
			iv_topRight.setVisibility(View.GONE);
		}

		// Final alias so the long-press dialog callback can pass the parent map to
		// clearProductRelation.
		final Map<String,Object> item = jo;

		final LinearLayout relativeLayout = (LinearLayout)itemView.findViewById(R.id.ll_relative_list);
		final ImageView iv_fold = (ImageView)itemView.findViewById(R.id.iv_fold);

		// Checked state is restored from the activity on each bind; unchecked rows keep the
		// layout's default drawable.
		if(relevanceActivity.getPositionList().contains(position)){
			ImageView imageView1 = (ImageView)itemView.findViewById(R.id.iv_check);
			imageView1.setBackground(relevanceActivity.getResources().
					getDrawable(R.drawable.class_check));
		}

		// Outside edit mode the check icon keeps its layout visibility and gets no listener.
		if(isEdit){
			iv_fold.setVisibility(View.GONE);
			itemView.findViewById(R.id.iv_check).setVisibility(View.VISIBLE);
			itemView.findViewById(R.id.iv_check).setOnClickListener(new View.OnClickListener() {
				@Instrumented
				@Override
				public void onClick(View view) {
					VdsAgent.onClick(this, view);
					// Toggles by scanning selectedPositions for this row: if found it unchecks and
					// removes by list index, otherwise it checks and adds. Example: with [2, 5],
					// tapping row 5 matches index 1, removes it and leaves [2].
					for(int i = 0;i<relevanceActivity.selectedPositions.size();i++){
						if(relevanceActivity.selectedPositions.get(i).equals(position)){
							ImageView imageView1 = (ImageView)itemView.findViewById(R.id.iv_check);
							imageView1.setBackground(relevanceActivity.getResources().
									getDrawable(R.drawable.class_uncheck));
							relevanceActivity.removeRelatePosition(i);
							return;
						}
					}
					ImageView imageView1 = (ImageView)itemView.findViewById(R.id.iv_check);
					imageView1.setBackground(relevanceActivity.getResources().
							getDrawable(R.drawable.class_check));
					relevanceActivity.addRelatePosition(position);

				}
			});
		}
		
		// The related section opens only when HasShown is true and RelateProducts exists;
		// otherwise the collapsed branch hides it.
		if(BusiUtil.getValueFromMap(jo, "HasShown", false) && jo.containsKey("RelateProducts")){
			relativeLayout.setVisibility(View.VISIBLE);
			iv_fold.setImageResource(R.drawable.arrow_up);
			// RelateProducts must hold a JSONArray, or this cast throws.
			final JSONArray ja = (JSONArray) jo.get("RelateProducts");
			// The add entry is wired only below 8 relations and with add/edit permission on menu
			// 140101; at 8 relations, or without that permission, it is hidden.
			if(ja.length() < 8 && BusiUtil.getPermByMenuId("140101",BusiUtil.PERM_ADD_EDIT)){
				itemView.findViewById(R.id.ll_add_relative).setOnClickListener(new View.OnClickListener() {
					@Instrumented
					@Override
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						relevanceActivity.addRelateProduct(position);
					}
				});
			}else{
				itemView.findViewById(R.id.ll_add_relative).setVisibility(View.GONE);
			}

			// Four fixed slots are filled in order, bounded by both the array length and the slot
			// count, so 6 relations show the first 4, and 2 relations leave slots 3 and 4 at their
			// layout visibility.
			if (ja.length() > 0 ) {
				try {
					// Four parallel lists indexed by slot, so entry i of each belongs to the same
					// related product.
					List<View> rl_relative_products = new ArrayList<>();
					rl_relative_products.add(itemView.findViewById(R.id.rl_relative_product_1));
					rl_relative_products.add(itemView.findViewById(R.id.rl_relative_product_2));
					rl_relative_products.add(itemView.findViewById(R.id.rl_relative_product_3));
					rl_relative_products.add(itemView.findViewById(R.id.rl_relative_product_4));

					List<TextView> relative_products_name = new ArrayList<>();//四个商品名称
					relative_products_name.add((TextView) itemView.findViewById(R.id.tv_relative_product_name_1));
					relative_products_name.add((TextView) itemView.findViewById(R.id.tv_relative_product_name_2));
					relative_products_name.add((TextView) itemView.findViewById(R.id.tv_relative_product_name_3));
					relative_products_name.add((TextView) itemView.findViewById(R.id.tv_relative_product_name_4));

					List<ImageView> relative_products_img = new ArrayList<>();
					relative_products_img.add((ImageView) itemView.findViewById(R.id.iv_relative_product_image_1));
					relative_products_img.add((ImageView) itemView.findViewById(R.id.iv_relative_product_image_2));
					relative_products_img.add((ImageView) itemView.findViewById(R.id.iv_relative_product_image_3));
					relative_products_img.add((ImageView) itemView.findViewById(R.id.iv_relative_product_image_4));

					List<ImageView> iv_topRightList = new ArrayList<>();
					iv_topRightList.add((ImageView) itemView.findViewById(R.id
							.iv_relative_product_top_right_1));
					iv_topRightList.add((ImageView) itemView.findViewById(R.id
							.iv_relative_product_top_right_2));
					iv_topRightList.add((ImageView) itemView.findViewById(R.id
							.iv_relative_product_top_right_3));
					iv_topRightList.add((ImageView) itemView.findViewById(R.id
							.iv_relative_product_top_right_4));

					for (int i = 0; i < ja.length() && i < rl_relative_products.size(); i++) {
						JSONObject alreadyChoosePro = ja.getJSONObject(i);
						// getString throws JSONException when RelateId or ProductImg is missing,
						// which ends the loop at that slot.
						final String relateId = alreadyChoosePro.getString("RelateId");
						final String productNamestr = ProductUtils.getProductNameWithSpecificationProperty(alreadyChoosePro);
						final String productImg = alreadyChoosePro.getString("ProductImg");
						rl_relative_products.get(i).setVisibility(View.VISIBLE);
						if(BusiUtil.getPermByMenuId("140101",BusiUtil.PERM_ADD_EDIT)) {
							// Long-press removal is offered only with add/edit permission;
							// confirming calls clearProductRelation with the parent map and this
							// relation's id.
							rl_relative_products.get(i).setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View view) {
									relevanceActivity.confirm("确认取消关联吗？", new
											DialogInterface.OnClickListener() {
												@Instrumented
												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													VdsAgent.onClick(this, dialogInterface, i);
													relevanceActivity.clearProductRelation(item,relateId);
												}
											});
									return false;
								}
							});
						}
						relative_products_name.get(i).setText(productNamestr);
						// ProductState "1" gets one text colour and every other state the other.
						if(BusiUtil.getValue(alreadyChoosePro,"ProductState").equals("1")) {
							relative_products_name.get(i).setTextColor(Color.parseColor("#797988"));
						}else {
							relative_products_name.get(i).setTextColor(Color.parseColor("#aaaaaa"));
						}
						// Related images go through the static loader with the activity as context
						// rather than the instance loader.
						AsyncImageLoader.loadImageByPicasso(relative_products_img.get(i), productImg, R.drawable.no_photo, relevanceActivity);
						ProductUtils.setProductItemTopRight(iv_topRightList.get(i),alreadyChoosePro);
					}
				} catch (JSONException e1) {
					// Slots filled before the failing entry stay shown; the rest are left
					// untouched.
					e1.printStackTrace();
				}

			}
		}else{
			// Collapsed rows hide the related list and show the list arrow instead of the up
			// arrow.
			relativeLayout.setVisibility(View.GONE);
			iv_fold.setImageResource(R.drawable.list_item_arrow);

		}
		
		return itemView;
	}
	
}
