/*
 * Obtains an application Context when the shared one is unset, appends a biasen query parameter to
 * stream URLs, and passes URLs to HttpUtils.transformUrl.
 */
package com.allavan.tv.plug;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class ParserURLUtils {

	public static ParserURLUtils mParserURLUtils;
	public static String biasenUUID;

	/**
	 * Stores the context found by reflection in ParserEpgUtils.mContext so later calls and the EPG
	 * parsers reuse it; if reflection fails, the error is logged and null is returned.
	 */
	public static Context getContext() {
		if (ParserEpgUtils.mContext == null) {
			try {
				// take the application from the current ActivityThread, falling back to the app's own instance
				Class<?> activityThread = Class.forName("android.app.ActivityThread");
				Method currentActivityThread = activityThread.getMethod("currentActivityThread");
				Object obj = currentActivityThread.invoke(activityThread);
				ParserEpgUtils.mContext = (Context) obj.getClass().getMethod("getApplication").invoke(obj);
				if(ParserEpgUtils.mContext == null){
					Class<?> clazz = Class.forName("com.allavan.tv.MApplication");
					ParserEpgUtils.mContext = (Application) clazz.getMethod("getInstance").invoke(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ParserEpgUtils.mContext;
	}

	/**
	 * Appends with '&', so rawURL is expected to already contain a query. The key is base64 of the
	 * UUID, '_' and a hexDigest of the UUID plus server time, so it changes as server time
	 * changes.
	 */
	public static String getShellFormat(Context context, String rawURL) {
		if (!TextUtils.isEmpty(rawURL)) {
			if (TextUtils.isEmpty(biasenUUID))
				biasenUUID = AllaVanUtils.getInstance().getOrCreateBiasenUuid(context);
			String biasenKey = AllaVanUtils.base64EncodeString(biasenUUID + "_" + AllaVanUtils.hexDigest(biasenUUID + AllaVanUtils.getInstance().getServerTime()));
			rawURL += "&biasen=" + biasenKey;
		}
		return rawURL;
	}

	@SuppressLint("NewApi")
	public static String parserUrls(String url) {
		return HttpUtils.transformUrl(url, true);
	}
}
