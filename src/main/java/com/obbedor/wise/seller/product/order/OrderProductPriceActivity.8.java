package com.obbedor.wise.seller.product.order;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.EditView;
import com.obbedor.wise.seller.basedata.R;
import com.obbedor.wise.seller.order.product.entity.UnitEntity;
import com.obbedor.wise.seller.product.MerchandiseSaveActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity edits the prices of a product per unit. There is a base unit row and up to three
 * vice unit rows, each with four sale prices and three further prices. Focus changes update the
 * editing flags, and clicks toggle the price tip area.
 */
public class OrderProductPriceActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
	
	/**
	 * This is the base unit row. The first four fields are the retail price and client rank prices
	 * 1 to 3. Focus on the remaining three is tracked at index 0 of costEditing, alternateEditing
	 * and extraFieldFlags.
	 */
	private EditView basePrice1;
	private EditView basePrice2;
	private EditView basePrice3;
	private EditView basePrice4;
	private EditView basePriceFifth;
	private EditView alternatePrice;
	private EditView basePriceSeventh;
	
	/**
	 * This is the first vice unit row, tied to unitEntityOne. It has the same layout and is
	 * tracked at index 1.
	 */
	private EditView secondUnitPrice1;
	private EditView secondUnitPrice2;
	private EditView secondUnitPrice3;
	private EditView secondUnitPrice4;
	private EditView costPriceSecondUnit;
	private EditView alternatePriceSecondUnit;
	private EditView priceSecondUnit;
	
	/**
	 * This is the second vice unit row. Despite the names, its values go into unitEntityTwo and
	 * the "ViceUnit2" extra, and it is tracked at index 2.
	 */
	private EditView primaryUnitPrice1;
	private EditView primaryUnitPrice2;
	private EditView primaryUnitPrice3;
	private EditView primaryUnitPrice4;
	private EditView basePriceTotal;
	private EditView alternatePriceThirdUnit;
	private EditView viceUnit2BuyPrice;
	
	/**
	 * This is the third vice unit row. Its values are saved into baseUnitEntity and the
	 * "ViceUnit3" extra, and it is tracked at index 3.
	 */
	private EditView thirdUnitPrice1;
	private EditView thirdUnitPrice2;
	private EditView thirdUnitPrice3;
	private EditView thirdUnitPrice4;
	private EditView costPriceFourthUnit;
	private EditView alternatePriceFourthUnit;
	private EditView priceEditTertiary;

	/**
	 * An entity whose isEmpty() is true means that vice unit is not set up. Its row is then
	 * skipped in vice focus tracking, counts as complete in the section checks, and is not written
	 * when saving.
	 */
	private UnitEntity unitEntityOne = new UnitEntity();
	private UnitEntity unitEntityTwo  = new UnitEntity();
	private UnitEntity baseUnitEntity = new UnitEntity();
	
	private boolean baseInputActive = false;
	private boolean inputChanged = false;
	private boolean autoConvertEnabled;

	/**
	 * Index 0 starts as true, unlike the others, before any field has taken focus.
	 */
	private boolean[] fieldEnabledFlags = {true,false,false,false};

	/**
	 * These are the ratios of the three vice units, at indexes 0 to 2. A base price multiplied by
	 * a ratio gives that unit's price.
	 */
	private double[] ratioValues; //换算比率

	/**
	 * fieldEdited, primaryPriceEdited and thirdPriceEdited hold the focus state of the four sale
	 * prices in vice rows 1, 2 and 3.
	 */
	private boolean[] fieldEdited = {false,false,false,false};
	private boolean[] primaryPriceEdited = {false,false,false,false};
	private boolean[] thirdPriceEdited = {false,false,false,false};
	
	private boolean[] costEditing = {false,false,false,false};
	private boolean costUpdated = false;
	private boolean costLocked = false;
	
	private boolean[] alternateEditing = {false,false,false,false};
	private boolean alternateUpdated = false;
	private boolean alternateLocked = false;


	private boolean[] extraFieldFlags = {false,false,false,false};

	private boolean mainUnitWatching = false;
	private boolean editingFlag = false;
	private boolean pendingRefresh = false;
	private boolean tipExpanded = false; //价格说明区域是否展开

	private void putViceUnit2Prices(Intent cc) {
		if(!unitEntityTwo.isEmpty()){
			// For product type 0, the prices are written into the shared
			// MerchandiseSaveActivity.unitJSONArray at index 2, not into the entity, so the
			// ViceUnit2 extra carries the entity unchanged. If the array has no entry at index 2,
			// the JSONException is only printed and none of these prices are stored.
			if(BusiUtil.getProductType() == 0){
				try {
					JSONObject vic2 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(2);
					vic2.put("SalePrice",primaryUnitPrice1.getText());
					vic2.put("BuyPrice",viceUnit2BuyPrice.getText());
					vic2.put("PFPrice",basePriceTotal.getText());
					vic2.put("LowerPrice", alternatePriceThirdUnit.getText());
					vic2.put("PFPrice1",primaryUnitPrice2.getText());
					vic2.put("PFPrice2",primaryUnitPrice3.getText());
					vic2.put("PFPrice3",primaryUnitPrice4.getText());
					// ClientPFPrice1 to 3 receive the same text as PFPrice1 to 3.
					vic2.put("ClientPFPrice1",primaryUnitPrice2.getText());
					vic2.put("ClientPFPrice2",primaryUnitPrice3.getText());
					vic2.put("ClientPFPrice3",primaryUnitPrice4.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}else{
				unitEntityTwo.setPFPrice(basePriceTotal.getText());
				unitEntityTwo.setPFPrice1(primaryUnitPrice2.getText());
				unitEntityTwo.setPFPrice2(primaryUnitPrice3.getText());
				unitEntityTwo.setPFPrice3(primaryUnitPrice4.getText());
				unitEntityTwo.setLSPrice(primaryUnitPrice1.getText());
				unitEntityTwo.setZDPrice(alternatePriceThirdUnit.getText());
				unitEntityTwo.setCKPrice(viceUnit2BuyPrice.getText());
			}
		}
		// The extra is added even when unitEntityTwo is empty, so the receiver always finds the
		// key.
		cc.putExtra("ViceUnit2",unitEntityTwo);
	}
	
	private void putViceUnit3Prices(Intent cc){
		if(!baseUnitEntity.isEmpty()){
			// This works like putViceUnit2Prices, but it uses JSON entry index 3 and takes its
			// values from the third vice row.
			if(BusiUtil.getProductType() == 0){
				try {
					JSONObject vic3 = MerchandiseSaveActivity.unitJSONArray.getJSONObject(3);
					vic3.put("SalePrice",thirdUnitPrice1.getText());
					vic3.put("BuyPrice",priceEditTertiary.getText());
					vic3.put("PFPrice",costPriceFourthUnit.getText());
					vic3.put("LowerPrice", alternatePriceFourthUnit.getText());
					vic3.put("ClientPFPrice1",thirdUnitPrice2.getText());
					vic3.put("ClientPFPrice2",thirdUnitPrice3.getText());
					vic3.put("ClientPFPrice3",thirdUnitPrice4.getText());
					vic3.put("PFPrice1",thirdUnitPrice2.getText());
					vic3.put("PFPrice2",thirdUnitPrice3.getText());
					vic3.put("PFPrice3",thirdUnitPrice4.getText());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				baseUnitEntity.setPFPrice(costPriceFourthUnit.getText());
				baseUnitEntity.setPFPrice1(thirdUnitPrice2.getText());
				baseUnitEntity.setPFPrice2(thirdUnitPrice3.getText());
				baseUnitEntity.setPFPrice3(thirdUnitPrice4.getText());
				baseUnitEntity.setLSPrice(thirdUnitPrice1.getText());
				baseUnitEntity.setZDPrice(alternatePriceFourthUnit.getText());
				baseUnitEntity.setCKPrice(priceEditTertiary.getText());
			}

		}
		cc.putExtra("ViceUnit3",baseUnitEntity);
	}



	@Override
	@Instrumented
	public void onFocusChange(View v, boolean hasFocus) {
		VdsAgent.onFocusChange(this, v, hasFocus);

		// These flags latch on focus loss. This method only sets them to true, so a later focus
		// change does not reset them.
		if (!hasFocus && inputChanged) {
			this.baseInputActive = true;
		}
		if(!hasFocus && costUpdated){
			this.costLocked = true;
		}

		if(!hasFocus && alternateUpdated){
			this.alternateLocked = true;
		}

		if(!hasFocus && editingFlag){
			this.pendingRefresh = true;
		}

		// The base unit row is tracked whatever the value of autoConvertEnabled. In every tracking
		// array, index 0 belongs to the base unit and indexes 1 to 3 belong to the vice units in
		// row order.
		if(v.equals(basePrice1.getEtInput())){
			fieldEnabledFlags[0] = hasFocus;
		}else if(v == basePrice2.getEtInput()){
			fieldEnabledFlags[1] = hasFocus;
		}else if(v == basePrice3.getEtInput()){
			fieldEnabledFlags[2] = hasFocus;
		}else if(v == basePrice4.getEtInput()){
			fieldEnabledFlags[3] = hasFocus;
		}else if(v == basePriceFifth.getEtInput()){
			costEditing[0] = hasFocus;
		}else if(v == alternatePrice.getEtInput()){
			alternateEditing[0] = hasFocus;
		}else if(v == basePriceSeventh.getEtInput()){
			extraFieldFlags[0] = hasFocus;
		}


		// Vice rows are tracked only when auto conversion is on and their unit is configured.
		// Otherwise their array entries keep their last values.
		if(autoConvertEnabled){
			if(!unitEntityOne.isEmpty()){
				if(v == secondUnitPrice1.getEtInput()){
					fieldEdited[0] = hasFocus;
				}else if(v == secondUnitPrice2.getEtInput()){
					fieldEdited[1] = hasFocus;
				}else if(v == secondUnitPrice3.getEtInput()){
					fieldEdited[2] = hasFocus;
				}else if(v == secondUnitPrice4.getEtInput()){
					fieldEdited[3] = hasFocus;
				}else if(v == costPriceSecondUnit.getEtInput()){
					costEditing[1] = hasFocus;
				}else if(v == alternatePriceSecondUnit.getEtInput()){
					alternateEditing[1] = hasFocus;
				}else if(v == priceSecondUnit.getEtInput()){
					extraFieldFlags[1] = hasFocus;
				}
			}

			if(!unitEntityTwo.isEmpty()){

				if(v == primaryUnitPrice1.getEtInput()){//零售价
					primaryPriceEdited[0] = hasFocus;
				}else if(v == primaryUnitPrice2.getEtInput()){ //客户等级价1
					primaryPriceEdited[1] = hasFocus;
				}else if(v == primaryUnitPrice3.getEtInput()){ //客户等级价2
					primaryPriceEdited[2] =  hasFocus;
				}else if(v == primaryUnitPrice4.getEtInput()){ //客户等级价3
					primaryPriceEdited[3] = hasFocus;
				}else if(v == basePriceTotal.getEtInput()){
					costEditing[2] = hasFocus;
				}else if(v == alternatePriceThirdUnit.getEtInput()){
					alternateEditing[2] = hasFocus;
				}else if(v == viceUnit2BuyPrice.getEtInput()){
					extraFieldFlags[2] = hasFocus;

				}

			}

			if(!baseUnitEntity.isEmpty()){
				if(v == thirdUnitPrice1.getEtInput()){//零售价
					thirdPriceEdited[0] = hasFocus;
				}else if(v == thirdUnitPrice2.getEtInput()){ //客户等级价1
					thirdPriceEdited[1] = hasFocus;
				}else if(v == thirdUnitPrice3.getEtInput()){ //客户等级价2
					thirdPriceEdited[2] =  hasFocus;
				}else if(v == thirdUnitPrice4.getEtInput()){ //客户等级价3
					thirdPriceEdited[3] = hasFocus;
				}else if(v == costPriceFourthUnit.getEtInput()){
					costEditing[3] = hasFocus;
				}else if(v == alternatePriceFourthUnit.getEtInput()){
					alternateEditing[3] = hasFocus;
				}else if(v == priceEditTertiary.getEtInput()){
					extraFieldFlags[3] = hasFocus;
				}

			}
		}
	}



	/**
	 * 根据换算比率，自动换算单价
	 * 四个输入框中为空的那一个即锚点单价所在的位置
	 * @param anchorVal 锚点单价值
	 * @param anchorField 基本单位输入框
	 * @param fieldOne 第一个副单位输入框
	 * @param fieldTwo 第二个副单位输入框
	 * @param fieldThree 第三个副单位输入框
	 */

	private void distributePriceByUnit(String anchorVal,EditView anchorField,EditView fieldOne,EditView fieldTwo,EditView fieldThree){
		// A null argument marks where the anchor price sits. If anchorField is null, anchorVal is
		// the base unit price. Otherwise the first null among fieldOne to fieldThree names the
		// vice unit it belongs to, and anchorField receives the base price. Exactly one of the
		// four is expected to be null, and the branches are tested in that order.
		if(anchorField == null){
			// Going from base to vice is a multiplication by each ratio. With ratioValues {6, 24,
			// 48} and a base price of 2, the three fields get 12, 48 and 96.
			double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
			double tmp1 = StringUtil.mul(baseVal, ratioValues[0]);
			double tmp2 = StringUtil.mul(baseVal, ratioValues[1]);
			double tmp3 = StringUtil.mul(baseVal, ratioValues[2]);

			if(StringUtil.isStringNotEmpty(StringUtil.doubleToStr(tmp1,MoneyDecimalDigits)) && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
				fieldOne.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(tmp1,MoneyDecimalDigits), MoneyDecimalDigits));
			}else{
				fieldOne.setText("");
			}
			if(StringUtil.isStringNotEmpty(StringUtil.doubleToString(tmp2)) && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
				fieldTwo.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(tmp2,MoneyDecimalDigits), MoneyDecimalDigits));
			}else{
				fieldTwo.setText("");
			}
			if(StringUtil.isStringNotEmpty(StringUtil.doubleToString(tmp3)) && BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
				fieldThree.setText(StringUtil.parseMoneyEdit(StringUtil.doubleToStr(tmp3,MoneyDecimalDigits), MoneyDecimalDigits));
			}else{
				fieldThree.setText("");
			}
		}else{
			if(fieldOne == null){
				// Here the anchor is the first vice price. The base price is recovered by dividing
				// by that unit's ratio, and the other vice prices are rebuilt from the base. With
				// ratios {6, 24, 48} and 12 entered for the first vice unit, the base becomes 2
				// and the others become 48 and 96.
				double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
				double tmp1 = StringUtil.div(baseVal, ratioValues[0]);
				double tmp2 = StringUtil.mul(tmp1,ratioValues[1]);
				double tmp3 = StringUtil.mul(tmp1,ratioValues[2]);

				// The recovered base price is written only with the retail price permission.
				// Otherwise the base field keeps its old text.
				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					anchorField.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp1))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp1),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}

				if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
					fieldTwo.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp2))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp2),MoneyDecimalDigits), MoneyDecimalDigits):"");
					fieldThree.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp3))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp3),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}
			}else if(fieldTwo == null){
				double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
				// Same as above, but the anchor belongs to the second vice unit. With ratios {6,
				// 24, 48} and 48 entered, the base becomes 2 and the others become 12 and 96.
				double tmp2 = StringUtil.div(baseVal, ratioValues[1]);
				double tmp1 = StringUtil.mul(tmp2,ratioValues[0]);
				double tmp3 = StringUtil.mul(tmp2,ratioValues[2]);

				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					anchorField.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp2))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp2),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}

				if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
					fieldOne.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp1))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp1),MoneyDecimalDigits), MoneyDecimalDigits):"");
					fieldThree.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp3))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp3),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}
			}else if(fieldThree == null){
				double baseVal = StringUtil.strToDouble(StringUtil.parseMoneyEdit(anchorVal, MoneyDecimalDigits));
				double tmp3 = StringUtil.div(baseVal, ratioValues[2]);
				double tmp1 = StringUtil.mul(tmp3,ratioValues[0]);
				double tmp2 = StringUtil.mul(tmp3,ratioValues[1]);

				if(BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice)){
					anchorField.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp3))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp3),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}

				if(BusiUtil.getBasePerm(BusiUtil.Perm_ClientRankPrice)){
					fieldOne.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp1))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp1),MoneyDecimalDigits), MoneyDecimalDigits):"");
					fieldTwo.setText(StringUtil.isStringNotEmpty(StringUtil.doubleToString(Double.valueOf(tmp2))) ?
							StringUtil.parseMoneyEdit(StringUtil.doubleToStr(Double.valueOf(tmp2),MoneyDecimalDigits), MoneyDecimalDigits):"");
				}
			}

		}
	}


	/**
	 * 判断除指定单位外的其他单位是否已填写单价
	 * @param objectIndex 单位序号，0为基本单位，1-3为各副单位
	 * @return
	 */
	private boolean hasInputInUnit(int objectIndex) {
		// Only the four sale price fields of the other units count, that is the retail price and
		// the three rank prices. The cost, lower and extra fields are ignored. The result is false
		// when auto conversion is off or objectIndex is outside 0 to 3.
		if (autoConvertEnabled) {

			if(objectIndex == 0){
				if (StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice4.getText())) {
					return true;
				}
			}else if(objectIndex == 1){
				if(StringUtil.isStringNotEmpty(basePrice1.getText())
						|| StringUtil.isStringNotEmpty(basePrice2.getText())
						|| StringUtil.isStringNotEmpty(basePrice3.getText())
						|| StringUtil.isStringNotEmpty(basePrice4.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice4.getText())) {
					return true;
				}
			}else if(objectIndex == 2){
				if(StringUtil.isStringNotEmpty(basePrice1.getText())
						|| StringUtil.isStringNotEmpty(basePrice2.getText())
						|| StringUtil.isStringNotEmpty(basePrice3.getText())
						|| StringUtil.isStringNotEmpty(basePrice4.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(thirdUnitPrice4.getText())) {
					return true;
				}
			}else if(objectIndex == 3){
				if(StringUtil.isStringNotEmpty(basePrice1.getText())
						|| StringUtil.isStringNotEmpty(basePrice2.getText())
						|| StringUtil.isStringNotEmpty(basePrice3.getText())
						|| StringUtil.isStringNotEmpty(basePrice4.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(secondUnitPrice4.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice1.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice2.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice3.getText())
						|| StringUtil.isStringNotEmpty(primaryUnitPrice4.getText())) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * 判断单价设置是否结束
	 * @return
	 */

	private boolean isPriceInputComplete() {
		// This is true only when auto conversion is on and all four sections report no committed
		// input. Each section check is true when its fields are either empty or are the one
		// holding focus.
		return this.autoConvertEnabled && hasUnfilledMainPrice() && hasUnfilledSecondPrice() && hasUnfilledViceUnit2Price() && hasUnfilledViceUnit3Price();

	}

	/**
	 * 判断基本单位部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */
	private boolean hasUnfilledMainPrice(){
		// This returns true when every base unit field is empty or focused, so text in the focused
		// field does not count. With client rank prices off, basePrice2 to basePrice4 are not
		// checked.
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		boolean result = true;
		if(rankItem){
			if((!StringUtil.isStringEmpty(basePriceFifth.getText()) && !basePriceFifth.hasFocus())
					|| (!StringUtil.isStringEmpty(basePrice2.getText()) && !basePrice2.hasFocus()) //基本客户等级价1
					|| (!StringUtil.isStringEmpty(basePrice3.getText()) && !basePrice3.hasFocus()) //基本客户等级价2
					|| (!StringUtil.isStringEmpty(basePrice4.getText()) && !basePrice4.hasFocus()) //基本客户等级价3
					|| (!StringUtil.isStringEmpty(basePrice1.getText()) && !basePrice1.hasFocus()) //基本零售价
					|| (!StringUtil.isStringEmpty(alternatePrice.getText()) && !alternatePrice.hasFocus())
					|| (!StringUtil.isStringEmpty(basePriceSeventh.getText()) && !basePriceSeventh.hasFocus())) {
				result = false;
			}
		}else{
			if((!StringUtil.isStringEmpty(basePriceFifth.getText()) && !basePriceFifth.hasFocus())
					|| (!StringUtil.isStringEmpty(basePrice1.getText()) && !basePrice1.hasFocus()) //基本零售价
					|| (!StringUtil.isStringEmpty(alternatePrice.getText()) && !alternatePrice.hasFocus())
					|| (!StringUtil.isStringEmpty(basePriceSeventh.getText()) && !basePriceSeventh.hasFocus())) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 判断第一个副单位部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */

	private boolean hasUnfilledSecondPrice(){
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		// An empty unitEntityOne counts as true, so an unconfigured unit cannot block completion.
		// With client rank prices off, secondUnitPrice2 to secondUnitPrice4 are not checked.
		boolean result = false;
		if(rankItem){
			if(unitEntityOne.isEmpty() || ((StringUtil.isStringEmpty(costPriceSecondUnit.getText()) || costPriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice2.getText()) || secondUnitPrice2.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice3.getText()) || secondUnitPrice3.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice4.getText()) || secondUnitPrice4.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice1.getText()) || secondUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceSecondUnit.getText()) || alternatePriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceSecondUnit.getText()) || priceSecondUnit.hasFocus()))){
				result = true;
			}

		}else{
			if(unitEntityOne.isEmpty() || ((StringUtil.isStringEmpty(costPriceSecondUnit.getText()) || costPriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(secondUnitPrice1.getText()) || secondUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceSecondUnit.getText()) || alternatePriceSecondUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceSecondUnit.getText()) || priceSecondUnit.hasFocus()))){
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断副单位2部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */

	private boolean hasUnfilledViceUnit2Price(){
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		// The same rule applies to the unitEntityTwo row.
		boolean result = false;
		if(rankItem){
			if(unitEntityTwo.isEmpty() || ((StringUtil.isStringEmpty(basePriceTotal.getText()) || basePriceTotal.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice2.getText()) || primaryUnitPrice2.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice3.getText()) || primaryUnitPrice3.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice4.getText()) || primaryUnitPrice4.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice1.getText()) || primaryUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceThirdUnit.getText()) || alternatePriceThirdUnit.hasFocus())
					&& (StringUtil.isStringEmpty(viceUnit2BuyPrice.getText()) || viceUnit2BuyPrice.hasFocus()))){
				result = true;
			}

		}else{
			if(unitEntityTwo.isEmpty()
					|| ((StringUtil.isStringEmpty(basePriceTotal.getText()) || basePriceTotal.hasFocus())
					&& (StringUtil.isStringEmpty(primaryUnitPrice1.getText()) || primaryUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceThirdUnit.getText()) || alternatePriceThirdUnit.hasFocus())
					&& (StringUtil.isStringEmpty(viceUnit2BuyPrice.getText()) || viceUnit2BuyPrice.hasFocus()))){
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断副单位3部分的单价是否存在非空且没有获得焦点的
	 * @return
	 */

	private boolean hasUnfilledViceUnit3Price(){
		boolean rankItem = UserLoginInfo.getInstances().isOpenClientRankPrice();
		// The same rule applies to the baseUnitEntity row.
		boolean result = false;
		if(rankItem){
			if(baseUnitEntity.isEmpty() || ((StringUtil.isStringEmpty(costPriceFourthUnit.getText()) || costPriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice2.getText()) || thirdUnitPrice2.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice3.getText()) || thirdUnitPrice3.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice4.getText()) || thirdUnitPrice4.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice1.getText()) || thirdUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceFourthUnit.getText()) || alternatePriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceEditTertiary.getText()) || priceEditTertiary.hasFocus()))){
				result = true;
			}

		}else{
			if(baseUnitEntity.isEmpty() || ((StringUtil.isStringEmpty(costPriceFourthUnit.getText()) || costPriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(thirdUnitPrice1.getText()) || thirdUnitPrice1.hasFocus())
					&& (StringUtil.isStringEmpty(alternatePriceFourthUnit.getText()) || alternatePriceFourthUnit.hasFocus())
					&& (StringUtil.isStringEmpty(priceEditTertiary.getText()) || priceEditTertiary.hasFocus()))){
				result = true;
			}
		}
		return result;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		// Only the tip button is handled. tipExpanded must match the visibility of ll_tip_area,
		// because the title, icon and area are all switched together based on it.
		if(view.getId() == R.id.ll_tip_btn){
			if(tipExpanded){
				tipExpanded = false;
				((TextView)findViewById(R.id.tv_tip_title)).setText("了解相关价格");
				((ImageView)findViewById(R.id.iv_tip_icon)).setImageResource(R.drawable.arrow_down);
				findViewById(R.id.ll_tip_area).setVisibility(View.GONE);
			}else{
				tipExpanded = true;
				((TextView)findViewById(R.id.tv_tip_title)).setText("收起");
				((ImageView)findViewById(R.id.iv_tip_icon)).setImageResource(R.drawable.arrow_up);
				findViewById(R.id.ll_tip_area).setVisibility(View.VISIBLE);
			}
		}
	}
}
