/*
 * Edits a product's specification: one line of text, plus up to five selectable specification
 * slots shown while a multi-specification switch is on. The LaunchType extra (0 create, 1 edit, 2
 * detail) decides what can be edited, and an entity passed in the intent seeds the views. A
 * property list is then requested, and its response labels one slot per returned item. Tapping a
 * slot opens a common select screen, using the slot's index as the request code, and the picked
 * name and id are written back into that slot. Saving returns the text, the switch state and, when
 * the switch is on, the five ids and names.
 */
package com.obbedor.wise.seller.order.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.WiseActions;
import com.obbedor.app.core.views.EditView;
import com.obbedor.app.core.views.SelectView;
import com.obbedor.app.core.views.SwitchView;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.business.SaleAndStorageBusiness;
import com.obbedor.wise.seller.order.R;
import com.obbedor.wise.seller.order.product.entity.OrderProductSpecificationEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderProductSpecificationActivity extends BaseActivity {

    /** 保存时的结果码 */
    public static final int SAVE_RESULT_CODE = 1;

    private SelectView specificationView1;
    private SelectView specificationView2;
    private SelectView specificationView3;
    private SelectView specificationView4;
    private SelectView specificationView5;
    private SwitchView multiSpecificationSwitch;
    private EditView productSpecificationView;
    private LinearLayout multiSpecificationLayout;

    /**
     * Holds the five slots in order. A slot's index here is both its position in the property list
     * and the request code its picker uses, so the order of the adds in initViews matters.
     */
    private List<SelectView> specificationViews = new ArrayList<SelectView>();

    /**
     * Never null once loadEntityFromIntent has run, because a missing extra is replaced by an
     * empty entity.
     */
    private OrderProductSpecificationEntity specificationEntity;
    /**
     * 0 is create, 1 is edit and 2 is detail. The title bar, the view states and the slot
     * listeners all branch on it.
     */
    private int launchType;
    /**
     * Built with this activity at field initialisation. Its query responses come back through
     * handle.
     */
    private SaleAndStorageBusiness saleAndStorageBusiness = new SaleAndStorageBusiness(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_product_specification);
        initialize();
    }

    /**
     * The order matters. launchType must be read before the title bar and views branch on it, and
     * the entity must exist before initViews reads it. The property list is requested last, so
     * specificationViews is already filled when the response indexes into it.
     */
    private void initialize(){
        launchType = getIntent().getIntExtra("LaunchType", 0);

        initTitleBar();
        loadEntityFromIntent();
        initEvents();
        initViews();

        loadPropertyList();
    }

    private void initEvents(){
    }

    private void initViews(){
        specificationView1 = (SelectView) findViewById(R.id.item_specification1);
        specificationView2 = (SelectView) findViewById(R.id.item_specification2);
        specificationView3 = (SelectView) findViewById(R.id.item_specification3);
        specificationView4 = (SelectView) findViewById(R.id.item_specification4);
        specificationView5 = (SelectView) findViewById(R.id.item_specification5);

        productSpecificationView = (EditView) findViewById(R.id.ev_specification);

        multiSpecificationLayout = (LinearLayout) findViewById(R.id.ll_multi_specification);
        multiSpecificationSwitch = (SwitchView) findViewById(R.id.swv_specification_switch);

        specificationViews.add(specificationView1);
        specificationViews.add(specificationView2);
        specificationViews.add(specificationView3);
        specificationViews.add(specificationView4);
        specificationViews.add(specificationView5);

        // Create mode keeps the views as the layout defines them.
        if(launchType == 0){//创建

        }else if(launchType == 1){//编辑
            productSpecificationView.setViewState(true);
        }else if(launchType == 2){//详情
            // Detail mode also hides the switch, so the slot layout can only appear there through
            // the entity's multi-specification flag.
            productSpecificationView.setViewState(false);
            multiSpecificationSwitch.setVisibility(View.GONE);
        }

        // The layout is only forced visible here; with the flag off it keeps its layout-defined
        // visibility.
        if(specificationEntity.isMultiSpecification()){
            multiSpecificationSwitch.setSwitchState(true);
            multiSpecificationLayout.setVisibility(View.VISIBLE);
        }

        productSpecificationView.setText(specificationEntity.getProductSpecification());

        // The tags carry the ids. The picker launch and saveAndFinish read them back with
        // toString.
        specificationView1.setTag(specificationEntity.getSpecificationId1());
        specificationView2.setTag(specificationEntity.getSpecificationId2());
        specificationView3.setTag(specificationEntity.getSpecificationId3());
        specificationView4.setTag(specificationEntity.getSpecificationId4());
        specificationView5.setTag(specificationEntity.getSpecificationId5());

        specificationView1.setText(specificationEntity.getSpecificationName1());
        specificationView2.setText(specificationEntity.getSpecificationName2());
        specificationView3.setText(specificationEntity.getSpecificationName3());
        specificationView4.setText(specificationEntity.getSpecificationName4());
        specificationView5.setText(specificationEntity.getSpecificationName5());

        // The first listener shows the slot layout and the second hides it. This keeps the
        // layout's visibility in step with the switch, which saveAndFinish reads to decide what to
        // return.
        multiSpecificationSwitch.setOnSwitchToggleListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                multiSpecificationLayout.setVisibility(View.VISIBLE);
            }
        }, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                multiSpecificationLayout.setVisibility(View.GONE);
            }
        });

    }

    private void loadEntityFromIntent(){
        specificationEntity = (OrderProductSpecificationEntity) getIntent().getSerializableExtra("SpecificationEntity");
        // The create and detail launchers send no entity; the screen then starts from an empty one.
        if(specificationEntity == null){
            specificationEntity = new OrderProductSpecificationEntity();
        }
    }

    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.titleBar);
        titleBarView.setTitle("规格属性");

        // Detail mode gets no save button, so that screen is closed without a result.
        if(launchType != 2){
            titleBarView.setBtnRightFirst(R.drawable.title_finish_btn,
                    new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            saveAndFinish();
                        }
                    }, "保存");
        }
    }

    /** 保存
     * 单行文本框内容
     * 是否多规格开关状态
     * 文本框中规格属性id
     * 文本框中规格属性名称
     * */
    private void saveAndFinish(){
        Intent intent = new Intent();
        // The text is always returned, even when the switch is off.
        intent.putExtra("ProductSpecification", productSpecificationView.getText());

        boolean isMultiSpecification = multiSpecificationSwitch.getSwitchState();

        intent.putExtra("IsMultiSpecification", isMultiSpecification);

        // With the switch off, no id or name extras are put, so the caller finds them absent
        // rather than empty.
        if(isMultiSpecification){
            intent.putExtra("SpecificationId1", specificationView1.getTag().toString());
            intent.putExtra("SpecificationName1", specificationView1.getText());
            intent.putExtra("SpecificationId2", specificationView2.getTag().toString());
            intent.putExtra("SpecificationName2", specificationView2.getText());
            intent.putExtra("SpecificationId3", specificationView3.getTag().toString());
            intent.putExtra("SpecificationName3", specificationView3.getText());
            intent.putExtra("SpecificationId4", specificationView4.getTag().toString());
            intent.putExtra("SpecificationName4", specificationView4.getText());
            intent.putExtra("SpecificationId5", specificationView5.getTag().toString());
            intent.putExtra("SpecificationName5", specificationView5.getText());
        }

        // SAVE_RESULT_CODE is 1. The caller matches on it to pick up these extras.
        setResult(SAVE_RESULT_CODE, intent);

        finish();
    }

    private void loadPropertyList(){
        try {
            // Only sends the request. The property array arrives later in handle and is passed to
            // fillSpecificationViews.
            saleAndStorageBusiness.queryPropertyList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handle(Object responseData, MessageType messageType) {
        try {
            // Responses of any other type are ignored.
            if (responseData instanceof BusinessData) {
                BusinessData back_data = (BusinessData) responseData;
                // On failure, the server's message is shown as a dialog and the slots stay hidden.
                if (back_data.getData().getBoolean(BusinessData.RP_IsSuccess)){//成功
                    JSONArray dataArray = back_data.getData().getJSONArray(BusinessData.PARAM_DATA);

                    fillSpecificationViews(dataArray);
                }else {
                    sendMessageToActivity(back_data.getData().getString(BusinessData.RP_Message), MessageType.SHOW_DIALOG);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fillSpecificationViews(JSONArray dataArray) throws JSONException {
        // Fills one slot per item, in array order. The list must have at most five items because
        // there are only five slots; slots past its length are left untouched.
        for(int i = 0; i < dataArray.length(); i++) {
            final JSONObject dataObject = dataArray.getJSONObject(i);
            final SelectView selectView = specificationViews.get(i);
            selectView.setVisibility(View.VISIBLE);
            // ColumnShowName becomes the slot's label. It is read again, together with ColumnName,
            // when the picker is opened.
            selectView.setLabel(dataObject.getString("ColumnShowName"));

            // The loop index is copied into a final variable so the listener can use it as the
            // request code. For example, the third slot (i = 2) starts its picker with request
            // code 2, and onActivityResult maps that back to specificationViews.get(2).
            final int index = i;

            // In detail mode no click listener is set, so the slots are labelled but cannot be
            // changed.
            if(launchType != 2) {
                selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        try {
                            String columnName = dataObject.getString("ColumnName");
                            String columnShowName = dataObject.getString("ColumnShowName");

                            Intent intent = new Intent();
                            intent.setAction(WiseActions.CommonSelect_Action);
                            intent.putExtra("ClassType", WiseActions.AddMerchandise_Action);
                            intent.putExtra("ColumnName", columnName);
                            intent.putExtra("ColumnShowName", columnShowName);
                            // The slot's current id and name are passed along, so the picker
                            // receives the existing choice.
                            intent.putExtra("SelectedId", selectView.getTag().toString());
                            intent.putExtra("Name", selectView.getText());

                            startActivityForResult(intent, index);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 0 to 4 come from the slot pickers. A result with data for one of
        // them overwrites that slot's name and id, whatever the result code.
        if(requestCode >= 0 && requestCode < 5 && data != null){
            // Name and SelectedId are the same keys this activity sends to the picker. The tag set
            // here is what saveAndFinish returns as the slot id.
            specificationViews.get(requestCode).setText(data.getStringExtra("Name"));
            specificationViews.get(requestCode).setTag(data.getStringExtra("SelectedId"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create mode: no entity is passed, and the saved result goes to the caller under requestCode.
     */
    public static void launchActivityForNoData(Activity activity, int requestCode){
        Intent intent = new Intent(activity, OrderProductSpecificationActivity.class);
        intent.putExtra("LaunchType", 0);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Edit mode: the entity is serialized into the intent, and loadEntityFromIntent reads it back
     * under the same key.
     */
    public static void launchActivityForEdit(Activity activity, int requestCode, OrderProductSpecificationEntity specificationEntity){
        Intent intent = new Intent(activity, OrderProductSpecificationActivity.class);
        intent.putExtra("LaunchType", 1);
        intent.putExtra("SpecificationEntity", specificationEntity);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the activity version, but the result is delivered to the fragment's
     * onActivityResult.
     */
    public static void launchActivityForNoData(Fragment fragment, int requestCode){
        Intent intent = new Intent(fragment.getActivity(), OrderProductSpecificationActivity.class);
        intent.putExtra("LaunchType", 0);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void launchActivityForEdit(Fragment fragment, int requestCode, OrderProductSpecificationEntity specificationEntity){
        Intent intent = new Intent(fragment.getActivity(), OrderProductSpecificationActivity.class);
        intent.putExtra("LaunchType", 1);
        intent.putExtra("SpecificationEntity", specificationEntity);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Detail mode is started without a request code, so no result is expected; it also has no save
     * button.
     */
    public static void launchActivityForDetail(Activity activity){
        Intent intent = new Intent(activity, OrderProductSpecificationActivity.class);
        intent.putExtra("LaunchType", 2);
        activity.startActivity(intent);
    }

}
