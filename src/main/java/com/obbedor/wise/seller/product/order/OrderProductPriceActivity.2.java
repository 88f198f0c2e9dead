package com.obbedor.wise.seller.product.order;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

/**
 * 订货商品填写价格
 */
public class OrderProductPriceActivity extends BaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener{

	/**
	 * Each unit row has four price fields, one per client tier, and the numeric suffix is the
	 * tier. The rows are the second, primary, base and third units. basePriceTotal is not part of
	 * that grid.
	 */
	private EditView secondUnitPrice1,secondUnitPrice2,secondUnitPrice3,secondUnitPrice4,
			primaryUnitPrice1,primaryUnitPrice2,primaryUnitPrice3,primaryUnitPrice4,
			basePrice1,basePrice2,basePrice3,basePrice4,basePriceTotal,
			thirdUnitPrice1,thirdUnitPrice2,thirdUnitPrice3,thirdUnitPrice4;

	/**
	 * These start as new instances rather than null, so isEmpty() can be called before any unit is
	 * loaded.
	 */
	private UnitEntity secondUnit = new UnitEntity(),viceUnit2 = new UnitEntity(),
			thirdUnit = new UnitEntity();

	private boolean hasClientRankRates;

	/**
	 * The watchers in this class only ever set baseInputActive to false and allPricesCleared to
	 * true.
	 */
	private boolean baseInputActive = false,inputChanged= false,allPricesCleared = false;

	private boolean[] fieldEdited = {false, false, false, false};

	/**
	 * Watches tier 1 of the second unit. The other three watchers repeat this logic for their own
	 * tier.
	 */
	private TextWatcher quantityWatcher1 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			// Android calls afterTextChanged after onTextChanged, so refreshPrices sees the fields
			// this watcher has already derived.
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		// If this tier is the only second-unit field with text, baseInputActive is cleared. The
		// first price typed into an empty row therefore always drives the conversion.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
				baseInputActive = false;
			// When unit 1 already has input and the whole second-unit row has just been emptied,
			// the row is marked cleared. Derived units are then left as they are instead of being
			// recomputed from an empty value.
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
			{
				allPricesCleared = true;
			}

			// No conversion runs while baseInputActive is true.
			if(fieldEdited[1] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),null,secondUnitPrice2,secondUnitPrice3,secondUnitPrice4);

				if(!allPricesCleared)
				{
					// The base price is the entered price divided by the second unit's ratio. For
					// example, 12 with a ratio of 6 gives 2.
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					// A field that has focus is skipped so that text the user is typing is not
					// overwritten.
					if (!basePrice1.hasFocus())
						basePrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),null,basePrice2,basePrice3,basePrice4);
					if (!viceUnit2.isEmpty()) {
						// The derived price uses the unrounded base price. With two digits, 10 / 3
						// = 3.333… times 3 gives 10.00, not 3.33 × 3 = 9.99. A base of 2 with a
						// ratio of 3 gives 6.
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice1.hasFocus())
							primaryUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),null,primaryUnitPrice2,primaryUnitPrice3,primaryUnitPrice4);
					}
					if (!thirdUnit.isEmpty()) {
						// Same as the primary unit. A base of 2 with a ratio of 24 gives 48.
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice1.hasFocus())
							thirdUnitPrice1.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),null,thirdUnitPrice2,thirdUnitPrice3,thirdUnitPrice4);
					}
				}
				// This flag is set even when the row was cleared and no derived unit was
				// recomputed.
				inputChanged = true;
			}
		}
	};

	/**
	 * Tier 2 of the second unit. It passes null in slot 2 and writes the tier-2 fields of the
	 * other units.
	 */
	private TextWatcher quantityWatcher2 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
				baseInputActive = false;
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
			{
				allPricesCleared = true;
			}
			if(fieldEdited[1] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),secondUnitPrice1,null,secondUnitPrice3,secondUnitPrice4);

				if(!allPricesCleared)
				{
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice2.hasFocus())
						basePrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),basePrice1,null,basePrice3,basePrice4);

					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice2.hasFocus())
							primaryUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),primaryUnitPrice1,null,primaryUnitPrice3,primaryUnitPrice4);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice2.hasFocus())
							thirdUnitPrice2.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),thirdUnitPrice1,null,thirdUnitPrice3,thirdUnitPrice4);
					}
				}
				inputChanged = true;
			}
		}
	};

	/**
	 * Tier 3 of the second unit. It passes null in slot 3 and writes the tier-3 fields of the
	 * other units.
	 */
	private TextWatcher quantityWatcher3 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
				baseInputActive = false;
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText()))
			{
				allPricesCleared = true;
			}
			if(fieldEdited[2] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),secondUnitPrice1,secondUnitPrice2,null,secondUnitPrice4);

				if(!allPricesCleared)
				{
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice3.hasFocus())
						basePrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),basePrice1,basePrice2,null,basePrice4);

					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice3.hasFocus())
							primaryUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),primaryUnitPrice1,primaryUnitPrice2,null,primaryUnitPrice4);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice3.hasFocus())
							thirdUnitPrice3.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),thirdUnitPrice1,thirdUnitPrice2,null,thirdUnitPrice4);
					}
				}
				inputChanged = true;
			}
		}
	};


	/**
	 * Tier 4 of the second unit. It passes null in slot 4 and writes the tier-4 fields of the
	 * other units.
	 */
	private TextWatcher quantityWatcher4 = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			if(isPriceInputComplete())
				refreshPrices();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			//若仅本编辑框有内容，则baseInputActive=false
			if(StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText()))
				baseInputActive = false;
			if(hasInputInUnit(1) && baseInputActive
					&& StringUtil.isStringEmpty(secondUnitPrice4.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice1.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice2.getText())
					&& StringUtil.isStringEmpty(secondUnitPrice3.getText()))
			{
				allPricesCleared = true;
			}
			if(fieldEdited[3] && !baseInputActive)
			{
				//设有客户分级单价时，按当前价格更新其他等级价格
				if(hasClientRankRates)
					distributePriceByUnit(s.toString(),secondUnitPrice1,secondUnitPrice2,secondUnitPrice3,null);

				if(!allPricesCleared)
				{
					double basePrice = StringUtil.div(StringUtil.strToDouble(s.toString()), secondUnit.getUnitRatio());
					if (!basePrice4.hasFocus())
						basePrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(basePrice, MoneyDecimalDigits), MoneyDecimalDigits));
					//设有客户分级单价时，按当前价格更新其他等级价格
					if(hasClientRankRates)
						distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(basePrice),MoneyDecimalDigits),basePrice1,basePrice2,basePrice3,null);

					if (!viceUnit2.isEmpty()) {
						double primaryUnitPriceTmp = StringUtil.mul(basePrice, viceUnit2.getUnitRatio());
						if (!primaryUnitPrice4.hasFocus())
							primaryUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(primaryUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(primaryUnitPriceTmp),MoneyDecimalDigits),primaryUnitPrice1,primaryUnitPrice2,primaryUnitPrice3,null);
					}
					if (!thirdUnit.isEmpty()) {
						double thirdUnitPriceTmp = StringUtil.mul(basePrice, thirdUnit.getUnitRatio());
						if (!thirdUnitPrice4.hasFocus())
							thirdUnitPrice4.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(thirdUnitPriceTmp, MoneyDecimalDigits), MoneyDecimalDigits));
						//设有客户分级单价时，按当前价格更新其他等级价格
						if(hasClientRankRates)
							distributePriceByUnit(StringUtil.doubleToStr(Double.valueOf(thirdUnitPriceTmp),MoneyDecimalDigits),thirdUnitPrice1,thirdUnitPrice2,thirdUnitPrice3,null);
					}
				}
				inputChanged = true;
			}
		}
	};
}
