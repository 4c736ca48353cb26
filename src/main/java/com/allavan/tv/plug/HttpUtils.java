package com.allavan.tv.plug;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/** Follows the redirects of a stream URL to the address that plays; with followRedirects false, one hop only. */
	public static String transformUrl(String url, boolean followRedirects) {
		String current = url;
		try {
			while (true) {
				HttpURLConnection conn = ParserEpgUtils.getHttpURLConnection(current);
				if (conn == null) {
					return url;
				}
				// Hops are taken here one at a time so each Location can be read.
				conn.setInstanceFollowRedirects(false);
				int code = conn.getResponseCode();
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				if (code / 100 != 3 || TextUtils.isEmpty(location)) {
					return current;
				}
				// A relative Location resolves against the current URL: /a with b?x=1 gives
				// /b?x=1.
				current = new URL(new URL(current), location).toString();
				if (!followRedirects) {
					return current;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// On failure the given URL comes back, not the last hop.
			return url;
		}
	}
}
