@file:JvmName("ModKt")

package com.ralnotor.troposphere.troponotes

import android.graphics.Color

const val LABEL = "label"
const val CODE = "code"

const val DEFAULT_COLOR_COUNT = 6

/**
 * Drops the alpha byte, so 0xFF112233 becomes "#112233". Transparent gives null.
 */
fun Int.toHexColor(): String? {
    if(this == Color.TRANSPARENT) return null
    val str = Integer.toHexString(this)
    return "#${str.substring(2)}"
}
