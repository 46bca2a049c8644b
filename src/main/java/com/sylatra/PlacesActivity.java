/*
 * Lists places from the shared static PlaceList, which must be filled before this screen starts,
 * and closes at once when that list has no search location. The nested adapter copies only
 * detailed places, orders them by distance and draws each row with name, info, rating, icon,
 * distance and a compass arrow. Tapping a row opens an action menu. Showing a place on the map
 * returns result code 5 with the place id, and the other actions start dial, browser, share or
 * meeting screens. Compass and location updates run only between onResume and onPause, and heading
 * changes redraw the list.
 */
package com.sylatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;

public class PlacesActivity extends BaseListActivity implements CompassSensorListener.AzimuthListener {
	/**
	 * Static, so the list outlives this screen; showPlaces replaces it, and onCreate reads its
	 * query, type and search location.
	 */
	public static PlaceList places = new PlaceList();
	private PlaceListAdapter adapter;
	
	private CompassSensorListener compassSensor;
	private LocationTracker locationUpdater;
	private LocationListener locationListener;
	private String mapId;
	private String listTitle;
	private PlaceImageLoader placeLoader;
	private ImageLoader imageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SylatraLog.logScreenCreate("PlacesActivity");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.places_list);
		
		ActivityUtils.ignoreActivity(this);
		imageLoader = new ImageLoader(0, R.drawable.thumb_loading);
		placeLoader = new PlaceImageLoader();
		getListView().setOnItemClickListener(this::onPlaceItemClick);
		compassSensor = new CompassSensorListener(this);
		locationUpdater = new LocationTracker(this);
		locationListener = new EmptyLocationListener();

		mapId = getIntent().getStringExtra("map_id");
		MapInfo mapInfo = MapRepository.INSTANCE.getMyMaps().findById(mapId);
		String query = getIntent().getStringExtra("query");
		String type = getIntent().getStringExtra("type");
		if ("".equals(type) && "".equals(query)) {
		}
		
		
		// The title comes from the shared list, not from the intent extras. A non-empty query
		// becomes the quoted query, such as 'pizza', type "restaurant" picks the food label, and
		// an empty or unknown type falls back to the nearby label.
		if (!TextUtils.isEmpty(places.query)) {
			listTitle = "'" + places.query + "'";
	    } else if ("".equals(places.type)) {
	        listTitle = getString(R.string.arg_all_nearby);
	    } else if ("restaurant".equals(places.type)) {
	        listTitle = getString(R.string.arg_food_and_coffee);
	    } else if ("list".equals(places.type)) {
	    	setResult(RESULT_OK);
	    } else {
	        listTitle = getString(R.string.arg_all_nearby);
	    }

		ActivityUtils.setActivityTitle(this, listTitle);
		
		// The map name replaces the title only for a known map that is not the online source.
		if (mapInfo != null && OnlineMapSource.INSTANCE != mapInfo) {
			ActivityUtils.setTitleText(this, mapInfo.getName());
		}

		
		adapter = new PlaceListAdapter(this);
		adapter.setLocation(AppState.INSTANCE.getCurLocation());
		
		// Without a search location there is nothing to sort around, so the screen closes before
		// any adapter is attached.
		if (places.searchLocation == null) {
			finish();
			return;
		}

		showPlaces(places);
		setListAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		placeLoader.stop();
		imageLoader.destroy();
		super.onDestroy();
	}

	@SuppressLint("SetTextI18n") 
	public void showPlaces(PlaceList results) {
		// Also replaces the shared static list, so a later onCreate sees these results.
		places = results;
		adapter.setPlaces(results);
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		if (emptyView != null) {
			// The empty-state text embeds listTitle, so onCreate must choose the title before
			// calling this.
			emptyView.setText(getString(R.string.lbl_no_places, listTitle));
		}
		TextView attributionTextView = (TextView) findViewById(R.id.attributions);
		// Attributions are hidden for null results, null text or an empty string, and are
		// otherwise rendered as HTML.
		if (results == null || results.attributions == null || "".equals(results.attributions)) {
			attributionTextView.setVisibility(View.GONE);
		} else {
			attributionTextView.setVisibility(View.VISIBLE);
			attributionTextView.setText(Html.fromHtml(results.attributions));
		}
	}
	
	private void onPlaceItemClick(AdapterView parent, View view, int position, long id) {
		Place place = adapter.getItem(position);
		if (place != null) {
			showPlaceMenu(place);
		}
	}

	private void showPlaceMenu(final Place place) {
		ActionMenuBuilder menu = new ActionMenuBuilder(this, 0);
		menu.setOnActionListener((action) -> handleMenuAction(place, action));
		menu.addItem(R.string.select_show_on_map, R.drawable.ic_menu_view, R.id.show_on_map);

		// Call appears only when a phone number is known, and details and share only when a URL is
		// known; show on map and create meeting are always offered.
		if (place.phone != null) {
			menu.addItem(R.string.select_call_place, R.drawable.ic_menu_call, R.id.call);
		}
		if (place.url != null) {
			menu.addItem(R.string.select_show_place_details, R.drawable.ic_menu_info_details,
					R.id.show_details);
			menu.addItem(R.string.select_share_place, R.drawable.ic_menu_share,
					R.id.share_place);
		}
		menu.addItem(R.string.select_create_meeting_here, R.drawable.ic_menu_meeting, R.id.create_meeting);
		menu.createDialog(place.name).show();
	}

	private void handleMenuAction(final Place place, int action) {
		switch (action) {
		case R.id.show_on_map:
			// Result code 5 with the place id tells the caller which place to show on its map, and
			// this screen then closes.
			Intent data = new Intent();
			data.putExtra("place_id", place.id);
			setResult(5, data);
			finish();
			break;
		case R.id.call:
			// getDialNumber may yield null, and then nothing is dialled.
			String phone = place.getDialNumber();
			if (phone != null) {
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			}
			break;
		case R.id.show_details:
			if (place.url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(place.url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				
				startActivity(intent);
			}
			break;
		case R.id.create_meeting:

			// Registered users get the meeting editor under request code 26, prefilled with this
			// map id, the place name and its location. Others see the registration prompt under
			// request code 13.
			if (AppState.INSTANCE.isRegistered()) {
				Intent intent = new Intent(getApplicationContext(), MeetingPlaceActivity.class);
				MeetingInfo meeting = new MeetingInfo();
				meeting.mapId = mapId;
				meeting.place = place.name;
				meeting.setLocation(place.getLocation());
	
				intent.putExtra("meeting", meeting);
				startActivityForResult(intent, 26);
			} else {
				Intent prompt = new Intent(getApplicationContext(), RegistrationPromptActivity.class);
				prompt.putExtra("prompt_text_id", R.string.lbl_registration_prompt_meetings);
				startActivityForResult(prompt, 13);
			}
			break;
		case R.id.share_place:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The text starts with the address, else the info, else an empty string, and adds the
			// phone and URL on their own lines. For example, info "Open late" with phone "555" and
			// no address or URL gives "Open late\n555".
			String text = place.address;
			if (text == null) {
				text = place.info;
				if (text == null) {
					text = "";
				}
			}
			if (place.phone != null) {
				text += "\n" + place.phone;
			}
			if (place.url != null) {
				text += "\n" + place.url;
			}
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, place.name);
			shareIntent.putExtra(Intent.EXTRA_TITLE, text);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share_via_)));
			break;
	    default:
	        break;
		}
	}

	/**
	 * Keeps its own PlaceList copy, so the rows on screen change only when setPlaces runs.
	 */
	private class PlaceListAdapter extends ArrayAdapter {
		final PlaceList places = new PlaceList();
		Location lastLocation;
		
		PlaceListAdapter(Context context) {
			super(context, R.layout.place_list_item);
		}
		
		@Override
		public Place getItem(int position) {
			return places.get(position);
		}

		public void setLocation(Location location) {
			this.lastLocation = location;
			notifyDataSetChanged();
		}

		/**
		 * Places not marked detailed are dropped, and a null argument leaves the adapter empty.
		 */
		public void setPlaces(PlaceList newPlaces) {
			places.clear();
			if (newPlaces != null) {
				places.searchLocation = newPlaces.searchLocation;
				places.radius = newPlaces.radius;
				for (Place place : newPlaces) {
					if (place.detailed) {
						places.add(place);
					}
				}
				
				// Sort around the search point when it is far from the current location
				lastLocation = AppState.INSTANCE.getCurLocation();
				if (lastLocation != null && places.searchLocation != null) {
					// distanceTo returns metres. A search point 8 km from the user sorts by the
					// search point, while one 2 km away sorts by the user's position. If either
					// location is null, the input order is kept.
					if (places.searchLocation.distanceTo(lastLocation) > 5000.0F) {
						places.sortByDistance(places.searchLocation);
					} else {
						places.sortByDistance(lastLocation);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return places.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Place place = getItem(position);

			// Recycled rows keep their old contents, so every field below is set or hidden on each
			// call to clear the previous place.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.place_list_item, null);
			}

			TextView name = (TextView) convertView.findViewById(R.id.name);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating);
			TextView info = (TextView) convertView.findViewById(R.id.info);

			name.setText(place.name);
			info.setText(place.info);

			View compassDistanceContainer = convertView.findViewById(R.id.compassdistance);
			if (lastLocation != null) {
				// Distance runs from the place's coordinates to lastLocation and is formatted by
				// the user's settings; the compass view is pointed at the same place.
				Location placeLocation = new Location("");
				placeLocation.setLatitude(place.latitude);
				placeLocation.setLongitude(place.longitude);

				TextView distance=(TextView)convertView.findViewById(R.id.distance);
				CompassView compassView=(CompassView)convertView.findViewById(R.id.compass);
				
				distance.setText(AppState.INSTANCE.getUserInfo().formatDistance(placeLocation.distanceTo(lastLocation)));
				compassView.setLocation(placeLocation);

				compassDistanceContainer.setVisibility(View.VISIBLE);
			} else {
				compassDistanceContainer.setVisibility(View.GONE);
			}

			if (place.iconUrl != null) {
				// Icons are cached in a "places" folder under the cache directory and named after
				// the last path segment of the icon URL. Two URLs ending in the same file name
				// therefore share one file.
				File appFilesDir = new File(AppContext.instance.context.getCacheDir() + File.separator + "places");
				appFilesDir.mkdir();
				String iconFileName = new File(place.iconUrl).getName();
				File iconFile = new File(appFilesDir + File.separator + iconFileName);
				icon.setVisibility(View.VISIBLE);
				icon.setTag(place.iconUrl);
				imageLoader.displayImage(place.iconUrl, iconFile.getAbsolutePath(),  icon);
			} else {
				icon.setVisibility(View.GONE);
			}
			
			// The row carries the place id, and for places whose details are not yet loaded it is
			// handed to the details loader together with the place.
			convertView.setTag(place.id);

			if (!place.detailsLoaded) {
				placeLoader.load(place, convertView, this.imageCallback);
			}
			if (place.rating != null) {
				// A rating that does not parse as a float, such as "n/a", hides the bar instead of
				// failing the row.
				try {
					rating.setRating(Float.parseFloat(place.rating));
					rating.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					rating.setVisibility(View.GONE);
				}
			} else {
				rating.setVisibility(View.GONE);
			}
			

			return convertView;
		}
		
		final PlaceImageLoader.PlaceLoadListener imageCallback=(PlaceImageLoader.PlaceLoadListener) (place, convertView)->ignoreImage(place, convertView);

		// Loaded place details need no extra handling here
		private static void ignoreImage(Place place, View convertView) {
			
		}
	}

	@Override
	public void onAzimuthChanged(float azimuth) {
		// The list is redrawn only when updateHeading reports a change, not on every sensor event.
		if (CompassView.updateHeading(azimuth)) {
			CompassView.invalidateTree(getListView());
		}
	}

	@Override
	protected void onPause() {
		// Both listeners are released here and registered again in onResume, so they run only
		// while the screen is in the foreground.
		compassSensor.stopListening(this);
		locationUpdater.removeLocationUpdates(locationListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		compassSensor.startListening(this);
		locationUpdater.requestBestLocationUpdates(3000L, 3.0F, locationListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
}
