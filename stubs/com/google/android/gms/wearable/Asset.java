// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.Asset, a blob attached to a
// data item; J0 = createFromBytes.
package com.google.android.gms.wearable;

public final class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset J0(byte[] data) {
        return new Asset(data.clone());
    }

    public byte[] getData() {
        return data.clone();
    }
}
