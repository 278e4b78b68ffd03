package com.prilelia.desktop.persistency;

import java.util.Date;

/**
 * The forecast of one day, as the weather service reports it.
 */
public final class WeatherDay {

	public final Date date;

	/** URL of the weather icon. */
	public final String icon;

	public final double min;

	public final double max;

	public final String description;

	public final double rain;

	/** Temperature during the day. */
	public final double temperature;

	public final double night;

	public final double evening;

	public final double morning;

	public final double pressure;

	public final double humidity;

	public final double windSpeed;

	public final double windDegrees;

	public final double clouds;

	public WeatherDay(Date date, String icon, double min, double max, String description, double rain,
			double temperature, double night, double evening, double morning, double pressure, double humidity,
			double windSpeed, double windDegrees, double clouds) {
		this.date = date;
		this.icon = icon;
		this.min = min;
		this.max = max;
		this.description = description;
		this.rain = rain;
		this.temperature = temperature;
		this.night = night;
		this.evening = evening;
		this.morning = morning;
		this.pressure = pressure;
		this.humidity = humidity;
		this.windSpeed = windSpeed;
		this.windDegrees = windDegrees;
		this.clouds = clouds;
	}
}
