/*
 * Fetches weather forecasts as JSON over HTTP, keeps up to ten recent responses in memory, and
 * parses them into WeatherForecast objects. getForecast calls loadForecast, which first looks in
 * the cache through findCached and, on a miss, downloads under cacheLock and appends the new
 * entry. findCached drops expired entries and moves any hit to the end of the list, so removing
 * index 0 evicts the least recently used entry. The list is guarded by its own monitor; when both
 * locks are held, cacheLock is taken first.
 */
package com.prilelia.desktop.persistency;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import com.prilelia.common.http.OkHttpHelper;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public class WeatherForecastCache {

    private static WeatherForecastCache instance;
    /**
     * Creates the single instance lazily, checking again inside the class lock so two racing
     * callers do not both construct one.
     */
    public static WeatherForecastCache getInstance() {
        if (instance==null) {
            synchronized (WeatherForecastCache.class) {
                if (instance==null) {
                    instance=new WeatherForecastCache();
                }
            }
        }
        return instance;
    }

    private final List<WeatherCacheEntry> cache=new ArrayList<WeatherCacheEntry>();

    /**
     * In milliseconds.
     */
    private long cacheDurationMillis=1000l*60l*60l*3l;
    /**
     * Maximum number of cache entries.
     */
    private int maxCacheSize=10;

    /**
     * Serializes downloads, so concurrent misses for the same key lead to one request; the others
     * find the entry on the recheck.
     */
    private final Object cacheLock=new Object();

    /**
     * Lädt einen WeatherCacheEntry aus dem Cache oder, wenn fetch gesetzt ist, vom Wetterdienst.
     */
    private WeatherCacheEntry loadForecast(String query, boolean metric, boolean daily, boolean fetch, final String cityId) throws Exception {
        // Trimming makes ' Berlin ' and 'Berlin' the same cache key; a null query stays null.
        query= StringUtils.trim(query);

        //Im Cache suchen und, wenn vorhanden, zurückgeben.
        WeatherCacheEntry entry=findCached(query, metric, daily, cityId);
        if (entry!=null) {
            return entry;
        }

        //WeatherCacheEntry nicht im Cache - daten laden.
        if (fetch) {
            synchronized (cacheLock) {
                //Im Cache suchen und, wenn vorhanden, zurückgeben.
                entry=findCached(query, metric, daily, cityId);
                if (entry!=null) {
                    return entry;
                }

                final String locale=Locale.getDefault().getLanguage();
                // A city id takes precedence over the query text. The query is URL-encoded as
                // UTF-8, and a null query without an id throws here, so getForecast returns null.
                final String queryType = cityId != null ? "id=" + cityId : "q=" + URLEncoder.encode(query, "utf-8");
                final String httpQuery = daily ?
                    "http://api.openweathermap.org/data/2.5/forecast/daily?cnt=16&units=" + (metric ? "metric" : "imperial") + "&lang=" + locale + "&APPID=YOUR_OPENWEATHERMAP_APPID&" + queryType :
                    "http://api.openweathermap.org/data/2.5/forecast?units=" + (metric ? "metric" : "imperial") + "&lang=" + locale + "&APPID=YOUR_OPENWEATHERMAP_APPID&" + queryType;

                String json = OkHttpHelper.getBody(httpQuery, null);
                // An empty or missing body is not cached, so the next call tries the download
                // again.
                if (json==null || json.length()<=0) {
                    return null;
                }
                entry=new WeatherCacheEntry(this, query, new Date(), metric, json, daily, cityId);

                //Neuen Eintrag am Ende der Liste anfügen.
                synchronized (cache) {
                    cache.add(entry);

                    //FIFO: Einträge am Anfang löschen.
                    if (cache.size()>maxCacheSize) {
                        cache.remove(0);
                    }
                }
                return entry;
            }
        }

        return null;
    }

    /**
     * Sucht nach einem cache entry; veraltete Einträge werden dabei entfernt.
     */
    @Nullable
    private WeatherCacheEntry findCached(String query, boolean metric, final boolean daily, final String cityId) {
        synchronized (cache) {
            //Veraltete Einträge löschen.
            if (cacheDurationMillis>0) {
                Date deadline=new Date(new Date().getTime()-cacheDurationMillis);

                for (Iterator<WeatherCacheEntry> iterator = cache.iterator(); iterator.hasNext(); ) {
                    WeatherCacheEntry en = iterator.next();
                    // With three hours, an entry fetched three hours and one minute ago is removed
                    // here.
                    if (en.fetchedAt.before(deadline)) {
                        iterator.remove();
                    }
                }
            }

            //oldest first
            for (WeatherCacheEntry en: cache) {
                // Without a city id the query matches case-insensitively; with one, only the id
                // counts and the query is ignored. Units and the daily flag must match too.
                if (((cityId == null && StringUtils.equalsIgnoreCase(en.query, query)) || (cityId != null && StringUtils.equals(cityId, en.cityId))) && metric==en.metric && daily == en.daily) {
                    //Ans Ende verschieben (zuletzt benutzt)
                    cache.remove(en);
                    cache.add(en);

                    return en;
                }
            }
        }

        return null;
    }

    /**
     * Lädt die Wettervorhersage und parst sie.
     * daily und fetch werden nicht ausgewertet: es wird immer die tägliche Vorhersage geladen, notfalls vom Wetterdienst.
     */
    public final WeatherForecast getForecast(String query, boolean metric, boolean daily, boolean fetch, final String cityId) {
        try {
            WeatherCacheEntry entry=loadForecast(query, metric, true, true, cityId);
            if (entry==null) {
                return null;
            }

            // The JSON is parsed once per entry and stored on it, so later cache hits reuse the
            // same forecast object.
            if (entry.forecast==null) {
                WeatherForecast forecast = new WeatherForecast();

                ObjectMapper mapper = new ObjectMapper();

                JsonNode rootNode = mapper.readTree(entry.json);
                JsonNode cityStuff = rootNode.get("city");

                forecast.cityName = cityStuff.get("name").getTextValue();
                forecast.cityId = String.valueOf(cityStuff.get("id").getLongValue());
                forecast.country = cityStuff.get("country").getTextValue();

                ArrayNode array = (ArrayNode) rootNode.get("list");
                for (int i=0; i<array.size(); i++) {
                    JsonNode obj = array.get(i);
                    if (obj.get("dt") == null) {
                        continue;
                    }

                    // dt is in seconds, e.g. 86400 becomes 86,400,000 ms.
                    Date dt = new Date(obj.get("dt").getLongValue()*1000L);

                    ArrayNode weatherArray = (ArrayNode) obj.get("weather");
                    JsonNode w = weatherArray.get(0);

                    String icon = w.get("icon").getTextValue();
                    String iconUrl = "http://openweathermap.org/img/w/"+icon+".png";

                    String shortDesc = w.get("description").getTextValue();

                    // temp must be an object with min, max, day, night, eve and morn, as in the
                    // daily response; a missing field throws and getForecast returns null.
                    JsonNode temp = obj.get("temp");
                    double min = temp.get("min").getDoubleValue();
                    double max = temp.get("max").getDoubleValue();

                    forecast.days.add(new WeatherDay(dt, iconUrl, min, max, shortDesc, 0.0,
                            temp.get("day").getDoubleValue(), temp.get("night").getDoubleValue(), temp.get("eve").getDoubleValue(),
                            temp.get("morn").getDoubleValue(), obj.get("pressure").getDoubleValue(), obj.get("humidity").getDoubleValue(),
                            obj.get("speed").getDoubleValue(), obj.get("deg").getDoubleValue(), obj.get("clouds").getDoubleValue()));
                }

                entry.forecast = forecast;
            }

            return entry.forecast;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
