/*
 * Config object for DrugMonographController. Each property is bound by its annotation to a dotted
 * path in the JSON config, and isOptional marks entries that may be missing. Because the setters
 * are private, outside code can only read the values. The good_rx section is loaded as a nested
 * GoodRxConfig struct.
 */
package com.ralnotor.troposphere.drugmonograph

import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl

import org.jsonmap.JSONObject

class Mod(val controller: DrugMonographController) {

    @ConfigUrl(path = "manufacturer.manufacturer_button.icon_url")
    var manufacturerIconUrl: String? = null
        private set

    @ConfigUrl(path = "manufacturer.phone_button.icon_url")
    var phoneIconUrl: String? = null
        private set

    @ConfigUrl(path = "field_ad.image", isOptional = true)
    var adBackgroundUrl: String? = null
        private set

    @ConfigUrl(path = "interactions_button.icon_url", isOptional = true)
    var interactionsIconUrl: String? = null
        private set

    @ConfigString(path = "interactions_button.url", isOptional = true)
    var interactionsUrl: String? = null
        private set

    @ConfigJSON(path = "related_resources_icon_types", isOptional = true)
    var relatedResources: JSONObject? = null
        private set

    @ConfigStruct(path = "good_rx", isOptional = true)
    var goodRx: GoodRxConfig? = null
        private set

    internal val viewConfig = ViewConfig(controller)
}
