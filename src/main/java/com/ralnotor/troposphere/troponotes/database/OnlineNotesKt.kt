@file:JvmName("OnlineNotesKt")

package com.ralnotor.troposphere.troponotes.database

const val NOTES_USER_ID = "notes_user"

fun encode(url: String): String {
    // '%' is escaped first so the escapes added for the other characters are not escaped again.
    // For example, "a.b" becomes "a%2Eb" and "a%2Eb" becomes "a%252Eb". decode restores '%' last
    // for the same reason.
    val characters = arrayOf('%', '#', '$', '.', '[', ']', '/')
    var result = url
    for (i in 0..6) {
        result = result.replace(characters[i].toString(), characters[i].hex())
    }
    return result
}

fun decode(url: String): String {
    val characters = arrayOf('#', '$', '.', '[', ']', '/', '%')
    var result = url
    for (i in 0..6) {
        result = result.replace(characters[i].hex(), characters[i].toString())
    }
    return result
}

fun Char.hex(): String {
    // Every character escaped here is at least 0x10, so there are always two hex digits, as in '/'
    // → "%2F".
    return "%" + Integer.toHexString(this.toInt()).toUpperCase()
}

fun parseImageNames(text: String?): ArrayList<String> {
    val list = ArrayList<String>()
    if (text == null) return list
    var index = 0
    while (true) {
        var start = text.indexOf("<img src='", index)
        if (start < 0) return list
        // Skips the 10 characters of "<img src='". The name runs to the next single quote, and the
        // search resumes after the next '>'.
        start += 10
        val end = text.indexOf("'", start)
        index = text.indexOf('>', start) + 1
        val name = text.substring(start, end)
        list.add(name)
    }
}

fun Map<*, *>.getString(key: String): String =
        (get(key) ?: throw TypeCastException("null cannot be cast to non-null type kotlin.String")) as String

fun Map<*, *>.optString(key: String): String? =
        (get(key)) as String?

fun Map<*, *>.getInt(key: String): Int =
        ((get(key) ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Number")) as Number).toInt()
