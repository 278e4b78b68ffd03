/*
 * Holds a provider's name, link and privacypolicy; reading any of them before it is assigned
 * throws.
 */
package com.prilelia.desktop.model.json

class AvailableLocationServiceProvider {
    lateinit var name: String
    lateinit var link: String
    lateinit var privacypolicy: String
}
