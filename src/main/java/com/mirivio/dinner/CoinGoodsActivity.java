/*
 * Shows a paged list of goods bought with coins, plus a badge with the number of goods in the
 * local cart. onCreate binds the views and builds the handler, then initWidgets shows a progress
 * dialog and asks Business.getCoinGoods for the first 20 goods; results come back as messages on
 * moHandler, which replaces or appends the adapter data and turns load-more on or off. The
 * activity is also the IRefreshWidget of its RefreshListView: it hands over the header views and
 * starts a refresh (null cursor) or a next-page load (last item's id as cursor). Rows open the
 * goods detail, and the cart icon opens the cart only when the badge shows a count above zero.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.CoinGoodsAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBCoinGoodsCart;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.util.List;
import java.util.Map;

public class CoinGoodsActivity extends Activity implements IRefreshWidget
{
    private LinearLayout moLlBack;
    private RelativeLayout moRlCart;
    private TextView moTvCartCount;

    private RelativeLayout moRlRefresh;
    private TextView moTvRefresh;
    private ImageView moIvRefresh;
    private View moVRefresh;
    private RefreshListView moRlv;

    private Handler moHandler;
    private AlertDialog moProgress;

    private CoinGoodsAdapter moGoodsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_goods);

        this.initMembers();
        this.setHandler();
        this.initWidgets();
        this.setEventListeners();
    }

    /**
     * Runs on every return to this screen, so the badge follows cart changes made in other
     * activities. The text is set even for zero because OnViewCart reads it back to decide whether
     * the cart may be opened.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        DBCoinGoodsCart loDbCart = new DBCoinGoodsCart(this);
        int liGoodsCount = loDbCart.getGoodsCount();
        loDbCart.close();

        if (liGoodsCount > 0)
            moTvCartCount.setVisibility(View.VISIBLE);
        else
            moTvCartCount.setVisibility(View.GONE);

        moTvCartCount.setText(String.valueOf(liGoodsCount));
    }

    private void initMembers()
    {
        moLlBack = (LinearLayout) this.findViewById(R.id.coin_goods_ll_back);
        moRlCart = (RelativeLayout) this.findViewById(R.id.coin_goods_rl_cart);
        moTvCartCount = (TextView) this.findViewById(R.id.coin_goods_tv_cart_count);

        moRlRefresh = (RelativeLayout) this.findViewById(R.id.coin_goods_rl_refresh);
        moTvRefresh = (TextView) this.findViewById(R.id.coin_goods_tv_pull_refresh);
        moIvRefresh = (ImageView) this.findViewById(R.id.coin_goods_iv_progress);
        moVRefresh = this.findViewById(R.id.coin_goods_v_refresh);

        moRlv = (RefreshListView) this.findViewById(R.id.coin_goods_rlv);
    }

    @SuppressLint("HandlerLeak")
    private void setHandler()
    {
        moHandler = new Handler()
        {
            @Override
            public void handleMessage(Message poMsg)
            {
                switch (poMsg.what)
                {
                    // first page of goods loaded
                    case MsgTypes.GET_NEW_COIN_GOODS_SUCCESS:
                        // The progress dialog only covers the first load from initWidgets; on
                        // later refreshes it is already gone, and the check skips the dismiss.
                        if (moProgress.isShowing())
                            moProgress.dismiss();

                        moRlv.stopRefresh();

                        @SuppressWarnings("unchecked")
                        List<Map<String, String>> llNewGoods = (List<Map<String, String>>) poMsg.obj;
                        moGoodsAdapter.setData(llNewGoods);

                        // A page shorter than the 20 requested is taken as the last one. For
                        // example, 12 goods turn load-more off, while exactly 20 keep it on; the
                        // next load then returns 0 goods and turns it off.
                        if (llNewGoods.size() < 20)
                            moRlv.disableLoadMore();
                        else
                            moRlv.enableLoadMore();
                        break;

                    // next page of goods loaded
                    case MsgTypes.GET_HISTORY_COIN_GOODS_SUCCESS:
                        if (moProgress.isShowing())
                            moProgress.dismiss();

                        moRlv.stopLoad();

                        @SuppressWarnings("unchecked")
                        List<Map<String, String>> llHistoryGoods = (List<Map<String, String>>) poMsg.obj;
                        moGoodsAdapter.appendData(llHistoryGoods);

                        if (llHistoryGoods.size() < 20)
                            moRlv.disableLoadMore();
                        else
                            moRlv.enableLoadMore();
                        break;

                    case MsgTypes.GET_NEW_COIN_GOODS_FAILED:
                        if (moProgress.isShowing())
                            moProgress.dismiss();

                        moRlv.stopRefresh();
                        // falls through to the common error handling

                    case MsgTypes.GET_HISTORY_COIN_GOODS_FAILED:
                        // Both failures stop the footer loader and turn load-more off, so after a
                        // failed page only a successful pull-to-refresh can enable it again.
                        moRlv.stopLoad();
                        moRlv.disableLoadMore();

                        // On failure the message object carries the error text to show.
                        String lsMsg = (String)poMsg.obj;
                        Toast.makeText(CoinGoodsActivity.this, lsMsg, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    private void initWidgets()
    {
        moRlv.setRefreshWidget(this);
        moGoodsAdapter = new CoinGoodsAdapter(this);
        moRlv.setAdapter(moGoodsAdapter);

        moProgress = Utils.showProgress(this, "加载中...");
        // A null cursor asks for the newest page, the same request startRefresh makes.
        Business.getCoinGoods(this, moHandler, null, 20);
    }

    private void setEventListeners()
    {
        moLlBack.setOnClickListener(new OnBack());
        moRlv.setOnItemClickListener(new OnGoodsItemClick());
        moRlCart.setOnClickListener(new OnViewCart());
    }

    /**
     * These four getters give RefreshListView the header container, its title, the preparing view
     * and the spinning image, which it animates during a pull.
     */
    @Override
    public View getHolderView()
    {
        return moRlRefresh;
    }

    @Override
    public TextView getTitleView()
    {
        return moTvRefresh;
    }

    @Override
    public View getPrepareProgressView()
    {
        return moVRefresh;
    }

    @Override
    public ImageView getProgressIv()
    {
        return moIvRefresh;
    }

    @Override
    public void startRefresh()
    {
        Business.getCoinGoods(this, moHandler, null, 20);
    }

    @Override
    public void startLoad()
    {
        // Needs at least one item in the adapter. Load-more is only enabled after a full page of
        // 20 arrived, so the list is not empty when this runs.
        @SuppressWarnings("unchecked")
        Map<String, String> lmLastItem = (Map<String, String>) moGoodsAdapter.getItem(moGoodsAdapter.getCount() - 1);
        Business.getCoinGoods(this, moHandler, lmLastItem.get("id"), 20);
    }

    private class OnGoodsItemClick implements AdapterView.OnItemClickListener
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> poParent, View poView, int piPosition, long plId)
        {
            // The goods id taken from the row's map is passed to the detail screen under the key
            // "goods_id".
            Map<String, String> lmGoods = (Map<String, String>) moGoodsAdapter.getItem(piPosition);
            String lsGoodsId = lmGoods.get("id");
            Utils.gotoActivity(CoinGoodsActivity.this, CoinGoodsDetailActivity.class, false, "goods_id", lsGoodsId);
        }
    }

    private class OnBack implements View.OnClickListener
    {
        @Override
        public void onClick(View poView)
        {
            onBackPressed();
        }
    }

    private class OnViewCart implements View.OnClickListener
    {
        @Override
        public void onClick(View poView)
        {
            // The badge text written in onStart decides this. An empty text or "0" shows the
            // empty-cart toast instead of opening the cart.
            String lsCount = moTvCartCount.getText().toString();
            if (!Utils.isStrEmpty(lsCount, false) && Integer.parseInt(lsCount) > 0)
                Utils.gotoActivity(CoinGoodsActivity.this, CoinGoodsCartActivity.class,
                        false, null, null);
            else
                Toast.makeText(CoinGoodsActivity.this, "亲，购物车是空的，先逛逛吧！",
                        Toast.LENGTH_SHORT).show();
        }
    }
}
