package com.obbedor.wise.seller.activity.basedata;

import android.content.Intent;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.HelpCenterModuleIdConstant;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.help.HelpPageActivity;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;

public class MerchandiseSaveActivity extends BaseActivity implements View.OnClickListener,
        AsyncImageLoader.ImageCallback {
	// 1 = add, 2 = edit, 3 = detail, 4 = copy
	private int operationType;
	/**
	 * Opens the help page matching this screen's mode, picking the ModuleId from operationType.
	 */
	public void sharkAction() {
        Intent intent = new Intent();
        intent.setClass(baseContext, HelpPageActivity.class);
        if(1 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Add);
        } else if(2 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Edit);
        }else if(3 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Detail);
        }else if(4 == operationType){
        	intent.putExtra("ModuleId", HelpCenterModuleIdConstant.Product_Copy);
        }
 		// Any operationType outside 1 to 4 still opens the help page, only without a ModuleId
 		// extra.
 		startActivity(intent);
 	}
	private void focusEditTextWithKeyboard(FormEditText et) {
	    et.requestFocus();
	    // Puts the cursor after the last character, so typing continues the existing value instead
	    // of starting at its front.
	    Selection.setSelection(et.getTxtValue().getText(),
	                                et.getTxtValue().length());
	    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).
	                                   showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}
	
	SaleAndStorageBusiness saleAndStorageBusiness;
}
