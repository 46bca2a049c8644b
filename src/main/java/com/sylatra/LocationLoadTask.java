/*
 * Background task that builds WeatherInfo for a fixed location and hands it to the subclass's
 * onLocationLoaded on completion. computeResult stores any exception's message in errorMessage,
 * and showResult checks that field first to show a toast instead of the result.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

public abstract class LocationLoadTask extends AsyncProgressTask {

    private final Location location;
    private String errorMessage;

    public LocationLoadTask(Activity activity, Location loc) {
        super(activity);
        location = loc;
    }

    public abstract void onLocationLoaded(WeatherInfo w);

    @Override
    public String getProgressMessage(Context context) {
        return context.getString(R.string.progress_loading);
    }

    @Override
    protected WeatherInfo computeResult() {
        try {
            WeatherInfo wi = new WeatherInfo();
            wi.update(location);
            return wi;
        } catch (Exception e) {
            // getLocalizedMessage may be null, in which case showResult takes the success branch
            // and onLocationLoaded receives null.
            errorMessage = e.getLocalizedMessage();
            return null;
        }
    }

    @Override
    protected void onResult(Activity activity, Object result) {
        // The result arrives as Object and is cast back to the WeatherInfo returned by
        // computeResult, or null after a failure.
        showResult(activity, (WeatherInfo) result);
    }

    protected void showResult(Activity activity, WeatherInfo result) {
        if (errorMessage != null) {
            Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        } else {
            onLocationLoaded(result);
        }
    }
}
