/*
 * Robolectric tests of the Custom Links tab, driven through MainActivity, its account dialog,
 * NewCustomLinkActivity and the row option sheet, against a LinkServer on port 8787. A new
 * LinkServer is started before each test and stopped after it. Helpers seed that server's accounts
 * and links maps, store login details in the default preferences, and read row names and dialog
 * messages back. Server calls finish off the main thread, so tests poll with
 * DirectLinkTest.waitFor. They read the static fields of MainActivity and CustomLinkFragment,
 * which only hold the current screens after StartTest.start.
 */
package com.mirovex.directlinkgenerator;

import static com.mirovex.directlinkgenerator.DirectLinkTest.clip;
import static com.mirovex.directlinkgenerator.DirectLinkTest.waitFor;
import static com.mirovex.directlinkgenerator.StartTest.idle;
import static com.mirovex.directlinkgenerator.StartTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Base64;

import linkserver.LinkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account dialog and custom links, against the link server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomLinkTest
{
	/**
	 * Used for the seeded account, every seeded link and the stored login, so all of them belong
	 * together.
	 */
	static final String EMAIL = "a@b.example";
	LinkServer server;

	@Before
	public void startServer() throws Exception
	{
		// A new server per test, so accounts and links start empty; port 8787 matches the otl URLs
		// built in link.
		server = new LinkServer(8787, 0);
	}

	@After
	public void stopServer()
	{
		// Stopping frees port 8787 for the next test's server.
		server.stop();
	}

	/**
	 * Seeds the account with password "pw" and two links. The tests pass 100 and 200, so "Newer"
	 * (id 2) has the later time even though the server holds it second.
	 */
	static void account(LinkServer server, long first, long second)
	{
		server.accounts.put(EMAIL, "pw");
		server.links.add(link(1, "Older", first));
		server.links.add(link(2, "Newer", second));
	}

	static LinkServer.Link link(int id, String name, long time)
	{
		LinkServer.Link l = new LinkServer.Link();
		l.id = id;
		l.email = EMAIL;
		l.name = name;
		l.link = "https://example.com/" + id;
		l.otl = "http://localhost:8787/o/" + id;
		l.time = time;
		l.total = 4;
		return l;
	}

	static void login()
	{
		// commit writes synchronously, so the details are stored before the activity that reads
		// them starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("email", EMAIL).putString("password", "pw").commit();
	}

	static void customTab()
	{
		// Tab 1 is Custom Links; idle runs the work its selection posts to the main looper.
		MainActivity.tab_layout.getTabAt(1).select();
		idle();
	}

	static String message()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Falls back to "" when the latest dialog is closed or has no message, so polling
		// conditions can call equals or startsWith on the result.
		return dialog.isShowing() && shadowOf(dialog).getMessage() != null ? shadowOf(dialog).getMessage().toString() : "";
	}

	static void type(android.app.Dialog view, int id, String text)
	{
		((EditText) view.findViewById(id)).setText(text);
	}

	static String name(int i)
	{
		// Returns null for a missing row or a row without a name, so conditions compare against a
		// constant with "Newer".equals(name(0)) and cannot throw.
		View row = row(CustomLinkFragment.recycler_view, i);
		// While loading, the rows are shimmer placeholders without a name.
		TextView name = row == null ? null : (TextView) row.findViewById(R.id.name_otl);
		return name == null ? null : name.getText().toString();
	}

	@Test
	public void newAccountIsCreatedAndListed() throws Exception
	{
		StartTest.start();
		customTab();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.setup_user_new_account).performClick();
		type(dialog, R.id.signup_email, "new@b.example");
		type(dialog, R.id.signup_pass1, "pw");
		type(dialog, R.id.signup_pass2, "other");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		// Mismatched passwords stop the request before it reaches the server, so no account is
		// created.
		assertEquals("Your entered different passwords!", ShadowToast.getTextOfLatestToast());
		assertTrue(server.accounts.isEmpty());
		type(dialog, R.id.signup_pass2, "pw");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		// The visible label shows that the new, empty account's list has loaded.
		waitFor(() -> CustomLinkFragment.label != null && CustomLinkFragment.label.getVisibility() == View.VISIBLE);
		assertEquals("pw", server.accounts.get("new@b.example"));
		assertEquals("new@b.example", new Helper(MainActivity.activity).getPref("email", (String) null));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void accountDialogAnswersEveryScreen() throws Exception
	{
		// An existing account is needed, because the dialog is sent through every screen: a signup
		// for a taken email, a reset for an unknown email, a wrong password, and then the right
		// one.
		account(server, 100, 200);
		StartTest.start();
		customTab();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.setup_user_new_account).performClick();
		type(dialog, R.id.signup_email, EMAIL);
		type(dialog, R.id.signup_pass1, "pw");
		type(dialog, R.id.signup_pass2, "pw");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		waitFor(() -> message().equals("You already have an account, please choose login"));

		dialog.findViewById(R.id.setup_user_pass_request).performClick();
		type(dialog, R.id.pass_email, "nobody@b.example");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		waitFor(() -> message().startsWith("There is no account available with this email"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		dialog.findViewById(R.id.setup_user_login_nav).performClick();
		type(dialog, R.id.login_email, EMAIL);
		type(dialog, R.id.login_pass, "wrong");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		waitFor(() -> message().startsWith("No account found with these details"));
		type(dialog, R.id.login_pass, "pw");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		// "Newer" comes first because its time, 200, is later than 100.
		waitFor(() -> "Newer".equals(name(0)));
		assertEquals("Older", name(1));
	}

	@Test
	public void cancellingTheDialogReturnsToDirectLinks()
	{
		StartTest.start();
		customTab();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		// Cancelling the account dialog switches back to tab 0, Direct Links.
		assertEquals(0, MainActivity.tab_layout.getSelectedTabPosition());
	}

	@Test
	public void oldUserSignsUpWithOldLinks() throws Exception
	{
		// Old-format data: an OTL folder holding Base64 JSON with a user id and one link file.
		// With it, the dialog opens on signup, and its login screen and login switch are hidden.
		File otl = new File(Environment.getExternalStorageDirectory(), "Direct Link Generator/OTL");
		new File(otl, "Links").mkdirs();
		DirectLinkTest.write(new File(otl, "data.txt"), Base64.getEncoder().encodeToString("{\"user\":\"7\"}".getBytes()));
		DirectLinkTest.write(new File(otl, "Links/1.txt"), Base64.getEncoder().encodeToString("{\"id\":\"3\",\"link2\":\"http://old.example/3\"}".getBytes()));
		StartTest.start();
		customTab();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.setup_user_login).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.setup_user_signup).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.setup_user_login_nav).getVisibility());
		type(dialog, R.id.signup_email, EMAIL);
		type(dialog, R.id.signup_pass1, "pw");
		type(dialog, R.id.signup_pass2, "pw");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		// After signup the old link is uploaded and listed as "Link 3", from its id, and the OTL
		// folder is removed. Its link2 becomes the server link's otl.
		waitFor(() -> "Link 3".equals(name(0)));
		assertFalse(otl.exists());
		assertEquals("http://old.example/3", server.links.get(0).otl);
	}

	@Test
	public void oldUserWithUnreadableOrNoOldLinksSignsUp() throws Exception
	{
		File otl = new File(Environment.getExternalStorageDirectory(), "Direct Link Generator/OTL");
		DirectLinkTest.write(new File(otl, "data.txt"), Base64.getEncoder().encodeToString("{\"user\":\"7\"}".getBytes()));
		// write creates the Links folder. This link file has no link2, so signup stops with a
		// toast naming link2, no progress dialog is shown, and no account is made.
		DirectLinkTest.write(new File(otl, "Links/1.txt"), Base64.getEncoder().encodeToString("{\"id\":\"3\"}".getBytes()));
		StartTest.start();
		customTab();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog, R.id.signup_email, EMAIL);
		type(dialog, R.id.signup_pass1, "pw");
		type(dialog, R.id.signup_pass2, "pw");
		dialog.findViewById(R.id.setup_user_cont).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("link2"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
		assertTrue(server.accounts.isEmpty());

		// The file goes first because File.delete only removes an empty directory. With no old
		// links left, the same signup succeeds.
		new File(otl, "Links/1.txt").delete();
		new File(otl, "Links").delete();
		dialog.findViewById(R.id.setup_user_cont).performClick();
		waitFor(() -> CustomLinkFragment.label != null && CustomLinkFragment.label.getVisibility() == View.VISIBLE);
		assertFalse(otl.exists());
		assertEquals("pw", server.accounts.get(EMAIL));
	}

	/** Logged in, with the Custom Links tab listing the account's two links. */
	static MainActivity listed() throws Exception
	{
		// Logs in before start, so the tab loads the account's links without the dialog. "Older"
		// in row 1 only appears once both links are listed.
		login();
		MainActivity main = StartTest.start();
		customTab();
		waitFor(() -> "Older".equals(name(1)));
		return main;
	}

	@Test
	public void listIsNewestFirstAndRetriesAfterNetworkError() throws Exception
	{
		// The server lists the newer link last.
		account(server, 100, 200);
		listed();
		assertEquals("Newer", name(0));

		// Leaving and reopening the tab reloads the list. With the server stopped, the fragment
		// shows its no_network_sb snackbar.
		server.stop();
		MainActivity.tab_layout.getTabAt(0).select();
		customTab();
		CustomLinkFragment fragment = null;
		// no_network_sb is an instance field, so the fragment object has to be taken from the
		// fragment manager.
		for(Object f : ((android.support.v4.app.FragmentActivity) MainActivity.activity).getSupportFragmentManager().getFragments())
			if(f instanceof CustomLinkFragment)
				fragment = (CustomLinkFragment) f;
		final CustomLinkFragment custom = fragment;
		waitFor(() -> custom.no_network_sb != null);
		View bar = custom.no_network_sb.getView();
		assertEquals("No internet connection", ((TextView) bar.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

		// A fresh server on the same port, now holding only "Newer", so a retry that succeeds
		// shows one row.
		server = new LinkServer(8787, 0);
		account(server, 100, 200);
		server.links.remove(0);
		bar.findViewById(android.support.design.R.id.snackbar_action).performClick();
		// Placeholders while loading: as many as the last list had.
		assertEquals(2, CustomLinkFragment.recycler_view.getAdapter().getItemCount());
		// The reload replaces the two placeholders with the single listed link.
		waitFor(() -> CustomLinkFragment.recycler_view.getAdapter().getItemCount() == 1 && "Newer".equals(name(0)));
	}

	static NewCustomLinkActivity newLink() throws Exception
	{
		// Opens the new-link screen as the app does, by tapping add_otl and building
		// NewCustomLinkActivity from the intent MainActivity started.
		MainActivity main = listed();
		CustomLinkFragment.view.findViewById(R.id.add_otl).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		NewCustomLinkActivity activity = Robolectric.buildActivity(NewCustomLinkActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void createdLinkIsListedWithItsUses() throws Exception
	{
		account(server, 100, 200);
		NewCustomLinkActivity activity = newLink();
		activity.name.setText("Mine");
		activity.link.setText("https://example.com/file");
		// Two taps raise the use count from 1 to 3, which the server stores as total.
		activity.n_time_plus.performClick();
		activity.n_time_plus.performClick();
		activity.save(null);
		waitFor(activity::isFinishing);
		LinkServer.Link created = server.links.get(2);
		assertEquals(3, created.total);
		assertEquals("0", created.bo);
		assertTrue(created.extra.contains("AppVersion"));
		// The list refreshes to the two seeded links plus the new one.
		assertEquals(3, CustomLinkFragment.recycler_view.getAdapter().getItemCount());
	}

	@Test
	public void createRules() throws Exception
	{
		account(server, 100, 200);
		NewCustomLinkActivity activity = newLink();
		// Starting from 1, five taps would give 6, but the count stops at 5. The fifth tap instead
		// asks for premium, and the purchase fails in the test.
		for(int i = 0; i < 5; i++)
			activity.n_time_plus.performClick();
		assertEquals("5", activity.n_time_view.getText().toString());
		assertEquals("Purchase transaction faild, please try later", ShadowToast.getTextOfLatestToast());

		activity.n_time_view.performClick();
		AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(set).getView()).setText("5000");
		// Typing 5000 shows 1000. A number beyond the int range also leaves 1000 shown.
		set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1000", activity.n_time_view.getText().toString());
		activity.n_time_view.performClick();
		set = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(set).getView()).setText("99999999999");
		set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1000", activity.n_time_view.getText().toString());

		activity.link.setText("example.com/file");
		// A link without a scheme is refused before any request, so the server still has its two
		// links.
		activity.save(null);
		assertEquals("Please check your link\n*must include scheme like http://", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.links.size());

		activity.link.setText("https://example.com/file");
		android.net.ConnectivityManager network = (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = network.getActiveNetworkInfo();
		// online reads a null active network as offline. The network is restored afterwards so the
		// next save reaches the server.
		shadowOf(network).setActiveNetworkInfo(null);
		activity.save(null);
		assertEquals("No internet connection, connect to wifi or mobile internet", ShadowToast.getTextOfLatestToast());
		shadowOf(network).setActiveNetworkInfo(online);

		// Changing the server password makes the stored login fail, which brings up the error
		// dialog. Its button starts a mailto intent carrying a report.
		server.accounts.put(EMAIL, "changed");
		activity.save(null);
		waitFor(() -> message().startsWith("Your device getting errors from server"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String mail = shadowOf(activity).getNextStartedActivity().getDataString();
		assertTrue(mail.startsWith("mailto:"));
		// Takes the text after "&body=" (six characters), URL-decodes it, keeps the first line and
		// Base64-decodes it. The report has to name the link key and must not contain the password
		// field or the email.
		String report = new String(Base64.getDecoder().decode(android.net.Uri.decode(mail.substring(mail.indexOf("&body=") + 6)).split("\n")[0]));
		assertTrue(report.contains("{\"key\":\"link\""));
		assertFalse(report.contains("\"password\"") || report.contains(EMAIL));
	}

	@Test
	public void premiumOptionsAndCountrySheet() throws Exception
	{
		NewCustomLinkActivity free = Robolectric.setupActivity(NewCustomLinkActivity.class);
		idle();
		free.preview.setChecked(true);
		// A free user cannot turn on preview; the check is undone and a purchase is attempted,
		// which fails.
		assertFalse(free.preview.isChecked());
		assertEquals("Purchase transaction faild, please try later", ShadowToast.getTextOfLatestToast());

		// Set before the second activity is created, so that activity starts as premium.
		new Helper(free).setPref("pro", true);
		NewCustomLinkActivity pro = Robolectric.setupActivity(NewCustomLinkActivity.class);
		idle();
		pro.preview.setChecked(true);
		assertEquals(View.VISIBLE, pro.preview_text_lay.getVisibility());
		pro.country_limit.performClick();
		idle();
		assertEquals(android.support.design.widget.BottomSheetBehavior.STATE_EXPANDED, pro.country_limit_sheet.getState());
		((android.support.v7.widget.SearchView) pro.findViewById(R.id.country_search)).setQuery("Ind", false);
		// The query "Ind" keeps India's checkbox visible and hides the first country.
		assertEquals(View.VISIBLE, pro.country_checkbox[java.util.Arrays.asList(pro.getResources().getStringArray(R.array.countries)).indexOf("India")].getVisibility());
		assertEquals(View.GONE, pro.country_checkbox[0].getVisibility());
		((android.widget.CheckBox) pro.findViewById(R.id.country_check_all)).setChecked(false);
		idle();
		pro.country_checkbox[2].setChecked(true);
		// After unchecking all and checking index 2, the selection is serialised as t 0 with the
		// single index 2.
		assertEquals("{\"t\":0,\"d\":[2]}", pro.getSelectedCountries());
	}

	static void option(int i, int id)
	{
		// Custom rows open their sheet with more_otl instead of the direct-link more button.
		row(CustomLinkFragment.recycler_view, i).findViewById(R.id.more_otl).performClick();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	@Test
	public void rowCopyDeleteRenameAndServerErrors() throws Exception
	{
		account(server, 100, 200);
		listed();
		row(CustomLinkFragment.recycler_view, 0).findViewById(R.id.copy_otl).performClick();
		// Row 0 is link 2, the newer one, so its otl is copied.
		assertEquals("http://localhost:8787/o/2", clip());

		option(1, R.id.rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Renamed");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Renamed".equals(name(1)));
		// Row 1 is "Older", which is server entry 0, because the list is newest first.
		assertEquals("Renamed", server.links.get(0).name);

		option(0, R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> CustomLinkFragment.recycler_view.getAdapter().getItemCount() == 1);
		assertEquals(1, server.links.size());
		assertEquals("Renamed", name(0));

		// With the server's links cleared, deleting the remaining row fails. The error dialog's
		// button then opens a mail report.
		server.links.clear();
		option(0, R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Error from server".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(MainActivity.activity).getNextStartedActivity().getDataString().startsWith("mailto:"));
	}
}
