/*
 * Shows delivery addresses, each a string map with name, telephone, address and is_default keys.
 * The user can pick a default or delete an entry from the row itself. setData copies map
 * references into the adapter's own list, so the maps are shared with the caller and default
 * changes write into them. getView styles the default row in inverted colours and attaches click
 * handlers that change the list and call notifyDataSetChanged to redraw.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.dinner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 送餐地址-列表适配器
 */
public class TakeOutAddrListAdapter extends BaseAdapter {

    private Context moContext;
    /**
     * Adapter-owned list. The row click handlers remove entries from it and rewrite is_default in
     * its maps.
     */
    private List<Map<String, String>> mlAddrs;

    public TakeOutAddrListAdapter(Context poContext) {
        moContext = poContext;
        mlAddrs = new ArrayList<>();
    }

    /**
     * Clears before adding, so calling it twice with the same data does not duplicate rows.
     */
    public void setData(List<Map<String, String>> plData){
        mlAddrs.clear();
        mlAddrs.addAll(plData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlAddrs.size();
    }

    @Override
    public Object getItem(int position) {
        return mlAddrs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View pvItemView, ViewGroup parent) {
        Holder loHolder = null;
        // Inflates and looks up views only for a new row; recycled rows reuse the Holder from
        // their tag.
        if (null == pvItemView) {
            loHolder = new Holder();
            pvItemView = LayoutInflater.from(moContext).inflate(
                    R.layout.item_take_out_addr_list, null);
            loHolder.moTvName = (TextView) pvItemView
                    .findViewById(R.id.item_addr_list_tv_name);
            loHolder.moTvPhone = (TextView) pvItemView
                    .findViewById(R.id.item_addr_list_tv_phone);
            loHolder.moTvAddr = (TextView) pvItemView
                    .findViewById(R.id.item_addr_list_tv_addr);
            loHolder.moLlRight = (LinearLayout) pvItemView
                    .findViewById(R.id.item_addr_list_ll_right);
            loHolder.moLlWrong = (LinearLayout) pvItemView
                    .findViewById(R.id.item_addr_list_ll_wrong);
            loHolder.moTvRight = (TextView) pvItemView.findViewById(R.id.item_addr_list_tv_right);
            loHolder.moTvWrong = (TextView) pvItemView.findViewById(R.id.item_addr_list_tv_wrong);
            loHolder.moLlList = (LinearLayout) pvItemView.findViewById(R.id.item_addr_list_ll);
            loHolder.moLlBoundRight = (LinearLayout) pvItemView.findViewById(R.id.item_addr_list_ll_bound_right);
            loHolder.moLlBoundWrong = (LinearLayout) pvItemView.findViewById(R.id.item_addr_list_ll_bound_wrong);
            pvItemView.setTag(loHolder);
        } else {
            loHolder = (Holder) pvItemView.getTag();
        }
        // Declared final so the click handlers below can capture this row's map.
        final Map<String, String> lmItem = (Map<String, String>) getItem(position);
        loHolder.moTvName.setText(lmItem.get("name"));
        loHolder.moTvPhone.setText(lmItem.get("telephone"));
        loHolder.moTvAddr.setText(lmItem.get("address"));
        String lsDefault = lmItem.get("is_default");
        // A default row gets a red background with white text and white-bordered action boxes. Any
        // other row gets a white background, grey text and red action labels. Both branches set
        // every styled view, so a recycled row never keeps the previous row's look.
        if (null != lsDefault && Boolean.parseBoolean(lsDefault)) {
            loHolder.moLlList.setBackgroundColor(moContext.getResources().getColor(
                    R.color.bg_red));
            loHolder.moLlBoundRight.setBackgroundDrawable(moContext.getResources().getDrawable(R.drawable.bg_bound_white));
            loHolder.moTvRight.setTextColor(moContext.getResources().getColor(R.color.white));
            loHolder.moTvName.setTextColor(moContext.getResources().getColor(R.color.white));
            loHolder.moTvPhone.setTextColor(moContext.getResources().getColor(R.color.white));
            loHolder.moTvAddr.setTextColor(moContext.getResources().getColor(R.color.white));
            loHolder.moTvWrong.setTextColor(moContext.getResources().getColor(R.color.white));
            loHolder.moLlBoundWrong.setBackgroundDrawable(moContext.getResources().getDrawable(R.drawable.bg_bound_white));
        } else {
            loHolder.moLlList.setBackgroundColor(moContext.getResources().getColor(
                    R.color.white));
            loHolder.moLlBoundRight.setBackgroundDrawable(moContext.getResources().getDrawable(R.drawable.bg_bound));
            loHolder.moTvRight.setTextColor(moContext.getResources().getColor(R.color.bg_red));
            loHolder.moTvWrong.setTextColor(moContext.getResources().getColor(R.color.bg_red));
            loHolder.moLlBoundWrong.setBackgroundDrawable(moContext.getResources().getDrawable(R.drawable.bg_bound));
            loHolder.moTvName.setTextColor(moContext.getResources().getColor(R.color.text_gray));
            loHolder.moTvPhone.setTextColor(moContext.getResources().getColor(R.color.text_gray));
            loHolder.moTvAddr.setTextColor(moContext.getResources().getColor(R.color.text_gray));
        }

        // Listeners are set on every bind, replacing those from whatever row this view showed
        // before. A click therefore refers to the position and map bound most recently.
        loHolder.moLlRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets every entry to "false" first and then marks the clicked one, leaving
                // exactly one default after the click. Inside the loop the name refers to the loop
                // variable; after the loop it refers to the captured row map.
                for (Map<String, String> lmItem : mlAddrs) {
                    lmItem.put("is_default", String.valueOf(false));
                }
                lmItem.put("is_default", String.valueOf(true));
                // Redrawing lets the new default row and the former one swap styles.
                notifyDataSetChanged();
            }
        });

        loHolder.moLlWrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by the position captured at the last bind. The following notify rebinds
                // the visible rows, so their captured positions follow the shift.
                mlAddrs.remove(position);
                notifyDataSetChanged();
            }
        });
        return pvItemView;
    }

    /**
     * Caches one row's text fields and the two clickable action areas with their labels and
     * borders.
     */
    private class Holder {
        private TextView moTvName;
        private TextView moTvPhone;
        private TextView moTvAddr;
        private LinearLayout moLlRight;
        private LinearLayout moLlWrong;
        private TextView moTvRight;
        private TextView moTvWrong;
        private LinearLayout moLlList;
        private LinearLayout moLlBoundRight;
        private LinearLayout moLlBoundWrong;

    }
}
