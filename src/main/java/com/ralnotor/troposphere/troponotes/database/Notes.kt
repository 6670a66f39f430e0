/*
 * Keeps notes in a local Room database and, while online mode is on and a user id is set, mirrors
 * changes through an OnlineNotes instance. Most operations start a new background thread for the
 * DAO work and hand results back through controller.post, a WebCache listener or a
 * NoteImageListener. Deleting a note the user removed is a soft delete: the row and its file
 * statuses are kept with status STATUS_DELETED. Removing a note because of a remote change deletes
 * the rows outright. Images are looked up in the shared imageCache, then on local disk, and then
 * through OnlineNotes. Remote records passed to syncNote win only when their modification date is
 * newer.
 */
package com.ralnotor.troposphere.troponotes.database

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.LiveData
import androidx.room.Room
import com.google.firebase.database.FirebaseDatabase
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.troponotes.Colors
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.photo.NoteImageListener
import com.ralnotor.troposphere.troponotes.photo.imageDir
import com.ralnotor.troposphere.troponotes.photo.getImageFile
import com.ralnotor.troposphere.troponotes.photo.getImagePath
import com.ralnotor.troposphere.troponotes.toHexColor
import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import kotlin.concurrent.thread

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
        imageCache[name] = it
    }
} catch (e: Exception) {
    null
}

/**
 * Top-level, so it is shared by every Notes instance; it is keyed by image name and emptied by
 * clearImages, which recycles each bitmap first.
 */
internal val imageCache = HashMap<String, Bitmap>()

/**
 * Seconds since the epoch truncated to Int, for example 1_700_000_123_456 ms becomes
 * 1_700_000_123.
 */
fun timestamp() = (System.currentTimeMillis() / 1000).toInt()

class Notes(val controller: TropoNotesController) {

    // Holds only the most recent NoteThread, so cancel() affects the latest callback-style getNote
    // and no earlier one.
    private var noteThread: NoteThread? = null
    // Non-null only while checkSynchronizationStatus last found the online database usable.
    private var onlineNotes: OnlineNotes? = null

    private val database: NoteDatabase

    init {
        try {
            // Firebase accepts this setting only before the database is first used, so a later
            // Notes instance gets an exception here, which is swallowed.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        } catch (ignored : Exception) {
        }

        database = synchronized(NoteDatabase::class) {
            Room.databaseBuilder(BaseApp.getInstance().applicationContext, NoteDatabase::class.java, "tropo_notes.db").build()
        }

        checkSynchronizationStatus()
        NotificationCenter.bind(this)
    }

    internal fun getDao() = database.noteDao()

    @NotificationMethod("firebase.login", "firebase.registration", "firebase.logout")
    fun checkSynchronizationStatus() {
        if(isOnlineDatabaseUsable()) {
            if(onlineNotes == null) {
                onlineNotes = OnlineNotes(this)
                onlineNotes?.synchronize()
            }
        }
        else {
            onlineNotes?.destroy()
            onlineNotes = null
        }
    }

    private fun isOnlineDatabaseUsable(): Boolean {
        return controller.mod.onlineMode && Environment.env["user_id"] != null
    }

    fun addNote(url: String, title: String, color: String?, content: String) {
        thread {
            val oldNote = getDao().findNoteByUrl(url)
            // Nothing is written when the stored live note has the same content and color; a
            // title-only change is dropped, and a soft-deleted note with identical content is
            // saved again, which revives it.
            if(oldNote != null && oldNote.status != STATUS_DELETED && oldNote.content == content && oldNote.color == color) {

                return@thread
            }

            // Example: old content references a.jpg and b.jpg and new content only b.jpg, so a.jpg
            // is removed.
            val filesToDelete = getFilesToDelete(oldNote?.content, content)

            val newNote = Note(url, title, color, content, timestamp())

            if(oldNote == null) {
                NotesAnalytics.onAdd(url)
                getDao().insert(newNote)
            }
            else {
                // Keeps the original creation date; the modification date is the new timestamp.
                newNote.creationDate = oldNote.creationDate
                getDao().update(newNote)
            }

            filesToDelete.forEach {
                getImageFile(it).delete()
                // The status is marked deleted rather than removed, so the record of the file
                // stays in the database.
                getDao().setFileStatus(FileStatus(it, url, STATUS_DELETED))
            }

            onlineNotes?.addNote(newNote, filesToDelete)
        }
    }

    private fun getFilesToDelete(oldContent: String?, newContent: String) =
            parseImageNames(oldContent).apply { removeAll(parseImageNames(newContent)) }

    // Answers with JSON holding url, content, color label, the resolved color value and its hex
    // form; a missing or soft-deleted note gives NOT_FOUND.
    fun getNote(url: String, listener: WebCache.AsyncRequestListener?, colors: Colors) {
        thread {
            val note = getDao().findNoteByUrl(url)
            if(note == null || note.status == STATUS_DELETED) {
                CacheResponse.NOT_FOUND.notifyListener(listener)
            }
            else {
                val colorValue = colors.getColorValue(note.color)
                CacheResponse.jsonResponse(
                        Utils.json(URL, note.url, CONTENT, note.content, COLOR_LABEL, note.color,
                        COLOR_VALUE, colorValue, COLOR_CODE, colorValue.toHexColor())
                ).notifyListener(listener)
            }
        }
    }

    fun getNote(url: String, callback: (Note?) -> Unit) {
        noteThread = NoteThread(url, callback).apply { start() }
    }

    fun deleteNote(baseUrl: String, deleteFromFirebase: Boolean = true) {
        thread {
            // File statuses are handled before the note, so each image file is deleted first.
            val files = getDao().getFiles(baseUrl)

            files.forEach {
                getImageFile(it.name).delete()

                if(deleteFromFirebase) {
                    it.status = STATUS_DELETED
                    getDao().setFileStatus(it)
                }
                else {
                    getDao().deleteStatus(it)
                }
            }

            if(deleteFromFirebase) {
                val note = getDao().findNoteByUrl(baseUrl)
                if(note == null) {

                    // The file statuses above have already changed, but no analytics event, online
                    // delete or note update happens.
                    return@thread
                }

                NotesAnalytics.onDelete()

                onlineNotes?.deleteNote(note, files.map { it.name})

                // Soft delete: title, color, content and both dates are kept, and only the status
                // changes.
                getDao().update(Note(baseUrl, note.title, note.color, note.content,
                        note.creationDate, note.modificationDate, STATUS_DELETED))
            }
            else {
                // Used when a remote deletion is applied, so nothing is sent back to OnlineNotes.
                getDao().delete(Note(baseUrl))
            }
        }
    }

    fun setFileStatus(name: String, url: String, status: String) {
        thread {
            getDao().setFileStatus(FileStatus(name, url, status))
        }
    }

    // Runs the query on the caller's thread; the database builder does not allow main-thread
    // queries, so Room rejects a call from the main thread.
    fun isFileUploaded(name: String): Boolean {
        val status = getDao().getFileStatus(name)
        return status?.status == STATUS_UPLOADED
    }

    fun getNotes(action: (LiveData<List<Note>>) -> Unit) {
        thread {
            val notes = getDao().notes()
            controller.post {
                action.invoke(notes)
            }
        }
    }

    fun getAllNotes(action: (ArrayList<Note>) -> Unit) {
        thread {
            // Copies the DAO result into a new ArrayList before handing it over.
            val list = ArrayList(getDao().allNotes())
            controller.post {
                action.invoke(list)
            }
        }
    }

    fun getImage(name: String, listener: NoteImageListener) {
        // If the disk load succeeds, loadImageFromLocalDisc also puts the bitmap in imageCache. If
        // both lookups fail and onlineNotes is null, the listener is never called.
        val bitmap = imageCache[name] ?: loadImageFromLocalDisc(name)
        if(bitmap == null) {
            onlineNotes?.loadImage(name, controller.baseUrl, listener)
        }
        else {
            listener.onImageReady(bitmap)
        }
    }

    private fun clearImages() {
        imageCache.forEach {
            it.value.recycle()
        }

        imageCache.clear()
    }

    // Applies one remote record. Example: if the local note has modification date 100, a remote
    // 120 is written and a remote 90 is ignored. A remote deletion goes through deleteNote without
    // Firebase only if it is newer, and a deletion for an unknown url is dropped.
    fun syncNote(map: Map<*, *>) {
        thread {
            val url = map.getString(URL)
            val oldNote = getDao().findNoteByUrl(url)
            val modificationDate = map.getInt(MODIFICATION_DATE)
            val status = map.optString(STATUS)
            if(status == STATUS_DELETED) {
                if(oldNote == null) {
                    return@thread
                }
                if(modificationDate > oldNote.modificationDate) {
                    deleteNote(url, deleteFromFirebase = false)
                }
            }
            else if((oldNote == null || oldNote.modificationDate < modificationDate)){
                val newNote = Note(url, map.getString(TITLE), map.optString(COLOR_LABEL),
                        map.getString(CONTENT), map.getInt(CREATION_DATE), modificationDate)
                getDao().insert(newNote)
            }
        }
    }

    fun clear(callback: () -> Unit) {
        thread {
            getDao().clear()
            // Empties every table and deletes every file in imageDir; the callback then runs on
            // this background thread, not through controller.post.
            imageDir.listFiles().forEach {
                it.delete()
            }

            callback()
        }
    }

    fun deleteFileStatus(name: String) {
        thread {
            getDao().deleteStatus(FileStatus(name))
        }
    }

    // Only sets the flag; the query still runs, but the posted block skips the callback.
    fun cancel() {
        noteThread?.cancel()
    }

    inner class NoteThread(val url: String, val callback: (Note?) -> Unit): Thread() {
        var cancelled = false
        override fun run() {
            // A soft-deleted note is reported as null, the same as a missing one.
            val note = getDao().findNoteByUrl(url)?.takeIf { it.status != STATUS_DELETED }
            controller.post {
                if(!cancelled) {
                    callback.invoke(note)
                }
            }
        }

        fun cancel() {
            cancelled = true
        }

    }
}
