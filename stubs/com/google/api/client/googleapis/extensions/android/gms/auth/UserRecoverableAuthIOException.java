// Stand-in for google-api-client-android: com.google.api.client.googleapis.extensions.android.gms
// .auth.UserRecoverableAuthIOException, an IOException wrapping a token failure the user can fix
// in the activity of getIntent().
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
    public UserRecoverableAuthIOException(UserRecoverableAuthException cause) {
        super(cause);
    }

    public Intent getIntent() {
        return ((UserRecoverableAuthException) getCause()).getIntent();
    }
}
