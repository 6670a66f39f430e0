/*
 * Slides a note editor between expanded and collapsed by moving the parent of the binding's root
 * view down. onLayoutChanged caches the sizes that every later step reads. setTranslation is the
 * one path that applies a position: it clamps the value, moves the parent, then clips and fades
 * the title, shifts the background, text and bullet, and turns the arrow. expand and collapse
 * animate that position through ObjectAnimator, which calls setTranslation or setFraction by
 * property name, and the animating flag makes a request during a running animation do nothing.
 */
package com.ralnotor.troposphere.troponotes.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBinding
import com.ralnotor.troposphere.troponotes.ui.NoteLayoutListener
import com.ralnotor.troposphere.troponotes.isExpanded
import com.ralnotor.troposphere.troponotes.setExpanded
import com.ralnotor.troposphere.troponotes.showKeyboard
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.utils.hideKeyboard

import kotlin.math.max
import kotlin.math.min

var MIN_HEIGHT = dp(70)
const val MIN_ANIMATION_DURATION = 100f
const val EXPAND_ANIMATION_DURATION = 300L
const val COLLAPSE_ANIMATION_DURATION = 250L

class NoteAnimator(
    val binding: NotesEditViewBinding,
    val url: String,
    val save: () -> Unit
) : NoteLayoutListener {

    private var animating = false
    private var height: Int = 0
    private var titleTop: Int = 0
    private var titleBottom: Int = 0
    /**
     * Current downward offset in pixels: 0 is fully expanded and height - MIN_HEIGHT is fully
     * collapsed.
     */
    private var translation = 0
    private var lineHeight = dp(40)
    private val rect = Rect()

    init {
        binding.noteEditLayout.noteLayoutListener = this
    }

    override fun onLayoutChanged() {
        val root = binding.root
        this.height = root.measuredHeight
        this.titleTop = top(binding.title)
        this.titleBottom = binding.title.bottom
        // This local value is the fully collapsed offset, applied on the next draw only when the
        // note is not expanded; the field is left unchanged here.
        val translation = height - MIN_HEIGHT

        val vto = root.viewTreeObserver
        vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (!isExpanded()) setTranslation(translation)
                // The listener removes itself so it runs once; if the captured observer is no
                // longer alive, the root's current observer is used instead.
                if (vto.isAlive) vto.removeOnPreDrawListener(this)
                else root.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }

    fun updateTranslation(difference: Int) {
        parent(binding.root)?.run {
            setTranslation(difference + translationY.toInt())
        }
    }

    fun setTranslation(translation: Int) {
        parent(binding.root)?.let { parent ->
            if (this.translation == 0 && translation > 0) binding.editText.hideKeyboard()

            // With height 500 and MIN_HEIGHT 70, a request of 600 becomes 430 and a request of -20
            // becomes 0.
            this.translation = max(0, min(height - MIN_HEIGHT, translation))
            parent.translationY = this.translation.toFloat()

            val difference = applyTitleTransformation()
            applyScrollViewTransformation(difference)
            applyArrowTransformation()
        }
    }

    private fun applyTitleTransformation(): Int {
        val titleHeight = binding.title.measuredHeight
        // Room left for the title above the line-height band; with height 500, titleTop 50,
        // lineHeight 40 and translation 380, maxHeight is 30, so a 60-pixel title is clipped to 30
        // with alpha 0.25.
        val maxHeight = height - titleTop - lineHeight - translation
        val newHeight = max(0, min(titleHeight, maxHeight))
        clipHeight(binding.title, newHeight)
        binding.title.apply {
            alpha = when {
                newHeight < titleHeight -> (newHeight.toFloat() / (measuredHeight)) / 2f
                else -> 1f
            }
        }
        // Returns how far the title shrank as a negative number, -30 in that example; it is not
        // floored at -titleHeight.
        return min(titleHeight, maxHeight) - titleHeight
    }

    private fun applyScrollViewTransformation(titleClip: Int) {
        binding.noteBackground.translationY = titleClip.toFloat()
        // Alpha falls from 2 when expanded to 1 halfway and to 0 when fully collapsed.
        binding.noteBackground.alpha = ((1 - translation.toFloat() / (height - MIN_HEIGHT)) * 2f)
        binding.textShort.translationY = titleClip.toFloat()
        binding.bullet.translationY = titleClip.toFloat()
    }

    private fun applyArrowTransformation() {
        binding.arrow.rotation = ((1 - translation.toFloat() / (height - MIN_HEIGHT)) * 180f)
    }

    private fun clipHeight(view: View, value: Int) {
        if (value >= view.measuredHeight) {
            view.clipBounds = null
        } else {
            // Left and top of the reused rect stay 0, so only the first value pixels from the top
            // of the view are shown.
            with(rect) {
                right = view.measuredWidth
                bottom = value
                view.clipBounds = this
            }
        }
    }

    /**
     * Adds top offsets up the parent chain to get the view's top relative to binding.root; the
     * view must sit inside that root.
     */
    private fun top(view: View): Int {
        val parent = view.parent as View
        if (parent == binding.root) return view.top
        return view.top + top(parent)
    }

    fun expand() {
        if (animating) return
        animating = true
        ObjectAnimator
            .ofInt(
                this,
                "translation",
                translation,
                0
            )
            .setDuration(
                max(
                    MIN_ANIMATION_DURATION,
                    EXPAND_ANIMATION_DURATION * (translation.toFloat() / (height.toFloat() - MIN_HEIGHT))
                ).toLong()
            )
            .apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        setExpanded(true)
                        animating = false
                        if (binding.editText.text.isNullOrEmpty()) binding.editText.showKeyboard()
                        else {
                            NotesAnalytics.onOpen(url)
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                })
                start()
            }
    }

    fun collapse(hideKeyboard: Boolean = true) {
        if (animating) return
        animating = true
        if (hideKeyboard) binding.editText.hideKeyboard()
        val fraction = translation.toFloat() / (height.toFloat() - MIN_HEIGHT)
        ObjectAnimator
            .ofFloat(
                this,
                "fraction",
                fraction,
                1f
            )
            .setDuration(
                max(
                    MIN_ANIMATION_DURATION,
                    COLLAPSE_ANIMATION_DURATION * (1 - fraction)
                ).toLong()
            )
            .apply {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        setExpanded(false)
                        animating = false
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}

                })
                start()
            }
        // Save runs as soon as the collapse starts, not when it ends.
        save.invoke()
    }

    fun setFraction(fraction: Float) {
        setTranslation((fraction * (height - MIN_HEIGHT)).toInt())
    }

    fun parent(view: View) = view.parent as ViewGroup?

    fun restorePosition() {
        // Snaps to the nearer end: with a 430-pixel range, mid is 215, so a translation of 300
        // collapses and 215 expands.
        val mid: Int = (height - MIN_HEIGHT) / 2
        if (translation > mid) {
            collapse()
        } else {
            expand()
        }
    }
}
