/*
 * Controller for the drug monograph mime type, with cached views enabled. handleResources queues
 * one named download for each icon, template and related-resource URL, then starts them. Once the
 * downloads finish, resourcesDownloaded hands mResources and baseUrl to the view. A reused cached
 * view gets its inline ads hidden, and cancelling saves the view's history before dropping the
 * view and resources.
 */
package com.ralnotor.troposphere.drugmonograph

import android.view.View

import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.core.controllers.ModController
import com.ralnotor.troposphere.utils.Utils
import com.ralnotor.troposphere.utils.annotations.NotificationMethod
import com.ralnotor.troposphere.utils.annotations.TroposphereController
import com.ralnotor.troposphere.views.DrugMonographView

@TroposphereController(mimeType = "application/x-drug-monograph+json", cacheEnabled = true)
class DrugMonographController(navManager: NavigationManager) : ModController<DrugMonographView, Mod>(navManager) {
    override fun createView() {
        view = DrugMonographView(this)
    }

    override fun onUseCachedView() {
        post {
            view.showInlineAds(false)
        }
    }

    override fun handleResources() {
        addAsynchronousRequest(mod.manufacturerIconUrl, "url_icon")
        addAsynchronousRequest(mod.adBackgroundUrl, "ad_background")
        addAsynchronousRequest(mod.interactionsIconUrl, "interactions_icon")
        addAsynchronousRequest(mod.phoneIconUrl, "phone_icon")
        // goodRx is optional, so these five calls pass null when the good_rx section is absent.
        addAsynchronousRequest(mod.goodRx?.successTemplateUrl, "good_rx.successful_template")
        addAsynchronousRequest(mod.goodRx?.errorTemplateUrl, "good_rx.error_template")
        addAsynchronousRequest(mod.goodRx?.logoUrl, "good_rx.logo")
        addAsynchronousRequest(mod.goodRx?.viewCouponsImageUrl, "good_rx.view_coupons")
        addAsynchronousRequest(mod.goodRx?.shareImageUrl, "good_rx.share")

        // Only adds the heading image when the first entry of fields has type heading_image; its
        // url is resolved against baseUrl.
        if ("heading_image" == mResources.searchString("fields[0].type")) {
            addAsynchronousRequest(mResources.getUrl("fields[0].url", baseUrl), "heading_image")
        }

        val relatedResources = mod.relatedResources
        if (relatedResources != null) {
            for (key in relatedResources.keys) {
                // Each key gets its own request name, for example key pdf becomes related_pdf.
                addAsynchronousRequest(
                    Utils.getAlternativeResourceUrl(relatedResources.get(key)),
                    "related_$key"
                )
            }
        }
        downloadAdditionalResources()
    }

    override fun resourcesDownloaded() {
        super.resourcesDownloaded()
        view.setData(mResources, baseUrl)
    }

    /**
     * The lock on this controller keeps the null check and the clearing together against other
     * synchronized calls.
     */
    @Synchronized
    override fun cancelDownloadingResources() {
        super.cancelDownloadingResources()
        if (view != null) {
            view.saveHistoryState()
            view = null
            mResources = null
        }
    }

    @NotificationMethod("app.orientation_changed")
    fun onOrientationChanged() {
        if (view != null) {
            view.refreshAd()
        }
    }

    fun jumpToInteractions(source: View) {
        // The interactions URL is a template filled from the downloaded resources before it is
        // processed.
        val url = renderTemplate(mod.interactionsUrl, mResources)
        processUrl(url)
    }

    fun jumpToUrl(source: View) {
        // The link is read from the tapped view's tag and resolved against baseUrl; views with no
        // tag do nothing.
        val link = source.tag as String?
        if (link != null) {
            processUrl(Utils.realUrl(link, baseUrl))
        }
    }

}
