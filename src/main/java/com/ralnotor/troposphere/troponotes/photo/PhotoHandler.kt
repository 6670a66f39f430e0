/*
 * Lets a note gain a photo, either from a camera app or picked from the gallery, and stores it
 * under the notes document directory. takePhoto picks the route: a chooser dialog when both kinds
 * of app resolve, otherwise the one that does. Either route first creates an empty temp .jpg, kept
 * in mCurrentPhotoPath, and then starts the external activity with this object registered as
 * result handler on the controller's activity. The result is handled on a background thread.
 * Gallery content is copied into the temp file, the photo is scaled down when too big and renamed
 * to a random UUID name, and then view.onPhotoTaken is posted through the controller.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.interfaces.ActivityResultHandler
import com.ralnotor.troposphere.interfaces.PermissionHandler
import com.ralnotor.troposphere.troponotes.NotesView
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.database.timestamp
import com.ralnotor.troposphere.troponotes.databinding.DialogSelectPhotoTypeBinding
import com.ralnotor.troposphere.utils.IOUtil
import com.ralnotor.troposphere.utils.PhotoScaler

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlin.concurrent.thread

/**
 * Request codes route each activity result and permission callback back to this handler, so they
 * must not collide with other request codes the activity routes.
 */
const val REQUEST_CODE_TAKE_PHOTO = 1014
const val REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY = 1015
const val REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1016
/**
 * Passed to PhotoScaler as the first size bound, with Integer.MAX_VALUE as the second, so only
 * this bound is finite.
 */
const val MAX_PHOTO_SIZE = 1024

fun getImageFile(name : String) = File(imageDir, name)
fun getImagePath(name : String) = getImageFile(name).absolutePath
/**
 * Resolved again through IOUtil on each access; the !! makes any access throw when no directory is
 * returned.
 */
val imageDir: File
    get() = IOUtil.getDocumentDir(
        BaseApp.getInstance(), "notes",
        true
    )!!

class PhotoHandler(private val view: NotesView) : ContextWrapper(view.controller), ActivityResultHandler,
    PermissionHandler {


    /**
     * Temp file made by createImageFile: the camera writes into it, and gallery content is copied
     * into it. It must be set before a result arrives, because onActivityResult dereferences it
     * with !!.
     */
    private var mCurrentPhotoPath: File? = null
    /**
     * Chooser dialog shown by takePhoto; both launch methods dismiss it, which does nothing when
     * they were called directly.
     */
    var dialog: Dialog? = null
    val controller: TropoNotesController
        get() = view.controller

    fun takePhoto() {
        // When neither a camera nor a gallery app resolves, takePhoto does nothing.
        if (isCameraSupported() && isGallerySupported()) {
            val binding = DialogSelectPhotoTypeBinding.inflate(controller.layoutInflater).apply {
                handler = this@PhotoHandler
            }
            dialog = AlertDialog.Builder(this).apply {
                setView(binding.root)
            }.create().apply {
                show()
            }
        } else if (isCameraSupported()) {
            launchCameraApp()
        } else if (isGallerySupported()) {
            selectPhotoFromGallery()
        }
    }

    private fun isGallerySupported(): Boolean =
        Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }.resolveActivity(packageManager) != null

    private fun isCameraSupported(): Boolean =
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(packageManager) != null

    /**
     * If the temp file cannot be created, the method returns early and leaves the dialog open.
     */
    fun launchCameraApp(v : View? = null) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Create the File where the photo should go
        val photoFile: File = try {
            createImageFile()
        } catch (ex: IOException) {
            // Error occurred while creating the File
            return
        }
        // Continue only if the File was successfully created
        val photoURI = FileProvider.getUriForFile(
            this,
            controller.packageName + ".fileprovider",
            photoFile
        )
        // The camera app writes the full image to this FileProvider content URI instead of
        // returning it in the result Intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        startIntent(takePictureIntent, REQUEST_CODE_TAKE_PHOTO)
        dialog?.dismiss()
    }

    fun selectPhotoFromGallery(v : View? = null) {
        // Only WRITE_EXTERNAL_STORAGE is checked. When it is missing, both write and read are
        // requested, and onRequestPermissionsResult calls this method again.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
            }
            try {
                // Only the side effect is needed here: the new temp file becomes the copy target,
                // read later through mCurrentPhotoPath.
                createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                return
            }
            startIntent(intent, REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY)
        } else {
            // Registration comes before the request so the activity can route the callback here;
            // onRequestPermissionsResult removes it again.
            controller.activity.addPermissionHandler(
                REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE,
                this
            )
            ActivityCompat.requestPermissions(
                controller.activity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE
            )
        }
        // Runs on both branches, so the chooser also closes while the permission prompt is shown.
        dialog?.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE) {
            // Rechecks the permission instead of reading grantResults. If it is granted, the
            // gallery flow restarts; otherwise the request simply ends.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                selectPhotoFromGallery()
            }
            controller.activity.removePermissionHandler(
                REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE,
                this
            )
        }

    }

    /**
     * If no app resolves the intent, no handler is registered and nothing starts, so no result
     * ever arrives.
     */
    private fun startIntent(intent: Intent, requestCode: Int) {
        // Ensure that there's an activity to handle the intent
        if (intent.resolveActivity(packageManager) == null) return
        controller.activity.addActivityResultHandler(requestCode, this)
        controller.activity.startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_TAKE_PHOTO -> {
                if (resultCode == Activity.RESULT_OK) {
                    thread {
                        // shouldDelete is true for camera photos and false for gallery copies.
                        tryToScalePhoto(mCurrentPhotoPath!!, true)
                    }
                }
            }
            REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY -> {
                if (resultCode == Activity.RESULT_OK) {
                    thread {
                        try {
                            // A missing result URI makes data!!.data!! throw inside the try, and
                            // the catch turns that into a silent return.
                            val inputStream = contentResolver.openInputStream(data!!.data!!)
                            inputStream!!.use { input ->
                                FileOutputStream(mCurrentPhotoPath).use { input.copyTo(it) }
                            }
                        } catch (ex: Exception) {
                            // Content that cannot be opened or read leaves the note as it is.
                            return@thread
                        }
                        tryToScalePhoto(mCurrentPhotoPath!!, false)
                    }
                }
            }
            else -> return
        }
        // Both result handlers are cleared after either known request code, even while the
        // background thread is still working.
        controller.activity.clearResultHandler(REQUEST_CODE_SELECT_PHOTO_FROM_GALLERY)
        controller.activity.clearResultHandler(REQUEST_CODE_TAKE_PHOTO)

    }

    /**
     * Creates new photo-file
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile inserts random characters between the timestamp prefix and .jpg and
        // creates the empty file.
        return File.createTempFile(
            timestamp().toString(),  /* prefix */
            ".jpg",  /* suffix */
            imageDir /* directory */
        ).also { mCurrentPhotoPath = it }
    }

    /**
     * A null result from scalePhoto keeps the original file. On success the original is deleted
     * and the scaled file takes its place.
     */
    private fun tryToScalePhoto(photo: File, shouldDelete: Boolean) {
        // Scale the photo down if it is too large
        var path = photo
        if (PhotoScaler.isPhotoTooBig(path, MAX_PHOTO_SIZE, Integer.MAX_VALUE)) {
            val scaledPath =
                PhotoScaler(controller).scalePhoto(
                    path,
                    MAX_PHOTO_SIZE,
                    Integer.MAX_VALUE,
                    shouldDelete
                )
            if (scaledPath != null) {
                path.delete()
                path = scaledPath
            }
        }
        // The final name is a bare UUID without extension, placed in imageDir through
        // getImageFile.
        val name = UUID.randomUUID().toString()
        val imageFile = getImageFile(name)
        path.renameTo(imageFile)
        // The callback is posted through the controller instead of being called from this
        // background thread.
        controller.post { view.onPhotoTaken(imageFile) }
    }

}
