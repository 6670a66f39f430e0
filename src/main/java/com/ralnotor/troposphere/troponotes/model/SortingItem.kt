/*
 * Pairs a filter type constant with the text shown and matched.
 */
package com.ralnotor.troposphere.troponotes.model

class SortingItem(private val type: Int, private val label: String) {

    fun getType() = type

    fun getLabel() = label
}
