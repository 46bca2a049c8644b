package com.sylatra;

/**
 * Holds the user's spots, loaded from the places database on first use, and the listeners told
 * when they change.
 */
public class MapListHolder {

    public static final MapListHolder INSTANCE = new MapListHolder();

    /**
     * Whoever changes the spots calls dispatchChanged on it, which reaches every listener.
     */
    public final SpotList.SpotObservable observers = new SpotList.SpotObservable();

    private SpotList spots;

    private MapListHolder() {
    }

    /**
     * Loads the spots on the first call after start or invalidate. This reads the database on the
     * calling thread.
     */
    public synchronized SpotList getSpots() {
        if (spots == null) {
            SpotList list = new SpotList();
            list.load();
            spots = list;
        }
        return spots;
    }

    /**
     * Drops the loaded spots after the places database was replaced, e.g. by a restore, so the
     * next getSpots reads it again, and tells the listeners.
     */
    public void invalidate() {
        synchronized (this) {
            spots = null;
        }
        observers.dispatchChanged();
    }

    public void addListener(SpotList.ChangeListener listener) {
        observers.addObserver(listener);
    }

    public void removeListener(SpotList.ChangeListener listener) {
        observers.unregisterObserver(listener);
    }
}
