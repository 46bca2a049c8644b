// Stand-in for Google sign-in: com.google.android.gms.auth.api.signin.a_2 is a minified spelling
// of GoogleSignIn; c = getLastSignedInAccount (null until a test signs someone in).
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    public static GoogleSignInAccount c(Context context) {
        return GoogleSignIn.getLastSignedInAccount();
    }
}
