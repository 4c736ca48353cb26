/*
 * Finds the current and next programme titles for a channel from one of several schedule sources,
 * and holds the storage and HTTP helpers those lookups use. parserEpg picks a source from the id
 * prefix. The JSON sources first look in mACache for a per-day entry keyed by id plus date, fetch
 * on a miss, store the response, then scan the programme list against the server time.
 * parserVstEpg instead downloads a gzipped SQLite file once per day, unpacks it into the disk
 * directory and queries it. The static parsers expect the constructor to have set mContext and
 * mACache first.
 */
package com.allavan.tv.plug;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.hzy.tvmao.model.legacy.api.StreamHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserEpgUtils {

	/**
	 * Per-day response cache shared by the JSON parsers, holding whole responses keyed by the epg
	 * id followed by that parser's date string.
	 */
	public static ACache mACache;
	/**
	 * Static so the parsers can use it without an instance; ParserURLUtils.getContext also fills
	 * it when it is still null.
	 */
	public static Context mContext;
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat BSL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The JSON parsers format both programme times and the current time with this pattern and
	 * parse them back, so comparisons use hour and minute only and ignore the date.
	 */
	public static final SimpleDateFormat BSL_TIME_FORMAT = new SimpleDateFormat("HH:mm");
	public Timer mTimer = new Timer();
	/**
	 * Filled with the channel id and a yyyy-MM-dd date in parserBslEpg.
	 */
	public static final String BSL_EPG_SERVER = "http://epg-files.example/zhibo_epg/item/%s/%s.json";
	public static final String EPG_SERVER = "http://epg-data.example/tvepg/%s/%s.json";

	/**
	 * Sets the shared static context and opens the cache in the epginfo subdirectory of
	 * getDiskDir; later instances replace both fields.
	 */
	public ParserEpgUtils(Context context) {
		mContext = context;
		mACache = ACache.open(getDiskDir(mContext, "epginfo"));
	}

	/**
	 * Uses internal storage when external storage is unmounted and removable, otherwise the app's
	 * Android/data folder on external storage, then appends path. If that directory neither exists
	 * nor can be created, it falls back to the internal package directory plus path without
	 * creating it.
	 */
	public static File getDiskDir(Context context, String path) {
		File file = null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && isExternalStorageRemovable()) {
			file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName());
		} else {
			if (getExternalDir(context) != null) {
				file = getExternalDir(context);
			} else {
				file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName());
			}
		}
		File file2 = new File(file.getPath() + File.separator + path);
		if (!(file2.exists() || file2.mkdirs())) {
			file2 = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + File.separator + path);
		}
		return file2;
	}

	/**
	 * Deletes depth first so each directory is empty before its own delete, and stops at the first
	 * child that fails, returning false and leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteDir(new File(file, children[i]))) {
					return false;
				}
			}
		}
		return file.delete();
	}

	/**
	 * Unlike getDiskDir, only the external branch includes path; with unmounted removable storage
	 * the internal package directory itself is used, and only the fallback after a failed mkdirs
	 * adds path.
	 */
	public static File getExternalAllaVanDir(Context context, String path) {
		File file = null;
		File file2 = new File(Environment.getExternalStorageDirectory().getPath() + "/AllaVan/" + path + "/");
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) {
			file = file2;
		} else {
			file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName());
		}
		file2 = new File(file.getPath());
		if (!(file2.exists() || file2.mkdirs())) {
			file2 = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + File.separator + path);
		}
		return file2;
	}

	public static File getExternalDir(Context context) {
		return new File(Environment.getExternalStorageDirectory().getPath() + ("/Android/data/" + context.getPackageName()));
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Before Gingerbread the platform check is not available, so storage counts as removable,
	 * which with an unmounted card sends callers to internal storage.
	 */
	public static boolean isExternalStorageRemovable() {
		return hasGingerbread() ? Environment.isExternalStorageRemovable() : true;
	}

	/**
	 * Parses a compact yyyyMMddHHmmss string in the default time zone; for example, a day string
	 * plus "000000" gives that day's local midnight in milliseconds.
	 */
	public static long strtotime(String str) {
		return date2TimeStamp(str, "yyyyMMddHHmmss");
	}

	/**
	 * Returns 0 instead of throwing when the string is null or does not match the format.
	 */
	public static long date2TimeStamp(String date_str, String format) {
		long timestamp = 0;
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
			timestamp = simpleDateFormat.parse(date_str).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	/**
	 * Streams the body into tempFile and renames it to file only after the whole body has been
	 * read, so file is written only by that final rename. Any status other than 200, or an I/O
	 * error, returns false.
	 */
	public static boolean downLoad(Context context, String urlStr, File file, File tempFile) {
		try {
			RandomAccessFile randomAccessFile;
			HttpURLConnection conn = getHttpURLConnection(urlStr);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				randomAccessFile = getRandomAccessFile(tempFile, 0);
			} else {
				return false;
			}
			InputStream is = conn.getInputStream();
			byte[] buffer = new byte[8192];
			while (true) {
				int len = is.read(buffer);
				if (len != -1) {
					randomAccessFile.write(buffer, 0, len);
				} else {
					randomAccessFile.close();
					is.close();
					tempFile.renameTo(file);
					return true;
				}
			}
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Mode rwd writes each chunk's content to the device synchronously; startIndex allows
	 * resuming, though downLoad always passes 0.
	 */
	public static RandomAccessFile getRandomAccessFile(File downloadFile, long startIndex) throws IOException {
		RandomAccessFile randomAccessFile = new RandomAccessFile(downloadFile, "rwd");
		randomAccessFile.seek(startIndex);
		return randomAccessFile;
	}

	/**
	 * Returns null for an empty URL, otherwise an unconnected GET connection with 5-second connect
	 * and read timeouts.
	 */
	public static HttpURLConnection getHttpURLConnection(String urlStr) throws IOException {
		HttpURLConnection conn = null;
		if (!TextUtils.isEmpty(urlStr)) {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
		}
		return conn;
	}

	/**
	 * Decompresses one gzip file into outFile in 1 KB chunks; any exception, including a corrupt
	 * archive, makes it return false.
	 */
	public static boolean Unzip(String zipPath, File outFile) {
		try {
			FileInputStream fis = new FileInputStream(zipPath);
			GZIPInputStream gzin = new GZIPInputStream(fis);
			FileOutputStream fos = new FileOutputStream(outFile);
			byte[] buf = new byte[1024];
			while (true) {
				int len = gzin.read(buf, 0, buf.length);
				if (len != -1) {
					fos.write(buf, 0, len);
				} else {
					fos.close();
					gzin.close();
					fis.close();
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The channel id is the second hyphen-separated part, for example "cntv-abc" gives "abc", used
	 * both as a request parameter and as the top-level key of the response. Returns {current,
	 * next}, and both stay null when nothing matches.
	 */
	public static String[] parserCntvEpg(String epgId) {
		String date = getTime(AllaVanUtils.getInstance().getServerTime(), DATE_FORMAT);
		String currentDateTime = getTime(AllaVanUtils.getInstance().getServerTime(), BSL_TIME_FORMAT);

		String[] currentEpg = new String[2];
		try {

			if (!TextUtils.isEmpty(epgId) && !TextUtils.isEmpty(date)) {
				String response = null;
				String id = epgId.split("\\-")[1];
				// A cached response for this id and day is used before any network request.
				if (mACache != null && !TextUtils.isEmpty(mACache.getAsString(epgId + date))) {
					response = mACache.getAsString(epgId + date);
				}
				if (TextUtils.isEmpty(response)) {
					String requestURL = String.format("http://api.cntv.cn/epg/epginfo?serviceId=cbox&c=%s&d=%s", id, date);
					response = getHttpResponseString(getHttpURLConnection(requestURL));
				}
				if (!TextUtils.isEmpty(response)) {
					// Stores the response under the same key whether it came from the cache or the
					// network.
					mACache.put(epgId + date, response);
					JSONObject epgs = new JSONObject(response).optJSONObject(id);

					if (epgs != null) {
						JSONArray epginfos = epgs.optJSONArray("program");
						if (epginfos != null && epginfos.length() > 0) {
							for (int i = 0; i < epginfos.length(); i++) {
								JSONObject epginfo = epginfos.getJSONObject(i);
								long startTime = epginfo.optLong("st", 0);
								long endTime = epginfo.optLong("et", 0);

								// Times st and et are in seconds, hence the multiply by 1000. For
								// example, a programme from 20:00 to 20:30 matches at 20:15; the
								// checks are strict, so a current time equal to either boundary
								// does not match that programme.
								Date sDate = BSL_TIME_FORMAT.parse(getTime(startTime * 1000, BSL_TIME_FORMAT));
								Date eDate = BSL_TIME_FORMAT.parse(getTime(endTime * 1000, BSL_TIME_FORMAT));
								Date cDate = BSL_TIME_FORMAT.parse(currentDateTime);
								if (cDate.before(eDate) && cDate.after(sDate)) {
									currentEpg[0] = epginfo.optString("t", "");
									// The next title stays null when the current programme is last
									// in the list.
									if (i + 1 < epginfos.length()) {
										currentEpg[1] = epginfos.getJSONObject(i + 1).optString("t", "");
									}
									return currentEpg;
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return currentEpg;
	}

	/**
	 * Receives only the id part after '#'. Entries carry just a start time s as HH:mm, so each
	 * programme ends where the next one starts. The last entry has no end, so once every earlier
	 * entry has failed to match, its name is taken as current with no time check and next stays
	 * null.
	 */
	public static String[] parserBslEpg(String epgId) {
		String date = getTime(AllaVanUtils.getInstance().getServerTime(), BSL_DATE_FORMAT);
		String currentDateTime = getTime(AllaVanUtils.getInstance().getServerTime(), BSL_TIME_FORMAT);
		String[] currentEpg = new String[2];
		String requestURL;
		String response = null;
		if (!(TextUtils.isEmpty(epgId) || TextUtils.isEmpty(date))) {
			if (mACache != null && !TextUtils.isEmpty(mACache.getAsString(epgId + date))) {
				response = mACache.getAsString(epgId + date);
			}
			if (TextUtils.isEmpty(response)) {
				requestURL = String.format(BSL_EPG_SERVER, epgId, date);
				try {
					response = getHttpResponseString(getHttpURLConnection(requestURL));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!TextUtils.isEmpty(response)) {
				mACache.put(epgId + date, response);
				try {
					JSONObject epgs = new JSONObject(response);
					JSONArray epginfos = epgs.getJSONArray("epgs");
					for (int i = 0; i < epginfos.length(); i++) {
						JSONObject epginfo = epginfos.getJSONObject(i);
						String time = epginfo.optString("s","");
						if(i+1 < epginfos.length()){
							JSONObject next = epginfos.getJSONObject(i+1);
							String nextTime = next.optString("s", "");
							Date sDate = BSL_TIME_FORMAT.parse(time);
							Date eDate = BSL_TIME_FORMAT.parse(nextTime);
							Date cDate = BSL_TIME_FORMAT.parse(currentDateTime);
							if (cDate.before(eDate) && cDate.after(sDate)) {
								currentEpg[0] = epginfo.optString("n", "");
								currentEpg[1] = next.optString("n", "");
								return currentEpg;
							}
						} else {
							currentEpg[0] = epginfo.optString("n", "");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return currentEpg;
	}

	/**
	 * Formats in the time zone of the given formatter, which for the shared formats here is the
	 * device default.
	 */
	public static String getTime(long timestamp, SimpleDateFormat format) {
		return format.format(new Date(timestamp));
	}

	/**
	 * Dispatches on the id prefix: "cntv-" and "tvmao-" ids are passed whole, while "bsl" ids must
	 * contain '#' and only the part after the first '#' is passed on, for example "bsl#abc" gives
	 * "abc". Any other id returns two nulls; epgId must not be null.
	 */
	public static String[] parserEpg(String epgId) {
		String[] currentEpg = new String[2];
		if (epgId.startsWith("cntv-")) {
			currentEpg = parserCntvEpg(epgId);
		} else if (epgId.startsWith("tvmao-")) {
			currentEpg = parserTvmaoEpg(epgId);
		} else if (epgId.startsWith("bsl") && epgId.contains("#")) {
			currentEpg = parserBslEpg(epgId.split("#")[1]);
		}
		return currentEpg;
	}

	/**
	 * Requests the whole local day, from midnight via strtotime to one day later. The response
	 * must be a JSON array whose third element holds epgList. Unlike parserCntvEpg, bdate and
	 * edate are already in milliseconds and are not scaled.
	 */
	public static String[] parserTvmaoEpg(String epgId) {
		String date = getTime(AllaVanUtils.getInstance().getServerTime(), DATE_FORMAT);

		String currentDateTime = getTime(AllaVanUtils.getInstance().getServerTime(), BSL_TIME_FORMAT);

		String[] currentEpg = new String[2];
		if (!TextUtils.isEmpty(epgId)) {
			String id = epgId.split("\\-")[1];
			long start = strtotime(date + "000000");
			String response = null;
			if (mACache != null && !TextUtils.isEmpty(mACache.getAsString(epgId + date))) {
				response = mACache.getAsString(epgId + date);
			}
			if (TextUtils.isEmpty(response)) {
				// schedule for the whole day starting at midnight
				response = StreamHelper.i(mContext).a(id, start, start + DateUtils.DAY_IN_MILLIS);
			}
			// Only responses containing a non-empty epgList literal are cached, so an empty
			// schedule is requested again on the next call.
			if (!TextUtils.isEmpty(response) && response.contains("\"epgList\":[{")) {
				mACache.put(epgId + date, response);
				try {
					JSONArray epgs = new JSONArray(response.trim());
					JSONArray epginfos = epgs.optJSONObject(2).optJSONArray("epgList");

					if (epginfos != null && epginfos.length() > 0) {
						for (int i = 0; i < epginfos.length(); i++) {
							JSONObject epginfo = epginfos.getJSONObject(i);
							long startTime = epginfo.optLong("bdate", 0);
							long endTime = epginfo.optLong("edate", 0);
							Date sDate = BSL_TIME_FORMAT.parse(getTime(startTime, BSL_TIME_FORMAT));
							Date eDate = BSL_TIME_FORMAT.parse(getTime(endTime, BSL_TIME_FORMAT));
							Date cDate = BSL_TIME_FORMAT.parse(currentDateTime);
							if (cDate.before(eDate) && cDate.after(sDate)) {
								currentEpg[0] = epginfo.optString("name", "");
								if (i + 1 < epginfos.length()) {
									currentEpg[1] = epginfos.getJSONObject(i + 1).optString("name", "");
								}
								return currentEpg;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return currentEpg;
	}

	/**
	 * Joins lines without separators, which keeps JSON intact but drops line breaks. A null
	 * connection or a non-200 status yields an empty string, which callers treat as a miss through
	 * TextUtils.isEmpty.
	 */
	public static String getHttpResponseString(HttpURLConnection conn) {
		StringBuilder builder = new StringBuilder();
		InputStream in = null;
		try {

			if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(in, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(isr);
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					builder.append(line);
				}
			}
			if (in != null) {
				in.close();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	/**
	 * Keeps one SQLite file per day, named after the yyyyMMdd date in the epg disk directory and
	 * tracked by the lastModify preference. The file is reused when lastModify equals today and
	 * the file is non-empty; otherwise it is downloaded as .gz through a .tmp file, gunzipped to
	 * .db and opened. If the download or unzip fails, db stays null and both entries are null.
	 */
	public static String[] parserVstEpg(String epgId) {
		SQLiteDatabase db = null;
		String epg[] = new String[2];
		String date = getTime(AllaVanUtils.getInstance().getServerTime(), DATE_FORMAT);
		if (date.equals(PrefsStore.getPrefWithDefault(mContext, "lastModify", ""))
				&& new File(getDiskDir(mContext, "epg") + File.separator + date + ".db").exists()
				&& new File(getDiskDir(mContext, "epg") + File.separator + date + ".db").length() > 0) {
			db = SQLiteDatabase.openDatabase(getDiskDir(mContext, "epg") + File.separator + date + ".db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			boolean flag = downLoad(mContext, String.format("http://epg-data.example/tvepg/%s.gz", date), new File(getDiskDir(mContext, "epg") + File.separator + date + ".gz"), new File(getDiskDir(mContext, "epg") + File.separator + date + ".tmp"));
			if (flag) {
				flag = Unzip(getDiskDir(mContext, "epg") + File.separator + date + ".gz", new File(getDiskDir(mContext, "epg") + File.separator + date + ".db"));
				if (flag) {
					db = SQLiteDatabase.openDatabase(getDiskDir(mContext, "epg") + File.separator + date + ".db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					// remove the files of the previously stored day
					if (!date.equals(PrefsStore.getPrefWithDefault(mContext, "lastModify", ""))) {
						// The previous day's files are removed from both the external and the
						// internal locations because getDiskDir may have placed them in either.
						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) {
							if(getExternalDir(mContext) != null){
								File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mContext.getPackageName() + File.separator + "epg" + File.separator + String.format("%s.gz", PrefsStore.getPrefWithDefault(mContext, "lastModify", "")));
								if (file.exists()) {
									file.delete();
								}
								file = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mContext.getPackageName() + File.separator + "epg" + File.separator + String.format("%s.db", PrefsStore.getPrefWithDefault(mContext, "lastModify", "")));
								if (file.exists()) {
									file.delete();
								}
							}
						}
						File file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + mContext.getPackageName() + File.separator + "epg" + File.separator + String.format("%s.gz", PrefsStore.getPrefWithDefault(mContext, "lastModify", "")));
						if (file.exists()) {
							file.delete();
						}
						file = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + mContext.getPackageName() + File.separator + "epg" + File.separator + String.format("%s.db", PrefsStore.getPrefWithDefault(mContext, "lastModify", "")));
						if (file.exists()) {
							file.delete();
						}
					}
					// Recorded only after a successful unzip and after the old day's file names
					// were built from it; updating it earlier would lose those names.
					PrefsStore.putPref(mContext, "lastModify", date);
				}
			}
		}
		if (db != null) {
			String columns[] = new String[] { "vid", "stime", "etime", "info" };
			String selection = "vid=?";
			String selectionArgs[] = { epgId };
			// Rows whose vid equals epgId. No ORDER BY is given, so the next title is simply the
			// following row in the order SQLite returns.
			Cursor cursor = db.query("vst_tvepg", columns, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// stime and etime are Unix seconds, so the server time in milliseconds is
					// divided by 1000 before comparing.
					int curTime = (int) (AllaVanUtils.getInstance().getServerTime() / 1000);
					int stime = cursor.getInt(cursor.getColumnIndex("stime"));
					int etime = cursor.getInt(cursor.getColumnIndex("etime"));
					// Half-open interval: a row with stime 1000 and etime 2000 matches 1000
					// through 1999, and at 2000 the following row matches instead.
					if ((curTime >= stime) && (curTime < etime)) {
						epg[0] = cursor.getString(cursor.getColumnIndex("info"));
						// The next title is an empty string when the match is the last row,
						// whereas the JSON parsers leave it null.
						if (!cursor.isLast()) {
							cursor.moveToNext();
							epg[1] = cursor.getString(cursor.getColumnIndex("info"));
						} else {
							epg[1] = "";
						}
						break;
					}
					cursor.moveToNext();
				}
			}
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return epg;
	}

}
