/*
 * Receives a bitmap once it is ready; NoteImageSpan implements it.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.graphics.Bitmap

interface NoteImageListener {
  fun onImageReady(bitmap: Bitmap)
}
