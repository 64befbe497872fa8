/*
 * Shows a take-out menu grouped by category, merges counts saved in the local cart database into
 * it, and keeps a cart bar whose submit button depends on the shop's minimum order. The shop map
 * comes from the intent, and its id picks the path. Id -1 fetches shop info, then dishes, through
 * Business requests whose results come back to the handler, which reruns initWidgets or builds the
 * list. Id -2 builds a fixed menu locally with submit disabled. Submitting collects every food
 * with a nonzero count and opens TakeOutDetailActivity with the order.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.FoodsAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBMotherDishCart;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 点外卖
 */
public class SelectFoodActivity extends Activity {
    /**
     * Shop map taken from the intent and later merged with server shop fields. Its id picks the
     * loading path: -1 loads from the server, and -2 uses a built-in menu.
     */
    private Map<String, String> mmShopInfo;
    /**
     * Last positive cart total passed to setCart, sent as the order cost on submit.
     */
    private float mfCost;

    private LinearLayout moLlBack;
    private TextView moTvTitle;
    private LinearLayout moLlNotice;
    private TextView moTvNotice;
    private ExpandableListView moElvFood;
    private LinearLayout moLlCart;
    private Button moBtnSubmit;
    private TextView moTvTotalCost;
    private FoodsAdapter moFoodsAdapter;
    /**
     * Loading dialog. Null means none is showing, and each path that dismisses it through this
     * field sets it back to null so initWidgets can open a new one.
     */
    private AlertDialog moProgressLoad;
    /**
     * Created in setHandler on the thread that runs onCreate; it receives the results of the
     * Business requests.
     */
    private Handler moHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_food);

        initMembers();
        // The handler must exist before onStart calls initWidgets, which passes it to the Business
        // requests.
        setHandler();
        setEventListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen shows the dialog and loads the menu
        // again.
        initWidgets();
    }

    private void initMembers() {
        moLlBack = (LinearLayout)findViewById(R.id.select_food_ll_back);
        moTvTitle = (TextView)findViewById(R.id.select_food_tv_title);
        moLlNotice = (LinearLayout)findViewById(R.id.select_food_ll_notice);
        moTvNotice = (TextView)findViewById(R.id.select_food_mtv_notice);
        moElvFood = (ExpandableListView)findViewById(R.id.select_food_elv_food);
        moLlCart = (LinearLayout)findViewById(R.id.select_food_ll_cart);
        moTvTotalCost = (TextView)findViewById(R.id.select_food_tv_cost);
        moBtnSubmit = (Button)findViewById(R.id.select_food_btn_submit);

        // Unchecked cast. When no shop extra is given, a map holding only id -1 is used, so
        // initWidgets takes the server path.
        mmShopInfo = (Map<String, String>)getIntent().getSerializableExtra("shop");
        if (mmShopInfo == null) {
            mmShopInfo = new HashMap<String, String>();
            mmShopInfo.put("id", String.valueOf(-1));
        }
    }

    @SuppressLint("HandlerLeak")
    private void setHandler() {
        moHandler = new Handler() {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message poMsg) {
                switch (poMsg.what) {
                    // shop info loaded
                    case MsgTypes.GET_MOTHER_DISH_SHOP_INFO_SUCCESS:
                        // Merges the server fields into the existing map and reruns initWidgets.
                        // The dialog from the first pass is still open, and if min_takeout_cost is
                        // now present the second pass requests the dishes.
                        mmShopInfo.putAll((Map<String, String>)poMsg.obj);
                        initWidgets();

                        break;
                    // shop info failed
                    case MsgTypes.GET_MOTHER_DISH_SHOP_INFO_FAILED:
                        String lsMsg = (String)poMsg.obj;
                        if (moProgressLoad != null) moProgressLoad.dismiss();
                        moProgressLoad = null;
                        Toast.makeText(SelectFoodActivity.this, lsMsg, Toast.LENGTH_LONG).show();

                        // On this failure the screen closes and no dishes are requested.
                        finish();
                        break;
                    // dishes loaded
                    case MsgTypes.GET_MOTHER_DISHES_SUCCESS:
                        if (moProgressLoad != null) moProgressLoad.dismiss();
                        moProgressLoad = null;
                        List<Map<String, Object>> llDishes = (List<Map<String, Object>>)poMsg.obj;
                        // Cart counts are looked up under shop id -1 here, the same id the adapter
                        // is built with.
                        initDishList(String.valueOf(-1), llDishes);
                        // The adapter built just above supplies the total of the stored counts, so
                        // a saved cart shows at once.
                        setCart(moFoodsAdapter.getCartCost());

                        break;
                    // dishes failed
                    case MsgTypes.GET_MOTHER_DISHES_FAILED:
                        lsMsg = (String)poMsg.obj;
                        if (moProgressLoad != null) moProgressLoad.dismiss();
                        moProgressLoad = null;
                        Toast.makeText(SelectFoodActivity.this, lsMsg, Toast.LENGTH_LONG).show();

                        finish();
                        break;
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void initWidgets() {
        // Reuses a dialog that is already open, as on the second pass after shop info arrives,
        // instead of stacking another.
        if (moProgressLoad == null) {
            moProgressLoad = Utils.showProgress(this, "加载中...");
        }
        String lsId = mmShopInfo.get("id");
        // Integer.parseInt throws NumberFormatException if the id is not an integer string.
        if (Integer.parseInt(lsId) == -1) {
            moTvTitle.setText(this.getResources().getString(R.string.want_take_out));
            String lsMinCost = mmShopInfo.get("min_takeout_cost");
            // A missing min_takeout_cost means shop info has not been fetched yet. Dishes are
            // requested only once it is present, so setCart later has a minimum to parse.
            if (lsMinCost == null) {
                Business.getMotherDishShopInfo(this, moHandler, Utils.getCfg(this, "city"));
            } else {
                String lsNotice = mmShopInfo.get("notice");
                if (lsNotice != null) {
                    moLlNotice.setVisibility(View.VISIBLE);
                    moTvNotice.setText(lsNotice);
                } else {
                    moLlNotice.setVisibility(View.GONE);
                }
                Business.getMotherDishes(this, moHandler, Utils.getCfg(this, "city"));
            }
        } else {
            if (Integer.parseInt(lsId) == -2) {
                // Built-in menu path: no request is made, the dialog closes right away and submit
                // is disabled.
                moProgressLoad.dismiss();
                moLlNotice.setVisibility(View.GONE);
                moBtnSubmit.setText("敬请期待");
                moBtnSubmit.setEnabled(false);
                moTvTitle.setText(mmShopInfo.get("name"));
                // Builds the structure initDishList reads: a list of category maps, each with a
                // name and a foods list of string maps keyed id, img, name, price, sales and desc.
                List<Map<String, Object>> llDishes = new ArrayList<Map<String, Object>>();
                Map<String, Object> lmDish = new HashMap<String, Object>();
                lmDish.put("name", "凉菜");
                List<Map<String, String>> llFoods = new ArrayList<Map<String, String>>();
                Map<String, String> lmFood = new HashMap<String, String>();
                lmFood.put("id", "1000000");
                lmFood.put("img", "uploads/imgs/bi_shan_shou_si_tu.jpg");
                lmFood.put("name", "碧山手撕兔");
                lmFood.put("price", "22.0");
                lmFood.put("sales", "102");
                lmFood.put("desc", "兔肉具有易消化、低脂肪、低胆固醇等特点，素有“保健肉”、“美容肉”、“长寿肉”等美称。具有肉味清新，咀嚼时清香满口，开胃消食的作用");
                llFoods.add(lmFood);
                lmFood = new HashMap<String, String>();
                lmFood.put("id", "1000001");
                lmFood.put("img", "uploads/imgs/kou_shui_nong_jia_ji.jpg");
                lmFood.put("name", "口水农家鸡");
                lmFood.put("price", "22.0");
                lmFood.put("sales", "145");
                lmFood.put("desc", "口水鸡具有麻辣、鲜香、嫩爽的特点。有增强体力 提高人的免疫力 补肾精 增强消化能力");
                llFoods.add(lmFood);
                lmFood = new HashMap<String, String>();
                lmFood.put("id", "1000002");
                lmFood.put("img", "uploads/imgs/lu_niu_rou.jpg");
                lmFood.put("name", "卤牛肉");
                lmFood.put("price", "20.0");
                lmFood.put("sales", "98");
                lmFood.put("desc", "牛肉煮熟煮透，颜色棕黄，牛肉表面有光泽，无糊焦，不牙碜，无毛和辅料渣，略有弹性，五香味浓，酥软可口");
                llFoods.add(lmFood);
                lmFood = new HashMap<String, String>();
                lmFood.put("id", "1000003");
                lmFood.put("img", "uploads/imgs/xiang_su_pai_gu.jpg");
                lmFood.put("name", "香酥排骨");
                lmFood.put("price", "20.0");
                lmFood.put("sales", "158");
                lmFood.put("desc", "油而不腻，猪排骨提供人体生理活动必需的优质蛋白质、脂肪，尤其是丰富的钙质可维护骨骼健康；具有滋阴润燥、益精补血的功效，适宜于气血不足，阴虚纳差者");
                llFoods.add(lmFood);
                lmDish.put("foods", llFoods);
                llDishes.add(lmDish);
                lmDish = new HashMap<String, Object>();
                lmDish.put("name", "主食");
                llFoods = new ArrayList<Map<String, String>>();
                lmFood = new HashMap<String, String>();
                lmFood.put("id", "1000004");
                lmFood.put("img", "uploads/imgs/chao_fan.jpg");
                lmFood.put("name", "炒饭");
                lmFood.put("price", "10.0");
                lmFood.put("sales", "169");
                lmFood.put("desc", "主料中的米饭选用粳米作为原料；配料中的蔬菜选用新鲜蔬菜，做出的炒饭将更加干香滑嫩");
                llFoods.add(lmFood);
                lmDish.put("foods", llFoods);
                llDishes.add(lmDish);
                initDishList(String.valueOf(-1), llDishes);
                // setEnabled(false) above is not undone by setCart, which only changes
                // clickability, colours and text, and keeps the same label for id -2.
                setCart(moFoodsAdapter.getCartCost());
            }
        }
    }

    private void setEventListeners() {
        moLlBack.setOnClickListener(new OnBack());
        moBtnSubmit.setOnClickListener(new OnSubmit());
        moLlCart.setOnClickListener(new OnShowCart());
    }

    private class OnBack implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            SelectFoodActivity.this.onBackPressed();
        }
    }

    private class OnShowCart implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            // The cart bar only becomes visible after setCart gets a positive total, which happens
            // once moFoodsAdapter exists.
            Utils.showCartDialog(SelectFoodActivity.this, moFoodsAdapter.getData());
        }
    }

    private class OnSubmit implements View.OnClickListener {
        @Override
        public void onClick(View poView) {
            // Stops here when checkNeedLogin returns true.
            if (Utils.checkNeedLogin(SelectFoodActivity.this)) {
                return;
            }
            List<Map<String, String>> llOrderItems = new ArrayList<Map<String, String>>();
            List<Map<String, Object>> llData = moFoodsAdapter.getData();
            for (Map<String, Object> lmDishInfo : llData) {
                List<Map<String, String>> llFoods = (List<Map<String, String>>)lmDishInfo.get("foods");
                for (Map<String, String> lmItemInfo : llFoods) {
                    String lsCount = lmItemInfo.get("count");
                    // Items with no count, or a count of exactly "0", are left out. For example,
                    // counts "2", null and "0" give one order item.
                    if (lsCount != null && !lsCount.equals("0")) {
                        llOrderItems.add(lmItemInfo);
                    }
                }
            }
            Map<String, Object> lmOrderData = new HashMap<String, Object>();
            lmOrderData.put("shop", mmShopInfo);
            // The total from the latest positive setCart call, formatted by String.valueOf, so 42f
            // becomes "42.0".
            lmOrderData.put("cost", String.valueOf(mfCost));
            lmOrderData.put("status", String.valueOf(0));
            lmOrderData.put("order_items", llOrderItems);
            // The whole order goes as one Serializable extra under "order"; the cast holds because
            // lmOrderData is a HashMap.
            Utils.gotoActivity(SelectFoodActivity.this, TakeOutDetailActivity.class, false, "order", (Serializable)lmOrderData);
        }
    }

    /**
     * Copies saved cart counts into the matching food maps, changing the maps in plDishes in
     * place. It then binds a new FoodsAdapter and expands every category.
     */
    private void initDishList(String psShopId, List<Map<String, Object>> plDishes) {
        DBMotherDishCart loDBCart = new DBMotherDishCart(this);
        List<Map<String, String>> llCartDishes = loDBCart.getDishes(psShopId);
        for (Map<String, Object> lmDishCate : plDishes) {
            List<Map<String, String>> llCateFoods = (List<Map<String, String>>)lmDishCate.get("foods");
            for (Map<String, String> lmDish : llCateFoods) {
                for (Map<String, String> lmCartDish : llCartDishes) {
                    // A matched cart row is removed so it fills at most one food. The break right
                    // after keeps the for-each from going on over the list it just changed.
                    if (lmCartDish.get("id").equals(lmDish.get("id"))) {
                        lmDish.put("count", lmCartDish.get("count"));
                        llCartDishes.remove(lmCartDish);
                        break;
                    }
                }
            }
        }
        moFoodsAdapter = new FoodsAdapter(SelectFoodActivity.this, plDishes, psShopId);
        moElvFood.setAdapter(moFoodsAdapter);
        for (int i = 0; i < plDishes.size(); i ++) {
            moElvFood.expandGroup(i);
        }
    }

    /**
     * Shows or hides the cart bar for a total and styles submit against the shop minimum. For a
     * positive total, min_takeout_cost must be in mmShopInfo, because Float.parseFloat fails on
     * null.
     */
    public void setCart(float pfCost) {
        // A total of zero or less hides the bar and leaves mfCost unchanged.
        if (pfCost <= 0) {
            moLlCart.setVisibility(View.GONE);
        } else {
            mfCost = pfCost;
            moLlCart.setVisibility(View.VISIBLE);
            moTvTotalCost.setText("￥" + String.valueOf(pfCost));
            float lfMinCost = Float.parseFloat(mmShopInfo.get("min_takeout_cost"));
            if (pfCost < lfMinCost) {
                moBtnSubmit.setBackgroundResource(R.drawable.bg_note);
                moBtnSubmit.setTextColor(this.getResources().getColor(R.color.bg_line_deep_gray));
                float lfLeft = lfMinCost - pfCost;
                // new BigDecimal(float) keeps the float's exact binary value, and rounding HALF_UP
                // to two places tidies it. With a minimum of 20 and a total of 12.3, the
                // difference is about 7.6999998 and is shown as 7.70.
                BigDecimal loLeft = new BigDecimal(lfLeft);
                moBtnSubmit.setText("还差￥" + loLeft.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                // Taps are blocked while the total is under the minimum; the else branch makes the
                // button clickable again.
                moBtnSubmit.setClickable(false);
            } else {
                moBtnSubmit.setBackgroundResource(R.drawable.bg_btn_red);
                moBtnSubmit.setTextColor(this.getResources().getColor(R.color.white));
                // The id -2 menu keeps its placeholder label even when the minimum is reached.
                if (Integer.parseInt(mmShopInfo.get("id")) != -2) {
                    moBtnSubmit.setText(this.getResources().getString(R.string.select_food_finished));
                } else {
                    moBtnSubmit.setText("敬请期待");
                }
                moBtnSubmit.setClickable(true);
            }
        }
    }
}
