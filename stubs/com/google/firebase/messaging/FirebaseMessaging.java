// Stand-in for Firebase Cloud Messaging: com.google.firebase.messaging.FirebaseMessaging;
// l = getInstance, o = getToken. The token is made once per process (a random id). There is no
// messaging server: deliver(...) is how a test or the start hands the app a message; it goes,
// as with the real service, in a MESSAGING_EVENT intent to the app's service that declares that
// action in the manifest.
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging l() {
        return INSTANCE;
    }

    public Task<String> o() {
        return Task.forResult(token);
    }

    /** Sends a data message from the given sender to the app's messaging service. */
    public ComponentName deliver(Context context, String from, Map<String, String> data) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        extras.putString("from", from);
        extras.putString("google.priority", "high");
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return null;
        }
        intent.setClassName(context, services.get(0).serviceInfo.name).putExtras(extras);
        return context.startService(intent);
    }
}
