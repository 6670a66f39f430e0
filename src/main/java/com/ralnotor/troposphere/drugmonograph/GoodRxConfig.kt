/*
 * Holds the good_rx section of the config: two template strings read through @ConfigString and
 * three image addresses read through @ConfigUrl, each bound by its dotted path.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigUrl

class GoodRxConfig {

    @ConfigString(path = "good_rx.success_template_url")
    lateinit var successTemplateUrl: String

    @ConfigString(path = "good_rx.error_template_url")
    lateinit var errorTemplateUrl: String

    @ConfigUrl(path = "good_rx.logo_image")
    lateinit var logoUrl: String

    @ConfigUrl(path = "good_rx.view_coupons_icon_url")
    lateinit var viewCouponsImageUrl: String

    @ConfigUrl(path = "good_rx.share_icon_url")
    lateinit var shareImageUrl: String
}
