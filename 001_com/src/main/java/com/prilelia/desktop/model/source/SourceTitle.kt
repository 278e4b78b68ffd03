package com.prilelia.desktop.model.source

/**
 * A source (account) of the macOS calendar store, shown by its title.
 */
class SourceTitle(val sourceIdentifier: String, val title: String) {

    override fun toString(): String = title
}
