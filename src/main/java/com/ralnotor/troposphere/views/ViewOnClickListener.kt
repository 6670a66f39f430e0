/*
 * Adapts a function to View.OnClickListener; each click calls it and drops its result.
 */
package com.ralnotor.troposphere.views

import android.view.View

internal class ViewOnClickListener(private val function: (View) -> Any) : View.OnClickListener {
    override fun onClick(view: View) {
        function(view)
    }
}
