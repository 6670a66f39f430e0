package com.ralnotor.troposphere.utils

import android.view.View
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
