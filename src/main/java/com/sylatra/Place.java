package com.sylatra;

import android.location.Location;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One place found by the nearby search: the fields of a Places search result, completed by
 * fetchDetails with the details result (address, phone, link). The map views keep their own state
 * on it: detailed (on the current map), displayed (has a marker) and latLng (its map pixel).
 */
public class Place {
	/**
	 * id and placeId both hold the result's place_id: the list screen returns id, and the map
	 * finds the place again by placeId.
	 */
	public String id;
	public String placeId;
	public String name;
	public String vicinity;
	/** The line under the name in the list: the vicinity of the search result. */
	public String info;
	public String address;
	public String phone;
	public String internationalPhone;
	public String url;
	public String iconUrl;
	/** The rating as the JSON gives it, e.g. "4.3"; null when the place has none. */
	public String rating;
	public List<String> types = new ArrayList<>();
	public double lat, lng;
	public double latitude, longitude;
	private Location location;
	/** Map pixel of the place, written by MapInfo.findNearest in MapPictureView.setPlaces. */
	public MapInfo.MapPoint latLng = new MapInfo.MapPoint(0, 0);
	public double distance;
	public boolean detailed;
	public boolean displayed;
	/** Both are set once fetchDetails has read the details. */
	public boolean loaded, detailsLoaded;

	public Place() {
	}

	/**
	 * A missing key and a JSON null both give null.
	 */
	private static String optString(JSONObject json, String key) {
		if (json.isNull(key)) return null;
		return json.optString(key);
	}

	/**
	 * Reads a search result, or with details true the result of a details request. A result
	 * without place_id or name throws. Keys the JSON lacks leave the fields as they are, so the
	 * details complete what the search gave.
	 */
	public void parseJson(JSONObject json, boolean details) throws JSONException {
		placeId = json.getString("place_id");
		id = placeId;
		name = json.getString("name");

		JSONObject geometry = json.optJSONObject("geometry");
		if (geometry != null) {
			JSONObject loc = geometry.getJSONObject("location");
			lat = latitude = loc.getDouble("lat");
			lng = longitude = loc.getDouble("lng");
			location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
		}

		String s = optString(json, "vicinity");
		if (s != null) {
			vicinity = s;
			info = s;
		}
		s = optString(json, "icon");
		if (s != null) iconUrl = s;
		s = optString(json, "rating");
		if (s != null) rating = s;

		JSONArray jsonTypes = json.optJSONArray("types");
		if (jsonTypes != null) {
			types = new ArrayList<>();
			for (int i = 0; i < jsonTypes.length(); i++) {
				types.add(jsonTypes.getString(i));
			}
		}

		if (details) {
			s = optString(json, "formatted_address");
			if (s != null) address = s;
			s = optString(json, "formatted_phone_number");
			if (s != null) phone = s;
			s = optString(json, "international_phone_number");
			if (s != null) internationalPhone = s;
			s = optString(json, "url");
			if (s != null) url = s;
			loaded = true;
			detailsLoaded = true;
		}
	}

	public boolean hasVicinity() {
		return !TextUtils.isEmpty(vicinity);
	}

	/**
	 * Null when the result had no geometry.
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Keeps the digits and a leading plus, e.g. "+1 650-253-0000" gives "+16502530000".
	 */
	private static String toDialString(String number) {
		if (number == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/**
	 * The international number if the details had one, else the local one, as dial digits.
	 */
	public String getDialNumber() {
		return toDialString(internationalPhone != null ? internationalPhone : phone);
	}

	/**
	 * Null when the details gave no international number.
	 */
	public String getInternationalPhone() {
		return toDialString(internationalPhone);
	}

	/**
	 * Blocking: reads the details of this place and merges them in. Throws on a network error and
	 * on any status other than OK; the place then keeps what it had.
	 */
	public void fetchDetails() throws ServerException {
		String apiKey = "YOUR_API_KEY";
		UrlBuilder urlBuilder = new UrlBuilder(System.getProperty("sylatra.mapsapi", "https://maps.googleapis.com") + "/maps/api/place/details/json")
				.put("placeid", placeId)
				.put("sensor", "true")
				.put("key", apiKey);
		SylatraLog.logDebug("Place", urlBuilder.toString().replace(apiKey, "XXX"));
		try {
			JSONObject json = urlBuilder.fetchJson();
			String status = json.getString("status");
			if (!"OK".equals(status)) {
				throw new ServerException(status);
			}
			parseJson(json.getJSONObject("result"), true);
		} catch (IOException | JSONException e) {
			throw new ServerException(ErrorCodes.MapError.NETWORK_ERROR, e);
		}
	}
}
