/*
 * Shows the remittance details of an online order, all taken from launching intent extras, with
 * the amount formatted to MoneyDecimalDigits places. When a RemitCert image path is present, the
 * image is loaded into the photo view and tapping it opens a preview.
 */
package com.obbedor.wise.seller.salemodule.online;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.AsyncImageLoader;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.activity.goods.PreviewImageActivity;
import com.obbedor.wise.seller.bill.R;

public class OrderOnlineRemittanceActivity extends BaseActivity{
	private EditView remitDateView;
	private EditView remitAmtView;
	private TextView remitManText;
	private TextView remitAccountText;
	private TextView remitBankText;
	private TextView remitRemarkText;
	private ImageView remitPhotoView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_online_remittance);
		remitDateView = (EditView)findViewById(R.id.ev_remittance_date);
		remitAmtView = (EditView)findViewById(R.id.ev_remittance_amt);
		remitManText = (TextView)findViewById(R.id.tv_remittance_man);
		remitAccountText = (TextView)findViewById(R.id.tv_remittance_account);
		remitBankText = (TextView)findViewById(R.id.tv_remittance_bank);
		remitRemarkText = (TextView)findViewById(R.id.tv_remittance_remark);
		remitPhotoView = (ImageView)findViewById(R.id.iv_remittance_photo);
		initView();
	}
	private void initView(){
		TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title);
		titleBarView.setTitle("汇款信息");

		remitDateView.setText(getIntent().getStringExtra("RemitDate"));
		remitAmtView.setText(StringUtil.parseMoneyView(getIntent().getStringExtra("SaleAmt"),MoneyDecimalDigits));
		remitManText.setText(getIntent().getStringExtra("RemitBankAccountName"));
		remitAccountText.setText(getIntent().getStringExtra("RemitBankAccount"));
		remitBankText.setText(getIntent().getStringExtra("RemitBankName"));
		remitRemarkText.setText(getIntent().getStringExtra("RemitRemark"));
		String remitCert = getIntent().getStringExtra("RemitCert");
		// An empty certificate path hides the photo view, so no image is loaded and no preview can
		// be opened.
		if(StringUtil.isStringNotEmpty(remitCert)){
			AsyncImageLoader.loadImageByPicasso(remitPhotoView,remitCert,null,this);
			remitPhotoView.setOnClickListener(v->openCertPreview(remitCert,v));
		}else{
			remitPhotoView.setVisibility(View.GONE);
		}
	}
	/**
	 * Passes the same path the thumbnail was loaded from, with downloading allowed in the preview.
	 */
	private void openCertPreview(String imgPath,View v){
		Intent intent = new Intent(this, PreviewImageActivity.class);
		intent.putExtra("ImageUrl", imgPath);
		intent.putExtra("CanDownload", true);
		startActivity(intent);
	}
}
