/*
 * Lists the component products of a package from the JSON array in the "PackageDetail" extra.
 * initView sets the title, shows the item count, then inflates one row per array element into
 * product_list. Each row shows the name with form and properties, the price, the count with its
 * unit, and the amount.
 */
package com.obbedor.wise.seller.activity.goods.sale;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成分商品
 */
public class ProductPackageInfoActivity extends BaseActivity {
    private TitleBarView titleBar = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_product_detail);
        initView();
    }

    private void initView() {
        titleBar = (TitleBarView)findViewById(R.id.titleBar);
        titleBar.setTitle("成分商品");

        // Without the extra, only the title bar is filled and the list stays empty.
        if(getIntent().hasExtra("PackageDetail"))
        {
            String  pakageStr = getIntent().getStringExtra("PackageDetail");
            try {
                JSONArray packageDetail = new JSONArray(pakageStr);
                if(packageDetail != null) {
                    // The header shows the element count, e.g. three elements give "共3种商品".
                    int size = packageDetail.length();
                    ((TextView)findViewById(R.id.title)).setText("共" + size +"种商品");
                    LinearLayout productListView = (LinearLayout)findViewById(R.id.product_list);
                    for(int i=0;i<packageDetail.length();i++)
                    {
                        View v = getLayoutInflater().inflate(R.layout.pt_product_list_item,  null);
                        // The first row hides its top divider, so there is no line above the list.
                        if(i==0) {
                            v.findViewById(R.id.first_line).setVisibility(View.GONE);//第一行不显示
                        }
                        JSONObject detail = packageDetail.getJSONObject(i);
                        String productName = BusiUtil.getValue(detail,"ProductName");
                        String salePrice = BusiUtil.getValue(detail,"PTPrice");
                        String count = BusiUtil.getValue(detail,"PTCount");
                        String money = BusiUtil.getValue(detail,"PTAmt");
                        String unitName = BusiUtil.getValue(detail,"UnitName");
                        TextView productNameTv = (TextView)v.findViewById(R.id.productName);
                        TextView countTv = (TextView)v.findViewById(R.id.count);
                        TextView priceTv = (TextView)v.findViewById(R.id.price);
                        TextView tAmtTv = (TextView)v.findViewById(R.id.totalAmt);
                        String productMode = BusiUtil.getValue(detail,"ProductForm");
                        String props = BusiUtil.getValue(detail,"PropertyList");
                        props = BusiUtil.formatPropertyList(props);
                        // Properties are dropped for product type 2, so the name shows at most the
                        // product form.
                        if(BusiUtil.getProductType() == 2){
                            props = "";
                        }
                        // Empty parts and their slashes are skipped, e.g. name "Tea", form
                        // "Bottle", no properties gives "Tea/Bottle".
                        productNameTv.setText(StringUtil.replaceNullStr(productName)+(StringUtil.isStringEmpty(productMode) ? "" : "/"+productMode)+(StringUtil.isStringEmpty(props) ? "" : "/" + props));

                        // Price and amount use the same MoneyDecimalDigits formatting.
                        priceTv.setText(StringUtil.parseMoneyView(salePrice, MoneyDecimalDigits));
                        // Count and unit are joined with no space, e.g. "3" and "box" give "3box".
                        countTv.setText(count + unitName);
                        tAmtTv.setText(StringUtil.parseMoneyView(money, MoneyDecimalDigits));
                        productListView.addView(v);
                    }
                }

            } catch (JSONException e) {
                // A bad element stops the loop, but rows already added stay on screen.
                e.printStackTrace();
            }
        }
    }
}
