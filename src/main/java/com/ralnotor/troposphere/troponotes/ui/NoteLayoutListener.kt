/*
 * Callback NoteEditLayout fires whenever its measured height changes.
 */
package com.ralnotor.troposphere.troponotes.ui

interface NoteLayoutListener {
    fun onLayoutChanged()
}
