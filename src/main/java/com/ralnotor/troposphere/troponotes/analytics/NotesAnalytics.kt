/*
 * Turns note events into named notifications with a JSON payload. Each public method picks a
 * message name, an optional url and any extra key/value pairs. sendAnalyticsMessage builds the
 * JSON, prints it to standard output and posts it through NotificationCenter. The object keeps no
 * state between calls.
 */
package com.ralnotor.troposphere.troponotes.analytics

import com.ralnotor.troposphere.utils.NotificationCenter
import org.jsonmap.JSONObject

object NotesAnalytics {

    fun onAdd(url: String) {
        sendAnalyticsMessage(ADD_MESSAGE, url)
    }

    fun onOpen(url: String) {
        sendAnalyticsMessage(OPEN_MESSAGE, url)
    }

    fun onColorSet(url: String, color: String?) {
        if (color == null) {
            // A null color is reported as the CLEAR_COLOR value under the same color key, so the
            // payload always carries a color entry.
            sendAnalyticsMessage(COLOR_MESSAGE, url, COLOR_KEY to CLEAR_COLOR)
        } else {
            sendAnalyticsMessage(COLOR_MESSAGE, url, COLOR_KEY to color)
        }
    }

    fun onDelete() {
        sendAnalyticsMessage(DELETE_MESSAGE)
    }

    fun onPictureAdd(url: String) {
        sendAnalyticsMessage(ADD_PICTURE_MESSAGE, url)
    }

    fun onSortBy(criteria: String) {
        // Sorting is not tied to one note, so no url is passed.
        sendAnalyticsMessage(SORT_BY_MESSAGE, null, SORT_BY_KEY to criteria)
    }

    private fun sendAnalyticsMessage(message: String, url: String? = null, vararg params: Pair<String, String>) {
        val json = JSONObject()
        if (url != null) {
            // Only the last 100 characters of long urls are reported
            if (url.length > 100) {
                // For a 130-character url, substring(30) keeps characters 30 to 129, which are the
                // last 100.
                json[URL_KEY] = url.substring(url.length - 100)
            } else {
                json[URL_KEY] = url
            }
        }
        params.forEach { json[it.first] = it.second }
        println("notes analytics: $message -> $json")
        NotificationCenter.postNotification(message, json)
    }

    // Parameter keys
    private const val URL_KEY = "url"
    private const val COLOR_KEY = "color"
    private const val CLEAR_COLOR = "clear"
    private const val SORT_BY_KEY = "criteria"

    // Notifications
    private const val ADD_MESSAGE = "note.add"
    private const val OPEN_MESSAGE = "note.open"
    private const val DELETE_MESSAGE = "note.delete"
    private const val COLOR_MESSAGE = "note.set_color"
    private const val ADD_PICTURE_MESSAGE = "note.add_picture"
    private const val SORT_BY_MESSAGE = "notes.sort_by"
}
