/*
 * Builds the "mine" tab. It inflates its layout once and then reuses it. It shows either login and
 * register buttons or the user's nickname and coin count, depending on the "logged" flag of the
 * last user in the local DBUser store, and it opens other activities when entries are tapped. When
 * the user is logged in but DinnerApp holds no cached user info, initWidgets shows a progress
 * dialog and asks Business.getUserInfo to reply through moHandler. That handler fills in the
 * header and caches the map, or on failure marks the user logged out and runs initWidgets again.
 * Taps on the order and account entries check the same DB flag before opening a page.
 */
package com.mirivio.dinner.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.DinnerApp;
import com.mirivio.dinner.LoginActivity;
import com.mirivio.dinner.MyCoinActivity;
import com.mirivio.dinner.MyCoinGoodsOrdersActivity;
import com.mirivio.dinner.MyFavourateActivity;
import com.mirivio.dinner.MyGoodsCouponActivity;
import com.mirivio.dinner.MyOrderActivity;
import com.mirivio.dinner.MyPayActivity;
import com.mirivio.dinner.MySelectFoodActivity;
import com.mirivio.dinner.MyTakeOutActivity;
import com.mirivio.dinner.R;
import com.mirivio.dinner.RechargeCoinActivity;
import com.mirivio.dinner.RechargeGoodsCouponActivity;
import com.mirivio.dinner.RegisterActivity;
import com.mirivio.dinner.SettingsActivity;
import com.mirivio.dinner.TakeOutAddrActivity;
import com.mirivio.dinner.TransCoinActivity;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.db.DBUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Map;

public class MineFragment extends Fragment {

    private ImageView moIvSettings;
    private ImageView moIvPhoto;
    /**
     * Bound to the mine_ll_conupon view; it holds the coin block and is shown only while logged
     * in.
     */
    private LinearLayout moLlCoin;
    private LinearLayout moLlGoodsCouponNo;
    private Button moBtnLogin;
    private Button moBtnRegister;
    private Button moBtnRechargeCoin;
    private Button moBtnRechargeGoodsCoupon;
    private TextView moTvNickname;
    private LinearLayout moLlMyFavourate;
    /**
     * Shows the "coin" value from the user-info map.
     */
    private TextView moTvContentNumber;
    private TextView moTvUserRight;
    private LinearLayout moLlTakeOut;
    private LinearLayout moLlDinner;
    private LinearLayout moLlTransCoin;
    private LinearLayout moLlGoodsCoupon;
    private LinearLayout moLlMyAddr;
    private LinearLayout moLlPay;
    private LinearLayout moLlCoupon;
    private LinearLayout moLlSelectFood;
    private LinearLayout moLlCoinGoodsOrder;
    private TextView moTvGoodsCouponNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built on the first call only, so widgets, handler and listeners survive when
        // the fragment's view is recreated.
        if (moMainView == null) {
            // The order matters: initMembers binds the widgets that everything else touches, and
            // setHandler must come before initWidgets because initWidgets may pass moHandler to
            // Business.getUserInfo.
            initMembers(inflater);
            setHandler();
            initWidgets();
            setEventListeners();
        } else {
            ((ViewGroup) moMainView.getParent()).removeView(moMainView);
        }

        return moMainView;
    }

    @SuppressLint("InflateParams")
    private void initMembers(LayoutInflater inflater) {
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        moMainView = inflater.inflate(R.layout.fragment_mine, null);

        moIvSettings = (ImageView) moMainView.findViewById(R.id.mine_iv_settings);
        moIvPhoto = (ImageView) moMainView.findViewById(R.id.mine_iv_photo);
        moLlCoin = (LinearLayout) moMainView.findViewById(R.id.mine_ll_conupon);
        moLlGoodsCouponNo = (LinearLayout) moMainView.findViewById(R.id.mine_ll_goods_coupon);
        moBtnLogin = (Button) moMainView.findViewById(R.id.mine_btn_login);
        moBtnRegister = (Button) moMainView.findViewById(R.id.mine_btn_register);
        moBtnRechargeCoin = (Button) moMainView.findViewById(R.id.mine_btn_recharge_ecoin);
        moBtnRechargeGoodsCoupon = (Button) moMainView.findViewById(R.id.mine_btn_recharge_goods_coupon);
        moTvNickname = (TextView) moMainView.findViewById(R.id.mine_tv_nickname);
        moLlMyFavourate = (LinearLayout) moMainView.findViewById(R.id.mine_ll_my_favourate);
        moLlSelectFood = (LinearLayout) moMainView.findViewById(R.id.mine_ll_select_food);
        moTvContentNumber = (TextView) moMainView.findViewById(R.id.mine_tv_content_number);
        moTvGoodsCouponNumber = (TextView) moMainView.findViewById(R.id.mine_tv_goods_coupon_number);
        moTvUserRight = (TextView) moMainView.findViewById(R.id.mine_tv_user_right);
        moLlTakeOut = (LinearLayout) moMainView.findViewById(R.id.mine_ll_take_out);
        moLlDinner = (LinearLayout) moMainView.findViewById(R.id.mine_ll_dinner);
        moLlCoinGoodsOrder = (LinearLayout) moMainView.findViewById(R.id.mine_ll_coin_goods_order);
        moLlTransCoin = (LinearLayout) moMainView.findViewById(R.id.mine_ll_trans_coin);
        moLlGoodsCoupon = (LinearLayout) moMainView.findViewById(R.id.mine_ll_my_goods_coupon);
        moLlMyAddr = (LinearLayout) moMainView.findViewById(R.id.mine_ll_take_out_addr);
        moLlPay = (LinearLayout) moMainView.findViewById(R.id.mine_ll_pay);
        moLlCoupon = (LinearLayout) moMainView.findViewById(R.id.mine_ll_coupon);

        // Image options for a rounded display with an 80dp radius converted to pixels for this
        // screen, with disk caching enabled.
        moIlconfig = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new RoundedBitmapDisplayer(Utils.dp2px(getActivity(), 80))).cacheOnDisc(true).build();
    }

    @SuppressLint("HandlerLeak")
    private void setHandler() {
        // The Handler is created in onCreateView on the main thread, so handleMessage runs there
        // and may touch the widgets directly.
        moHandler = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message poMsg) {
                Map<String, String> lmUserInfo;

                switch (poMsg.what) {
                case MsgTypes.GET_USER_INFO_SUCCESS:
                    // user info loaded
                    moProgress.dismiss();

                    lmUserInfo = (Map<String, String>) poMsg.obj;
                    // When the nickname counts as empty under Utils.isStrEmpty with true, the
                    // username is shown instead.
                    if (!Utils.isStrEmpty(lmUserInfo.get("nickname"), true))
                        moTvNickname.setText(lmUserInfo.get("nickname"));
                    else
                        moTvNickname.setText(lmUserInfo.get("username"));

                    moTvContentNumber.setText(lmUserInfo.get("coin"));

                    ((DinnerApp) getActivity().getApplication()).setUserInfo(lmUserInfo);

                    break;
                // Failed user-info reply, taken as logged out. The local DB is marked so first so that initWidgets,
                // reading it again, switches the header back to the login and register buttons.
                case MsgTypes.GET_USER_INFO_FAILED:
                    // logged out
                    moProgress.dismiss();

                    // A DBUser is opened for this single update and then closed.
                    DBUser loDBUser = new DBUser(getActivity());
                    loDBUser.curUserLogout();
                    loDBUser.close();

                    initWidgets();

                    break;
                }
            }
        };
    }

    /**
     * Switches the header between the logged-out and logged-in layouts. It also runs after the
     * failed user-info reply and from initForLoggedInOut.
     */
    public void initWidgets() {
        // The last user is read again on every call, so the layout follows the current DB state.
        DBUser loDbUser = new DBUser(getActivity());
        Map<String, String> lmUser = loDbUser.getLastUser();
        loDbUser.close();

        // The user counts as logged out if there is no row, if the "logged" key is missing, or if
        // its value does not parse as true; Boolean.parseBoolean accepts only "true" in any case,
        // so "1" means logged out.
        if (lmUser == null || lmUser.get("logged") == null || !Boolean.parseBoolean(lmUser.get("logged"))) {
            moTvNickname.setVisibility(View.GONE);
            moTvUserRight.setVisibility(View.GONE);
            moLlMyFavourate.setVisibility(View.GONE);
            moLlCoin.setVisibility(View.GONE);
            moLlGoodsCouponNo.setVisibility(View.GONE);
            moBtnLogin.setVisibility(View.VISIBLE);
            moBtnRegister.setVisibility(View.VISIBLE);
        } else {
            moTvNickname.setVisibility(View.VISIBLE);
            moTvUserRight.setVisibility(View.VISIBLE);
            moLlMyFavourate.setVisibility(View.VISIBLE);
            moLlCoin.setVisibility(View.VISIBLE);
            moLlGoodsCouponNo.setVisibility(View.VISIBLE);
            moBtnLogin.setVisibility(View.GONE);
            moBtnRegister.setVisibility(View.GONE);

            Map<String, String> lmUserInfo = ((DinnerApp) getActivity().getApplication()).getUserInfo();
            // On a cache miss the header stays unfilled until the handler receives
            // GET_USER_INFO_SUCCESS or GET_USER_INFO_FAILED.
            if (lmUserInfo == null) {
                moProgress = Utils.showProgress(getActivity(), "加载中...");
                Business.getUserInfo(getActivity(), moHandler, Utils.getSessionId(getActivity()));
            } else {
                if (!Utils.isStrEmpty(lmUserInfo.get("nickname"), true))
                    moTvNickname.setText(lmUserInfo.get("nickname"));
                else
                    moTvNickname.setText(lmUserInfo.get("username"));

                moTvContentNumber.setText(lmUserInfo.get("coin"));
            }
        }
    }

    /**
     * Always sends a fresh request, whatever is in the DinnerApp cache; a success overwrites that
     * cache through the handler.
     */
    public void reloadUserInfo() {
        moProgress = Utils.showProgress(getActivity(), "加载中...");
        Business.getUserInfo(getActivity(), moHandler, Utils.getSessionId(getActivity()));
    }

    private void setEventListeners() {
        // Each for-result launch below uses its own request code (101 login, 102 settings, 103
        // coin recharge, 104 coin transfer, 105 goods-coupon recharge), so whoever receives the
        // result can tell which page returned.
        moIvSettings.setOnClickListener(new OnViewSettings());
        moLlMyFavourate.setOnClickListener(new OnViewMyFavourate());
        moBtnLogin.setOnClickListener(new OnLogin());
        moBtnRegister.setOnClickListener(new OnRegister());
        moBtnRechargeCoin.setOnClickListener(new OnRechargeCoin());
        moBtnRechargeGoodsCoupon.setOnClickListener(new OnRechargeGoodsCoupon());
        moLlTransCoin.setOnClickListener(new OnTransCoin());

        // A single listener serves every entry that needs a logged-in user and tells the entries
        // apart by view id.
        OnViewOtherPage loOnViewOther = new OnViewOtherPage();
        moLlSelectFood.setOnClickListener(loOnViewOther);
        moLlTakeOut.setOnClickListener(loOnViewOther);
        moLlDinner.setOnClickListener(loOnViewOther);
        moLlCoinGoodsOrder.setOnClickListener(loOnViewOther);
        moLlPay.setOnClickListener(loOnViewOther);
        moLlCoupon.setOnClickListener(loOnViewOther);
        moLlMyAddr.setOnClickListener(loOnViewOther);
        moLlGoodsCoupon.setOnClickListener(loOnViewOther);
    }

    /**
     * Public entry point for the host to redraw the header after a login or logout.
     */
    public void initForLoggedInOut() {
        initWidgets();
    }

    private class OnViewSettings implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivityForResult(getActivity(), SettingsActivity.class, false,
                    102, null, null);
        }
    }

    private class OnViewMyFavourate implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivity(getActivity(), MyFavourateActivity.class, false, null, null);
        }
    }

    private class OnLogin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivityForResult(getActivity(), LoginActivity.class, false,
                    101, null, null);
        }
    }

    private class OnRegister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivity(getActivity(), RegisterActivity.class, false, null, null);
        }
    }

    private class OnRechargeCoin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivityForResult(getActivity(), RechargeCoinActivity.class, false,
                    103, null, null);
        }
    }

    private class OnRechargeGoodsCoupon implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivityForResult(getActivity(), RechargeGoodsCouponActivity.class, false,
                    105, null, null);
        }
    }

    private class OnTransCoin implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Utils.gotoActivityForResult(getActivity(), TransCoinActivity.class, false,
                    104, null, null);
        }
    }

    private class OnViewOtherPage implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The login check runs at tap time rather than trusting the layout, so a logout since
            // the last redraw still blocks navigation.
            DBUser loDbUser = new DBUser(getActivity());
            Map<String, String> lmUser = loDbUser.getLastUser();
            loDbUser.close();

            if (lmUser == null || lmUser.get("logged") == null || !Boolean.parseBoolean(lmUser.get("logged"))) {
                Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
            } else {
                Class<? extends Activity> loClass;

                // Maps each entry's view id to the page it opens; mine_ll_coupon opens
                // MyCoinActivity.
                switch (v.getId()) {
                case R.id.mine_ll_select_food:
                    loClass = MySelectFoodActivity.class;
                    break;
                case R.id.mine_ll_take_out:
                    loClass = MyTakeOutActivity.class;
                    break;
                case R.id.mine_ll_dinner:
                    loClass = MyOrderActivity.class;
                    break;
                case R.id.mine_ll_coin_goods_order:
                    loClass = MyCoinGoodsOrdersActivity.class;
                    break;
                case R.id.mine_ll_pay:
                    loClass = MyPayActivity.class;
                    break;
                case R.id.mine_ll_coupon:
                    loClass = MyCoinActivity.class;
                    break;
                case R.id.mine_ll_trans_coin:
                    loClass = TransCoinActivity.class;
                    break;
                case R.id.mine_ll_my_goods_coupon:
                    loClass = MyGoodsCouponActivity.class;
                    break;
                case R.id.mine_ll_take_out_addr:
                    loClass = TakeOutAddrActivity.class;
                    break;
                default:
                    // An id not listed here opens nothing.
                    return;
                }

                Utils.gotoActivity(getActivity(), loClass, false, null, null);
            }
        }
    }

    /**
     * Kept across view recreations; onCreateView detaches it from its old parent before returning
     * it again.
     */
    private View moMainView;
    /**
     * Replaced by each new request and dismissed by the handler when the reply arrives.
     */
    private AlertDialog moProgress;
    private Handler moHandler;
    private DisplayImageOptions moIlconfig;
}
