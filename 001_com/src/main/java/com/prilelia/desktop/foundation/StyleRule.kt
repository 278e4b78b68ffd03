/*
 * Base for one CSS declaration that a StyleBuilder joins and detaches.
 */
package com.prilelia.desktop.foundation

abstract class StyleRule {
    abstract fun toCss(): String
    abstract fun detach()
    internal var owner: StyleBuilder? = null
}
