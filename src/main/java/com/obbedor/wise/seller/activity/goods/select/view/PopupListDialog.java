package com.obbedor.wise.seller.activity.goods.select.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A dialog holding one list; a tap on a row goes to the given listener, which closes it.
 */
public class PopupListDialog extends Dialog {

    public PopupListDialog(Context context, BaseAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(context);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);
        setContentView(list);
    }
}
