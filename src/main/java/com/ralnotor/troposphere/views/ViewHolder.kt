/*
 * Wraps one monograph row view, finds its title and description and pads them from the
 * controller's view config, with different offsets on tablets and phones. On phones, a row without
 * a name child becomes collapsible. The holder marks itself animated, routes clicks on the row's
 * parts to the monograph view, and tags those parts with one shared index. The two save methods
 * record the row's laid-out top and height in the collapsed and expanded states, so each must run
 * after layout in that state.
 */
package com.ralnotor.troposphere.views

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.utils.Utils

internal class ViewHolder(var view: View, monographView: DrugMonographView) {

    /**
     * The view's context is cast to DrugMonographController, so this holder only works for views
     * inflated under that controller.
     */
    private val viewConfig: ViewConfig = (view.context as DrugMonographController).mod.viewConfig

    var title : TextView? = null

    internal var expand: ImageButton? = null

    var description : View? = null

    var viewCollapsedTop: Int = 0

    var viewCollapsedHeight: Int = 0

    internal var top: Int = 0

    internal var viewExpandedHeight: Int = 0

    internal var viewExpandedTop: Int = 0

    internal var descriptionExpandedHeight: Int = 0

    /**
     * Set only for phone rows that have no name child; it decides whether saveExpandedSizes also
     * records the description height.
     */
    internal var animate: Boolean = false

    /** Index in the monograph's fields of the field this row shows. */
    internal var fieldIndex: Int = 0

    init {
        // Five dp in pixels, used on tablets as the narrow outer padding instead of a config
        // offset.
        val p = Utils.dp2px(5f)
        title = view.findViewById<TextView>(R.id.drug_field_name)
        if (title != null) {
            if (Utils.isTablet()) {
                title!!.setPadding(p, title!!.paddingTop, viewConfig.contentOffset, title!!.paddingBottom)
            } else {
                title!!.setPadding(viewConfig.fieldNameOffset, title!!.paddingTop, viewConfig.fieldNameOffset, title!!.paddingBottom)
            }
        }
        description = view.findViewById<View>(R.id.expand_area)
        // A row without an expand_area uses its description child as the padded content instead.
        if (description == null) {
            description = view.findViewById<View>(R.id.description)
        }
        if (description != null) {
            if (Utils.isTablet()) {
                description!!.setPadding(viewConfig.contentOffset, description!!.paddingTop, p, description!!.paddingBottom)
            } else {
                description!!.setPadding(viewConfig.contentOffset, description!!.paddingTop, viewConfig.contentOffset, description!!.paddingBottom)
            }
        }
        // Whether a name child exists picks the row kind: without it the row is a
        // title-and-description field, with it a name-and-right row.
        val name = view.findViewById<View>(R.id.name)
        if (name == null) {
            if (Utils.isTablet()) {
                (description!!.parent as ViewGroup).setBackgroundColor(viewConfig.contentColor)
            } else {
                animate = true
                expand = view.findViewById<ImageButton>(R.id.expand)
                if (expand != null) {
                    val margin = expand!!.layoutParams as ViewGroup.MarginLayoutParams
                    margin.rightMargin = viewConfig.fieldNameOffset
                    expand!!.layoutParams = margin
                    expand!!.setOnClickListener(monographView)
                }
                title!!.setOnClickListener(monographView)
                val parent = title!!.parent as ViewGroup
                parent.setOnClickListener(monographView)
                view.setOnClickListener(monographView)
                // The index is the holders list size at construction, so every clickable part
                // carries the same number and a click on any of them reports this row through its
                // tag.
                val i = monographView.holders.size
                parent.tag = i
                view.tag = i
                expand!!.tag = i
                title!!.tag = i
                description!!.tag = i
                // Starting visibility follows the monograph's expanded flag, and the arrow is
                // turned 180 degrees so it matches the open state.
                description!!.visibility = if (monographView.expanded) View.VISIBLE else View.GONE
                if (monographView.expanded) {
                    expand!!.rotation = 180f
                }
            }
        } else {
            val right = view.findViewById<View>(R.id.right)
            if (Utils.isTablet()) {
                name.setPadding(p, name.paddingTop, name.paddingRight, name.paddingBottom)
                if (right != null) {
                    val margin = right.layoutParams as ViewGroup.MarginLayoutParams
                    margin.rightMargin = p
                    right.layoutParams = margin
                }
            } else {
                name.setPadding(viewConfig.fieldNameOffset, name.paddingTop, viewConfig.fieldNameOffset, name.paddingBottom)
                if (right != null) {
                    val margin = right.layoutParams as ViewGroup.MarginLayoutParams
                    margin.rightMargin = viewConfig.fieldNameOffset
                    right.layoutParams = margin
                }
            }
        }
    }

    /**
     * Reads measured values, so call it while the row is expanded and after a layout pass.
     */
    internal fun saveExpandedSizes() {
        if (animate) {
            descriptionExpandedHeight = description!!.measuredHeight
        }
        viewExpandedHeight = view.measuredHeight
        viewExpandedTop = view.top
    }

    /**
     * Call it while the row is collapsed and laid out, so the stored top and height describe the
     * closed state.
     */
    internal fun saveNormalSizes() {
        viewCollapsedTop = view.top
        viewCollapsedHeight = view.measuredHeight
    }
}
