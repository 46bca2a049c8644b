// Stand-in for google-api-client-android: k5.a_2 is the minified spelling of
// GoogleAccountCredential (see the readable stand-in it extends); d = usingOAuth2,
// c = setSelectedAccount.
package k5;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collection;

public final class a_2 extends GoogleAccountCredential {
    private a_2(Context context, String scope) {
        super(context, scope);
    }

    public static a_2 d(Context context, Collection<String> scopes) {
        return new a_2(context, "oauth2:" + String.join(" ", scopes));
    }

    public a_2 c(Account account) {
        setSelectedAccount(account);
        return this;
    }
}
