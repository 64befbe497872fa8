/*
 * Binds shop rows, each a string map, into list items showing image, name, rating, per-person
 * cost, address, distance and optional coupon and dinner badges. The list passed to the
 * constructor is kept by reference, so the caller's later changes appear after
 * notifyDataSetChanged. getView inflates a row once and caches its views in a Holder stored as the
 * tag. It then rebinds every field on each call, so recycled rows carry no values from an earlier
 * shop.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 店铺列表适配器
 */
public class ShopListAdapter extends BaseAdapter {
    private Context moContext;
    /**
     * This is the caller's list, not a copy, and the adapter itself never changes it.
     */
    private List<Map<String, String>> mlShops;

    public ShopListAdapter(Context poContext, List<Map<String, String>> plShops) {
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
        ShopListAdapter.Holder loHolder = null;
        // A null view means nothing can be recycled, so the row is inflated and its child views
        // are looked up once. Otherwise the Holder comes from the tag.
        if (null == pvItemView) {
            loHolder = new ShopListAdapter.Holder();
            pvItemView = LayoutInflater.from(moContext).inflate(R.layout.item_shop_list, null);
            loHolder.moIv = (ImageView) pvItemView.findViewById(R.id.item_shop_list_iv);
            loHolder.moTvName = (TextView) pvItemView.findViewById(R.id.item_shop_list_tv_name);
            loHolder.moIvSupportCoupon = (ImageView) pvItemView
                    .findViewById(R.id.item_shop_list_iv_support_coupon);
            loHolder.moIvSupportDinner = (ImageView) pvItemView
                    .findViewById(R.id.item_shop_list_iv_support_dinner);
            loHolder.moRb = (RatingBar) pvItemView.findViewById(R.id.item_shop_list_rb);
            loHolder.moTvPersonalCost = (TextView) pvItemView
                    .findViewById(R.id.item_shop_list_tv_person_price);
            loHolder.moTvAddress = (TextView) pvItemView.findViewById(R.id.item_shop_list_tv_address);
            loHolder.moTvDistance = (TextView) pvItemView.findViewById(R.id.item_shop_list_tv_distance);
            loHolder.moLlCoupon = (LinearLayout) pvItemView.findViewById(
                    R.id.item_shop_list_ll_support_coupon);
            loHolder.moTvCouponDesc = (TextView) pvItemView.findViewById(R.id.item_shop_list_tv_coupon_desc);
            pvItemView.setTag(loHolder);
        } else {
            loHolder = (ShopListAdapter.Holder) pvItemView.getTag();
        }
        Map<String, String> lmShop = (Map<String, String>) getItem(position);
        // Image paths are relative, so the server base is prepended before loading.
        ImageLoader.getInstance().displayImage(Consts.SERVER + lmShop.get("img"),
                loHolder.moIv);
        loHolder.moTvName.setText(lmShop.get("name"));

        String lsSupport_coupon = lmShop.get("support_coupon");
        String lsSupport_dinner = lmShop.get("support_dinner");
        // Boolean.parseBoolean is true only for "true" in any letter case. A missing key or any
        // other value hides both the badge and the coupon strip.
        if (null != lsSupport_coupon && Boolean.parseBoolean(lsSupport_coupon)) {
            loHolder.moIvSupportCoupon.setVisibility(View.VISIBLE);
            loHolder.moLlCoupon.setVisibility(View.VISIBLE);
            loHolder.moTvCouponDesc.setText(lmShop.get("coupon_desc"));
        } else {
            loHolder.moIvSupportCoupon.setVisibility(View.GONE);
            loHolder.moLlCoupon.setVisibility(View.GONE);
            // Clearing the description means a recycled row holds no earlier shop's coupon text.
            loHolder.moTvCouponDesc.setText("");
        }
        if (null != lsSupport_dinner && Boolean.parseBoolean(lsSupport_dinner)) {
            loHolder.moIvSupportDinner.setVisibility(View.VISIBLE);
        } else {
            loHolder.moIvSupportDinner.setVisibility(View.GONE);
        }
        // Float.parseFloat throws on a missing or non-numeric rating, so every shop map needs a
        // numeric rating value.
        loHolder.moRb.setRating(Float.parseFloat(lmShop.get("rating")));
        // The cost follows a fixed currency label. A missing value appears as the text null
        // through string concatenation.
        loHolder.moTvPersonalCost.setText("人均:￥" + lmShop.get("personal_cost"));
        loHolder.moTvAddress.setText(lmShop.get("address"));
        loHolder.moTvDistance.setText(lmShop.get("distance"));

        return pvItemView;
    }

    /**
     * Caches one row's child views between binds, including the coupon strip whose visibility
     * follows the badge.
     */
    private class Holder {
        private TextView moTvName;
        private ImageView moIv;
        private ImageView moIvSupportCoupon;
        private ImageView moIvSupportDinner;
        private RatingBar moRb;
        private TextView moTvPersonalCost;
        private TextView moTvAddress;
        private TextView moTvDistance;
        private LinearLayout moLlCoupon;
        private TextView moTvCouponDesc;
    }
}
