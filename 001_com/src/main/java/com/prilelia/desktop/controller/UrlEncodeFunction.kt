/*
 * Encodes a string as UTF-8 form data, so a space becomes a plus sign.
 */
package com.prilelia.desktop.controller

import java.net.URLEncoder
import kotlin.jvm.functions.Function1

internal object UrlEncodeFunction : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence {
        return URLEncoder.encode(it, "utf-8")
    }
}
