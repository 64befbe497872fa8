/*
 * Activity that shows the activity_secretary layout when created and has no other behaviour.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;

/**
 * 外卖小秘书: 静态页面
 */
public class SecretaryActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secretary);
	}
}
