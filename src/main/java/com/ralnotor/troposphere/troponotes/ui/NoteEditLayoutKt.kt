@file:JvmName("NoteEditLayoutKt")

package com.ralnotor.troposphere.troponotes.ui

import android.util.SparseIntArray

import androidx.databinding.ObservableBoolean

/**
 * Shared by all instances and keyed by width, so portrait and landscape keep separate maxima.
 */
internal val maximumHeight = SparseIntArray(2)
val hasKeyboard= ObservableBoolean()
