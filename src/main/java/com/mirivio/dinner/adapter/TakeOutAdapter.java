/*
 * Binds takeaway shop rows, each a string map, to list items. Each item shows image, name, rating,
 * distance, earliest delivery time, minimum order and delivery fee, plus coupon and dinner badges.
 * The constructor keeps the caller's list by reference. getView inflates a row once, stores a
 * Holder of its views in the tag, and rebinds all fields on every call so recycled rows are fully
 * overwritten.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 外卖列表适配器
 */
public class TakeOutAdapter extends BaseAdapter{

    private Context moContext;
    private List<Map<String, String>> mlShops;

    public TakeOutAdapter(Context poContext, List<Map<String, String>> plShops) {
        moContext = poContext;
        mlShops = plShops;
    }

    @Override
    public int getCount() {
        return mlShops.size();
    }

    @Override
    public Object getItem(int i) {
        return mlShops.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View pvItemView, ViewGroup parent) {
        TakeOutAdapter.Holder loHolder = null;
        // Child views are inflated and looked up only for a new row; a recycled row reuses its
        // tagged Holder.
        if (null == pvItemView) {
            loHolder = new TakeOutAdapter.Holder();
            pvItemView = LayoutInflater.from(moContext).inflate(
                    R.layout.item_take_out, null);
            loHolder.moIv = (ImageView) pvItemView
                    .findViewById(R.id.item_take_out_iv);
            loHolder.moTvName = (TextView) pvItemView
                    .findViewById(R.id.item_take_out_tv_name);
            loHolder.moIvSupportCoupon = (ImageView) pvItemView
                    .findViewById(R.id.item_take_out_iv_support_coupon);
            loHolder.moIvSupportDinner = (ImageView) pvItemView
                    .findViewById(R.id.item_take_out_iv_support_dinner);
            loHolder.moRb = (RatingBar) pvItemView
                    .findViewById(R.id.item_take_out_rb);
            loHolder.moTvDistance = (TextView) pvItemView
                    .findViewById(R.id.item_take_out_tv_distance);
            loHolder.moTvEarlyTime = (TextView) pvItemView
                    .findViewById(R.id.item_take_out_tv_early_time);
            loHolder.moTvMinCost = (TextView) pvItemView
                    .findViewById(R.id.item_take_out_tv_min_cost);
            loHolder.moTvTravelCost = (TextView) pvItemView
                    .findViewById(R.id.item_take_out_tv_travel_cost);
            pvItemView.setTag(loHolder);
        } else {
            loHolder = (TakeOutAdapter.Holder) pvItemView.getTag();
        }
        Map<String, String> lmShop = (Map<String, String>) getItem(position);
        // Unlike the shop list, the img value goes to the loader unchanged, so it must already be
        // a full URL or another source the loader accepts.
        ImageLoader.getInstance().displayImage(lmShop.get("img"),
                loHolder.moIv);
        loHolder.moTvName.setText(lmShop.get("name"));

        String lsSupport_coupon = lmShop.get("support_coupon");
        String lsSupport_dinner = lmShop.get("support_dinner");
        // A badge shows only when its value parses as true, in any letter case. An absent key
        // hides it, as does any other value.
        if (null != lsSupport_coupon && Boolean.parseBoolean(lsSupport_coupon)) {
            loHolder.moIvSupportCoupon.setVisibility(View.VISIBLE);
        } else {
            loHolder.moIvSupportCoupon.setVisibility(View.GONE);
        }
        if (null != lsSupport_dinner && Boolean.parseBoolean(lsSupport_dinner)) {
            loHolder.moIvSupportDinner.setVisibility(View.VISIBLE);
        } else {
            loHolder.moIvSupportDinner.setVisibility(View.GONE);
        }
        // A missing or non-numeric rating makes Float.parseFloat throw.
        loHolder.moRb.setRating(Float.parseFloat(lmShop.get("rating")));
        loHolder.moTvDistance.setText(lmShop.get("distance"));
        // Each delivery value is wrapped in a fixed label, and the two money fields also get a
        // currency suffix. Missing values print as null.
        loHolder.moTvEarlyTime.setText("最早配送时间："+lmShop.get("early_time"));
        loHolder.moTvMinCost.setText("起送金额："+ lmShop.get("min_cost")+"元");
        loHolder.moTvTravelCost.setText("配送费用："+lmShop.get("travel_cost")+"元");

        return pvItemView;
    }

    /**
     * Caches the row's child views so lookups happen only at inflation.
     */
    private class Holder {
        private TextView moTvName;
        private ImageView moIv;
        private ImageView moIvSupportCoupon;
        private ImageView moIvSupportDinner;
        private RatingBar moRb;
        private TextView moTvDistance;
        private TextView moTvEarlyTime;
        private TextView moTvMinCost;
        private TextView moTvTravelCost;
    }
}
