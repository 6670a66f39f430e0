/*
 * Mirrors local notes and the images they embed to Firebase Realtime Database and Storage, all
 * under a path keyed by the current user id. From construction until destroy(), OnlineNotes
 * listens to that user's notes node: remote adds and changes go to notes.syncNote, and removals
 * delete the note locally. Local changes go out through addNote and deleteNote, which write the
 * note JSON and then upload or delete the image files named in its img tags. synchronize() pushes
 * local notes that are missing or older online, or clears local data when a different user was
 * stored before.
 */
package com.ralnotor.troposphere.troponotes.database

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.ralnotor.troposphere.troponotes.photo.NoteImageListener
import com.ralnotor.troposphere.troponotes.photo.getImageFile
import com.ralnotor.troposphere.utils.Environment
import java.io.FileInputStream
import kotlin.concurrent.thread

const val NOTES_USER_ID = "notes_user"

/**
 * Firebase keys may not contain '.', '#', '$', '[', ']' or '/', so these are percent-escaped; '%'
 * is escaped first so later escapes are not escaped again, e.g. "a.b/c" becomes "a%2Eb%2Fc".
 */
fun encode(url: String): String {
    val characters = arrayOf('%', '#', '$', '.', '[', ']', '/')
    var result = url
    for (i in 0..6) {
        result = result.replace(characters[i].toString(), characters[i].hex())
    }
    return result
}

/**
 * '%' is restored last so an escaped literal survives: "%252E" stays "%2E" instead of becoming
 * ".".
 */
fun decode(url: String): String {
    val characters = arrayOf('#', '$', '.', '[', ']', '/', '%')
    var result = url
    for (i in 0..6) {
        result = result.replace(characters[i].hex(), characters[i].toString())
    }
    return result
}

fun Char.hex(): String {
    // Upper-case hex of the char code, e.g. '#' gives "%23".
    return "%" + Integer.toHexString(this.toInt()).toUpperCase()
}

/**
 * Collects the text between "<img src='" (10 characters) and the next single quote, then resumes
 * after the next '>'; null text gives an empty list.
 */
fun parseImageNames(text: String?): ArrayList<String> {
    val list = ArrayList<String>()
    if (text == null) return list
    var index = 0
    while (true) {
        var start = text.indexOf("<img src='", index)
        if (start < 0) return list
        start += 10
        val end = text.indexOf("'", start)
        index = text.indexOf('>', start) + 1
        val name = text.substring(start, end)
        list.add(name)
    }
}

/**
 * The casts fail when the key is absent or holds another type; optString returns null for an
 * absent key.
 */
fun Map<*, *>.getString(key: String): String =
        get(key) as String

fun Map<*, *>.optString(key: String): String? =
        (get(key)) as String?

fun Map<*, *>.getInt(key: String): Int =
        (get(key) as Number).toInt()

class OnlineNotes(val notes: Notes) : ChildEventListener {

    private var database: DatabaseReference = FirebaseDatabase.getInstance().reference!!
    private var storage: StorageReference = FirebaseStorage.getInstance().reference!!
    private val userId = Environment.env.optString("user_id")

    init {
        // The listener is attached as soon as the object is built; destroy() detaches it.
        notes().addChildEventListener(this)
    }

    private fun notes() =
            database.child("notes").child(userId)


    internal fun note(url: String) =
            notes().child(encode(url))

    private fun images() =
            storage.child("notes").child(userId)

    private fun image(name: String) =
            images().child(name)

    fun destroy() {
        notes().removeEventListener(this)
    }

    fun addNote(note: Note, toDelete: List<String> = listOf()) {
        val json = note.toJson()
        // Images are uploaded and the old files deleted on a background thread only once the JSON
        // write completes, whether or not it succeeded.
        note(note.url).setValue(json).addOnCompleteListener {
            thread {
                uploadImages(note.content, note.url)
                deleteFiles(toDelete)
            }
        }
    }

    internal fun uploadImages(content: String?, url: String) {
        for (name in parseImageNames(content)) {
            // Skips files already marked uploaded and files with no local copy.
            if (notes.isFileUploaded(name) || !getImageFile(name).exists()) continue
            val stream = FileInputStream(getImageFile(name))
            // The stream is closed when the upload finishes, and the file is recorded as uploaded
            // for this note only on success.
            image(name).putStream(stream).addOnCompleteListener { task ->
                stream.close()
                if (task.isSuccessful) {
                    notes.setFileStatus(name, url, STATUS_UPLOADED)
                }
            }
        }
    }

    fun deleteNote(note: Note, toDelete: List<String>) {
        val json = note.toJson()
        // The node is overwritten with a deleted status and a fresh date instead of being removed,
        // and the local row is dropped only after that write completes.
        json[STATUS] = STATUS_DELETED
        json[MODIFICATION_DATE] = timestamp()
        note(note.url).setValue(json).addOnCompleteListener {
            notes.deleteNote(note.url, false) //Local delete.
        }
        deleteFiles(toDelete)
    }

    internal fun deleteFiles(names: List<String>) {
        for (name in names) {
            image(name).delete().addOnCompleteListener {
                notes.deleteFileStatus(name)
            }
        }
    }

    fun loadImage(name: String, url: String, listener: NoteImageListener) {
        val imageFile = getImageFile(name)
        // Downloads into the local image file; the listener fires and the status is set only if
        // the bitmap then loads.
        image(name).getFile(imageFile).addOnSuccessListener {
            val bitmap = loadImageFromLocalDisc(name)
            if (bitmap != null) {
                listener.onImageReady(bitmap)
                notes.setFileStatus(name, url, STATUS_UPLOADED)
            }

        }
    }

    fun synchronize() {
        // When the user has changed, local notes are cleared and nothing is pushed.
        if (isUserChanged()) {
            notes.clear {}
            return
        }
        notes.getAllNotes { list ->
            for (note in list) {
                if (note.status == STATUS_DELETED) {
                    // Notes deleted locally are sent again as deleted, together with every image
                    // they reference.
                    deleteNote(note, parseImageNames(note.content))
                    continue
                }
                note(note.url).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(error: DatabaseError) {
                    }

                    override fun onDataChange(snap: DataSnapshot) {
                        val value = snap.value
                        // Pushes only when the remote copy is missing or older, e.g. remote 100
                        // and local 120; equal or newer remote copies are left alone.
                        if (value == null || (value is Map<*, *> && value.getInt(MODIFICATION_DATE) < note.modificationDate)) {
                            addNote(note)
                        }
                    }

                })
            }
        }
    }

    private fun isUserChanged(): Boolean {
        val id = notes.controller.prefs().getString(NOTES_USER_ID, null)
        // Reports a change only when an earlier id exists and differs; on the first run the id is
        // just stored.
        val changed = id != null && id != userId
        if (id == null || id != userId) {
            val prefs = notes.controller.prefs()
            val editor = prefs.edit()
            editor.putString(NOTES_USER_ID, userId)
            editor.apply()
        }
        return changed
    }

    //******************* CHILD EVENT LISTENER IMPLEMENTATION ********************************
    override fun onChildRemoved(data: DataSnapshot) {
        val url = data.key
        if(url != null) {
            // Keys are stored encoded, so they are decoded back to the note URL.
            notes.deleteNote(decode(url), false) //Local delete.
        }
    }

    override fun onChildChanged(data: DataSnapshot, previous: String?) {
        sync(data.value)
    }

    override fun onChildAdded(data: DataSnapshot, previous: String?) {
        sync(data.value)
    }

    private fun sync(value: Any?) {
        // Values that are not maps are ignored.
        if (value is Map<*, *>) {
            notes.syncNote(value)
        }
    }

    // Cancellations and moves are ignored.
    override fun onCancelled(error: DatabaseError) {
    }

    override fun onChildMoved(data: DataSnapshot, previous: String?) {
    }
}
