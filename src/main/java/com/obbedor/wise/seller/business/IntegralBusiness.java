package com.obbedor.wise.seller.business;

import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.business.BaseBusiness;

import org.json.JSONException;

/**
 * Points: sign-in and tasks.
 * Each method posts its parameters to the back-end action named by its ACT_ constant;
 * the answer comes back to the screen's handle() under that action name.
 */
public class IntegralBusiness extends BaseBusiness {

	public static final String ACT_PointCurrentMonthSignDaysList = "IntegralBusiness.ACT_PointCurrentMonthSignDaysList";
	public static final String ACT_PointSign = "IntegralBusiness.ACT_PointSign";
	public static final String ACT_OverTask = "IntegralBusiness.OverTask";

	public IntegralBusiness(BaseActivity act) {
		super(act);
	}

	public void overTask(String taskId) throws JSONException {
		post(ACT_OverTask, "TaskId", taskId);
	}

	public void queryPointCurrentMonthSignDaysList() throws JSONException {
		post(ACT_PointCurrentMonthSignDaysList);
	}

	public void sign() throws JSONException {
		post(ACT_PointSign);
	}
}
