/*
 * Shows a note image's bitmap in a full-screen dialog. The image grows from where its span sits in
 * the editor and shrinks back on close or back press. showImage waits for the first pre-draw
 * before prepareView places the image over the span and startEnterAnimation moves it to scale 1
 * with no offset. startExitAnimation looks the span up again and reverses this, dismissing when it
 * ends.
 */
package com.ralnotor.troposphere.troponotes.photo

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.doOnPreDraw
import com.ralnotor.troposphere.troponotes.R
import com.ralnotor.troposphere.troponotes.databinding.DialogImageBinding
import com.ralnotor.troposphere.troponotes.ui.NoteEditText
import com.ralnotor.troposphere.utils.dp
import kotlin.math.max

const val ANIMATION_DURATION = 200L
class ImageDialog(context: Context) : Dialog(context, R.style.ModalView) {
  lateinit var binding: DialogImageBinding
  lateinit var editText: NoteEditText
  lateinit var path: String
  lateinit var bitmap: Bitmap

  /**
   * Returns without showing anything if no span has this path or its image has not loaded.
   */
  fun showImage(editText: NoteEditText, path: String) {
    this.editText = editText
    this.path = path
    val span = findSpan() ?: return
    val drawable = span.drawable ?: return
    bitmap = drawable.bitmap

    binding = DialogImageBinding.inflate(layoutInflater)
    binding.close.setOnClickListener {
      startExitAnimation()
    }
    binding.image.setImageBitmap(drawable.bitmap)
    // The root's width and height are zero until layout, and getScale divides by them, so placing
    // the image waits for the first pre-draw.
    binding.image.doOnPreDraw {
      prepareView(span)
      startEnterAnimation()
    }

    setContentView(binding.root)
    show()
  }

  private fun findSpan(): NoteImageSpan? {
    return editText.text!!.getSpans(0, editText.text!!.length, NoteImageSpan::class.java)
      .firstOrNull { it.path == path }
  }

  internal fun prepareView(span: NoteImageSpan) {
    val scale = getScale(span.drawable!!)
    binding.image.scaleX = scale
    binding.image.scaleY = scale
    binding.image.translationY = getImagePosition(scale, span)
  }

  /**
   * The span's image size relative to the root: bounds 500×400 in a 1000×2000 root give max(0.5,
   * 0.2) = 0.5.
   */
  private fun getScale(drawable: Drawable): Float {
    return max(
      drawable.bounds.right.toFloat() / binding.root.width,
      drawable.bounds.bottom.toFloat() / binding.root.height
    )
  }

  /**
   * This offset puts the scaled view, pivoting on its centre, over the span. With the numbers
   * above, height is 0.5×2000 − 400 = 600, so the result is span.top − scrollY + dp(9) − (300 +
   * 500).
   */
  private fun getImagePosition(scale: Float, span: NoteImageSpan): Float {
    val height = scale * binding.root.height - span.drawable!!.bounds.bottom
    return span.top - (editText.parent as ViewGroup).scrollY + dp(9) -
      (height / 2 + (binding.root.height - scale * binding.root.height) / 2)
  }

  internal fun startEnterAnimation() {
    binding.background.alpha = 0.2f
    binding.background.animate().alpha(1f)
      .setDuration(ANIMATION_DURATION)
    binding.image.animate().withLayer()
      .setInterpolator(AccelerateDecelerateInterpolator())
      .setDuration(ANIMATION_DURATION)
      .translationY(0f)
      .scaleX(1f)
      .scaleY(1f)
  }

  override fun onBackPressed() {
    startExitAnimation()
  }

  private fun startExitAnimation() {
    val span = findSpan() ?: return
    val drawable = span.drawable ?: return

    val scale = getScale(drawable)
    val itemDy = getImagePosition(scale, span)

    binding.background.animate().alpha(0f)
      .setDuration(ANIMATION_DURATION)
    binding.image.animate().withLayer()
      .setInterpolator(AccelerateDecelerateInterpolator())
      .setDuration(ANIMATION_DURATION)
      .translationY(itemDy)
      .scaleX(scale)
      .scaleY(scale)
      .withEndAction { dismiss() }
  }
}
