/*
 * Holds a default background color and a file-wide expanded flag with accessors.
 */
package com.ralnotor.troposphere.troponotes

const val DEFAULT_BACKGROUND_COLOR: Int = 0xFFFAFAFA.toInt()

private var isExpanded = false

fun isExpanded(): Boolean = isExpanded

fun setExpanded(value: Boolean): Unit {
    isExpanded = value
}
