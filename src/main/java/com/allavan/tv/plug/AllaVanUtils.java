/*
 * Helpers for signing requests: a UUID stored in the preferences, the current time, Base64 and MD5
 * hex. The UUID is made once and read back from PrefsStore after that, so it outlives a restart;
 * hexDigest also names ACache's files.
 */
package com.allavan.tv.plug;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AllaVanUtils {

	private static final AllaVanUtils INSTANCE = new AllaVanUtils();

	public static AllaVanUtils getInstance() {
		return INSTANCE;
	}

	public String getOrCreateBiasenUuid(Context context) {
		String uuid = PrefsStore.getPrefWithDefault(context, "biasenUUID", "");
		// An empty stored value counts as missing, so the UUID is only created when nothing usable
		// was stored.
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			PrefsStore.putPref(context, "biasenUUID", uuid);
		}
		return uuid;
	}

	public long getServerTime() {
		return System.currentTimeMillis();
	}

	public static String base64EncodeString(String str) {
		// NO_WRAP leaves out line breaks, so the encoded text stays on one line when it is
		// appended to a URL.
		return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String hexDigest(String str) {
		try {
			StringBuilder builder = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
				// Masking with 0xff stops the sign extension of negative bytes, and %02x keeps
				// leading zeros: byte -1 gives "ff" and byte 10 gives "0a". The result is always
				// 32 lowercase hex characters.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
