package com.prilelia.common.http

/**
 * Exception for HTTP status 404 (not found).
 */
class NotFoundException : HttpStatusException("Not found",404)
