/*
 * Room database, schema version 1, holding the notes and file_status tables behind a single
 * NoteDao.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Note::class, FileStatus::class], version = 1, exportSchema = false)
abstract class NoteDatabase : RoomDatabase() {

    abstract fun noteDao(): NoteDao
}
