/*
 * Stand-in for the Google API client's account credential. Sign-in needs no server: the account
 * picker is Android's own (AccountManager), and a picked account can use the folder that stands for
 * the storage (standin.LocalCloud) at once.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class GoogleAccountCredential {
    private String accountName;

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getSelectedAccountName() {
        return accountName;
    }

    public Intent newChooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    public GoogleAccountManager getGoogleAccountManager() {
        return new GoogleAccountManager();
    }

    public static class GoogleAccountManager {
        public void invalidateAuthToken(String authToken) {
            // no token is cached here
        }
    }
}
