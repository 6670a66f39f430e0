package com.ralnotor.troposphere.troponotes.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatEditText

import com.ralnotor.troposphere.troponotes.photo.NoteImageSpan

class NoteEditText : AppCompatEditText {
    var imageClicked = false

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle : Int) : super(context, attrs, defStyle)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val result = super.onTouchEvent(event)
        // A touch that hit an image drops focus and consumes the event, then resets the flag for
        // the next touch.
        if (imageClicked){
            clearFocus()
            imageClicked = false
            return true
        }
        // A caret placed at the start of an image span is moved to one position after the span's
        // end, or to the end of the text when the image ends it, so typing does not land in front
        // of the image.
        if ( selectionStart == selectionEnd && selectionStart < text!!.length) {
            val editable = text!!
            val imageSpans = editable.getSpans(0, text!!.length, NoteImageSpan::class.java)
            imageSpans.forEach{
                if (selectionStart == editable.getSpanStart(it)) {
                    setSelection(minOf(editable.getSpanEnd(it) + 1, editable.length))
                    return result
                }
            }
        }
        return result
    }
}
