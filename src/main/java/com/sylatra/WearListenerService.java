/*
 * Receives data items and messages sent from a paired wearable and routes them into the app.
 * Changed data items under the track path are imported as tracks and then deleted from the data
 * layer. Messages carry a heart rate reading, a permission flag that is posted to a WearManager
 * live value, or a request that opens the registration prompt. Other events are only logged.
 */
package com.sylatra;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressLint("VisibleForTests")
public class WearListenerService extends WearableListenerService {
    @Override
    public void onCreate() {
        super.onCreate();
        SylatraLog.logInfo("WearListenerService", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SylatraLog.logInfo("WearListenerService", "onDestroy");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);
        SylatraLog.logInfo("WearListenerService", "onDataChanged: " + dataEventBuffer.getCount() + " events; status=" + dataEventBuffer.getStatus());
        // Fetched once per batch and used to delete each track item after it has been imported.
        DataClient dataClient = Wearable.getDataClient(AppContext.instance.context);
        for (DataEvent event : dataEventBuffer) {
            String path = event.getDataItem().getUri().getPath();
            SylatraLog.logInfo("WearListenerService", "onDataChanged: path=" + path);
            // Deleted items and items without a path are skipped.
            if (event.getType() == DataEvent.TYPE_CHANGED && path != null) {
                if (path.startsWith("/sylatra/track")) {
                    WearManager.INSTANCE.importTrack(event.getDataItem());
                    // Removes the item from the data layer only after it has been handed to
                    // importTrack.
                    dataClient.deleteDataItems(event.getDataItem().getUri());
                }
            }
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);
        SylatraLog.logInfo("WearListenerService", "onCapabilityChanged " + capabilityInfo.getName());
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        if ("/sylatra/heartrate".equals(messageEvent.getPath())) {
            // The payload is read as a 4-byte little-endian int; for example, bytes 48 00 00 00
            // give 72. A payload shorter than four bytes makes getInt throw.
            int heartRate = ByteBuffer.wrap(messageEvent.getData()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            SylatraLog.logDebug("WearListenerService", "heartRate:" + heartRate);
            // Zero is accepted, as is any value from 11 to 399, because && binds tighter than ||.
            // For example, 5 and 400 are rejected and only logged.
            if (heartRate == 0 || heartRate > 10 && heartRate < 400) {
                ValueHolder.DEFAULT.setCountAndTimestamp(heartRate, System.currentTimeMillis());
            } else {
                SylatraLog.logWarning("WearListenerService", "bad heartRate");
            }
        } else if ("/sylatra/report_heart_rate_permission".equals(messageEvent.getPath())) {
            SylatraLog.logInfo("WearListenerService", "heart rate permission received:" + messageEvent.getData()[0]);
            // A first payload byte equal to 1 posts true, and any other byte posts false; an empty
            // payload throws.
            WearManager.INSTANCE.nodeList.postValue(messageEvent.getData()[0] == 1);
        } else if ("/sylatra/register".equals(messageEvent.getPath())) {
            SylatraLog.logInfo("WearListenerService", "register");
            Intent openIntent = new Intent(this, RegistrationPromptActivity.class);
            // Needed because the activity is started from a service context, which has no task of
            // its own.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openIntent.putExtra("prompt_text_id", R.string.lbl_registration_prompt_friends);
            startActivity(openIntent);
        }
    }
}
