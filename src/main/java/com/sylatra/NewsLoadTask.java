package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

/**
 * Loads the news around a location in the background and passes them to onNewsLoaded. A failure
 * is shown as a toast instead.
 */
public abstract class NewsLoadTask extends AsyncProgressTask {

    private final Location location;
    private final int radius;
    private final MapInfo source;
    private String errorMessage;

    public NewsLoadTask(Activity activity, Location location, int radius, MapInfo source) {
        super(activity);
        this.location = location;
        this.radius = radius;
        this.source = source;
    }

    public abstract void onNewsLoaded(TweetList list);

    @Override
    public String getProgressMessage(Context context) {
        return context.getString(R.string.progress_loading);
    }

    /**
     * The name of the source map is the search text.
     */
    @Override
    protected TweetList computeResult() {
        try {
            return TweetList.fetchNews(location, radius, source.getName());
        } catch (ServerException e) {
            errorMessage = e.getLocalizedMessage();
            return null;
        }
    }

    @Override
    protected void onResult(Activity activity, Object result) {
        if (errorMessage != null) {
            Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        } else {
            onNewsLoaded((TweetList) result);
        }
    }
}
