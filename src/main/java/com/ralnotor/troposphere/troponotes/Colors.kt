/*
 * Resolves note colors from the optional colors config array, or from DEFAULT_COLOR_COUNT resource
 * defaults when it is absent. Callers get JSON entries by index or color ints by label, through a
 * lazily built cache.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.utils.Utils

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

class Colors {

    @ConfigArray(isOptional = true, path = "colors")
    var colors: JSONArray? = null

    /**
     * Filled on the first label lookup and never cleared, so later changes to colors are not
     * reflected.
     */
    private val labelToCode = HashMap<String, Int>()

    operator fun get(index: Int): JSONObject? {
        val colors = colors

        return if(colors == null) {
            getDefaultColor(index)
        } else {
            if(index < colors.size) colors.getJSONObject(index)
            else null
        }
    }

    /**
     * Reads both resource arrays at the same index, so each needs at least DEFAULT_COLOR_COUNT
     * entries.
     */
    private fun getDefaultColor(index: Int): JSONObject? =
        if(index >= DEFAULT_COLOR_COUNT) null
        else BaseApp.getInstance().resources.let {
            Utils.json(
                LABEL, it.getStringArray(R.array.default_color_labels)[index],
                CODE, it.getStringArray(R.array.default_colors)[index]
            )
        }

    fun getColorValue(label: String?, fallback: Int = 0): Int =
        if(label == null) fallback
        else {
            initCodeMap()
            labelToCode[label] ?: fallback
        }

    private fun initCodeMap() {
        // An empty colors array leaves the map empty, so the map is rebuilt on every call.
        if(labelToCode.isNotEmpty()) return

        val colors = colors

        if(colors == null) {
            BaseApp.getInstance().resources.let {
                val labels = it.getStringArray(R.array.default_color_labels)
                val codes = it.getStringArray(R.array.default_colors)
                for(i in 0 until DEFAULT_COLOR_COUNT) {
                    labelToCode[labels[i]] = Utils.string2color(codes[i])
                }
            }
        } else {
            // With duplicate labels the later entry wins.
            for(c in colors.toJSONList()) {
                labelToCode[c.getString(LABEL)] = Utils.string2color(c.getString(CODE))
            }
        }
    }
}
