package com.allavan.tv;

import android.content.Context;

import com.allavan.tv.plug.ParserEpgUtils;
import com.allavan.tv.plug.ParserURLUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epg.EpgServer;

/**
 * The start: does the host app's part. It loads the plug-in in the running app and prints
 * now/next for each id in -Depg (parserEpg) and -Dvst (parserVstEpg), and the signed and the
 * resolved form of each URL in -Durls. With -Dlistings=FILE the EPG hosts are answered by
 * stubs/epg/EpgServer from that file.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		String listings = System.getProperty("listings", "");
		if (!listings.isEmpty()) {
			EpgServer.start(new File(listings));
		}
		Context context = ParserURLUtils.getContext();
		// An instance is made before the static parsers run, as in the tests.
		new ParserEpgUtils(context);
		for (String id : ids("epg")) {
			System.out.println(id + " " + Arrays.toString(ParserEpgUtils.parserEpg(id)));
		}
		for (String id : ids("vst")) {
			System.out.println(id + " " + Arrays.toString(ParserEpgUtils.parserVstEpg(id)));
		}
		for (String url : ids("urls")) {
			System.out.println(url + " signed " + ParserURLUtils.getShellFormat(context, url));
			System.out.println(url + " resolved " + ParserURLUtils.parserUrls(url));
		}
		if (!listings.isEmpty()) {
			EpgServer.stop();
		}
	}

	private static String[] ids(String name) {
		String value = System.getProperty(name, "").trim();
		// Blank or unset gives no ids; " a  b " gives a and b.
		return value.isEmpty() ? new String[0] : value.split("\\s+");
	}
}
