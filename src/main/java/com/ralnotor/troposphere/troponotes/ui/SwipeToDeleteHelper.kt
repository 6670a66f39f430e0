/*
 * An ItemTouchHelper callback whose onMove rejects every reorder, so only swipes take effect.
 * onChildDraw and clearView cast each holder to NoteHolder, so the attached RecyclerView must hold
 * only NoteHolder rows.
 */
package com.ralnotor.troposphere.troponotes.ui

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.troposphere.troponotes.model.NoteHolder

/**
 * Swipes note rows away: only the row's foreground moves, uncovering its delete background, and
 * a finished swipe is handed to the listener with the row's position.
 */
class SwipeToDeleteHelper(dragDirs: Int, swipeDirs: Int, private val listener: SwipeToDeleteListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface SwipeToDeleteListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is read at swipe time, so the listener gets the row's current adapter
        // position.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Only viewForeground is translated by dX, so the rest of the row, with its delete
        // background, stays in place.
        getDefaultUIUtil().onDraw(c, recyclerView, (viewHolder as NoteHolder).binding.viewForeground, dX, dY, actionState, isCurrentlyActive)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // Undoes the translation that onChildDraw gave viewForeground, so a reused or cancelled
        // row is drawn unshifted.
        getDefaultUIUtil().clearView((viewHolder as NoteHolder).binding.viewForeground)
    }
}
