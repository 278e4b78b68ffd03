/*
 * Mutable holder of two nullable strings, both null until set.
 */
package com.prilelia.desktop.network.mail

class StringPair {
    var first: String? = null

    var second: String? = null
}
