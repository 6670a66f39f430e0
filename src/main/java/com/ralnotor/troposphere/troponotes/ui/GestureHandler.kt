/*
 * Turns vertical touches on a note into NoteAnimator calls. A drag moves the note by the finger's
 * offset from the touch-down point and a release restores it, while taps and flings switch it
 * between expanded and collapsed. onTouch feeds each single-pointer event to a GestureDetector,
 * which calls the listener methods below.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.troponotes.anim.NoteAnimator
import com.ralnotor.troposphere.troponotes.isExpanded

class GestureHandler(private val animator: NoteAnimator) : View.OnTouchListener, GestureDetector.OnGestureListener {

    private val detector = GestureDetector(BaseApp.getInstance(), this)
    private var dragStart = 0f

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(
        v: View,
        event: MotionEvent
    ): Boolean {
        // Events with two or more pointers skip both the detector and the drag handling and return
        // false.
        if (event.pointerCount > 1) {
            return false
        }
        val result = detector.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragStart = event.getY(0)
            }
            // The offset is measured from the down point: down at y=300 and a move to y=420 gives
            // a translation of 120.
            MotionEvent.ACTION_MOVE -> animator.updateTranslation((event.getY(0) - dragStart).toInt())
            MotionEvent.ACTION_UP -> animator.restorePosition()
        }
        return result
    }

    override fun onDown(e: MotionEvent): Boolean = false

    override fun onShowPress(e: MotionEvent) {
    }

    /**
     * Each tap switches the state reported by isExpanded.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (isExpanded())
            animator.collapse()
        else
            animator.expand()
        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) =
        false

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Flings must exceed 100 pixels per second along y. A downward fling (positive) collapses
        // an expanded note and an upward one (negative) expands a collapsed note; every other
        // fling returns false.
        if (isExpanded()) {
            if (velocityY > 100) {
                animator.collapse()
                return true
            }
        } else if (!isExpanded()) {
            if (velocityY < -100) {
                animator.expand()
                return true
            }
        }
        return false
    }
}
