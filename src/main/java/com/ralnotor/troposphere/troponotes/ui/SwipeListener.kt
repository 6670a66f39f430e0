/*
 * Runs a callback when a vertical fling on a view goes the requested way. onSwipeUp and
 * onSwipeDown wrap a SwipeListener in a GestureDetector and pass it every touch event through the
 * view's touch listener. Setting a touch listener replaces the one set before it, so on one view
 * only the last onSwipeUp or onSwipeDown call takes effect.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

const val UP = 0
const val DOWN = 1
/**
 * Both thresholds must be exceeded: the distance in pixels along y and the fling speed along y.
 */
private const val SWIPE_THRESHOLD = 100
private const val SWIPE_VELOCITY_THRESHOLD = 100

class SwipeListener(val view: View, val direction: Int,
                   val block: () -> Unit) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        try {
            // If e1 is null, the !! throws, the catch below prints the exception, and the fling is
            // ignored.
            val diffY = e2.y - e1!!.y
            if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                // Screen y grows downward, so a negative diffY means upward: a start at y=500 and
                // an end at y=350 give diffY=-150, which fires for UP.
                if (diffY < 0 && direction == UP || diffY > 0 && direction == DOWN) {
                    block()
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // Returns true whether or not block ran.
        return true
    }
}

fun View.onSwipeUp(block: () -> Unit) {
    val swipeListener = SwipeListener(this, UP, block)
    val gestureDetector = GestureDetector(context, swipeListener)

    setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }
    })
}

fun View.onSwipeDown(block: () -> Unit) {
    val swipeListener = SwipeListener(this, DOWN, block)
    val gestureDetector = GestureDetector(context, swipeListener)

    this.setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            return gestureDetector.onTouchEvent(event)
        }
    })
}
