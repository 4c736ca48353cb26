/*
 * Tests the EPG lookups against EpgServer on a temporary listings file. There, channel "one" runs
 * "All Day" from midnight and "Late Show" from 23:59, so now/next is that pair for most of the
 * day. Before each test the server starts on the file and ParserEpgUtils is made again, and after
 * it the server stops.
 */
package com.allavan.tv.plug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDebug;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epg.EpgServer;

@RunWith(RobolectricTestRunner.class)
public class ParserEpgUtilsTest {

	/**
	 * The expected answer is two entries, now then next, and NOTHING is the same length filled
	 * with nulls.
	 */
	private static final String[] NOW_NEXT = { "All Day", "Late Show" };
	private static final String[] NOTHING = new String[2];

	private Context context;

	@Before
	public void setUp() throws Exception {
		// "now" must fall inside the first programme: not in the day's first or last minutes
		int minute;
		// Waits until the minute of the day is from 1 to 1437, that is 00:01 to 23:57. At 23:58
		// (minute 1438) it sleeps past midnight and on to 00:01.
		while ((minute = LocalTime.now().toSecondOfDay() / 60) < 1 || minute > 1437) {
			Thread.sleep(1000);
		}
		File listings = File.createTempFile("listings", ".tsv");
		listings.deleteOnExit();
		// Each row is channel, start time and title, separated by tabs.
		Files.write(listings.toPath(), "one\t00:00\tAll Day\none\t23:59\tLate Show\ntwo\t00:00\tOther\n".getBytes(StandardCharsets.UTF_8));
		EpgServer.start(listings);
		context = RuntimeEnvironment.getApplication();
		new ParserEpgUtils(context);
	}

	@After
	public void tearDown() {
		EpgServer.stop();
	}

	@Test
	public void cntvGivesNowAndNext() {
		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserEpg("cntv-one"));
	}

	@Test
	public void bslGivesNowAndNext() {
		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserEpg("bsl#one"));
	}

	@Test
	public void tvmaoGivesNowAndNext() {
		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserEpg("tvmao-one"));
	}

	@Test
	public void vstGivesNowAndNext() {
		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserVstEpg("one"));
		StringBuilder openDatabases = new StringBuilder();
		// SQLiteDebug.dump lists the databases still open, and no .db file may be among them once
		// the lookup has returned.
		SQLiteDebug.dump(openDatabases::append, new String[0]);
		assertFalse(openDatabases.toString().contains(".db"));
	}

	@Test
	public void vstGivesNothingWhenTheHostHasNoContent() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			assertArrayEquals(NOTHING, ParserEpgUtils.parserVstEpg("one"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cachedAnswerServesWhenTheHostIsGone() {
		// The first lookup fills the cache. After the server stops the proxy still points at its
		// dead port, so the second answer can only come from the cache.
		ParserEpgUtils.parserEpg("cntv-one");
		EpgServer.stop();
		new ParserEpgUtils(context);
		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserEpg("cntv-one"));
	}

	@Test
	public void vstReplacesTheEarlierDayAndThenUsesTheStoredDatabase() throws Exception {
		// An older day's .gz and .db files and a lastModify of that day make it look as if an
		// earlier download was kept.
		File dir = ParserEpgUtils.getDiskDir(context, "epg");
		File oldGz = new File(dir, "20000101.gz");
		File oldDb = new File(dir, "20000101.db");
		assertTrue(oldGz.createNewFile() && oldDb.createNewFile());
		PrefsStore.putPref(context, "lastModify", "20000101");

		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserVstEpg("one"));
		String today = ParserEpgUtils.getTime(System.currentTimeMillis(), ParserEpgUtils.DATE_FORMAT);
		assertFalse(oldGz.exists() || oldDb.exists());
		assertTrue(new File(dir, today + ".db").exists());
		assertEquals(today, PrefsStore.getPrefWithDefault(context, "lastModify", ""));

		EpgServer.stop();
		// With the server down, this answer has to come from today's stored .db.
		assertArrayEquals(NOW_NEXT, ParserEpgUtils.parserVstEpg("one"));
	}

	@Test
	public void unknownSourceOrChannelGivesNothing() {
		// An unknown prefix and an unknown channel under each known prefix both give two nulls
		// instead of an error.
		assertArrayEquals(NOTHING, ParserEpgUtils.parserEpg("foo-one"));
		assertArrayEquals(NOTHING, ParserEpgUtils.parserEpg("cntv-none"));
		assertArrayEquals(NOTHING, ParserEpgUtils.parserEpg("bsl#none"));
		assertArrayEquals(NOTHING, ParserEpgUtils.parserEpg("tvmao-none"));
		assertArrayEquals(NOTHING, ParserEpgUtils.parserVstEpg("none"));
	}

	@Test
	public void allaVanDirIsMadeAndDeletedWithItsContents() throws Exception {
		File dir = ParserEpgUtils.getExternalAllaVanDir(context, "logos");
		assertTrue(dir.isDirectory());
		assertTrue(new File(dir, "sub").mkdir() && new File(dir, "sub/a.png").createNewFile());
		// deleteDir has to remove the nested folder and its file before it can remove dir itself.
		assertTrue(ParserEpgUtils.deleteDir(dir));
		assertFalse(dir.exists());
	}
}
