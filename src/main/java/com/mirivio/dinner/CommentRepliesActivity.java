/*
 * Only shows the comment-replies layout; RESULT_CODE_OK, 100, is public for callers reading its
 * result.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;

public class CommentRepliesActivity extends Activity {
	public static final int RESULT_CODE_OK=100;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_replies);
    }
}
