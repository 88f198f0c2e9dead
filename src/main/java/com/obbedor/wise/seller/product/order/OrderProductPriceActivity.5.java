package com.obbedor.wise.seller.product.order;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;

/**
 * 单据商品价格设置
 */
public class OrderProductPriceActivity extends BaseActivity implements View.OnClickListener,View.OnFocusChangeListener{

	private boolean autoConvertEnabled;
	
	private EditView basePrice1;
	private EditView alternatePrice;
	private EditView basePriceTotal;
	private EditView basePriceSeventh;
	private EditView basePriceFifth;
	private EditView priceMainUnit;
	
	private EditView priceSecondUnit;
	private EditView priceEditTertiary;
	private EditView alternatePriceSecondUnit; 
	private EditView alternatePriceThirdUnit;
	private EditView alternatePriceFourthUnit;
	
	private EditView viceUnit2BuyPrice;
	private EditView costPriceFourthUnit;
	private UnitEntity secondUnit = new UnitEntity();
	private UnitEntity viceUnit2 = new UnitEntity();
	private UnitEntity thirdUnit = new UnitEntity();
	
	/**
	 * Index mapping used by the watchers: 0 is the main unit, 1 is secondUnit, 2 is viceUnit2 and
	 * 3 is thirdUnit. Only one index per group should be true at a time. Each programmatic setText
	 * re-enters the sibling watchers, and a second true flag would convert the value back.
	 */
	private boolean[] costEditing = {false,false,false,false};//标志各规格的输入（第一个为主规格）
	private boolean costUpdated = false;
	private boolean costLocked = false;
	/**
	 * Uses the same index mapping as costEditing, gated by alternateLocked instead of costLocked.
	 */
	private boolean[] alternateEditing = {false,false,false,false};//标志各规格的输入（第一个为主规格）
	private boolean alternateUpdated = false;
	private boolean alternateLocked = false;
	/**
	 * Uses the same index mapping for the price group, gated by editingFlag.
	 */
	private boolean[] extraFieldFlags = {false,false,false,false};//标志各规格的输入（第一个为主规格）
	private boolean mainUnitWatching = false;
	private boolean editingFlag = false;

	/**
	 * Watcher for the cost field of index 3 (thirdUnit). It derives basePriceFifth as the
	 * per-main-unit cost, then basePriceSeventh and basePriceTotal from it.
	 */
	private TextWatcher costFourthUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (costEditing[3] && !costLocked) {
				double caseUnitPrice = StringUtil.strToDouble(cs.toString());
				// For example, a case cost of 60 with a thirdUnit ratio of 10 gives a base cost of
				// 6.00. A secondUnit ratio of 4 then gives 24.00.
				double baseUnitPrice = StringUtil.div(caseUnitPrice,
						thirdUnit.getUnitRatio());
				basePriceFifth.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double boxUnitPrice = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					basePriceSeventh.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(boxUnitPrice,
									MoneyDecimalDigits), MoneyDecimalDigits));
				}
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice,
							viceUnit2.getUnitRatio());
					basePriceTotal.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(ty, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				// Records that the cost group was changed through user input. It is cleared only
				// when all cost fields are empty.
				costUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// This runs after every change, including the ones made by setText from a sibling
			// watcher. A single user edit can therefore trigger recalcPrices several times.
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			// The flags reset only when every field for a non-empty unit is blank. Empty units are
			// skipped, so clearing all relevant fields re-opens the group for conversion.
			if (StringUtil.isStringEmpty(basePriceFifth.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(basePriceSeventh
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(basePriceTotal
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil.isStringEmpty(costPriceFourthUnit
							.getText()))) {
				costLocked = false;
				costUpdated = false;
			}
		}
	};
	/**
	 * Watcher for index 0 of the price group. It multiplies the main-unit price by each non-empty
	 * unit's ratio.
	 */
	private TextWatcher priceWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			// Only the field whose flag is set converts, and never while editingFlag is true. This
			// keeps programmatic updates from echoing back.
			if (extraFieldFlags[0] && !editingFlag) {
				if (autoConvertEnabled) {
					double tx = StringUtil.strToDouble(cs.toString());
					if (!secondUnit.isEmpty()) {
						double bx = StringUtil.mul(tx,
								secondUnit.getUnitRatio());
						priceSecondUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(bx,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
					if (!viceUnit2.isEmpty()) {
						double ty = StringUtil.mul(tx,
								viceUnit2.getUnitRatio());
						viceUnit2BuyPrice.setText(StringUtil.parseMoneyEdit(
								StringUtil.doubleToStr(ty, MoneyDecimalDigits),
								MoneyDecimalDigits));
					}
					if (!thirdUnit.isEmpty()) {
						double sx = StringUtil.mul(tx,
								thirdUnit.getUnitRatio());
						priceEditTertiary.setText(StringUtil.parseMoneyEdit(
								StringUtil.doubleToStr(sx, MoneyDecimalDigits),
								MoneyDecimalDigits));
					}
				}
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				editingFlag = false;
			}
		}
	};
	/**
	 * Watcher for index 1 (secondUnit) of the price group.
	 */
	private TextWatcher priceSecondUnitWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[1] && !editingFlag) {
				double bx = StringUtil.strToDouble(cs.toString());
				// Every non-main entry is first brought down to the main unit by dividing by that
				// unit's ratio, then multiplied up for the other units. For example, with a
				// secondUnit ratio of 12, entering 24 gives a main price of 2.00. A viceUnit2
				// ratio of 6 then gives 12.00.
				double baseUnitPrice = StringUtil.div(bx,
						secondUnit.getUnitRatio());
				// The main-unit field gets doubleToStr only. Derived unit fields are also passed
				// through parseMoneyEdit.
				priceMainUnit.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice, viceUnit2.getUnitRatio());
					viceUnit2BuyPrice.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(ty, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice, thirdUnit.getUnitRatio());
					priceEditTertiary.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(sx, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				editingFlag = false;
			}
		}
	};
	/**
	 * Watcher for index 2 (viceUnit2) of the price group.
	 */
	private TextWatcher priceThirdUnitWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[2] && !editingFlag) {
				double ty = StringUtil.strToDouble(cs.toString());
				// This path divides by viceUnit2's ratio, so index 2 pairs with viceUnit2 and
				// viceUnit2BuyPrice, not with thirdUnit.
				double baseUnitPrice = StringUtil.div(ty,
						viceUnit2.getUnitRatio());
				priceMainUnit.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double bx = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					// This path formats with doubleToString before parseMoneyEdit applies
					// MoneyDecimalDigits, unlike the index 1 path, which uses doubleToStr with the
					// digit count.
					priceSecondUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(bx), MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice, thirdUnit.getUnitRatio());
					priceEditTertiary.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(sx), MoneyDecimalDigits));
				}
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				editingFlag = false;
			}

		}
	};
	/**
	 * Watcher for index 3 (thirdUnit) of the price group. It divides by thirdUnit's ratio and
	 * fills the main, secondUnit and viceUnit2 fields.
	 */
	private TextWatcher priceFourthUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			if (extraFieldFlags[3] && !editingFlag) {
				double sx = StringUtil.strToDouble(cs.toString());
				double baseUnitPrice = StringUtil.div(sx,
						thirdUnit.getUnitRatio());
				priceMainUnit.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double bx = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					priceSecondUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(bx), MoneyDecimalDigits));
				}
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice, viceUnit2.getUnitRatio());
					viceUnit2BuyPrice.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToString(ty), MoneyDecimalDigits));
				}
				mainUnitWatching = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(priceMainUnit.getText())
					&& (secondUnit.isEmpty() || StringUtil.isStringEmpty(priceSecondUnit
							.getText()))
					&& (viceUnit2.isEmpty() || StringUtil.isStringEmpty(viceUnit2BuyPrice
							.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(priceEditTertiary.getText()))) {
				mainUnitWatching = false;
				editingFlag = false;
			}

		}
	};
	/**
	 * Watcher for index 0 of the alternate price group. It follows the same rules as priceWatcher,
	 * using alternateEditing and alternateLocked.
	 */
	private TextWatcher alternatePriceWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (alternateEditing[0] && !alternateLocked) {
				// Only the main-unit entry depends on autoConvertEnabled. Entries for the other
				// units always convert.
				if (autoConvertEnabled) {
					double tx = StringUtil.strToDouble(s.toString());
					if (!secondUnit.isEmpty()) {
						double bx = StringUtil.mul(tx,
								secondUnit.getUnitRatio());
						alternatePriceSecondUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(bx,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
					if (!viceUnit2.isEmpty()) {
						double ty = StringUtil.mul(tx,
								viceUnit2.getUnitRatio());
						alternatePriceThirdUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(ty,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
					if (!thirdUnit.isEmpty()) {
						double sx = StringUtil.mul(tx,
								thirdUnit.getUnitRatio());
						alternatePriceFourthUnit
								.setText(StringUtil.parseMoneyEdit(
										StringUtil.doubleToStr(sx,
												MoneyDecimalDigits),
										MoneyDecimalDigits));
					}
				}
				// Set on any user-driven change, even when no conversion ran. It is cleared only
				// once all alternate fields for non-empty units are blank.
				alternateUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(alternatePrice.getText())
					&& (secondUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceSecondUnit.getText()))
					&& (viceUnit2.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceThirdUnit.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceFourthUnit.getText()))) {
				alternateLocked = false;
				alternateUpdated = false;
			}
		}
	};
	/**
	 * Watcher for index 1 (secondUnit) of the alternate group. It rewrites alternatePrice as the
	 * per-main-unit value before deriving the others.
	 */
	private TextWatcher alternatePriceSecondUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (alternateEditing[1] && !alternateLocked) {
				double bx = StringUtil.strToDouble(s.toString());
				double baseUnitPrice = StringUtil.div(bx,
						secondUnit.getUnitRatio());
				alternatePrice.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!viceUnit2.isEmpty()) {
					double ty = StringUtil.mul(baseUnitPrice,
							viceUnit2.getUnitRatio());
					alternatePriceThirdUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(ty, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice,
							thirdUnit.getUnitRatio());
					alternatePriceFourthUnit.setText(StringUtil.parseMoneyEdit(
							StringUtil.doubleToStr(sx, MoneyDecimalDigits),
							MoneyDecimalDigits));
				}
				alternateUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(alternatePrice.getText())
					&& (secondUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceSecondUnit.getText()))
					&& (viceUnit2.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceThirdUnit.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceFourthUnit.getText()))) {
				alternateLocked = false;
				alternateUpdated = false;
			}
		}
	};
	/**
	 * Watcher for index 2 (viceUnit2) of the alternate group. It divides by viceUnit2's ratio and
	 * fills the secondUnit and thirdUnit fields.
	 */
	private TextWatcher alternatePriceThirdUnitWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			if (alternateEditing[2] && !alternateLocked) {
				double ty = StringUtil.strToDouble(s.toString());
				double baseUnitPrice = StringUtil.div(ty,
						viceUnit2.getUnitRatio());
				alternatePrice.setText(StringUtil.doubleToStr(baseUnitPrice,
						MoneyDecimalDigits));
				if (!secondUnit.isEmpty()) {
					double bx = StringUtil.mul(baseUnitPrice,
							secondUnit.getUnitRatio());
					alternatePriceSecondUnit.setText(StringUtil
							.parseMoneyEdit(
									StringUtil.doubleToStr(bx,
											MoneyDecimalDigits),
									MoneyDecimalDigits));
				}
				if (!thirdUnit.isEmpty()) {
					double sx = StringUtil.mul(baseUnitPrice,
							thirdUnit.getUnitRatio());
					alternatePriceFourthUnit.setText(StringUtil
							.parseMoneyEdit(
									StringUtil.doubleToStr(sx,
											MoneyDecimalDigits),
									MoneyDecimalDigits));
				}
				alternateUpdated = true;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (isPriceInputComplete()) {
				recalcPrices();
			}
			if (StringUtil.isStringEmpty(alternatePrice.getText())
					&& (secondUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceSecondUnit.getText()))
					&& (viceUnit2.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceThirdUnit.getText()))
					&& (thirdUnit.isEmpty() || StringUtil
							.isStringEmpty(alternatePriceFourthUnit.getText()))) {
				alternateLocked = false;
				alternateUpdated = false;
			}
		}
	};	

}
