/*
 * A function object that form-encodes text as UTF-8, so spaces become '+'.
 */
package com.prilelia.common.formatting

import java.net.URLEncoder

object TextUrlEncoder : (String) -> String {
    override fun invoke(text: String): String {
        return URLEncoder.encode(text, "utf-8")
    }
}
