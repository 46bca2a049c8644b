// Stand-in for Google sign-in: com.google.android.gms.auth.api.signin.GoogleSignInAccount, a
// signed-in Google account; J0 = getAccount, K0 = getEmail, N0 = getGrantedScopes.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    /**
     * The real class has no public constructor; here tests build an account directly from an email
     * and a scope set.
     */
    public GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new HashSet<>(grantedScopes));
    }

    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }

    public Account J0() {
        return getAccount();
    }

    public String K0() {
        return email;
    }

    public Set<Scope> N0() {
        return grantedScopes;
    }
}
