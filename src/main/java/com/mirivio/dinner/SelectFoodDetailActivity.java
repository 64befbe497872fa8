/*
 * Shows a take-out order's details: status, order time and cost come from the "select_food" intent
 * map, while the shop and the item list come from fixed maps built in this class. The item list is
 * stretched to the full height of its rows. Taps open the shop detail screen with the shop map,
 * call the shop's phone, or start the QR scanner.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.mirivio.dinner.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 点外卖自己已已下单的订单详情，用于扫描餐厅二维码时提交
 */
public class SelectFoodDetailActivity extends Activity {
    /**
     * Order map from the "select_food" extra. initWidgets reads status, created_at and cost from
     * it, so the extra must be present.
     */
    private Map<String, String> mmOrderInfo;
    /**
     * Set in initWidgets from getShopInfo, then read by the shop and call listeners.
     */
    private Map<String, String> mmShopInfo;

    private LinearLayout moLlBack;
    private TextView moTvStatus;
    private LinearLayout moLlShop;
    private TextView moTvShopName;
    private TextView moTvShopAddr;
    private ImageView moIvCall;
    private TextView moTvOrderTime;
    private TextView moTvCost;
    private ListView moLv;
    private Button moBtnScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_food_detail);

        initMembers();
        initWidgets();
        setEventListeners();
    }

    private void initMembers() {
        moLlBack = (LinearLayout)findViewById(R.id.select_food_detail_ll_back);
        moTvStatus = (TextView)findViewById(R.id.select_food_detail_tv_status);
        moLlShop = (LinearLayout)findViewById(R.id.select_food_detail_ll_shop_name);
        moTvShopName = (TextView)findViewById(R.id.select_food_detail_tv_shop_name);
        moTvShopAddr = (TextView)findViewById(R.id.select_food_detail_tv_shop_addr);
        moIvCall = (ImageView)findViewById(R.id.select_food_detail_iv_shop_phone);
        moTvOrderTime = (TextView)findViewById(R.id.select_food_detail_tv_time);
        moTvCost = (TextView)findViewById(R.id.select_food_detail_tv_cost);
        moLv = (ListView)findViewById(R.id.select_food_detail_lv);
        moBtnScan = (Button)findViewById(R.id.select_food_detail_btn_scan);

        mmOrderInfo = (Map<String, String>)getIntent().getSerializableExtra("select_food");
    }

    private void initWidgets() {
        moTvStatus.setText("订单状态：" + mmOrderInfo.get("status"));
        moTvOrderTime.setText("点餐时间  " + mmOrderInfo.get("created_at"));
        moTvCost.setText("￥" + mmOrderInfo.get("cost"));
        // Shop and items come from the fixed maps below, not from the order extra.
        mmShopInfo = getShopInfo();
        moTvShopName.setText(mmShopInfo.get("name"));
        moTvShopAddr.setText(mmShopInfo.get("address"));
        // SimpleAdapter binds each item's name, count and price keys to the three text views of
        // item_cart, in that order.
        SimpleAdapter loAdapter = new SimpleAdapter(this, getOrderItems(), R.layout.item_cart, new String[] { "name", "count", "price" }, new int[] { R.id.item_cart_tv_name, R.id.item_cart_tv_count, R.id.item_cart_tv_price });
        moLv.setAdapter(loAdapter);
        // Called after setAdapter so the adapter's rows can be measured against the list.
        resizeLv(loAdapter);
    }

    private void setEventListeners() {
        moLlBack.setOnClickListener(new OnBack());
        moLlShop.setOnClickListener(new OnViewShop());
        moIvCall.setOnClickListener(new OnCallShop());
        moBtnScan.setOnClickListener(new OnScanToSubmit());
    }

    /**
     * Returns a new fixed shop map on each call. This screen reads name, address and phone, and
     * the whole map is passed to ShopDetailActivity.
     */
    private Map<String, String> getShopInfo() {
        Map<String, String> lmInfo = new HashMap<String, String>();
        lmInfo.put("name", "名典咖啡语茶(高新四路店)");
        lmInfo.put("address", "高新四路17号新西兰二期");
        lmInfo.put("phone", "02912345678");
        lmInfo.put("min_cost", "50");
        lmInfo.put("id", "1");
        lmInfo.put("rating", "4");

        return lmInfo;
    }

    /**
     * Returns two fixed items with count and price as strings. They are shown as given, and no
     * total is computed from them.
     */
    private List<Map<String, String>> getOrderItems() {
        List<Map<String, String>> llItems = new ArrayList<Map<String, String>>();
        Map<String, String> lmItem = new HashMap<String, String>();
        lmItem.put("name", "拿铁咖啡");
        lmItem.put("count", "2");
        lmItem.put("price", "15");
        llItems.add(lmItem);
        lmItem = new HashMap<String, String>();
        lmItem.put("name", "原味奶茶");
        lmItem.put("count", "2");
        lmItem.put("price", "7.5");
        llItems.add(lmItem);

        return llItems;
    }

    /**
     * Sets the list height to the sum of all its rows so every row is laid out at once. Each row
     * is inflated and measured with measure(0, 0), which are UNSPECIFIED specs, and one divider is
     * added per row. For example, two 60 px rows with a 1 px divider give 122.
     */
    private void resizeLv(BaseAdapter poAdapter) {
        int liHeight = 0;
        for (int i = 0; i < poAdapter.getCount(); i ++) {
            View loV = poAdapter.getView(i, null, moLv);
            loV.measure(0, 0);
            liHeight += loV.getMeasuredHeight();
            liHeight += moLv.getDividerHeight();
        }
        ViewGroup.LayoutParams loLayoutParams = moLv.getLayoutParams();
        loLayoutParams.height = liHeight;
        moLv.setLayoutParams(loLayoutParams);

    }

    private class OnBack implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            SelectFoodDetailActivity.this.onBackPressed();
        }
    }

    private class OnViewShop implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            Utils.gotoActivity(SelectFoodDetailActivity.this, ShopDetailActivity.class, false, "shop", (Serializable)mmShopInfo);
        }
    }

    private class OnCallShop implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            Utils.call(SelectFoodDetailActivity.this, mmShopInfo.get("phone"));
        }
    }

    private class OnScanToSubmit implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            // Opens the scanner with no extra; both the key and the value are null.
            Utils.gotoActivity(SelectFoodDetailActivity.this, CaptureActivity.class, false, null, null);
        }
    }
}
