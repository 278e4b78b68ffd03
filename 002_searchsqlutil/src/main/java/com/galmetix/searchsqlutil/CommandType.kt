package com.galmetix.searchsqlutil

/**
 * sql is the keyword written between terms of the WHERE clause.
 */
enum class CommandType(val sql:String) {
    AND("AND"),OR("OR")
}
