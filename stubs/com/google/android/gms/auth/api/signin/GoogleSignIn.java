// Stand-in for Google sign-in: com.google.android.gms.auth.api.signin.GoogleSignIn. Sign-in cannot
// run here, so nobody is signed in until a test calls setSignedInAccount; the sign-in result then
// carries that account, and without one it fails as a cancelled sign-in does.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static synchronized void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = getLastSignedInAccount(null);
        if (account == null) {
            return Task.forException(new Exception("12501: sign-in cancelled"));
        }
        return Task.forResult(account);
    }
}
