/*
 * Shows the coin recharge options, one row per map in the list. Each row shows the face value, the
 * same amount again as a struck-through original price, and the actual price from the "price" key.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirivio.dinner.R;

import java.util.List;
import java.util.Map;

public class CoinRechargeAmountsAdapter extends BaseAdapter
{
    private Context moContext;
    private List<Map<String, String>> mlData;
    
    public CoinRechargeAmountsAdapter(Context poContext, List<Map<String, String>> plData)
    {
        moContext = poContext;
        mlData = plData;
    }
    
    @Override
    public int getCount()
    {
        return mlData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mlData.get(position);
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
            convertView = LayoutInflater.from(moContext).inflate(R.layout.item_coin_recharge_amounts, null);
            
            Holder loHolder = new Holder();
            loHolder.moTvAmount = (TextView)convertView.findViewById(R.id.item_coin_recharge_amounts_tv_amount);
            loHolder.moTvOriPrice = (TextView)convertView.findViewById(R.id.item_coin_recharge_amounts_tv_ori_price);
            loHolder.moTvPrice = (TextView)convertView.findViewById(R.id.item_coin_recharge_amounts_tv_price);
            
            // The strike-through is set once when the view is inflated, because the paint flag
            // stays on the recycled TextView. setFlags replaces all existing paint flags with this
            // one flag.
            loHolder.moTvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            
            convertView.setTag(loHolder);
        }
        
        Map<String, String> lmItem = (Map<String, String>) getItem(position);
        
        Holder loHolder = (Holder) convertView.getTag();
        
        loHolder.moTvAmount.setText("面值:" + lmItem.get("amount"));
        // The original price is taken from "amount", not from a separate key. For example, amount
        // "100" and price "98" show a struck-through ￥100 beside ￥98.
        loHolder.moTvOriPrice.setText("￥" + lmItem.get("amount"));
        loHolder.moTvPrice.setText("￥" + lmItem.get("price"));
        
        return convertView;
    }
    
    
    private class Holder
    {
        private TextView moTvAmount, moTvOriPrice, moTvPrice;
    }

}
