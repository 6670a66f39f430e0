/*
 * Room row in the file_status table, keyed by name, holding an optional baseUrl and a status
 * string.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "file_status")
data class FileStatus(
        @PrimaryKey var name: String,
        var baseUrl: String? = null,
        var status: String = ""
)
