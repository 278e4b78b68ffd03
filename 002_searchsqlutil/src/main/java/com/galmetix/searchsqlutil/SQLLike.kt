package com.galmetix.searchsqlutil

class SQLLike(val like: String, val notlike: String)
