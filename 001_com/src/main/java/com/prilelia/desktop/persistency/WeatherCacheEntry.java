package com.prilelia.desktop.persistency;

import java.util.Date;

/**
 * A forecast the weather service sent, as kept by the WeatherForecastCache: the query, when it was fetched, the JSON text and, once parsed, the forecast.
 */
final class WeatherCacheEntry {

	final WeatherForecastCache cache;

	final String query;

	final Date fetchedAt;

	final boolean metric;

	final String json;

	final boolean daily;

	final String cityId;

	WeatherForecast forecast;

	WeatherCacheEntry(WeatherForecastCache cache, String query, Date fetchedAt, boolean metric, String json, boolean daily, String cityId) {
		this.cache = cache;
		this.query = query;
		this.fetchedAt = fetchedAt;
		this.metric = metric;
		this.json = json;
		this.daily = daily;
		this.cityId = cityId;
	}
}
