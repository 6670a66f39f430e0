/*
 * Small View helpers: one casts the view's context to TropoNotesController, and the others fade a
 * view between alpha 0.2 and fully visible.
 */
package com.ralnotor.troposphere.troponotes.anim

import android.view.View

import com.ralnotor.troposphere.troponotes.TropoNotesController

fun View.notesController(): TropoNotesController = context as TropoNotesController

fun fadeIn(v: View) {
    v.visibility = View.VISIBLE
    v.alpha = 0.2f
    v.animate().alpha(1f)
}

fun fadeOut(v: View) {
    v.animate()
        .alpha(0.2f)
        .withEndAction {
            v.visibility = View.GONE
        }
}
