/*
 * Backs a list of flash-sale rows, each a string map with title, left_time and img keys. Callers
 * fill the adapter's own list through setData or appendData, and both notify the view. getView
 * then inflates or recycles a row and binds the two texts. It loads the image from the server base
 * plus the img path and sizes that image to the screen width.
 */
package com.mirivio.dinner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 秒杀适配器
 */
public class SecondRobAdapter extends BaseAdapter{

    private Context moContext;
    /**
     * Adapter-owned list. setData and appendData copy the caller's map references into it rather
     * than keeping the caller's list, and addAll throws if given a null list.
     */
    private List<Map<String, String>> mlItems;

    public SecondRobAdapter(Context poContext) {
        mlItems = new ArrayList<>();
        moContext = poContext;
    }

    /**
     * Replaces the contents. Clearing first and then delegating to appendData gives one change
     * notification rather than two.
     */
    public void setData(List<Map<String, String>> plData) {
        mlItems.clear();
        appendData(plData);
    }

    public void appendData(List<Map<String, String>> plData) {
        mlItems.addAll(plData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mlItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row builds a Holder; a recycled row already carries one in its
        // tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(moContext).inflate(R.layout.item_second_rob,
                    null);
            Holder loHolder = new Holder();
            loHolder.moTvTitle = (TextView) convertView.findViewById(R.id.item_second_rob_tv_title);
            loHolder.moTvLeftTime = (TextView) convertView
                    .findViewById(R.id.item_second_rob_tv_left_time);
            loHolder.moIv = (ImageView) convertView.findViewById(R.id.item_second_rob_iv);
            convertView.setTag(loHolder);
        }
        Map<String, String> lmItem = (Map<String, String>) getItem(position);
        Holder loHolder = (Holder) convertView.getTag();
        loHolder.moTvTitle.setText(lmItem.get("title"));
        loHolder.moTvLeftTime.setText(lmItem.get("left_time"));
        ImageLoader.getInstance().displayImage(Consts.SERVER + lmItem.get("img"),
                loHolder.moIv);
        // The image is as wide as the screen and keeps a 720:300 ratio. For example, a
        // 1080-pixel-wide screen gives 1080 * 300 / 720 = 450. Multiplying before dividing keeps
        // integer precision.
        int liLayoutWidth = Utils.getScreenWH(moContext)[0];
        int liLayoutHeight = liLayoutWidth * 300 / 720;
        RelativeLayout.LayoutParams loLayoutParams = new RelativeLayout.LayoutParams(liLayoutWidth,
                liLayoutHeight);
        loHolder.moIv.setLayoutParams(loLayoutParams);
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    private class Holder {
        private TextView moTvTitle;
        private TextView moTvLeftTime;
        private ImageView moIv;
    }
}
