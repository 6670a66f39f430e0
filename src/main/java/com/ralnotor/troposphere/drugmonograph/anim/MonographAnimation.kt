/*
 * Base for the expand and collapse animations. It takes the item layout, the optional GoodRx view,
 * the field JSON, the row holders and the overdraw from DrugMonographView. It also holds the
 * shared state that subclasses fill before animating: the scroll start, the scroll delta and the
 * visible row range. It acts as the animator listener with empty cancel and repeat handlers, while
 * subclasses supply start and the start and end callbacks.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.widget.LinearLayout
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.GoodRxView
import com.ralnotor.troposphere.views.ViewHolder
import org.jsonmap.JSONArray

internal abstract class MonographAnimation(val view: DrugMonographView, val selectedAnimationItemId: Int) : Animator.AnimatorListener {
    val items: LinearLayout = view.items
    val goodRxView: GoodRxView? = view.goodRxView
    private val fields: JSONArray = view.fields
    /**
     * This refers to the view's own list, so changes to holder fields made here are seen by the
     * view.
     */
    val holders: ArrayList<ViewHolder> = view.holders

    var animationToScroll: Int = 0
    /**
     * Set when the object is built. Each subclass sets it again from scrollY when its animation
     * starts.
     */
    var animationOffset = view.scrollY
    /**
     * Subclasses reset both to -1 and then widen them to the visible rows.
     */
    var firstAnimatedItem: Int = 0
    var lastAnimatedItem: Int = 0

    val fieldName: String
    val overdraw: Int

    init {
        // selectedAnimationItemId is a holder index; the holder's field must yield a non-null
        // "name".
        this.fieldName = this.fields.getJSONObject(this.holders[this.selectedAnimationItemId].fieldIndex).optString("name")!!
        this.overdraw = view.overdraw
    }

    override fun onAnimationCancel(animation: Animator) {

    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    abstract fun start()
}
