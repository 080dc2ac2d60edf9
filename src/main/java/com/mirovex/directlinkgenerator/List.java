/*
 * Loads every file in the "Direct Link Generator/Links" folder on external storage, creating the
 * folder if it is absent, and parses each file's whole text as one JSON object into a single
 * array. Files that fail to read or parse are skipped, so json can hold fewer entries than files;
 * isEmpty and getSize count files, not parsed entries.
 */
package com.mirovex.directlinkgenerator;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

class List
{
	File[] files;
	JSONArray json;
	
	List()
	{
		File from = new File(new StringBuffer().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Direct Link Generator/Links").toString());
		if(!from.exists())
			from.mkdirs();
		
		files = from.listFiles();
		// listFiles gives null when the folder can't be read or made; that counts as no files.
		if(files == null)
			files = new File[0];
		
		json = new JSONArray();
		
		for(File file : files)
		{
			try {
				String content = "";
				FileReader reader = new FileReader(file);
				int x;
				while((x=reader.read()) != -1)
					content += (char) x;
				
				reader.close();
				JSONObject object = new JSONObject(content);
				json.put(object);
			} catch(Exception e) {}	
		}
	}
	
	boolean isEmpty()
	{
		return files.length == 0;
	}
	
	int getSize()
	{
		return files.length;
	}
}
