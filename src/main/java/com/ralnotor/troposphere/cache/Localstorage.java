package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * App-private key/value files addressed by {@code http://localstorage/<path>} URLs. Each URL maps
 * to the file {@code <filesDir>/localstorage/<path>}.
 */
public final class Localstorage {

	static final String PREFIX = "http://localstorage/";

	private Localstorage() {
	}

	static File file(String localUrl) {
		String path = localUrl.startsWith(PREFIX) ? localUrl.substring(PREFIX.length()) : localUrl;
		return new File(new File(BaseApp.getInstance().getFilesDir(), "localstorage"), path);
	}

	/** The stored bytes, or null when nothing is stored under the URL. */
	public static synchronized byte[] get(String localUrl) {
		File f = file(localUrl);
		if (!f.isFile()) return null;
		try {
			return Utils.readDataFromStream(new FileInputStream(f));
		} catch (IOException e) {
			TropoLogger.e("localstorage", e, "unable to read %s", localUrl);
			return null;
		}
	}

	/** Replaces the stored bytes; the file is written beside and then renamed into place. */
	public static synchronized void put(String localUrl, byte[] data) {
		try {
			WebCache.writeFile(file(localUrl), data);
		} catch (IOException e) {
			TropoLogger.e("localstorage", e, "unable to write %s", localUrl);
		}
	}

	public static synchronized void remove(String localUrl) {
		file(localUrl).delete();
	}
}
