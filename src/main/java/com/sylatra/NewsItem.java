/*
 * Fills a news entry from a Twitter status JSON object. parseTwitterJson reads the id, text,
 * creation time and the user's screen name, and derives the handle, source and status URL from
 * them. Each key is read in its own try block, so a missing or mistyped key is only logged; that
 * one field keeps its previous value and parsing goes on.
 */
package com.sylatra;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {
  public String id;
  public String text;
  public String createdAtText;
  public Date createdAt;
  public String handle;
  public String source;
  public String url;

  protected void parseTwitterJson(JSONObject json) {
    try {
      id = json.getString("id");
    } catch (JSONException e) {
      SylatraLog.logErrorWithThrowable("NewsItem", "fromJsonTwitter failed", e);
    }
    try {
      text = json.getString("text");
    } catch (JSONException e) {
      SylatraLog.logErrorWithThrowable("NewsItem", "fromJsonTwitter failed", e);
    }
    try {
      createdAtText = json.getString("created_at");
    } catch (JSONException e) {
      SylatraLog.logErrorWithThrowable("NewsItem", "fromJsonTwitter failed", e);
    }
    // The raw created_at text is parsed in English with lenient matching and PST as the formatter
    // zone, then replaced by a short localized date and time. If parsing fails, createdAt stays as
    // it was and createdAtText keeps the raw string.
    if (createdAtText != null) {
      try {
        final String TWITTER = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";
        SimpleDateFormat sf = new SimpleDateFormat(TWITTER, Locale.ENGLISH);
        sf.setTimeZone(TimeZone.getTimeZone("PST"));
        sf.setLenient(true);
        createdAt = sf.parse(createdAtText);
        DateFormat dtf = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        createdAtText = dtf.format(createdAt);
      } catch (ParseException e) {
        SylatraLog.logErrorWithThrowable("NewsItem", "fromJsonTwitter failed", e);
      }
    } else {
      // When there is no creation text, the item is dated to the moment it is parsed.
      createdAt = new Date();
    }
    String screenName = null;
    try {
      screenName = json.getJSONObject("user").getString("screen_name");
      if (screenName != null) {
        handle = "@" + screenName;
      }
    } catch (JSONException e) {
      SylatraLog.logErrorWithThrowable("NewsItem", "fromJsonTwitter failed", e);
    }

    source = "Twitter";
    if (screenName != null) {
      url = "https://twitter.com/" + screenName + "/status/" + id;
    }
  }
}
