/*
 * Data binding adapters that draw configured colors as rounded swatches and bullets, apply
 * configured fonts, set a start margin and open the soft keyboard. Both color adapters read the
 * Mod's Colors: swatches by index through a TropoNotesController context, bullets by label through
 * notesController().
 */
package com.ralnotor.troposphere.troponotes

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.BindingAdapter

import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.Utils

/**
 * [ImageView] [BindingAdapter] for binding [ImageView] instance to a specific color ID.
 */
@Suppress("UNUSED")
@BindingAdapter(value = ["android:colorId", "android:selectedColor"], requireAll = false)
fun ImageView.bindColorId(colorId: Int, selectedColor: String?) {
    // Throws ClassCastException if the view's context is not a TropoNotesController. An index past
    // the configured or default colors yields null, which hides the swatch but keeps its space.
    val color = (context as TropoNotesController).mod.colors[colorId]
    if (color == null) {
        visibility = View.INVISIBLE
        return
    }
    visibility = View.VISIBLE

    // The label stored in tag is what gets compared with selectedColor below.
    tag = color[LABEL]
    val c = Utils.string2color(color.getString(CODE))
    val colors = intArrayOf(c, c)
    GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors).let {
        it.cornerRadius = context.resources.getDimension(R.dimen.button_size) / 2

        // Only the swatch whose label equals selectedColor gets a 3dp gray ring.
        if (tag == selectedColor) {
            it.setStroke(Utils.dp2px(3f), Color.GRAY)
        }

        background = it
    }
}


/**
 * [ImageView] [BindingAdapter] for binding [ImageView] instance to a specific bullet color labels.
 */
@Suppress("UNUSED")
@BindingAdapter(value = ["android:bulletColor", "android:bulletText"], requireAll = true)
fun ImageView.bindBulletColor(selectedColor: String?, bulletText: String?) {
    // Without bullet text the bullet is GONE and takes no layout space.
    if (TextUtils.isEmpty(bulletText)) {
        visibility = View.GONE
        return
    }
    visibility = View.VISIBLE

    // A null or unknown label resolves to 0, which is transparent.
    val c = notesController().mod.colors.getColorValue(selectedColor)
    val colors = intArrayOf(c, c)
    GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors).let {
        // An unselected bullet would be transparent, so a 1dp gray outline keeps it visible.
        if (selectedColor == null || TextUtils.isEmpty(selectedColor)) {
            it.setStroke(Utils.dp2px(1f), Color.GRAY)
        }

        it.cornerRadius = context.resources.getDimension(R.dimen.bullet_size) / 2
        background = it
    }
}

/**
 * [TextView] [BindingAdapter] for binding [Font] to a specific instance.
 *
 * @param stateless Flag for forcing a stateless [Font].
 */
@BindingAdapter(value = ["android:tropoFont", "android:stateless"], requireAll = false)
fun TextView.bindFont(font: Font, stateless: Boolean? = false) {
    // forceStateless is applied to a new Font built from font, not to font itself.
    if (stateless == true) {
        Font(font).forceStateless().setFont(this)
    } else {
        font.setFont(this)
    }
}

@Suppress("UNUSED")
@BindingAdapter("android:marginStart")
fun View.bindMarginStart(marginStart: Int) {
    // Throws if the view's layout params are not MarginLayoutParams; reassigning them makes the
    // view request a new layout.
    val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
    layoutParams.marginStart = marginStart
    this.layoutParams = layoutParams
}

fun EditText.showKeyboard(setCursorAtEnd: Boolean = false) {
    requestFocus()
    context.getSystemService(Context.INPUT_METHOD_SERVICE).let {
        (it as InputMethodManager).showSoftInput(this, 0)
    }

    // Posting moves the cursor to the end only after work already queued on the view's thread has
    // run.
    if (setCursorAtEnd) {
        post {
            setSelection(text.length)
        }
    }
}
