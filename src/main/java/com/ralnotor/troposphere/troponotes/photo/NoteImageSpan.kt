/*
 * Draws a note image inline in a NoteEditText and converts between that span form and <img
 * src='path'/> text. deserializeText creates a span for each tag and passes it to notes.getImage.
 * onImageReady stores the bitmap and asks for a relayout, after which getSize and draw size the
 * image to half the usable width. serializeText turns the spans back into tags.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ReplacementSpan
import android.view.View
import android.widget.EditText
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.troponotes.ui.NoteEditText
import com.ralnotor.troposphere.utils.dp

class NoteImageSpan(val editText: NoteEditText, val path: String) : ReplacementSpan(),
  NoteImageListener {
  var drawable: BitmapDrawable? = null

  override fun toString() = path.toSrc()

  override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int,
    fm: Paint.FontMetricsInt?): Int {
    val drawable = drawable ?: return width()
    checkBounds(drawable)
    if (fm != null) {
      // A negative ascent equal to the image height makes the line tall enough to hold it, with
      // dp(10) below.
      fm.ascent = -drawable.bounds.bottom
      fm.descent = dp(10)
      fm.top = 0
      fm.bottom = dp(10)
    }
    return width()
  }

  var width = 0

  private fun width() = editText.rootView.width - dp(30) * 2

  /**
   * Set by draw to where the image lands, measured through the editor's ancestors; ImageDialog
   * reads top.
   */
  var left = 0f
  var top = 0

  override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int,
    y: Int, bottom: Int, paint: Paint) {
    val drawable = drawable ?: return
    if (drawable.bitmap.isRecycled) return
    checkBounds(drawable)

    canvas.save()
    val translateY = (bottom - drawable.bounds.bottom).toFloat() - paint.fontMetricsInt.descent
    val padding = dp(16)
    val delta = (editText.measuredWidth - drawable.bounds.right - editText.paddingStart -
      editText.paddingEnd) / 2.0f
    left = delta + editText.left()
    this.top = editText.top() + top - padding
    canvas.translate(delta, translateY)
    drawable.draw(canvas)
    canvas.restore()
  }

  override fun onImageReady(bitmap: Bitmap) {
    // checkBounds later replaces these bitmap-sized bounds. The layout request is posted so that
    // getSize runs again with the image.
    drawable = editText.context.resources.let { BitmapDrawable(it, bitmap) }
    drawable?.setBounds(0, 0, bitmap.width, bitmap.height)
    editText.post { editText.requestLayout() }
  }

  // Scales the image to half the available width, keeping its aspect ratio
  private fun checkBounds(drawable: BitmapDrawable) {
    width = width()
    val bounds = drawable.bounds
    bounds.left = 0
    bounds.top = 0
    bounds.right = width / 2
    // For example, width() 960 gives right 480, and an 800×600 bitmap then gets bottom 480/800×600
    // = 360.
    bounds.bottom = (bounds.right.toFloat() / drawable.bitmap.width * drawable.bitmap.height).toInt()
    drawable.bounds = bounds
  }
}

fun String.toSrc() = "<img src='$this'/>"

fun EditText.getSerializedText(): String = serializeText(text)

// Replaces every image span, in text order, with its <img> tag
fun serializeText(text: Spannable): String {
  val spans = text.getSpans(0, text.length, NoteImageSpan::class.java).sortedBy { text.getSpanEnd(it) }
  val builder = StringBuilder()
  var start = 0
  for (span in spans) {
    val spanEnd = text.getSpanEnd(span)
    // Each span is set again on only the last character it covered, together with a new
    // ClickableImageSpan, so this also edits the text passed in.
    val spanStart = spanEnd - 1
    text.removeSpan(span)
    text.setSpan(span, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    text.setSpan(ClickableImageSpan(span), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(text.subSequence(start, spanStart))
    builder.append(span.toString())
    start = spanEnd
  }
  return builder.append(text.subSequence(start, text.length)).toString().trim()
}

fun NoteEditText.setSerializedText(text: String) {
  setText(deserializeText(text))
}

// Turns each <img> tag into an image span on its own line and requests the image
fun NoteEditText.deserializeText(text: String): CharSequence {
  val builder = SpannableStringBuilder()
  var start = 0
  while (true) {
    val tagStart = text.indexOf("<img src='", start)
    if (tagStart < 0) break
    builder.append(text.subSequence(start, tagStart))
    // This keeps the image on its own line; when tagStart is 0 the builder is empty, so it is not
    // indexed.
    if (tagStart == 0 || builder[builder.length - 1] != '\n') {
      builder.append('\n')
    }
    // 10 is the length of "<img src='"; the next search resumes after the closing '>'.
    val pathStart = tagStart + 10
    val pathEnd = text.indexOf("'", pathStart)
    start = text.indexOf('>', pathStart) + 1
    val path = text.substring(pathStart, pathEnd)
    builder.append('\ufffc')
    val span = NoteImageSpan(this, path)
    notesController().notes.getImage(path, span)
    builder.setSpan(span, builder.length - 1, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(ClickableImageSpan(span), builder.length - 1, builder.length,
      Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    if (text.length <= start || text[start] != '\n') {
      builder.append('\n')
    }
  }
  builder.append(text.subSequence(start, text.length))
  return builder
}

/**
 * Sums top offsets from this view up to, but not including, the drawer layout's direct child.
 */
internal fun View.top(): Int {
  val view = parent as View
  if (view.id == R.id.drawer_layout) return 0
  return top + view.top()
}

/**
 * Works like top() but also adds each level's left padding, including that of the drawer layout's
 * child.
 */
internal fun View.left(): Int {
  val view = parent as View
  if (view.id == R.id.drawer_layout) return paddingLeft
  return left + view.left() + paddingLeft
}
