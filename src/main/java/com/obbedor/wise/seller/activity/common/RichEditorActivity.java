/*
 * Lets the user edit a product's description as plain text. With a ProductId extra the saved
 * description is requested, and handle fills the editor once a successful answer arrives. Without
 * it, the Description extra is shown directly. The finish button returns the editor's current
 * text.
 */
package com.obbedor.wise.seller.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

import org.json.JSONException;

/**
 * Editor of a product's description. It starts from the "Description" extra, or loads the saved
 * description of the "ProductId" extra; finishing hands the text back in the "Description" extra.
 */
public class RichEditorActivity extends BaseActivity {

    private EditText editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rich_editor);
        TitleBarView titleBar = (TitleBarView) findViewById(R.id.titleBar);
        titleBar.setTitle("商品简介");
        editor = (EditText) findViewById(R.id.et_rich_editor);
        findViewById(R.id.btn_rich_editor_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The current text is returned under RESULT_OK whether or not it changed.
                data.putExtra("Description", editor.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // When ProductId is present the Description extra is ignored. The editor stays empty until
        // the answer arrives.
        if (getIntent().hasExtra("ProductId")) {
            new SaleAndStorageBusiness(this).queryCommodityDesc(getIntent().getStringExtra("ProductId"));
        } else {
            editor.setText(getIntent().getStringExtra("Description"));
        }
    }

    @Override
    public void handle(Object obj, MessageType type) {
        // Anything that is not a business answer goes to the base activity.
        if (!(obj instanceof BusinessData)) {
            super.handle(obj, type);
            return;
        }
        BusinessData bd = (BusinessData) obj;
        try {
            // Only a successful description answer fills the editor. A failed one leaves the text
            // as it is.
            if (SaleAndStorageBusiness.ACT_QUERY_COMMODITY_DESCRIPTION.equals(bd.getActionName())
                    && bd.getData().getBoolean(BusinessData.RP_IsSuccess)) {
                editor.setText(bd.getData().getJSONObject(BusinessData.PARAM_DATA).optString("ProductDesc"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
