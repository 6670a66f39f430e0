/*
 * Holds the notes to display, drops deleted ones, and keeps a sorted or filtered copy for a
 * RecyclerView. setNotesList stores the new list and replays the last SortingItem through
 * filterByItemType, which rebuilds current and redraws everything. Binding, counts and ids all
 * read current, so nothing is shown until setNotesList has run.
 */
package com.ralnotor.troposphere.troponotes.model

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.troposphere.troponotes.analytics.NotesAnalytics
import com.ralnotor.troposphere.troponotes.anim.notesController
import com.ralnotor.troposphere.troponotes.database.Note
import com.ralnotor.troposphere.troponotes.database.STATUS_DELETED
import com.ralnotor.troposphere.troponotes.databinding.NoteItemBinding

class NotesAdapter : RecyclerView.Adapter<NoteHolder>() {
    /**
     * Every non-deleted note, unsorted; the source for each re-filter.
     */
    private var notes: List<Note>? = null
    /**
     * What is actually displayed; stays null, and the count 0, until a list arrives.
     */
    private var current: List<Note>? = null
    /**
     * Last selected SortingItem, kept so a new list gets the same view.
     */
    private var sorting: SortingItem? = null

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = NoteItemBinding.inflate(inflater, parent, false)
        binding.handler = parent.notesController()
        return NoteHolder(binding)
    }


    /**
     * The sorting menu text is reused as the color filter label.
     */
    override fun onBindViewHolder(holder: NoteHolder, position: Int) {
        val note = current!![position]
        holder.binding.url = note.url
        holder.binding.color = note.color
        // Content starting with an image tag shows as "..." instead of raw markup.
        holder.binding.content = if (note.content.startsWith("<img")) "..." else note.content
        holder.binding.title = note.title
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int = current?.size ?: 0

    fun filterByItemType(item: SortingItem?) {
        // Logs only a change between two different labels; the first pick after null, a repeat of
        // the same label, or a reset to null is not logged.
        if (sorting != null && sorting!!.getLabel() != item?.getLabel() && item != null) {
            NotesAnalytics.onSortBy(item.getLabel())
        }
        sorting = item
        // A null item lists the notes by title, the same as ALL_NOTES_FILTER.
        current = if (item == null) {
            notes?.sortedBy { it.title }
        } else {
            when (item.getType()) {
                ALL_NOTES_FILTER -> {
                    notes?.sortedBy { it.title }
                }
                RECENTLY_ADDED_FILTER -> {
                    notes?.sortedByDescending { it.creationDate }
                }

                else -> {
                    // Any other type is a color filter: it keeps notes whose color equals the
                    // label, in their stored order.
                    notes?.filter { it.color == item.getLabel() }
                }
            }
        }
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Note {
        return current!![position]
    }

    /**
     * Stable ids come from creationDate, so each shown note needs a distinct creation date.
     */
    override fun getItemId(position: Int) = current!![position].creationDate.toLong()

    fun setNotesList(notes: List<Note>?) {
        // Deleted notes stay as tombstones until sync removes them; they are not listed.
        this.notes = notes?.filter { it.status != STATUS_DELETED }
        filterByItemType(sorting)
    }
}
