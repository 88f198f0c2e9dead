/*
 * Lets the user pick how many users and how many years to buy, shows the matching current and
 * original price from a built-in table, and sends a pay order. The count lives in an EditText
 * bounded by minUserCount, taken from the account's allowed employee count, and maxUserCount. The
 * plus and minus clicks and typed text can change it, and a TextWatcher keeps the plus and minus
 * images in step with the field. Every count or year change re-reads the field into userCount and
 * calls loadPrice, which returns the current price and also writes the original price to its own
 * view. The buy button sends the shown count, year and price through ClientPayOrderBusiness, and
 * handle turns the reply into either a ProductOrderActivity launch or an alert. The submitting
 * flag blocks repeated buy taps until that reply has been handled.
 */
package com.obbedor.wise.seller.activity.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.BusinessData;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.BusiUtil;
import com.obbedor.app.core.common.MessageType;
import com.obbedor.app.core.common.StringUtil;
import com.obbedor.app.core.views.TitleBarView;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.business.ClientPayOrderBusiness;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for all seven clickable views, so one onClick tells
 * them apart by view id instead of each view having its own listener.
 */
public class ProductSelectActivity extends BaseActivity implements
		android.view.View.OnClickListener
{
	private TitleBarView titleBar = null;

	private LinearLayout minusUserLayout = null;

	private LinearLayout plusUserLayout = null;

	private EditText userNumEdit = null;

	private LinearLayout oneYearLayout = null;

	private LinearLayout twoYearLayout = null;

	private LinearLayout threeYearLayout = null;

	private LinearLayout fiveYearLayout = null;

	/**
	 * The backgrounds of these two images show whether the count can still go down or up; the
	 * watcher and the click handlers swap their drawables, while the layouts around them receive
	 * the clicks.
	 */
	private ImageView minusUserImg = null;

	private ImageView plusUserImg = null;

	/**
	 * Shows the current price for the chosen count and years; the buy click sends this view's text
	 * as the amount, not the price field.
	 */
	private TextView allMoneyText = null;

	/**
	 * Written only by loadPrice, and only when the original-price key exists, so for a count with
	 * no table row it keeps its previous text.
	 */
	private TextView allMoneyOrigText = null;

	private Button buyButton = null;

	/**
	 * Subscription length in years. onClick sets only 1, 2, 3 or 5; it forms the year part of the
	 * price keys and is sent with the order as a string.
	 */
	private int yearSelection = 1;

	/**
	 * Copy of the count last parsed from the edit text, refreshed just before each price lookup.
	 */
	private int userCount = 1;
	
	/**
	 * Lower bound of the count; onCreate replaces it with the account's allowed employee count
	 * before any listener is attached.
	 */
	private int minUserCount = 1;

	/**
	 * Upper bound of the count; 20 is also the largest user count in both price tables, so every
	 * count from 1 up to it has rows.
	 */
	private int maxUserCount = 20;

	/**
	 * Keeps the plus and minus images in line with whatever is in the field, including typed text.
	 * It never touches userCount or the price, which are recomputed only in onClick.
	 */
	TextWatcher userNumWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// The text is parsed as a double and compared with the int bounds, so "3" and "3.0"
			// both match a bound of 3.
			double n = StringUtil.strToDouble(userNumEdit.getText().toString());
			// With min 3 and max 20: "3" greys the minus image, "10" enables both, "20" greys
			// plus, and "25" is rewritten to "20". That setText runs this method again, which then
			// takes the n == maxUserCount branch. Values below minUserCount match no branch and
			// leave the images as they were.
			if (n == minUserCount)
			{
				minusUserImg.setBackgroundResource(R.drawable.short_btn_false);
				plusUserImg.setBackgroundResource(R.drawable.plus_btn_true);
			} else if (n > minUserCount && n < maxUserCount)
			{
				minusUserImg.setBackgroundResource(R.drawable.short_btn_true);
				plusUserImg.setBackgroundResource(R.drawable.plus_btn_true);
			} else if (n == maxUserCount)
			{
				minusUserImg.setBackgroundResource(R.drawable.short_btn_true);
				plusUserImg.setBackgroundResource(R.drawable.plus_btn_false);
			} else if (n > maxUserCount)
			{
				// 数目超过最大数量，数量变为最大数量
				userNumEdit.setText("" + maxUserCount);
			}

		}
	};
	
	/**
	 * Created in initData with this activity as its argument; the buy click sends every order
	 * through it.
	 */
	private ClientPayOrderBusiness payOrderBusiness = null;
	
	/**
	 * Replaced by loadPrice's result in initData and after every count or year change; it becomes
	 * empty when the lookup finds no key.
	 */
	private String price = "360";

	/**
	 * Set as a side effect of loadPrice from the original-price entry for the current count and
	 * years.
	 */
	private String originalPrice = "360";

	/**
	 * Set when an order is sent and cleared in handle, so taps on the buy button between those two
	 * points are ignored.
	 */
	private boolean submitting = false; 

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate runs, so the value is already false whenever the base
		// class reads it during that call.
		mustLogin = false;
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById below, or the lookups find nothing.
		setContentView(R.layout.product_select);
		// Integer.parseInt needs the allowed count as plain integer text and throws otherwise. It
		// runs before initViews, so the tip text and the watcher already see the real lower bound.
		minUserCount = Integer.parseInt(UserLoginInfo.getInstances().getAllowEmpCount());
		((TextView)findViewById(R.id.tv_pay_tip)).setText("您可以选择的用户数量为" + minUserCount + "-" + maxUserCount);
		// initViews must come first. It attaches the watcher, so the setText in initData fires it
		// and sets the images for the starting count. It also binds allMoneyOrigText, which
		// loadPrice writes.
		initViews();
		initData();
	}

	private void initViews()
	{
		titleBar = (TitleBarView) findViewById(R.id.titleBar);
		minusUserLayout = (LinearLayout) findViewById(R.id.minus_user);
		plusUserLayout = (LinearLayout) findViewById(R.id.plus_user);
		userNumEdit = (EditText) findViewById(R.id.user_num);
		oneYearLayout = (LinearLayout) findViewById(R.id.one_year);
		twoYearLayout = (LinearLayout) findViewById(R.id.two_year);
		threeYearLayout = (LinearLayout) findViewById(R.id.three_year);
		fiveYearLayout = (LinearLayout) findViewById(R.id.five_year);
		allMoneyText = (TextView) findViewById(R.id.all_money);
		allMoneyOrigText = (TextView) findViewById(R.id.all_money_orig);
		buyButton = (Button) findViewById(R.id.buy_btn);

		minusUserImg = (ImageView) findViewById(R.id.minus_user_Img);
		plusUserImg = (ImageView) findViewById(R.id.plus_user_Img);

		// Registering the same listener on every view routes every click into onClick, which
		// dispatches on the view id.
		minusUserLayout.setOnClickListener(this);
		plusUserLayout.setOnClickListener(this);
		oneYearLayout.setOnClickListener(this);
		twoYearLayout.setOnClickListener(this);
		threeYearLayout.setOnClickListener(this);
		fiveYearLayout.setOnClickListener(this);
		buyButton.setOnClickListener(this);
		// The watcher is added only after both image views are bound, because every callback
		// writes their backgrounds.
		userNumEdit.addTextChangedListener(userNumWatcher);
	}

	private void initData()
	{
		titleBar.setTitle("购买确认");
		payOrderBusiness = new ClientPayOrderBusiness(this);
		// The field starts at the same allowed employee count that set minUserCount, so the
		// watcher's first run compares the field against that bound.
		userNumEdit.setText(UserLoginInfo.getInstances().getAllowEmpCount());
		// userCount is parsed back from the field rather than from the login data, so it matches
		// exactly what the user sees.
		userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
		// yearSelection still holds its default of 1 here, so the first price shown is the
		// one-year price. The lookup also fills the original-price view.
		price = loadPrice(yearSelection,userCount);
		allMoneyText.setText(price);

	}
	
	/**
	 * Gives circle_blue to the one year layout that matches yearSelection and circle_white to the
	 * other three. Any value other than 1, 2, 3 or 5 matches no case and leaves all four
	 * backgrounds unchanged.
	 */
	private void updateYearButtons()
	{
		switch(yearSelection)
		{
		case 1:
			oneYearLayout.setBackgroundResource(R.drawable.circle_blue);
			twoYearLayout.setBackgroundResource(R.drawable.circle_white);
			threeYearLayout.setBackgroundResource(R.drawable.circle_white);
			fiveYearLayout.setBackgroundResource(R.drawable.circle_white);
			break;
		case 2:
			oneYearLayout.setBackgroundResource(R.drawable.circle_white);
			twoYearLayout.setBackgroundResource(R.drawable.circle_blue);
			threeYearLayout.setBackgroundResource(R.drawable.circle_white);
			fiveYearLayout.setBackgroundResource(R.drawable.circle_white);
			break;
		case 3:
			oneYearLayout.setBackgroundResource(R.drawable.circle_white);
			twoYearLayout.setBackgroundResource(R.drawable.circle_white);
			threeYearLayout.setBackgroundResource(R.drawable.circle_blue);
			fiveYearLayout.setBackgroundResource(R.drawable.circle_white);
			break;
		case 5:
			oneYearLayout.setBackgroundResource(R.drawable.circle_white);
			twoYearLayout.setBackgroundResource(R.drawable.circle_white);
			threeYearLayout.setBackgroundResource(R.drawable.circle_white);
			fiveYearLayout.setBackgroundResource(R.drawable.circle_blue);
			break;
		}
	}

	/**
	 * Parses the whole price table on each call and looks up the current and original price for n
	 * users over year years. It returns the current price as text, or "" when the key is absent or
	 * parsing fails. As a side effect it stores the original price in originalPrice and shows it
	 * in allMoneyOrigText. Example: n = 3 and year = 2 give "2118" with original "2394" for
	 * product type 1, and "1950" with original "2160" otherwise.
	 */
	private String loadPrice(int year, int n)
	{
		// Keys are built as count, "_User_", years, "_Year_" and then New_Price or Ori_Price; n =
		// 3 and year = 2 give "3_User_2_Year_New_Price".
		String priceKey = n + "_User_" + year + "_Year_New_Price";
		String oriPriceKey = n + "_User_" + year + "_Year_Ori_Price";
		String result = "";
		try {
			JSONObject PriceConfig;
			// Product type 1 selects the table whose one-user, one-year price is 399; any other
			// type selects the second table. In rows such as these the original price is that base
			// times users times years: 4 users for 3 years lists 399 × 4 × 3 = 4788 originally and
			// 4318 now, while 4 users for 1 year is 1596 in both.
			if(1==BusiUtil.getProductType()){
					PriceConfig = new JSONObject("{" + 
						 "\"1_User_1_Year_Ori_Price\": \"399\"," +
						 "\"1_User_1_Year_New_Price\": \"399\"," +
						 "\"1_User_2_Year_Ori_Price\": \"798\"," +
						 "\"1_User_2_Year_New_Price\": \"718\"," +
						 "\"1_User_3_Year_Ori_Price\": \"1197\"," +
						 "\"1_User_3_Year_New_Price\": \"1018\"," +
						 "\"1_User_5_Year_Ori_Price\": \"1995\"," +
						 "\"1_User_5_Year_New_Price\": \"1618\"," +
						 "\"1_User_10_Year_Ori_Price\": \"3990\"," +
						 "\"1_User_10_Year_New_Price\": \"3218\"," +
						 "\"2_User_1_Year_Ori_Price\": \"798\"," +
						 "\"2_User_1_Year_New_Price\": \"798\"," +
						 "\"2_User_2_Year_Ori_Price\": \"1596\"," +
						 "\"2_User_2_Year_New_Price\": \"1418\"," +
						 "\"2_User_3_Year_Ori_Price\": \"2394\"," +
						 "\"2_User_3_Year_New_Price\": \"2118\"," +
						 "\"2_User_5_Year_Ori_Price\": \"3990\"," +
						 "\"2_User_5_Year_New_Price\": \"3218\"," +
						 "\"2_User_10_Year_Ori_Price\": \"7980\"," +
						 "\"2_User_10_Year_New_Price\": \"6318\"," +
						 "\"3_User_1_Year_Ori_Price\": \"1197\"," +
						 "\"3_User_1_Year_New_Price\": \"1197\"," +
						 "\"3_User_2_Year_Ori_Price\": \"2394\"," +
						 "\"3_User_2_Year_New_Price\": \"2118\"," +
						 "\"3_User_3_Year_Ori_Price\": \"3591\"," +
						 "\"3_User_3_Year_New_Price\": \"3218\"," +
						 "\"3_User_5_Year_Ori_Price\": \"5985\"," +
						 "\"3_User_5_Year_New_Price\": \"4718\"," +
						 "\"3_User_10_Year_Ori_Price\": \"11970\"," +
						 "\"3_User_10_Year_New_Price\": \"9518\"," +
						 "\"4_User_1_Year_Ori_Price\": \"1596\"," +
						 "\"4_User_1_Year_New_Price\": \"1596\"," +
						 "\"4_User_2_Year_Ori_Price\": \"3192\"," +
						 "\"4_User_2_Year_New_Price\": \"2818\"," +
						 "\"4_User_3_Year_Ori_Price\": \"4788\"," +
						 "\"4_User_3_Year_New_Price\": \"4318\"," +
						 "\"4_User_5_Year_Ori_Price\": \"7980\"," +
						 "\"4_User_5_Year_New_Price\": \"6318\"," +
						 "\"4_User_10_Year_Ori_Price\": \"15960\"," +
						 "\"4_User_10_Year_New_Price\": \"12718\"," +
						 "\"5_User_1_Year_Ori_Price\": \"1995\"," +
						 "\"5_User_1_Year_New_Price\": \"1995\"," +
						 "\"5_User_2_Year_Ori_Price\": \"3990\"," +
						 "\"5_User_2_Year_New_Price\": \"3618\"," +
						 "\"5_User_3_Year_Ori_Price\": \"5985\"," +
						 "\"5_User_3_Year_New_Price\": \"5318\"," +
						 "\"5_User_5_Year_Ori_Price\": \"9975\"," +
						 "\"5_User_5_Year_New_Price\": \"7918\"," +
						 "\"5_User_10_Year_Ori_Price\": \"19950\"," +
						 "\"5_User_10_Year_New_Price\": \"15918\"," +
						 "\"6_User_1_Year_Ori_Price\": \"2394\"," +
						 "\"6_User_1_Year_New_Price\": \"2394\"," +
						 "\"6_User_2_Year_Ori_Price\": \"4788\"," +
						 "\"6_User_2_Year_New_Price\": \"4318\"," +
						 "\"6_User_3_Year_Ori_Price\": \"7182\"," +
						 "\"6_User_3_Year_New_Price\": \"6518\"," +
						 "\"6_User_5_Year_Ori_Price\": \"11970\"," +
						 "\"6_User_5_Year_New_Price\": \"9518\"," +
						 "\"6_User_10_Year_Ori_Price\": \"23940\"," +
						 "\"6_User_10_Year_New_Price\": \"19118\"," +
						 "\"7_User_1_Year_Ori_Price\": \"2793\"," +
						 "\"7_User_1_Year_New_Price\": \"2793\"," +
						 "\"7_User_2_Year_Ori_Price\": \"5586\"," +
						 "\"7_User_2_Year_New_Price\": \"5018\"," +
						 "\"7_User_3_Year_Ori_Price\": \"8379\"," +
						 "\"7_User_3_Year_New_Price\": \"7518\"," +
						 "\"7_User_5_Year_Ori_Price\": \"13965\"," +
						 "\"7_User_5_Year_New_Price\": \"11118\"," +
						 "\"7_User_10_Year_Ori_Price\": \"27930\"," +
						 "\"7_User_10_Year_New_Price\": \"22318\"," +
						 "\"8_User_1_Year_Ori_Price\": \"3192\"," +
						 "\"8_User_1_Year_New_Price\": \"3192\"," +
						 "\"8_User_2_Year_Ori_Price\": \"6384\"," +
						 "\"8_User_2_Year_New_Price\": \"5718\"," +
						 "\"8_User_3_Year_Ori_Price\": \"9576\"," +
						 "\"8_User_3_Year_New_Price\": \"8618\"," +
						 "\"8_User_5_Year_Ori_Price\": \"15960\"," +
						 "\"8_User_5_Year_New_Price\": \"12718\"," +
						 "\"8_User_10_Year_Ori_Price\": \"31920\"," +
						 "\"8_User_10_Year_New_Price\": \"25518\"," +
						 "\"9_User_1_Year_Ori_Price\": \"3591\"," +
						 "\"9_User_1_Year_New_Price\": \"3591\"," +
						 "\"9_User_2_Year_Ori_Price\": \"7182\"," +
						 "\"9_User_2_Year_New_Price\": \"6418\"," +
						 "\"9_User_3_Year_Ori_Price\": \"10773\"," +
						 "\"9_User_3_Year_New_Price\": \"9718\"," +
						 "\"9_User_5_Year_Ori_Price\": \"17955\"," +
						 "\"9_User_5_Year_New_Price\": \"14318\"," +
						 "\"9_User_10_Year_Ori_Price\": \"35910\"," +
						 "\"9_User_10_Year_New_Price\": \"28718\"," +
						 "\"10_User_1_Year_Ori_Price\": \"3990\"," +
						 "\"10_User_1_Year_New_Price\": \"3990\"," +
						 "\"10_User_2_Year_Ori_Price\": \"7980\"," +
						 "\"10_User_2_Year_New_Price\": \"7118\"," +
						 "\"10_User_3_Year_Ori_Price\": \"11970\"," +
						 "\"10_User_3_Year_New_Price\": \"10718\"," +
						 "\"10_User_5_Year_Ori_Price\": \"19950\"," +
						 "\"10_User_5_Year_New_Price\": \"15918\"," +
						 "\"10_User_10_Year_Ori_Price\": \"39900\"," +
						 "\"10_User_10_Year_New_Price\": \"31918\"," +
						 "\"11_User_1_Year_Ori_Price\": \"4389\"," +
						 "\"11_User_1_Year_New_Price\": \"4389\"," +
						 "\"11_User_2_Year_Ori_Price\": \"8778\"," +
						 "\"11_User_2_Year_New_Price\": \"7818\"," +
						 "\"11_User_3_Year_Ori_Price\": \"13167\"," +
						 "\"11_User_3_Year_New_Price\": \"11818\"," +
						 "\"11_User_5_Year_Ori_Price\": \"21945\"," +
						 "\"11_User_5_Year_New_Price\": \"17518\"," +
						 "\"11_User_10_Year_Ori_Price\": \"43890\"," +
						 "\"11_User_10_Year_New_Price\": \"35118\"," +
						 "\"12_User_1_Year_Ori_Price\": \"4788\"," +
						 "\"12_User_1_Year_New_Price\": \"4788\"," +
						 "\"12_User_2_Year_Ori_Price\": \"9576\"," +
						 "\"12_User_2_Year_New_Price\": \"8618\"," +
						 "\"12_User_3_Year_Ori_Price\": \"14364\"," +
						 "\"12_User_3_Year_New_Price\": \"12918\"," +
						 "\"12_User_5_Year_Ori_Price\": \"23940\"," +
						 "\"12_User_5_Year_New_Price\": \"19118\"," +
						 "\"12_User_10_Year_Ori_Price\": \"47880\"," +
						 "\"12_User_10_Year_New_Price\": \"38318\"," +
						 "\"13_User_1_Year_Ori_Price\": \"5187\"," +
						 "\"13_User_1_Year_New_Price\": \"5187\"," +
						 "\"13_User_2_Year_Ori_Price\": \"10374\"," +
						 "\"13_User_2_Year_New_Price\": \"9318\"," +
						 "\"13_User_3_Year_Ori_Price\": \"15561\"," +
						 "\"13_User_3_Year_New_Price\": \"14018\"," +
						 "\"13_User_5_Year_Ori_Price\": \"25935\"," +
						 "\"13_User_5_Year_New_Price\": \"20718\"," +
						 "\"13_User_10_Year_Ori_Price\": \"51870\"," +
						 "\"13_User_10_Year_New_Price\": \"41518\"," +
						 "\"14_User_1_Year_Ori_Price\": \"5586\"," +
						 "\"14_User_1_Year_New_Price\": \"5586\"," +
						 "\"14_User_2_Year_Ori_Price\": \"11172\"," +
						 "\"14_User_2_Year_New_Price\": \"9918\"," +
						 "\"14_User_3_Year_Ori_Price\": \"16758\"," +
						 "\"14_User_3_Year_New_Price\": \"15018\"," +
						 "\"14_User_5_Year_Ori_Price\": \"27930\"," +
						 "\"14_User_5_Year_New_Price\": \"22318\"," +
						 "\"14_User_10_Year_Ori_Price\": \"55860\"," +
						 "\"14_User_10_Year_New_Price\": \"44718\"," +
						 "\"15_User_1_Year_Ori_Price\": \"5985\"," +
						 "\"15_User_1_Year_New_Price\": \"5985\"," +
						 "\"15_User_2_Year_Ori_Price\": \"11970\"," +
						 "\"15_User_2_Year_New_Price\": \"10718\"," +
						 "\"15_User_3_Year_Ori_Price\": \"17955\"," +
						 "\"15_User_3_Year_New_Price\": \"16118\"," +
						 "\"15_User_5_Year_Ori_Price\": \"29925\"," +
						 "\"15_User_5_Year_New_Price\": \"23918\"," +
						 "\"15_User_10_Year_Ori_Price\": \"59850\"," +
						 "\"15_User_10_Year_New_Price\": \"47918\"," +
						 "\"16_User_1_Year_Ori_Price\": \"6384\"," +
						 "\"16_User_1_Year_New_Price\": \"6384\"," +
						 "\"16_User_2_Year_Ori_Price\": \"12768\"," +
						 "\"16_User_2_Year_New_Price\": \"11518\"," +
						 "\"16_User_3_Year_Ori_Price\": \"19152\"," +
						 "\"16_User_3_Year_New_Price\": \"17218\"," +
						 "\"16_User_5_Year_Ori_Price\": \"31920\"," +
						 "\"16_User_5_Year_New_Price\": \"25518\"," +
						 "\"16_User_10_Year_Ori_Price\": \"63840\"," +
						 "\"16_User_10_Year_New_Price\": \"51018\"," +
						 "\"17_User_1_Year_Ori_Price\": \"6783\"," +
						 "\"17_User_1_Year_New_Price\": \"6783\"," +
						 "\"17_User_2_Year_Ori_Price\": \"13566\"," +
						 "\"17_User_2_Year_New_Price\": \"12218\"," +
						 "\"17_User_3_Year_Ori_Price\": \"20349\"," +
						 "\"17_User_3_Year_New_Price\": \"18318\"," +
						 "\"17_User_5_Year_Ori_Price\": \"33915\"," +
						 "\"17_User_5_Year_New_Price\": \"27118\"," +
						 "\"17_User_10_Year_Ori_Price\": \"67830\"," +
						 "\"17_User_10_Year_New_Price\": \"54218\"," +
						 "\"18_User_1_Year_Ori_Price\": \"7182\"," +
						 "\"18_User_1_Year_New_Price\": \"7182\"," +
						 "\"18_User_2_Year_Ori_Price\": \"14364\"," +
						 "\"18_User_2_Year_New_Price\": \"12918\"," +
						 "\"18_User_3_Year_Ori_Price\": \"21546\"," +
						 "\"18_User_3_Year_New_Price\": \"19318\"," +
						 "\"18_User_5_Year_Ori_Price\": \"35910\"," +
						 "\"18_User_5_Year_New_Price\": \"28718\"," +
						 "\"18_User_10_Year_Ori_Price\": \"71820\"," +
						 "\"18_User_10_Year_New_Price\": \"57518\"," +
						 "\"19_User_1_Year_Ori_Price\": \"7581\"," +
						 "\"19_User_1_Year_New_Price\": \"7581\"," +
						 "\"19_User_2_Year_Ori_Price\": \"15162\"," +
						 "\"19_User_2_Year_New_Price\": \"13618\"," +
						 "\"19_User_3_Year_Ori_Price\": \"22743\"," +
						 "\"19_User_3_Year_New_Price\": \"20518\"," +
						 "\"19_User_5_Year_Ori_Price\": \"37905\"," +
						 "\"19_User_5_Year_New_Price\": \"30318\"," +
						 "\"19_User_10_Year_Ori_Price\": \"75810\"," +
						 "\"19_User_10_Year_New_Price\": \"60618\"," +
						 "\"20_User_1_Year_Ori_Price\": \"7980\"," +
						 "\"20_User_1_Year_New_Price\": \"7980\"," +
						 "\"20_User_2_Year_Ori_Price\": \"15960\"," +
						 "\"20_User_2_Year_New_Price\": \"14318\"," +
						 "\"20_User_3_Year_Ori_Price\": \"23940\"," +
						 "\"20_User_3_Year_New_Price\": \"21618\"," +
						 "\"20_User_5_Year_Ori_Price\": \"39900\"," +
						 "\"20_User_5_Year_New_Price\": \"31918\"," +
						 "\"20_User_10_Year_Ori_Price\": \"79800\"," +
						 "\"20_User_10_Year_New_Price\": \"63818\"" +
						 "}");
			}else{
				// Same key layout, built on a one-user, one-year price of 360: 4 users for 3 years
				// lists 360 × 4 × 3 = 4320 originally and 3888 now, and 1 user for 1 year is 360,
				// the same as the field defaults.
				PriceConfig = new JSONObject("{" +
						"\"1_User_1_Year_Ori_Price\": \"360\"," +
						"\"1_User_1_Year_New_Price\": \"360\"," +
						"\"1_User_2_Year_Ori_Price\": \"720\"," +
						"\"1_User_2_Year_New_Price\": \"650\"," +
						"\"1_User_3_Year_Ori_Price\": \"1080\"," +
						"\"1_User_3_Year_New_Price\": \"968\"," +
						"\"1_User_5_Year_Ori_Price\": \"1800\"," +
						"\"1_User_5_Year_New_Price\": \"1458\"," +
						"\"1_User_10_Year_Ori_Price\": \"3600\"," +
						"\"1_User_10_Year_New_Price\": \"2888\"," +
						"\"2_User_1_Year_Ori_Price\": \"720\"," +
						"\"2_User_1_Year_New_Price\": \"720\"," +
						"\"2_User_2_Year_Ori_Price\": \"1440\"," +
						"\"2_User_2_Year_New_Price\": \"1298\"," +
						"\"2_User_3_Year_Ori_Price\": \"2160\"," +
						"\"2_User_3_Year_New_Price\": \"1958\"," +
						"\"2_User_5_Year_Ori_Price\": \"3600\"," +
						"\"2_User_5_Year_New_Price\": \"2888\"," +
						"\"2_User_10_Year_Ori_Price\": \"7200\"," +
						"\"2_User_10_Year_New_Price\": \"5768\"," +
						"\"3_User_1_Year_Ori_Price\": \"1080\"," +
						"\"3_User_1_Year_New_Price\": \"1080\"," +
						"\"3_User_2_Year_Ori_Price\": \"2160\"," +
						"\"3_User_2_Year_New_Price\": \"1950\"," +
						"\"3_User_3_Year_Ori_Price\": \"3240\"," +
						"\"3_User_3_Year_New_Price\": \"2918\"," +
						"\"3_User_5_Year_Ori_Price\": \"5400\"," +
						"\"3_User_5_Year_New_Price\": \"4328\"," +
						"\"3_User_10_Year_Ori_Price\": \"10800\"," +
						"\"3_User_10_Year_New_Price\": \"8658\"," +
						"\"4_User_1_Year_Ori_Price\": \"1440\"," +
						"\"4_User_1_Year_New_Price\": \"1440\"," +
						"\"4_User_2_Year_Ori_Price\": \"2880\"," +
						"\"4_User_2_Year_New_Price\": \"2598\"," +
						"\"4_User_3_Year_Ori_Price\": \"4320\"," +
						"\"4_User_3_Year_New_Price\": \"3888\"," +
						"\"4_User_5_Year_Ori_Price\": \"7200\"," +
						"\"4_User_5_Year_New_Price\": \"5768\"," +
						"\"4_User_10_Year_Ori_Price\": \"14400\"," +
						"\"4_User_10_Year_New_Price\": \"11520\"," +
						"\"5_User_1_Year_Ori_Price\": \"1800\"," +
						"\"5_User_1_Year_New_Price\": \"1800\"," +
						"\"5_User_2_Year_Ori_Price\": \"3600\"," +
						"\"5_User_2_Year_New_Price\": \"3250\"," +
						"\"5_User_3_Year_Ori_Price\": \"5400\"," +
						"\"5_User_3_Year_New_Price\": \"4868\"," +
						"\"5_User_5_Year_Ori_Price\": \"9000\"," +
						"\"5_User_5_Year_New_Price\": \"7208\"," +
						"\"5_User_10_Year_Ori_Price\": \"18000\"," +
						"\"5_User_10_Year_New_Price\": \"14398\"," +
						"\"6_User_1_Year_Ori_Price\": \"2160\"," +
						"\"6_User_1_Year_New_Price\": \"2160\"," +
						"\"6_User_2_Year_Ori_Price\": \"4320\"," +
						"\"6_User_2_Year_New_Price\": \"3888\"," +
						"\"6_User_3_Year_Ori_Price\": \"6480\"," +
						"\"6_User_3_Year_New_Price\": \"5838\"," +
						"\"6_User_5_Year_Ori_Price\": \"10800\"," +
						"\"6_User_5_Year_New_Price\": \"8658\"," +
						"\"6_User_10_Year_Ori_Price\": \"21600\"," +
						"\"6_User_10_Year_New_Price\": \"17288\"," +
						"\"7_User_1_Year_Ori_Price\": \"2520\"," +
						"\"7_User_1_Year_New_Price\": \"2520\"," +
						"\"7_User_2_Year_Ori_Price\": \"5040\"," +
						"\"7_User_2_Year_New_Price\": \"4536\"," +
						"\"7_User_3_Year_Ori_Price\": \"7560\"," +
						"\"7_User_3_Year_New_Price\": \"6798\"," +
						"\"7_User_5_Year_Ori_Price\": \"12600\"," +
						"\"7_User_5_Year_New_Price\": \"10088\"," +
						"\"7_User_10_Year_Ori_Price\": \"25200\"," +
						"\"7_User_10_Year_New_Price\": \"20168\"," +
						"\"8_User_1_Year_Ori_Price\": \"2880\"," +
						"\"8_User_1_Year_New_Price\": \"2880\"," +
						"\"8_User_2_Year_Ori_Price\": \"5760\"," +
						"\"8_User_2_Year_New_Price\": \"5188\"," +
						"\"8_User_3_Year_Ori_Price\": \"8640\"," +
						"\"8_User_3_Year_New_Price\": \"7778\"," +
						"\"8_User_5_Year_Ori_Price\": \"14400\"," +
						"\"8_User_5_Year_New_Price\": \"11520\"," +
						"\"8_User_10_Year_Ori_Price\": \"28800\"," +
						"\"8_User_10_Year_New_Price\": \"23058\"," +
						"\"9_User_1_Year_Ori_Price\": \"3240\"," +
						"\"9_User_1_Year_New_Price\": \"3240\"," +
						"\"9_User_2_Year_Ori_Price\": \"6480\"," +
						"\"9_User_2_Year_New_Price\": \"5858\"," +
						"\"9_User_3_Year_Ori_Price\": \"9720\"," +
						"\"9_User_3_Year_New_Price\": \"8728\"," +
						"\"9_User_5_Year_Ori_Price\": \"16200\"," +
						"\"9_User_5_Year_New_Price\": \"12968\"," +
						"\"9_User_10_Year_Ori_Price\": \"32400\"," +
						"\"9_User_10_Year_New_Price\": \"25928\"," +
						"\"10_User_1_Year_Ori_Price\": \"3600\"," +
						"\"10_User_1_Year_New_Price\": \"3600\"," +
						"\"10_User_2_Year_Ori_Price\": \"7200\"," +
						"\"10_User_2_Year_New_Price\": \"6480\"," +
						"\"10_User_3_Year_Ori_Price\": \"10800\"," +
						"\"10_User_3_Year_New_Price\": \"9718\"," +
						"\"10_User_5_Year_Ori_Price\": \"18000\"," +
						"\"10_User_5_Year_New_Price\": \"14398\"," +
						"\"10_User_10_Year_Ori_Price\": \"36000\"," +
						"\"10_User_10_Year_New_Price\": \"#REF!\"," +
						"\"11_User_1_Year_Ori_Price\": \"3960\"," +
						"\"11_User_1_Year_New_Price\": \"3960\"," +
						"\"11_User_2_Year_Ori_Price\": \"7920\"," +
						"\"11_User_2_Year_New_Price\": \"7188\"," +
						"\"11_User_3_Year_Ori_Price\": \"11880\"," +
						"\"11_User_3_Year_New_Price\": \"10688\"," +
						"\"11_User_5_Year_Ori_Price\": \"19800\"," +
						"\"11_User_5_Year_New_Price\": \"15888\"," +
						"\"11_User_10_Year_Ori_Price\": \"39600\"," +
						"\"11_User_10_Year_New_Price\": \"31688\"," +
						"\"12_User_1_Year_Ori_Price\": \"4320\"," +
						"\"12_User_1_Year_New_Price\": \"4320\"," +
						"\"12_User_2_Year_Ori_Price\": \"8640\"," +
						"\"12_User_2_Year_New_Price\": \"7788\"," +
						"\"12_User_3_Year_Ori_Price\": \"12960\"," +
						"\"12_User_3_Year_New_Price\": \"11688\"," +
						"\"12_User_5_Year_Ori_Price\": \"21600\"," +
						"\"12_User_5_Year_New_Price\": \"17288\"," +
						"\"12_User_10_Year_Ori_Price\": \"43200\"," +
						"\"12_User_10_Year_New_Price\": \"34588\"," +
						"\"13_User_1_Year_Ori_Price\": \"4680\"," +
						"\"13_User_1_Year_New_Price\": \"4680\"," +
						"\"13_User_2_Year_Ori_Price\": \"9360\"," +
						"\"13_User_2_Year_New_Price\": \"8488\"," +
						"\"13_User_3_Year_Ori_Price\": \"14040\"," +
						"\"13_User_3_Year_New_Price\": \"12688\"," +
						"\"13_User_5_Year_Ori_Price\": \"23400\"," +
						"\"13_User_5_Year_New_Price\": \"18788\"," +
						"\"13_User_10_Year_Ori_Price\": \"46800\"," +
						"\"13_User_10_Year_New_Price\": \"37388\"," +
						"\"14_User_1_Year_Ori_Price\": \"5040\"," +
						"\"14_User_1_Year_New_Price\": \"5040\"," +
						"\"14_User_2_Year_Ori_Price\": \"10080\"," +
						"\"14_User_2_Year_New_Price\": \"9088\"," +
						"\"14_User_3_Year_Ori_Price\": \"15120\"," +
						"\"14_User_3_Year_New_Price\": \"13688\"," +
						"\"14_User_5_Year_Ori_Price\": \"25200\"," +
						"\"14_User_5_Year_New_Price\": \"20188\"," +
						"\"14_User_10_Year_Ori_Price\": \"50400\"," +
						"\"14_User_10_Year_New_Price\": \"40388\"," +
						"\"15_User_1_Year_Ori_Price\": \"5400\"," +
						"\"15_User_1_Year_New_Price\": \"5400\"," +
						"\"15_User_2_Year_Ori_Price\": \"10800\"," +
						"\"15_User_2_Year_New_Price\": \"9788\"," +
						"\"15_User_3_Year_Ori_Price\": \"16200\"," +
						"\"15_User_3_Year_New_Price\": \"14588\"," +
						"\"15_User_5_Year_Ori_Price\": \"27000\"," +
						"\"15_User_5_Year_New_Price\": \"21688\"," +
						"\"15_User_10_Year_Ori_Price\": \"54000\"," +
						"\"15_User_10_Year_New_Price\": \"43188\"," +
						"\"16_User_1_Year_Ori_Price\": \"5760\"," +
						"\"16_User_1_Year_New_Price\": \"5760\"," +
						"\"16_User_2_Year_Ori_Price\": \"11520\"," +
						"\"16_User_2_Year_New_Price\": \"10388\"," +
						"\"16_User_3_Year_Ori_Price\": \"17280\"," +
						"\"16_User_3_Year_New_Price\": \"15588\"," +
						"\"16_User_5_Year_Ori_Price\": \"28800\"," +
						"\"16_User_5_Year_New_Price\": \"23088\"," +
						"\"16_User_10_Year_Ori_Price\": \"57600\"," +
						"\"16_User_10_Year_New_Price\": \"46088\"," +
						"\"17_User_1_Year_Ori_Price\": \"6120\"," +
						"\"17_User_1_Year_New_Price\": \"6120\"," +
						"\"17_User_2_Year_Ori_Price\": \"12240\"," +
						"\"17_User_2_Year_New_Price\": \"11088\"," +
						"\"17_User_3_Year_Ori_Price\": \"18360\"," +
						"\"17_User_3_Year_New_Price\": \"16588\"," +
						"\"17_User_5_Year_Ori_Price\": \"30600\"," +
						"\"17_User_5_Year_New_Price\": \"24588\"," +
						"\"17_User_10_Year_Ori_Price\": \"61200\"," +
						"\"17_User_10_Year_New_Price\": \"48988\"," +
						"\"18_User_1_Year_Ori_Price\": \"6480\"," +
						"\"18_User_1_Year_New_Price\": \"6480\"," +
						"\"18_User_2_Year_Ori_Price\": \"12960\"," +
						"\"18_User_2_Year_New_Price\": \"11688\"," +
						"\"18_User_3_Year_Ori_Price\": \"19440\"," +
						"\"18_User_3_Year_New_Price\": \"17588\"," +
						"\"18_User_5_Year_Ori_Price\": \"32400\"," +
						"\"18_User_5_Year_New_Price\": \"25988\"," +
						"\"18_User_10_Year_Ori_Price\": \"64800\"," +
						"\"18_User_10_Year_New_Price\": \"51888\"," +
						"\"19_User_1_Year_Ori_Price\": \"6840\"," +
						"\"19_User_1_Year_New_Price\": \"6840\"," +
						"\"19_User_2_Year_Ori_Price\": \"13680\"," +
						"\"19_User_2_Year_New_Price\": \"12388\"," +
						"\"19_User_3_Year_Ori_Price\": \"20520\"," +
						"\"19_User_3_Year_New_Price\": \"18588\"," +
						"\"19_User_5_Year_Ori_Price\": \"34200\"," +
						"\"19_User_5_Year_New_Price\": \"27388\"," +
						"\"19_User_10_Year_Ori_Price\": \"68400\"," +
						"\"19_User_10_Year_New_Price\": \"54788\"," +
						"\"20_User_1_Year_Ori_Price\": \"7200\"," +
						"\"20_User_1_Year_New_Price\": \"7200\"," +
						"\"20_User_2_Year_Ori_Price\": \"14400\"," +
						"\"20_User_2_Year_New_Price\": \"12988\"," +
						"\"20_User_3_Year_Ori_Price\": \"21600\"," +
						"\"20_User_3_Year_New_Price\": \"19588\"," +
						"\"20_User_5_Year_Ori_Price\": \"36000\"," +
						"\"20_User_5_Year_New_Price\": \"28888\"," +
						"\"20_User_10_Year_Ori_Price\": \"72000\"," +
						"\"20_User_10_Year_New_Price\": \"57688\"" +
						"}");
			}


			// A count with no row, such as 0, leaves result as "", so the price view goes blank.
			if(PriceConfig.has(priceKey)){
				result = PriceConfig.getString(priceKey);
			}
			// Checked separately from the current price, so when this key is missing,
			// originalPrice and its view keep their old values.
			if(PriceConfig.has(oriPriceKey)){
				originalPrice = PriceConfig.getString(oriPriceKey);
				allMoneyOrigText.setText(originalPrice);
			}

		} catch (JSONException e) {
			// The exception is only printed, and the method still returns result, which is ""
			// unless the lookup had already filled it.
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Receives the pay-order reply. With STATUS "1" it copies the order fields from DATA into
	 * extras and opens ProductOrderActivity; otherwise it shows the reply's message in an alert.
	 * Any exception on the way, including a missing field, is caught and printed by the outer
	 * catch.
	 */
	@Override
	public void handle(Object data, MessageType messageType)
	{
		try
		{
			// Only BusinessData replies are processed; any other data object passes through
			// untouched.
			if (data instanceof BusinessData)
			{
				BusinessData md = (BusinessData) data;
				JSONObject rt = md.getData();
				if(rt.has("STATUS")){
					// STATUS is compared as the string "1", so a reply that carries it as the
					// string "1" counts as success.
					if("1".equals(rt.getString("STATUS"))){
						JSONObject DATA = rt.getJSONObject("DATA");
						Intent i = new Intent();
						i.setClass(this,ProductOrderActivity.class);
						// Each getString throws JSONException when its field is missing, so the
						// order screen opens only when DATA and all eight fields are present.
						i.putExtra("userName",DATA.getString("userName"));
						i.putExtra("proYears",DATA.getString("proYears"));
						i.putExtra("proSum",DATA.getString("proSum"));
						i.putExtra("userNum",DATA.getString("userNum"));
						i.putExtra("ContactCode",DATA.getString("ContactCode"));
						i.putExtra("order_id",DATA.getString("order_id"));
						i.putExtra("order_No",DATA.getString("order_No"));
						i.putExtra("endtime",DATA.getString("endtime"));
						// piList is optional and, when present, is passed on as its JSON text
						// rather than as an array.
						if(DATA.has("piList")) {
							i.putExtra("piList", DATA.getJSONArray("piList").toString());
						}
						startActivity(i);
					}else{
						// MSG takes precedence over Message; when the reply has neither key, no
						// alert is shown.
						if(rt.has("MSG")){
							alert(rt.getString("MSG"));
						}else if(rt.has("Message")){
							alert(rt.getString("Message"));
						}
					}
				}else{
					// Without STATUS the reply must carry Message; if it does not, getString
					// throws and the outer catch prints the error.
					alert(rt.getString("Message"));
				}
				// Reached after each STATUS outcome and after the no-STATUS alert, so the buy
				// button takes a new tap once a reply has been shown or acted on.
				submitting = false;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Plus and minus move the count one step within the bounds. The four year layouts change
	 * yearSelection. Each of these ends by re-reading the field and refreshing the price, while
	 * the buy button sends the order.
	 */
	@Override @Instrumented
	public void onClick(View v)
	{
		// VdsAgent.onClick receives every click before the id dispatch below.
		VdsAgent.onClick(this, v);
		int id = v.getId();
		if (id == R.id.minus_user)
		{
			// numString is read before the empty field is refilled. An empty field is therefore
			// reset to minUserCount and then stops at the equality check below instead of being
			// decremented.
			String numString = userNumEdit.getText().toString();
			if (StringUtil.isStringEmpty(numString))
			{
				userNumEdit.setText(minUserCount+"");
			}
			// At the lower bound the count stays as it is and only the minus image is greyed.
			if ((minUserCount + "").equals(userNumEdit.getText().toString()))
			{
				minusUserImg.setBackgroundResource(R.drawable.short_btn_false);
			} else
			{
				// The decrement works from the text read above: with min 3, "5" becomes "4". The
				// setText also runs the watcher before the image is chosen here.
				int n = StringUtil.StringToInt(numString);
				userNumEdit.setText((n - 1) + "");
				if (userNumEdit.getText().toString().equals("1"))
				{
					minusUserImg
							.setBackgroundResource(R.drawable.short_btn_false);
				} else
				{
					minusUserImg.setBackgroundResource(R.drawable.short_btn_true);
				}
			}
			// Re-read from the field rather than taken from n, so the price always matches the
			// text shown, including the reset case.
			userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
			price = loadPrice(yearSelection,userCount);
			allMoneyText.setText(price);
		} else if (id == R.id.plus_user)
		{
			// Read before the refill for the same reason as in the minus branch.
			String numString = userNumEdit.getText().toString();
			if (StringUtil.isStringEmpty(numString))
			{
				userNumEdit.setText(minUserCount+"");
			}
			// At maxUserCount the count stays and only the plus image is greyed.
			if ((maxUserCount + "").equals(userNumEdit.getText().toString()))
			{
				plusUserImg.setBackgroundResource(R.drawable.plus_btn_false);
			} else
			{
				// Increments from the text read above: "19" becomes "20", which then matches the
				// check below and greys the plus image.
				int n = StringUtil.StringToInt(numString);
				userNumEdit.setText((n + 1) + "");
				if (userNumEdit.getText().toString().equals(maxUserCount + ""))
				{
					plusUserImg.setBackgroundResource(R.drawable.plus_btn_false);
				} else
				{
					plusUserImg.setBackgroundResource(R.drawable.plus_btn_true);
				}
			}
			// The count is parsed again after the change so loadPrice gets the new value.
			userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
			price = loadPrice(yearSelection,userCount);
			allMoneyText.setText(price);

		} else if (id == R.id.one_year)
		{
			// Each year layout sets its length, moves the highlight and reprices the current
			// count. Text typed since the last click is priced here too, because the count is
			// re-read from the field.
			yearSelection = 1;
			updateYearButtons();
			userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
			price = loadPrice(yearSelection,userCount);
			allMoneyText.setText(price);

		} else if (id == R.id.two_year)
		{
			yearSelection = 2;
			updateYearButtons();
			userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
			price = loadPrice(yearSelection,userCount);
			allMoneyText.setText(price);
		} else if (id == R.id.three_year)
		{
			yearSelection = 3;
			updateYearButtons();
			userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
			price = loadPrice(yearSelection,userCount);
			allMoneyText.setText(price);
		} else if (id == R.id.five_year)
		{
			yearSelection = 5;
			updateYearButtons();
			userCount = StringUtil.StringToInt(userNumEdit.getText().toString());
			price = loadPrice(yearSelection,userCount);
			allMoneyText.setText(price);
		} else if (id == R.id.buy_btn)
		{
			// While a previous order has not been handled, further taps return at once without
			// sending anything.
			if(submitting){
				return;
			}
			submitting = true;
			try {
				// Sends the field text as the user count, the year as a string and the displayed
				// price as the amount, together with the order URL resource. handle clears
				// submitting when it processes a BusinessData reply.
				payOrderBusiness.payOrder(UserLoginInfo.getInstances().getUserId(),
						UserLoginInfo.getInstances().getContactId(),
						userNumEdit.getText().toString(),yearSelection+"",
						allMoneyText.getText().toString()
					,getString(R.string.order_url)
					);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
