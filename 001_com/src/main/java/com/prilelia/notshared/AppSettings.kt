package com.prilelia.notshared

import com.prilelia.desktop.persistency.PropertyUtils

/**
 * The program settings as the shared code reads them; on the desktop they are the PropertyUtils properties.
 */
object AppSettings {

    @JvmStatic
    fun getProperty(key: String): String? = PropertyUtils.getProperty(key)

    @JvmStatic
    fun getString(key: String): String? = PropertyUtils.getProperty(key)

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = PropertyUtils.getBooleanPropertyOrDefault(key, defaultValue)

    @JvmStatic
    fun getBool(key: String, defaultValue: Boolean): Boolean = getBoolean(key, defaultValue)

    @JvmStatic
    fun getInteger(key: String, defaultValue: Int): Int = PropertyUtils.getIntegerProperty(key, defaultValue)

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int = getInteger(key, defaultValue)
}
