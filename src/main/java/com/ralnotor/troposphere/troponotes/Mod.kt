/*
 * Configuration root filled from annotated config paths: base URL, online flag, and nested
 * language, font and color groups. It also defines the JSON keys and the default color count used
 * by Colors.
 */
package com.ralnotor.troposphere.troponotes

import android.graphics.Color

import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct

const val LABEL = "label"
const val CODE = "code"

const val DEFAULT_COLOR_COUNT = 6

/**
 * Transparent yields null; otherwise the first two hex digits (alpha) are dropped, e.g. 0xFF112233
 * gives #112233.
 */
fun Int.toHexColor(): String? {
    if(this == Color.TRANSPARENT) return null
    val str = Integer.toHexString(this)
    return "#${str.substring(2)}"
}

class Mod {
    @ConfigString(path = "base_url")
    lateinit var baseUrl: String

    @ConfigBoolean(isOptional = true, defaultValue = true, path = "online_mode")
    var onlineMode: Boolean = false

    @ConfigStruct
    lateinit var lang: Lang

    @ConfigStruct
    lateinit var fonts: Fonts

    @ConfigStruct
    lateinit var colors: Colors
}
