@file:JvmName("PhotoHandlerKt")

package com.ralnotor.troposphere.troponotes.photo

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.utils.IOUtil

import java.io.File

/**
 * These codes share the activity's result and permission dispatch, so they must differ from any
 * other codes registered there.
 */
const val REQUEST_CODE_TAKE_PHOTO = 1014
const val REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY = 1015
const val REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1016
const val MAX_PHOTO_SIZE = 1024

fun getImageFile(name : String) = File(imageDir, name)
fun getImagePath(name : String) = getImageFile(name).absolutePath
/**
 * Re-evaluated on every access. Throws if the notes document directory cannot be obtained.
 */
val imageDir: File
    get() = IOUtil.getDocumentDir(
        BaseApp.getInstance(), "notes",
        true
    )!!
