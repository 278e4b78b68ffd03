/*
 * Maps string keys to AvailableLocationServicesItem entries and starts as an empty map.
 */
package com.prilelia.desktop.model.json

class AvailableLocationServices {
    var items: Map<String, AvailableLocationServicesItem> = emptyMap()
}
