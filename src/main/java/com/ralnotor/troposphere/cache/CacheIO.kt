/*
 * Copies the bundled database assets into a webcache folder next to the app's cache directory, and
 * uses the app version code to track whether that copy is current. isDataValid decides whether
 * extraction is needed. extractDatabases shows a progress bar, then on a background thread sums
 * the asset sizes, runs checkStorage, copies each asset through writeDataFromStream and copyTo,
 * and stores the version code last. An extraction that stops before the end therefore never
 * records the current version.
 */
package com.ralnotor.troposphere.cache

import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.vending.expansion.downloader.Helpers
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.R
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.logging.TropoLogger

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

import kotlin.concurrent.thread

private val CACHE_KEY = "cache"
private val CACHE_VERSION = "version"

/**
 * All cache state lives in a private preferences file named by CACHE_KEY.
 */
internal fun preferences(): SharedPreferences {
    return app.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE)
}

internal fun getVersionCode(): Int {
    return app.packageManager
            .getPackageInfo(app.packageName, 0).versionCode
}

/**
 * True only when every name in assets opens under database/; the first one that throws makes the
 * result false.
 */
internal fun hasBundledDatabases(): Boolean {
    for (asset in assets) {
        try {
            app.getAssets().open("database/$asset").close()
        } catch (e: Exception) {
            return false
        }
    }
    return true
}

internal val app = BaseApp.getInstance()
/**
 * Built from the parent of cacheDir, so this folder sits beside the cache directory, not inside
 * it.
 */
internal val webCacheDir = File(app.cacheDir.parent, "webcache");
internal val assets = listOf("webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin")

fun File.writeDataFromStream(inputStream: InputStream, progressBar: ProgressBar, extracted: Long, toExtract: Long): Long {
    var extracted = extracted
    inputStream.use { input ->
        this.outputStream().use { fileOut ->
            extracted = input.copyTo(fileOut, progressBar, extracted, toExtract)
        }
    }
    return extracted
}

/**
 * Returns the running total: the passed extracted value plus every byte copied, so calls for
 * several files share one count. It reads 262144 bytes at a time until read returns -1. Progress
 * is reported once before the first write and again after each read.
 */
fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, extracted: Long, toExtract: Long): Long {
    var extracted = extracted
    val bufferSize = 1024 * 256
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)

    changeProgress(progressBar, extracted, toExtract)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        extracted += bytes
        bytes = read(buffer)

        changeProgress(progressBar, extracted, toExtract)
    }
    return extracted
}

/**
 * The update is posted to the bar, since this runs on the extraction thread; for example, 50 of
 * 200 bytes gives 25.
 */
fun changeProgress(progressBar: ProgressBar, extracted: Long, toExtract: Long) {
    progressBar.post { progressBar.progress = (extracted * 100 / toExtract).toInt() }
}

class CacheIO private constructor() {
    companion object {
        @JvmStatic
        fun isDataValid(): Boolean {
            // Reads 0 when no extraction has ever been recorded.
            val version = preferences().getInt(CACHE_VERSION, 0)
            // Data also counts as valid when the assets are missing, because there is then nothing
            // to extract.
            return version == getVersionCode() || !hasBundledDatabases()
        }

        @JvmStatic
        fun extractDatabases(activity: TroposphereActivity) {
            // This part runs on the caller's thread and changes views, so it must be called from
            // the UI thread.
            val progressLayout = activity.findViewById<View>(R.id.progress_layout)!!
            progressLayout.visibility = View.VISIBLE;
            val statusView = activity.findViewById<TextView>(R.id.download_status)!!
            statusView.text = "Extracting database"
            val bar = activity.findViewById<ProgressBar>(R.id.progress_bar)!!
            bar.visibility = View.VISIBLE
            bar.progress = 0
            bar.max = 100

            thread {
                // Sum the bundled sizes first so the free space can be checked
                var total = 0L
                for (name in assets) {
                    // Each asset stream is closed right after its available() count is added.
                    getAsset(name).use { total += it.available() }
                }
                if (checkStorage(activity, total)) {
                    webCacheDir.mkdirs()
                    var extracted = 0L
                    for (name in assets) {
                        // extracted carries over from file to file, so the bar moves once from 0
                        // to 100 across all three assets.
                        extracted = getCacheFile(name).writeDataFromStream(getAsset(name), bar, extracted, total)
                    }
                    preferences().edit().putInt(CACHE_VERSION, getVersionCode()).apply()
                }
            }
        }

        internal fun checkStorage(activity: TroposphereActivity, size: Long): Boolean {
            // Old copies are deleted first so the space they hold counts as free in the check
            // below.
            for (name in assets) {
                val file = getCacheFile(name)
                if (file.exists()) {
                    file.delete()
                }
            }

            // Free space is read for the file system that holds filesDir.
            val stats = StatFs(activity.filesDir.absolutePath)

            if (stats.availableBytes < size) {
                showLowStorageError(activity)
                return false
            }

            return true
        }

        private fun showLowStorageError(activity: TroposphereActivity) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Not enough free storage space", Toast.LENGTH_LONG).show()
            }
        }

        internal fun deleteObb() {
            // Builds the main expansion file name for the current version code; the result of the
            // deletion is only logged.
            val filename = Helpers.getExpansionAPKFileName(app, true, getVersionCode())
            val full_path: String = Helpers.generateSaveFileName(app, filename)

            val deleted = File(full_path).delete()
            TropoLogger.d("webcache", "obb deletion status: $deleted")
        }

        @JvmStatic
        fun getCacheFile(asset: String): File {
            return File(webCacheDir, asset)
        }

        fun getAsset(asset: String): InputStream {
            return app.assets.open("database/$asset")
        }

        @JvmStatic
        fun getCacheStream(asset: String): FileInputStream {
            val cacheFile = getCacheFile(asset)
            return FileInputStream(cacheFile)
        }
    }
}
