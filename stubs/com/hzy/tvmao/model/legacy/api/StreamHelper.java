/*
 * Stand-in for the Tvmao SDK's StreamHelper, which no package registry serves.
 * a() asks the Tvmao service over HTTP for a channel's schedule, as the SDK does;
 * here stubs/epg/EpgServer answers for that service.
 */
package com.hzy.tvmao.model.legacy.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class StreamHelper {

	private static StreamHelper sInstance;

	public static synchronized StreamHelper i(Context context) {
		if (sInstance == null) {
			sInstance = new StreamHelper();
		}
		return sInstance;
	}

	/** The schedule of a channel between two times (ms), as text, or "" when it can't be had. */
	public String a(String channel, long start, long end) {
		try {
			URL url = new URL("http://tvmao.example/epg?c=" + URLEncoder.encode(channel, "UTF-8") + "&s=" + start + "&e=" + end);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			return "";
		}
	}
}
