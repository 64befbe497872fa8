/*
 * Shows a user's money and coin transaction records in a ListView, with one map of string fields
 * per record. setData replaces all rows, and appendData adds a further batch after the existing
 * ones; both then notify the list to redraw. getView parses the record's flow_type and compares it
 * with the codes in Consts.MONEY_COIN_FLOW_TYPES to choose which fields go into the four labels of
 * the shared row layout. Those labels are the type name, the time, an amount or quantity, and a
 * fourth line whose meaning depends on the type.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Consts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>ListView控件绑定充值流水适配器</p>
 */
public class MoneyCoinFlowsAdapter extends BaseAdapter {

    /**
     * The adapter owns this list. Incoming lists are copied into it, so later changes to a
     * caller's list appear only after setData or appendData is called again.
     */
    private List<Map<String, String>> mlFlows = new ArrayList<>();
    private Context moContext;

    public MoneyCoinFlowsAdapter(Context poContext) {
        moContext = poContext;
    }

    public void setData(List<Map<String, String>> plData) {
        // Clearing first keeps rows from a previous load out of the refreshed list.
        mlFlows.clear();
        mlFlows.addAll(plData);
        notifyDataSetChanged();
    }

    public void appendData(List<Map<String, String>> plData) {
        // Adds the new batch after the existing rows without clearing them.
        mlFlows.addAll(plData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlFlows.size();
    }

    @Override
    public Object getItem(int position) {
        return mlFlows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater loInflater = LayoutInflater.from(moContext);
        Map<String, String> lmItem = mlFlows.get(position);
        // flow_type must parse as an integer. It is compared below with Integer values from
        // Consts, which are unboxed for each == test.
        int liFlowType = Integer.parseInt(lmItem.get("flow_type"));
        // Each branch inflates a fresh row instead of reusing convertView, so a label hidden for
        // one record, as in the shake and goods branches, never stays hidden on another record.
        if(liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("pay_mother_dish_order")) { // 在线购买母餐
            convertView = loInflater.inflate(R.layout.item_my_coin_award, null);
            TextView loTvType = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_type);
            TextView loTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_time);
            TextView loTvAmount = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_amount);
            TextView loTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_cost);

            // pay_type decides whether the coin amount or the money amount is shown.
            int liPayType = Integer.parseInt(lmItem.get("pay_type")); // 支付类型
            loTvType.setText(Consts.MONEY_COIN_FLOW_TYPE_NAMES.get(liFlowType));
            loTvTime.setText("时间：" + lmItem.get("created_at"));
            if(liPayType == Consts.MONEY_COIN_FLOW_PAY_TYPES.get("coin")) { // 同币支付
                // The coin amount is shown as stored, without a currency sign.
                loTvAmount.setText("金额：" + lmItem.get("coin_amount"));
                loTvCost.setText("支付方式：同币");
            } else { // 人民币支付
                // The money amount is rounded half-up to two decimals; for example, "12.345" shows
                // as ￥12.35 and "8" shows as ￥8.00.
                loTvAmount.setText("金额：￥" + new BigDecimal(lmItem.get("money_amount")).setScale(2, RoundingMode.HALF_UP));
                loTvCost.setText("支付方式：人民币");
            }
        } else if(liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("recharge_coin")) { // 充值同币
            convertView = loInflater.inflate(R.layout.item_my_coin_award, null);
            TextView loTvType = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_type);
            TextView loTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_time);
            TextView loTvAmount = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_amount);
            TextView loTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_cost);

            loTvType.setText(Consts.MONEY_COIN_FLOW_TYPE_NAMES.get(liFlowType));
            loTvTime.setText("时间：" + lmItem.get("created_at"));
            // Recharge rows show the coin quantity and the money amount. Here the money amount is
            // printed as stored rather than rounded as above.
            loTvAmount.setText("数量：" + lmItem.get("coin_amount"));
            loTvCost.setText("金额：￥" + lmItem.get("money_amount"));
        } else if(liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("trans_coin_out") || liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("trans_coin_in")) { // 同币转让支出或收入
            convertView = loInflater.inflate(R.layout.item_my_coin_award, null);
            TextView loTvType = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_type);
            TextView loTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_time);
            TextView loTvAmount = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_amount);
            TextView loTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_cost);

            loTvType.setText(Consts.MONEY_COIN_FLOW_TYPE_NAMES.get(liFlowType));
            loTvTime.setText("时间：" + lmItem.get("created_at"));
            loTvAmount.setText("数量：" + lmItem.get("coin_amount"));
            loTvCost.setText("对方：" + lmItem.get("another_user"));
        } else if(liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("invite_register_coin")) { // 邀请注册赠送同币
            convertView = loInflater.inflate(R.layout.item_my_coin_award, null);
            TextView loTvType = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_type);
            TextView loTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_time);
            TextView loTvAmount = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_amount);
            TextView loTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_cost);

            loTvType.setText(Consts.MONEY_COIN_FLOW_TYPE_NAMES.get(liFlowType));
            loTvTime.setText("时间：" + lmItem.get("created_at"));
            loTvAmount.setText("数量：" + lmItem.get("coin_amount"));
            loTvCost.setText("被邀请人：" + lmItem.get("another_user"));
        } else if(liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("shake_award_coin")) { // 摇一摇赠送同币
            convertView = loInflater.inflate(R.layout.item_my_coin_award, null);
            TextView loTvType = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_type);
            TextView loTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_time);
            TextView loTvAmount = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_amount);
            TextView loTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_cost);

            loTvType.setText(Consts.MONEY_COIN_FLOW_TYPE_NAMES.get(liFlowType));
            loTvTime.setText("时间：" + lmItem.get("created_at"));
            loTvAmount.setText("数量：" + lmItem.get("coin_amount"));

            // This type has no fourth field to show, so that label is hidden.
            loTvCost.setVisibility(View.GONE);
        } else if(liFlowType == Consts.MONEY_COIN_FLOW_TYPES.get("pay_coin_goods_order")) { // 同币支付商品订单
            convertView = loInflater.inflate(R.layout.item_my_coin_award, null);
            TextView loTvType = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_type);
            TextView loTvTime = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_time);
            TextView loTvAmount = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_amount);
            TextView loTvCost = (TextView) convertView.findViewById(R.id.item_my_coin_award_tv_cost);

            loTvType.setText(Consts.MONEY_COIN_FLOW_TYPE_NAMES.get(liFlowType));
            loTvTime.setText("时间：" + lmItem.get("created_at"));
            loTvAmount.setText("数量：" + lmItem.get("coin_amount"));

            // The goods-order row likewise hides the fourth label and shows only the coin
            // quantity.
            loTvCost.setVisibility(View.GONE);
        }
        // A flow_type that matches no branch leaves convertView as it was passed in, and that view
        // is returned.
        return convertView;
    }
}
