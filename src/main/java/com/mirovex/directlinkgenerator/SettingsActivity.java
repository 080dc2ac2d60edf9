package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The download source and save_copy settings, kept in the default shared preferences that Helper
 * and NewDirectLinkActivity read.
 */
public class SettingsActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
