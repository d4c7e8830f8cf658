/*
 * Stand-in for the Dropbox Java SDK (v2) client, which can only talk to Dropbox's servers. Every
 * request is served from the folder that stands for the account (standin.LocalCloud): listing,
 * name search, metadata, revisions (the file's current state), changes since a cursor and download.
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;

public class DbxClientV2 {
    private final String accessToken;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        this.accessToken = accessToken;
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests();
    }

    public Auth auth() {
        return new Auth();
    }

    public Users users() {
        return new Users();
    }

    public class Auth {
        public void tokenRevoke() throws DbxException {
            if (accessToken == null)
                throw new DbxException("No token to revoke");
        }
    }

    public class Users {
        public Account getCurrentAccount() throws DbxException {
            return new Account();
        }
    }

    public static class Account {
        public Name getName() {
            return new Name();
        }
    }

    public static class Name {
        public String getDisplayName() {
            return System.getProperty("user.name");
        }
    }
}
