/*
 * Wraps an inflated NoteItemBinding so the notes list can rebind it.
 */
package com.ralnotor.troposphere.troponotes.model

import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.troposphere.troponotes.databinding.NoteItemBinding

class NoteHolder(val binding: NoteItemBinding) : RecyclerView.ViewHolder(binding.root)
