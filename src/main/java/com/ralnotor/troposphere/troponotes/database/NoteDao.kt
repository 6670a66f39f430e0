/*
 * Room data access for both tables: notes and file statuses are read, written and deleted here,
 * and file statuses can also be listed by their baseUrl.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface NoteDao {

    /**
     * Returns a one-time list on the calling thread, while notes() gives a LiveData that emits
     * again when the table changes.
     */
    @Query("SELECT * FROM notes")
    fun allNotes(): List<Note>

    @Query("SELECT * FROM notes")
    fun notes(): LiveData<List<Note>>

    @Query("SELECT * FROM file_status WHERE name = :name")
    fun getFileStatus(name: String): FileStatus

    /**
     * REPLACE makes this an upsert: a row with the same name is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setFileStatus(status: FileStatus)

    @Delete
    fun deleteStatus(status: FileStatus)

    @Query("SELECT * FROM file_status WHERE baseUrl = :url")
    fun getFiles(url: String): List<FileStatus>

    @Query("SELECT * FROM notes WHERE url = :url")
    fun findNoteByUrl(url: String): Note

    /**
     * Also an upsert, keyed by url.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(note: Note)

    @Update
    fun update(note: Note)

    @Delete
    fun delete(note: Note)

    /**
     * Empties only notes and leaves file_status rows in place.
     */
    @Query("DELETE FROM notes")
    fun clear()
}
