/*
 * Tests URL signing and redirect resolution. setUp clears the static context and the cached UUID,
 * so each test starts as if the app had just launched and must find both again.
 */
package com.allavan.tv.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserURLUtilsTest {

	@Before
	public void setUp() {
		ParserEpgUtils.mContext = null;
		ParserURLUtils.biasenUUID = null;
	}

	@Test
	public void getContextFindsTheRunningApplication() {
		assertSame(RuntimeEnvironment.getApplication(), ParserURLUtils.getContext());
	}

	@Test
	public void getShellFormatSignsWithAKeptUuidAndTheTime() {
		Context context = RuntimeEnvironment.getApplication();
		long before = System.currentTimeMillis();
		// The biasen value decodes to a UUID, an underscore, and the MD5 of that UUID followed by
		// the signing time in milliseconds.
		String key = biasenKey(ParserURLUtils.getShellFormat(context, "http://host/live?id=1"));
		long after = System.currentTimeMillis();
		String[] parts = key.split("_");
		assertTrue(key, parts[0].matches("[0-9a-f-]{36}") && parts[1].matches("[0-9a-f]{32}"));
		boolean signedThen = false;
		// The exact signing time is unknown, so every millisecond from before to after is tried. A
		// window of 3 ms checks 4 candidates.
		for (long time = before; time <= after; time++) {
			signedThen |= parts[1].equals(AllaVanUtils.hexDigest(parts[0] + time));
		}
		assertTrue(signedThen);
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", AllaVanUtils.hexDigest(""));

		// With the static copy cleared, the UUID has to come from the preferences and match the
		// first one.
		ParserURLUtils.biasenUUID = null; // as after a restart: the uuid comes back from the preferences
		assertEquals(parts[0], biasenKey(ParserURLUtils.getShellFormat(context, "http://host/live?id=1")).split("_")[0]);
		String escaped = "http://host/live?name=a%20b";
		// The URL already has a query, so biasen is joined with '&', and the %20 escape stays as
		// it was.
		assertTrue(ParserURLUtils.getShellFormat(context, escaped).startsWith(escaped + "&biasen="));
		assertEquals("", ParserURLUtils.getShellFormat(context, ""));
	}

	private static String biasenKey(String signed) {
		// biasenKey expects "&biasen=" because this URL already contains '?'. Base64.DEFAULT
		// decoding also accepts the NO_WRAP output.
		String prefix = "http://host/live?id=1&biasen=";
		assertTrue(signed, signed.startsWith(prefix));
		return new String(Base64.decode(signed.substring(prefix.length()), Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	@Test
	public void parserUrlsFollowsRedirectsAndKeepsAnUnreachableUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The port is known once create binds the socket, so base can be built before the server
		// starts.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /a sends a relative Location, resolved against /a to /b?x=1. /b then sends an
			// absolute one, and every other path answers 200, which ends the chain.
			String location = path.equals("/a") ? "b?x=1" : path.equals("/b") ? base + "/play.m3u8" : null;
			if (location != null) {
				exchange.getResponseHeaders().add("Location", location);
			}
			exchange.sendResponseHeaders(location != null ? 302 : 200, -1);
			exchange.close();
		});
		server.start();
		try {
			assertEquals(base + "/play.m3u8", ParserURLUtils.parserUrls(base + "/a"));
			// With followRedirects false only the first hop is taken, so the answer stops at
			// /b?x=1.
			assertEquals(base + "/b?x=1", HttpUtils.transformUrl(base + "/a", false));
		} finally {
			server.stop(0);
		}
		// With the server stopped the request fails, and the URL comes back unchanged.
		assertEquals(base + "/a", ParserURLUtils.parserUrls(base + "/a"));
	}
}
