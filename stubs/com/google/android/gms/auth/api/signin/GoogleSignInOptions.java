// Stand-in for Google sign-in: com.google.android.gms.auth.api.signin.GoogleSignInOptions; the
// field y = DEFAULT_SIGN_IN. Builder: b = requestEmail, e = requestScopes, a = build.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInOptions {
    /**
     * Unlike Play services, whose DEFAULT_SIGN_IN also requests the user ID and basic profile,
     * this default has no scopes and no email.
     */
    public static final GoogleSignInOptions y = new GoogleSignInOptions(Collections.emptySet(), false);

    public final Set<Scope> scopes;
    public final boolean requestEmail;

    private GoogleSignInOptions(Set<Scope> scopes, boolean requestEmail) {
        this.scopes = Collections.unmodifiableSet(scopes);
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            scopes = new HashSet<>(options.scopes);
            requestEmail = options.requestEmail;
        }

        public Builder b() {
            requestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder e(Scope scope, Scope... more) {
            return requestScopes(scope, more);
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(scopes), requestEmail);
        }

        public GoogleSignInOptions a() {
            return build();
        }
    }
}
