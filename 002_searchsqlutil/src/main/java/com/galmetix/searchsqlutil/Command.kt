package com.galmetix.searchsqlutil

class Command(val commandType:CommandType) {
    /**
     * Joins two partial match results using this command's AND or OR.
     */
    fun combine(found: Boolean, found2: Boolean): Boolean {
        return when {
            commandType == CommandType.AND -> found && found2
            commandType == CommandType.OR -> found || found2
            else -> found
        }
    }
}
