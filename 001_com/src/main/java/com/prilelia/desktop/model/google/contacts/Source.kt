/*
 * Describes one contact source, with updateTime kept as a raw String rather than parsed.
 */
package com.prilelia.desktop.model.google.contacts

/** Source entry in PersonMetadata.sources. */
class Source {
    var type: String? = null
    var id: String? = null
    var etag: String? = null
    var updateTime: String? = null
    var profileMetadata: ProfileMetadata? = null
}
