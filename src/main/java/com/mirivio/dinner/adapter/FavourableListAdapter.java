/*
 * Shows a list of coupons, each with its face price, selling price, shop name, address and
 * distance. The row background cycles through four coloured drawables by position. A flag fixed at
 * construction decides whether the coupon number line is shown in every row.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirivio.dinner.R;

import java.util.List;
import java.util.Map;

/**
 * Coupon list. mbShowNo decides whether every row shows its coupon number.
 */
public class FavourableListAdapter extends BaseAdapter
{
    Context moContext;
    List<Map<String, String>> mlFavourables;
    /**
     * The flag is set only in the constructor, so all rows show or hide the number in the same way
     * for the adapter's lifetime.
     */
    private boolean mbShowNo;
    
    public FavourableListAdapter(Context poContext, List<Map<String, String>> plFavourables, boolean pbShowNo)
    {
        moContext = poContext;
        mlFavourables = plFavourables;        
        mbShowNo = pbShowNo;
    }

    @Override
    public int getCount()
    {
        return mlFavourables.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mlFavourables.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater loInflater = LayoutInflater.from(moContext);
            convertView = loInflater.inflate(R.layout.item_favourable_list, null);
            
            Holder loHolder = new Holder();
            loHolder.moRlBg = (RelativeLayout)convertView.findViewById(R.id.item_favourable_rl_bg);
            loHolder.moTvPrice = (TextView)convertView.findViewById(R.id.item_favourable_list_tv_price);
            loHolder.moTvCost = (TextView)convertView.findViewById(R.id.item_favourable_list_tv_cost);
            loHolder.moTvShopName = (TextView)convertView.findViewById(R.id.item_favourable_list_tv_shop_name);
            loHolder.moTvShopAddress = (TextView)convertView.findViewById(R.id.item_favourable_list_tv_shop_address);
            loHolder.moTvDistance = (TextView)convertView.findViewById(R.id.item_favourable_list_tv_distance);
            loHolder.moTvNo = (TextView)convertView.findViewById(R.id.item_favourable_list_ll_no);
            
            convertView.setTag(loHolder);
        }
        
        // Pink is also the case 0 value; for a non-negative position, position % 4 is always 0 to
        // 3, so the switch picks the colour. For example, position 6 gives 6 % 4 = 2, so the row
        // is yellow, and the colours repeat every four rows.
        int liBg = R.drawable.bg_favourable_pink;
        switch (position % 4)
        {
            case 0:
                liBg = R.drawable.bg_favourable_pink;
                break;
                
            case 1:
                liBg = R.drawable.bg_favourable_green;
                break;
                
            case 2:
                liBg = R.drawable.bg_favourable_yellow;
                break;
                
            case 3:
                liBg = R.drawable.bg_favourable_blue;
                break;
        }      
        
        Holder loHolder = (Holder)convertView.getTag();
        // The background is set on every bind rather than at inflation, so a recycled row takes
        // the colour of its new position.
        loHolder.moRlBg.setBackgroundResource(liBg);
        
        Map<String, String> lmItem = (Map<String, String>) getItem(position);        
        // The "price" key is shown as the coupon's value and "cost" as the selling price.
        loHolder.moTvPrice.setText("￥" + lmItem.get("price"));
        loHolder.moTvCost.setText("售价：￥" + lmItem.get("cost"));
        loHolder.moTvShopName.setText(lmItem.get("shop_name"));
        loHolder.moTvShopAddress.setText(lmItem.get("address"));
        // The distance text is shown as given, with no units or formatting added.
        loHolder.moTvDistance.setText(lmItem.get("distance"));
        
        // Both branches set visibility, so a recycled row cannot keep a number line from an
        // earlier bind. The text is set only when the line is shown.
        if (mbShowNo)
        {
            loHolder.moTvNo.setVisibility(View.VISIBLE);
            loHolder.moTvNo.setText("券号： " + lmItem.get("no"));
        }
        else
        {
            loHolder.moTvNo.setVisibility(View.GONE);
        }
        
        return convertView;
    }
    
    private class Holder
    {
        private RelativeLayout moRlBg;
        private TextView moTvPrice, moTvCost, moTvShopName, moTvShopAddress, moTvDistance, moTvNo;
    }

}
