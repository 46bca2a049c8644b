/*
 * Walks every device contact and queries that contact's e-mail rows by contact id. It joins the
 * trimmed, non-empty addresses into one space-separated string. Both the outer and the nested
 * cursor are closed in finally blocks, even if reading throws.
 */
package com.sylatra;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Collects e-mail addresses of the device contacts.
 */
public abstract class ContactEmailCollector {

    public static String collectEmailAddresses(ContentResolver contentResolver) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        // A null cursor yields the empty string.
        Cursor cursor = contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null);
        if (cursor != null) {
            try {
                // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop
                // body never runs.
                cursor.moveToFirst();
                // No new contact is started once more than 200 addresses are collected. All
                // addresses of the contact being read are still kept, so the total can pass 201.
                while (!cursor.isAfterLast() && (count <= 200)) {
                    long contactId = cursor.getLong(0);
                    Cursor emailCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Email.DATA},
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId,
                            null, null);
                    if (emailCursor != null) {
                        try {
                            emailCursor.moveToFirst();
                            while (!emailCursor.isAfterLast()) {
                                String emailAddress = emailCursor.getString(0);
                                if (emailAddress != null) {
                                    emailAddress = emailAddress.trim();
                                    if (emailAddress.length() != 0) {
                                        // Each address is followed by a space, so a non-empty
                                        // result ends with one: two addresses give "first second
                                        // ".
                                        builder.append(emailAddress);
                                        builder.append(" ");
                                        count++;
                                    }
                                }
                                emailCursor.moveToNext();
                            }
                        } finally {
                            emailCursor.close();
                        }
                    }
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return builder.toString();
    }
}
