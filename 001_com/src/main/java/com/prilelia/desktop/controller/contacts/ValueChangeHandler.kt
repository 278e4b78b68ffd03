/*
 * Resolves a changed string to a selection, either directly or, when lookup is on, through a map,
 * a set of known values and a fallback.
 */
package com.prilelia.desktop.controller.contacts

internal class ValueChangeHandler(
    private val useLookup: Boolean,
    private val lookupMap: Map<String, String>,
    private val onSelected: (String?) -> Unit,
    private val knownValues: Set<String>,
    private val fallbackValue: String,
    private val onFallback: ((String?) -> Unit)?
) : (Any?, Any?, Any?) -> Unit {
    override fun invoke(p0: Any?, p1: Any?, p2: Any?) {
        p2 as String?
        if (useLookup) {
            // A map hit wins first, and a known value is kept as it is.
            val selected = lookupMap[p2]
            if (selected != null) {
                onSelected(selected)
            } else {
                if (knownValues.contains(p2)) {
                    onSelected(p2)
                } else {
                    // Example: with lookup on, an unknown "x" selects fallbackValue, and then
                    // onFallback, if given, receives the original "x".
                    onSelected(fallbackValue)
                    onFallback?.invoke(p2)
                }
            }
        } else {
            // Without lookup, the value passes through unchanged, including null.
            onSelected(p2)
        }
    }
}
