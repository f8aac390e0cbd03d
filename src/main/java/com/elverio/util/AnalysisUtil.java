/*
 * Holds a Treasure Data endpoint, database name, write key and table names, plus a helper that
 * turns a map into a JSON string.
 */
package com.elverio.util;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class AnalysisUtil {
	static final String TDL_PLACE = "https://in.treasuredata.com";
	static final String TDL_DB = "asobo";
	static final String TDL_KEY = "YOUR_TREASURE_DATA_WRITE_KEY";
	
	public final String TREASURE_TABLE_EVENT = "native_android_event",
						TREASURE_TABLE_IAB = "native_android_purhase",
						TREASURE_TABLE_GCM = "native_android_push"; 
								
	private Context mContext = null;

	public AnalysisUtil(Context ctx){
		mContext = ctx;
	}
	
	/**
	 * Returns null for a null or empty map, and also when building or printing the JSONObject
	 * throws, after logging the error; otherwise returns the map's entries as a JSON object
	 * string.
	 */
	String changeJSON(HashMap<String, ?> data){
		if(data == null){
			return null;
		}
		
		if(data.isEmpty()){
			return null;
		}
		
		String json = null;
		try{
			JSONObject jsondata = new JSONObject(data);
			
			json = jsondata.toString();
			
		}catch(Exception e){
			LogWrapper.logError("JSONを文字列にする時にエラーれす。",e);
		}

		return json;
	}
}
