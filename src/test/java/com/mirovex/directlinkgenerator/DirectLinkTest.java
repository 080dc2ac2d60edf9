/*
 * Robolectric tests of the Direct Links tab, whose links are JSON files with name, link1 (the
 * shared link), link2 (the direct link) and time, stored under external storage in Direct Link
 * Generator/Links/<name>.json. Each test writes any files it needs before StartTest.start and then
 * works through NewDirectLinkActivity and the row option sheet. It checks the results in those
 * files and in the clipboard, toasts, started intents and DownloadManager requests. The static
 * helpers write, clip and waitFor are also used by CustomLinkTest.
 */
package com.mirovex.directlinkgenerator;

import static com.mirovex.directlinkgenerator.StartTest.idle;
import static com.mirovex.directlinkgenerator.StartTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.Date;

import linkserver.LinkServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Direct links saved as JSON files in Direct Link Generator/Links. */
@RunWith(RobolectricTestRunner.class)
public class DirectLinkTest
{
	/**
	 * Saving this Drive link gives uc?export=download&id=ID, and saving the Dropbox link changes
	 * dl=0 to dl=1.
	 */
	static final String DRIVE = "https://drive.google.com/file/d/ID/view";
	static final String DROPBOX = "https://www.dropbox.com/s/abc/x.pdf?dl=0";

	static File folder()
	{
		// The same path Helper.getFolder builds.
		return new File(Environment.getExternalStorageDirectory(), "Direct Link Generator");
	}

	static File links(String name)
	{
		// The file name is the link's name, so renaming a link moves its file and two links cannot
		// share a name.
		return new File(folder(), "Links/" + name + ".json");
	}

	static void write(File file, String text) throws Exception
	{
		// Creates missing parent folders, which lets tests place files in folders the app has not
		// made.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	static void saved(String name, String link1, String link2, long time) throws Exception
	{
		// link1 is what the original_link option copies and link2 is what the copy button copies.
		// time is in milliseconds.
		write(links(name), new JSONObject().put("name", name).put("link1", link1).put("link2", link2).put("time", time).toString());
	}

	static String read(File file) throws Exception
	{
		return new String(java.nio.file.Files.readAllBytes(file.toPath()));
	}

	static String clip()
	{
		// The application's clipboard, which every activity in the test shares.
		return ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	/** The new-link screen, opened by the list's button as the app does. */
	static NewDirectLinkActivity newLink(MainActivity main)
	{
		// The add button is found from the list's root view. The activity is built from the intent
		// MainActivity started, so its extras match the app's own launch.
		DirectLinkFragment.recycler_view.getRootView().findViewById(R.id.add).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(NewDirectLinkActivity.class, intent).setup().get();
	}

	static String save(NewDirectLinkActivity activity, String name, String link)
	{
		activity.name.setText(name);
		activity.link.setText(link);
		activity.save(null);
		idle();
		// idle lets any posted work show its toast before the latest one is read.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens row i's sheet and taps the option with that id. */
	static void option(int i, int id)
	{
		// Rows open a sheet dialog; the option is looked up in the newest dialog.
		row(DirectLinkFragment.recycler_view, i).findViewById(R.id.more).performClick();
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	static String name(int i)
	{
		View row = row(DirectLinkFragment.recycler_view, i);
		// null when there is no such row, for example past the end of the list.
		return row == null ? null : ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void listShowsSavedLinksAndItsButtonOpensNewLink() throws Exception
	{
		saved("Doc", DRIVE, "d2", 1);
		saved("Box", DROPBOX, "b2", 2);
		MainActivity main = StartTest.start();
		java.util.List<String> names = java.util.Arrays.asList(name(0), name(1));
		// Only membership is checked, not row order.
		assertTrue(names.contains("Doc") && names.contains("Box"));
		View doc = row(DirectLinkFragment.recycler_view, names.indexOf("Doc"));
		assertEquals(R.drawable.ic_google_drive, shadowOf(((ImageView) doc.findViewById(R.id.type)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, DirectLinkFragment.label.getVisibility());
		NewDirectLinkActivity activity = newLink(main);
		// With two saved links, the suggested name is "Link 3", the count plus one.
		assertEquals("Link 3", activity.name.getText().toString());
	}

	@Test
	public void emptyFolderShowsTheLabel() throws Exception
	{
		MainActivity main = StartTest.start();
		assertEquals(View.VISIBLE, DirectLinkFragment.label.getVisibility());
		assertEquals(View.GONE, DirectLinkFragment.recycler_view.getVisibility());
		// A Links folder that can't be listed shows the label, and the new-link screen suggests no name.
		File links = new File(folder(), "Links");
		links.delete();
		write(links, "");
		DirectLinkFragment.setList();
		assertEquals(View.VISIBLE, DirectLinkFragment.label.getVisibility());
		assertEquals("", newLink(main).name.getText().toString());
	}

	@Test
	public void oldTxtLinksBecomeRowsOnce() throws Exception
	{
		// An old .txt holding two links separated by a comma is turned into old.json, with the
		// second part as link2, and the .txt is deleted. A file without a comma is left in place
		// and adds no row.
		write(new File(folder(), "old.txt"), "https://www.dropbox.com/s/k/a.zip?dl=0,https://www.dropbox.com/s/k/a.zip?dl=1");
		write(new File(folder(), "broken.txt"), "no comma");
		StartTest.start();
		assertEquals("old", name(0));
		JSONObject json = new JSONObject(read(links("old")));
		assertEquals("https://www.dropbox.com/s/k/a.zip?dl=1", json.getString("link2"));
		assertFalse(new File(folder(), "old.txt").exists());
		assertTrue(new File(folder(), "broken.txt").exists());
		assertNull(name(1));
	}

	@Test
	public void driveLinkIsSavedAsDirectLinkAndListed() throws Exception
	{
		MainActivity main = StartTest.start();
		NewDirectLinkActivity activity = newLink(main);
		// The toast confirms the save, the activity finishes, and the list is refreshed to show
		// the new row.
		assertEquals("Saved", save(activity, "Doc", DRIVE));
		assertEquals("https://drive.google.com/uc?export=download&id=ID", new JSONObject(read(links("Doc"))).getString("link2"));
		assertTrue(activity.isFinishing());
		assertEquals("Doc", name(0));
	}

	@Test
	public void dropboxLinkEndsInOneAndSaveCopyCopiesIt() throws Exception
	{
		MainActivity main = StartTest.start();
		// With save_copy on, the direct link also goes to the clipboard, and the toast says so.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("save_copy", true).commit();
		assertEquals("Saved & Copied", save(newLink(main), "Box", DROPBOX));
		assertEquals("https://www.dropbox.com/s/abc/x.pdf?dl=1", new JSONObject(read(links("Box"))).getString("link2"));
		assertEquals("https://www.dropbox.com/s/abc/x.pdf?dl=1", clip());
	}

	@Test
	public void refusedLinksWriteNothing() throws Exception
	{
		MainActivity main = StartTest.start();
		NewDirectLinkActivity activity = newLink(main);
		assertEquals("Please paste file sharing link", save(activity, "A", ""));
		// A Mediafire link needs premium, so a free user gets the failed purchase toast and
		// nothing is written.
		assertEquals("Purchase transaction faild, please try later", save(activity, "A", "https://www.mediafire.com/file/k/a.pdf/file"));
		assertFalse(links("A").exists());
		saved("Taken", DRIVE, "old", 1);
		// A taken name leaves the existing file's link2 unchanged.
		assertEquals("Another link is already exists with same name", save(activity, "Taken", DROPBOX));
		assertEquals("old", new JSONObject(read(links("Taken"))).getString("link2"));
		links("Taken").delete();
		// Removing the emptied Links folder makes the write fail; the activity stays open for
		// another try.
		links("Taken").getParentFile().delete();
		assertEquals("Cannot save the link", save(activity, "B", DROPBOX));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void invalidLinkShowsPopupWhoseItemOpensHelp()
	{
		NewDirectLinkActivity activity = newLink(StartTest.start());
		// A link of no known host is refused, and its popup's help item opens BrowserActivity with
		// type 1, the direct-link help page.
		assertEquals("The link is invalid!", save(activity, "A", "https://example.com/file"));
		assertFalse(links("A").exists());
		android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		popup.getMenu().performIdentifierAction(R.id.wrong_direct_link_popup_help, 0);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(1, help.getIntExtra("type", -1));
	}

	@Test
	public void pasteFillsLinkAndShowsHostIcon()
	{
		NewDirectLinkActivity activity = Robolectric.setupActivity(NewDirectLinkActivity.class);
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(DROPBOX);
		activity.paste(null);
		assertEquals(DROPBOX, activity.link.getText().toString());
		ImageView icon = activity.findViewById(R.id.type_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Pasting shows the icon of the link's host, and clear hides it again.
		assertEquals(R.drawable.ic_dropbox, shadowOf(icon.getDrawable()).getCreatedFromResId());
		activity.clear(null);
		assertEquals("", activity.link.getText().toString());
		assertEquals(View.GONE, icon.getVisibility());
	}

	@Test
	public void sharedTextFillsBothNewLinkScreens() throws Exception
	{
		// A new process after an earlier start made the folders: neither list was made.
		links("Shared").getParentFile().mkdirs();
		// The lists' static fields are cleared so both new-link screens run as if no MainActivity
		// had filled them.
		DirectLinkFragment.recycler_view = null;
		DirectLinkFragment.label = null;
		CustomLinkFragment.recycler_view = null;
		CustomLinkFragment.helper = null;
		// A plain-text ACTION_SEND share fills the link field of both screens.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, DRIVE);
		NewDirectLinkActivity direct = Robolectric.buildActivity(NewDirectLinkActivity.class, send).setup().get();
		assertEquals(DRIVE, direct.link.getText().toString());
		direct.name.setText("Shared");
		direct.save(null);
		assertTrue(links("Shared").exists());
		assertTrue(direct.isFinishing());

		CustomLinkTest.login();
		LinkServer server = new LinkServer(8787, 0);
		try
		{
			CustomLinkTest.account(server, 100, 200);
			// A copy of the share intent, so the second activity does not reuse the first one's
			// intent object.
			NewCustomLinkActivity custom = Robolectric.buildActivity(NewCustomLinkActivity.class, new Intent(send)).setup().get();
			assertEquals(DRIVE, custom.link.getText().toString());
			custom.name.setText("Shared");
			custom.save(null);
			waitFor(custom::isFinishing);
			// The custom link is third on the server, after the two seeded ones.
			assertEquals(DRIVE, server.links.get(2).link);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void missingAppOffersItsStorePage()
	{
		NewDirectLinkActivity activity = Robolectric.setupActivity(NewDirectLinkActivity.class);
		// The Dropbox app is not installed under Robolectric, so the menu item brings up the
		// install prompt.
		shadowOf(activity).clickMenuItem(R.id.open_dropbox_app);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not Installed", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://play.google.com/store/apps/details?id=com.dropbox.android", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rowCopySheetDeleteRenameShareAndDetails() throws Exception
	{
		// The deprecated Date constructor counts years from 1900 and months from 0: 124, 2, 9 is 9
		// March 2024. It is noon in the default time zone, the same zone used to format the date.
		saved("Box", DROPBOX, "b2", new Date(124, 2, 9, 12, 0).getTime());
		MainActivity main = StartTest.start();
		row(DirectLinkFragment.recycler_view, 0).findViewById(R.id.copy).performClick();
		assertEquals("b2", clip());
		option(0, R.id.original_link);
		assertEquals(DROPBOX, clip());

		option(0, R.id.share);
		// The share is wrapped in a chooser, and EXTRA_INTENT holds the inner send intent.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("b2", share.getStringExtra(Intent.EXTRA_TEXT));

		option(0, R.id.details);
		View details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(DROPBOX, ((TextView) details.findViewById(R.id.dt_ol)).getText().toString());
		assertEquals("b2", ((TextView) details.findViewById(R.id.dt_dl)).getText().toString());
		assertEquals("9 Mar 2024", ((TextView) details.findViewById(R.id.dt_date)).getText().toString());

		option(0, R.id.rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Renamed");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(links("Box").exists());
		assertEquals("Renamed", new JSONObject(read(links("Renamed"))).getString("name"));
		assertEquals("Renamed", name(0));

		option(0, R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(links("Renamed").exists());
		// Deleting the only link brings back the empty-list label.
		assertEquals(View.VISIBLE, DirectLinkFragment.label.getVisibility());
	}

	static DownloadManager.Request download(MainActivity main, String source) throws Exception
	{
		// Stores the download source under the key as the app spells it, then taps download on row
		// 0. Returns the last queued request, or null when none was queued.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_download_sourcs", source).commit();
		option(0, R.id.download);
		DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		int count = shadowOf(manager).getRequestCount();
		return count == 0 ? null : shadowOf(manager).getRequest(count - 1);
	}

	@Test
	public void downloadByBrowserManagerOrChoice() throws Exception
	{
		saved("Box", DROPBOX, "https://www.dropbox.com/s/abc/x.pdf?dl=1", 1);
		MainActivity main = StartTest.start();
		// The browser source queues nothing and opens link2 in a view intent.
		assertNull(download(main, "browser"));
		assertEquals("https://www.dropbox.com/s/abc/x.pdf?dl=1", shadowOf(main).getNextStartedActivity().getDataString());

		DownloadManager.Request request = download(main, "download_manager");
		assertEquals("x.pdf", shadowOf(request).getTitle().toString());
		// The request is titled from the link's last path segment and saved into the public
		// Downloads folder.
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/x.pdf"));

		download(main, "ask");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Browser", choice.getListView().getAdapter().getItem(0));
		assertEquals("Download manager", choice.getListView().getAdapter().getItem(1));
		assertEquals(2, choice.getListView().getAdapter().getCount());
		// Item 1 of the ask list is the download manager, so a request is queued just as before.
		shadowOf(choice).clickOnItem(1);
		DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals("x.pdf", shadowOf(shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1)).getTitle().toString());

		shadowOf((android.net.ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		download(main, "download_manager");
		assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
		// Offline, nothing is queued; the two requests are the earlier direct download and the one
		// chosen from the list.
		assertEquals(2, shadowOf(manager).getRequestCount());
	}

	@Test
	public void driveDownloadIsNamedByContentDisposition() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back for the links.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getQuery();
			// Some servers leave the name unquoted.
			exchange.getResponseHeaders().add("Content-Disposition", name.startsWith("b") ? "attachment; filename=" + name : "attachment; filename=\"" + name + "\"");
			// -1 means no response body; only the header is used.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://localhost:" + server.getAddress().getPort() + "/?";
			saved("Doc", DRIVE, base + "a.pdf", 2);
			// A header name containing parent-directory steps is refused with a toast, and no
			// request is queued.
			saved("Evil", DRIVE, base + "../../x.pdf", 1);
			MainActivity main = StartTest.start();
			// Rows are found by name so the test does not depend on their order.
			int doc = "Doc".equals(name(0)) ? 0 : 1;
			DownloadManager manager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
			PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_download_sourcs", "download_manager").commit();
			option(doc, R.id.download);
			// The name comes from an HTTP round trip before the request is queued, so the test
			// polls.
			waitFor(() -> shadowOf(manager).getRequestCount() == 1);
			assertEquals("a.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle().toString());
			option(1 - doc, R.id.download);
			waitFor(() -> "Cannot download by this method".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(1, shadowOf(manager).getRequestCount());
			saved("Doc", DRIVE, base + "b.pdf", 2);
			// Reloads the list so the Doc row reads the rewritten file with the unquoted name.
			DirectLinkFragment.setList();
			option("Doc".equals(name(0)) ? 0 : 1, R.id.download);
			waitFor(() -> shadowOf(manager).getRequestCount() == 2);
			assertEquals("b.pdf", shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString());
		}
		finally
		{
			// Stops at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Runs the main thread until the condition holds, for five seconds at most. */
	static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
	{
		// The condition is checked before each pause, so one that already holds returns without
		// idling. Each 20 ms sleep is followed by idle, which runs work that other threads have
		// posted to the main looper. After 5000 ms the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 5000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}
}
