/*
 * Lets the user pick a location on a map and returns it to the caller as the "location" extra with
 * RESULT_OK. It starts on the repository's active map. If that map is not found, or its points
 * fail to load, it falls back to the online map source. The map is drawn by one of three views
 * (empty, picture or Google map): chooseDisplay picks the view and setSelectedPlace switches to
 * it, which also runs on every resume. The options menu opens either the map picker, whose result
 * replaces the selection, or a latitude/longitude dialog. Location updates are registered in
 * onResume and removed in onPause; each fix redraws the active display.
 */
package com.sylatra;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SelectPlaceActivity extends BaseActivity
{
    /**
     * Created in onCreate. It seeds AppState's current location there and registers
     * locationListener in onResume and unregisters it in onPause.
     */
    private LocationTracker locationTracker;
    private LocationListener locationListener;

    /**
     * Always one of emptyView, pictureView or googleMapDisplay. It starts as emptyView in
     * onCreate, and after that only setSelectedPlace reassigns it.
     */
    protected MapView activeDisplay;
    /**
     * Stays null when the Play services check in onCreate fails, so every use below is guarded by
     * a null check.
     */
    protected ActivityMapView googleMapDisplay;
    protected MapPictureView pictureView;
    private MapEmptyView emptyView;
    /**
     * Set in onCreate to the active map or OnlineMapSource.INSTANCE, and later changed by
     * setSelectedPlace, openOnMap and onActivityResult.
     */
    protected MapInfo selectedPlace;

    /**
     * The Google view is chosen only when it exists, the map is the online source, and that
     * source's current id is a Google map type. Any other non-null map goes to the picture view.
     * For example, the online source with a non-Google type is drawn by pictureView.
     */
    private MapView chooseDisplay(MapInfo map)
    {
        if (map == null)
            return emptyView;

        if (googleMapDisplay == null || map != OnlineMapSource.INSTANCE || !OnlineMapSource.isGoogleMapType(OnlineMapSource.INSTANCE.getCurrentId()))
            return pictureView;

        return googleMapDisplay;
    }

    private void onCancelClicked(View v)
    {
        cancelSelection();
    }

    private void onSelectClicked(View v)
    {
        returnSelectedLocation();
    }

    /**
     * Callback passed with the renderer request in onCreate; it only logs the value it receives.
     */
    private static void logRendererVersion(v3.e_2.a_2 renderer)
    {
        SylatraLog.logInfo("SelectPlaceActivity", "map renderer version: " + renderer);
    }

    private void onLocationClicked(View v)
    {
        checkLocationAvailable();
    }

    // The positive button's listener is replaced once the dialog is shown, so invalid input keeps it open
    private static void onPositiveClicked(DialogInterface d, int which)
    {
    }

    private static void onNegativeClicked(DialogInterface d, int which)
    {
        d.cancel();
    }

    /**
     * Checks latitude first, then longitude. A parse error or out-of-range value shows that
     * field's toast, focuses the field and returns, so the dialog stays open. In-range coordinates
     * must also pass the active display's isOnScreen check. Only then is the dialog dismissed. For
     * example, a latitude parsed as 90 exceeds 85.0511 and gets the latitude toast.
     */
    private void confirmLatLon(EditText latText, EditText lonText, AlertDialog dialog, View v2)
    {
        // The empty provider name is fine because this Location only holds the two entered values.
        Location location = new Location("");
        try
        {
            location.setLatitude(CoordinateFormat.parseCoordinate(latText.getText().toString()));

            // Latitude limit of the Web Mercator projection
            if (Math.abs(location.getLatitude()) > 85.0511)
                throw new IllegalArgumentException();
        }
        catch (Exception ex)
        {
            Toast.makeText(SelectPlaceActivity.this, getString(R.string.toast_invalid_lat), Toast.LENGTH_SHORT).show();
            latText.requestFocus();
            return;
        }
        try
        {
            location.setLongitude(CoordinateFormat.parseCoordinate(lonText.getText().toString()));

            if (Math.abs(location.getLongitude()) > 180)
                throw new IllegalArgumentException();
        }
        catch (Exception ex2)
        {
            Toast.makeText(SelectPlaceActivity.this, getString(R.string.toast_invalid_lon), Toast.LENGTH_SHORT).show();
            lonText.requestFocus();
            return;
        }
        // Coordinates inside the numeric limits are still refused when the current display reports
        // them as not on screen.
        if (!activeDisplay.isOnScreen(location))
        {
            Toast.makeText(SelectPlaceActivity.this, getString(R.string.toast_invalid_lat_lon), Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.dismiss();
    }

    private void attachLatLonValidator(AlertDialog dialog, EditText latText, EditText lonText, DialogInterface d)
    {
        // Runs from the show listener because the dialog's buttons exist only after show().
        // Setting the button's own click listener bypasses AlertDialog's automatic dismiss, so
        // confirmLatLon decides when to close.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> confirmLatLon(latText, lonText, dialog, v));
    }

    private void moveToLocation(Location location)
    {
        activeDisplay.isWithinView(location);
    }

    /**
     * Only shows a toast, and only when neither the display nor AppState has a location; otherwise
     * nothing visible happens.
     */
    private void checkLocationAvailable()
    {
        if (!activeDisplay.hasLocation() && AppState.INSTANCE.getCurLocation() == null)
        {
            Toast.makeText(SelectPlaceActivity.this, SelectPlaceActivity.this.getString(R.string.toast_no_location_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelSelection()
    {
        finish();
    }

    /**
     * For a picture map, the picture view's centre pixel is converted into a Location through
     * selectedPlace.isInside. For the online source, the display's centre is used. An invalid
     * result leaves the activity open; a valid one is returned and the activity finishes.
     */
    protected void returnSelectedLocation()
    {
        Location location;
        if (selectedPlace != OnlineMapSource.INSTANCE)
        {
            // The cast truncates, so a centre at 120.9 becomes pixel 120.
            int x = (int)pictureView.getCenterX();
            int y = (int)pictureView.getCenterY();

            location = new Location("");
            selectedPlace.isInside(x, y, location);
        }
        else
            location = activeDisplay.getCenter();
        // getCenter can yield null (the menu code checks for it), and isValidSelection turns null
        // into a toast and false.
        if (!isValidSelection(location))
            return;
        Intent data = new Intent();
        data.putExtra("location", location);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Shows a toast and returns false for a location the map centre cannot be taken as.
     */
    protected boolean isValidSelection(Location location)
    {
        if (location == null)
        {
            Toast.makeText(SelectPlaceActivity.this, getString(R.string.toast_invalid_lat_lon), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Same limits as confirmLatLon. The comparisons are strict, so exactly 85.0511 or 180
        // still passes.
        if (Math.abs(location.getLatitude()) > 85.0511)
        {
            Toast.makeText(SelectPlaceActivity.this, getString(R.string.toast_invalid_lat), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (Math.abs(location.getLongitude()) > 180)
        {
            Toast.makeText(SelectPlaceActivity.this, getString(R.string.toast_invalid_lon), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Opens on the installed map with that id (else the active one stays),
     * at the caller's view of a picture map when the intent carries guiCenterX/guiCenterY/guiScale.
     */
    protected void openOnMap(String mapId, Intent intent) {
        MapInfo map = MapRepository.INSTANCE.getMyMaps().findById(mapId);
        if (map != null) {
            selectedPlace = map;
        }
        // Only picture maps take the caller's view. The extras are checked only by the presence of
        // guiScale, so a missing guiCenterX or guiCenterY keeps the current value as its default.
        if (selectedPlace != OnlineMapSource.INSTANCE && intent.hasExtra("guiScale")) {
            selectedPlace.scaleX = intent.getFloatExtra("guiCenterX", selectedPlace.scaleX);
            selectedPlace.scaleY = intent.getFloatExtra("guiCenterY", selectedPlace.scaleY);
            selectedPlace.scale = intent.getFloatExtra("guiScale", selectedPlace.scale);
        }
    }

    /**
     * A null map is ignored and the previous selection kept. When the display changes, auto zoom
     * is turned off on the old view and on for the new one, so only the active view has it. The
     * map is set again on every call, including the one from onResume.
     */
    protected void setSelectedPlace(MapInfo mi)
    {
        if (mi == null)
            return;

        selectedPlace = mi;
        MapView display = this.chooseDisplay(mi);
        if (display != this.activeDisplay)
        {
            this.activeDisplay.setAutoZoom(false);
            this.activeDisplay = display;
            this.activeDisplay.setAutoZoom(true);
        }
        if (this.activeDisplay == this.pictureView)
        {
            // Picture maps get 50 percent margins. The online source shown in the picture view (no
            // Google view, or a non-Google type) gets none.
            this.pictureView.setMarginsPercent(mi != OnlineMapSource.INSTANCE ? 50 : 0);
        }
        this.activeDisplay.setMap(selectedPlace);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7 is the map picker started from the options menu.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null)
        {
            String id = data.getStringExtra("id");
            // The picker's "-1" is replaced by the online source's own id before the lookup.
            if ("-1".equals(id))
                id = OnlineMapSource.INSTANCE.getMapId();
            if (id != null)
            {
                setSelectedPlace(MapRepository.INSTANCE.getMyMaps().findById(id));
                if (selectedPlace != null)
                    Toast.makeText(this, getString(R.string.toast_meeting_place_selected, selectedPlace.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        SylatraLog.logScreenCreate("SelectPlaceActivity");

        super.onCreate(savedInstanceState);

        SharedPreferences prefs = AppContext.instance.getPrefs();
        // The stored map type is applied first so that chooseDisplay, run from onResume, reads the
        // saved type.
        OnlineMapSource.INSTANCE.setMapType(prefs.getInt("online_map_type", OnlineMapSource.getDefaultMapId()));

        String mapId = MapRepository.INSTANCE.getActiveMap();
        selectedPlace = MapRepository.INSTANCE.getMyMaps().findById(mapId);
        if (selectedPlace == null)
            selectedPlace = OnlineMapSource.INSTANCE;
        // Points are loaded up front. On ServerException the activity falls back to the online
        // source and shows the server message in a long toast.
        if (selectedPlace != OnlineMapSource.INSTANCE)
        {
            try
            {
                selectedPlace.ensurePoints();
            }
            catch (ServerException ex)
            {
                selectedPlace = OnlineMapSource.INSTANCE;

                Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }
        View v = getLayoutInflater().inflate(R.layout.select_place, null);

        ((Button)v.findViewById(R.id.cancel)).setOnClickListener(v1 -> onCancelClicked(v1));
        ((Button)v.findViewById(R.id.select)).setOnClickListener(v12 -> onSelectClicked(v12));

        MapViewActivity.allowAutoSelect = false;

        emptyView = v.findViewById(R.id.emptyview);
        // emptyView starts as the active view so that the first setSelectedPlace in onResume has a
        // non-null display to turn auto zoom off on.
        this.activeDisplay = emptyView;

        // Without Play services the Google view is never built, and chooseDisplay falls back to
        // the picture view.
        if (AppContext.instance.checkPlayServices())
        {
            v3.e_2.b(this, v3.e_2.a_2.LEGACY, renderer -> logRendererVersion(renderer));
            googleMapDisplay = new ActivityMapView(this, new GoogleMapOptions())
            {
                @Override
                public void setUpMap(v3.GoogleMapHandle map)
                {
                    super.setUpMap(map);
                    int padding = DisplayUtil.dpToPx(getContext(), 48);
                    map.y(padding, 0, padding, 0);
                }
            };

            googleMapDisplay.container = v.findViewById(R.id.googleview2);
            googleMapDisplay.container.addView(googleMapDisplay);
            googleMapDisplay.b(savedInstanceState);
            googleMapDisplay.initMap();
            googleMapDisplay.setAutoZoom(false);
        }
        pictureView = (MapPictureView)v.findViewById(R.id.pictureview);
        pictureView.container = (ViewGroup)v.findViewById(R.id.pictureviewholder);
        pictureView.setMarginsPercent(50);
        pictureView.setAutoZoom(false);
        // Auto zoom is on only for emptyView, the view active at this point, which matches the
        // rule setSelectedPlace keeps when switching.
        emptyView.setAutoZoom(true);

        ((ImageButton)v.findViewById(R.id.location)).setOnClickListener(v13 -> onLocationClicked(v13));

        setContentView(v);
        ActivityUtils.ignoreActivity(this);

        // Calls the base listener, then redraws whichever display is active at the time of each
        // fix.
        locationListener = new EmptyLocationListener()
        {
            public void onLocationChanged(Location location)
            {
                super.onLocationChanged(location);
                activeDisplay.invalidate();
            }
        };
        locationTracker = new LocationTracker(this);
        // Seeds AppState with the last known fix, so checkLocationAvailable can find a location
        // before any update arrives.
        AppState.INSTANCE.updateCurLocation(locationTracker.getLastLocation());
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.place_location_menu, menu);
        return true;
    }

    public void onDestroy()
    {
        super.onDestroy();
        if (googleMapDisplay != null)
            googleMapDisplay.c();
    }

    public void onLowMemory()
    {
        super.onLowMemory();
        if (googleMapDisplay != null)
            googleMapDisplay.d();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.maps:
                Intent intent1 = new Intent(getApplicationContext(), MyMapsActivity.class);
                intent1.setAction(Intent.ACTION_PICK);
                // The request code 7 must match the check in onActivityResult.
                startActivityForResult(intent1, 7);
                break;

            case R.id.location:
                View v = getLayoutInflater().inflate(R.layout.lat_lon_dialog, null);
                EditText latText = (EditText)v.findViewById(R.id.lat);
                EditText lonText = (EditText)v.findViewById(R.id.lon);

                // Fields are prefilled with the current centre when there is one; otherwise they
                // keep the layout's contents.
                Location center = activeDisplay.getCenter();
                if (center != null)
                {
                    latText.setText(CoordinateFormat.formatCoordinate(center.getLatitude()));
                    lonText.setText(CoordinateFormat.formatCoordinate(center.getLongitude()));
                }
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
                builder.setView(v);
                builder.setCancelable(true);
                // Placeholder listener; attachLatLonValidator replaces it once the dialog is
                // shown.
                builder.setPositiveButton(R.string.btn_ok, (d, which) -> onPositiveClicked(d, which));
                builder.setNegativeButton(R.string.btn_cancel, (d, which) -> onNegativeClicked(d, which));

                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(d -> attachLatLonValidator(dialog, latText, lonText, d));
                dialog.setTitle(getString(R.string.menu_place_location));
                dialog.show();


                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    public void onPause()
    {
        pictureView.onPause();
        if (googleMapDisplay != null)
        {
            googleMapDisplay.e();
        }
        // Pairs with the registration in onResume, so no updates are delivered while paused.
        locationTracker.removeLocationUpdates(locationListener);

        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();

        locationTracker.requestBestLocationUpdates(0, 0, locationListener);

        pictureView.onResume();
        if (googleMapDisplay != null)
        {
            googleMapDisplay.f();
        }
        // Re-applies the current selection on each resume. On the first resume this switches away
        // from emptyView.
        setSelectedPlace(selectedPlace);
        final Location location = getIntent().getParcelableExtra("location");
        // A location at exactly latitude 0 and longitude 0 is treated as absent and ignored.
        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0))
        {
            // Posted to the view's message queue, so it runs after the current resume work instead
            // of inside it.
            activeDisplay.getView().post(() -> moveToLocation(location));
        }
    }

    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (googleMapDisplay != null)
            googleMapDisplay.g(state);
    }

    public void onStart()
    {
        super.onStart();
        if (googleMapDisplay != null)
            googleMapDisplay.h();
    }

    public void onStop()
    {
        super.onStop();
        if (googleMapDisplay != null)
            googleMapDisplay.i();
    }
}
