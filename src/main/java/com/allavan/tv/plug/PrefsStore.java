/*
 * Reads and writes strings in the app's preferences file, named by the package name plus
 * "_preferences". putPref uses commit, so the value is written before the call returns.
 */
package com.allavan.tv.plug;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static String getPrefWithDefault(Context context, String key, String def) {
		return getPrefs(context).getString(key, def);
	}

	public static void putPref(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}
}
