/*
 * Holds two UI label strings read from lang.label config paths; both are lateinit.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigString

class Lang {
    @ConfigString(path = "lang.label.recently_added")
    lateinit var recentlyAdded: String

    @ConfigString(path = "lang.label.all_notes")
    lateinit var allNotes: String
}
