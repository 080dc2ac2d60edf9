/*
 * Copies a JSON array of objects into a plain array sorted by the integer "Time" field, largest
 * first, using TimeComparator. isEmpty and getSize report on that sorted array, and getObjects
 * does the same copy from a given array without sorting.
 */
package com.mirovex.directlinkgenerator;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ListOTL
{
	JSONObject[] jsons;
	
	ListOTL(JSONArray json)
	{
		jsons = new JSONObject[json.length()];
		
		if(json.length() != 0)
		{
			for(int i=0; i < json.length(); i++)
			{
				try {
					JSONObject object = json.getJSONObject(i);
					jsons[i] = object;
				} catch(Exception e) {}	
			}
			
			Arrays.sort(jsons, new TimeComparator());
		}
	}
	
	/**
	 * Copying stops at the first element that is not an object, leaving that slot and all later
	 * ones null.
	 */
	JSONObject[] getObjects(JSONArray json)
	{
		JSONObject[] global = new JSONObject[json.length()];
		
		for(int i=0; i < json.length(); i++)
		{
			try {
				JSONObject object = json.getJSONObject(i);
				global[i] = object;
			} catch(JSONException e) {
				break;
			}
		}
		
		return global;
	}
	
	boolean isEmpty()
	{
		return jsons.length == 0;
	}
	
	int getSize()
	{
		return jsons.length;
	}
	
	class TimeComparator implements Comparator<JSONObject>
	{
		private final ListOTL list = ListOTL.this;
		
		@Override
		public int compare(JSONObject ob1, JSONObject ob2)
		{
			int result = 0;
			try {
				// ob2 minus ob1 gives descending order: with Times 5 and 9, compare(5, 9) is 4, so
				// 5 sorts after 9; if either object lacks "Time", the pair counts as equal.
				result = ob2.getInt("Time") - ob1.getInt("Time");
			} catch(JSONException ignored) {}
			
			return result;
		}
	}
}
