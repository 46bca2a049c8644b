/*
 * Fills the map slot with an ordinary layout when no map is chosen, so callers can use the MapView
 * calls without a null check. Most calls do nothing or return null, zero or true; two of them tell
 * the user with a toast that a map must be chosen first.
 */
package com.sylatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

/**
 * MapView used when there is no map. Queries return empty values and changes are ignored, except
 * setAutoZoom, which shows or hides it as it does the other map views.
 */
public class MapEmptyView extends RelativeLayout implements MapView {

	public MapEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAutoZoom(boolean autoZoom)
	{
		// This is the one setter that affects the view, by switching it between VISIBLE and GONE.
		if (autoZoom)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.GONE);
	}
	
	@Override
	public void addOverlay(Track track) {
	}

	@Override
	public void clearOverlays() {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	@Override
	public Location getCenter() {
		// Callers get null and must handle having no center.
		return null;
	}
	@Override
	public double getMetersPerPixel() {
		// Zero scale and zero radius tell callers there is no measurable map.
		return 0;
	}
	@Override
	public int getRadius() {
		return 0;
	}
	@Override
	public boolean isEditing() {
		return false;
	}
	@Override
	public void setLocked(boolean locked) {
	}
	@Override
	public void refresh() {
	}
	@Override
	public void removeOverlay(Track track) {
	}
	public Object getSelObject() {
		return null;
	}
	@Override
	public boolean isOnScreen(Location location) {
		// Every location counts as on screen and in view, so callers never try to move this view.
		return true;
	}
	@Override
	public boolean isWithinView(Location geo) {
		return true;
	}
	@Override
	public void refreshMyLocation() {
	}

	@Override
	public View getView() {
		// The layout itself is the view that gets inserted into the screen.
		return this;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void zoomIn() {
	}

	@Override
	public void zoomOut() {
	}
	@Override
	public void zoomToSpan(Location center, Location span) {
	}

	@Override
	public void setTracks(FileEntryList tracks) {
	}

	@Override
	public void clearSelection() {
	}
	@Override
	public void drawPath(Location start, Location end, int color) {
	}

	@Override
	public boolean hasLocation() {
		// Asks the user to pick a map, yet still returns true.
		Toast.makeText(getContext(), R.string.toast_please_select_a_map, Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	public void setMap(MapInfo map) {
	}

	@Override
	public boolean selectItem(Object object, boolean ensureVisible) {
		// Reports success even though nothing gets selected.
		return true;
	}

	@Override
	public Intent createShareIntent() {
		// Returns null after the toast, so callers must handle having no share intent.
		Toast.makeText(getContext(), R.string.toast_nothing_to_send_please_select_a_map, Toast.LENGTH_LONG).show();
		return null;
	}

	@Override
	public void zoomToBox(double maxLat, double minLat, double maxLng, double minLng) {
	}

	@Override
	public void setPlaces(PlaceList places) {		
	}
	
	@Override
	public void setSpots(SpotList spots) {
	}

	@Override
	public void setFriends(FriendList menuFriends) {
	}

	@Override
	public void setLocations(List locations) {
	}

	@Override
	public void setMeetings(MeetingList meetings) {
	}
	
	@Override
	public void loadTile(int cornerX, int cornerY, int screenX, int screenY, int zoom, MapView.BitmapCallback callback) {
		// Answers at once with a null bitmap so the requesting callback still gets a reply.
		callback.onBitmap(null);
	}
	
	@Override
	public void setMapObserver(MapView.MapObserver mapObserver) {
	}
	

}
