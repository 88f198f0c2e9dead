/*
 * Renders each product row map as a list item showing an optional image, the name with spec
 * properties, the stock count with its unit, and a serial-number label. A row view is inflated
 * only when none is recycled; its ViewHolder is stored in the view tag and reused. Tapping the
 * image asks the owning BaseActivity to show it.
 */
package com.obbedor.wise.seller.inventory;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.ProductUtils;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.bill.R;

import java.util.List;
import java.util.Map;

public class NotCheckStockProductListAdapter extends ArrayAdapter<Map<String, Object>> {

    private BaseActivity activity;

    /**
     * Resource id 0 is passed because getView inflates its own layout. The activity is kept for
     * showProductImage.
     */
    public NotCheckStockProductListAdapter(BaseActivity context, List<Map<String, Object>> objects) {
        super(context, 0, objects);
        this.activity = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The context is the BaseActivity given to the constructor, so the cast to Activity
            // holds.
            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_not_check_stock_product, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Get the data item for this position
        Map item = getItem(position);

        // Checked for every row, so a change to the picture setting applies as rows are rebound.
        boolean isLoadPicture = AndroidUtil.isCanLoadWebPicture();
        if(isLoadPicture){
            holder.mLlProductImage.setVisibility(View.VISIBLE);
            AsyncImageLoader.loadImageByPicasso(holder.mIvProductImage,
                    item.get("ProductImg").toString(), R.drawable.no_photo, getContext());
            holder.mLlProductImage.setOnClickListener(v -> {
                onProductImageClick(item, v);
            });
        }else{
            holder.mLlProductImage.setVisibility(View.GONE);
        }

        String productName = ProductUtils.getProductNameWithSpecificationProperty(item);
        holder.mTvProductName.setText(productName);

        String countStr = item.get("CurStoreCount").toString();
        String isDecimalStr = item.get("IsDecimal").toString();
        String unitStr = item.get("ProductUnitName").toString();

        // The count is cut according to IsDecimal and the user's decimal digits. The unit is then
        // appended with no space between them.
        String curStoreCountCuted = StringUtil.getCountByUnit(countStr,isDecimalStr, UserLoginInfo.getInstances().getCountDecimalDigits());


        //库存
        holder.mTvStock.setText(String.format("%s%s", curStoreCountCuted, unitStr));

        String snManage = item.get("SNManage").toString();
        // Both branches set visibility because a recycled row still carries the previous item's
        // state.
        if (snManage.equals("1")) {
            holder.mIvSnLabel.setVisibility(View.VISIBLE);
        } else {
            holder.mIvSnLabel.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void onProductImageClick(Map item, View v) {
        activity.showProductImage(item.get("ProductImg").toString());
    }

    /**
     * The fields are filled by ButterKnife.bind through the matching binding class.
     */
    static class ViewHolder {
        @BindView(R.id.iv_product_image)
        ImageView mIvProductImage;
        @BindView(R.id.iv_sn_label)
        ImageView mIvSnLabel;
        @BindView(R.id.ll_product_image)
        LinearLayout mLlProductImage;
        @BindView(R.id.tv_product_name)
        TextView mTvProductName;
        @BindView(R.id.tv_stock)
        TextView mTvStock;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
