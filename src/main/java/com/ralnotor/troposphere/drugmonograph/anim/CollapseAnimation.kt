/*
 * Animates monograph rows as their descriptions fold away. start records each row's expanded
 * geometry and works out its collapsed height and top. startCollapseAnimations then picks the
 * target scroll, marks which rows show in the final window, gives each row an upward shift, and
 * runs an ObjectAnimator for 350 ms. That animator drives setProgress, which slides rows, shrinks
 * and clips descriptions, turns the arrows and scrolls the view. The view is disabled from
 * onAnimationStart until onAnimationEnd, which resets translations, hides descriptions and posts a
 * notification.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

internal class CollapseAnimation(view: DrugMonographView, selectedAnimationItemId: Int) : MonographAnimation(view, selectedAnimationItemId) {

    /**
     * Each row's collapsed top is its expanded top minus the descriptions above it. For example,
     * with description heights 100 and 50 and expanded tops 0, 200 and 300, the collapsed tops are
     * 0, 100 and 150. decrement grows only after use, so a row's own description never moves its
     * top.
     */
    override fun start() {
        var decrement = 0
        for (holder in holders) {
            holder.saveExpandedSizes()
            holder.viewCollapsedHeight = holder.viewExpandedHeight - holder.descriptionExpandedHeight
            holder.viewCollapsedTop = holder.viewExpandedTop - decrement
            decrement += holder.descriptionExpandedHeight
        }

        startCollapseAnimations()
    }

    private fun startCollapseAnimations() {
        // animationToScroll is a delta from the current scroll, so topScrollPosition is the final
        // scroll. Visibility is judged against that final window.
        animationOffset = view.scrollY
        animationToScroll = calculateFinalScrollPosition()

        val topScrollPosition = animationToScroll + animationOffset
        val bottomScrollPosition = topScrollPosition + view.measuredHeight

        lastAnimatedItem = -1
        firstAnimatedItem = -1

        var decrement = 0
        var index = 0
        for (holder in holders) {
            holder.view.translationY = 0f

            val visible = isVisible(holder, topScrollPosition, bottomScrollPosition)
            // A row moves up by the sum of all earlier description heights. Rows above the first
            // description keep whatever top they already held.
            if (decrement > 0) {
                holder.top = -decrement
            }
            decrement += holder.descriptionExpandedHeight

            if (visible) {
                lastAnimatedItem = index
                if (firstAnimatedItem < 0) {
                    firstAnimatedItem = index
                }
            } else {
                // This pushes the row far off screen. Rows outside
                // firstAnimatedItem..lastAnimatedItem stay there until onAnimationEnd resets them.
                // An invisible row between two visible rows is overwritten by setProgress on each
                // frame.
                holder.view.translationY = Integer.MIN_VALUE.toFloat()
            }

            index++
        }

        // Animates "progress" up to 1.0 over 350 ms, so setProgress receives fractions that rise
        // to 1. This object is registered as the listener for the start and end callbacks.
        ObjectAnimator.ofFloat(this, "progress", 1.0f)
                .setDuration(350)
                .apply {
                    addListener(this@CollapseAnimation)
                    start()
                }
    }

    /**
     * A row counts as visible if any of four edges falls strictly inside the window: collapsed
     * top, collapsed bottom, expanded bottom or expanded top. For example, in a window of
     * 100..900, an edge at exactly 100 or 900 does not count.
     */
    private fun isVisible(holder: ViewHolder, topScrollPosition: Int, bottomScrollPosition: Int): Boolean {
        val collapsedTop = holder.viewCollapsedTop
        val expandedTop = holder.viewExpandedTop

        return (((topScrollPosition + 1) <= collapsedTop && (bottomScrollPosition - 1) >= collapsedTop) ||
                ((topScrollPosition + 1) <= collapsedTop + holder.viewCollapsedHeight && (bottomScrollPosition - 1) >= collapsedTop + holder.viewCollapsedHeight) ||
                ((topScrollPosition + 1) <= holder.viewExpandedHeight + holder.viewExpandedTop && (bottomScrollPosition - 1) >= expandedTop + holder.viewExpandedHeight) ||
                ((topScrollPosition + 1) <= holder.viewExpandedTop && (bottomScrollPosition - 1) >= expandedTop))
    }

    override fun onAnimationStart(animation: Animator) {
        view.isEnabled = false
    }

    override fun onAnimationEnd(animation: Animator) {
        NotificationCenter.postNotification("hierarchy.collapse_monograph_fields", "field_label", fieldName)

        for (holder in holders) {
            holder.view.translationY = 0f

            // Scale and clip change only how the row is drawn. Setting GONE makes the layout give
            // up the description's space once the motion has finished.
            if (holder.animate) {
                holder.expand!!.rotation = 0f
                holder.description!!.visibility = View.GONE
            }
        }

        view.isEnabled = true

        view.hideInlineAds()
    }

    /**
     * As fraction goes from 0 to 1, the arrow turns from 180 to 360 degrees and the description
     * scales down from its top edge. The clip bottom is collapsed height plus expanded height
     * times (1 − fraction). For example, with 60 and 200 at fraction 0.5, the clip bottom is 160.
     */
    fun setProgress(fraction: Float) {
        val arrowRotation = 180f + 180f * fraction

        for (j in firstAnimatedItem..lastAnimatedItem) {
            // The bounds check skips the -1..-1 range that remains when no row is visible.
            if (holders.size > j && j >= 0) {
                val holder = holders[j]
                holder.view.translationY = holder.top * fraction
                if (holder.animate && holder.description != null) {
                    holder.expand!!.rotation = arrowRotation
                    holder.description!!.pivotX = 0f
                    holder.description!!.pivotY = 0f
                    holder.description!!.scaleY = (1 - fraction)

                    val bottom = holder.viewCollapsedHeight + holder.viewExpandedHeight * (1 - fraction)
                    val clipRect = Rect(0, 0, holder.description!!.measuredWidth, bottom.toInt())
                    holder.view.clipBounds = clipRect
                }
            }
        }

        // Scroll moves linearly from the starting scrollY to scrollY plus animationToScroll.
        val translate = animationOffset + animationToScroll * fraction
        view.scrollTo(0, translate.toInt())
    }

    /**
     * Returns a scroll delta. It first subtracts the descriptions above the selected row, then
     * limits the result so the collapsed last row still reaches the view's bottom. For example,
     * with scrollY 500, 300 removed above and a limit of 150, the visible position is 200. Since
     * 200 ≥ 150, the result is −300 + (150 − 200) = −350, which ends at scroll 150. This needs at
     * least one holder.
     */
    private fun calculateFinalScrollPosition(): Int {
        var collapsedPosition = 0
        for (i in 0 until selectedAnimationItemId)
            collapsedPosition -= holders[i].descriptionExpandedHeight

        // Scroll position at which the bottom of the collapsed last item
        // reaches the bottom of the view.
        val lastItemIndex = holders.size - 1
        val lastItem = holders[lastItemIndex]
        val lastItemCollapsedBottom = lastItem.viewCollapsedTop + lastItem.viewCollapsedHeight
        val maxItemVisibleScrollPosition = Math.max(0, lastItemCollapsedBottom - view.measuredHeight)

        // Do not scroll past that position
        val collapsedPositionVisible = view.scrollY + collapsedPosition
        var finalPosition = collapsedPosition
        if (collapsedPositionVisible >= maxItemVisibleScrollPosition)
            finalPosition += maxItemVisibleScrollPosition - collapsedPositionVisible

        return finalPosition
    }

    /**
     * Always returns 0, whatever the progress is.
     */
    fun getProgress(): Int {
        return 0
    }
}
