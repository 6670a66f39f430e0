/*
 * Reads the drug monograph screen's styling once, when the object is built: two colors, eight
 * fonts, two list indentations, the pane width, offsets, landscape and portrait content margins,
 * and a URL-underline flag. Each value is found by a dotted path, which controller.getAddress
 * turns into a config address. Config supplies the given default when the entry is absent. All
 * fields are read-only vals, so later config changes are not seen by an existing instance.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.Utils
import org.jsonmap.JSONObject

internal class ViewConfig(val controller: DrugMonographController) {
    val contentColor: Int
    val separatorColor: Int

    val headingFont: Font
    val headingRightLabelFont: Font
    val headingDescriptionFont: Font

    val fieldNameLabelFont: Font
    val fieldDescriptionLabelFont: Font

    val manufacturerPhoneButtonFont: Font
    val manufacturerUrlButtonFont: Font

    val fieldLinkFont: Font

    val listIndentation: Int
    val sublistIndentation: Int

    val leftPaneWidth: Int
    val contentOffset: Int
    val fieldNameOffset: Int

    val contentMarginLandscape: Int
    val contentMarginPortrait: Int

    val underlineUrls: Boolean

    init {
        this.contentColor = optColor("content_background_color", "#ffffffff")
        this.separatorColor = optColor("separator_color", "#ffe6e6e6")

        this.headingFont = getFont("field_heading.heading")
        this.headingRightLabelFont = getFont("field_heading.right_label")
        this.headingDescriptionFont = getFont("field_heading.description")

        this.fieldNameLabelFont = getFont("field_name_label")
        this.fieldDescriptionLabelFont = getFont("field_description")

        this.manufacturerPhoneButtonFont = getFont("manufacturer.phone_button")
        this.manufacturerUrlButtonFont = getFont("manufacturer.manufacturer_button")

        this.fieldLinkFont = getFont("field_link")

        // Config.opt returns these values and underlineUrls without a type, and they are cast
        // here. A config entry of another type makes the constructor throw ClassCastException.
        // Unlike the offsets and margins, these values are not passed through optSize.
        this.listIndentation = Config.opt(controller.getAddress("field_description.list_indentation"), 10) as Int
        this.sublistIndentation = Config.opt(controller.getAddress("field_description.sublist_indentation"), 20) as Int

        this.leftPaneWidth = Config.opt(controller.getAddress("graphic_defines.left_pane_width"), 33) as Int
        this.contentOffset = Config.optSize(controller.getAddress("graphic_defines.content_offset"), 30)
        this.fieldNameOffset = Config.optSize(controller.getAddress("graphic_defines.field_name_offset"), 20)
        this.contentMarginLandscape = Config.optSize(controller.getAddress("graphic_defines.tablet.android_content_margin_landscape"), -1)
        this.contentMarginPortrait = Config.optSize(controller.getAddress("graphic_defines.tablet.android_content_margin_portrait"), -1)
        this.underlineUrls = Config.opt(controller.getAddress("field_link.underline_urls"), true) as Boolean
    }

    /**
     * Reads the object at "<path>.android_font". When that entry is missing, null is still passed
     * to Font, always with false as the second argument.
     */
    private fun getFont(path: String): Font {
        val fontObject = Config.opt<JSONObject?>(controller.getAddress("$path.android_font"), null)
        return Font(fontObject, false)
    }

    /**
     * The default is a color string such as "#ffffffff". It goes through the same
     * Utils.string2color conversion as a configured value, so both must be in a format that
     * function accepts.
     */
    fun optColor(path: String, defaultColor: String): Int {
        return Utils.string2color(Config.opt(controller.getAddress(path), defaultColor))
    }
}
