/*
 * Screen that shows the activity_da_ren layout and goes back to the previous screen when its back
 * bar is tapped, using the same path as the system back key.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class DaRenActivity extends Activity
{
	private LinearLayout moLlBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_da_ren);
		initMembers();
		setEventListeners();
	}
	
	private void initMembers()
	{
		moLlBack = (LinearLayout)findViewById(R.id.da_ren_ll_back);
	}
	
	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new OnBack());
	}
	
	private class OnBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}
}
