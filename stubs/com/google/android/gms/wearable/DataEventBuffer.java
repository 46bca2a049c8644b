// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.DataEventBuffer, the data
// events of one delivery; getStatus gives the status code (0, SUCCESS).
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    public DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public int getCount() {
        return events.size();
    }

    public int getStatus() {
        return 0;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
