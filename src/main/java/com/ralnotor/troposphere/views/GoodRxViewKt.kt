@file:JvmName("GoodRxViewKt")

package com.ralnotor.troposphere.views

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import java.io.IOException
import java.io.Writer
import java.text.NumberFormat
import java.util.Locale

/**
 * Renders its section body, e.g. "1234.5" becomes "$1,234.50". Text that does not parse as a
 * number is written unchanged.
 */
internal val currencyFormatter: Mustache.Lambda = object : Mustache.Lambda {
    private val format = NumberFormat.getInstance(Locale.US)

    @Throws(IOException::class)
    override fun execute(frag: Template.Fragment, out: Writer) {
        val value = frag.execute()
        try {
            val price = value.toFloat()
            // Fixes output to exactly two decimals, so "3" becomes "$3.00".
            format.maximumFractionDigits = 2
            format.minimumFractionDigits = 2
            out.write("$")
            out.write(format.format(price.toDouble()))

        } catch (e: NumberFormatException) {
            out.write(value)
        }
    }
}

internal const val STATE_IDLE = 0
internal const val STATE_REQUEST_STARTED = 1
internal const val STATE_REQUEST_FINISHED = 2
