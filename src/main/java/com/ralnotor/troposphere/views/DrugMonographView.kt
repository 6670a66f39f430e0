/*
 * Builds a scrolling drug monograph from the "fields" JSON array. Each field becomes a row in the
 * items layout according to its type, and a spacer row for bottom overdraw is added last. setData
 * must run after construction: it reads the expanded flag and scroll offset from the controller's
 * jump state, and saveHistoryState writes those same keys back. Rows that can animate get a
 * ViewHolder, and tapped text views carry their holder index as a tag so onClick can expand or
 * collapse them. Inline ad containers, keyed by ad unit suffix, load only once scrolled into view,
 * and a separate ad layout is refilled on attach and torn down on detach.
 */
package com.ralnotor.troposphere.views

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.children

import com.ralnotor.troposphere.ads.AdViewSize
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.drugmonograph.anim.CollapseAnimation
import com.ralnotor.troposphere.drugmonograph.anim.ExpandAnimation
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingImageBinding
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingPhoneBinding
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingTabletBinding
import com.ralnotor.troposphere.interfaces.OverdrawView
import com.ralnotor.troposphere.utils.Config
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.Utils.isTablet
import com.ralnotor.troposphere.utils.html.Html
import com.ralnotor.troposphere.utils.html.LinkMovementMethod
import com.ralnotor.troposphere.utils.html.MenuTagHandler

import kotlin.math.min

import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * The hosting Context must be a DrugMonographController, because init casts it and every row
 * builder reads config, drawables and URLs through it.
 */
class DrugMonographView(context: Context) : ScrollView(context), LinkMovementMethod.TextViewLinkListener,
    OverdrawView, View.OnClickListener {
    private val inflater: LayoutInflater
    private val controller: DrugMonographController
    private val viewConfig: ViewConfig
    /**
     * One holder per row that went through initHolder, in row order, so list indexes match the
     * position tags set in createHeading and createManufacturer.
     */
    internal val holders = ArrayList<ViewHolder>()

    internal val items: LinearLayout
    private val adLayout: LinearLayout
    /**
     * Keyed by ad_unit_suffix, so a second simple field with the same suffix replaces the earlier
     * container and only the later one is ever loaded.
     */
    private val mAdContainers: HashMap<String, AdContainer>
    private val movementMethod = LinkMovementMethod(this)

    /**
     * True means the rows are shown expanded; on tablets it is always true, and onClick flips it
     * after starting an animation.
     */
    internal var expanded = false

    internal lateinit var fields: JSONArray
    /**
     * Holder index of the last tapped row; it starts at 0, so before any tap
     * checkAnimatedItemVisibility checks the first holder.
     */
    private var selectedAnimationItemId = 0
    /**
     * Set on the first drag and never cleared here, so after the user has dragged once, size
     * changes no longer auto-scroll.
     */
    private var moved = false
    private var baseUrl: String? = null
    private var overdrawItem: OverdrawItem? = null
    /**
     * Height for the bottom spacer; stored so that a spacer created later by addOverdrawView
     * starts with the current value.
     */
    internal var overdraw = 0
    internal var goodRxView: GoodRxView? = null

    /**
     * Order matters: expanded is read before createFields, because createFields uses it to decide
     * whether to expand the GoodRx row and show inline ads; baseUrl is read only later, inside
     * click handlers.
     */
    fun setData(drug: JSONObject, baseUrl: String) {
        expanded = getExpandedState()
        createFields(drug)
        this.baseUrl = baseUrl
        val pos = getScrollState()
        visibility = VISIBLE
        // Scrolling is deferred to the first pre-draw, because before layout the content has no
        // height and scrollTo would be clamped to 0.
        if (pos > 0) {
            val observer = viewTreeObserver
            // restore the saved scroll position once, right before drawing
            observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    scrollTo(0, pos)
                    // The observer captured at registration may have been replaced by then, so the
                    // view's current observer is used in that case.
                    if (observer.isAlive) {
                        observer.removeOnPreDrawListener(this)
                    } else {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
        }
        setBackgroundColor(viewConfig.optColor("background_color", "#ffe6e6e6"))
    }

    private fun getExpandedState(): Boolean {
        // Parsed as isTablet() || (saved ?: false): tablets are always expanded, and phones fall
        // back to collapsed when nothing was saved.
        return isTablet() || controller.jumpState.searchBoolean("drug_monograph.expanded") ?: false
    }

    private fun getScrollState(): Int {
        // Reads the "scroll" key inside the "drug_monograph" object that saveHistoryState writes;
        // a missing value gives 0, which skips restoring.
        return controller.jumpState.searchInt("drug_monograph.scroll") ?: 0
    }

    private fun createFields(drug: JSONObject) {
        // A reused (cached) view is filled anew rather than appended to.
        items.removeAllViews()
        holders.clear()
        mAdContainers.clear()
        goodRxView = null
        fields = drug.getJSONArray("fields")
        val len = fields.size
        for (i in 0 until len) {
            // Non-object entries and heading images get no holder; rows are tagged with their
            // holder index, and each holder keeps its field index.
            val field = fields.optJSONObject(i) ?: continue
            var v: View? = null
            when (field.getString("type")) {
                "manufacturer" -> {
                    v = createManufacturer(field, holders.size)
                    initHolder(v, i)
                }
                "simple" -> {
                    val name = field.getString("name")
                    val description = field.getString("description")
                    // A simple field that has an ad_unit_suffix uses the layout with an embedded
                    // ad container; both ad sizes are set to 300x250.
                    val suffix = field.optString("ad_unit_suffix", null)
                    if (suffix == null) {
                        v = inflater.inflate(
                            if (isTablet()) R.layout.drug_monograph_item_tablet
                            else R.layout.drug_monograph_item_phone, null
                        )
                    } else {
                        v = inflater.inflate(
                            if (isTablet()) R.layout.drug_monograph_item_with_ad_tablet
                            else R.layout.drug_monograph_item_with_ad_phone, null
                        )
                        val adContainer = v!!.findViewById<AdContainer>(R.id.ad_container)
                        // If the controller holds an "ad_background" async state, its value is
                        // applied as a Drawable to the container's parent.
                        val backgroundState = controller.getAsyncState("ad_background")
                        if (backgroundState != null) {
                            (adContainer.parent as View).background = backgroundState.value() as Drawable
                        }
                        adContainer.setBigAdSize(AdViewSize(300, 250))
                        adContainer.setSmallAdSize(AdViewSize(300, 250))
                        mAdContainers[suffix] = adContainer
                    }
                    // The name label gets no field name, so it never receives the extra link
                    // indent, while the description passes the field name so "Also" and "Other
                    // Indications" get an indent of 26 in setupTextView.
                    setupTextView(v, R.id.drug_field_name, viewConfig.fieldNameLabelFont, name, null as String?)
                    setupTextView(
                        v,
                        if (isTablet()) R.id.drug_field else R.id.description,
                        viewConfig.fieldDescriptionLabelFont,
                        description,
                        name
                    )
                    initHolder(v, i)
                }
                "related_resources" -> {
                    v = createRelatedResources(field)
                    initHolder(v, i)
                }
                "good_rx" -> {
                    goodRxView = GoodRxView(this.controller)
                    goodRxView!!.setupView(this, field)
                    v = goodRxView
                    initHolder(v, i)
                }
                "heading_image" -> v = createHeadingImage()
                "heading" -> {
                    v = createHeading(field, holders.size)
                    initHolder(v, i)
                }
            }
            if (v != null) {
                // Only phone rows get the content color; tablet rows keep the layout background.
                if (!isTablet()) {
                    v.setBackgroundColor(controller.mod.viewConfig.contentColor)
                }
                if (v is DrugItemView) {
                    v.setLeftPaneWidth(viewConfig.leftPaneWidth)
                    v.setContentPaddingLandscape(viewConfig.contentMarginLandscape)
                    v.setContentPaddingPortrait(viewConfig.contentMarginPortrait)
                }
                items.addView(v)
            }
        }
        // Ads are posted so they are checked after layout, when canLoadAd can measure container
        // positions against the viewport.
        if (expanded || isTablet()) {
            if (goodRxView != null) {
                goodRxView!!.onExpand()
            }
            //inline ads
            post { showInlineAds(true) }
        }
        addOverdrawView()
    }

    /**
     * position is the holder index this heading will get, because initHolder runs right after this
     * returns.
     */
    private fun createHeading(heading: JSONObject, position: Int): View {
        var root: View
        // The interactions button appears only on a heading in the first row and only when an
        // interactions URL is set.
        val hasInteractions = position == 0 && !TextUtils.isEmpty(
            controller.mod.interactionsUrl
        )
        if (isTablet()) {
            val headingBinding = DrugMonographHeadingTabletBinding.inflate(
                controller.layoutInflater, items, false
            )
            headingBinding.data = heading
            headingBinding.handler = controller
            if (hasInteractions) {
                headingBinding.interactions.visibility = VISIBLE
            }
            root = headingBinding.root
        } else {
            val headingBinding = DrugMonographHeadingPhoneBinding.inflate(
                controller.layoutInflater, items, false
            )
            headingBinding.data = heading
            headingBinding.controller = controller
            if (hasInteractions) {
                headingBinding.interactions.visibility = VISIBLE
            }
            root = headingBinding.root
        }
        // The holder-index tag lets onClick find the holder for this row.
        setupTextView(
            root, R.id.name, viewConfig.headingFont, heading.getString("heading"), null as String?
        ).tag = position
        (root.findViewById<TextView>(R.id.right)).tag = position
        // An empty or missing right label or description hides its TextView, so no empty line
        // takes up space.
        val right = heading.optString("right_label")
        val rightLabel = root.findViewById<TextView>(R.id.right)
        if (TextUtils.isEmpty(right)) {
            rightLabel.visibility = GONE
        } else {
            setupTextView(rightLabel, viewConfig.headingRightLabelFont, right, null, null)
        }
        (root.findViewById<TextView>(R.id.description)).tag = position
        val description = heading.optString("description")
        val label = root.findViewById<TextView>(R.id.description)
        if (TextUtils.isEmpty(description)) {
            label.visibility = GONE
        } else {
            setupTextView(label, viewConfig.headingDescriptionFont, description, null, null)
        }
        if (isTablet()) {
            setDividerColor(root, R.id.divider, -1)
        }
        return root
    }

    /**
     * The manufacturer label comes from config; the phone and URL buttons appear only when those
     * keys are present, and each absent one also hides the divider next to it.
     */
    private fun createManufacturer(manufacturerInfo: JSONObject, position: Int): View {
        val rootContainer: View = inflater.inflate(
            if (isTablet()) R.layout.drug_monograph_manufacturer_item_tablet
            else R.layout.drug_monograph_manufacturer_item_phone, null
        )
        setupTextView(
            rootContainer,
            R.id.drug_field_name,
            viewConfig.fieldNameLabelFont,
            Config.getString(controller.getAddress("lang.label.manufacturer")),
            null as String?
        )
        setupTextView(
            rootContainer,
            R.id.manufacturer_name,
            viewConfig.fieldDescriptionLabelFont,
            manufacturerInfo.getString("name"),
            null as String?
        ).tag = position
        val phone = manufacturerInfo.optString("phone", null)
        if (phone == null) {
            rootContainer.findViewById<View>(R.id.manufacturer_phone).visibility = GONE
            rootContainer.findViewById<View>(R.id.manufacturer_name_divider).visibility =
                GONE
        } else {
            val phoneView = setupTextView(
                rootContainer,
                R.id.manufacturer_phone,
                viewConfig.manufacturerPhoneButtonFont,
                phone,
                controller.getDrawable("phone_icon")
            )
            phoneView.setOnClickListener {
                // keep only the digits for the dial URI
                val phoneUri = "tel:" + phone.replace("[^\\d]".toRegex(), "")
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(phoneUri))
                NotificationCenter.postNotification(
                    "monograph.call_manufacturer",
                    "phone_number", phone,
                    "title", controller.metadata["title"]
                )
                // Any exception from starting the dialer is caught and ignored, so on a device
                // without a dialer the tap only posts the notification.
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                }
            }
            phoneView.tag = position
        }
        val url = manufacturerInfo.optString("url", null)
        if (url == null) {
            rootContainer.findViewById<View>(R.id.manufacturer_url).visibility = GONE
            rootContainer.findViewById<View>(R.id.manufacturer_phone_divider).visibility =
                GONE
        } else {
            val urlButton = setupTextView(
                rootContainer,
                R.id.manufacturer_url,
                viewConfig.manufacturerUrlButtonFont,
                Config.getString(controller.getAddress("lang.label.manufacturer_info")),
                controller.getDrawable("url_icon")
            )
            urlButton.setOnClickListener {
                // The link is resolved against baseUrl when clicked, so it uses whatever setData
                // stored most recently.
                val absUrl = Utils.realUrl(url, baseUrl)
                controller.processUrl(absUrl)
            }
        }
        // Passing -1 as fieldId means setDividerColor never hides these dividers; it only colors
        // them.
        setDividerColor(rootContainer, R.id.manufacturer_name_divider, -1)
        setDividerColor(rootContainer, R.id.manufacturer_phone_divider, -1)
        return rootContainer
    }

    private fun createRelatedResources(info: JSONObject): View {
        val view = inflater.inflate(
            if (isTablet()) R.layout.drug_monograph_related_resources_tablet
            else R.layout.drug_monograph_related_resources_phone, null
        )
        setupTextView(
            view, R.id.drug_field_name, viewConfig.fieldNameLabelFont, info.getString("name"), null as String?
        )
        val listGroup = view.findViewById<ViewGroup>(R.id.description)
        listGroup.removeAllViews()
        // Each item uses the tablet item layout on both device types; its icon drawable is looked
        // up as "related_" plus the item's icon_type.
        for (item in info.getJSONArray("items").toJSONList()) {
            val itemRoot = inflater.inflate(
                R.layout.drug_monograph_related_resource_tablet,
                listGroup,
                false
            )
            val name = setupTextView(
                itemRoot,
                R.id.resource_link,
                viewConfig.manufacturerUrlButtonFont,
                item.optString("name"),
                controller.getDrawable("related_" + item.optString("icon_type"))
            )
            // The raw url value is kept in the tag, so an item without a url has a null tag and
            // its click does nothing.
            name.tag = item.opt("url")
            name.setOnClickListener { v ->
                val tag = v.tag
                if (tag != null) {
                    val url = Utils.getAlternativeResourceUrl(tag, baseUrl)
                    controller.processUrl(url)
                }
            }
            listGroup.addView(itemRoot)
            setDividerColor(itemRoot, R.id.divider, -1)
        }
        return view
    }

    private fun createHeadingImage(): View {
        return DrugMonographHeadingImageBinding.inflate(
            controller.layoutInflater
        ).root
    }

    /**
     * The spacer is added after all field rows, so it sits at the bottom of the list with the
     * current overdraw height.
     */
    private fun addOverdrawView() {
        overdrawItem = controller.layoutInflater
            .inflate(R.layout.overdraw_item, this, false) as OverdrawItem
        overdrawItem!!.setLayoutHeight(overdraw)
        overdrawItem!!.setBackgroundColor(viewConfig.optColor("background_color", "#ffe6e6e6"))
        items.addView(overdrawItem)
    }

    /**
     * Overload for text views with a field name; the name only affects the link indent in the full
     * setupTextView.
     */
    internal fun setupTextView(
        parentView: View,
        viewId: Int,
        font: Font,
        text: String,
        name: String?
    ): View {
        val view = parentView.findViewById<TextView>(viewId)
        return setupTextView(view, font, text, null, name)
    }

    /**
     * Overload for text views with a left drawable and no field name.
     */
    private fun setupTextView(
        parentView: View,
        viewId: Int,
        font: Font,
        text: String,
        left: Drawable?
    ): View {
        val view = parentView.findViewById<TextView>(viewId)
        return setupTextView(view, font, text, left, null)
    }

    /**
     * Parses text as HTML, with list indents taken from viewConfig, then styles its URLs and
     * installs either link handling or the expand/collapse click listener.
     */
    private fun setupTextView(
        view: TextView,
        font: Font,
        text: String,
        left: Drawable?,
        name: String?
    ): View {
        var font = font
        val builder = Html.fromHtml(
            text, null, MenuTagHandler(
                viewConfig.listIndentation,
                viewConfig.sublistIndentation
            )
        ) as Spannable

        font.setFont(view)
        // styleUrls returns whether any link was styled; the indent is 26 only for the "Also" and
        // "Other Indications" fields and 0 for all others.
        val styleable = Utils.styleUrls(
            builder,
            if (name != null && (name == "Also" || name == "Other Indications")) 26 else 0,
            viewConfig.fieldLinkFont,
            viewConfig.underlineUrls
        )
        if (styleable) {
            // links were styled, so the font has to be stateful
            font = Font(font).apply {
               forceStateful()
            }
        }

        font.setFont(view)
        view.setText(builder)
        if (left != null) {
            view.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null)
        }
        // Text with links gets the link movement method, which reports taps to linkClicked; on
        // phones, text without links instead routes taps to onClick for expand and collapse.
        if (text.contains("href=")) {
            view.movementMethod = movementMethod
        } else if (!Utils.isTablet()) {
            view.setOnClickListener(this)
        }
        return view
    }

    /**
     * On a tablet, fieldId 0 hides the row's R.id.divider whatever viewId is; every other case
     * paints viewId with the separator color, and -1 never hides.
     */
    private fun setDividerColor(parentView: View?, viewId: Int, fieldId: Int) {
        if (Utils.isTablet() && fieldId == 0) {
            val divider = parentView!!.findViewById<View>(R.id.divider)
            divider.visibility = GONE
        } else {
            parentView!!.findViewById<View>(viewId).setBackgroundColor(viewConfig.separatorColor)
        }
    }

    /**
     * position is the field index; through setDividerColor it hides the first field's divider on
     * tablets, and it is kept as the holder's fieldIndex. The view must not be null.
     */
    private fun initHolder(view: View?, position: Int) {
        setDividerColor(view, R.id.divider, position)
        holders.add(ViewHolder(view!!, this).also { it.fieldIndex = position })
    }

    /**
     * updateVisibility is true only from createFields and false from scrolling. A container is
     * loaded once, when it first overlaps the viewport; an empty suffix falls back to the suffix
     * in the jump resources metadata, and without jump resources the loop stops.
     */
    fun showInlineAds(updateVisibility: Boolean) {
        for (suffix in mAdContainers.keys) {
            val adContainer = mAdContainers[suffix]
            if (updateVisibility && adContainer != null) {
                adContainer.visibility = VISIBLE
            }
            if (!canLoadAd(adContainer!!)) {
                continue
            }
            val descriptor = JSONObject()
            val resources = controller.jumpResources ?: break
            val tags = resources.searchJSONObject("meta.ad.tags")
            if (tags != null) {
                descriptor["tags"] = tags
            }
            if (suffix.isEmpty()) {
                descriptor["ad_unit_suffix"] = resources.search("meta.ad.ad_unit_suffix")
            } else {
                descriptor["ad_unit_suffix"] = suffix
            }
            adContainer.setMetadata(descriptor)
            adContainer.setPos(301, false)
            controller.logf("loading ad: %s", descriptor)
        }
    }

    /**
     * True only for a visible container that has no metadata yet and has its top or bottom edge
     * strictly inside the viewport. Example: scrollY 100 and height 800 give the range 101..899,
     * so a container with top 850 qualifies.
     */
    private fun canLoadAd(adContainer: AdContainer): Boolean {
        if (adContainer.visibility == VISIBLE && adContainer.metadata == null) {
            val top = getTop(adContainer)
            val bottom = top + adContainer.height
            val areaTop = scrollY
            val areaBottom = areaTop + height
            if ((areaTop + 1 <= top && areaBottom - 1 >= top) ||
                (areaTop + 1 <= bottom && areaBottom - 1 >= bottom)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Sums top offsets up the parent chain until reaching this view, giving a position in content
     * coordinates that can be compared with scrollY.
     */
    private fun getTop(view: View): Int {
        val top = view.top
        val parent = view.parent as View
        return if (parent !== this) top + getTop(parent) else top
    }

    /**
     * Each scroll re-checks the ad containers without changing their visibility, so ads that have
     * just come into view start loading.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        showInlineAds(false)
    }

    /**
     * Clearing metadata lets canLoadAd accept these containers again once showInlineAds makes them
     * visible.
     */
    internal fun hideInlineAds() {
        for (suffix in mAdContainers.keys) {
            mAdContainers[suffix]!!.metadata = null
            mAdContainers[suffix]!!.visibility = INVISIBLE
        }
    }

    /**
     * Only height-only size changes trigger this, and the check is posted so it runs after the new
     * layout.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldw == w) {
            post {
                if (!isTablet() && !holders.isEmpty()) {
                    checkAnimatedItemVisibility()
                }
            }
        }
    }

    /**
     * If the selected row's bottom lies below the viewport, this scrolls so that min(half the view
     * height, row height) of the row shows at the bottom. Example: height 800, row top 1500, row
     * height 600 and scrollY 600 give 1400 < 2100, so offset = 1500 + 400 - 800 = 1100.
     */
    private fun checkAnimatedItemVisibility() {
        if (moved) {
            return
        }
        if (!isEnabled) {
            return
        }
        if (selectedAnimationItemId >= 0) {
            val holder = holders[selectedAnimationItemId]
            val top = scrollY
            val height = measuredHeight
            val fieldTop = holder.view.top
            val fieldHeight = holder.view.measuredHeight
            if (top + height < fieldTop + fieldHeight) {
                val offset = fieldTop + (min(height shr 1, fieldHeight)) - height
                scrollTo(0, offset)
            }
        }
    }

    override fun linkClicked(url: String) {
        controller.processUrl(Utils.realUrl(tryToSendNotification(url), baseUrl))
    }

    /**
     * A URL whose fragment is "notification" posts its app_message, with its params parsed as JSON
     * when present, and is returned with the fragment removed; any other URL is returned
     * unchanged.
     */
    private fun tryToSendNotification(url: String): String {
        val fragment = Utils.getFragmentWithoutParams(url)
        if ("notification" != fragment) return url
        val param = Utils.decodeParameters(Utils.getFragment(url))
        val name = param["app_message"]
        val appParams = param["params"]
        if (appParams == null) {
            NotificationCenter.postNotification(name)
        } else {
            NotificationCenter.postNotification(name, JSONObject(appParams))
        }
        return url.substring(0, url.indexOf('#'))
    }

    /**
     * Any move event marks the view as dragged, which stops checkAnimatedItemVisibility from
     * scrolling on later size changes.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_MOVE) {
            moved = true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Merges into any existing "drug_monograph" object so other keys survive; getScrollState and
     * getExpandedState read these values back.
     */
    fun saveHistoryState() {
        val state = controller.jumpState
        var drugState = state.optJSONObject("drug_monograph")
        if (drugState == null) {
            drugState = JSONObject()
        }
        drugState["scroll"] = scrollY
        drugState["expanded"] = expanded
        state["drug_monograph"] = drugState
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshAd()
    }

    /**
     * Stores the height even before a spacer exists, so addOverdrawView can apply it later.
     */
    override fun setBottomOverdraw(overdraw: Int) {
        this.overdraw = overdraw
        if (overdrawItem != null) {
            overdrawItem!!.setLayoutHeight(overdraw)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        destroyView(adLayout)
        adLayout.removeAllViews()
    }

    /**
     * HtmlView instances are destroyed and not descended into; other view groups are emptied
     * depth-first.
     */
    private fun destroyView(view: View) {
        if (view is HtmlView) {
            view.destroy()
        } else {
            if (view is ViewGroup) {
                for (child in view.children) {
                    destroyView(child)
                }
                view.removeAllViews()
            }
        }
    }

    /**
     * Clears the ad layout first, so repeated attaches never stack ad views; nothing is added when
     * there is no handler or no view.
     */
    fun refreshAd() {
        adLayout.removeAllViews()
        val adHandler = controller.manager.adHandler
        if (adHandler != null) {
            val adView = adHandler.getAdView(null, null, 0)
            if (adView != null) {
                val v = adView.adView
                if (v != null) {
                    adLayout.addView(v)
                }
            }
        }
    }

    /**
     * The tag holds a holder index; untagged views, holders with animate false and a disabled view
     * are all ignored.
     */
    override fun onClick(v: View) {
        if (v.tag == null) {
            return
        }
        // The tag holds the holder index set in createHeading, createManufacturer or
        // ViewHolder.
        selectedAnimationItemId = v.tag as Int
        val holder = holders[selectedAnimationItemId]
        if (!holder.animate || !isEnabled) {
            return
        }
        if (expanded) {
            CollapseAnimation(this, selectedAnimationItemId).start()
        } else {
            ExpandAnimation(this, selectedAnimationItemId).start()
        }
        expanded = !expanded
        postDelayed({}, 500)
    }

    /**
     * Inflates the device-specific frame into this ScrollView before looking up items and
     * adLayout; tablets clear the items background.
     */
    init {
        inflater = LayoutInflater.from(context)
        controller = context as DrugMonographController
        viewConfig = controller.mod.viewConfig
        inflater.inflate(
            if (isTablet()) R.layout.drugs_monograph_tablet else R.layout.drugs_monograph_phone,
            this
        )
        items = findViewById<LinearLayout>(R.id.drug_items)
        adLayout = findViewById<LinearLayout>(R.id.ad_view)
        mAdContainers = HashMap()
        if (isTablet()) {
            items.background = null
        }
    }
}
