/*
 * Runs a notes list page and a per-page note bar. init loads every stored note into the adapter
 * and observes later changes, while createView wires the layout, the sorting spinner and
 * swipe-to-delete to that same adapter. For each page's metadata, handleMetadata checks that notes
 * are enabled, reduces the URL to a key and loads that page's note into a new NotesView bar. The
 * key in baseUrl, the autoOpenEditView flag and notesView are shared by these steps, so saveNote
 * and the bar act on the page last passed to handleMetadata.
 */
package com.ralnotor.troposphere.troponotes

import android.content.res.Configuration
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import androidx.databinding.ObservableBoolean
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.interfaces.BackHandler
import com.ralnotor.troposphere.troponotes.anim.MIN_HEIGHT
import com.ralnotor.troposphere.troponotes.database.Note
import com.ralnotor.troposphere.troponotes.database.Notes
import com.ralnotor.troposphere.troponotes.databinding.TropoNotesBinding
import com.ralnotor.troposphere.troponotes.model.NotesAdapter
import com.ralnotor.troposphere.troponotes.model.SortingAdapter
import com.ralnotor.troposphere.troponotes.model.SortingItem
import com.ralnotor.troposphere.troponotes.ui.SwipeToDeleteHelper
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import org.jsonmap.JSONObject

// URL fragment that opens the note edit view directly
private const val OPEN_NOTE = "Note"

/**
 * The controller take care of the page
 * and the one action get_note
 */

@TroposphereController(mimeType = "application/x-tropo-notes+json")
class TropoNotesController(navigationManager: NavigationManager) : ModController<View, Mod>(navigationManager), SwipeToDeleteHelper.SwipeToDeleteListener, Observer<List<Note>>, LifecycleOwner {
    /**
     * Created in init; the other members use it, so init must run before them.
     */
    lateinit var notes: Notes
    private lateinit var viewBinding: TropoNotesBinding
    private var notesView: NotesView? = null
    /**
     * The single adapter that init and onChanged fill and createView attaches to the list.
     */
    private var adapter = NotesAdapter()
    /**
     * Bound to the layout; set only by refreshEditState.
     */
    val editEnabled = ObservableBoolean(true)
    /**
     * Set by handleMetadata from the URL fragment and read when the bar is shown.
     */
    private var autoOpenEditView: Boolean = false

    override fun init() {
        notes = Notes(this)
        // The callback fills the adapter with the current list, then registers this controller as
        // observer, so later changes arrive through onChanged.
        notes.getNotes {
            adapter.setNotesList(it.value)
            it.observe(this, this)
        }
        refreshEditState()
    }

    override fun createView() {
        view = inflate(R.layout.tropo_notes)
        viewBinding = TropoNotesBinding.bind(view)
        viewBinding.apply {
            controller = this@TropoNotesController

            val spinnerAdapter = SortingAdapter(this@TropoNotesController)
            options.adapter = spinnerAdapter
            // Only left swipes are enabled and no drag directions; a swiped row reaches onSwiped.
            ItemTouchHelper(SwipeToDeleteHelper(0, ItemTouchHelper.LEFT, this@TropoNotesController)).apply {
                attachToRecyclerView(notes)
            }
            notes.adapter = adapter
        }
    }

    override fun handleMetadata(metadata: JSONObject?, url: String) {
        super.handleMetadata(metadata, url)
        //don't make changes when in a modal
        if (manager.layoutManager.isModalMode) return
        notes.cancel()
        // Any bar already shown is cleared when notes are disabled for this page.
        if(notesBlocked(metadata)){
            manager.layoutManager.clearNotes()
            return
        }
        // getting  the url without fragment
        baseUrl = formatUrl(url)
        // and check if the fragment is #Note to open the note edit view directly
        autoOpenEditView = Utils.getFragment(url) == OPEN_NOTE
        this.metadata = metadata
        // A copy is kept so the callback can tell whether the page changed before the note loaded.
        val formattedUrl = baseUrl
        notes.getNote(formattedUrl){
            showBottomBar(formattedUrl,it?.toJson())
        }
    }

    /**
     * Null metadata or a missing key gives null, which is not true, so notes count as blocked
     * unless the flag is exactly true.
     */
    private fun notesBlocked(metadata: JSONObject?) = metadata?.searchBoolean("notes.enabled") != true

    private fun showBottomBar(url:String,note: JSONObject? = null) {
        // A late callback for a page that is no longer current is dropped.
        if(url != baseUrl) return
        // The old bar's detach listener closes notesView, so the old bar goes before a new one is set.
        notesView = null
        manager.layoutManager.clearNotes()
        notesView = NotesView(this)
        notesView?.show(note,autoOpenEditView)
        activity.setBackHandler(object : BackHandler {
            override fun backPressed() {
                onBackPressed()
            }
        })
        manager.layoutManager.bottomOverdraw = MIN_HEIGHT
    }

    override fun handleAction(action: String?, params: JSONObject, sessionTag: Any?, listener: NavigationManager.ActionRequestListener?) {
        if ("get_note" == action) {
            val url = params.getString("url")
            // The listener receives the note; any other action answers NOT_FOUND.
            notes.getNote(formatUrl(url),listener,mod.colors)
        }else  CacheResponse.NOT_FOUND.notifyListener(listener)
    }

    /**
     * The fragment is removed and each occurrence of mod.baseUrl is cut out, so keys are stored
     * without the mod's base.
     */
    private fun formatUrl(url: String) = Utils.removeFragment(Utils.realUrl(url)).replace(mod.baseUrl, "")

    override fun cancelDownloadingResources() {
        closeEditView()
        // Cleared so callbacks still pending for the old page fail the check in showBottomBar.
        baseUrl = null


        super.cancelDownloadingResources()
    }

    private fun onBackPressed() {
        // Back first collapses an expanded bar; only otherwise does it go back in history.
        if (isExpanded())
            notesView?.close()
        else
            processUrl("http://troposphere/history/back")
    }

    fun closeEditView(v: View? = null) {
        notesView?.close()
    }

    fun saveNote(note : JSONObject) {
        val name = metadata.optString("title")
        val content = note.optString("content")
        // Empty content deletes the stored note instead of saving an empty one.
        if (TextUtils.isEmpty(content)) {
            notes.deleteNote(baseUrl!!)
             return
        }
        // A null fallback makes an absent color arrive as null.
        val color = note.optString("color",null)
        notes.addNote(baseUrl!!,name,color,content)
    }

    fun onNoteClick(source: View) {
        val url = source.tag.toString()
        // The Note fragment is added so handleMetadata opens the edit view for that page.
        val link = Uri.parse(Utils.realUrl(url, mod.baseUrl)).buildUpon().fragment(OPEN_NOTE).build().toString()
        processUrl(link)
    }

    fun onSortingMethodChanged(parent: AdapterView<*>, view: Any?, position: Int, id: Long){
        val filter = parent.selectedItem as SortingItem
        viewBinding.notes.adapter?.let {
            (it as NotesAdapter).filterByItemType(filter)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        viewBinding.notes.adapter?.let {
            // The note is deleted by its URL; the list then updates through onChanged.
            val note = (it as NotesAdapter).getItem(position)
            notes.deleteNote(note.url)
        }
    }

    override fun getLifecycle(): Lifecycle {
        // The activity's lifecycle bounds the observation started in init.
        return activity.lifecycle!!
    }

    override fun onChanged(noteList: List<Note>?) {
        adapter.setNotesList(noteList)
    }

    @NotificationMethod("app.orientation_changed")
    fun refreshEditState() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Editing is allowed on tablets in any orientation, on other devices only when not
        // landscape.
        editEnabled.set(Utils.isTablet() || !isLandscape)
        notesView?.onOrientationChanged()
    }

}
