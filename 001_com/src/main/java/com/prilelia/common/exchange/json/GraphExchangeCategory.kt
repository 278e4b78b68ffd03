package com.prilelia.common.exchange.json

/**
 * A category of the master category list (outlook/masterCategories); the color is a preset name ("preset0" .. "preset24").
 */
class GraphExchangeCategory {

    var id: String? = null
    var displayName: String? = null
    var color: String? = null

}
