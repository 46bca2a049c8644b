/*
 * Shows the weather held in the static currentWeather: current temperature, conditions, humidity,
 * wind and a list of forecast days. Each icon is fetched through an ImageLoader into a cache
 * folder. The activity closes at once if no weather was set before it opened. The title comes from
 * the city or, failing that, from a background reverse-geocoding task. A stored preference picks
 * Celsius or Fahrenheit; it is seeded from the locale on first use and switched from the options
 * menu, which redraws the whole screen.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class WeatherActivity extends BaseActivity {
    /**
     * Static so a caller can set it before starting the activity; showWeather also reassigns it.
     */
    public static WeatherInfo currentWeather;
    /**
     * Created in onCreate and destroyed in onDestroy; showWeather needs it to be set.
     */
    private ImageLoader imageLoader;

    /**
     * Can be called again to redraw, for example after a unit change; the forecast layout is
     * cleared first so rows are not added twice.
     */
    private void showWeather(WeatherInfo weather) {
        currentWeather = weather;
        boolean celsius = isCelsius();
        File imageCacheDir = new File(getCacheDir(), "weather");
        // mkdir returns false when the folder already exists; the result is not checked.
        imageCacheDir.mkdir();

        findViewById(R.id.copyright).setOnClickListener(this::openCopyrightLink);

        if (!TextUtils.isEmpty(weather.iconUrl)) {
            ImageView icon = (ImageView) findViewById(R.id.current_day_icon);
            // Only the last path segment of the URL becomes the cache file name; for example, a
            // URL ending in /a/rain.png is cached as weather/rain.png.
            File fileUrl = new File(weather.iconUrl);
            File imageFile = new File(fileUrl.getName());
            icon.setTag(weather.iconUrl);
            imageLoader.displayImage(weather.iconUrl, imageCacheDir.getAbsolutePath() + File.separator + imageFile.getName(), icon);
        }

        TextView dayTemp = (TextView) findViewById(R.id.current_day_temperature);
        StringBuilder temperatureBuilder = new StringBuilder();
        temperatureBuilder.append(weather.getTemperature(celsius));
        temperatureBuilder.append("°");
        // For example, a reading of 21 in Celsius shows as 21°C.
        if (celsius) {
            temperatureBuilder.append('C');
        } else {
            temperatureBuilder.append('F');
        }
        dayTemp.setText(temperatureBuilder.toString());

        StringBuilder dayInfoTextBuilder = new StringBuilder();
        // Condition, humidity and wind each get their own line, and any part without text is left
        // out.
        if (!TextUtils.isEmpty(weather.conditionText)) {
            dayInfoTextBuilder.append(weather.conditionText);
        }
        if (!TextUtils.isEmpty(weather.humidity)) {
            dayInfoTextBuilder.append('\n');
            dayInfoTextBuilder.append(getString(R.string.lbl_humidity, weather.humidity));
        }
        String windSpeedText = weather.getWindSpeedText();
        if (!TextUtils.isEmpty(windSpeedText)) {
            String windDir = weather.getWindDirection();
            dayInfoTextBuilder.append('\n');
            // Chooses between the two wind format strings depending on whether a direction is
            // present.
            if (!TextUtils.isEmpty(windDir)) {
                dayInfoTextBuilder.append(getString(R.string.lbl_wind_speed_and_direction, windSpeedText, windDir));
            } else {
                dayInfoTextBuilder.append(getString(R.string.lbl_wind_speed, windSpeedText));
            }
        }
        TextView dayInfo = (TextView) findViewById(R.id.current_day_info);
        dayInfo.setText(dayInfoTextBuilder.toString());
        // The info view is hidden when none of the three parts had text.
        dayInfo.setVisibility(dayInfoTextBuilder.length() == 0 ? View.GONE : View.VISIBLE);

        LinearLayout forecastLayout = (LinearLayout) findViewById(R.id.forecast);
        forecastLayout.removeAllViews();
        // Each forecast day adds a thin separator above its row, and one more separator after the
        // loop closes the list, so n days give n+1 separators.
        for (WeatherInfo.ForecastDay forecastDay : weather.forecasts) {
            View forecastItem = getLayoutInflater().inflate(R.layout.weather_item, forecastLayout, false);
            TextView dayOfWeek = (TextView) forecastItem.findViewById(R.id.dayofweek);
            dayOfWeek.setText(forecastDay.day);

            ImageView fcIcon = (ImageView) forecastItem.findViewById(R.id.icon);
            String iconUrl = forecastDay.iconUrl;
            File fileUrl = new File(iconUrl);
            File imageFile = new File(fileUrl.getName());
            fcIcon.setTag(iconUrl);
            imageLoader.displayImage(iconUrl, imageCacheDir.getAbsolutePath() + File.separator + imageFile.getName(), fcIcon);

            TextView fcText = (TextView) forecastItem.findViewById(R.id.info);
            fcText.setText(forecastDay.text);

            TextView temperatureHi  = (TextView) forecastItem.findViewById(R.id.temperature_hi);
            TextView temperatureLo  = (TextView) forecastItem.findViewById(R.id.temperature_lo);
            temperatureHi.setText(forecastDay.getHighText(celsius) + "°");
            temperatureLo.setText(forecastDay.getLowText(celsius) + "°");

            // A one-pixel, full-width line in translucent black.
            LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            View view = new View(this);
            view.setBackgroundColor(0x33000000);
            forecastLayout.addView(view, sep);

            LinearLayout.LayoutParams fcp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            forecastLayout.addView(forecastItem, fcp);
        }
        LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        View view = new View(this);
        view.setBackgroundColor(0x33000000);
        forecastLayout.addView(view, sep);
    }

    /**
     * Looks up a place name for a location off the main thread and, when one is found, puts it in
     * the activity title. computeResult returns the locality of the first address, or null when no
     * address is found or the lookup throws.
     */
    private static class LocationNameTask extends AsyncProgressTask {
        final Location location;

        LocationNameTask(WeatherActivity weatherActivity, Location location) {
            super(weatherActivity);
            this.location = location;
        }

        @Override
        protected void onResult(Activity activity, Object result) {
            onLocationNameResolved((WeatherActivity) activity, (String) result);
        }

        protected void onLocationNameResolved(WeatherActivity activity, String name) {
            if (!TextUtils.isEmpty(name)) {
                ActivityUtils.setTitleText(activity, name);
            }
        }

        @Override
        protected String computeResult() {
            Geocoder geocoder = new Geocoder(AppContext.instance.context);
            try {
                // Asks for at most one address.
                List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address address = list.get(0);
                    return address.getLocality();
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * The preference holds 1 for Celsius, -1 for Fahrenheit and 0 when nothing has been chosen.
     * While it is 0 and weather is present, it is set to Fahrenheit for the US default locale and
     * to Celsius otherwise, then saved. With no weather it stays 0, and Fahrenheit is used for
     * this call.
     */
    private boolean isCelsius() {
        SharedPreferences prefs = AppContext.instance.getPrefs();
        int temperature = prefs.getInt("temperature", 0);
        if (temperature == 0 && currentWeather != null) {
            temperature = !Locale.US.equals(Locale.getDefault()) ? 1 : -1;
            prefs.edit().putInt("temperature", temperature).apply();
        }
        return temperature > 0;
    }

    private void openCopyrightLink(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.yahoo.com/?ilc=401")));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SylatraLog.logScreenCreate("WeatherActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather);
        ActivityUtils.ignoreActivity(this);
        // Without weather there is nothing to show, so the screen closes before the image loader
        // is created; this is why onDestroy checks the loader for null.
        if (currentWeather == null) {
            finish();
            return;
        }

        imageLoader = new ImageLoader(0, R.drawable.thumb_loading);

        // A city name takes priority; otherwise the title is set later by the geocoding task,
        // provided a location exists.
        if (!TextUtils.isEmpty(currentWeather.city)) {
            ActivityUtils.setTitleText(this, currentWeather.city);
        } else if (currentWeather.location != null) {
            AsyncTaskRunner.execute(new LocationNameTask(this, currentWeather.location));
        }

        showWeather(currentWeather);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items set a fixed value; the save and redraw happen only when that value differs,
        // so picking the current unit does nothing.
        boolean celsius = isCelsius();
        boolean newIsCelsius = celsius;
        switch (item.getItemId()) {
        case R.id.celsius:
            newIsCelsius = true;
            break;
        case R.id.fahrenheits:
            newIsCelsius = false;
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        if (newIsCelsius != celsius) {
            AppContext.instance.getPrefs().edit().putInt("temperature", newIsCelsius ? 1 : -1).apply();
            if (currentWeather != null) {
                showWeather(currentWeather);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean celsius = isCelsius();
        // Only the unit not in use is offered; for example, while Celsius is shown, only the
        // Fahrenheit item is visible.
        menu.findItem(R.id.celsius).setVisible(!celsius);
        menu.findItem(R.id.fahrenheits).setVisible(celsius);
        return true;
    }
}
