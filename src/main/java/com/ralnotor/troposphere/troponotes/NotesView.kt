/*
 * Runs the edit overlay for a single note. show() inflates the binding, loads the note's
 * serialized content into the editor and connects the animator, the gesture handler and the color
 * chooser. After that it hands the root view to the layout manager. The observable fields feed the
 * binding's preview text, gravity and color. Typing and photo insertion both pass through
 * onTextChanged or onPhotoTaken, which keep image spans on lines of their own and refresh the
 * preview. A note is saved only when the animator's callback rebuilds it as JSON from the editor
 * text and the chosen color.
 */
package com.ralnotor.troposphere.troponotes

import android.graphics.drawable.PaintDrawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.anim.NoteAnimator
import com.ralnotor.troposphere.troponotes.anim.fadeIn
import com.ralnotor.troposphere.troponotes.anim.fadeOut
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBinding
import com.ralnotor.troposphere.troponotes.photo.NoteImageSpan
import com.ralnotor.troposphere.troponotes.photo.deserializeText
import com.ralnotor.troposphere.troponotes.photo.getSerializedText
import com.ralnotor.troposphere.troponotes.photo.serializeText
import com.ralnotor.troposphere.troponotes.photo.setSerializedText
import com.ralnotor.troposphere.troponotes.photo.toSrc
import com.ralnotor.troposphere.troponotes.photo.PhotoHandler
import com.ralnotor.troposphere.troponotes.ui.GestureHandler
import com.ralnotor.troposphere.troponotes.ui.hasKeyboard
import com.ralnotor.troposphere.utils.hideKeyboard
import com.ralnotor.troposphere.utils.Utils
import java.io.File
import org.jsonmap.JSONObject

class NotesView(val controller: TropoNotesController) {

    private lateinit var animator: NoteAnimator
    private lateinit var binding: NotesEditViewBinding
    /**
     * Raised around programmatic edits in onPhotoTaken and onTextChanged, so that text changes
     * those edits cause do not run the image-span check again.
     */
    private var skipImageIntegrityCheck = false

    private val layoutManager: LayoutManager
        get() = controller.manager.layoutManager

    /**
     * Must run before any other method, because binding and animator are lateinit. A null note
     * leaves the editor empty, shows the placeholder preview and sets a null color.
     */
    fun show(note: JSONObject?, expand: Boolean) {
        setExpanded(expand)

        binding = NotesEditViewBinding.inflate(controller.layoutInflater, layoutManager.overlayLayout, false)
        binding.editText.movementMethod = LinkMovementMethod.getInstance()
        note?.let { binding.editText.setSerializedText(it.getString("content")) }
        binding.view = this
        binding.hasKeyboard = hasKeyboard
        updateText(note?.optString("content"))
        // The lambda given to the animator is the only place shown that calls saveNote.
        animator = NoteAnimator(binding, controller.baseUrl) { saveNote() }
        binding.gestureHandler.setOnTouchListener(GestureHandler(animator))
        binding.gestureHandler.setOnClickListener { controller.closeEditView() }
        setNoteColor(note?.optString("color"))
        binding.controller = controller
        binding.colorChooserLayout.view = this
        layoutManager.setNotes(binding.root)

        binding.root.let { root ->
            val viewTreeObserver = root.viewTreeObserver
            // Waits for the pre-draw pass so that root.measuredWidth holds a real value, then
            // removes itself so that it runs only once.
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    animator.setTranslation(root.measuredWidth)
                    if (isExpanded()) {
                        animator.expand()
                    }
                    // The observer captured earlier can die after a layout pass. In that case the
                    // listener is removed through the root's current observer.
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    } else {
                        root.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
        }
    }

    /**
     * Builds the preview from the text. For example, "Buy milk" shows as is with START gravity,
     * text starting with "<img" shows "...", and null or "" shows "tap to add note" centered.
     */
    private fun updateText(content: String?) {
        textShort.set(
            content?.takeIf { it.isNotEmpty() }?.run {
                when {
                    startsWith("<img") -> "..."
                    else -> this
                }
            } ?: run {
                "tap to add note"
            }
        )
        textGravity.set(if (TextUtils.isEmpty(content)) Gravity.CENTER else Gravity.START)
        text.set(content)
    }

    fun close() {
        if (isExpanded()) {
            animator.collapse()
        }
    }

    private fun saveNote() {
        controller.saveNote(note())
    }

    private fun note(): JSONObject {
        // The color may be null when no color is selected.
        return Utils.json(
            "content", binding.editText.getSerializedText(),
            "color", selectedColor.get()
        )
    }

    val selectedColor = ObservableField<String>()
    val textShort = ObservableField<String>()
    val textGravity = ObservableInt(Gravity.CENTER)
    val text = ObservableField<String>()

    private fun setNoteColor(color: String?) {
        // DEFAULT_BACKGROUND_COLOR is passed as the fallback for a null color. The chosen key, not
        // the resolved value, is what gets stored in selectedColor.
        val colorValue = controller.mod.colors.getColorValue(color, DEFAULT_BACKGROUND_COLOR)
        val drawable = PaintDrawable(colorValue)
        drawable.setCornerRadius(8f)
        selectedColor.set(color)
        binding.noteBackground.background = drawable
    }

    fun showColorChooser(v: View) {
        fadeIn(binding.colorChooserLayout.root)
        fadeIn(binding.overlay)
    }

    fun setColor(v: View) {
        // Tapping the swatch that is already selected clears the color to null. A tag that is not
        // a String throws ClassCastException.
        val color = (v.tag as String?).let { ct ->
            if (ct == selectedColor.get()) {
                null
            } else {
                ct
            }
        }
        setNoteColor(color)
        closeColorChooser()
        NotesAnalytics.onColorSet(controller.baseUrl, color)
    }

    fun closeColorChooser(v: View? = null) {
        fadeOut(binding.colorChooserLayout.root)
        fadeOut(binding.overlay)
    }

    fun addPhoto(v: View) {
        val photo = PhotoHandler(this)
        photo.takePhoto()
    }

    fun onPhotoTaken(photo: File) {
        // Appends a newline and the photo's source token, then rebuilds the spans from the
        // combined serialized string.
        val serializedContent = binding.editText.getSerializedText() + "\n" + photo.name.toSrc()
        val deserializedText = binding.editText.deserializeText(serializedContent)
        // Keeps onTextChanged from adjusting newlines while the whole text is replaced.
        skipImageIntegrityCheck = true

        binding.editText.setText(deserializedText)
        // Puts the cursor at the end, after the new image.
        binding.editText.setSelection(deserializedText.length)
        skipImageIntegrityCheck = false

        updateText(binding.editText.getSerializedText())
        NotesAnalytics.onPictureAdd(controller.baseUrl)
    }

    fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        if (skipImageIntegrityCheck) {
            return
        }
        // Only a SpannableStringBuilder can be edited in place, so any other text is left alone.
        if (text !is SpannableStringBuilder) {
            skipImageIntegrityCheck = false
            return
        }
        val spans = text.getSpans(0, text.length, NoteImageSpan::class.java) ?: return
        skipImageIntegrityCheck = true
        // A change that removes more than it adds counts as a deletion. For example, before=1 and
        // count=0 gives true.
        val textRemoved = count < before

        // Each image span has the character just before and just after its start checked for a
        // newline.
        spans.forEach {
            val startPosition = text.getSpanStart(it)
            ensureNewLinePosition(text, it, startPosition - 1, textRemoved)
            ensureNewLinePosition(text, it, startPosition + 1, textRemoved)
        }

        updateText(serializeText(text))
        skipImageIntegrityCheck = false
    }

    /**
     * A negative position, which means the span is at the start, needs nothing. A position at or
     * past the end drops the span: a span starting at 5 in text of length 6 gives position 6, and
     * the span is removed. An existing newline is kept. Otherwise, typing inserts a newline and
     * deleting drops the span.
     */
    private fun ensureNewLinePosition(
        s: SpannableStringBuilder,
        span: NoteImageSpan,
        newLinePosition: Int,
        textRemoved: Boolean,
    ) {
        if (newLinePosition < 0) {
            return
        }
        if (s.length <= newLinePosition) {
            s.removeSpan(span)
            return
        }
        if (s[newLinePosition] == '\n') {
            return
        }
        if (!textRemoved) {
            s.insert(newLinePosition, "\n")
        } else {
            s.removeSpan(span)
        }
    }

    fun toggleKeyboard(v: View) {
        if (hasKeyboard.get()) {
            binding.editText.hideKeyboard()
        } else {
            binding.editText.showKeyboard(true)
        }
    }

    /**
     * Re-applies the serialized text after a short delay so the image spans are rebuilt.
     */
    fun onOrientationChanged() {
        controller.postDelayed(Runnable {
            binding.editText.setSerializedText(binding.editText.getSerializedText())
        }, 150L)
    }
}
