/*
 * Displays the remittance details of an online order. Every value comes from Intent extras set by
 * the caller and is filled in once from onCreate; nothing is edited or sent back. The certificate
 * photo is the only interactive part.
 */
package com.obbedor.wise.seller.order.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.order.R;

/**
 * 在线订货 销售详情 汇款信息
 *
 */
public class OrderOnlineRemittanceActivity extends BaseActivity {

	private EditView remittanceDateEdit;
	private EditView remittanceAmtEdit;
	private TextView remittanceManView;
	private TextView remittanceAccountView;
	private TextView remittanceBankView;
	private TextView remittanceRemarkView;
	private ImageView remittancePhotoView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_online_remittance);
		remittanceDateEdit = (EditView)findViewById(R.id.ev_remittance_date);
		remittanceAmtEdit = (EditView)findViewById(R.id.ev_remittance_amt);
		remittanceManView = (TextView)findViewById(R.id.tv_remittance_man);
		remittanceAccountView = (TextView)findViewById(R.id.tv_remittance_account);
		remittanceBankView = (TextView)findViewById(R.id.tv_remittance_bank);
		remittanceRemarkView = (TextView)findViewById(R.id.tv_remittance_remark);
		remittancePhotoView = (ImageView)findViewById(R.id.iv_remittance_photo);
		// Views are looked up first because showRemittanceInfo writes into them.
		showRemittanceInfo();
	}

	private void showRemittanceInfo() {
		TitleBarView top = (TitleBarView) findViewById(R.id.title);
		top.setTitle("汇款信息");
		remittanceDateEdit.setText(getIntent().getStringExtra("RemitDate"));
		// The SaleAmt extra is shown as the remitted amount, formatted with
		// BaseActivity.MoneyDecimalDigits.
		remittanceAmtEdit.setText(StringUtil.parseMoneyView(
                getIntent().getStringExtra("SaleAmt"), BaseActivity.MoneyDecimalDigits));
		remittanceManView.setText(getIntent().getStringExtra("RemitBankAccountName"));
		remittanceAccountView.setText(getIntent().getStringExtra("RemitBankAccount"));
		remittanceBankView.setText(getIntent().getStringExtra("RemitBankName"));
		remittanceRemarkView.setText(getIntent().getStringExtra("RemitRemark"));
		final String certUrl = getIntent().getStringExtra("RemitCert");
		// With a certificate URL, the photo is loaded through Picasso and a tap opens it in the
		// preview page with downloading allowed; without one, the image view is hidden, so there
		// is nothing to tap.
		if(StringUtil.isStringNotEmpty(certUrl)){
			AsyncImageLoader.loadImageByPicasso(remittancePhotoView,certUrl,null,this);
			remittancePhotoView.setOnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
                public void onClick(View v) {
					VdsAgent.onClick(this, v);
					Intent intent = new Intent(OrderOnlineRemittanceActivity.this, PreviewImageActivity.class);
					// The same URL used for the thumbnail is handed to the preview page, which
					// loads the image itself.
					intent.putExtra("ImageUrl",certUrl);
					intent.putExtra("CanDownload", true);
					startActivity(intent);
				}
			});
		}else{
			remittancePhotoView.setVisibility(View.GONE);
		}
	}

}
