package com.ralnotor.troposphere.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * App-private document folders under the files dir.
 */
public final class IOUtil {

	private IOUtil() {
	}

	/** The folder filesDir/name, created if missing. */
	public static File getDocumentDir(Context context, String name) {
		return getDocumentDir(context, name, true);
	}

	/** The folder filesDir/name; created only when create is set. */
	public static File getDocumentDir(Context context, String name, boolean create) {
		File dir = new File(context.getFilesDir(), name);
		if (create && !dir.isDirectory()) dir.mkdirs();
		return dir;
	}

	/** A new empty file "prefix_<random>.ext" in the document folder dirName. */
	public static File createTempFile(Context context, String dirName, String prefix, String ext) throws IOException {
		return File.createTempFile(prefix + "_", "." + ext, getDocumentDir(context, dirName));
	}
}
