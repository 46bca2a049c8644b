// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.WearableListenerService,
// the service the data layer calls with data changes, capability changes and messages from
// nodes. No node talks to it here; a test calls these methods on the created service.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
