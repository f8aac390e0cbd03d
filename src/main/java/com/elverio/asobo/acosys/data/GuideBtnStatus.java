/*
 * Records, per key, in the private "GuideButton" preferences whether a guide button was tapped, by
 * storing 1 once it is tapped.
 */
package com.elverio.asobo.acosys.data;

import android.content.Context;
import android.content.SharedPreferences;

public class GuideBtnStatus {
	public static boolean IsTapped(Context context, String key) {
		if (key == null) {
			return false;
		}
		
		SharedPreferences pref = context.getSharedPreferences("GuideButton", Context.MODE_PRIVATE);
		
		if (!pref.contains(key)) {
			return false;
		}
		
		// Only a stored 1 counts as tapped; a null key or an absent key has already returned
		// false.
		int tapped = pref.getInt(key, 0);
		return (tapped == 1);
	}
	
	public static void Tapped(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("GuideButton", Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(key, 1);
		editor.commit();
	}
}
