/*
 * Stand-in for the EPG hosts that the plug-in reaches and that can't be had here:
 * api.cntv.cn, epg-files.example (BSL), epg-data.example (the daily VST database)
 * and tvmao.example (the Tvmao service that the StreamHelper stand-in asks).
 * It serves, for whatever date a request names, the daily schedule of a listings file
 * (channel TAB HH:mm TAB title, each programme lasting until the next of its channel,
 * the last until midnight), and takes in every request as the JVM's HTTP proxy on 127.0.0.1.
 */
package epg;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgServer {

	private record Show(String time, String title, long start, long end) {
	}

	private static HttpServer sServer;
	private static List<String[]> sListings;

	/** Starts the stand-in on the listings and points the JVM's HTTP proxy at it. */
	public static void start(File listings) throws IOException {
		sListings = new ArrayList<>();
		for (String line : Files.readAllLines(listings.toPath(), StandardCharsets.UTF_8)) {
			String[] row = line.split("\t");
			if (row.length == 3) {
				sListings.add(row);
			}
		}
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		sServer.createContext("/", EpgServer::handle);
		sServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
	}

	/** Ends it; the proxy stays pointed at its port, so the hosts can't be reached. */
	public static void stop() {
		sServer.stop(0);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String[] path = uri.getPath().split("/");
		Map<String, String> query = new HashMap<>();
		if (uri.getQuery() != null) {
			for (String pair : uri.getQuery().split("&")) {
				String[] field = pair.split("=", 2);
				query.put(field[0], field.length > 1 ? field[1] : "");
			}
		}
		byte[] body = null;
		try {
			String host = String.valueOf(uri.getHost());
			if (host.equals("api.cntv.cn") && uri.getPath().equals("/epg/epginfo")) {
				body = cntv(query.get("c"), parse(query.get("d"), "yyyyMMdd"));
			} else if (host.equals("epg-files.example") && path.length == 5 && uri.getPath().startsWith("/zhibo_epg/item/") && path[4].endsWith(".json")) {
				body = bsl(path[3], parse(path[4].replace(".json", ""), "yyyy-MM-dd"));
			} else if (host.equals("epg-data.example") && path.length == 3 && path[1].equals("tvepg") && path[2].endsWith(".gz")) {
				body = vst(parse(path[2].replace(".gz", ""), "yyyyMMdd"));
			} else if (host.equals("tvmao.example") && uri.getPath().equals("/epg")) {
				body = tvmao(query.get("c"), Long.parseLong(query.get("s")), Long.parseLong(query.get("e")));
			}
		} catch (ParseException | JSONException | RuntimeException e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] cntv(String channel, long day) throws ParseException, JSONException {
		JSONArray program = new JSONArray();
		for (Show show : shows(channel, day)) {
			program.put(new JSONObject().put("t", show.title).put("st", show.start / 1000).put("et", show.end / 1000));
		}
		return utf8(new JSONObject().put(channel, new JSONObject().put("program", program)));
	}

	private static byte[] bsl(String channel, long day) throws ParseException, JSONException {
		JSONArray epgs = new JSONArray();
		for (Show show : shows(channel, day)) {
			epgs.put(new JSONObject().put("s", show.time).put("n", show.title));
		}
		return utf8(new JSONObject().put("epgs", epgs));
	}

	private static byte[] tvmao(String channel, long start, long end) throws ParseException, JSONException {
		JSONArray epgList = new JSONArray();
		for (long day = parse(format(start, "yyyyMMdd"), "yyyyMMdd"); day < end; day = nextDay(day)) {
			for (Show show : shows(channel, day)) {
				if (show.start < end && show.end > start) {
					epgList.put(new JSONObject().put("name", show.title).put("bdate", show.start).put("edate", show.end));
				}
			}
		}
		return utf8(new JSONArray().put(0).put(channel).put(new JSONObject().put("epgList", epgList)));
	}

	/** The gzip of a SQLite file whose table vst_tvepg holds every channel's programmes of the day. */
	private static byte[] vst(long day) throws ParseException, IOException {
		File file = new File(Files.createTempDirectory("vst").toFile(), "vst.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE vst_tvepg (vid TEXT, stime INTEGER, etime INTEGER, info TEXT)");
		Set<String> channels = new LinkedHashSet<>();
		for (String[] row : sListings) {
			channels.add(row[0]);
		}
		for (String channel : channels) {
			for (Show show : shows(channel, day)) {
				db.execSQL("INSERT INTO vst_tvepg (vid, stime, etime, info) VALUES (?, ?, ?, ?)",
						new Object[] { channel, show.start / 1000, show.end / 1000, show.title });
			}
		}
		db.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			Files.copy(file.toPath(), gzip);
		}
		SQLiteDatabase.deleteDatabase(file);
		file.getParentFile().delete();
		return bytes.toByteArray();
	}

	/** A channel's programmes on the day that starts at the given midnight, in the listings' order. */
	private static List<Show> shows(String channel, long day) throws ParseException {
		List<Show> shows = new ArrayList<>();
		String date = format(day, "yyyyMMdd");
		for (String[] row : sListings) {
			if (row[0].equals(channel)) {
				long start = parse(date + row[1], "yyyyMMddHH:mm");
				if (!shows.isEmpty()) {
					Show last = shows.remove(shows.size() - 1);
					shows.add(new Show(last.time, last.title, last.start, start));
				}
				shows.add(new Show(row[1], row[2], start, nextDay(day)));
			}
		}
		return shows;
	}

	private static long nextDay(long day) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(day);
		calendar.add(Calendar.DATE, 1);
		return calendar.getTimeInMillis();
	}

	private static long parse(String text, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(text).getTime();
	}

	private static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(time);
	}

	private static byte[] utf8(Object json) {
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}
}
