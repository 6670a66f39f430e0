/*
 * Animates monograph rows as their descriptions open. start notifies the optional GoodRx view,
 * saves each row's sizes and makes animated descriptions visible. It then waits for the next
 * pre-draw, so the layout already includes the descriptions. startExpandAnimations works out the
 * scroll target, the visible row range and each row's starting shift, then runs progress to 1 over
 * 350 ms. The progress setter slides rows back to their laid-out places, grows descriptions, turns
 * the arrows and scrolls. onAnimationEnd restores scale, re-enables the view, posts a notification
 * and shows inline ads 50 ms later.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

internal class ExpandAnimation(view: DrugMonographView, selectedAnimationItemId: Int) : MonographAnimation(view, selectedAnimationItemId) {

    override fun start() {
        if (goodRxView != null)
            goodRxView.onExpand()

        for (holder in holders) {
            // Sizes are saved before the descriptions become visible.
            holder.saveNormalSizes()

            if (holder.animate)
                holder.description!!.visibility = View.VISIBLE
        }

        // Defer the start until the view has been laid out and
        // the positions of the elements being expanded are known.
        val vto = view.viewTreeObserver
        // The listener runs once and then removes itself. The captured observer may no longer be
        // alive, and removing from a dead observer throws IllegalStateException, so in that case
        // it is removed from the view's current observer. Returning true lets that frame draw.
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (vto.isAlive)
                    vto.removeOnPreDrawListener(this)
                else
                    view.viewTreeObserver.removeOnPreDrawListener(this)
                startExpandAnimations()
                return true
            }
        })
    }

    internal fun startExpandAnimations() {
        animationOffset = view.scrollY
        animationToScroll = calculateFinalScrollPosition()

        // Unlike the collapse animation, visibility is judged against the current window, not the
        // final one.
        val topScrollPosition = view.scrollY
        val bottomScrollPosition = topScrollPosition + view.measuredHeight

        var decrement = 0

        lastAnimatedItem = -1
        firstAnimatedItem = -1

        val holdersCount = holders.size
        for (i in 0 until holdersCount) {
            val holder = holders[i]
            holder.view.translationY = 0f
            if (isVisible(holder, topScrollPosition, bottomScrollPosition)) {
                lastAnimatedItem = i
                if (firstAnimatedItem < 0) {
                    firstAnimatedItem = i
                }
            } else if (holder.animate) {
                // Rows outside the animated range are never touched by the setter. Their arrow is
                // set straight to its final 180 degrees.
                holder.expand!!.rotation = 180f
            }

            if (decrement > 0) {
                // The translation is top × (1 − fraction). Each row therefore starts raised by the
                // heights of the descriptions above it and slides down to 0. Rows above the first
                // description keep their earlier top.
                holder.top = -decrement
            }
            decrement += holder.descriptionExpandedHeight
        }

        ObjectAnimator.ofFloat(this, "progress", 1.0f)
                .setDuration(350)
                .apply {
                    addListener(this@ExpandAnimation)
                    start()
                }
    }

    /**
     * Same four-edge test as in CollapseAnimation: any collapsed or expanded edge strictly inside
     * the window counts.
     */
    private fun isVisible(holder: ViewHolder, topScrollPosition: Int, bottomScrollPosition: Int): Boolean {
        return (((topScrollPosition + 1) <= holder.viewCollapsedTop && (bottomScrollPosition - 1) >= holder.viewCollapsedTop) ||
                ((topScrollPosition + 1) <= holder.viewCollapsedTop + holder.viewCollapsedHeight && (bottomScrollPosition - 1) >= holder.viewCollapsedTop + holder.viewCollapsedHeight) ||
                ((topScrollPosition + 1) <= holder.viewExpandedHeight +
                        holder.viewExpandedTop && (bottomScrollPosition - 1) >= holder.viewExpandedTop + holder.viewExpandedHeight) ||
                ((topScrollPosition + 1) <= holder.viewExpandedTop && (bottomScrollPosition - 1) >= holder.viewExpandedTop))

    }

    override fun onAnimationStart(animation: Animator) {
        view.isEnabled = false

        for (holder in holders) {
            holder.view.translationY = 0f
            // As in start, only animated rows open; other rows keep their description as it is.
            if (holder.animate)
                holder.description!!.visibility = View.VISIBLE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        NotificationCenter.postNotification("hierarchy.expand_monograph_fields", "field_label", fieldName)

        for (holder in holders)
            // This runs for every holder that has a description, including rows the setter
            // skipped, so all of them end at full height.
            holder.description?.scaleY = 1.0f

        view.isEnabled = true

        // Ads are shown 50 ms after the animation ends, through a post on the view.
        view.postDelayed({ view.showInlineAds(true) }, 50)
    }

    /**
     * Returns a scroll delta: the descriptions added above the selected row, plus how far the
     * row's top lies below the middle line of the window (overdraw excluded). That extra is capped
     * by the scroll needed to show the whole expanded row. For example, with scrollY 0, height
     * 1000 and overdraw 100, the middle is 450. If itemTop is 700, the extra is 250, the bottom
     * edge is 900, and an expanded height of 300 gives a cap of 100, so the extra is 100.
     */
    private fun calculateFinalScrollPosition(): Int {
        var expandedPosition = 0
        for (i in 0 until selectedAnimationItemId)
            expandedPosition += holders[i].descriptionExpandedHeight

        // Move the item's top towards the middle of the visible area

        val item = holders[selectedAnimationItemId]
        val itemTop = item.viewCollapsedTop

        // shr is an infix function and binds more loosely than minus, so this halves
        // (measuredHeight − overdraw).
        val top = view.scrollY + (view.measuredHeight - overdraw shr 1)
        val expandedPositionVisible = itemTop - top
        if (expandedPositionVisible <= 0) {
            return expandedPosition
        }

        // Do not scroll further than needed to show the whole expanded field
        val bottom = view.scrollY + view.measuredHeight - overdraw
        val max = Math.max(0, itemTop + item.viewExpandedHeight - bottom)

        // Take the minimum value
        return expandedPosition + Math.min(max, expandedPositionVisible)
    }

    var progress: Float
        get() = 0f
        set(fraction) {
            // The arrow turns from 0 to 180 degrees and the description grows from its top edge.
            // The clip bottom is collapsed height plus expanded height times fraction. For
            // example, with 60 and 200 at 0.25, it is 110. At exactly 1.0 the clip is removed so
            // the whole row draws.
            val arrowRotation = 180f * fraction

            // Starting at 0 keeps the -1..-1 range, left when no row is visible, off holders.
            for (j in maxOf(firstAnimatedItem, 0)..lastAnimatedItem) {
                val holder = holders[j]
                holder.view.translationY = holder.top * (1.0f - fraction)
                if (holder.animate && holder.description != null) {
                    holder.expand!!.rotation = arrowRotation
                    holder.description!!.pivotX = 0f
                    holder.description!!.pivotY = 0f
                    holder.description!!.scaleY = fraction

                    val bottom = holder.viewCollapsedHeight + holder.viewExpandedHeight * fraction
                    if (fraction == 1.0f)
                        holder.view.clipBounds = null
                    else {
                        val clipRect = Rect(0, 0, holder.description!!.measuredWidth, bottom.toInt())
                        holder.view.clipBounds = clipRect
                    }
                }
            }

            // Scroll moves linearly from the starting scrollY to scrollY plus animationToScroll.
            val translate = animationOffset + animationToScroll * fraction
            view.scrollTo(0, translate.toInt())
        }
}
