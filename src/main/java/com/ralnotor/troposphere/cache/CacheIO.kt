package com.ralnotor.troposphere.cache

import android.os.StatFs
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.vending.expansion.downloader.Helpers
import com.ralnotor.troposphere.R
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.logging.TropoLogger

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import kotlin.concurrent.thread

class CacheIO private constructor() {
    companion object {
        @JvmStatic
        fun isDataValid(): Boolean {
            // A stored version of 0 means extraction never finished. The data counts as valid if
            // it matches the current version code, or if there is nothing bundled to extract.
            val version = preferences().getInt("version", 0)
            return version == getVersionCode() || !hasBundledDatabases()
        }

        @JvmStatic
        fun extractDatabases(activity: TroposphereActivity) {
            val progressLayout = activity.findViewById<View>(R.id.progress_layout)!!
            progressLayout.visibility = View.VISIBLE;
            val statusView = activity.findViewById<TextView>(R.id.download_status)!!
            statusView.text = "Extracting database"
            val bar = activity.findViewById<ProgressBar>(R.id.progress_bar)!!
            bar.visibility = View.VISIBLE
            bar.progress = 0
            bar.max = 100

            // Runs on a worker thread, so progress bar updates are posted to the bar rather than
            // set directly.
            thread {
                // Sum the bundled sizes first so the free space can be checked
                var total = 0L
                for (name in assets) {
                    // Each asset stream's available() is taken as that asset's size for the free
                    // space check.
                    getAsset(name).use { total += it.available() }
                }
                // Aborts with nothing written if space is short; the version is then not stored,
                // so isDataValid stays false.
                if (checkStorage(activity, total)) {
                    webCacheDir.mkdirs()
                    var extracted = 0L
                    for (name in assets) {
                        extracted = getCacheFile(name).writeDataFromStream(getAsset(name), bar, extracted, total)
                    }
                    // Written only after all assets are copied, so an interrupted extraction is
                    // redone next time.
                    preferences().edit().putInt("version", getVersionCode()).apply()
                }
            }
        }

        /**
         * Old cache files are deleted before free space is measured, so the space they held counts
         * as available. Returns false and shows a toast when fewer than size bytes are free.
         */
        internal fun checkStorage(activity: TroposphereActivity, size: Long): Boolean {
            for (name in assets) {
                val file = getCacheFile(name)
                if (file.exists()) {
                    file.delete()
                }
            }

            val stats = StatFs(activity.filesDir.absolutePath)

            if (stats.availableBytes < size) {
                showLowStorageError(activity)
                return false
            }

            return true
        }

        private fun showLowStorageError(activity: TroposphereActivity) {
            // Called from the extraction thread; the Toast has to be shown on the UI thread.
            activity.runOnUiThread {
                Toast.makeText(activity, "Not enough free storage space", Toast.LENGTH_LONG).show()
            }
        }

        internal fun deleteObb() {
            // Deletes the main expansion file for the current version code. A failed delete is
            // only logged.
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
            // Paths are relative to the bundled "database" asset folder. open throws if the asset
            // is missing.
            val stream = app.assets.open("database/$asset")!!
            return stream
        }

        @JvmStatic
        fun getCacheStream(asset: String): FileInputStream {
            val cacheFile = getCacheFile(asset)
            return FileInputStream(cacheFile)
        }
    }
}
