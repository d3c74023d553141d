/*
 * Saves, loads, removes and clears int, string and string-set values in Android SharedPreferences,
 * addressed by a preferences file name and a key. Each operation first resolves the preferences
 * object through CreateGetSharedPrefInstance and then reads it, or writes through an Editor whose
 * commit runs synchronously. A helper also joins a list of integers into delimited text.
 */
package com.lorvimex.androidplugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SaveController {
	
	/**
	 * Searched by CreateGetSharedPrefInstance before it falls back to the context.
	 */
	private ArrayList<SharedPreferences> sharedPrefCollection = new ArrayList<SharedPreferences>();
	
	private final String tag = "SaveController";
	
    private Context context;

    public SaveController(Context context) {
        this.context = context;
    }
	
	public void saveIntData(String sharedPrefName, String dataKey, int value) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(dataKey, value);
		// commit writes to disk before returning, so a load right after it sees the new value.
		editor.commit();
	}
	
	public void saveStringData(String sharedPrefName, String dataKey, String value) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(dataKey, value);
		editor.commit();
        Log.d(tag, "save string data sharedPrefName: " + sharedPrefName + " dataKey: " + dataKey
                + " value: " + value);
	}
	
	/* Save an array list as a string set; the order is not kept */
	public void saveArrayString(String sharedPrefName, String dataKey, ArrayList<String> stringSet) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		// Copying into a HashSet collapses duplicate entries, so ["a","a","b"] is stored as two
		// strings.
		Set<String> set = new HashSet<String>();
		set.addAll(stringSet);
		editor.putStringSet(dataKey, set);
		editor.commit();
	}
	
	public int loadIntData(String sharedPrefName, String dataKey) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		
		// A missing key returns 0, which cannot be told apart from a stored 0.
		return sharedPref.getInt(dataKey, 0);
	}
	
	public String loadStringData(String sharedPrefName, String dataKey) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		
		String data = sharedPref.getString(dataKey, "");
        Log.d(tag, "load string data sharedPrefName: " + sharedPrefName + " dataKey: " + dataKey
                +" data: " + data);

        return data;

	}
	
	public ArrayList<String> loadArrayString(String sharedPrefName, String dataKey) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		 Set<String> set =
				 sharedPref.getStringSet(dataKey, null);
		 // Returns null rather than an empty list when the key is absent; the new list follows the
		 // set's iteration order.
		 if(null != set){
			 return new ArrayList<String>(set);
		 }
		return null;
	}

	public<T> void loadCollection(String sharedPrefName,  String dataKey) {
		
	}
	
	/**
	 * Returns the first cached preferences object that holds a key equal to the given name;
	 * otherwise it opens the named file in private mode. With no match and a null context it
	 * returns null, and callers then call methods on that null.
	 */
	public SharedPreferences CreateGetSharedPrefInstance(String sharedPrefName) {
		int len = sharedPrefCollection.size();
		SharedPreferences currentSharedPref = null;
		SharedPreferences GetSharedPref = null;
		
		for(int index =0; index< len; ++index) {
			currentSharedPref = sharedPrefCollection.get(index);
			if(currentSharedPref.contains(sharedPrefName)) {
				GetSharedPref = currentSharedPref;
				break;
			}
		}
		
		if( (GetSharedPref == null) && (context != null)) {
			GetSharedPref=context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
		}
		return GetSharedPref;
	}
	
	// Clears all shared preferences value inside of shared preferences
	public void clearAllSharedPrefValue(String sharedPrefName) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);		
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.clear();
		editor.commit();
	}
		
	public void removeSharedPrefValue(String sharedPrefName, String dataKey) {
		SharedPreferences sharedPref = 
				CreateGetSharedPrefInstance(sharedPrefName);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(dataKey);
		editor.commit();
	}
	
	public String convertIntArrayListToString(ArrayList<Integer> collection, String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		for(int data : collection)
		{
			sb.append(data);
            sb.append(delimiter);
		}
		
		// Drop the trailing delimiter
		if(sb.length() > 0) {
			// For [1,2,3] and ",", the builder holds "1,2,3," and is cut back to "1,2,3"; an empty
			// list returns "".
			sb.setLength(sb.length() - delimiter.length());
		}
		
		return sb.toString();
		
	
	}

}
