// Stand-in for the Wear OS data layer: com.google.android.gms.wearable.DataClient by its real name;
// the one instance is the minified-spelled e4.h_2, which holds the data items.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public abstract class DataClient {
    public abstract Task<Integer> deleteDataItems(Uri uri);
}
