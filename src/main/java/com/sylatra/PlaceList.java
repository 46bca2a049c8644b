/*
 * Fetches nearby places from the Google Places search web service and keeps them as a list with
 * bounds and counts. fetchPlaces first checks a static cache of earlier lists and reuses one with
 * the same type and query (ignoring case) whose centre and radius are both close enough. Otherwise
 * it requests JSON, fills a new list through parseResults, and caches it, dropping the oldest
 * entry once there are more than 20. sortByDistance stores each place's distance before sorting,
 * and computeBounds copies the box from recomputeBounds into the south/north/west/east fields.
 */
package com.sylatra;

import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceList extends ArrayList<Place> {
	/**
	 * Shared by every fetchPlaces call and kept oldest first, so removing index 0 drops the oldest
	 * list.
	 */
	private static final ArrayList<PlaceList> cache = new ArrayList<>();
	protected String attributions;
	protected String type = "";
	protected String query = "";
	/**
	 * Each bound starts at the opposite extreme so the first counted place sets it; with no
	 * counted place, max stays below min.
	 */
	public double maxLat = -90;
	public double minLat = 90;
	public double maxLng = -180;
	public double minLng = 180;
	protected int newPlaceCount;
	protected int radius;
	protected Location searchLocation;

	public PlaceList() {
	}

	public static PlaceList fetchPlaces(Location loc, int radius,
	                                    String type, String query) throws ServerException {
		if (type == null) type = "";
		if (query == null) query = "";

		// floor(log2(radius)), used only in the log line; radius 1000 gives 9.
		int zoom = (int) (Math.log(radius) / Math.log(2));
		SylatraLog.logDebug("PlaceList", "get places location:" + loc + " radius:" + radius + " zoom:" + zoom + " type:" + type + " query:" + query);

		for (PlaceList list : cache) {
			if (list.type.equalsIgnoreCase(type) &&
					list.query.equalsIgnoreCase(query)) {
				double distance = list.searchLocation.distanceTo(loc);

				// Worked example: cached radius 1000 and requested 1200 give (1000 + 1200) / 2 *
				// 0.2 = 220. The list is reused when the centres are under 220 m apart, since
				// Location.distanceTo returns metres, and 200 < 220 for the radius difference.
				double allowedSimilarity = (list.radius + radius) / 2.0 * 0.2;
				if (distance < allowedSimilarity &&
						Math.abs(list.radius - radius) < allowedSimilarity) {
					SylatraLog.logDebug("PlaceList", "return from cache (almost the same list) " + list.size() + " places");
					return list;
				}
			}
		}

		PlaceList list = new PlaceList(loc, radius, type, query);

		String apiKey = "YOUR_API_KEY";
		// The base URL can be replaced through the system property sylatra.mapsapi.
		UrlBuilder urlBuilder = new UrlBuilder(System.getProperty("sylatra.mapsapi", "https://maps.googleapis.com") + "/maps/api/place/search/json")
				.put("location", loc.getLatitude() + "," + loc.getLongitude())
				.putInt("radius", radius)
				.put("sensor", "true")
				.put("key", apiKey);
		if (!TextUtils.isEmpty(type)) {
			urlBuilder.put("types", type);
		}

		if (!TextUtils.isEmpty(query)) {
			urlBuilder.put("name", query);
		}

		// the API key is kept out of the log
		SylatraLog.logDebug("PlaceList", urlBuilder.toString().replace(apiKey, "XXX"));
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) urlBuilder.toUrl().openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(20000);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("User-Agent", AppContext.instance.getToken());
			urlConnection.connect();
			// A response other than 200 throws nothing, so the empty list is returned and cached.
			// ZERO_RESULTS also yields an empty list, while any other status throws with the
			// status text.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String response = FileUtils.readToString(urlConnection.getInputStream());
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				if ("OK".equals(status)) {
					list.parseResults(json);
				} else if (!"ZERO_RESULTS".equals(status)) {
					throw new ServerException(status);
				}
			}
		} catch (IOException | JSONException e) {
			throw new ServerException(ErrorCodes.MapError.NETWORK_ERROR, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		SylatraLog.logInfo("PlaceList", list.size() + " places found");

		cache.add(list);
		if (cache.size() > 20) {
			cache.remove(0);
		}
		return list;
	}

	private static int compareByDistance(Place place1, Place place2) {
		return Double.compare(place1.distance, place2.distance);
	}

	public void sortByDistance(Location location) {
		for (Place placeInfo : this) {
			placeInfo.distance = placeInfo.getLocation().distanceTo(location);
		}
		Collections.sort(this, (place1, place2) -> compareByDistance(place1, place2));
	}

	public void recomputeBounds() {
		maxLat = -90;
		minLat = 90;
		maxLng = -180;
		minLng = 180;
		for (Place place : this) {
			// Only detailed places count, and a place at exactly 0,0 is treated as having no
			// position.
			if (place.detailed && !(place.lat == 0 && place.lng == 0)) {
				if (place.lat > maxLat) {
					maxLat = place.lat;
				}
				if (place.lat < minLat) {
					minLat = place.lat;
				}
				if (place.lng > maxLng) {
					maxLng = place.lng;
				}
				if (place.lng < minLng) {
					minLng = place.lng;
				}
			}
		}
	}

	/**
	 * The bounds of recomputeBounds under the names the Google map view reads.
	 */
	public double south, north, west, east;

	public void computeBounds() {
		recomputeBounds();
		south = minLat;
		north = maxLat;
		west = minLng;
		east = maxLng;
	}

	/**
	 * Compares name with each place's placeId, ignoring case; returns the first match or null. A
	 * null name throws NullPointerException.
	 */
	public Place findByNameIgnoreCase(String name) {
		for (Place place : this) {
			if (name.equalsIgnoreCase(place.placeId)) {
				return place;
			}
		}
		return null;
	}

	/**
	 * Compares id with each place's name, ignoring case; parseResults uses it to find duplicates
	 * by name.
	 */
	public Place findByIdIgnoreCase(String id) {
		for (Place place : this) {
			if (id.equalsIgnoreCase(place.name)) {
				return place;
			}
		}
		return null;
	}

	/**
	 * newPlaceCount counts this call's results that have a vicinity. For a duplicate name, a new
	 * result with a vicinity replaces an existing one without it, or is added next to an existing
	 * one that has one; a new result without a vicinity is dropped. A malformed entry is logged
	 * and skipped, but a missing "results" array throws.
	 */
	public void parseResults(JSONObject json) throws JSONException {
		newPlaceCount = 0;
		JSONArray jsonResults = json.getJSONArray("results");
		for (int i = 0; i < jsonResults.length(); i++) {
			try {
				JSONObject placeJson = jsonResults.getJSONObject(i);
				Place placeInfo = new Place();
				placeInfo.parseJson(placeJson, false);

				if (placeInfo.hasVicinity()) {
					newPlaceCount++;
				}

				Place existing = findByIdIgnoreCase(placeInfo.name);
				if (existing != null) {
					// prefer entries that have a vicinity
					if (!existing.hasVicinity() && placeInfo.hasVicinity()) {
						remove(existing);
						add(placeInfo);
					} else if (placeInfo.hasVicinity()) {
						add(placeInfo);
					}
				} else {
					add(placeInfo);
				}
			} catch (JSONException e) {
				SylatraLog.logErrorWithThrowable("PlaceList", "failed to decode places", e);
			}
		}

		try {
			// Joins the entries with "<br />"; an empty array keeps the earlier attributions, and
			// a missing key is ignored.
			JSONArray jsonAttributions = json.getJSONArray("html_attributions");
			if (jsonAttributions.length() > 0) {
				attributions = "";
				for (int i = 0; i < jsonAttributions.length(); i++) {
					if (i > 0) {
						attributions += "<br />";
					}
					attributions += jsonAttributions.getString(i);
				}
			}
		} catch (JSONException e) {
			// no html attributions
		}

	}

	/**
	 * Exact, case-sensitive match on placeId; a null name returns null without scanning.
	 */
	public Place findByExactName(String name) {
		if (name == null) return null;
		for (Place item : this) {
			if (name.equals(item.placeId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Counts only detailed places, the same ones recomputeBounds uses apart from its 0,0 check.
	 */
	public int countVisible() {
		int count = 0;
		for (Place item : this) {
			if (item.detailed) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The results that have a vicinity, also those MapInfo.findPlaces merged in from its second
	 * search at twice the radius (the last parse alone counts only the first search's).
	 */
	public int getResultCount() {
		int count = 0;
		for (Place place : this) {
			if (place.hasVicinity()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A null type or query keeps the "" default, so the cache comparisons in fetchPlaces never
	 * meet null.
	 */
	public PlaceList(Location loc, int radius, String type, String query) {
		this.searchLocation = loc;
		this.radius = radius;
		if (type != null) this.type = type;
		if (query != null) this.query = query;
	}
}
