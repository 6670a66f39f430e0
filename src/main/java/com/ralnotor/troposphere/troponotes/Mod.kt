package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct

/**
 * The colors array inside colors is optional. Without it, lookups fall back to the built-in
 * defaults.
 */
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
