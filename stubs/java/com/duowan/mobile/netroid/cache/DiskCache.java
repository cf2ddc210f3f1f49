// Replaces the modified Netroid library's cache.DiskCache (com.duowan.mobile.netroid.cache): own code written from the app's callers.
package com.duowan.mobile.netroid.cache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

/** Keeps fetched bytes as files in one directory, dropping the least recently used ones above the size limit. */
public class DiskCache {

	private final File mRootDirectory;
	private final int mMaxCacheSizeInBytes;

	public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
		mRootDirectory = rootDirectory;
		mMaxCacheSizeInBytes = maxCacheSizeInBytes;
	}

	/** The bytes stored for key, or null. */
	public synchronized byte[] get(String key) {
		File file = getFile(key);
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			file.setLastModified(System.currentTimeMillis());
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void put(String key, byte[] data) {
		mRootDirectory.mkdirs();
		try {
			Files.write(getFile(key).toPath(), data);
		} catch (IOException e) {
			return;
		}
		File[] files = mRootDirectory.listFiles();
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		for (int i = 0; total > mMaxCacheSizeInBytes && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private File getFile(String key) {
		return new File(mRootDirectory, UUID.nameUUIDFromBytes(key.getBytes()).toString());
	}
}
