@file:JvmName("NotesKt")

package com.ralnotor.troposphere.troponotes.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ralnotor.troposphere.troponotes.photo.getImagePath

const val CREATION_DATE = "creation_date"
const val URL = "url"
const val CONTENT = "content"
const val COLOR_LABEL = "color"
const val MODIFICATION_DATE = "modification_date"
const val STATUS_NEW = ""
const val STATUS = "status"
const val STATUS_UPLOADED = "uploaded"
const val STATUS_DELETED = "deleted"
const val COLOR_CODE = "color_code"
const val COLOR_VALUE = "color_value"
const val TITLE = "title"

// An unreadable file yields null from decodeFile, which ends up in the catch below
fun loadImageFromLocalDisc(name: String): Bitmap? = try {
    BitmapFactory.decodeFile(getImagePath(name))!!.also {
        // Only successful decodes are cached, so a missing file is tried again on the next call.
        imageCache[name] = it
    }
} catch (e: Exception) {
    null
}

internal val imageCache = HashMap<String, Bitmap>()

/**
 * Whole seconds truncated to Int, e.g. 12999 ms gives 12; this matches the modification dates
 * compared in syncNote.
 */
fun timestamp() = (System.currentTimeMillis() / 1000).toInt()
