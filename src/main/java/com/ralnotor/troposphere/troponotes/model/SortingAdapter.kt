/*
 * Builds the sorting menu: two fixed entries, then one COLOR_FILTER entry per color label from the
 * controller's mod. At build time it measures every color label with the sort option font and
 * keeps a shared bullet margin. Each row binding receives that margin, so all the bullets line up.
 */
package com.ralnotor.troposphere.troponotes.model

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.ralnotor.troposphere.troponotes.TropoNotesController
import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.troponotes.databinding.SortingItemBinding
import com.ralnotor.troposphere.utils.Utils

class SortingAdapter(val controller: TropoNotesController) : BaseAdapter() {
    private val items = ArrayList<SortingItem>()
    /**
     * Widest color label plus Utils.dp2px(40F), set once during init.
     */
    private val bulletMargin: Int

    init {
        val allNotes = controller.mod.lang.allNotes
        items.add(SortingItem(ALL_NOTES_FILTER, allNotes))

        val recentlyAdded = controller.mod.lang.recentlyAdded
        items.add(SortingItem(RECENTLY_ADDED_FILTER, recentlyAdded))

        val paint = Paint()
        val option = controller.mod.fonts.sortOption
        paint.typeface = option.typeface
        paint.textSize = option.height

        // widest color label, used to align the bullets
        var maxLabelWidth = 0F
        // Walks mod.colors by index until it yields null.
        var i = 0
        var color = controller.mod.colors[i++]
        while (color != null) {
            val label = color.getString("label")
            items.add(SortingItem(COLOR_FILTER, label))

            val measured = paint.measureText(label)
            if (measured > maxLabelWidth) {
                maxLabelWidth = measured
            }
            color = controller.mod.colors[i++]
        }

        // Example: if the widest label measures 120.7 px, the margin is 120 plus Utils.dp2px(40F).
        bulletMargin = maxLabelWidth.toInt() + Utils.dp2px(40F)
    }

    override fun getItem(position: Int) = items[position]

    override fun getCount() = items.size

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row stores its binding in the root tag, so recycled views skip inflation.
        val binding = if (convertView == null) {
            SortingItemBinding.inflate(controller.layoutInflater, parent, false).apply {
                controller = parent.notesController()
                bulletMargin = this@SortingAdapter.bulletMargin
                root.tag = this
            }
        } else {
            convertView.tag as SortingItemBinding
        }

        binding.item = items[position]
        binding.executePendingBindings()

        return binding.root
    }
}

/**
 * Only three types exist: every color entry shares COLOR_FILTER and is told apart by its label.
 */
const val ALL_NOTES_FILTER = 0
const val RECENTLY_ADDED_FILTER = 1
const val COLOR_FILTER = 2
