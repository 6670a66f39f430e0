/*
 * Holds six text Fonts read from config paths; each is lateinit, so reading one before it is set
 * throws.
 */
package com.ralnotor.troposphere.troponotes

import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.utils.Font

class Fonts {
    @ConfigFont(path = "title_font")
    lateinit var title: Font

    @ConfigFont(path = "chapter_title_font")
    lateinit var chapterTitle: Font

    @ConfigFont(path = "text_font")
    lateinit var text: Font

    @ConfigFont(path = "sort_label_font")
    lateinit var sortLabel: Font

    @ConfigFont(path = "sort_option_font")
    lateinit var sortOption: Font

    @ConfigFont(path = "prompt_font")
    lateinit var prompt: Font
}
