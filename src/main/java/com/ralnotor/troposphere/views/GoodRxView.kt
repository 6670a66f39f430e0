/*
 * Shows drug prices that are fetched on demand. setupView stores the field data and drug name,
 * onExpand starts one cache request, and the listener callbacks render an HTML template into the
 * price text. State moves from IDLE to STARTED, then to FINISHED on success or back to IDLE on
 * failure, so only an idle view starts a request. setupView must run before onExpand, since the
 * request and both callbacks use its lateinit fields.
 */
package com.ralnotor.troposphere.views

import android.graphics.Typeface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.utils.Utils
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import java.io.IOException
import java.io.Writer
import java.text.NumberFormat
import java.util.Locale
import org.jsonmap.JSONObject

/**
 * Renders a Mustache section's text as a US dollar amount with exactly two fraction digits and
 * grouping, so "1234.5" becomes "$1,234.50".
 */
internal val currencyFormatter: Mustache.Lambda = object : Mustache.Lambda {
    // One formatter is shared by every call, and its digit limits are set again on each call.
    private val format = NumberFormat.getInstance(Locale.US)

    @Throws(IOException::class)
    override fun execute(frag: Template.Fragment, out: Writer) {
        val value = frag.execute()
        try {
            val price = value.toFloat()
            format.maximumFractionDigits = 2
            format.minimumFractionDigits = 2
            out.write("$")
            out.write(format.format(price.toDouble()))

        } catch (e: NumberFormatException) {
            // Text that is not a number, such as "N/A", is written unchanged and without the
            // dollar sign.
            out.write(value)
        }
    }
}

internal const val STATE_IDLE = 0
internal const val STATE_REQUEST_STARTED = 1
internal const val STATE_REQUEST_FINISHED = 2

class GoodRxView(val controller: DrugMonographController) : FrameLayout(controller), WebCache.AsyncRequestListener {

    private val logo: ImageView
    private val price: TextView
    private val indicator: FrameLoadingIndicator
    private var viewCouponsButton: CenterAlignButton
    private var shareButton: CenterAlignButton

    private val viewConfig: ViewConfig
        get() = controller.mod.viewConfig

    private var state: Int = STATE_IDLE
    private lateinit var drugName: String
    private lateinit var fieldData: JSONObject

    private lateinit var monographView: DrugMonographView
    private lateinit var drugView: DrugItemView

    init {
        // The layout choice must match the check in setupView, because only the tablet layout has
        // the drug item view.
        val layoutId = if (Utils.isTablet()) R.layout.drug_monograph_item_goodrx_tablet else R.layout.drug_monograph_item_goodrx_phone
        controller.layoutInflater.inflate(layoutId, this, true)

        logo = findViewById<ImageView>(R.id.logo)
        logo.setImageDrawable(controller.getDrawable("good_rx.logo"))

        price = findViewById<TextView>(R.id.price)
        indicator = findViewById<FrameLoadingIndicator>(R.id.indicator)
        viewCouponsButton = findViewById<CenterAlignButton>(R.id.view_coupons)
        shareButton = findViewById<CenterAlignButton>(R.id.share)

        if (Utils.isTablet()) {
            drugView = findViewById<DrugItemView>(R.id.drug_item)
        }
    }

    fun onExpand() {
        // Expanding while a request runs, or after one has succeeded, does nothing.
        if (state == STATE_IDLE) startRequest()
    }

    fun setupView(monographView: DrugMonographView, field: JSONObject) : View {
        this.monographView = monographView
        this.fieldData = field
        drugName = field.getString("drug_name")
        monographView.setupTextView(this, R.id.drug_field_name, viewConfig.fieldNameLabelFont, field.getString("name"), null)

        // drugView is assigned only on tablets, so reading it elsewhere would throw.
        if (Utils.isTablet()) {
            drugView.leftPaneWidth = viewConfig.leftPaneWidth
            drugView.contentPaddingLandscape = viewConfig.contentMarginLandscape
            drugView.contentPaddingPortrait = viewConfig.contentMarginPortrait
        }
        return this
    }

    private fun startRequest() {
        // The state is set first so that another expand during the request starts no second one.
        state = STATE_REQUEST_STARTED
        // A retry shows the spinner again in place of the last error.
        price.text = ""
        indicator.showIndicator()

        val url = Utils.createActionUrl("goodrx", "get_drug_prices", "drug_name", drugName)
        val request = CacheRequest(url, this)
        request.setTag(controller.tag)
        request.execute()
    }

    override fun requestFinished(response: CacheResponse) {
        indicator.hideIndicator()
        state = STATE_REQUEST_FINISHED

        val template = controller.getAsyncState("good_rx.successful_template").value<String>()
        val data = response.jsonResources
        // The template can wrap a number in a currency_us section to format it, and can read the
        // setup field through field_data.
        data.put("currency_us", currencyFormatter)
        data.put("field_data", fieldData)

        val html = controller.renderTemplate(template, data)
        monographView.setupTextView(this, R.id.price, viewConfig.fieldDescriptionLabelFont, html, null)
        // The price fades in from fully transparent.
        price.alpha = 0f
        price.animate().alpha(1f)

        val font = controller.mod.viewConfig.fieldDescriptionLabelFont
        val typeface = Typeface.create(font.typeface, Typeface.BOLD)

        // This link is read after the two puts and feeds both the coupons button and the share
        // action.
        val mobileUrl = data.searchString("data.url")

        viewCouponsButton.typeface = typeface
        // CenterAlignButton keeps only the left drawable and sizes it to a 20 dp square.
        viewCouponsButton.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("good_rx.view_coupons"), null, null, null)
        viewCouponsButton.setOnClickListener { controller.processUrl(mobileUrl) }
        viewCouponsButton.visibility = View.VISIBLE

        shareButton.typeface = typeface
        shareButton.setCompoundDrawablesWithIntrinsicBounds(controller.getDrawable("good_rx.share"), null, null, null)
        // The share action carries the coupons link as its url parameter.
        val url = Utils.createActionUrl("shareactions", "share", "url", mobileUrl)
        shareButton.setOnClickListener { controller.processUrl(url) }
        shareButton.visibility = View.VISIBLE
    }

    override fun requestFailed(response: CacheResponse) {
        indicator.hideIndicator()
        // Going back to IDLE lets the next expand retry, and startRequest then clears this error
        // text.
        state = STATE_IDLE

        val template = controller.getAsyncState("good_rx.error_template").value<String>()
        val data = response.jsonResources
        // The error template gets only the response data, without the currency lambda or
        // field_data.
        val html = controller.renderTemplate(template, data)
        monographView.setupTextView(this, R.id.price, viewConfig.fieldDescriptionLabelFont, html, null)
    }
}
