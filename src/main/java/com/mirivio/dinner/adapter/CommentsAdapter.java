/*
 * Shows a list of comments that starts empty and is filled through setData and appendData. Each
 * row has a "useful" control and a reply control, and a click on either stores the row position in
 * miSelectIndex. A "useful" click shows a progress dialog and passes moHandler to
 * Business.setCommentUseful. The handler closes the dialog and, on success, raises that row's
 * "useful" count. A reply click opens CommentRepliesActivity for a result, and replied() raises
 * the reply count of the stored row.
 */
package com.mirivio.dinner.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.CommentRepliesActivity;
import com.mirivio.dinner.R;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommentsAdapter extends BaseAdapter
{
    /**
     * This is the dialog opened by the last "useful" click. Both handler outcomes dismiss it, so
     * the handler must only receive these messages after a click has set it.
     */
    private AlertDialog moProgress;
    private List<Map<String, String>> mlComments;
    private Context moContext;
    private Handler moHandler;
    /**
     * miSelectIndex holds the position of the last clicked row, or -1 before any click. replied()
     * and the success branch read it, so they must run only after a click and before the list
     * changes.
     */
    private int miSelectIndex;

    @SuppressLint("HandlerLeak")
    public CommentsAdapter(Context poContext)
    {
        mlComments = new ArrayList<Map<String, String>>();

        moContext = poContext;

        miSelectIndex = -1;

        // The no-argument Handler binds to the Looper of the constructing thread. The adapter must
        // therefore be built on a thread with a Looper, and messages are handled on that thread.
        moHandler = new Handler()
        {
            @Override
            public void handleMessage(Message poMsg)
            {
                // 380: marking the comment as useful succeeded, 381: it failed
                switch (poMsg.what)
                {
                    case MsgTypes.SET_COMMENT_USEFUL_SUCCESS:
                    {
                        moProgress.dismiss();

                        Map<String, String> lmComment = (Map<String, String>) getItem(miSelectIndex);
                        // Counts are stored as strings, so the value is parsed, incremented and
                        // written back. For example, "4" becomes "5". A non-numeric value makes
                        // parseInt throw.
                        lmComment.put("useful", String.valueOf(Integer.parseInt(lmComment.get("useful")) + 1));

                        notifyDataSetChanged();
                        
                        Toast.makeText(moContext, "感谢鼓励", Toast.LENGTH_LONG).show();
                        break;
                    }

                    case MsgTypes.SET_COMMENT_USEFUL_FAILED:
                        moProgress.dismiss();
                        // The failure message is expected in msg.obj as a String.
                        Toast.makeText(moContext, (String) poMsg.obj, Toast.LENGTH_LONG).show();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Clears the list and then reuses appendData, so the list view is refreshed only once.
     */
    public void setData(List<Map<String, String>> plComments)
    {
        mlComments.clear();

        appendData(plComments);
    }

    /**
     * The maps are added at the end by reference, so later edits to "useful" or "reply_times"
     * change the caller's maps too.
     */
    public void appendData(List<Map<String, String>> plComments)
    {
        mlComments.addAll(plComments);

        notifyDataSetChanged();
    }
    
    /**
     * Adds one to "reply_times" of the comment whose reply control was clicked last, for example
     * from "2" to "3", and redraws the list.
     */
    public void replied()
    {
        Map<String, String> lmComment = (Map<String, String>) getItem(miSelectIndex);
        lmComment.put("reply_times", String.valueOf(Integer.parseInt(lmComment.get("reply_times")) + 1));

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mlComments.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mlComments.get(position);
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
            convertView = LayoutInflater.from(moContext).inflate(R.layout.item_comment_list, null);

            Holder loHolder = new Holder();
            loHolder.moIvPhoto = (ImageView) convertView.findViewById(R.id.item_comment_list_iv_photo);
            loHolder.moTvUser = (TextView) convertView.findViewById(R.id.item_comment_list_tv_user);
            loHolder.moTvCommentTime = (TextView) convertView.findViewById(R.id.item_comment_list_tv_time);
            loHolder.moRb = (RatingBar) convertView.findViewById(R.id.item_comment_list_rb);
            loHolder.moTvContent = (TextView) convertView.findViewById(R.id.item_comment_list_tv_content);
            loHolder.moTvOrderTime = (TextView) convertView.findViewById(R.id.item_comment_list_tv_order_time);
            loHolder.moTvUseful = (TextView) convertView.findViewById(R.id.item_comment_list_tv_useful);
            loHolder.moTvReply = (TextView) convertView.findViewById(R.id.item_comment_list_tv_reply);

            convertView.setTag(loHolder);
        }

        final Map<String, String> lmItem = (Map<String, String>) getItem(position);

        Holder loHolder = (Holder) convertView.getTag();

        // An image load starts only for rows that have a photo path. Other rows show the default
        // image, so a recycled row neither keeps nor later receives another user's photo.
        if (!Utils.isStrEmpty(lmItem.get("user_photo"), true))
        {
            String lsImageUrl = Consts.SERVER + lmItem.get("user_photo");
            ImageLoader.getInstance().displayImage(lsImageUrl, loHolder.moIvPhoto);
        }
        else
        {
            ImageLoader.getInstance().displayImage(null, loHolder.moIvPhoto);
        }

        loHolder.moTvUser.setText(lmItem.get("user"));
        loHolder.moTvCommentTime.setText(lmItem.get("created_at"));
        // "star" must be an integer string; a value that cannot be parsed throws while the row is
        // being drawn.
        loHolder.moRb.setRating(Integer.parseInt(lmItem.get("star")));
        loHolder.moTvContent.setText(lmItem.get("content"));
        loHolder.moTvOrderTime.setText("下单日期：" + lmItem.get("order_time"));
        loHolder.moTvUseful.setText("有用(" + lmItem.get("useful") + ")");
        loHolder.moTvReply.setText("回复(" + lmItem.get("reply_times") + ")");
                
        // The listeners are replaced on every bind, so a recycled row acts on its current position
        // and map rather than the ones it showed before.
        loHolder.moTvUseful.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                miSelectIndex = position;

                moProgress = Utils.showProgress((Activity) moContext, "加载中...");
                // The request is made with the session id and the comment's "id". Its result comes
                // back only as a message to moHandler.
                Business.setCommentUseful(moContext, moHandler, Utils.getSessionId(moContext), 
                        lmItem.get("id"));
            }
        });
        
        loHolder.moTvReply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                miSelectIndex = position;

                // The row's own map is passed as the extra under "comment", with request code 100.
                // The cast requires the adapter's context to be an Activity.
                Utils.gotoActivityForResult((Activity) moContext, CommentRepliesActivity.class, false, 
                        100, "comment", (Serializable)lmItem);
            }
        });

        return convertView;
    }

    private class Holder
    {
        private ImageView moIvPhoto;
        private TextView moTvUser, moTvCommentTime, moTvContent, moTvOrderTime, moTvUseful, moTvReply;
        private RatingBar moRb;
    }

}
