package com.obbedor.wise.seller.billcommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseListActivity;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.SelectRank;

/**
 * Base of the product list screens of the bills: a search bar (searchLayout the bar, searchInput its
 * input, clearSearchButton its clear button) and a rank bar (rankBar) over the list, with the handlers the
 * subclass binds to them. searchKey is the search text, classId the product class id and
 * sortStates the rank bar's sort states ("desc"/"asc"/"" per column) for the next query.
 */
public class BaseProductListActivity extends BaseListActivity {

    /** Prefix of the preference keys of these screens. */
    public static String suffix = "BaseProductList_";

    protected static final int REQUEST_SCAN = 0;
    protected static final int REQUEST_CLASS = 2;

    /** The search text of the list. */
    protected String searchKey = "";
    /** The product class the list is limited to ("" for all). */
    protected String classId = "";
    /** Sort states of the rank bar, as SelectRank.getstate() gives them. */
    protected String[] sortStates = null;
    /** Set while a search waits for its answer. */
    protected boolean isSearching = false;

    /** The search bar, its input and its clear button. */
    protected View searchLayout;
    protected EditText searchInput;
    protected View clearSearchButton;
    /** The rank bar. */
    protected SelectRank rankBar;

    /** Keeps searchKey with the input and shows the clear button while there is text. */
    protected final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            searchKey = s.toString();
            if (clearSearchButton != null) clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    };

    /** Search from the keyboard; a second search waits for the first answer. */
    protected final TextView.OnEditorActionListener searchActionListener = (v, actionId, event) -> {
        if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                || actionId == EditorInfo.IME_ACTION_GO) && !isSearching) {
            isSearching = true;
            searchKey = searchInput.getText().toString();
            reLoad();
        }
        return false;
    };

    /** Clears the search text and lists again. */
    protected final View.OnClickListener clearSearchListener = v -> {
        searchInput.setText("");
        searchKey = "";
        reLoad();
    };

    /** The rank bar's search button: shows the search bar in place of the rank bar. */
    protected final View.OnClickListener openSearchListener = v -> {
        if (rankBar != null) rankBar.setVisibility(View.GONE);
        if (searchLayout != null) searchLayout.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
    };

    /** Back from the search bar to the rank bar. */
    protected final View.OnClickListener closeSearchListener = v -> {
        if (searchLayout != null) searchLayout.setVisibility(View.GONE);
        if (rankBar != null) rankBar.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        reLoad();
    };

    /** Scans a bar code into the search. */
    protected final View.OnClickListener scanListener = v -> {
        Intent intent = new Intent(WiseActions.Scan_Action);
        intent.putExtra("ScanHint", "请扫描商品 条形码/商品编号");
        intent.putExtra("Searchkey", true);
        startActivityForResult(intent, REQUEST_SCAN);
    };

    /** Picks a product class to limit the list to. */
    protected final View.OnClickListener classListener = v -> {
        Intent intent = new Intent(WiseActions.ProductClassList_Action);
        intent.putExtra("ClassId", classId);
        intent.putExtra("ClassType", WiseActions.MerchandiseList_Action);
        startActivityForResult(intent, REQUEST_CLASS);
    };

    /** A new sort from the rank bar lists again. */
    protected final SelectRank.Rank rankListener = () -> {
        sortStates = rankBar.getstate();
        reLoad();
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        if (resultCode == 222 || (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK)) {
            String code = data.hasExtra("Barcode") ? data.getStringExtra("Barcode") : data.getStringExtra("SCAN_RESULT");
            searchInput.setText(code == null ? "" : code);
            searchKey = searchInput.getText().toString();
            reLoad();
        } else if (requestCode == REQUEST_CLASS && data.hasExtra("ClassId")) {
            classId = data.getStringExtra("ClassId");
            reLoad();
        }
    }
}
