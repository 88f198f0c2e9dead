package com.obbedor.wise.seller.salemodule.saleorder;
import android.os.Handler;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPUrl;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.DoubleUtil;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.common.net.AsyncRequestUtil;
import com.obbedor.app.core.common.net.SuccessCallBack;
import com.obbedor.app.core.views.DropDownView;
import com.obbedor.app.core.views.FormCanEditSaleSpinner;
import com.obbedor.app.core.views.FormEditText;
import com.obbedor.wise.seller.activity.goods.sale.ClientBusiUserUtil;
import com.obbedor.wise.seller.bill.R;
import com.obbedor.wise.seller.billcommon.TipActivity;
import com.obbedor.wise.seller.business.SaleOrderBusiness;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleOrderAdd extends BaseActivity implements View.OnClickListener{
    public static List<Map<String,Object>> listData = new ArrayList<Map<String, Object>>();

    private final String billDate;
    private final String loginUserId;
    ClientBusiUserUtil clientBusiUserUtil;
    private String accountKey;
    private DropDownView saleUserView;

    private FormCanEditSaleSpinner clientSpinner;
    private String clientBusiUserId;

    private boolean isRetail;//true零售，false批发
    private JSONObject currentProduct;
    private AutoCompleteTextView clientAutoComplete;
    private boolean isClientSelected;
    private boolean isPrintEnabled;
    private String billStatus;
    private boolean hasDeliveryInfo;

    private int editMode;

    Handler handler;
    private DropDownView branchDropDown;
    private String clientRank;
    private boolean isDiscountDetailOpen;
    private int blankWarehouseCount;
    private volatile int pendingPriceCount;

    /**
     * 获取选择的所有仓库
     * @return 以逗号分隔的仓库编号，未开启多仓时为空
     */
    private String getWarehouseIds()
    {
        // Duplicate and empty warehouse ids are dropped. The join order follows HashSet iteration
        // and is not fixed. For example, rows A, A, "", B produce "A,B" or "B,A".
        if(UserLoginInfo.getInstances().getIsOpenMultiWarehouse())
        {
            String warehouseIds = "";
            Set<String> ids = new HashSet<>();
            for(Map<String,Object> data : listData)
            {
                // Every row must carry a WarehouseId entry. toString() on a missing value throws.
                String warehouseId = data.get("WarehouseId").toString();
                if(StringUtil.isStringNotEmpty(warehouseId))
                    ids.add(warehouseId);
            }

            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                String warId = it.next();
                if(it.hasNext())
                    warehouseIds += warId + ",";
                else
                    warehouseIds += warId;
            }
            return warehouseIds;
        }
        else
            return "";
    }

    /**
     * 所有仓库是否有选择的经手人的权限
     */
    private void checkWarehousePerm()
    {
        AsyncRequestUtil.getInstance(this).request(jsonObject -> onWarehousePermResult(jsonObject),
                buildWarehousePermJson(clientBusiUserUtil.getClientBusiUserId()), APPUrl.URL_SaleOrder_isUserHasWarehousePerm);
    }

    private void onWarehousePermResult(JSONObject jsonObject) throws JSONException {
        // The customer's salesman becomes the handler only if every warehouse is permitted.
        // Otherwise the tip screen opens and the handler is left unchanged.
        if(hasAllWarehousePerm(jsonObject.getJSONArray("Data")))
        {
            saleUserView.setText(clientBusiUserUtil.getClientBusiUserId(),clientBusiUserUtil.getClientBusiUserName());
            clientBusiUserId = clientBusiUserUtil.getClientBusiUserId();
            return;
        }
        String customerName = clientSpinner.getText();
        String staffName = clientBusiUserUtil.getClientBusiUserName();
        String tips = String.format("该客户【%s】关联的业务员【%s】无当前出库仓库权限，请做以下检查：",customerName,staffName);
        String solutionHead = "*请前往网页端“员工管理”菜单中检查";

        String solutionBottom = "1、仓库或客户是否选择正确；\n2、该业务员是否具备当前选择的出库仓库权限；";
        String buttonText = "请选择经手人";
        TipActivity.launchActivity(SaleOrderAdd.this,tips,solutionBottom,solutionHead,buttonText);
    }

    /**
     * 清空没有权限的仓库
     * @param data 商品行数据
     * @param array 仓库权限结果
     */
    private void clearNoPermWarehouse(Map<String, Object> data,JSONArray array) throws JSONException{
        for(int i= 0;i<array.length();i++)
        {
            JSONObject jsonObject = array.getJSONObject(i);
            // A row whose warehouse lacks permission has its warehouse cleared and is flagged
            // IsBlank. blankWarehouseCount is only ever incremented here.
            if(data.get("WarehouseId").equals(jsonObject.getString("WarehouseId")))
            {
                if(!jsonObject.getBoolean("Perm"))
                {
                    data.put("WarehouseName","");
                    data.put("WarehouseId","");
                    data.put("IsBlank",true);//标记为空
                    blankWarehouseCount++;
                }
            }
        }
    }

    private void requestWarehousePerm(String busiId) throws JSONException {
        // With no handler given, the customer's salesman is used. If no id results, no permission
        // request is sent.
        if (clientBusiUserUtil.hasUser() && StringUtil.isStringEmpty(busiId)){
            //未指定时使用客户关联的业务员
            busiId = clientBusiUserUtil.getClientBusiUserId();
        }

        if(StringUtil.isStringEmpty(busiId))
        {
            return;
        }
        // The request contains only distinct, non-empty warehouse ids.
        Set<String> ids = new HashSet<>();
        for(Map<String,Object> data : listData)
        {
            String warehouseId = data.get("WarehouseId").toString();
            if(StringUtil.isStringNotEmpty(warehouseId))
                ids.add(warehouseId);
        }

        Iterator<String> it = ids.iterator();
        JSONArray array = new JSONArray();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject object = new JSONObject();
            object.put("WarehouseId",id);
            array.put(object);
        }
        SaleOrderBusiness busiess = new SaleOrderBusiness(this);
        busiess.isUserHasWarehousePerm(busiId,array);
    }

    private void showBaseInfo(){

        findViewById(R.id.show_base_data).setVisibility(View.GONE);
        FormEditText formEditText = (FormEditText)findViewById(R.id.BillNo);
        formEditText.setState(false,false);
        formEditText.setVisibility(View.VISIBLE);
        findViewById(R.id.busi_no_line).setVisibility(View.VISIBLE);
        findViewById(R.id.base_info).setVisibility(View.VISIBLE);
        TextView saleTypeStr = (TextView) findViewById(R.id.sale_type_str);

        if(isRetail) {
            saleTypeStr.setText("零售");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
        } else {
            saleTypeStr.setText("批发");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
        }

        ((TextView) findViewById(R.id.sale_type)).setTextColor(getResources().getColor(R.color.detail_label));
    }

    private void refreshSaleType() {
        if(isRetail) {
            ((TextView) findViewById(R.id.sale_type_str)).setText("零售");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("零售");
        } else {
            ((TextView) findViewById(R.id.sale_type_str)).setText("批发");
            ((TextView) findViewById(R.id.sale_type_str_detail)).setText("批发");
        }

        if((isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_LSPrice))
                || (!isRetail && BusiUtil.getBasePerm(BusiUtil.Perm_PFPrice))){
            // In edit modes 1 and 2, prices are fetched again for every row first. In other modes,
            // the current row data is recalculated directly. Without the price permission for this
            // sale type, nothing is refreshed.
            if(editMode==1 || editMode==2){
                // The counter is reset before any request is sent, so replies from an earlier
                // round must not arrive after this point. An empty list sends no requests and
                // triggers no recalculation.
                pendingPriceCount = 0;
                for(final Map<String,Object> data : listData){
                    queryNearPrice(data, jsonObject -> onNearPriceResult(data, jsonObject));
                }
            }else{
                calculate();
            }
        }
    }

    /** 价格查询返回后更新该商品，全部返回后重新计算价格并刷新 */
    private void onNearPriceResult(Map<String,Object> data, JSONObject jsonObject) throws JSONException {
        applyNearPrice(data, jsonObject.getJSONArray("Data"));
        pendingPriceCount ++;
        // Each price response increments this counter, and the totals are recalculated only when
        // it equals the row count. If rows are added or removed while requests are pending, the
        // two numbers may never match and the recalculation will not run.
        if(listData.size() == pendingPriceCount){
            calculatePrices();
            refreshLayout();
        }
    }

    /** 根据价格查询结果更新商品的近期价、特价和客户等级价 */
    private void applyNearPrice(Map<String,Object> data, JSONArray priceArr){
        String NearPrice = "";
        String SpecialPrice = "";
        String rank = "";
        String price = "";
        for(int j=0;j<priceArr.length();j++){
            try {
                JSONObject object = priceArr.getJSONObject(j);
                // Type 7 is the special price, 4 the recent price and 99 the rank price. A later
                // entry of the same type overwrites an earlier one, and a malformed entry is
                // logged and skipped.
                if(object.getInt("Type") == 7)
                {
                    SpecialPrice = BusiUtil.getValue(object,"Price");
                }
                else if(object.getInt("Type") == 4)
                {
                    NearPrice = BusiUtil.getValue(object,"Price");
                }else if(object.getInt("Type") == 99){
                    rank = BusiUtil.getValue(object,"ClientRank");
                    price = BusiUtil.getValue(object,"Price");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A missing recent or special price removes the key, so a stale value cannot keep its
        // priority in calculatePrices.
        if(StringUtil.isStringNotEmpty(NearPrice)){
            data.put("NearPrice",NearPrice);
        }else{
            data.remove("NearPrice");
        }

        if(StringUtil.isStringNotEmpty(SpecialPrice)){
            data.put("SpecialPrice",SpecialPrice);
        }else{
            data.remove("SpecialPrice");
        }

        clientRank = rank;

        // An empty or "0" rank writes no tier price, and any PFPrice1..3 values already on the row
        // are left as they were.
        if(StringUtil.isStringNotEmpty(rank) && !rank.equals("0")){
            if(rank.equals("1")){
                data.put("PFPrice1",price);
            }else if(rank.equals("2")){
                data.put("PFPrice2",price);
            }else if(rank.equals("3")){
                data.put("PFPrice3",price);
            }
        }
    }

    /** 查询商品的近期销售价格，结果异步回调 */
    private void queryNearPrice(final Map<String,Object> data,SuccessCallBack success){
        JSONObject object = new JSONObject();

        // If building the JSON fails, the error is logged and the request is still sent with the
        // fields set so far.
        try {
            object.put("Type","1");
            object.put("ProductUnit",data.get("ProductUnit"));
            object.put("ProductId",data.get("ProductId"));
            object.put("CSName",clientSpinner.getText());
            object.put("BranchId", branchDropDown.getSelectValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncRequestUtil.getInstance(this).request(success,object, APPUrl.URL_queryProductNearPrice);
    }

    private void calculatePrices(){
        if(null!=listData && listData.size()>0){
            int size = listData.size();
            for(int i=0;i<size;i++) {
                Map<String, Object> data = listData.get(i);

                // Rows with a non-empty PTId keep their existing price and amounts and are never
                // recomputed here.
                if(data.containsKey("PTId") && StringUtil.isStringNotEmpty(data.get("PTId").toString()))
                    continue;

                double saleCount = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"SaleCount"));
                double salePrice = 0;

                int priceType = 0;
                // Price priority is special price (type 7), then recent price (type 3), then the
                // customer-rank price (type 99), then the default retail (1) or wholesale (2)
                // price.
                if(data.containsKey("SpecialPrice")){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"SpecialPrice"));
                    priceType = 7;
                }else if(data.containsKey("NearPrice")){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"NearPrice"));
                    priceType = 3;
                }else if(clientRank.equals("1") && data.containsKey("PFPrice1") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(data,"PFPrice1"))){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"PFPrice1"));
                    priceType = 99;
                }else if(clientRank.equals("2") && data.containsKey("PFPrice2") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(data,"PFPrice2"))){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"PFPrice2"));
                    priceType = 99;
                }else if(clientRank.equals("3") && data.containsKey("PFPrice3") && StringUtil.isStringNotEmpty(BusiUtil.getValueFromMap(data,"PFPrice3"))){
                    salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"PFPrice3"));
                    priceType = 99;
                }else {
                    // If none of the fallback keys exist, salePrice stays 0. RefPrice is rewritten
                    // below, so on later runs it always exists as a fallback.
                    if (isRetail) {
                        if (data.containsKey("ProductSalePrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "ProductSalePrice"));
                        } else if (data.containsKey("RefPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "RefPrice"));
                        } else if (data.containsKey("LSPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "LSPrice"));
                        }
                        priceType = 1;
                    } else {
                        if (data.containsKey("PFPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "PFPrice"));
                        } else if (data.containsKey("NormalPFPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "NormalPFPrice"));
                        } else if (data.containsKey("RefPrice")) {
                            salePrice = StringUtil.strToDouble(BusiUtil.getValueFromMap(data, "RefPrice"));
                        }
                        priceType = 2;
                    }
                }

                String refPrice = "";//系统推荐价格 零售价ProductSalePrice 批发价PFPrice
                if (isRetail)
                    refPrice = BusiUtil.getValueFromMap(data,"ProductSalePrice");
                else
                    refPrice = BusiUtil.getValueFromMap(data,"PFPrice");

                double saleAmt = StringUtil.mul(saleCount,salePrice);
                // TaxRate is a percentage. For example, count 2 × price 50 gives SaleAmt 100; with
                // a rate of 13, TaxAmt is 13 and AfterTaxAmt is 113.
                double taxRate = StringUtil.div(StringUtil.strToDouble(BusiUtil.getValueFromMap(data,"TaxRate")),100);//税率 总价*税率
                double taxAmt = StringUtil.mul(saleAmt, taxRate);

                double afterAmt = StringUtil.add(saleAmt,taxAmt);

                // Values are stored as strings built from doubles, so a price of 45 is stored as
                // "45.0".
                data.put("PriceType",priceType+"");

                data.put("SalePrice",salePrice + "");

                if(isDiscountDetailOpen) {
                    // The discount rate is salePrice / refPrice × 100, to two decimals. For
                    // example, 45 / 50 gives "90.00". A zero reference price is stored as "100.00"
                    // to avoid dividing by zero.
                    if (StringUtil.strToDouble(refPrice)==0) {
                        data.put("DiscountRate","100.00");
                    } else {
                        data.put("DiscountRate",DoubleUtil.getPriceStr(DoubleUtil.mul(DoubleUtil.div(salePrice, StringUtil.strToDouble(refPrice)), 100),2));
                    }
                }

                data.put("RefPrice",refPrice+"");
                data.put("SaleAmt",saleAmt+"");
                data.put("TaxAmt",taxAmt+"");
                data.put("AfterTaxAmt",afterAmt+"");
            }
        }
    }

}
