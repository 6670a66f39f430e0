/*
 * When an image inside a note's text is tapped, a dialog opens showing that image's path.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.text.style.ClickableSpan
import android.view.View

class ClickableImageSpan(private val imageSpan: NoteImageSpan) : ClickableSpan() {

    override fun onClick(widget: View) {
        // Sets a flag on the edit text so it can tell the tap was on an image.
        imageSpan.editText.imageClicked = true
        val context = imageSpan.editText.context
        ImageDialog(context).showImage(imageSpan.editText, imageSpan.path)
    }
}
