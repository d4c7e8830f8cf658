/*
 * Stand-in for the OneDrive SDK for Android (not served by any registry). The login succeeds for a
 * local account, and every request is served from the folder that stands for the account
 * (standin.LocalCloud): an item's id is its account path, encoded ("root" for the folder itself);
 * parentReference.path reads "/drive/root:/a/b"; search matches names in the item and below it; a
 * delta token holds the time of the listing that made it; a file's download address is
 * DOWNLOAD_HOST + its account path.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.LocalCloud;

public class OneDriveClient implements IOneDriveClient {
    /** A file's download address: this host, then its account path. */
    public static final String DOWNLOAD_HOST = "https://content.onedrive.stand-in";
    private final IClientConfig config;

    private OneDriveClient(IClientConfig config) {
        this.config = config;
    }

    @Override
    public Drive getDrive() {
        return new Drive();
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return config.getAuthenticator();
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Here the login and the callback both run at once on the calling thread, with no sign-in
         * screen as the SDK shows.
         */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            config.getAuthenticator().login();
            if (config.getAuthenticator().isLoggedIn())
                callback.success(new OneDriveClient(config));
            else
                callback.failure(new ClientException("Login failed", null));
        }
    }

    static String id(File f) throws IOException {
        return LocalCloud.id(f);
    }

    static File byId(String id) {
        try {
            return LocalCloud.byId(id);
        } catch (IOException e) {
            throw new ClientException("Item not found: " + id, e);
        }
    }

    static File existing(File f) {
        if (!f.exists())
            throw new ClientException("Item not found: " + f.getName(), null);
        return f;
    }

    static Item item(File f, boolean withChildren) {
        try {
            Item item = new Item();
            item.id = id(f);
            item.name = item.id.equals("root") ? "root" : f.getName();
            // Both tags here follow any change of modification time; in OneDrive the cTag changes
            // only with content.
            item.cTag = item.eTag = item.id + "." + f.lastModified();
            // A local file: URI in this stub, not a page on the service.
            item.webUrl = f.toURI().toString();
            item.lastModifiedDateTime = Calendar.getInstance();
            item.lastModifiedDateTime.setTimeInMillis(f.lastModified());
            if (!item.id.equals("root")) {
                item.parentReference = new Item.ItemReference();
                item.parentReference.id = id(f.getParentFile());
                item.parentReference.path = "/drive/root:" + LocalCloud.path(f.getParentFile());
            }
            if (f.isDirectory()) {
                // Folders get size 0 here, where OneDrive reports the total size of their
                // contents.
                item.size = 0L;
                item.folder = new Item.Folder();
                item.folder.childCount = LocalCloud.list(f).size();
                if (withChildren)
                    item.children = new Item.CollectionPage(items(LocalCloud.list(f)));
            } else {
                item.size = f.length();
                item.file = new Item.FileFacet();
                item.getRawObject().addProperty("@content.downloadUrl", DOWNLOAD_HOST + Uri.encode(LocalCloud.path(f), "/"));
            }
            return item;
        } catch (IOException e) {
            throw new ClientException(e.toString(), e);
        }
    }

    static List<Item> items(List<File> files) {
        List<Item> result = new ArrayList<>();
        for (File f : files)
            result.add(item(f, false));
        return result;
    }

    public static class Drive {
        public ItemRequestBuilder getRoot() {
            return new ItemRequestBuilder(LocalCloud.root());
        }

        public ItemRequestBuilder getItems(String id) {
            return new ItemRequestBuilder(byId(id));
        }
    }

    public static class ItemRequestBuilder {
        private final File file;

        ItemRequestBuilder(File file) {
            this.file = file;
        }

        public ItemRequest buildRequest() {
            return new ItemRequest(file);
        }

        public ItemRequestBuilder getItemWithPath(String path) {
            try {
                // Throws ClientException already when the path does not exist; the SDK's builders
                // only form a request and fail at get().
                return new ItemRequestBuilder(existing(new File(file, Uri.decode(path)).getCanonicalFile()));
            } catch (IOException e) {
                throw new ClientException(e.toString(), e);
            }
        }

        public SearchRequestBuilder getSearch(String query) {
            return new SearchRequestBuilder(file, query);
        }

        public DeltaRequestBuilder getDelta(String token) {
            return new DeltaRequestBuilder(file, token);
        }
    }

    public static class ItemRequest {
        private final File file;
        private boolean children;

        ItemRequest(File file) {
            this.file = file;
        }

        public ItemRequest expand(String value) {
            // Only "children" has an effect in this stub; any other expansion is ignored, and a
            // later call replaces the flag.
            children = value.contains("children");
            return this;
        }

        public Item get() {
            return item(existing(file), children);
        }
    }

    public static class SearchRequestBuilder {
        private final File folder;
        private final String query;

        SearchRequestBuilder(File folder, String query) {
            this.folder = folder;
            this.query = query;
        }

        public SearchRequestBuilder buildRequest() {
            return this;
        }

        /** Matches from the item in the address and all its children, as the service's search returns them. */
        public Item.CollectionPage get() {
            List<Item> matches = new ArrayList<>();
            Item self = item(existing(folder), false);
            if (self.name.toLowerCase().contains(query.toLowerCase()))
                matches.add(self);
            matches.addAll(items(LocalCloud.search(folder, query)));
            return new Item.CollectionPage(matches);
        }
    }

    public static class DeltaRequestBuilder implements IDeltaCollectionPage {
        private final File folder;
        private final String token;
        private List<Item> page;
        private final JsonObject raw = new JsonObject();

        DeltaRequestBuilder(File folder, String token) {
            this.folder = folder;
            this.token = token;
        }

        public DeltaRequestBuilder buildRequest() {
            return this;
        }

        public IDeltaCollectionPage get() {
            raw.addProperty("@delta.token", LocalCloud.newCursor(""));
            page = new ArrayList<>();
            if (token == null)
                page.add(item(folder, false));
            page.addAll(items(LocalCloud.changedSince(folder, token)));
            return this;
        }

        @Override
        public List<Item> getCurrentPage() {
            return page;
        }

        @Override
        public Object getNextPage() {
            // Always null here, so each delta result is one page; the SDK returns a next-page
            // request when more remain.
            return null;
        }

        @Override
        public JsonObject getRawObject() {
            return raw;
        }
    }
}
