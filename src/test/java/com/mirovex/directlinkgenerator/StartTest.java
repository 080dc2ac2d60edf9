package com.mirovex.directlinkgenerator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start-up and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** The app's own start: permission, terms, MainActivity. */
	static MainActivity start()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StartingActivity starting = Robolectric.setupActivity(StartingActivity.class);
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		if(terms != null && terms.isShowing())
		{
			((CheckBox) terms.findViewById(R.id.agree_cb)).setChecked(true);
			terms.findViewById(R.id.terms_cont).performClick();
		}
		Intent next = shadowOf(starting).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Runs the main thread's tasks, delayed ones too. */
	static void idle()
	{
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
	}

	/** Lays a list out, so that its rows are bound, and returns row i. */
	static View row(RecyclerView list, int i)
	{
		idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
		return holder == null ? null : holder.itemView;
	}

	@Test
	public void firstStartShowsTermsThenOpensMain()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StartingActivity starting = Robolectric.setupActivity(StartingActivity.class);
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		View cont = terms.findViewById(R.id.terms_cont);
		assertTrue(((TextView) terms.findViewById(R.id.terms_tv)).getText().toString().contains("Terms of use"));
		assertEquals(View.GONE, cont.getVisibility());
		((CheckBox) terms.findViewById(R.id.agree_cb)).setChecked(true);
		assertEquals(View.VISIBLE, cont.getVisibility());
		cont.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(starting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new Helper(starting).getPref("terms_accepted", false));
		assertTrue(starting.isFinishing());
	}

	@Test
	public void backingOutOfTermsClosesAndAcceptedTermsAreSkipped()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StartingActivity first = Robolectric.setupActivity(StartingActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());
		new Helper(first).setPref("terms_accepted", true);
		StartingActivity later = Robolectric.setupActivity(StartingActivity.class);
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deniedPermissionAsksAgain()
	{
		StartingActivity starting = Robolectric.setupActivity(StartingActivity.class);
		Object first = shadowOf(starting).getLastRequestedPermission();
		assertNotNull(first);
		starting.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Allow permission to continue", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotSame(first, shadowOf(starting).getLastRequestedPermission());
	}

	@Test
	public void mainShowsTabsAndVersion()
	{
		MainActivity main = start();
		TabLayout tabs = main.findViewById(R.id.view_pager_tabs);
		assertEquals("Direct Links", tabs.getTabAt(0).getText());
		assertEquals("Custom Links", tabs.getTabAt(1).getText());
		NavigationView nav = main.findViewById(R.id.navigation_view);
		assertEquals("2.0", ((TextView) nav.getHeaderView(0).findViewById(R.id.version)).getText().toString());
		assertTrue(nav.getMenu().findItem(R.id.pro).isVisible());
	}

	@Test
	public void aboutOpensBrowserWithItsPage()
	{
		MainActivity main = start();
		NavigationView nav = main.findViewById(R.id.navigation_view);
		nav.getMenu().performIdentifierAction(R.id.about_app, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, intent.getIntExtra("type", -1));
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/about.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void drawerSelectsCustomTabAndOpensSettings()
	{
		MainActivity main = start();
		NavigationView nav = main.findViewById(R.id.navigation_view);
		nav.getMenu().performIdentifierAction(R.id.otl, 0);
		assertEquals(1, ((TabLayout) main.findViewById(R.id.view_pager_tabs)).getSelectedTabPosition());
		nav.getMenu().performIdentifierAction(R.id.settings, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingIsWhatHelperReads()
	{
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		ListPreference source = (ListPreference) settings.findPreference("pref_download_sourcs");
		assertEquals("browser", source.getValue());
		source.setValue("ask");
		assertEquals("ask", new Helper(settings).getPref("pref_download_sourcs", "browser"));
	}

	@Test
	public void premiumIsRefusedByTheStore()
	{
		MainActivity main = start();
		NavigationView nav = main.findViewById(R.id.navigation_view);
		nav.getMenu().performIdentifierAction(R.id.pro, 0);
		assertEquals("Purchase transaction faild, please try later", ShadowToast.getTextOfLatestToast());
		assertFalse(main.helper.pro());
		// Only a test makes the store answer owned: premium is recorded and the app relaunched.
		billing.BillingService.answerNext(billing.BillingService.OWNED);
		nav.getMenu().performIdentifierAction(R.id.pro, 0);
		assertEquals("You have already purchased this item", ShadowToast.getTextOfLatestToast());
		assertTrue(main.helper.pro());
		assertEquals(StartingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		MainActivity premium = Robolectric.setupActivity(MainActivity.class);
		NavigationView header = premium.findViewById(R.id.navigation_view);
		assertEquals("2.0 Premium", ((TextView) header.getHeaderView(0).findViewById(R.id.version)).getText().toString());
		assertFalse(header.getMenu().findItem(R.id.pro).isVisible());
	}
}
