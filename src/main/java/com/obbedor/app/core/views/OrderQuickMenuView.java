/*
 * A row view for one quick order menu entry. It inflates its layout into itself and shows the
 * MenuName from the given JSON as its title. The icon is the same drawable whatever the name, and
 * the click listener only reports the click to VdsAgent. If MenuName is missing, the JSONException
 * is printed and nothing is bound.
 */
package com.obbedor.app.core.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.wise.seller.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderQuickMenuView extends LinearLayout {
    private TextView title;

    private ImageView icon;

    public OrderQuickMenuView(Context context) {
        super(context);
    }

    public OrderQuickMenuView(Context context, JSONObject info) {
        super(context);

        // With attachToRoot set to true, the inflated children go inside this layout, so
        // findViewById in the bind methods finds tv_title and iv_icon.
        LayoutInflater.from(context).inflate(R.layout.view_order_quick_menu, this, true);
        try {
            bindTitle(info.getString("MenuName"));

            bindIcon(info.getString("MenuName"));

            bindClickListener(info.getString("MenuName"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindTitle(String name) {
        title = (TextView)findViewById(R.id.tv_title);
        title.setText(name);
    }

    private void bindIcon(String name) {
        icon = (ImageView) findViewById(R.id.iv_icon);
        icon.setImageResource(R.drawable.bg_selector_more_online);
    }

    private void bindClickListener(final String name) {
        setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });
    }

}
