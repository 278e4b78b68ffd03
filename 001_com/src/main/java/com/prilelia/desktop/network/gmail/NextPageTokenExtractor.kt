/*
 * Returns a message-list page's next page token, or null on the last page, for use in paging
 * loops.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.json.GMailUserMessages

internal data object NextPageTokenExtractor : (GMailUserMessages) -> String? {
    override operator fun invoke(it: GMailUserMessages): String? {
        return it.nextPageToken
    }
}
