// Stand-in for Google Play services auth: com.google.android.gms.auth.GoogleAuthException, a
// failed token request (thrown by the GoogleAuthUtil stand-in, p2.a_2).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
