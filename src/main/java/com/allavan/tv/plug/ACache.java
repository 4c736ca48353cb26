/*
 * Keeps one UTF-8 string per key as a file in the given folder. Each file is named by the key's
 * MD5 hex digest, so any key becomes a fixed-length file name. Read and write errors are printed
 * and swallowed, and a failed read gives null.
 */
package com.allavan.tv.plug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The EPG answer cache: one file a key in its folder, named by the key's digest. */
public class ACache {

	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
	}

	public static ACache open(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new ACache(dir);
	}

	public void put(String key, String value) {
		try {
			Files.write(getFile(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAsString(String key) {
		File file = getFile(key);
		// A key that was never stored and a key whose read fails both give null, so callers can't
		// tell the two apart.
		if (!file.exists()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private File getFile(String key) {
		return new File(mDir, AllaVanUtils.hexDigest(key));
	}
}
