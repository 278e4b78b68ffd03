/*
 * Turns a chosen key into the text given to onValue, trying a label first, then a known key, else
 * the fallback.
 */
package com.prilelia.desktop.controller.contacts

internal class ChoiceChangeListener(
        private val enabled: Boolean,
        private val labelMap: Map<String, String>,
        private val onValue: (String) -> Unit,
        private val knownKeys: Set<String>,
        private val fallback: String,
        private val onOther: ((String) -> Unit)?) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?, newValue: Any?) {
        // The new value must be a non-null String.
        val key = newValue as String
        if (enabled) {
            val label = labelMap[key]
            if (label != null) {
                onValue(label)
            } else {
                if (key in knownKeys) {
                    onValue(key)
                } else {
                    // An unknown key, say "x", sends the fallback and then gives "x" to onOther if
                    // set.
                    onValue(fallback)
                    onOther?.invoke(key)
                }
            }
        } else {
            // When disabled, the raw key passes through unmapped.
            onValue(key)
        }
    }
}
