/*
 * Wraps one activity to give the app's screens common services: boolean, string and int settings
 * in the default shared preferences, toasts, snackbars and alerts, a network check, the premium
 * purchase through BillingService, and device details for reports. Every method goes through the
 * stored activity, so calls that need a context or views only work once that activity has been
 * created. The premium flag is the "pro" preference: setPro writes it and restarts the app at
 * StartingActivity, and pro reads it back.
 */
package com.mirovex.directlinkgenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import billing.BillingService;

import org.json.JSONObject;

/**
 * Shared helpers of the activities. It is created in field initialisers, before onCreate, so the
 * constructor only keeps the activity and touches no context.
 */
public class Helper
{
	/**
	 * Product id handed to BillingService.purchase; buy always asks for this one product.
	 */
	static final String PRODUCT = "premium";

	/**
	 * The only state; preferences, system services, views and dialogs all come from this activity.
	 */
	final Activity activity;

	public Helper(Activity activity)
	{
		this.activity = activity;
	}

	boolean pro()
	{
		// An unset flag counts as not premium.
		return getPref("pro", false);
	}

	/**
	 * Records premium and relaunches the app, so every screen applies it.
	 */
	void setPro()
	{
		// Written before the restart, and apply updates the in-memory preferences at once, so the
		// new screens already read true. NEW_TASK with CLEAR_TASK removes every screen of the old
		// task, and finish ends this one.
		setPref("pro", true);
		Intent intent = new Intent(activity, StartingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	void buy(BuyAction action)
	{
		BillingService.purchase(PRODUCT, action);
	}

	void handleResult(int requestCode, int resultCode, Intent data)
	{
		BillingService.handleActivityResult(requestCode, resultCode, data);
	}

	boolean online()
	{
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * The link server's base URL, from the "location" setting.
	 */
	String getLocation()
	{
		// Reads the string resource R.string.location through the activity.
		return activity.getString(R.string.location);
	}

	String getFolder()
	{
		// The same folder the tests reach as Direct Link Generator under external storage; no
		// trailing separator is added.
		return new StringBuffer().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Direct Link Generator").toString();
	}

	boolean getPref(String key, boolean def)
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, def);
	}

	String getPref(String key, String def)
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, def);
	}

	int getPref(String key, int def)
	{
		return PreferenceManager.getDefaultSharedPreferences(activity).getInt(key, def);
	}

	void setPref(String key, boolean value)
	{
		// apply writes to disk in the background, but the value is visible to getPref at once.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, value).apply();
	}

	void setPref(String key, String value)
	{
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).apply();
	}

	void setPref(String key, int value)
	{
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(key, value).apply();
	}

	void toast(String msg)
	{
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * type 1 is success (green), 2 warning (orange), anything else error (red).
	 */
	void customToast(String msg, int type)
	{
		Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
		View view = toast.getView();
		if(view != null)
		{
			view.setBackgroundColor(type == 1 ? Color.rgb(46, 125, 50) : type == 2 ? Color.rgb(230, 81, 0) : Color.rgb(198, 40, 40));
			TextView text = (TextView) view.findViewById(android.R.id.message);
			if(text != null)
				text.setTextColor(Color.WHITE);
		}
		toast.show();
	}

	void message(String msg)
	{
		Snackbar.make(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT).show();
	}

	void alert(String msg)
	{
		new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("Ok", null).create().show();
	}

	void showKeyboard(View view)
	{
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	boolean isJSONObject(String text)
	{
		try
		{
			// Any exception from parsing gives false; the parsed object is thrown away.
			new JSONObject(text);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Device details for error reports, as FeedbackActivity sends them.
	 */
	String getDevInfo()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("sdk", Build.VERSION.SDK_INT);
			json.put("android", Build.VERSION.RELEASE);
			json.put("brand", Build.BRAND);
			json.put("model", Build.MODEL);
			// Width and height are joined as "width,height". Any failure while building the object
			// makes the method return null, so callers have to expect null.
			json.put("display", activity.getWindowManager().getDefaultDisplay().getWidth() + "," + activity.getWindowManager().getDefaultDisplay().getHeight());
			return json.toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * 0 Google Drive, 1 Dropbox, 2 Mediafire, -1 any other host.
	 */
	static int getLinkType(String link)
	{
		if(link.contains("drive.google.com"))
			return 0;
		if(link.contains("dropbox.com"))
			return 1;
		if(link.contains("mediafire.com"))
			return 2;
		return -1;
	}
}
