package com.prilelia.common.http

import java.io.IOException

/**
 * IOException carrying an HTTP status code alongside its message.
 */
open class HttpStatusException(private val msg: String, val statusCode: Int) : IOException(msg)
