package com.sylatra;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the details of the places shown in a list, one at a time on a worker thread, and tells
 * the listener on the main thread. The row is identified by its tag, the place id: a row that was
 * reused for another place before its turn is skipped.
 */
public class PlaceImageLoader {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface PlaceLoadListener {
		void onPlaceLoaded(Place place, View convertView);
	}

	public PlaceImageLoader() {
	}

	/**
	 * Requests that come after stop are dropped.
	 */
	public void load(Place place, View convertView, PlaceLoadListener listener) {
		if (executor.isShutdown()) return;
		executor.execute(() -> loadDetails(place, convertView, listener));
	}

	private void loadDetails(Place place, View convertView, PlaceLoadListener listener) {
		// A place already loaded by an earlier request for it is not fetched again.
		if (place.detailsLoaded || !place.id.equals(convertView.getTag())) {
			return;
		}
		try {
			place.fetchDetails();
		} catch (ServerException e) {
			SylatraLog.logWarningWithThrowable("PlaceImageLoader", "failed to load place details", e);
			return;
		}
		mainHandler.post(() -> notifyLoaded(place, convertView, listener));
	}

	private void notifyLoaded(Place place, View convertView, PlaceLoadListener listener) {
		if (!executor.isShutdown() && place.id.equals(convertView.getTag())) {
			listener.onPlaceLoaded(place, convertView);
		}
	}

	/**
	 * Drops the waiting requests; one being fetched finishes but is not reported.
	 */
	public void stop() {
		executor.shutdownNow();
	}
}
