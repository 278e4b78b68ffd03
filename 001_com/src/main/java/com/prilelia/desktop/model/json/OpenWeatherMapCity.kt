package com.prilelia.desktop.model.json

/**
 * City information from the OpenWeatherMap JSON API
 */
class OpenWeatherMapCity(
    val cityId: Long,
    val name: String,
    val country: String,
    val lon: Double,
    val lat: Double)
