package com.sylatra;

import android.content.Context;
import android.location.Location;

public class TrackEvent extends TrackPoint {
	public double maxSpeed;
	public long movingTime;
	public long elapsedTime;
	public final int type;
	public final String title;

	public TrackEvent(TrackPoint p, int type, String title) {
		super(p);
		this.type = type;
		this.title = title;
	}

	/**
	 * Each line is added only when its value is set. The elapsed time follows the distance on the
	 * same line and appears only with it.
	 */
	public String describe(Context context, CoordinateFormat.ExportOptions settings, TimeZoneInfo displayTimeZone) {
		StringBuilder caption = new StringBuilder();
		if (getTime() != 0) {
			HtmlUtils.appendNewline(caption);
			caption.append(CoordinateFormat.formatTime(getTime(), displayTimeZone));
		}
		if (distance > 0.0) {
			HtmlUtils.appendNewline(caption);
			caption.append(CoordinateFormat.formatDistance(distance, settings));
			if (elapsedTime != 0) {
				caption.append(' ');
				caption.append(context.getString(R.string.track_event_wait_time, CoordinateFormat.formatDuration(context, elapsedTime, true)));
			}
		}
		if (maxSpeed > 0.0 && movingTime > 0L) {
			HtmlUtils.appendNewline(caption);
			// distance is the value formatted above. The movingTime check rules out
			// division by zero, and min keeps the shown average from exceeding maxSpeed.
			double rawSpeedKmh1000 = (1000.0 * distance) / movingTime;
			caption.append(context.getString(R.string.track_event_speed, CoordinateFormat.formatSpeed(Math.min(maxSpeed, rawSpeedKmh1000), settings), CoordinateFormat.formatSpeed(maxSpeed, settings)));
		}
		return caption.toString();
	}

	/**
	 * Type 1 uses the stored title, and 0 and 2 use fixed strings. Any other type returns null.
	 */
	public String getTitle(Context context) {
		switch (type) {
			case 1:
				return title;
			case 0:
				return context.getString(R.string.track_event_start);
			case 2:
				return context.getString(R.string.track_event_stop);
		}
		return null;
	}

	public TrackEvent(Location location, int type, String title) {
		super(location);
		this.type = type;
		this.title = title;
	}
}
