/*
 * Adds a "SRC" button to the top-right corner of an HtmlView. Tapping it runs JavaScript that
 * returns the page's html element markup, then offers that markup through a share chooser, with
 * the page's base URL in the subject. The single object serves every view. onClick stores baseUrl
 * and activity, and onReceiveValue reads them, so a second tap before the first result arrives
 * replaces them.
 */
package com.ralnotor.troposphere.utils.html

import android.content.Intent
import android.view.View
import android.webkit.ValueCallback
import android.widget.AbsoluteLayout
import android.widget.Button
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.dp
import com.ralnotor.troposphere.views.HtmlView
import org.json.JSONTokener

object HtmlLog : View.OnClickListener, ValueCallback<String> {
    var baseUrl: String? = null
    var activity: TroposphereActivity? = null

    fun addLogView(htmlView: HtmlView) {
        val button = Button(htmlView.context)
        button.text = "SRC"
        button.setOnClickListener(this)
        button.tag = htmlView

        // The button is 70 by 40 dp. Its x is the view's current width minus the button width; at
        // density 3 in a 1080 px wide view that gives x = 1080 - 210 = 870.
        val w = 70.dp()
        val h = 40.dp()
        val lp = AbsoluteLayout.LayoutParams(w, h, htmlView.width - w, 0)
        htmlView.addView(button, lp)
    }

    override fun onClick(v: View) {
        // The tag set in addLogView holds the HtmlView the button belongs to.
        val view = v.tag as HtmlView
        activity = view.controller.activity
        baseUrl = view.baseUrl
        // innerHTML leaves out the html element's own tags, so the script adds them back before
        // returning the string.
        view.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", this)
    }

    override fun onReceiveValue(value: String) {
        // The result is a JSON string literal: its escapes are decoded and its quotes are not part
        // of the source.
        val source = JSONTokener(value).nextValue() as String

        val intent = Intent(Intent.ACTION_SEND)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, "Src: $baseUrl")
        intent.putExtra(Intent.EXTRA_TEXT, source)
        // With no activity stored, nothing is sent.
        activity?.startActivity(Intent.createChooser(intent, "Source"))
    }
}
