/*
 * Lists the comments for one object in a pull-to-refresh list that loads more pages. When the
 * caller allows it, the user can also post a rated comment, with a counter of characters left out
 * of 100. Parameters come from a string map passed under the key "object". Loading and posting go
 * through Business calls that report back as messages to moHandler. The handler then updates the
 * list, the load-more state, the progress dialog and the input box. Loading more continues from
 * the id of the last loaded comment, and a full page of 20 keeps load-more enabled.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.adapter.CommentsAdapter;
import com.mirivio.dinner.common.Business;
import com.mirivio.dinner.common.MsgTypes;
import com.mirivio.dinner.common.Utils;
import com.mirivio.dinner.widget.IRefreshWidget;
import com.mirivio.dinner.widget.RefreshListView;

import java.util.List;
import java.util.Map;

public class ShowAllCommentActivity extends Activity implements IRefreshWidget {

	/**
	 * Both codes equal 100. onActivityResult needs the request and result codes to match before
	 * telling the adapter about a reply, and this activity sets RESULT_CODE_OK itself after a
	 * comment is posted.
	 */
	public final static int REQUEST_CODE_REPLY = 100;
	public final static int RESULT_CODE_OK = 100;
	/**
	 * Holds the dialog most recently shown, and is replaced each time a new load or submit begins.
	 */
	private AlertDialog moProgress;

	private LinearLayout moLlBack;
	private RelativeLayout moRlComment;
	private EditText moEtComment;
	private TextView moTvNum;
	private RefreshListView moRlv;

	private Button moBtnSend;


	private Handler moHandler;
	private RatingBar moRbComment;
	/**
	 * Keys read: object_id, comment_type (an integer string), the comment flag, order_id,
	 * order_time and order_item_id.
	 */
	private Map<String, String> mmObject;
	private CommentsAdapter moCommentsAdapter;

	private RelativeLayout	moRlRefresh;
	private TextView		moTvPullRefresh;
	private ImageView		moIvProgress;
	private View 			moVRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_all_comment);

		initMembers();
		// setHandler must run before initWidgets, because initWidgets starts the first load with
		// moHandler.
		setHandler();
		initWidgets();
		setEventListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_REPLY:
				if (resultCode == RESULT_CODE_OK)
					moCommentsAdapter.replied();
				break;
		}
	}

	private void initMembers() {
		moLlBack = (LinearLayout)findViewById(R.id.show_all_comment_ll_back);
		moEtComment = (EditText)findViewById(R.id.show_all_comment_et_content);
		moTvNum= (TextView)findViewById(R.id.show_all_comment_tv_words_number);
		moRlv = (RefreshListView)findViewById(R.id.show_all_comment_rlv);

		moBtnSend = (Button)findViewById(R.id.show_all_comment_btn_send);
		moRbComment = (RatingBar)findViewById(R.id.show_all_comment_rb);
		moRlComment = (RelativeLayout)findViewById(R.id.show_all_comment_rl_comment);

		moRlRefresh = (RelativeLayout)findViewById(R.id.show_all_comment_rl_refresh);
		moTvPullRefresh = (TextView)findViewById(R.id.show_all_comment_tv_pull_refresh);
		moIvProgress = (ImageView)findViewById(R.id.show_all_comment_iv_progress);
		moVRefresh = findViewById(R.id.show_all_comment_v_refresh);

		mmObject = (Map<String, String>) getIntent().getSerializableExtra("object");
	}

	@SuppressLint("HandlerLeak")
	private void setHandler() {
		moHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MsgTypes.GET_NEW_COMMENTS_SUCCESS: // comments loaded
						if (moProgress != null && moProgress.isShowing()) {
							moProgress.dismiss();
						}
						// stopRefresh ends the pull-down state. setData then replaces the whole
						// list with the new comments.
						moRlv.stopRefresh();
						List<Map<String, String>> llNewComments = (List<Map<String, String>>) msg.obj;
						moCommentsAdapter.setData(llNewComments);
						// Pages are taken to hold 20 items. A result of 20 keeps load-more on,
						// while 7 means no more pages, so it is switched off.
						if (llNewComments.size() < 20)
							moRlv.disableLoadMore();
						else
							moRlv.enableLoadMore();
						break;
					case MsgTypes.GET_NEW_COMMENTS_FAILED: // loading comments failed, falls through
						if (moProgress != null && moProgress.isShowing())
							moProgress.dismiss();
						moRlv.stopRefresh();
					case MsgTypes.GET_HISTORY_COMMENTS_FAILED: // loading more comments failed
						// A failed first load reaches this point too, after stopping the refresh,
						// so both failures stop loading, turn load-more off and toast msg.obj as
						// the error text.
						moRlv.stopLoad();
						moRlv.disableLoadMore();
						Toast.makeText(ShowAllCommentActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
						break;
					case MsgTypes.GET_HISTORY_COMMENTS_SUCCESS: // more comments loaded
						moRlv.stopLoad();
						List<Map<String, String>> llHistoryComments = (List<Map<String, String>>) msg.obj;
						// appendData adds the older comments after those already listed.
						moCommentsAdapter.appendData(llHistoryComments);
						if (llHistoryComments.size() < 20)
							moRlv.disableLoadMore();
						else
							moRlv.enableLoadMore();
						break;
					case MsgTypes.ADD_COMMENT_SUCCESS: // comment added
						// After a successful post, the input box is hidden so the comment is sent
						// only once from this visit. The caller receives RESULT_CODE_OK, and the
						// list is reloaded from the start under a new progress dialog.
						moProgress.dismiss();
						moRlComment.setVisibility(View.GONE);
						ShowAllCommentActivity.this.setResult(RESULT_CODE_OK);
						moProgress = Utils.showProgress(ShowAllCommentActivity.this, "加载中...");
						Business.getComments(ShowAllCommentActivity.this, moHandler,
								Integer.parseInt(mmObject.get("comment_type")),
								mmObject.get("object_id"), null);
						break;
					case MsgTypes.ADD_COMMENT_FAILED: // adding comment failed
						// The input box stays visible, so the user can edit and send again.
						moProgress.dismiss();
						Toast.makeText(ShowAllCommentActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
						break;
				}
			}
		};
	}

	private void initWidgets() {
		// The counter starts at 100, the same figure afterTextChanged subtracts from.
		moTvNum.setText(100+"字");
		moCommentsAdapter = new CommentsAdapter(this);
		moRlv.setAdapter(moCommentsAdapter);
		moRlv.setRefreshWidget(this);
		// The comment input is shown only when the "comment" value is "true" in any letter case.
		if (mmObject.get("comment") != null && Boolean.parseBoolean(mmObject.get("comment")))
			moRlComment.setVisibility(View.VISIBLE);
		else
			moRlComment.setVisibility(View.GONE);

		moProgress = Utils.showProgress(ShowAllCommentActivity.this, "加载中...");
		// The last argument is null here and in startRefresh, whereas startLoad passes a comment
		// id.
		Business.getComments(ShowAllCommentActivity.this, moHandler,
				Integer.parseInt(mmObject.get("comment_type")),
				mmObject.get("object_id"), null);
	}

	private void setEventListeners() {
		moLlBack.setOnClickListener(new OnBack());
		moBtnSend.setOnClickListener(new OnSend());
		moEtComment.addTextChangedListener(new OnCommentTextChanged());
	}

	@Override
	public View getHolderView() {
		return moRlRefresh;
	}

	@Override
	public TextView getTitleView() {
		return moTvPullRefresh;
	}

	@Override
	public View getPrepareProgressView() {
		return moVRefresh;
	}

	@Override
	public ImageView getProgressIv() {
		return moIvProgress;
	}

	@Override
	public void startRefresh() {
		// A pull refresh reloads without a progress dialog, since the list shows its own progress
		// view.
		Business.getComments(ShowAllCommentActivity.this, moHandler,
				Integer.parseInt(mmObject.get("comment_type")),
				mmObject.get("object_id"), null);
	}

	@Override
	public void startLoad() {
		// The last item in the adapter is read, so loading more relies on at least one comment
		// being loaded. That comment's id becomes the last argument.
		Map<String, String> lmComment = (Map<String, String>) moCommentsAdapter.getItem(moCommentsAdapter.getCount()-1);
		Business.getComments(ShowAllCommentActivity.this, moHandler,
				Integer.parseInt(mmObject.get("comment_type")),
				mmObject.get("object_id"), lmComment.get("id"));
	}

	private class OnBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}

	private class OnSend implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String lsContent = moEtComment.getText().toString();
			// Content judged empty only shows a toast, and nothing is sent.
			if (Utils.isStrEmpty(lsContent, false))
				Toast.makeText(ShowAllCommentActivity.this, "亲，评论内容不能为空哦", Toast.LENGTH_SHORT).show();
			else {
				// The rating is cast to int, so 3.5 stars is sent as 3. comment_type is passed
				// here as the raw string, while the load calls parse it to int.
				moProgress = Utils.showProgress(ShowAllCommentActivity.this, "提交中...");
				Business.addComment(ShowAllCommentActivity.this, moHandler,
						Utils.getSessionId(ShowAllCommentActivity.this),
						mmObject.get("object_id"), mmObject.get("order_id"), mmObject.get("order_time"),
						mmObject.get("order_item_id"), mmObject.get("comment_type"), (int) moRbComment.getRating(), lsContent);
			}
		}
	}

	private class OnCommentTextChanged implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The count left is 100 minus the text length, so 37 characters shows 63. Nothing
			// clamps it, so 105 characters shows -5.
			int liLeft = 100;
			liLeft -= s.length();
			moTvNum.setText(liLeft + "字");
		}
	}

}
