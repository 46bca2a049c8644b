// Stand-in for Google Play services auth: p2.a_2 is the minified spelling of GoogleAuthUtil;
// c = getToken, d = invalidateToken. A token is handed out only for a Google account on the device
// (AccountManager, type "com.google"), so nobody gets one unless a test adds the account; the
// token is the one the account manager holds for the account and scope, else a fresh random string
// kept there, valid until invalidated.
package p2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class a_2 {
    /** Tokens handed out and not yet invalidated. */
    public static final Set<String> tokens = new HashSet<>();

    private a_2() {
    }

    public static String c(Context context, String accountName, String scope) throws GoogleAuthException, IOException {
        int status = x2.k_2.m().g(context);
        if (status != 0) {
            throw new GooglePlayServicesAvailabilityException(status, "GooglePlayServicesNotAvailable", null);
        }
        AccountManager accounts = AccountManager.get(context);
        for (Account account : accounts.getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                // As the real one, a token the account manager holds for the account and scope is
                // handed out again; otherwise a new one is made and kept there.
                String token = accounts.peekAuthToken(account, scope);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    accounts.setAuthToken(account, scope, token);
                }
                synchronized (tokens) {
                    tokens.add(token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void d(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.google", token);
        synchronized (tokens) {
            tokens.remove(token);
        }
    }
}
