/*
 * Holds an integer id together with an Android Notification in two public final fields.
 */
package com.sylatra;

import android.app.Notification;

public class IdNotification {

    public final int id;
    public final Notification notification;

    public IdNotification(int id, Notification notification) {
        this.id = id;
        this.notification = notification;
    }

}
