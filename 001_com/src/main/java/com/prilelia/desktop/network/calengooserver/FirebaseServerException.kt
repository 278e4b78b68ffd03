/*
 * Carries a FirebaseResult as an IOException whose localized message is the first result's error,
 * or an empty string when the results are null or empty.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.json.FirebaseResult
import java.io.IOException

class FirebaseServerException(private var result: FirebaseResult) : IOException() {
    override fun getLocalizedMessage(): String? {
        return if (result.results != null && (result.results?.isNotEmpty()!!))
            result.results!![0].error
        else
            ""
    }
}
