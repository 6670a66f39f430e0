/*
 * Room row in the notes table, keyed by url; toJson turns a note into a JSONObject by passing key
 * and value pairs to Utils.json.
 */
package com.ralnotor.troposphere.troponotes.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralnotor.troposphere.utils.Utils

import org.jsonmap.JSONObject

@Entity(tableName = "notes")
data class Note(
        @PrimaryKey var url: String,
        var title: String = "",
        var color: String? = "",
        var content: String = "",
        var creationDate: Int = 0,
        var modificationDate: Int = creationDate,
        var status: String = ""
) {

    /**
     * The status field is left out of the JSON, and the trailing !! throws if Utils.json returns
     * null.
     */
    fun toJson(): JSONObject =
            Utils.json(
                    CONTENT, content,
                    COLOR_LABEL, color,
                    CREATION_DATE, creationDate,
                    TITLE, title,
                    MODIFICATION_DATE, modificationDate,
                    URL, url
            )!!


}
