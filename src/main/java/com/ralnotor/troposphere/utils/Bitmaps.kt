package com.ralnotor.troposphere.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

/** Reads only the image's dimensions (outWidth, outHeight), without decoding its pixels. */
fun decodeSize(file: File): BitmapFactory.Options {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, options)
    return options
}

/** Decodes the image at 1/sampleSize of its size. */
fun decodeFile(file: File, sampleSize: Int): Bitmap {
    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize
    return BitmapFactory.decodeFile(file.path, options)
}
