/*
 * Plain data holder for a forecast: city name, id, country and an ordered list of days.
 */
package com.prilelia.desktop.persistency;

import java.util.ArrayList;
import java.util.List;

public final class WeatherForecast {

	public String cityName;
	
	public String cityId;
	
	public String country;

	public List<WeatherDay> days = new ArrayList<>();

}
