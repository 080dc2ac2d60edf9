package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows one of the app's pages by the int extra "type": 0 help, 1 direct-link help, 2 about.
 */
public class BrowserActivity extends AppCompatActivity
{
	static final String[] PAGES = {"help.html", "help_direct_link.html", "about.html"};
	static final String[] TITLES = {"Help", "Help", "About"};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		int type = getIntent().getIntExtra("type", 0);
		setTitle(TITLES[type]);
		WebView web = new WebView(this);
		setContentView(web);
		web.loadUrl("file:///android_asset/" + PAGES[type]);
	}
}
