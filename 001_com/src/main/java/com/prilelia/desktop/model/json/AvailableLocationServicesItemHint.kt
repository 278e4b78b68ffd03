/*
 * Pairs a label with a link; reading either before it is assigned throws.
 */
package com.prilelia.desktop.model.json

class AvailableLocationServicesItemHint {
    lateinit var label: String
    lateinit var link: String
}
