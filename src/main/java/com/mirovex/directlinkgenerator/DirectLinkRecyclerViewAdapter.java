/*
 * Lists saved links as cards in a RecyclerView, one per entry of the List's json data, each
 * showing the entry's name and an icon picked from the original link's host. The copy button puts
 * the direct link on the clipboard. The more button opens a bottom sheet whose actions copy,
 * share, rename, delete, download or show details of that entry. Rename and delete change the JSON
 * file at the same index in list.files and then call DirectLinkFragment.setList() to reload.
 * Downloads go to a browser or to DownloadManager according to a preference; type-0 links first
 * run DriveFileNameTask to learn the file name from the server, and every DownloadManager save
 * passes through isInsideDownloads.
 */
package com.mirovex.directlinkgenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

class DirectLinkRecyclerViewAdapter extends RecyclerView.Adapter<DirectLinkRecyclerViewAdapter.ClubViewHolder>{

    /**
     * Context for system services, inflaters, dialogs, toasts and started intents; the same
     * instance is used to build helper.
     */
    Activity activity;
    /**
     * Data source for the rows: list.json gives the entry for a position and list.files gives the
     * file for that same position, so both must stay in the same order.
     */
    List list;
    Helper helper;

    /**
     * Keeps the activity and list by reference; helper is created once here and shared by all rows
     * and by DriveFileNameTask.
     */
    DirectLinkRecyclerViewAdapter(Activity activity, List list){
        this.activity = activity;
        this.list = list;
        helper = new Helper(this.activity);
    }
    @NonNull
    @Override
    public ClubViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflating against the parent with attachToRoot false gives the row the RecyclerView's
        // layout params while leaving attachment to RecyclerView itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.custom_layout, viewGroup, false);
        return new ClubViewHolder(itemView);
    }

    /**
     * Reads name, link1, link2 and time from the entry at position i and wires every listener for
     * that row; the values are final so the nested listeners can capture them. A missing key or
     * wrong value type throws a JSONException, which is caught at the end and shown as a toast, so
     * the binding steps after the failing read are skipped.
     */
    @Override
    public void onBindViewHolder(@NonNull final ClubViewHolder clubViewHolder, final int i) {
        try {
            // The inflater is captured here so the bottom sheet layout can be inflated later
            // inside the click listener.
            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final JSONObject currentObject = list.json.getJSONObject(i);
            final String name, link1, link2;
            final long time;
            name = currentObject.getString("name");
            link1 = currentObject.getString("link1");
            link2 = currentObject.getString("link2");
            time = currentObject.getLong("time");

            // The icon comes from the first host substring found in link1, tested in this order; a
            // link matching none of them gets the generic link icon.
            if(link1.contains("drive.google.com"))
                clubViewHolder.type.setImageResource(R.drawable.ic_google_drive);
            else  if(link1.contains("dropbox.com"))
                clubViewHolder.type.setImageResource(R.drawable.ic_dropbox);
            else if(link1.contains("mediafire.com"))
                clubViewHolder.type.setImageResource(R.drawable.ic_mediafire);
            else
                clubViewHolder.type.setImageResource(R.drawable.ic_link);

            clubViewHolder.name.setText(name);

            // The row's copy button copies link2, the direct link; link1 can only be copied from
            // the bottom sheet or the details dialog.
            clubViewHolder.copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(link2);
                    helper.customToast("Link copied", 1);
                }
            });

            clubViewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A new bottom sheet and a fresh options view are built on each tap, so its
                    // listeners close over this row's values.
                    final BottomSheetDialog dialog = new BottomSheetDialog(activity);
                    View bottomSheetView = inflater.inflate(R.layout.options, null);

                    LinearLayout original_link = bottomSheetView.findViewById(R.id.original_link);
                    original_link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Every sheet action except details cancels the sheet before doing its
                            // work.
                            dialog.cancel();
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(link1);
                            helper.customToast("Copied to clipboard", 1);
                        }
                    });

                    LinearLayout delete = bottomSheetView.findViewById(R.id.delete);
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(name);
                            builder.setMessage("Are you sure you want to remove this item?");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the JSON file at the index the row was bound with,
                                    // then setList() reloads so the rows match the files left on
                                    // disk.
                                    list.files[i].delete();
                                    DirectLinkFragment.setList();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create();
                            builder.show();
                        }
                    });

                    LinearLayout share = bottomSheetView.findViewById(R.id.share);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            // Shares link2 as plain text through the system chooser titled "Share
                            // to".
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, link2);

                            activity.startActivity(Intent.createChooser(sharingIntent, "Share to"));
                        }
                    });

                    LinearLayout rename_link = bottomSheetView.findViewById(R.id.rename);
                    rename_link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Not cancelable, so the dialog closes only through Ok or Cancel.
                            builder.setCancelable(false);
                            builder.setTitle("Rename to");

                            final EditText text = new EditText(activity);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.MATCH_PARENT);
							text.setLayoutParams(layoutParams);
							text.setHint("New name");
                            text.setText(name);
							// The whole current name is preselected so typing replaces it.
							text.setSelection(0,text.getText().length());
                            builder.setView(text);
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The target path is helper.getFolder() + "/Links/" +
                                        // typed name + ".json"; typing "notes" gives
                                        // <folder>/Links/notes.json.
                                        File oldFile = list.files[i];
                                        File newFile = new File(new StringBuffer()
                                                .append(helper.getFolder())
                                                .append("/Links/")
                                                .append(text.getText().toString())
                                                .append(".json")
                                                .toString());
                                        // A name that another link has, or one with a path
                                        // separator, is refused before anything is written.
                                        if (text.getText().toString().contains("/") || (newFile.exists() && !newFile.getPath().equalsIgnoreCase(oldFile.getPath()))) {
                                            // A target equal to this entry's own path, compared
                                            // ignoring letter case, is not treated as a clash and
                                            // the rename goes ahead.
                                            Toast.makeText(activity, "Cannot rename to this name", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // The old file is read one char at a time into a string
                                        // and parsed as a JSON object, so the file must hold a
                                        // single JSON object.
                                        FileReader fr = new FileReader(oldFile);
                                        int ch;
                                        String old_history = "";
                                        while((ch=fr.read())!=-1)
                                            old_history+=(char)ch;
                                        fr.close();
                                        JSONObject old_jsonObject = new JSONObject(old_history);

                                        // Only the "name" key changes; the other keys are written
                                        // back as parsed. The new content goes into the old file
                                        // first and the file is moved afterwards, so the file at
                                        // the new path already carries the new name.
                                        old_jsonObject.put("name", text.getText().toString());
                                        FileWriter fw = new FileWriter(oldFile);
                                        fw.write(old_jsonObject.toString());
                                        fw.close();

                                        oldFile.renameTo(newFile);
                                        DirectLinkFragment.setList();
                                    }catch (Exception e){
                                        // Read, parse or write failures end here and are shown as
                                        // the exception text; setList() is not called in that
                                        // case.
                                        Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create();
                            builder.show();
                        }
                    });

                    LinearLayout download_link = bottomSheetView.findViewById(R.id.download);
                    download_link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();

                            // A missing value for this preference key counts as "browser"; a value
                            // matching none of the three cases leaves the tap doing nothing beyond
                            // closing the sheet.
                            String data = helper.getPref("pref_download_sourcs", "browser");
                            if (data.equals("browser")){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link2));
                                activity.startActivity(intent);
                            }
                            else if (data.equals("download_manager")){
                                if (helper.online()){
                                    // getLinkType on the original link decides how the file name
                                    // is found: 0 asks the server via DriveFileNameTask using the
                                    // direct link, 1 and 2 cut the name from link1, and any other
                                    // type falls back to the entry's name.
                                    int type = Helper.getLinkType(link1);
                                    if (type == 0){
                                        new DriveFileNameTask().execute(link2);
                                    }
                                    else {
                                        String filename = name;
                                        if (type == 1) filename = link1.split("/")[5].split("\\?")[0];
                                        else if (type == 2) filename = link1.split("/")[5];
                                        downloadFile(link2, filename);
                                    }
                                }
                                else {
                                    helper.customToast("Please check your internet connection", 3);
                                }
                            }
                            else if (data.equals("ask")){
                                // Only the first two entries of the preference array are offered;
                                // the chosen index is handled below as 0 for opening link2 in a
                                // viewer and 1 for the download manager path.
                                String[] arry = activity.getResources().getStringArray(R.array.pref_download_source);
                                String[] sm = Arrays.copyOf(arry, 2);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // No item is preselected (-1); tapping either item acts at once
                                // and then dismisses the dialog, with no confirm button.
                                builder.setTitle("Select downloader").setSingleChoiceItems(sm, -1, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface d, int n) {
                                        switch (n) {
                                            case 1 :
                                                if (helper.online()){
                                                    int type = Helper.getLinkType(link1);
                                                    if (type == 0){
                                                        new DriveFileNameTask().execute(link2);
                                                    }
                                                    else {
                                                        String filename = name;
                                                        if (type == 1) filename = link1.split("/")[5].split("\\?")[0];
                                                        else if (type == 2) filename = link1.split("/")[5];
                                                        downloadFile(link2, filename);
                                                    }
                                                }
                                                else {
                                                    helper.customToast("Please check your internet connection", 3);
                                                }
                                                break;
                                            case 0 :
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(link2));
                                                activity.startActivity(intent);
                                        }
                                        d.dismiss();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();

                            }
                        }
                    });

                    LinearLayout details = bottomSheetView.findViewById(R.id.details);
                    details.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The details view is inflated fresh on each tap; its two link texts
                            // copy the original or the direct link when tapped.
                            LayoutInflater inf = LayoutInflater.from(activity);
                            View details = inf.inflate(R.layout.details, null);

                            TextView name_tv = details.findViewById(R.id.dt_title);
                            TextView link1_tv = details.findViewById(R.id.dt_ol);
                            TextView link2_tv = details.findViewById(R.id.dt_dl);
                            TextView date_tv = details.findViewById(R.id.dt_date);

                            name_tv.setText(name);
                            link1_tv.setText(link1);
                            link2_tv.setText(link2);
                            // time is the entry's epoch milliseconds, formatted by getDate.
                            date_tv.setText(getDate(time));

                            link1_tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(link1);
                                    helper.customToast("Original link copied", 1);
                                }
                            });

                            link2_tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    clipboard.setText(link2);
                                    helper.customToast("Direct link copied", 1);
                                }
                            });

                            // The sheet is hidden rather than cancelled, unlike the other actions.
                            dialog.hide();

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Details");
                            builder.setView(details);
                            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface diag, int which) {
                                    diag.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });

                    dialog.setContentView(bottomSheetView);
                    // The behavior is looked up on the content view's parent, which exists only
                    // after setContentView, so this order is required; the peek height is 800
                    // pixels.
                    BottomSheetBehavior behavior = BottomSheetBehavior.from((View)bottomSheetView.getParent());
                    behavior.setPeekHeight(800);
                    dialog.show();
                }
            });
        }catch (Exception e){
            Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes from list.getSize(), which has to agree with the entries in
        // list.json and list.files for every position that gets bound.
        return list.getSize();
    }



    /**
     * Holds one row's views, looked up once when the holder is created and reused on every bind.
     */
    class ClubViewHolder extends RecyclerView.ViewHolder{
        CardView card_view;
        ImageView type, copy, more;
        TextView name;

        ClubViewHolder(View view){
            super(view);
            card_view = view.findViewById(R.id.card_view);
            type = view.findViewById(R.id.type);
            copy = view.findViewById(R.id.copy);
            more = view.findViewById(R.id.more);
            name = view.findViewById(R.id.name);
        }
    }

    /**
     * Builds "day month year" from the Date getters, which work in the device's time zone:
     * getDate() is the day of month, getMonth() runs 0 to 11 and indexes months so 0 gives "Jan",
     * and getYear() counts from 1900, so 1900 is added back.
     */
    String getDate(long date_ms){
        Date date = new Date(date_ms);
        String months[] = {"Jan", "Feb", "Mar", "Apr",
                "May", "Jun", "Jul", "Aug", "Sep",
                "Oct", "Nov", "Dec"};

        StringBuffer buffer = new StringBuffer();
        buffer.append(date.getDate()).append(" ")
                .append(months[date.getMonth()]).append(" ")
                .append(date.getYear()+1900);
        return buffer.toString();
    }

    /**
     * Enqueues a DownloadManager request that saves url in the public Downloads folder under name,
     * using name as the notification title. The name is checked first with isInsideDownloads; if
     * the check fails, nothing is enqueued and a toast is shown.
     */
    void downloadFile(String url, final String name){
        DownloadManager mgr = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        if (!isInsideDownloads(name)){
            helper.customToast("Cannot download by this method", 3);
            return;
        }

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        request.setTitle(name);
        request.setDescription("Downloading");
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

        mgr.enqueue(request);
        helper.customToast("Dowmload started", 0);
    }

    /**
     * Accepts name only when the canonical path of Downloads/name lies strictly below the
     * canonical Downloads path. With base /d, "f.zip" gives /d/f.zip and passes; "../f.zip"
     * resolves to /f.zip and fails; "." resolves to /d itself, which lacks the trailing separator,
     * and fails. Null, empty and any IOException give false.
     */
    private boolean isInsideDownloads(String name){
        if (name == null || name.isEmpty()) return false;
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String basePath = base.getCanonicalPath();
            String destPath = new File(base, name).getCanonicalPath();
            return destPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Resolves a server-given file name for a type-0 link off the main thread, then starts the
     * download with it. onPreExecute shows a progress dialog that cannot be cancelled,
     * doInBackground makes the request, and onPostExecute closes the dialog and either calls
     * downloadFile or shows a toast.
     */
    private class DriveFileNameTask extends AsyncTask<String, String, String> {
        /**
         * Reference to the enclosing adapter, used for its activity and for downloadFile.
         */
        private final DirectLinkRecyclerViewAdapter adapter = DirectLinkRecyclerViewAdapter.this;

        ProgressDialog dialog;
        /**
         * Stays NO_ERROR only when no IOException occurred; the catches set the NetLoader code of
         * the failure.
         */
        int error_type = NetLoader.Errors.NO_ERROR;
        /**
         * The direct link passed to execute, kept so onPostExecute downloads the same URL that was
         * queried.
         */
        String link;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(adapter.activity);
            dialog.setMessage("Getting title...");
            dialog.setCancelable(false);
            dialog.create();
            dialog.show();
            super.onPreExecute();
        }

        protected String doInBackground(String... links) {
            String filename = null;
            link = links[0];
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
                // The file name is the first quoted part of the Content-Disposition header, or the
                // unquoted text after "filename=" up to a ';'
                String header_info = connection.getHeaderField("Content-Disposition");
                // getHeaderField has already sent the request and read the response headers, so
                // the connection can be closed before parsing.
                connection.disconnect();
                // Example: 'attachment; filename="a b.pdf"' splits on quotes into 'attachment;
                // filename=', 'a b.pdf' and '', giving "a b.pdf"; 'attachment; filename=a.pdf;
                // size=1' gives "a.pdf". With no header, filename stays null.
                if (header_info != null && header_info.contains("\""))
                    filename = header_info.split("\"")[1];
                else if (header_info != null && header_info.contains("filename="))
                    filename = header_info.split("filename=")[1].split(";")[0].trim();
            } catch (UnknownHostException e) {
                // These two subclasses of IOException are caught before it so each gets its own
                // code; on any failure the returned string is the exception text, not a file name.
                error_type = NetLoader.Errors.UNKNOWN_HOST;
                filename = e.toString();
            } catch (ConnectException e) {
                error_type = NetLoader.Errors.CONNECTION_REFUSED;
                filename = e.toString();
            } catch (IOException e) {
                error_type = NetLoader.Errors.IO;
                filename = e.toString();
            }
            return filename;
        }

        protected void onPostExecute(String filename) {
            // Runs on the main thread and closes the progress dialog whatever the outcome.
            dialog.dismiss();
            if (error_type==NetLoader.Errors.NO_ERROR){
                // A name taken from the header still passes through downloadFile's
                // isInsideDownloads check before anything is enqueued.
                if (filename!=null) adapter.downloadFile(link, filename);
                else helper.customToast("Cannot download by this method", 3);
            }
            else helper.customToast("Can not prossace, please check your internet connection", 3);
            super.onPostExecute(filename);
        }
    }
}
