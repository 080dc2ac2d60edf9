/*
 * Turns a shared file link from Google Drive, Dropbox or MediaFire into a direct-download link and
 * saves both as a JSON record under the app's external Links folder. onCreate fills the link field
 * from a text share and suggests a name, and paste and clear edit the link and its host icon. save
 * picks the host by substring and derives the direct link. It then refuses a taken name, writes
 * the file, optionally copies the result, refreshes DirectLinkFragment and closes. Invalid links
 * lead to wrongLink's help popup, MediaFire saving goes through helper.buy with PurchaseAction
 * when helper.pro() is false, and the toolbar menu opens each host's app, site or help page.
 */
package com.mirovex.directlinkgenerator;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

public class NewDirectLinkActivity extends AppCompatActivity {

    /**
     * Bound in onCreate; save, nameExists and wrongLink read them, so those must not run before
     * onCreate has assigned them.
     */
    EditText name, link;
    ProgressDialog loading_dialog;
    /**
     * Root folder on external storage; each record is written to its Links subfolder as
     * <name>.json, and getSuggestName counts the files in that subfolder.
     */
    final File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Direct Link Generator");
    final Helper helper = new Helper(this);
    /**
     * Outer-instance reference that PurchaseAction uses as the context for its success dialog.
     */
    final Activity activity = NewDirectLinkActivity.this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_direct_link);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_new_link));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only an ACTION_SEND share with a text MIME type prefills the link; a launch with no
        // action skips this block.
        Intent i = getIntent();
        if (i.getAction() != null)
            if (i.getAction().equals(Intent.ACTION_SEND) && i.getType().startsWith("text/")) {
                String share_link = i.getStringExtra(Intent.EXTRA_TEXT);
                // Looked up locally because the link field is only assigned a few lines below.
                EditText link = (EditText) findViewById(R.id.link);
                link.setText(share_link);
            }

        name = (EditText) findViewById(R.id.name);
        link = (EditText) findViewById(R.id.link);
        // The name field starts with the count-based suggestion, which the user can overwrite
        // before saving.
        name.setText(getSuggestName());
    } //onCreate

    /**
     * Suggests the next number after the current file count. With 3 files in Links this gives
     * "Link 4". If the folder is missing or can't be listed it gives an empty name. After deletions the suggestion
     * can match an existing file, which the save step then rejects.
     */
    String getSuggestName() {
        String path = folder.getAbsolutePath() + "/Links";
        File f = new File(path);
        File[] files = f.listFiles();
        if (files != null) {
            int count = files.length;
            return "Link " + (count + 1);
        } else {
            return "";
        }
    }

    public void clear(View v) {
        // Empties the link field and hides the host icon that paste may have shown.
        EditText li = (EditText) findViewById(R.id.link);
        li.setText("");
        findViewById(R.id.type_icon).setVisibility(View.GONE);
    }

    public void paste(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence code = clipboard.getText();
        // An empty clipboard gives null, which becomes an empty string so the host checks below
        // still run.
        String c = code == null ? "" : code.toString();
        EditText li = (EditText) findViewById(R.id.link);
        li.setText(c);
        ImageView t = (ImageView) findViewById(R.id.type_icon);
        // The icon uses the same host substrings as save; when none matches, the icon keeps
        // whatever image and visibility it already had.
        if (c.contains("drive.google.com")) {
            t.setImageResource(R.drawable.ic_google_drive);
            t.setVisibility(View.VISIBLE);
        } else if (c.contains("dropbox.com")) {
            t.setImageResource(R.drawable.ic_dropbox);
            t.setVisibility(View.VISIBLE);
        } else if (c.contains("mediafire.com")) {
            t.setImageResource(R.drawable.ic_mediafire);
            t.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on the first host substring found, checked in the order Drive, Dropbox,
     * MediaFire, so a link containing several is treated as the earliest. Each branch builds the
     * same JSON record and follows the same write, copy, refresh and finish steps.
     */
    public void save(View v) {

        String nc = name.getText().toString();
        String link = this.link.getText().toString();

        // An empty link stops here with a prompt and the keyboard on the link field; nothing is
        // written.
        if (link.equals("")) {
            helper.customToast("Please paste file sharing link", 3);
            this.link.requestFocus();
            helper.showKeyboard(this.link);
        } else {

            if (link.contains("drive.google.com")) {

                String[] split = link.split("/");
                if (split.length == 7) {

                    String link2 = "https://drive.google.com/uc?export=download&id=" + split[5];

                    try {
                        // Record fields are the chosen name, the original link, the derived direct
                        // link, and the creation time in epoch milliseconds.
                        JSONObject j = new JSONObject();
                        j.put("name", nc);
                        j.put("link1", link);
                        j.put("link2", link2);
                        j.put("time", new Date().getTime());
                        // The user's name becomes the file name, so an existing file with that
                        // name is rejected rather than overwritten.
                        String full_path = folder.getAbsolutePath() + "/Links/" + nc + ".json";
                        if (FileManager.exist(full_path)) {
                            nameExists();
                            return;
                        } else {
                            if (!FileManager.createFile(full_path, j.toString())) {
                                helper.customToast("Cannot save the link", 3);
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // With the save_copy preference on, the direct link is also put on the
                    // clipboard; the preference defaults to off.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean copy = sp.getBoolean("save_copy", false);
                    if (copy) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(link2);
                        Toast.makeText(NewDirectLinkActivity.this, "Saved & Copied", Toast.LENGTH_SHORT).show();
                    } else {
                        helper.customToast("Saved", 1);
                    }

                    // The list screen is refreshed through a static call before this activity
                    // closes.
                    DirectLinkFragment.setList();
                    finish();

                } else {
                    wrongLink();
                }

            } else if (link.contains("dropbox.com")) {

                // The direct link swaps only the final character for 1, so a link ending in ?dl=0
                // becomes one ending in ?dl=1; the rest of the link is kept as pasted.
                String link2 = link.substring(0, link.length() - 1) + "1";

                try {
                    JSONObject j = new JSONObject();
                    j.put("name", nc);
                    j.put("link1", link);
                    j.put("link2", link2);
                    j.put("time", new Date().getTime());
                    String full_path = folder.getAbsolutePath() + "/Links/" + nc + ".json";
                    if (FileManager.exist(full_path)) {
                        nameExists();
                        return;
                    } else {
                        if (!FileManager.createFile(full_path, j.toString())) {
                            helper.customToast("Cannot save the link", 3);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean copy = sp.getBoolean("save_copy", false);
                if (copy) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(link2);
                    Toast.makeText(NewDirectLinkActivity.this, "Saved & Copied", Toast.LENGTH_SHORT).show();
                } else {
                    helper.customToast("Saved", 1);
                }

                DirectLinkFragment.setList();
                finish();

            } else if (link.contains("mediafire.com")) {

                // Saving MediaFire links needs helper.pro() to be true; otherwise the purchase
                // flow starts and nothing is saved.
                if (helper.pro()) {
                    String link2 = helper.getLocation() + "/mdfr?id=" + link.split("/")[4];
                    try {
                        JSONObject j = new JSONObject();
                        j.put("name", nc);
                        j.put("link1", link);
                        j.put("link2", link2);
                        j.put("time", new Date().getTime());
                        String full_path = folder.getAbsolutePath() + "/Links/" + nc + ".json";
                        if (FileManager.exist(full_path)) {
                            nameExists();
                            return;
                        } else {
                            if (!FileManager.createFile(full_path, j.toString())) {
                                helper.customToast("Cannot save the link", 3);
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean copy = sp.getBoolean("save_copy", false);
                    if (copy) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(link2);
                        Toast.makeText(NewDirectLinkActivity.this, "Saved & Copied", Toast.LENGTH_SHORT).show();
                    } else {
                        helper.customToast("Saved", 1);
                    }

                    DirectLinkFragment.setList();
                    finish();

                } else {
                    // PurchaseAction receives the purchase outcome; the link stays in the field so
                    // it can be saved again later.
                    helper.buy(new PurchaseAction());
                }

            } else {
                wrongLink();
            }
        }
    } //save

    /**
     * Offers the Play Store page for package_name when a host app could not be launched; app only
     * fills the dialog text.
     */
    void install(String app, String package_name) {
        new AlertDialog.Builder(NewDirectLinkActivity.this)
                .setTitle("Not Installed")
                .setMessage("" + app + " app not installed in your device, please inatall app or use " + app + " Web option.")
                .setPositiveButton("Install", new InstallClickListener(package_name))
                .setNegativeButton("Close", new CloseClickListener())
                .create()
                .show();
    }

    /**
     * Selects the whole name so typing replaces it with a new one.
     */
    private void nameExists() {
        helper.customToast("Another link is already exists with same name", 2);
        name.requestFocus();
        name.selectAll();
        helper.showKeyboard(name);
    }

    /**
     * Focuses and selects the link field, then anchors a popup to it whose help item leads to
     * BrowserActivity.
     */
    private void wrongLink() {
        helper.customToast("The link is invalid!", 3);
        link.requestFocus();
        link.selectAll();
        helper.showKeyboard(link);
        PopupMenu popup = new PopupMenu(NewDirectLinkActivity.this, link);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.wrong_direct_link_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new WrongLinkMenuListener());
        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to the helper, and super is not called.
        helper.handleResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_new_link, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation simply finishes this activity.
            case android.R.id.home:
                finish();
                break;
            case R.id.open_drive_app:
                // getLaunchIntentForPackage returns null for a package with no launch entry, and
                // startActivity then throws, so the catch is what shows the install dialog.
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs"));
                } catch (Exception e) {
                    install("Google Drive", "com.google.android.apps.docs");
                }
                break;
            case R.id.open_dropbox_app:
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.dropbox.android"));
                } catch (Exception e) {
                    install("Dropbox", "com.dropbox.android");
                }
                break;
            case R.id.open_mediafire_app:
                try {
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.mediafire.android"));
                } catch (Exception e) {
                    install("Mediafire", "com.mediafire.android");
                }
                break;
            case R.id.open_drive_web:
                Intent web = new Intent(Intent.ACTION_VIEW);
                web.setData(Uri.parse("https://drive.google.com"));
                startActivity(web);
                break;
            case R.id.open_dropbox_web:
                Intent web2 = new Intent(Intent.ACTION_VIEW);
                web2.setData(Uri.parse("https://www.dropbox.com"));
                startActivity(web2);
                break;
            case R.id.open_mediafire_web:
                Intent web3 = new Intent(Intent.ACTION_VIEW);
                web3.setData(Uri.parse("https://www.mediafire.com"));
                startActivity(web3);
                break;
            case R.id.help_new_link:
                // Help opens BrowserActivity with type 1, the same extra the invalid-link popup
                // sends.
                Intent i = new Intent(this, BrowserActivity.class);
                i.putExtra("type", 1);
                startActivity(i);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the package id whose Play Store details page the dialog's positive button opens.
     */
    class InstallClickListener implements DialogInterface.OnClickListener {

        private final String id;

        InstallClickListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + id);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        }

    }

    class CloseClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true for every item so the click counts as handled; only the help item has an
     * action.
     */
    class WrongLinkMenuListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.wrong_direct_link_popup_help:
                    Intent i = new Intent(NewDirectLinkActivity.this, BrowserActivity.class);
                    i.putExtra("type", 1);
                    startActivity(i);
                    break;
            }
            return true;
        }
    }

    /**
     * Callbacks handed to helper.buy when a MediaFire save is attempted without pro status.
     */
    class PurchaseAction implements BuyAction {

        @Override
        public void onSuccess() {
            // The dialog cannot be cancelled, so the user must press Relaunch, which records pro
            // status through helper.setPro.
            new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("Success")
                    .setMessage("Now you are a premium user, relaunch app to apply fetures")
                    .setPositiveButton("Relaunch", new RelaunchClickListener())
                    .create()
                    .show();
        }

        @Override
        public void onFail() {
            helper.toast("Purchase transaction faild, please try later");
        }

        @Override
        public void isOwned() {
            // An already-owned item is treated like a purchase and marks pro status at once.
            helper.customToast("You have already purchased this item", 1);
            helper.setPro();
        }

        /**
         * Cancelling the purchase leaves the screen as it was.
         */
        @Override
        public void onCancel() {
        }

        class RelaunchClickListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface p1, int p2) {
                helper.setPro();
            }

        }

    }

}
