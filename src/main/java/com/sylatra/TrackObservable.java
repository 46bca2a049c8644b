/*
 * Broadcasts track events to registered TrackObserver instances, using android.database.Observable
 * for the observer list and for registerObserver/unregisterObserver. Each notify method locks the
 * inherited mObservers list and calls one callback on every observer in registration order, on the
 * caller's thread. Holding the lock keeps registration changes out while an event is being
 * delivered. There are five events: update, location fix, selection, flag change and data change
 * on a point.
 */
package com.sylatra;

import android.database.Observable;
import android.location.Location;

public class TrackObservable extends Observable<TrackObservable.TrackObserver> {
    public void notifyUpdated(Track track) {
        synchronized (mObservers) {
            for (TrackObserver observer : mObservers) {
                observer.onTrackUpdated(track);
            }
        }
    }

    public void notifyLocated(Track track, Location location) {
        synchronized (mObservers) {
            for (TrackObserver observer : mObservers) {
                observer.onTrackLocated(track, location);
            }
        }
    }

    public void notifySelected(Track track) {
        synchronized (mObservers) {
            for (TrackObserver observer : mObservers) {
                observer.onTrackSelected(track);
            }
        }
    }

    public void notifyFlagged(Track track, boolean flagState) {
        synchronized (mObservers) {
            for (TrackObserver observer : mObservers) {
                observer.onTrackFlagged(track, flagState);
            }
        }
    }

    public void notifyDataChanged(Track track, TrackPoint point) {
        synchronized (mObservers) {
            for (TrackObserver observer : mObservers) {
                observer.onDataChanged(track, point);
            }
        }
    }

    /**
     * Implementations have to handle all five callbacks. Each callback runs while the observer
     * list is locked, so it should not block for long.
     */
    public interface TrackObserver {
        void onTrackUpdated(Track track);

        void onTrackFlagged(Track track, boolean flagState);

        void onTrackLocated(Track track, Location location);

        void onTrackSelected(Track track);

        void onDataChanged(Track track, TrackPoint trackPoint);
    }
}
