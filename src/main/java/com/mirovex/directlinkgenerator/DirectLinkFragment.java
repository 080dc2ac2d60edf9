/*
 * Shows the saved direct links in a list, or an empty-state label when there are none, and opens
 * NewDirectLinkActivity from the add button. Before the first listing it converts old .txt entries
 * into .json files once, guarded by a stored preference. The list view, label and activity live in
 * static fields so that the static setList can run without an instance. setList does nothing until
 * onCreateView has filled those fields.
 */
package com.mirovex.directlinkgenerator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;

public class DirectLinkFragment extends Fragment{

	/**
	 * Shared by every instance; each onCreateView overwrites these with its new view's widgets.
	 */
	static RecyclerView recycler_view;
	static Activity activity;
	Helper helper;

	static LinearLayout label;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.direct_link, parent, false);
		recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
		label = (LinearLayout) view.findViewById(R.id.no_direct_links);
		activity = getActivity();
		helper = new Helper(activity);
		recycler_view.setHasFixedSize(true);
		recycler_view.setLayoutManager(new LinearLayoutManager(activity));
		// Conversion runs before setList so converted entries show up in this first listing.
		if(!helper.getPref("2.0", false)) checkTxt();
		setList();
		FloatingActionButton add =(FloatingActionButton) view.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(activity, NewDirectLinkActivity.class);
				activity.startActivity(intent);
				}
			});
		
		return view;
	}

	// Converts old "link1,link2" .txt entries of "Direct Link Generator/" into .json files in its
	// Links folder, once.
	void checkTxt() {
		File folder = new File(new StringBuffer().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Direct Link Generator").toString());
        File[] files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().endsWith(".txt");
				}
			});
        String data;
        // listFiles returns null when the folder is missing or unreadable; nothing is converted
        // then, yet the flag below is still set.
        if (files != null) {
        for (int i = 0;i < files.length;i++) {
            File n = files[i];
			try {
				FileReader fr = new FileReader(n);
				data = "";
				int ch;
                // Reads one char at a time and appends it, building the whole file text in data.
                while((ch = fr.read()) != -1) {
                    data = new StringBuffer().append(data).append((char)ch).toString();
				}
                fr.close();
                // For example, "a,b" gives link1 "a" and link2 "b", and any parts after a second
                // comma are ignored. Text without a comma throws at split[1], is caught, and
                // leaves that .txt file in place.
                String[] split = data.split(",");
                String nm = n.getName();
                int ext = nm.lastIndexOf(".");
                // Drops the extension, so "x.txt" becomes the entry name "x" and the file
                // "x.json".
                String name = nm.substring(0, ext);
                JSONObject parsedData = new JSONObject();
				parsedData.put("name", name);
				parsedData.put("link1", split[0]);
				parsedData.put("link2", split[1]);
                // Keeps the old file's modification time, in milliseconds, as the entry's time.
                long time = n.lastModified();
                parsedData.put("time", time);
                String path1 = new StringBuffer().append(folder.getAbsolutePath()).append("/Links/").toString();
                String path = new StringBuffer().append(path1).append(name).toString();
                FileWriter fw = new FileWriter(new StringBuffer().append(path).append(".json").toString());
                fw.write(parsedData.toString());
                fw.close();
				// The .txt file is deleted only after its .json file has been written and closed.
				n.delete();
			}catch(Exception e){
				// files that can't be converted are skipped
			}
            
        }
        }
        // Set even when some files failed, so failed files are not tried again.
        helper.setPref("2.0", true);
	}
	
	
	/**
	 * Uses the static fields. Before onCreateView has run in this process there is no list to
	 * refresh; onCreateView reads the files when the list is shown.
	 */
	static void setList() {
		if (recycler_view == null) {
			return;
		}
        // A new List and a new adapter are built on each call, replacing the previous ones.
        List list = new List();
		if (list.isEmpty()) {
            recycler_view.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        } else {
			recycler_view.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);
            DirectLinkRecyclerViewAdapter rcv = new DirectLinkRecyclerViewAdapter(activity, list);
            recycler_view.setAdapter(rcv);
        }
    }
}
