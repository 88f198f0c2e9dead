/*
 * Builds the prompt that offers to turn on automatic product relating, and leaves showing it to
 * the caller. createDialog inflates the layout, places the window near the top and wires three
 * controls. The close icon only dismisses. Confirm posts ConfigType 17 with ConfigValue 1 and, on
 * success, sets LoginActivity.IsAutoProductRelate and opens IntelligenceReletedProduct with
 * request code 333. The check icon flips a static flag and saves it in shared preferences under a
 * key for each contact.
 */
package com.obbedor.wise.seller.order.marketing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.wise.seller.activity.login.LoginActivity;
import com.obbedor.wise.seller.order.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@tag 开启智能关联商品的提示弹窗
 */
public class IntelligenceReletedProductDialog extends Dialog {
    public IntelligenceReletedProductDialog(Context context) {
        super(context);
    }
    /**
     * The listeners act on the dialog and context of their own createDialog call. The checkbox
     * state is static, so it is shared across instances.
     */
    private static boolean isChecked = false;
    public IntelligenceReletedProductDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 创建显示对话框
     *
     * @param context 上下文内容
     * @return 对话框对象
     */
    public static IntelligenceReletedProductDialog createDialog(Context context) {

        // The layout is inflated through the static BaseActivity.baseAct rather than the passed
        // context, so that field must be non-null before this call.
        View dialogView = BaseActivity.baseAct.getLayoutInflater().inflate(R.layout.intellgence_releted_product_dialog,
                null);
        final IntelligenceReletedProductDialog dialog = new IntelligenceReletedProductDialog(context, R.style.CustomProgressDialog);
        // With cancel turned off, the back key and outside taps do nothing; only the close icon or
        // a successful confirm dismisses it.
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        dialog.getWindow().getAttributes().gravity = Gravity.TOP;
        // With TOP gravity, y is an offset of 100 down from the top edge.
        dialog.getWindow().getAttributes().y = 100;
        // Division runs before multiplication, so the remainder is dropped: a 1080 px width gives
        // 1080/10*8 = 864, and 1085 also gives 864.
        dialog.getWindow().getAttributes().width = AndroidUtil.getScreenWidth(BaseActivity.baseAct) / 10 * 8;
        dialog.getWindow().getAttributes().height = AndroidUtil.getScreenHeight(BaseActivity.baseAct) / 10 * 7;

        dialogView.findViewById(R.id.close_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
             VdsAgent.onClick(this, v);
             // Only dismisses; no config request is sent and the flag is left as it was.
             dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                JSONObject body = new JSONObject();
                try {
                    body.put("ConfigType","17");
                    // Value 1 turns the setting on; IntelligenceReletedProduct sends 0 for the
                    // same type to turn it off.
                    body.put("ConfigValue","1");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The passed context must be a ProductRelevanceActivity, because the success path
                // casts it to start the next page with request code 333.
                AsyncRequestUtil.getInstance(context).request(APPUrl.URL_SaveSysConfig, body, new SuccessCallBack() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        Intent intent = new Intent();
                        LoginActivity.IsAutoProductRelate = true;
                        intent.setClass(context, IntelligenceReletedProduct.class);
                        // Reached only on success, so a failed request leaves the dialog open for
                        // another tap.
                        dialog.dismiss();
                        ((ProductRelevanceActivity) context).startActivityForResult(intent, 333);
                    }
                });
            }
        });
        dialogView.findViewById(R.id.check_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // isChecked is static, so the first tap in a new dialog flips the value left by an
                // earlier dialog, not a fresh false.
                if(isChecked){
                    ((ImageView)dialogView.findViewById(R.id.check_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.checked_white));
                    isChecked = false;
                }else{
                    ((ImageView)dialogView.findViewById(R.id.check_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.checked_blue));
                    isChecked = true;
                }
                // The key is the contact id followed by IsShowRelatedDialog, so each logged-in
                // contact keeps its own choice. commit writes synchronously on the click thread.
                context.getSharedPreferences(APPConstants.SharedPreferences_URL,
                        Context.MODE_PRIVATE).edit().putBoolean(UserLoginInfo.getInstances().getContactId()+"IsShowRelatedDialog",isChecked).commit();
            }
        });
        return dialog;

    }

}
