package com.sylatra;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

/**
 * Step 1 of 4 in meeting creation process: the place. The map opens on the meeting's map and
 * location when the meeting has them; Select takes the map centre as the meeting place and goes
 * on to the participants. The whole flow ends here when a later step finishes with RESULT_OK or
 * cancels with result 8.
 */
public class MeetingPlaceActivity extends SelectPlaceActivity {
    private MeetingInfo meeting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        meeting = intent.getParcelableExtra("meeting");
        // Without an incoming meeting the flow starts from a new empty one.
        if (meeting == null) {
            meeting = new MeetingInfo();
        }
        // SelectPlaceActivity moves the map to the "location" extra once it is resumed.
        Location location = meeting.getLocation();
        if (location != null) {
            intent.putExtra("location", location);
        }

        super.onCreate(savedInstanceState);
        ActivityUtils.setTitleResource(this, R.string.title_step_1_of_4);

        // The meeting's own map replaces the active one when it is installed; "-1" stands for the
        // online map.
        String mapId = meeting.mapId;
        if ("-1".equals(mapId)) {
            mapId = OnlineMapSource.INSTANCE.getMapId();
        }
        openOnMap(mapId, intent);
    }

    /**
     * Instead of returning the location, stores the place in the meeting and opens step 2. On a
     * picture map the centre pixel is kept as well, as MapPictureView.locateMeeting reads it.
     */
    @Override
    protected void returnSelectedLocation() {
        Location location;
        double mapX = 0;
        double mapY = 0;
        if (selectedPlace != OnlineMapSource.INSTANCE) {
            // Center coordinates are cut down to whole pixels before conversion, as in
            // SelectPlaceActivity.
            int x = (int) pictureView.getCenterX();
            int y = (int) pictureView.getCenterY();
            mapX = x;
            mapY = y;

            location = new Location("");
            selectedPlace.isInside(x, y, location);
        } else {
            location = activeDisplay.getCenter();
        }
        if (!isValidSelection(location)) {
            return;
        }

        meeting.mapId = selectedPlace.getMapId();
        meeting.mapX = mapX;
        meeting.mapY = mapY;
        meeting.setLocation(location);

        Intent intent = new Intent(getApplicationContext(), MeetingParticipantsActivity.class);
        intent.putExtra("meeting", meeting);
        startActivityForResult(intent, 27);
    }

    /**
     * From the participants step, OK forwards its data and closes, and 8 propagates the cancel.
     * Any other code, e.g. Back, returns to the map to pick the place again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 27) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            } else if (resultCode == 8) {
                setResult(8);
                finish();
            }
        }
    }
}
