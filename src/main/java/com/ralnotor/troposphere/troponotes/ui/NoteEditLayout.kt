/*
 * Detects whether the soft keyboard is showing by comparing the layout's height with the largest
 * height seen at its current width. The global maximumHeight map is keyed by width, so each
 * orientation keeps its own maximum, and it is updated on every layout pass. hasKeyboard is set
 * when that gap exceeds Utils.KEYBOARD_VISIBILITY_THRESHOLD. noteLayoutListener is told only when
 * the measured height changes.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.util.AttributeSet
import android.util.SparseIntArray

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ObservableBoolean

import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.utils.Utils

import kotlin.math.abs
import kotlin.math.max

/**
 * Maps each width to the largest height seen at it. Values are never lowered and are shared by all
 * instances.
 */
internal val maximumHeight = SparseIntArray(2)
val hasKeyboard= ObservableBoolean()

class NoteEditLayout : ConstraintLayout {

    val r = Rect()
    private var layoutHeight = 0
    var noteLayoutListener : NoteLayoutListener? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (layoutHeight != measuredHeight){
            layoutHeight = measuredHeight
            noteLayoutListener?.onLayoutChanged()
        }
        calculateMaxHeight(right - left, bottom)
        // Example: width 1080, stored maximum 2200 and current height 1300 give a gap of 900,
        // which counts as a keyboard if above the threshold.
        hasKeyboard.set((abs(height - maximumHeight.get(width)) > Utils.KEYBOARD_VISIBILITY_THRESHOLD))
        println("has keyboard: ${hasKeyboard.get()}")
    }

    private fun calculateMaxHeight(width: Int, bottom: Int): Int {
        val activity = (context as TropoNotesController).activity
        val window = activity.window!!
        window.decorView.getWindowVisibleDisplayFrame(r)
        // The candidate is the larger of the window's visible frame height and this view's bottom.
        // The view's own height counts only when its aspect matches the device orientation.
        var maxSize = max(r.height(), bottom)
        if (isSizeMatchingOrientation()) {
            maxSize = max(height, maxSize)
        }
        // -1 marks a missing width, so the first layout at a width always stores its candidate.
        // After that, the stored maximum wins unless a larger candidate appears.
        val sizeVal = maximumHeight.get(width, -1)
        if (maxSize > sizeVal) {
            maximumHeight.put(width, maxSize)
        } else {
            maxSize = sizeVal
        }
        return maxSize
    }

    private fun isSizeMatchingOrientation(): Boolean {
        val isPortrait =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        return if (isPortrait) {
            height > width
        } else {
            height < width
        }
    }
}
