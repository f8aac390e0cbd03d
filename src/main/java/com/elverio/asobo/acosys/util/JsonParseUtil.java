/*
 * Turns the top-level keys of a JSON object string into a String-to-String map, so callers need
 * not walk JSONObject keys themselves.
 */
package com.elverio.asobo.acosys.util;

import com.elverio.util.LogWrapper;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

//JSONオブジェクトを<String, String>のmapにパースよく書くので共通化用
public class JsonParseUtil {

	//JSONを引数にHashMapを返す
	public HashMap<String, String> getJsonMap(String json) {
		String key;
		HashMap<String, String> map = new HashMap<String, String>();
		// Null or empty input gives an empty map. On an exception, it is logged and the map holds
		// only the entries added before the failure; iteration follows HashMap order, not JSON
		// order.
		if(null == json || json.equals("")) {
			return map;
		}
		try {
			JSONObject root = new JSONObject(json);
			for(Iterator<String> iterator = root.keys(); iterator.hasNext(); ) {
			    key = (String) iterator.next();
				map.put(key, root.getString(key));
			}
		}
		catch (Exception e) {
			LogWrapper.logDebug("JSONパースで例外発生" + e.getMessage());
		}
		return map;
	}

}
