package com.prilelia.desktop.view

/**
 * The user picked a suggestion of a [SuggestionBindingImpl].
 */
class SuggestionEvent(@JvmField val completion: Any?)
