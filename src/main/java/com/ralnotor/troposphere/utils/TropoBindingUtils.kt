package com.ralnotor.troposphere.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.ralnotor.troposphere.utils.html.Html

@BindingAdapter("android:htmlText")
fun TextView.setHtmlText(htmlText: String?) {
    text = Html.fromHtml(htmlText)
}

fun Int.dp(): Int = Utils.dp2px(this.toFloat())

fun View.setLayoutHeight(h: Float) {
    setLayoutHeight(h.toInt())
}

fun View.setLayoutHeight(h: Int) {
    // Views not yet attached have no layout params, so a WRAP_CONTENT pair is created to carry the
    // height.
    val layoutParams =
        layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    layoutParams.height = h
    // Assigning layoutParams back requests a new layout; changing the height field alone would
    // not.
    this.layoutParams = layoutParams
}

/** n dp in pixels, in the plain-function form the notes code calls (dp(70)). */
@JvmName("dpToPx")
fun dp(n: Int): Int = n.dp()

/** Hides the soft keyboard shown for this view's window. */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}
