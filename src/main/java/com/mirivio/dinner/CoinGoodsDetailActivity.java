/*
 * Displays one coin goods item, chosen by the "goods_id" intent extra, and lets the user add it to
 * a local cart, open the cart, read its comments or start a chat. initWidgets runs twice. The
 * first call comes from onCreate with no data: it shows a progress dialog and starts both the
 * goods-info request and the comments request. The second call comes from the Handler once the
 * goods info arrives, and fills the views. The cart badge moTvCartCount is refreshed from
 * DBCoinGoodsCart in onStart and after each add, and OnViewCart reads its text to decide whether
 * the cart is empty. Adding is capped by the item's store_count against the quantity already in
 * the cart.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.CoinGoodsAdapter;
import com.mirivio.dinner.adapter.ImagePageAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBCoinGoodsCart;
import com.mirivio.dinner.db.DBUser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinGoodsDetailActivity extends Activity {
	private LinearLayout moLlBack;
	private ViewPager moVpImgs;
	private TextView moTvImgIndex;
	private TextView moTvMoneyPrice;
	private TextView moTvPrice;
	private Button moBtnBuy;
	private Button moBtnAddToCart;
	private LinearLayout moLlChatOnline;
	private TextView moTvStoreCount;
	private TextView moTvGoodsName;
	private TextView moTvGoodsDesc;
	private LinearLayout moLlCommentHeader;
	private TextView moTvCommentTimes;
	private TextView moTvCommentRate;
	private LinearLayout moLlComment1;
	private LinearLayout moLlComment2;
	private RatingBar moRbComment1;
	private RatingBar moRbComment2;
	private TextView moTvComment1User;
	private TextView moTvComment2User;
	private TextView moTvComment1Date;
	private TextView moTvComment2Date;
	private TextView moTvComment1Content;
	private TextView moTvComment2Content;
	private RelativeLayout moRlCart;
	private TextView moTvCartCount;
	
	/**
	 * Goods id read from the intent in initMembers; it is sent with both initial requests and
	 * passed on to the all-comments screen.
	 */
	private String msGoodsId;
	private Handler moHandler;
	/**
	 * Created by the first initWidgets call and dismissed by either goods-info reply; comment
	 * replies leave it untouched.
	 */
	private AlertDialog moProgress;
	/**
	 * Goods fields as strings from the server; this stays null until GET_COIN_GOODS_INFO_SUCCESS,
	 * and initWidgets branches on that null.
	 */
	private Map<String, String> mmGoodsInfo;
	private ImagePageAdapter moImgPageAdapter;
	private CoinGoodsAdapter moGoodsDetailAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_goods_detail);
        // Views and the goods id must be looked up before initWidgets uses them, and the Handler
        // must exist before initWidgets passes it to the Business requests.
        initMembers();
        setHandler();
        initWidgets();
        setEventListeners();
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	// Runs on every start, so coming back from the cart or another screen recounts the cart
    	// from the database; at zero the badge is hidden but its text is still set to "0".
    	DBCoinGoodsCart loDbCart=new DBCoinGoodsCart(this);
		int liGoodsCount=loDbCart.getGoodsCount();
		loDbCart.close();
		if(liGoodsCount>0){
			moTvCartCount.setVisibility(View.VISIBLE);
		}else{
			moTvCartCount.setVisibility(View.GONE);
		}
		moTvCartCount.setText(String.valueOf(liGoodsCount));    	
    }

    private void initMembers() {
        moLlBack = (LinearLayout) findViewById(R.id.coin_goods_detail_ll_back);
        moVpImgs = (ViewPager) findViewById(R.id.coin_goods_detail_vp_imgs);
        moTvImgIndex = (TextView) findViewById(R.id.coin_goods_detail_tv_img_index);
        moTvMoneyPrice = (TextView) findViewById(R.id.coin_goods_detail_tv_money_price);
        moTvPrice=(TextView)findViewById(R.id.coin_goods_detail_tv_price);
        moBtnBuy = (Button) findViewById(R.id.coin_goods_detail_btn_buy);
        moBtnAddToCart = (Button) findViewById(R.id.coin_goods_detail_btn_add_to_cart);
        moLlChatOnline = (LinearLayout) findViewById(R.id.coin_goods_detail_ll_chat_online);
        moTvStoreCount = (TextView) findViewById(R.id.coin_goods_detail_tv_store_count);
        moTvGoodsName = (TextView) findViewById(R.id.coin_goods_detail_tv_goods_name);
        moTvGoodsDesc = (TextView) findViewById(R.id.coin_goods_detail_tv_desc);
        moLlCommentHeader = (LinearLayout) findViewById(R.id.coin_goods_detail_ll_comment_header);
        moTvCommentTimes = (TextView) findViewById(R.id.coin_goods_detail_tv_comment_times);
        moTvCommentRate = (TextView) findViewById(R.id.coin_goods_detail_tv_comment_rate);
        moLlComment1 = (LinearLayout) findViewById(R.id.coin_goods_detail_ll_comment1);
        moLlComment2 = (LinearLayout) findViewById(R.id.coin_goods_detail_ll_comment2);
        moRbComment1 = (RatingBar) findViewById(R.id.coin_goods_detail_rb_comment1);
        moRbComment2 = (RatingBar) findViewById(R.id.coin_goods_detail_rb_comment2);
        moTvComment1User = (TextView) findViewById(R.id.coin_goods_detail_tv_comment1_user);
        moTvComment2User = (TextView) findViewById(R.id.coin_goods_detail_tv_comment2_user);
        moTvComment1Date = (TextView) findViewById(R.id.coin_goods_detail_tv_comment1_date);
        moTvComment2Date = (TextView) findViewById(R.id.coin_goods_detail_tv_comment2_date);
        moTvComment1Content = (TextView) findViewById(R.id.coin_goods_detail_tv_comment1_content);
        moTvComment2Content = (TextView) findViewById(R.id.coin_goods_detail_tv_comment2_content);        
        moRlCart = (RelativeLayout) findViewById(R.id.coin_goods_detail_rl_cart);
        moTvCartCount = (TextView) findViewById(R.id.coin_goods_detail_tv_cart_count);
        msGoodsId=getIntent().getStringExtra("goods_id");
    }

    @SuppressLint("HandlerLeak")
	private void setHandler() {
        moHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message poMsg) {
                // The Handler was created in onCreate on the main looper, so replies posted by
                // Business are handled on the UI thread and may touch views.
                switch (poMsg.what) {
                    case MsgTypes.GET_COIN_GOODS_INFO_SUCCESS:
                    	moProgress.dismiss();
                        // Storing the map first makes the initWidgets call below take its fill-in
                        // branch instead of starting another request.
                        mmGoodsInfo = (Map<String, String>) poMsg.obj;
                        initWidgets();
                        break;                    
                    case MsgTypes.GET_COIN_GOODS_INFO_FAILED:
                        moProgress.dismiss();
                        Toast.makeText(CoinGoodsDetailActivity.this, (String) poMsg.obj, Toast.LENGTH_LONG).show();
                        // Without goods info the screen has nothing to show, so the server's
                        // message is toasted and the activity closes.
                        finish();
                        break;
                    case MsgTypes.GET_NEW_COMMENTS_SUCCESS:
                    	// The comments reply may come before or after the goods info; it only
                    	// touches the two comment rows.
                    	initComments((List<Map<String,String>>)poMsg.obj);
                    	break;
                    case MsgTypes.GET_NEW_COMMENTS_FAILED:
                    	Toast.makeText(CoinGoodsDetailActivity.this, "获取评论失败", Toast.LENGTH_SHORT).show();
                    	break;
                }
            }
        };
    }

    private void initWidgets() {
        // The null check separates the first call from onCreate from the second call made by the
        // Handler.
        if (mmGoodsInfo == null) {
            moProgress = Utils.showProgress(this, "加载中...");
            Business.getCoinGoodsInfo(this, moHandler, msGoodsId);
            // Comments are requested alongside the goods info, with a null last argument; their
            // reply is handled on its own and does not wait for the info.
            Business.getComments(this, moHandler, Consts.COMMENT_TYPES.get("coin_goods"), msGoodsId, null);
        } else {
            // imgs is a comma-separated list, so "a.jpg,b.jpg,c.jpg" gives three pages and the
            // index text "1/3"; a value with no comma gives one page.
            String[] laImgs = mmGoodsInfo.get("imgs").split(",");
            moImgPageAdapter = new ImagePageAdapter(this, laImgs);
            moVpImgs.setAdapter(moImgPageAdapter);
            moTvImgIndex.setText("1" + "/" + laImgs.length);
            // Only the strike-through is applied; this method never sets the text of
            // moTvMoneyPrice.
            moTvMoneyPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            moTvPrice.setText(mmGoodsInfo.get("price"));
            moTvGoodsName.setText(mmGoodsInfo.get("name"));
            moTvGoodsDesc.setText(mmGoodsInfo.get("desc"));
            moTvCommentTimes.setText("评价(" + mmGoodsInfo.get("comment_count") + ")");
            moTvCommentRate.setText(mmGoodsInfo.get("good_comment_rate") + "%");
            String lsStoreCount=mmGoodsInfo.get("store_count");
            // store_count must be a decimal integer string or parseInt throws. Above zero enables
            // add-to-cart with the red background; zero or less disables it with the gray one. The
            // buy button stays enabled, so addToCart checks stock itself.
            if(Integer.parseInt(lsStoreCount)>0){
            	moTvStoreCount.setText("库存量:"+lsStoreCount);
            	moBtnAddToCart.setEnabled(true);
                moBtnAddToCart.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_red));
            }else{
            	moTvStoreCount.setText("库存不足");
            	moBtnAddToCart.setEnabled(false);
                moBtnAddToCart.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gray_trans));
            }
        }
    }

    private void setEventListeners() {
        moLlBack.setOnClickListener(new OnBack());
        moVpImgs.setOnPageChangeListener(new OnImgsChange());
        moBtnBuy.setOnClickListener(new OnBuy());
        moBtnAddToCart.setOnClickListener(new OnAddToCart());
        moLlCommentHeader.setOnClickListener(new OnViewComments());
        moRlCart.setOnClickListener(new OnViewCart());
        moLlChatOnline.setOnClickListener(new OnChatWithServer());
    }
    
    private void initComments(List<Map<String,String>> plComments){
    	// Shows at most the first two comments: an empty list changes nothing and extra entries
    	// are ignored. "star" is parsed as an int, so a missing or fractional value throws.
    	if(plComments.size()>0){
    		Map<String,String> lmItem1=plComments.get(0);
    		// Rows are only ever made visible here, never hidden again.
    		moLlComment1.setVisibility(View.VISIBLE);
    		moRbComment1.setRating(Integer.parseInt(lmItem1.get("star")));
    		moTvComment1User.setText(lmItem1.get("user"));
    		moTvComment1Date.setText(lmItem1.get("created_at"));
    		moTvComment1Content.setText(lmItem1.get("content"));
    	}    	
    	if(plComments.size()>1){
    		Map<String,String> lmItem2=plComments.get(1);
    		moLlComment2.setVisibility(View.VISIBLE);
    		moRbComment2.setRating(Integer.parseInt(lmItem2.get("star")));
    		moTvComment2User.setText(lmItem2.get("user"));
    		moTvComment2Date.setText(lmItem2.get("created_at"));
    		moTvComment2Content.setText(lmItem2.get("content"));
    	}
    }
   
    private void addToCart(){
    	DBCoinGoodsCart loDBCart=new DBCoinGoodsCart(CoinGoodsDetailActivity.this);
		// The total cart count is read before the increment, so the badge later shows this value
		// plus one; for example, 3 items in the cart become "4".
		int liGoodsCount=loDBCart.getGoodsCount();
		int liDBCount=loDBCart.getGoodsCount(mmGoodsInfo.get("id"));
		int liStoreCount=Integer.parseInt(mmGoodsInfo.get("store_count"));
		// Caps this item's cart quantity at store_count: with store_count 5 and 5 already in the
		// cart the add is refused, and with 2 it goes to 3.
		if(liDBCount>=liStoreCount){
        	Toast.makeText(CoinGoodsDetailActivity.this, "亲，该商品库存量不够了哦", Toast.LENGTH_SHORT).show();
		}else{
			loDBCart.increaseGoods(mmGoodsInfo.get("id"));
			Toast.makeText(CoinGoodsDetailActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
			if(liGoodsCount>=0){
				moTvCartCount.setVisibility(View.VISIBLE);
			}else{
				moTvCartCount.setVisibility(View.GONE);
			}
			moTvCartCount.setText(String.valueOf(liGoodsCount+1));
		}
		// The database is closed on both branches, after its last use.
		loDBCart.close();
    }

    private class OnBack implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    }

    private class OnImgsChange implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int piPosition, float pfPositionOffset, int piPositionOffsetPixels) { }

        @Override
        public void onPageSelected(int piIndex) {
            // Pages are zero-based, so selecting index 2 of 3 images shows "3/3".
            moTvImgIndex.setText((piIndex + 1) + "/" + moImgPageAdapter.getCount());
        }

        @Override
        public void onPageScrollStateChanged(int piState) { }
    }

    private class OnBuy implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// The cart opens only when it holds something after the add.
        	addToCart();
        	// A refused add leaves the badge unchanged, so with an empty cart this call ends in
        	// the empty-cart toast.
        	new OnViewCart().onClick(v);
        }
    }
    
    private class OnAddToCart implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	addToCart();
        }
    }
    
    private class OnChatWithServer implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// Chat opens only when the last user record exists and its "logged" value parses as
        	// true, which Boolean.parseBoolean accepts only for "true", ignoring case; every other
        	// case shows the same login toast.
        	DBUser loDbUser=new DBUser(CoinGoodsDetailActivity.this);
			Map<String,String> lmUser=loDbUser.getLastUser();
			loDbUser.close();
			if(lmUser!=null){
				if(lmUser.get("logged")!=null){
					if(Boolean.parseBoolean(lmUser.get("logged"))){
						Map<String,String> lmToUser=new HashMap<String,String>();
				    	// The chat target goes to ChatActivity as a serializable map under "user",
				    	// holding id "-1".
				    	lmToUser.put("id", "-1");
				    	Utils.gotoActivity(CoinGoodsDetailActivity.this, ChatActivity.class, false, "user", (Serializable)lmToUser);
					}else{
						Toast.makeText(CoinGoodsDetailActivity.this, "登录后才能咨询哦", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(CoinGoodsDetailActivity.this, "登录后才能咨询哦", Toast.LENGTH_SHORT).show();
				}				
			}else{
				Toast.makeText(CoinGoodsDetailActivity.this, "登录后才能咨询哦", Toast.LENGTH_SHORT).show();
			}    		
        }
    }    

    private class OnViewComments implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	Map<String,String> lmObject=new HashMap<String,String>();
        	// The coin-goods comment type and this goods id are sent under "object", the same type
        	// used for the initial comments request.
        	lmObject.put("comment_type", String.valueOf(Consts.COMMENT_TYPES.get("coin_goods")));
        	lmObject.put("object_id", msGoodsId);
        	Utils.gotoActivity(CoinGoodsDetailActivity.this, ShowAllCommentActivity.class, false, "object", (Serializable)lmObject);
        }
    }
    
    private class OnViewCart implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// The badge text stands in for the cart count here, so it relies on onStart or
        	// addToCart having set it; empty text or a value of zero or less gives the empty-cart
        	// toast.
        	String lsCount=moTvCartCount.getText().toString();
        	if(Utils.isStrEmpty(lsCount, false)||Integer.parseInt(lsCount)<=0){
        		Toast.makeText(CoinGoodsDetailActivity.this, "亲，购物车是空的，先逛逛吧！", Toast.LENGTH_SHORT).show();
        	}else{
        		Utils.gotoActivity(CoinGoodsDetailActivity.this, CoinGoodsCartActivity.class, false, null, null);
        	}        	
        }
    }

    public void startLoad() {       
        // Takes the id of the adapter's last item as the point after which up to 20 more coin
        // goods are requested, with the reply sent to moHandler.
        Map<String, String> lmLastItem = (Map<String, String>) moGoodsDetailAdapter.getItem(moGoodsDetailAdapter.getCount() - 1);
        Business.getCoinGoods(this, moHandler, lmLastItem.get("id"), 20);        
    }
}
