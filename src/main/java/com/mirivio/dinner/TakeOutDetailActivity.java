/*
 * Shows one takeout order passed in as the "order" extra and moves it from unplaced to created to
 * paid. initWidgets renders the screen from the shared mmOrder map and, while no delivery address
 * is known, fetches one. Every server call posts its reply to moHandler, which updates mmOrder and
 * calls initWidgets again. Paying on an unplaced order first creates it, removes that shop from
 * the local cart and opens pay type selection. A paid reply from there is reported to the server
 * with up to two resends, and miResultCode carries the paid state back to the caller on exit.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBMotherDishCart;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TakeOutDetailActivity extends Activity
{
	/**
	 * Request codes that onActivityResult uses to tell the address picker's reply from the pay
	 * screen's.
	 */
	private static final int REQUEST_CODE_SET_ADDR = 100;
	private static final int REQUEST_CODE_PAY = 101;
	/**
	 * Returned to the caller when the order got paid here; onActivityResult also expects the pay
	 * screen to answer with this same value.
	 */
	public static final int RESULT_CODE_PAID = 100;

	/**
	 * Zero until a paid reply arrives; onBackPressed passes it to setResult, so the caller sees
	 * RESULT_CODE_PAID only after a payment made on this screen.
	 */
	private int miResultCode = 0;

	private LinearLayout moLlBack;
	private TextView moTvTitle;
	private TextView moTvStatus;
	private LinearLayout moLlShop;
	private TextView moTvShopName;
	private RelativeLayout moRlComplainShop;
	private RelativeLayout moRlCallShop;
	private TextView moTvOrderTime;
	private TextView moTvCost;
	private ListView moLv;
	private Spinner moSpSendTime;
	private LinearLayout moLlAddress;
	private TextView moTvAddress;
	private EditText moEtRemark;
	private Button moBtnPay;
	private RelativeLayout moRlPay;

	private Handler moHandler;
	private AlertDialog moProgress;
	/**
	 * The order shared by rendering, the click handlers and the message handler. Keys read include
	 * status, id, cost, shop or shop_id, order_items, created_at and receive_address_id. The
	 * handler writes id, status and created_at into it after server replies.
	 */
	private Map<String, Object> mmOrder;
	/**
	 * Chosen delivery address; it stays null until one is loaded or picked, and OnPay refuses to
	 * go on while it is null.
	 */
	private Map<String, String> mmReceiveAddr;
	/**
	 * Kept so that a failed paid-state request can be resent with the same pay_money extra.
	 */
	private Intent moIntentPayResult;
	private int miPaidRetries;					// resubmits of the paid state after a failure

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_take_out_detail);

		// Order matters: initWidgets reads mmOrder, which initMembers loads, and it may start a
		// request whose reply goes to moHandler, so the handler must exist first.
		initMembers();
		setHandler();
		initWidgets();
		setEventListeners();
	}

	@Override
	public void onBackPressed()
	{
		// The result is set here rather than at payment time, so every way out, including the back
		// row, reports the same code.
		setResult(this.miResultCode);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_SET_ADDR: // set addr
			if (resultCode == TakeOutAddrActivity.RESULT_CODE_OK)
			{
				// The picker returns the whole address map. It replaces any loaded address and is
				// shown as name and phone on one line, with the address on the next.
				@SuppressWarnings("unchecked")
				Map<String, String> lmAddr = (Map<String, String>) intent.getSerializableExtra("addr");
				this.mmReceiveAddr = lmAddr;

				String lsAddr = "" + lmAddr.get("name") + "  " + lmAddr.get("telephone") + "\n" + lmAddr.get("address");
				moTvAddress.setText(lsAddr);
			}
			break;

		case REQUEST_CODE_PAY: // pay
			if (resultCode == TakeOutDetailActivity.RESULT_CODE_PAID)
			{
				// The counter restarts for each paid reply. The progress dialog opened here stays
				// up across resends and is closed by the handler on success or after the last
				// failure.
				this.miResultCode = TakeOutDetailActivity.RESULT_CODE_PAID;
				this.moIntentPayResult = intent;
				this.miPaidRetries = 0;
				this.moProgress = Utils.showProgress(this, "\u6b63\u5728\u52a0\u8f7d...");
				Business.setMotherDishOrderPaid(this, moHandler, Utils.getSessionId(this), (String) mmOrder.get("id"), intent.getStringExtra("pay_money"));
			}
			break;
		}
	}

	private void initMembers()
	{
		moLlBack = (LinearLayout) this.findViewById(R.id.take_out_detail_ll_back);
		moTvTitle = (TextView) this.findViewById(R.id.take_out_detail_tv_title);
		moTvStatus = (TextView) this.findViewById(R.id.take_out_detail_tv_status);
		moLlShop = (LinearLayout) this.findViewById(R.id.take_out_detail_ll_shop_name);
		moTvShopName = (TextView) this.findViewById(R.id.take_out_detail_tv_shop_name);
		moRlComplainShop = (RelativeLayout) this.findViewById(R.id.take_out_detail_ll_complain);
		moRlCallShop = (RelativeLayout) this.findViewById(R.id.take_out_detail_ll_call);
		moTvOrderTime = (TextView) this.findViewById(R.id.take_out_detail_tv_time);
		moTvCost = (TextView) this.findViewById(R.id.take_out_detail_tv_cost);
		moLv = (ListView) this.findViewById(R.id.take_out_detail_lv);
		moSpSendTime = (Spinner) this.findViewById(R.id.take_out_detail_sp_send_time);
		moLlAddress = (LinearLayout) this.findViewById(R.id.take_out_detail_ll_address);
		moTvAddress = (TextView) this.findViewById(R.id.take_out_detail_tv_address);
		moEtRemark = (EditText) this.findViewById(R.id.take_out_detail_et_remark);
		moBtnPay = (Button) this.findViewById(R.id.take_out_detail_btn_pay);
		moRlPay = (RelativeLayout) this.findViewById(R.id.take_out_detail_rl_pay);
	
		@SuppressWarnings("unchecked")
		Map<String, Object> lmOrder = (Map<String, Object>) this.getIntent().getSerializableExtra("order");
		mmOrder = lmOrder;
	}

	@SuppressLint("HandlerLeak")
	private void setHandler()
	{
		// Created on the UI thread, so its messages run there and may touch views directly. Each
		// branch that ends a request dismisses and clears the moProgress that the request's
		// starter opened.
		moHandler = new Handler()
		{
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message poMsg)
			{
				Map<String, String> lmAddr;
				Map<String, String> lmOrderResult;
				String lsAddr;
				Map<String, String> lmShop;
				DBMotherDishCart loDBCart;
				String lsShopId;
				
				switch (poMsg.what)
				{
				case MsgTypes.GET_DEFAULT_RECEIVE_ADDR_SUCCESS: // receive address loaded
				case MsgTypes.GET_RECEIVE_ADDR_SUCCESS:
					moProgress.dismiss();
					moProgress = null;

					lmAddr = (Map<String, String>) poMsg.obj;
					// A reply without a name counts as no address: the placeholder text stays and
					// mmReceiveAddr stays null, so paying stays blocked.
					if (lmAddr.get("name") != null)
					{
						lsAddr = "" + lmAddr.get("name") + "  " + lmAddr.get("telephone") + "\n" + lmAddr.get("address");
						moTvAddress.setText(lsAddr);

						mmReceiveAddr = lmAddr;
					}
					break;

				case MsgTypes.GET_DEFAULT_RECEIVE_ADDR_FAILED: // receive address loading failed
				case MsgTypes.GET_RECEIVE_ADDR_FAILED:
					moProgress.dismiss();
					moProgress = null;

					Toast.makeText(TakeOutDetailActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
					break;

				case MsgTypes.ADD_MOTHER_DISH_ORDER_SUCCESS: // order created
					moProgress.dismiss();
					moProgress = null;

					lmOrderResult = (Map<String, String>) poMsg.obj;
					
					// Copies the server's id and creation time in and moves status to 1. The
					// re-render then shows the order time and locks the send time, address and
					// remark inputs.
					mmOrder.put("id", lmOrderResult.get("id"));
					
					mmOrder.put("status", String.valueOf(1));
					mmOrder.put("created_at", lmOrderResult.get("created_at"));
					initWidgets();

					loDBCart = new DBMotherDishCart(TakeOutDetailActivity.this);
					lmShop = (Map<String, String>) mmOrder.get("shop");
					// An order with a nested shop map uses that map's id, otherwise the flat
					// shop_id; initWidgets follows the same rule.
					if (lmShop == null)
						lsShopId = (String) mmOrder.get("shop_id");
					else
						lsShopId = lmShop.get("id");
					// The ordered dishes no longer belong in the local cart for this shop.
					loDBCart.deleteShop(lsShopId);

					// Passes the updated map, so the pay screen gets the new id and status.
					Utils.gotoActivityForResult(TakeOutDetailActivity.this, SelectPayTypeActivity.class, false, REQUEST_CODE_PAY, "order", (Serializable) mmOrder);
					break;

				case MsgTypes.ADD_MOTHER_DISH_ORDER_FAILED: // order creation failed
					moProgress.dismiss();
					moProgress = null;

					Toast.makeText(TakeOutDetailActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
					break;

				case MsgTypes.SET_MOTHER_DISH_ORDER_PAID_SUCCESS: // order marked as paid
					moProgress.dismiss();
					moProgress = null;

					// Status 2 makes initWidgets hide the pay bar, since only statuses 0 and 1
					// keep it.
					mmOrder.put("status", String.valueOf(2));
					initWidgets();
					break;

				case MsgTypes.SET_MOTHER_DISH_ORDER_PAID_FAILED: // marking as paid failed: retry twice, then report the failure
					// The first failure makes the counter 1 and resends, the second makes it 2 and
					// resends, and the third makes it 3 and gives up, so there are at most three
					// attempts. The progress dialog stays visible while resending.
					if (++miPaidRetries > 2)
					{
						moProgress.dismiss();
						moProgress = null;

						Toast.makeText(TakeOutDetailActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
						break;
					}
					Business.setMotherDishOrderPaid(TakeOutDetailActivity.this, moHandler, Utils.getSessionId(TakeOutDetailActivity.this), (String) mmOrder.get("id"), moIntentPayResult.getStringExtra("pay_money"));
					break;
				}
			}
		};
	}

	private void initWidgets()
	{
		// Status is stored as a string; its number picks the label from MOTHER_DISH_STATUS_NAMES.
		int liStatus = Integer.parseInt((String) mmOrder.get("status"));
		moTvStatus.setText("\u8ba2\u5355\u72b6\u6001\uff1a" + Consts.MOTHER_DISH_STATUS_NAMES.get(liStatus));

		// status 0: order not yet placed
		if (liStatus == 0)
		{
			moTvOrderTime.setVisibility(View.GONE);
		}
		else
		{
			moTvOrderTime.setVisibility(View.VISIBLE);
			moTvOrderTime.setText("\u70b9\u9910\u65f6\u95f4  " + (String) mmOrder.get("created_at"));
			// Once an order is placed, its send time, address and remark are fixed, so their
			// inputs are disabled.
			moSpSendTime.setEnabled(false);
			moLlAddress.setEnabled(false);
			moEtRemark.setEnabled(false);
		}
		// The pay bar stays only for status 0, which creates and then pays, and status 1, which
		// pays an order already created.
		if (liStatus != 0 && liStatus != 1)
			moRlPay.setVisibility(View.GONE);

		moTvCost.setText("\uffe5" + mmOrder.get("cost"));

		@SuppressWarnings("unchecked")
		Map<String, String> lmShop = (Map<String, String>) mmOrder.get("shop");
		int liShopId;
		if (lmShop == null)
		{
			liShopId = Integer.parseInt((String) mmOrder.get("shop_id"));
		}
		else
		{
			liShopId = Integer.parseInt(lmShop.get("id"));
		}
		// Shop id -1 hides the shop row and the complaint entry and sets a different title.
		if (liShopId == -1)
		{
			moLlShop.setVisibility(View.GONE);
			moTvTitle.setText("\u5988\u5988\u83dc\u8ba2\u5355");
			moRlComplainShop.setVisibility(View.GONE);
		}
		else
		{
			moTvShopName.setText(lmShop.get("name"));
		}

		@SuppressWarnings("unchecked")
		SimpleAdapter loAdapter = new SimpleAdapter(this, (List<Map<String, String>>) mmOrder.get("order_items"), R.layout.item_cart, new String[]
		{ "name", "count", "price" }, new int[]
		{ R.id.item_cart_tv_name, R.id.item_cart_tv_count, R.id.item_cart_tv_price });
		moLv.setAdapter(loAdapter);

		ArrayAdapter<String> loSendTimeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Consts.TAKEOUT_SEND_TIMES);
		loSendTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		moSpSendTime.setAdapter(loSendTimeAdapter);

		// Fixes the list's height to its whole content, so every row is laid out at once rather
		// than scrolled inside the list.
		resizeLv(loAdapter);
		
		// Only a render without an address fetches one; re-renders after creation or payment keep
		// the address already held. Unplaced orders ask for the default address, and placed ones
		// load the address stored on the order by its id.
		if (this.mmReceiveAddr == null)
		{
			moTvAddress.setText("\u70b9\u51fb\u8bbe\u7f6e\u9001\u9910\u5730\u5740");
			moProgress = Utils.showProgress(this, "\u52a0\u8f7d\u4e2d...");
			if (liStatus == 0)
				Business.getDefaultReceiveAddr(this, moHandler, Utils.getSessionId(this));
			else
				Business.getReceiveAddr(this, moHandler, Utils.getSessionId(this), (String) mmOrder.get("receive_address_id"));
		}
	}

	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new OnBack());
		moLlShop.setOnClickListener(new OnViewShop());

		moRlCallShop.setOnClickListener(new OnCallShop());
		moRlComplainShop.setOnClickListener(new OnComplainShop());

		moBtnPay.setOnClickListener(new OnPay());
		moLlAddress.setOnClickListener(new OnSetAddr());
	}

	private void resizeLv(BaseAdapter poAdapter)
	{
		// Sums each row's measured height plus one divider per row. For example, three 60 px rows
		// with a 1 px divider give 183 px. measure(0, 0) passes unspecified specs, so each row
		// reports its natural height.
		int liHeight = 0;
		View loV;
		for (int i = 0; i < poAdapter.getCount(); i++)
		{
			loV = poAdapter.getView(i, null, moLv);
			loV.measure(0, 0);
			liHeight += loV.getMeasuredHeight();
			liHeight += moLv.getDividerHeight();
		}
		ViewGroup.LayoutParams loLayoutParams = moLv.getLayoutParams();
		loLayoutParams.height = liHeight;
		moLv.setLayoutParams(loLayoutParams);
	}

	private class OnBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}

	private class OnViewShop implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Utils.gotoActivity(TakeOutDetailActivity.this, ShopDetailActivity.class, false, "shop", (Serializable) mmOrder.get("shop"));
		}
	}

	private class OnCallShop implements View.OnClickListener
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v)
		{
			Map<String, String> lmShop = (Map<String, String>) mmOrder.get("shop");
			// An order from the list carries only shop_id -1, the mother shop the home tab loaded.
			if (lmShop == null) lmShop = ((DinnerApp) getApplication()).getMotherShop();
			// Passes null when neither shop map is available, leaving the outcome to Utils.call.
			Utils.call(TakeOutDetailActivity.this, lmShop == null ? null : lmShop.get("telephone"));
		}
	}

	private class OnComplainShop implements View.OnClickListener
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v)
		{
			Utils.call(TakeOutDetailActivity.this, ((Map<String, String>) mmOrder.get("shop")).get("complain_shop_phone"));
		}
	}

	private class OnPay implements View.OnClickListener
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v)
		{
			if (mmReceiveAddr == null)
			{
				Toast.makeText(TakeOutDetailActivity.this, "\u4eb2\uff0c\u8fd8\u6ca1\u8bbe\u7f6e\u9001\u9910\u5730\u5740\u54e6", Toast.LENGTH_SHORT).show();
			}
			else
			{
				int liStatus = Integer.parseInt((String) mmOrder.get("status"));
				// Unplaced orders are created first, and the handler opens pay type selection
				// after success. Placed orders go straight to that screen.
				if (liStatus == 0)
				{
					moProgress = Utils.showProgress(TakeOutDetailActivity.this, "\u6b63\u5728\u751f\u6210\u8ba2\u5355...");

					// Items are sent as id,count pairs joined by semicolons, with the trailing one
					// cut off. For example, item 3 twice and item 5 once become "3,2;5,1".
					String lsOrderItems = "";
					List<Map<String, String>> llOrderItems = (List<Map<String, String>>) mmOrder.get("order_items");
					for (Map<String, String> lmOrderItem : llOrderItems)
					{
						lsOrderItems += lmOrderItem.get("id") + "," + lmOrderItem.get("count") + ";";
					}
					String lsWishSendTime = (String) moSpSendTime.getSelectedItem();
					Business.addMotherDishOrder(TakeOutDetailActivity.this, moHandler, Utils.getSessionId(TakeOutDetailActivity.this), lsOrderItems.substring(0, lsOrderItems.length() - 1), mmReceiveAddr.get("id"), lsWishSendTime, moEtRemark.getText().toString());
				}
				else
				{
					Utils.gotoActivityForResult(TakeOutDetailActivity.this, SelectPayTypeActivity.class, false, REQUEST_CODE_PAY, "order", (Serializable) mmOrder);
				}
			}
		}
	}

	private class OnSetAddr implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// A reply with RESULT_CODE_OK carries the chosen address and is handled in
			// onActivityResult under REQUEST_CODE_SET_ADDR.
			Utils.gotoActivityForResult(TakeOutDetailActivity.this, TakeOutAddrActivity.class, false, REQUEST_CODE_SET_ADDR, "set_addr", "true");
		}
	}
}
