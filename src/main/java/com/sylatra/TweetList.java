package com.sylatra;

import android.location.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News items found around a location, together with the search that found them. The static cache
 * keeps the last list per map.
 */
public class TweetList extends ArrayList<NewsItem> {

    public static final Map<MapInfo, TweetList> cache = new HashMap<>();

    public Location location;
    public int radius;
    protected String query;

    public TweetList() {
    }

    public TweetList(Location location, int radius, String query) {
        this.location = location;
        this.radius = radius;
        this.query = query;
    }

    /**
     * The search text, shown as the title of the list. Null when the search had none.
     */
    public String getQuery() {
        return query;
    }

    /**
     * Searches the news posted within radius meters of the location, matching query when it is not
     * null. The answer is Twitter search JSON: {"statuses": [tweet, ...]}.
     */
    public static TweetList fetchNews(Location loc, int radius, String query) throws ServerException {
        TweetList list = new TweetList(loc, radius, query);
        UrlBuilder urlBuilder = new UrlBuilder(System.getProperty("sylatra.news", "https://news.example") + "/search/tweets.json")
                .put("q", query)
                .put("lat", Double.toString(loc.getLatitude()))
                .put("lon", Double.toString(loc.getLongitude()))
                .putInt("radius", radius);
        SylatraLog.logDebug("TweetList", urlBuilder.toString());
        try {
            JSONObject json = urlBuilder.fetchJson();
            JSONArray statuses = json.getJSONArray("statuses");
            for (int i = 0; i < statuses.length(); i++) {
                NewsItem item = new NewsItem();
                item.parseTwitterJson(statuses.getJSONObject(i));
                list.add(item);
            }
        } catch (IOException | JSONException e) {
            throw new ServerException(ErrorCodes.MapError.NETWORK_ERROR, e);
        }
        SylatraLog.logInfo("TweetList", list.size() + " news items found");
        return list;
    }
}
