/*
 * Edits the label print settings and returns the chosen fields to the caller. onCreate fills the
 * four field checkboxes, the colour and size property numbers and the barcode-first box from
 * preferences. save validates both numbers through parseProperty, writes every value back and
 * finishes with the result.
 */
package com.obbedor.wise.seller.activity.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.PreferenceUtils;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;

import java.util.ArrayList;

/**
 * 标签打印设置：which fields the label shows (name, spec, attributes, price), which product
 * property is the colour and which the size (1-5), and whether the barcode comes first. Kept per
 * user; the fields go back in "BUNDLE_LABEL_SETTING" ("labelPrintField") with RESULT_OK.
 */
public class LabelPrintSettingActivity extends BaseActivity {

    /**
     * Prefix of one preference key per field checkbox; the index in FIELD_IDS is appended, so the
     * keys end in 0 to 3.
     */
    private static final String PREF_FIELD = "LABEL_PRINT_FIELD_";
    /**
     * The order here fixes both the preference index and the position of each Boolean in the
     * returned list: name, form, attributes, price.
     */
    private static final int[] FIELD_IDS = {R.id.cb_label_name, R.id.cb_label_form, R.id.cb_label_attr, R.id.cb_label_price};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.label_print_setting);
        ((TitleBarView) findViewById(R.id.titleBar)).setTitle(getString(R.string.label_print_setting_title));
        // An unset preference reads as 1, so every field starts checked. Colour defaults to
        // property 2, size to 1, and barcode-first to on.
        for (int i = 0; i < FIELD_IDS.length; i++) {
            ((CheckBox) findViewById(FIELD_IDS[i])).setChecked(PreferenceUtils.getInt(suffix + PREF_FIELD + i, 1) == 1);
        }
        ((EditText) findViewById(R.id.et_label_color)).setText(String.valueOf(PreferenceUtils.getInt(suffix + "colorId", 2)));
        ((EditText) findViewById(R.id.et_label_size)).setText(String.valueOf(PreferenceUtils.getInt(suffix + "sizeId", 1)));
        ((CheckBox) findViewById(R.id.cb_label_barcode_first)).setChecked(PreferenceUtils.getInt(suffix + "LABEL_PRINT_FIRST", 1) == 1);
        findViewById(R.id.btn_label_setting_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Both numbers are checked before anything is written. An invalid entry such as 0, 6 or an
        // empty box shows the range toast and leaves every stored setting unchanged.
        int colorId = parseProperty(R.id.et_label_color);
        int sizeId = parseProperty(R.id.et_label_size);
        if (colorId < 0 || sizeId < 0) {
            AndroidUtil.showToast(getString(R.string.label_print_property_range));
            return;
        }
        ArrayList<Boolean> fields = new ArrayList<Boolean>();
        // Each checkbox is both stored and appended to the list, so the returned list always has
        // one entry per FIELD_IDS element, in the same order.
        for (int i = 0; i < FIELD_IDS.length; i++) {
            boolean checked = ((CheckBox) findViewById(FIELD_IDS[i])).isChecked();
            fields.add(checked);
            PreferenceUtils.putInt(suffix + PREF_FIELD + i, checked ? 1 : 0);
        }
        PreferenceUtils.putInt(suffix + "colorId", colorId);
        PreferenceUtils.putInt(suffix + "sizeId", sizeId);
        PreferenceUtils.putInt(suffix + "LABEL_PRINT_FIRST", ((CheckBox) findViewById(R.id.cb_label_barcode_first)).isChecked() ? 1 : 0);
        Bundle bundle = new Bundle();
        // ArrayList is Serializable, so the list goes into the bundle as it is.
        bundle.putSerializable("labelPrintField", fields);
        Intent result = new Intent();
        result.putExtra("BUNDLE_LABEL_SETTING", bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    /** The property number 1-5 typed in the field, or -1 when it is not one. */
    private int parseProperty(int id) {
        // For example, " 3 " trims to 3 and is returned, "7" is out of range and gives -1, and ""
        // or "abc" make parseInt throw, which also gives -1.
        try {
            int value = Integer.parseInt(((EditText) findViewById(id)).getText().toString().trim());
            return value >= 1 && value <= 5 ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
