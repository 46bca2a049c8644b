package com.sylatra;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather and forecast for one location, loaded by update. Temperatures are kept in
 * Celsius and the wind speed in meters per second; the texts are converted on display.
 */
public class WeatherInfo {

    /**
     * Last result per map, reused for three minutes by MapViewActivity. Used on the main thread
     * only.
     */
    public static final Map<MapInfo, WeatherInfo> cache = new HashMap<>();

    private static final String[] WIND_DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    public String city;
    public String iconUrl;
    public String conditionText;
    public String humidity;
    public Location location;
    public long updatedAt;
    public final List<ForecastDay> forecasts = new ArrayList<>();

    /**
     * NaN until a response with a temperature has been parsed.
     */
    private double temperature = Double.NaN;
    private double windSpeed = Double.NaN;
    private double windDegrees = Double.NaN;

    public static class ForecastDay {
        public String day;
        public String iconUrl;
        public String text;
        double high;
        double low;

        public String getHighText(boolean celsius) {
            return Integer.toString(toUnits(high, celsius));
        }

        public String getLowText(boolean celsius) {
            return Integer.toString(toUnits(low, celsius));
        }
    }

    static int toUnits(double celsius, boolean inCelsius) {
        return (int) Math.round(inCelsius ? celsius : celsius * 9 / 5 + 32);
    }

    /**
     * Fetches the weather for the location. A response other than 200 or data that cannot be read
     * throws.
     */
    public void update(Location loc) throws ServerException {
        location = loc;
        UrlBuilder urlBuilder = new UrlBuilder(System.getProperty("sylatra.weather", "https://weather.example") + "/forecast.json")
                .put("lat", Double.toString(loc.getLatitude()))
                .put("lon", Double.toString(loc.getLongitude()))
                .put("lang", Locale.getDefault().getLanguage());
        SylatraLog.logDebug("WeatherInfo", urlBuilder.toString());
        try {
            parseJson(urlBuilder.fetchJson());
        } catch (IOException | JSONException e) {
            throw new ServerException(ErrorCodes.MapError.NETWORK_ERROR, e);
        }
        updatedAt = System.currentTimeMillis();
    }

    /**
     * Reads city, temperature, icon, text, humidity, wind {speed, direction} and forecast
     * [{day, icon, text, high, low}]. Only the temperature is required.
     */
    void parseJson(JSONObject json) throws JSONException {
        city = json.optString("city", null);
        temperature = json.getDouble("temperature");
        iconUrl = json.optString("icon", null);
        conditionText = json.optString("text", null);
        if (json.has("humidity")) {
            humidity = json.getString("humidity") + "%";
        }
        JSONObject wind = json.optJSONObject("wind");
        if (wind != null) {
            windSpeed = wind.optDouble("speed");
            windDegrees = wind.optDouble("direction");
        }
        forecasts.clear();
        JSONArray days = json.optJSONArray("forecast");
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                JSONObject dayJson = days.getJSONObject(i);
                ForecastDay day = new ForecastDay();
                day.day = dayJson.optString("day");
                day.iconUrl = dayJson.optString("icon");
                day.text = dayJson.optString("text");
                day.high = dayJson.getDouble("high");
                day.low = dayJson.getDouble("low");
                forecasts.add(day);
            }
        }
    }

    public boolean isValid() {
        return !Double.isNaN(temperature);
    }

    public int getTemperature(boolean celsius) {
        return toUnits(temperature, celsius);
    }

    /**
     * In the user's speed unit; null without wind data.
     */
    public String getWindSpeedText() {
        if (Double.isNaN(windSpeed)) {
            return null;
        }
        return AppState.INSTANCE.getUserInfo().formatSpeed(windSpeed);
    }

    /**
     * The compass point the wind comes from, e.g. 290 degrees gives "W"; null without a direction.
     */
    public String getWindDirection() {
        if (Double.isNaN(windDegrees)) {
            return null;
        }
        int index = (int) Math.round(((windDegrees % 360) + 360) % 360 / 45) % 8;
        return WIND_DIRECTIONS[index];
    }
}
