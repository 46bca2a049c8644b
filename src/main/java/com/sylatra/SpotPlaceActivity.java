package com.sylatra;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Adds or edits a spot: the map opens on the spot's map and position, Select takes the map centre
 * as the spot's position and asks for its name and description. The spot is saved into the places
 * database here, because no caller reads a result, and the MapListHolder listeners are told.
 */
public class SpotPlaceActivity extends SelectPlaceActivity {
    private MapMarker spot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        spot = intent.getParcelableExtra("spot");
        // Without an incoming spot a new one is added.
        if (spot == null) {
            spot = new MapMarker();
            spot.name = "";
            spot.description = "";
            spot.category = "";
        }
        // SelectPlaceActivity moves the map to the "location" extra once it is resumed.
        intent.putExtra("location", spot.getLocation());

        super.onCreate(savedInstanceState);
        ActivityUtils.setTitleResource(this, spot.id == -1 ? R.string.select_add_spot : R.string.select_edit_spot);

        // The spot's map (its id is kept in note) replaces the active one when it is installed.
        openOnMap(spot.note, intent);
    }

    /**
     * Instead of returning the location, stores it in the spot with the map id and map x/y (kept
     * in scale and rotation), then asks for the texts.
     */
    @Override
    protected void returnSelectedLocation() {
        Location location;
        MapInfo.MapPoint mapPoint = new MapInfo.MapPoint(0, 0);
        if (selectedPlace != OnlineMapSource.INSTANCE) {
            // Center coordinates are cut down to whole pixels before conversion, as in
            // SelectPlaceActivity.
            int x = (int) pictureView.getCenterX();
            int y = (int) pictureView.getCenterY();
            mapPoint.x = x;
            mapPoint.y = y;

            location = new Location("");
            selectedPlace.isInside(x, y, location);
        } else {
            location = activeDisplay.getCenter();
            if (location != null) {
                selectedPlace.findNearest(location.getLatitude(), location.getLongitude(), mapPoint);
            }
        }
        if (!isValidSelection(location)) {
            return;
        }

        spot.note = selectedPlace.getMapId();
        spot.scale = mapPoint.x;
        spot.rotation = mapPoint.y;
        spot.latitude = location.getLatitude();
        spot.longitude = location.getLongitude();
        spot.clearLocation();

        showTextDialog();
    }

    private void showTextDialog() {
        View v = getLayoutInflater().inflate(R.layout.spot_dialog, null);
        EditText nameText = (EditText) v.findViewById(R.id.name);
        EditText descriptionText = (EditText) v.findViewById(R.id.description);
        nameText.setText(spot.description);
        descriptionText.setText(spot.category);

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this);
        builder.setView(v);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.btn_save, (d, which) -> onSaveClicked(nameText, descriptionText, d));
        builder.setNegativeButton(R.string.btn_cancel, (d, which) -> d.cancel());
        AlertDialog dialog = builder.create();
        dialog.setTitle(getString(spot.id == -1 ? R.string.select_add_spot : R.string.select_edit_spot));
        dialog.show();
    }

    /**
     * The spot's name shows in its balloon and list row, its description under it. A new spot
     * (id -1) is inserted, an existing one updated.
     */
    private void onSaveClicked(EditText nameText, EditText descriptionText, DialogInterface d) {
        spot.description = nameText.getText().toString().trim();
        spot.category = descriptionText.getText().toString().trim();

        MapListHolder holder = MapListHolder.INSTANCE;
        if (spot.id == -1) {
            holder.getSpots().insert(spot);
        } else {
            holder.getSpots().update(spot);
        }
        holder.observers.dispatchChanged();

        d.dismiss();
        setResult(RESULT_OK);
        finish();
    }
}
