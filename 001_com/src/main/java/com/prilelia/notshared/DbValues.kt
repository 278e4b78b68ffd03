package com.prilelia.notshared

/**
 * Literals of the database's SQL dialect (Derby) for the queries of the shared code.
 */
object DbValues {
    const val TRUE = "true"
}
