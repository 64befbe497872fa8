/*
 * Turns the local coin-goods cart into an order. initWidgets reads the cart rows (id and count)
 * from the database, asks the server for those goods by a comma-joined id list, and at the same
 * time asks for the user's default receive address. When the goods arrive, joinGoodsData checks
 * them against stock and shelf status, changing both the database and the server list. Only then
 * is the adapter built, and it is given the checkbox and cost views. Submitting needs a logged-in
 * user, at least one checked item and an address, and then posts the order. The address can be
 * replaced through TakeOutAddrActivity, whose answer comes back in onActivityResult.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.CoinGoodsCartAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBCoinGoodsCart;
import com.mirivio.dinner.db.DBUser;

import java.util.List;
import java.util.Map;

public class CoinGoodsCartActivity extends Activity
{
    /**
     * Request code used when starting the address picker; onActivityResult matches it to know the
     * answer carries an address.
     */
    private final static int REQUEST_CODE_SET_ADDR = 100;

    private LinearLayout moLlBack;
    private ListView moLv;
    private LinearLayout moLlReceiveAddress;
    private TextView moTvReceiveAddress;
    private EditText moEtRemark;
    private CheckBox moCb;
    private Button moBtnDelete;
    private Button moBtnSubmit;
    private TextView moTvCost;

    private ImageView moIvClear;

    private CoinGoodsCartAdapter moGoodsAdapter;

    private Handler moHandler;
    private AlertDialog moProgress;

    /**
     * Cart rows as stored in the database. joinGoodsData pairs them with the server goods by
     * index.
     */
    private List<Map<String, String>> mlCartGoods;
    /**
     * Stays null until a default address or a picked address arrives. OnSubmit refuses to post
     * while it is null and sends its "id" otherwise.
     */
    private Map<String, String> mmReceiveAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_goods_cart);

        this.initMembers();
        this.setHandler();
        this.initWidgets();
        this.setEventListeners();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int piRequestCode, int piResultCode, Intent poIntent)
    {
        switch (piRequestCode)
        {
            case REQUEST_CODE_SET_ADDR:
                // the address activity answers with result code 100 when an address was chosen
                if (piResultCode == TakeOutAddrActivity.RESULT_CODE_OK)
                {
                    // The picked address replaces any default, and both the shown text and the id
                    // used for the order come from it.
                    mmReceiveAddr = (Map<String, String>) poIntent.getSerializableExtra("addr");
                    String lsAddr = mmReceiveAddr.get("name") + "  "
                            + mmReceiveAddr.get("telephone") + "\n"
                            + mmReceiveAddr.get("address");
                    moTvReceiveAddress.setText(lsAddr);
                }
                break;

            default:
                break;
        }
    }

    private void initMembers()
    {
        moLlBack = (LinearLayout) this.findViewById(R.id.coin_goods_cart_ll_back);
        moIvClear = (ImageView) this.findViewById(R.id.coin_goods_cart_iv_clear);
        moLv = (ListView) this.findViewById(R.id.coin_goods_cart_lv);
        moLlReceiveAddress = (LinearLayout) this.findViewById(R.id.coin_goods_cart_ll_address);
        moTvReceiveAddress = (TextView) this.findViewById(R.id.coin_goods_cart_tv_address);
        moEtRemark = (EditText) this.findViewById(R.id.coin_goods_cart_et_remark);
        moCb = (CheckBox) this.findViewById(R.id.coin_goods_cart_cb);
        moBtnDelete = (Button) this.findViewById(R.id.coin_goods_cart_btn_delete);
        moBtnSubmit = (Button) this.findViewById(R.id.coin_goods_cart_btn_submit);
        moTvCost = (TextView) this.findViewById(R.id.coin_goods_cart_tv_cost);
    }

    @SuppressLint("HandlerLeak")
    private void setHandler()
    {
        moHandler = new Handler()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message poMsg)
            {
                switch (poMsg.what)
                {
                    // default receive address loaded
                    case MsgTypes.GET_DEFAULT_RECEIVE_ADDR_SUCCESS:
                        Map<String, String> lmAddr = (Map<String, String>) poMsg.obj;
                        String lsAddrStr;
                        // An address map without a name counts as no default address. The text
                        // stays as it is and mmReceiveAddr stays null, so submitting asks the user
                        // to set one.
                        if (lmAddr.get("name") != null)
                        {
                            lsAddrStr = lmAddr.get("name") + "  "
                                    + lmAddr.get("telephone") + "\n"
                                    + lmAddr.get("address");
                            moTvReceiveAddress.setText(lsAddrStr);
                            mmReceiveAddr = lmAddr;
                        }
                        break;

                    // cart goods loaded
                    case MsgTypes.GET_COIN_GOODS_BY_IDS_SUCCESS:
                        moProgress.dismiss();
                        List<Map<String, String>> llGoods = (List<Map<String, String>>) poMsg.obj;
                        // joinGoodsData changes llGoods in place, so the adapter gets only goods
                        // still for sale, with their cart counts and checked flags.
                        joinGoodsData(mlCartGoods, llGoods);
                        // join goods finished

                        moGoodsAdapter = new CoinGoodsCartAdapter(CoinGoodsCartActivity.this,
                                llGoods, moCb, moTvCost);
                        moLv.setAdapter(moGoodsAdapter);
                        break;

                    case MsgTypes.GET_COIN_GOODS_BY_IDS_FAILED:
                        moProgress.dismiss();
                        String lsError = (String) poMsg.obj;
                        Toast.makeText(CoinGoodsCartActivity.this, lsError, Toast.LENGTH_LONG).show();
                        // Without the goods data the cart cannot be shown, so the screen closes
                        // after the error toast.
                        finish();
                        break;

                    // order created
                    case MsgTypes.CREATE_COIN_GOODS_ORDER_SUCCESS:
                        moProgress.dismiss();
                        // The ordered (checked) items are removed through the adapter before the
                        // order screen opens with the id the server returned.
                        moGoodsAdapter.removeSelected();
                        Map<String, String> lmResult = (Map<String, String>) poMsg.obj;
                        Utils.gotoActivity(CoinGoodsCartActivity.this, CoinGoodsOrderActivity.class, false,
                                "id", lmResult.get("id"));
                        break;

                    case MsgTypes.CREATE_COIN_GOODS_ORDER_FAILED:
                        moProgress.dismiss();
                        String lsResult = (String) poMsg.obj;
                        Toast.makeText(CoinGoodsCartActivity.this, lsResult, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    private void initWidgets()
    {
        DBCoinGoodsCart loDBCart = new DBCoinGoodsCart(this);
        mlCartGoods = loDBCart.getGoods();
        loDBCart.close();
        // Each id gets a trailing comma, and the last comma is cut off below. For example, ids 3
        // and 7 become "3,7," and then "3,7". At least one cart row is expected; CoinGoodsActivity
        // opens this screen only when its badge count is above zero.
        String lsIds = "";
        for (int i = 0; i < mlCartGoods.size(); i++)
            lsIds += mlCartGoods.get(i).get("id") + ",";

        moProgress = Utils.showProgress(this, "加载中...");
        Business.getCoinGoodsByIds(this, moHandler, lsIds.substring(0, lsIds.length() - 1));

        // The address request runs beside the goods request. The two answers are handled in
        // whatever order they arrive and do not depend on each other.
        Business.getDefaultReceiveAddr(this, moHandler, Utils.getSessionId(this));
    }

    private void setEventListeners()
    {
        moLlBack.setOnClickListener(new OnBack());
        moBtnDelete.setOnClickListener(new OnRemoveSelected());
        moIvClear.setOnClickListener(new OnClearCart());
        moBtnSubmit.setOnClickListener(new OnSubmit());
        moLlReceiveAddress.setOnClickListener(new OnSetAddr());
    }

    private class OnBack implements View.OnClickListener
    {
        @Override
        public void onClick(View poView)
        {
            onBackPressed();
        }
    }

    private class OnRemoveSelected implements View.OnClickListener
    {
        @Override
        public void onClick(View poView)
        {
            moGoodsAdapter.removeSelected();
        }
    }

    private class OnClearCart implements View.OnClickListener
    {
        @Override
        public void onClick(View poView)
        {
            // Clearing only empties the local cart table and leaves the screen; no server call is
            // made.
            DBCoinGoodsCart loDBCart = new DBCoinGoodsCart(CoinGoodsCartActivity.this);
            loDBCart.clear();
            loDBCart.close();
            finish();
        }
    }

    private class OnSubmit implements View.OnClickListener
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View poView)
        {
            // 1.check if user logged in
            DBUser loDbUser = new DBUser(CoinGoodsCartActivity.this);
            Map<String, String> lmUser = loDbUser.getLastUser();
            loDbUser.close();

            // The logged flag is stored as a string. A missing user, a missing flag or any value
            // other than "true" counts as not logged in.
            if (lmUser != null && lmUser.get("logged") != null
                    && Boolean.parseBoolean(lmUser.get("logged")))
            {
                // 2.join goods and buy_counts
                String lsGoods = "";
                // Each checked item adds "id,count;". For example, item 3 with count 2 and item 7
                // with count 1 give "3,2;7,1;", and the trailing semicolon is sent as is.
                for (int i = 0; i < moGoodsAdapter.getCount(); i++)
                {
                    Map<String, String> lmGoods = (Map<String, String>) moGoodsAdapter.getItem(i);
                    // Items without a "checked" value parse as false and are left out.
                    if (Boolean.parseBoolean(lmGoods.get("checked")))
                        lsGoods += lmGoods.get("id") + ","
                                + lmGoods.get("count") + ";";
                }
                if (Utils.isStrEmpty(lsGoods, false))
                {
                    Toast.makeText(CoinGoodsCartActivity.this, "请选择要购买的商品", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 3.check if receive address set
                if (mmReceiveAddr == null)
                {
                    Toast.makeText(CoinGoodsCartActivity.this, "请设置收货地址", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 4.remark
                String lsRemark = moEtRemark.getText().toString();

                // 5.post
                moProgress = Utils.showProgress(CoinGoodsCartActivity.this, "生成订单...");
                // The remark may be empty. The order uses the session id, the goods string and the
                // id of the current receive address.
                Business.createCoinGoodsOrder(CoinGoodsCartActivity.this, moHandler,
                        Utils.getSessionId(CoinGoodsCartActivity.this),
                        lsGoods, mmReceiveAddr.get("id"), lsRemark);
            }
            else
            {
                Toast.makeText(CoinGoodsCartActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                Utils.gotoActivity(CoinGoodsCartActivity.this, LoginActivity.class, false, null, null);
            }
        }
    }

    private class OnSetAddr implements View.OnClickListener
    {
        @Override
        public void onClick(View poView)
        {
            // 1.check if user logged in
            DBUser loDbUser = new DBUser(CoinGoodsCartActivity.this);
            Map<String, String> lmUser = loDbUser.getLastUser();
            loDbUser.close();

            // 2.jump to set addr activity
            if (lmUser != null && lmUser.get("logged") != null
                    && Boolean.parseBoolean(lmUser.get("logged")))
                Utils.gotoActivityForResult(CoinGoodsCartActivity.this, TakeOutAddrActivity.class,
                        false, REQUEST_CODE_SET_ADDR, "set_addr", "true");
            else
            {
                Toast.makeText(CoinGoodsCartActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                Utils.gotoActivity(CoinGoodsCartActivity.this, LoginActivity.class, false, null, null);
            }
        }
    }

    /**
     * Pairs server goods with database rows by index, so both lists must be in the same order and
     * of the same length. For each item the cart count is capped at stock. For example, stock 3
     * with count 5 sets the count to 3 in the database. Goods with no stock, or with the off-shelf
     * status, are deleted from the database and from the server list.
     */
    private void joinGoodsData(List<Map<String, String>> plDBGoods,
                               List<Map<String, String>> plNetGoods)
    {
        DBCoinGoodsCart loDBCart = new DBCoinGoodsCart(this);
        // Walks backwards so that remove(i) only shifts entries already visited and the index
        // pairing with plDBGoods holds.
        for (int i = plNetGoods.size() - 1; i >= 0; i--)
        {
            int liStoreCount = Integer.parseInt(plNetGoods.get(i).get("store_count"));
            int liCount = Integer.parseInt(plDBGoods.get(i).get("count"));
            if (liCount > liStoreCount)
            {
                liCount = liStoreCount;
                loDBCart.setGoodsCount(plDBGoods.get(i).get("id"), liCount);
            }

            // A count first capped to zero stock is then deleted anyway, because the stock check
            // here also catches it.
            if (liStoreCount <= 0
                    || Integer.parseInt(plNetGoods.get(i).get("status")) == Consts.COIN_GOODS_STATUSES.get("off_shelf"))
            {
                loDBCart.deleteGoods(plNetGoods.get(i).get("id"));
                plNetGoods.remove(i);
            }
            else
            {
                // The server map gets the cart count and a checked flag, so every remaining item
                // starts selected for the order.
                plNetGoods.get(i).put("count", String.valueOf(liCount));
                plNetGoods.get(i).put("checked", String.valueOf(true));
            }
        }
        // One database helper serves the whole loop and is closed only after all updates and
        // deletes.
        loDBCart.close();
    }
}
