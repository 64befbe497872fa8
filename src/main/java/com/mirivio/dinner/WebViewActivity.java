/*
 * Shows a web page whose URL arrives as the "url" extra, with JavaScript, zoom and single-column
 * layout turned on, and keeps every followed link inside this same view.
 */
package com.mirivio.dinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewActivity extends Activity
{
	private LinearLayout moLlBack;
	private WebView moWv;

	private String msUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_web_view);

		initMembers();
		initWidgets();
		setEventListeners();
	}

	private void initMembers()
	{
		moLlBack = (LinearLayout) this.findViewById(R.id.web_view_ll_back);
		moWv = (WebView) this.findViewById(R.id.web_view_wv);

		// Read as a serializable extra and cast, so the caller must put a String under "url".
		msUrl = (String) this.getIntent().getSerializableExtra("url");
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWidgets()
	{
		WebSettings loSettings = moWv.getSettings();
		loSettings.setJavaScriptEnabled(true);
		
		loSettings.setSupportZoom(true);
		loSettings.setDefaultTextEncodingName("UTF-8");
		loSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		loSettings.setBuiltInZoomControls(true);
		loSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		moWv.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView poWebView, String psUrl)
			{
				// Loading the link here and returning true keeps navigation in this WebView
				// instead of handing it to another app.
				poWebView.loadUrl(psUrl);
				return true;
			}
		});
		moWv.loadUrl(msUrl);
	}

	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}
}
