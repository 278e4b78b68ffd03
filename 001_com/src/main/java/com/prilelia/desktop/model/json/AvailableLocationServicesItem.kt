/*
 * Pairs an optional provider with a hint list, empty by default, and a link that must be assigned
 * before it is read.
 */
package com.prilelia.desktop.model.json

class AvailableLocationServicesItem {
    var provider: AvailableLocationServiceProvider? = null
    var hint: List<AvailableLocationServicesItemHint> = ArrayList()

    lateinit var link: String
}
