package com.ralnotor.troposphere.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class PhotoScaler(private val context: Context) {
    /**
     * Attempts to scale the photo file to the specified dimension bounds while maintaining the orientations and
     * aspect ratio. If the bounds cannot be met for an image due to an OOM, retries with smaller dimension bounds
     *
     * @param photoFile       The photo file
     * @param maxWidth        The max width of the resulting scaled photo
     * @param maxHeight       The max height of the resulting scaled photo
     * @param deleteOriginal  Whether or not to the delete original file after scaling
     * @return                The scaled photo file
     */
    fun scalePhoto(photoFile: File, maxWidth: Int, maxHeight: Int = maxWidth, deleteOriginal: Boolean = false): File? {
        // Each pass shrinks both bounds, e.g. a maxWidth of 2000 tries 2000, then 1500, then 1000.
        // Only OutOfMemoryError moves on to the next pass; other failures return null from
        // scaleImage at once.
        for (boundScale in floatArrayOf(1f, 0.75f, 0.50f)) {
            try {
                return scaleImage(boundScale, photoFile, maxWidth, maxHeight, deleteOriginal)
            } catch (exception: OutOfMemoryError) {
                continue
            }

        }

        // Reached only when all three passes ran out of memory. It shows a dialog, so the context
        // must be able to host one.
        showOutOfMemoryDialog()
        return null//unable to scale the photo
    }

    private fun showOutOfMemoryDialog() {
        AlertDialog.Builder(context)
                .setTitle("Out of memory")
                .setPositiveButton("Ok") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun scaleImage(boundScale: Float, photoFile: File, widthBound: Int, heightBound: Int, deleteOriginal: Boolean): File? {
        val scaledWidthBound = widthBound * boundScale
        val scaledHeightBound = heightBound * boundScale
        var scaledPhotoFile: File? = null
        try {
            //Create the resized bitmap
            val originalSize = decodeSize(photoFile) //Check the size without allocating memory
            // The larger ratio keeps both sides within bounds, e.g. 4000x3000 into 2000x2000 gives
            // max(2, 1.5) = 2, which yields 2000x1500.
            val scalingFactor = Math.max(originalSize.outWidth / scaledWidthBound, originalSize.outHeight / scaledHeightBound)
            // The factor is truncated here, e.g. 2.5 becomes 2. The exact target size is applied
            // by createScaledBitmap.
            val bm = decodeFile(photoFile, scalingFactor.toInt())

            //Scale to the target size and apply the EXIF orientation
            val scaledBitmap = createScaledBitmap(
                    bm, (originalSize.outWidth / scalingFactor).toInt(),
                    (originalSize.outHeight / scalingFactor).toInt(),
                    getExifOrientation(photoFile))

            // The output file is named after the original's parent directory.
            scaledPhotoFile = compressBitmap(photoFile.parentFile.name, scaledBitmap)
            // The original is deleted only after the scaled file has been written.
            if (deleteOriginal) {
                deleteFile(photoFile)
            }
        } catch (exception: Exception) {
            deleteFile(scaledPhotoFile)
            return null
        }
        return scaledPhotoFile
    }

    private fun createScaledBitmap(src: Bitmap, dstWidth: Int, dstHeight: Int, orientation: Int): Bitmap {
        val m = Matrix()

        val width = src.width
        val height = src.height

        // The scale is computed from the decoded bitmap's actual size, which may differ from the
        // original size divided by the factor.
        if (width != dstWidth || height != dstHeight) {
            val sx = dstWidth / width.toFloat()
            val sy = dstHeight / height.toFloat()
            m.setScale(sx, sy)
        }

        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.postRotate(180f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.postRotate(90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> m.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.postRotate(-90f)
                m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> m.postRotate(-90f)
        }

        // Filtering smooths the result when the matrix scales or rotates the full source.
        return Bitmap.createBitmap(src, 0, 0, width, height, m, true)
    }

    /**
     * A missing or unreadable EXIF block counts as normal orientation.
     */
    private fun getExifOrientation(file: File): Int {
        try {
            return FileInputStream(file).use { stream ->
                val exif = ExifInterface(stream)
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (exception: Exception) {
            return ExifInterface.ORIENTATION_NORMAL
        }

    }

    @Throws(IOException::class)
    private fun compressBitmap(parentDir: String, bitmap: Bitmap): File {
        val photo = IOUtil.createTempFile(context, parentDir, "PHOTO_SCALED", "JPG")
        FileOutputStream(photo).use { fileOutputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream)
        }
        return photo
    }

    private fun deleteFile(photoFile: File?): Boolean {
        return photoFile != null && photoFile.delete()
    }

    companion object {
        /**
         * Reads only the dimensions and returns true when either side exceeds its bound.
         */
        fun isPhotoTooBig(photoFile: File, maxWidth: Int, maxHeight: Int = maxWidth): Boolean {
            val imageSize = decodeSize(photoFile)
            return imageSize.outWidth > maxWidth || imageSize.outHeight > maxHeight
        }
    }
}
