package com.galmetix.searchsqlutil

/**
 * A modifier of "-" negates this term in SQL and matching.
 */
class Element(
    val modifier: String?,
    val text: String)
