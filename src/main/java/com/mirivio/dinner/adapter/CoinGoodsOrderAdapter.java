/*
 * Lists the goods of one coin-goods order and lets the user start a comment on each item once the
 * order has been received. Each row shows the image, name, price, count and a comment button, and
 * the button is shown only when the order status matches the "received" status and the item is not
 * yet marked as commented. A button click stores the row position in miCommentIndex and opens
 * ShowAllCommentActivity for a result. commented() then uses that stored position to mark the
 * item. allCommented() reports whether every item carries the mark.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.ShowAllCommentActivity;
import com.mirivio.dinner.common.Consts;
import com.mirivio.dinner.common.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoinGoodsOrderAdapter extends BaseAdapter
{
    private Context moContext;
    private List<Map<String, String>> mlGoods;
    private String msOrderId, msOrderTime;
    /**
     * miCommentIndex is the position of the row whose comment button was last clicked; it stays -1
     * until the first click and is never reset afterwards.
     */
    private int miOrderStatus, miCommentIndex;
    
    public CoinGoodsOrderAdapter(Context poContext, List<Map<String, String>> plGoods, 
            String psOrderId, int piOrderStatus, String psOrderTime)
    {
        moContext = poContext;
        mlGoods = plGoods;
        msOrderId = psOrderId;
        miOrderStatus = piOrderStatus;
        msOrderTime = psOrderTime;
        
        miCommentIndex = -1;
    }
    
    /**
     * Sets "comment" to "true" on the item at the stored click position, so the next redraw hides
     * that row's button. It does nothing if no button has been clicked yet. The map lives in the
     * list passed to the constructor, so the caller's list sees the change.
     */
    public void commented()
    {
        if (miCommentIndex != -1)
        {
            mlGoods.get(miCommentIndex).put("comment", String.valueOf(true));
            
            notifyDataSetChanged();
        }
    }
    
    /**
     * Returns true only if every item's "comment" value parses as true. An empty list returns
     * true, and the loop stops at the first uncommented item.
     */
    public boolean allCommented()
    {
        boolean lbResult = true;
        for (int i = 0; i < getCount(); i++)
        {
            // Boolean.parseBoolean returns false for null or any text other than "true", so an
            // item without the key counts as not commented.
            if (!Boolean.parseBoolean(((Map<String, String>)getItem(i)).get("comment")))
            {
                lbResult = false;
                break;
            }
        }
        return lbResult;
    }
    
    @Override
    public int getCount()
    {
        return mlGoods.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mlGoods.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(moContext).inflate(R.layout.item_coin_goods_order, null);
            
            Holder loHolder = new Holder();
            loHolder.moIv = (ImageView)convertView.findViewById(R.id.item_coin_goods_order_iv);
            loHolder.moTvName = (TextView)convertView.findViewById(R.id.item_coin_goods_order_tv_name);
            loHolder.moTvPrice = (TextView)convertView.findViewById(R.id.item_coin_goods_order_tv_price);
            loHolder.moTvCount = (TextView)convertView.findViewById(R.id.item_coin_goods_order_tv_count);
            loHolder.moBtnComment = (Button)convertView.findViewById(R.id.item_coin_goods_order_btn_comment);
            
            convertView.setTag(loHolder);
        }
        
        final Map<String, String> lmItem = (Map<String, String>)getItem(position);
        
        // The holder attached at inflation is reused, so a recycled row skips the findViewById
        // lookups.
        Holder loHolder = (Holder) convertView.getTag();
        
        String lsImageUrl = Consts.SERVER + lmItem.get("img");
        ImageLoader.getInstance().displayImage(lsImageUrl, loHolder.moIv);
        
        loHolder.moTvName.setText(lmItem.get("name"));
        loHolder.moTvPrice.setText(lmItem.get("price") + "同币");
        loHolder.moTvCount.setText("×" + lmItem.get("count"));
        
        // Both branches set the visibility, so a recycled row never keeps the button state of the
        // row it showed before.
        if (Boolean.parseBoolean(lmItem.get("comment")) || 
                miOrderStatus != Consts.COIN_GOODS_ORDER_STATUSES.get("received").intValue())
        {
            loHolder.moBtnComment.setVisibility(View.GONE);
        }
        else
        {
            loHolder.moBtnComment.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, so a click always captures this row's current
            // position and map.
            loHolder.moBtnComment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    miCommentIndex = position;
                        
                    Map<String, String> lmObject = new HashMap<String, String>();
                    lmObject.put("comment_type", String.valueOf(Consts.COMMENT_TYPES.get("coin_goods")));
                    lmObject.put("object_id", lmItem.get("id"));
                    
                    // The extra carries the order time, order id and order item id as well as the
                    // goods id, so the comment screen can tie the comment to this order line.
                    lmObject.put("comment", String.valueOf(true));
                    lmObject.put("order_time", msOrderTime);
                    lmObject.put("order_id", msOrderId);
                    lmObject.put("order_item_id", lmItem.get("item_id"));
                    // The call uses request code 100, and the cast requires the adapter's context
                    // to be an Activity.
                    Utils.gotoActivityForResult((Activity) moContext, ShowAllCommentActivity.class, 
                            false, 100, "object", (Serializable)lmObject);
                }
            });
        }
        
        return convertView;
    }
    
    private class Holder
    {
        private ImageView moIv;
        private TextView moTvName, moTvPrice, moTvCount;
        private Button moBtnComment;
    }

}
