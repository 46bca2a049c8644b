// Stand-in for Google Play services: x2.a_2 is the minified spelling of AccountPicker;
// a = newChooseAccountIntent, handed to the platform's account chooser, which answers with
// AccountManager.KEY_ACCOUNT_NAME as the real picker does.
package x2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class a_2 {
    private a_2() {
    }

    public static Intent a(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
                alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType,
                addAccountRequiredFeatures, addAccountOptions);
    }
}
