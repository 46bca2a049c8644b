// Stand-in for Google Play services auth: p2.a_2 is the minified spelling of GoogleAuthUtil;
// c = getToken, d = invalidateToken. A token is handed out only for a Google account on the device
// (AccountManager, type "com.google"), so nobody gets one unless a test adds the account; the
// token is a fresh random string, valid until invalidated.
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
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String token = UUID.randomUUID().toString();
                synchronized (tokens) {
                    tokens.add(token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void d(Context context, String token) {
        synchronized (tokens) {
            tokens.remove(token);
        }
    }
}
