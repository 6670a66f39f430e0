/*
 * Scroll container for a note's editor that opens the keyboard when the user touches empty space
 * below the content. Its context must be a TropoNotesController. The first child and the view with
 * id editText are cached after inflation.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import androidx.core.widget.NestedScrollView

import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.showKeyboard

class NoteScrollView : NestedScrollView {

    lateinit var child: View
    val controller: TropoNotesController
    lateinit var editText: EditText

    constructor(context: Context) : super(context) {
        controller = getContext() as TropoNotesController
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        controller = getContext() as TropoNotesController

    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        controller = getContext() as TropoNotesController

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        child = getChildAt(0)
        editText = findViewById<EditText>(R.id.editText)!!
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // In edit mode, a touch below the child's measured height, for example y=900 under a
        // 600-pixel child, shows the keyboard and consumes the gesture instead of scrolling.
        return if (controller.editEnabled.get() && ev.y > child.measuredHeight){
            editText.showKeyboard(true)
            true
        }else
            super.onInterceptTouchEvent(ev)
    }
}
