package com.obbedor.app.core.views;

import android.content.Context;
import android.util.AttributeSet;

import com.obbedor.wise.seller.R;

/**
 * A multi-line field (remark) of a filter (search) menu: a label over the field. Read from the layout tag (app namespace): label, hint, text.
 */
public class SearchRemarkEditText extends SearchFormEditText {

	public SearchRemarkEditText(Context context) {
		this(context, null);
	}

	public SearchRemarkEditText(Context context, AttributeSet attrs) {
		super(context, attrs, R.layout.view_search_remark_edit_text, R.id.sr_label, R.id.sr_value);
	}
}
