// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.CapabilityInfo as the
// listener service receives it (the clients' spelling is e4.c_2).
package com.google.android.gms.wearable;

public class CapabilityInfo {
    private final String name;

    public CapabilityInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
