/*
 * Runs a place search off the main thread through MapInfo.findPlaces and hands the PlaceList to a
 * subclass's onResultReady on the main thread. getProgressMessage always returns text, so the base
 * class shows a progress dialog, worded by describeSearch. computeResult keeps a ServerException's
 * message in errorMessage. showResult then shows that message as a long toast instead of calling
 * onResultReady.
 */
package com.sylatra;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

/**
 * Runs a places search operation.
 */
public abstract class NearbySearchTask extends AsyncProgressTask {

    protected final MapInfo serverApi;
    protected final int radius;
    protected final String category;
    protected final String name;
    protected final Location location;
    /**
     * The category and name again, under the names the search screens use.
     */
    protected final String type;
    protected final String query;

    private String errorMessage;

    public NearbySearchTask(Activity activity, MapInfo serverApi, Location location, int radius,
                            String category, String name) {
        super(activity);
        this.serverApi = serverApi;
        this.location = location;
        this.radius = radius;
        this.category = category;
        this.name = name;
        this.type = category;
        this.query = name;
    }

    /**
     * A non-empty name wins and is quoted: name pizza gives 'pizza'. Otherwise only category
     * restaurant gets its own label, and every other category, empty or null included, reads as
     * all nearby.
     */
    public static String describeSearch(Context context, String category, String name) {
        if ((name != null) && !"".equals(name)) {
            return "'" + name + "'";
        } else if ("".equals(category)) {
            return context.getString(R.string.arg_all_nearby);
        } else if ("restaurant".equals(category)) {
            return context.getString(R.string.arg_food_and_coffee);
        } else {
            return context.getString(R.string.arg_all_nearby);
        }
    }

    @Override
    public String getProgressMessage(Context context) {
        return context.getString(
                R.string.progress_searching_x,
                describeSearch(context, category, name));
    }

    @Override
    protected void onResult(Activity activity, Object result) {
        showResult(activity, (PlaceList) result);
    }

    /**
     * Shows the error message if the search failed, otherwise passes the
     * place list to {@link #onResultReady(PlaceList)}.
     */
    protected void showResult(Activity activity, PlaceList list) {
        // errorMessage is written on the background thread and read here on the main thread after
        // the task finishes. If the exception had no message, it stays null and onResultReady
        // receives null, just as when findPlaces returns null.
        if (errorMessage != null) {
            Toast.makeText(
                    activity.getApplicationContext(),
                    errorMessage,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            onResultReady(list);
        }
    }

    @Override
    protected PlaceList computeResult() {
        // Runs on the background thread. A ServerException becomes a stored message and a null
        // result instead of propagating.
        try {
            return serverApi.findPlaces(
                    location, radius, category, name);
        } catch (ServerException ex) {
            errorMessage = ex.getLocalizedMessage();
        }
        return null;
    }

    public abstract void onResultReady(PlaceList list);
}
