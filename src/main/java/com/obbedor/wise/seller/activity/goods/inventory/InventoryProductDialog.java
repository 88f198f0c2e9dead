/*
 * Builds a stock-count dialog from a layout and fills it with one product's name, form,
 * properties, book stock and picture. It also keeps an editable real count that starts at the book
 * stock. createDialog sets the content view, then initAllViews (or the first setAllText) looks up
 * the views, and setAllText derives the unit name and the decimal flag. The caller reads the count
 * through getRealCount and wires the minus, plus, save and cancel views it gets from the getters,
 * using isDecimal and getUnitName to step and label the count.
 */
package com.obbedor.wise.seller.activity.goods.inventory;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.wise.seller.R;

/**
 * Dialog shown for a scanned product while counting stock: the product, its book stock and an
 * editable real count with minus/plus steps. The caller binds the buttons.
 */
public class InventoryProductDialog extends Dialog {

    private TextView productName;
    private TextView productForm;
    private TextView productProperty;
    private TextView productCount;
    private ImageView productImage;
    private EditText realCount;
    private LinearLayout minusCount;
    private LinearLayout plusCount;
    private Button saveBtn;
    private Button cancelBtn;
    private boolean decimal = false;
    private String unitName = "";

    public InventoryProductDialog(Context context) {
        super(context);
    }

    public static InventoryProductDialog createDialog(Context context) {
        InventoryProductDialog dialog = new InventoryProductDialog(context);
        // The content view must be set here before initAllViews, because every findViewById there
        // searches this layout.
        dialog.setContentView(R.layout.inventory_product_dialog);
        return dialog;
    }

    /** Looks up the views of the layout; call once after createDialog. */
    public void initAllViews() {
        productName = (TextView) findViewById(R.id.product_name);
        productForm = (TextView) findViewById(R.id.product_form);
        productProperty = (TextView) findViewById(R.id.product_property);
        productCount = (TextView) findViewById(R.id.product_count);
        productImage = (ImageView) findViewById(R.id.product_image);
        realCount = (EditText) findViewById(R.id.real_count);
        minusCount = (LinearLayout) findViewById(R.id.minus_count);
        plusCount = (LinearLayout) findViewById(R.id.plus_count);
        saveBtn = (Button) findViewById(R.id.save_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
    }

    /**
     * Fills the product rows. count is the book stock with its unit (for example "12pcs"),
     * storeCount the plain number, which is also the starting real count. isDecimal "1" allows
     * decimal counts.
     */
    public void setAllText(String name, String form, String propertyList, String count, String storeCount,
                           String picPath, String isDecimal) {
        // Views are looked up on first use, so setAllText also works when initAllViews was never
        // called.
        if (productName == null) initAllViews();
        productName.setText(name);
        productForm.setText(form);
        productProperty.setText(propertyList);
        productCount.setText(count);
        // Only the exact string "1" turns decimal counts on; null or any other value leaves them
        // off.
        decimal = "1".equals(isDecimal);
        String unit = count == null ? "" : count;
        // The unit is whatever follows the number: count "12pcs" with storeCount "12" gives "pcs",
        // and when count does not start with storeCount the whole count text is kept.
        if (storeCount != null && unit.startsWith(storeCount)) unit = unit.substring(storeCount.length());
        // Drops the marker text from the unit so that only its name remains.
        unitName = unit.replace("(基本单位)", "");
        // An empty book stock starts the real count at "0".
        setRealCount(StringUtil.isStringEmpty(storeCount) ? "0" : storeCount);
        if (StringUtil.isStringNotEmpty(picPath)) {
            AsyncImageLoader.loadImageByPicasso(productImage, picPath, R.drawable.no_photo, getContext());
        } else {
            productImage.setImageResource(R.drawable.no_photo);
        }
    }

    public String getRealCount() {
        // Surrounding spaces are dropped, so a field holding only spaces returns an empty string.
        return realCount.getText().toString().trim();
    }

    public void setRealCount(String count) {
        realCount.setText(count);
        // Puts the cursor after the new text so that typing continues at the end.
        realCount.setSelection(realCount.getText().length());
    }

    public boolean isDecimal() {
        return decimal;
    }

    public String getUnitName() {
        return unitName;
    }

    public LinearLayout getMinusCountLL() {
        return minusCount;
    }

    public LinearLayout getPlusCountLL() {
        return plusCount;
    }

    public Button getSaveBtn() {
        return saveBtn;
    }

    public Button getCancelBtn() {
        return cancelBtn;
    }
}
