// Stand-in for google-api-client-android: com.google.api.client.googleapis.extensions.android.gms
// .auth.GoogleAccountCredential, the HttpRequestInitializer that puts an OAuth 2.0 bearer token
// for the selected account on each request. The token comes from the GoogleAuthUtil stand-in
// (p2.a_2), so it is had only for an account a test has put on the device.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private final Context context;
    private final String scope;
    private Account selectedAccount;

    protected GoogleAccountCredential(Context context, String scope) {
        this.context = context;
        this.scope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential(context, "oauth2:" + String.join(" ", scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) throws IOException {
        try {
            String token = p2.a_2.c(context, selectedAccount == null ? null : selectedAccount.name, scope);
            request.getHeaders().setAuthorization("Bearer " + token);
        } catch (UserRecoverableAuthException e) {
            throw new UserRecoverableAuthIOException(e);
        } catch (GoogleAuthException e) {
            throw new IOException(e);
        }
    }
}
