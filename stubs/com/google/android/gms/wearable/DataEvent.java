// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.DataEvent, a change of one
// data item (e4.k_2).
package com.google.android.gms.wearable;

public final class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int type;
    private final e4.k_2 dataItem;

    public DataEvent(int type, e4.k_2 dataItem) {
        this.type = type;
        this.dataItem = dataItem;
    }

    public int getType() {
        return type;
    }

    public e4.k_2 getDataItem() {
        return dataItem;
    }
}
