@file:JvmName("CacheIOKt")

package com.ralnotor.troposphere.cache

import android.content.Context
import android.content.SharedPreferences

import com.ralnotor.troposphere.BaseApp

import java.io.File
import java.io.InputStream
import java.io.OutputStream

import android.widget.ProgressBar

private val CACHE_KEY = "cache"
private val CACHE_VERSION = "version"

/**
 * All cache state, including the extracted version, lives in the private "cache" preferences file.
 */
internal fun preferences(): SharedPreferences {
    return app.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE)
}

internal fun getVersionCode(): Int {
    return app.packageManager
            .getPackageInfo(app.packageName, 0).versionCode
}

/**
 * True only when every asset in assets opens. The first failure returns false.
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
 * Sits beside the app's cache directory, not inside it.
 */
internal val webCacheDir = File(app.cacheDir.parent, "webcache");
internal val assets = listOf("webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin")

/**
 * Closes both streams and returns the running byte total. This lets progress span all files in one
 * extraction.
 */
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
 * Copies in 256 KiB chunks, updating progress once before the first write and again after each
 * read.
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

fun changeProgress(progressBar: ProgressBar, extracted: Long, toExtract: Long) {
    // Progress is a percentage of all assets combined, e.g. 5 MB of 20 MB gives 25. If toExtract
    // is 0, the division throws on the UI thread.
    progressBar.post { progressBar.progress = (extracted * 100 / toExtract).toInt() }
}
