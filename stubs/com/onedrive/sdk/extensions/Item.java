/* Stand-in for the OneDrive SDK's Item: one file or folder of standin.LocalCloud, see OneDriveClient. */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;

public class Item {
    public String id;
    public String name;
    public String cTag;
    public String eTag;
    public String webUrl;
    public Long size;
    public Calendar lastModifiedDateTime;
    public ItemReference parentReference;
    public FileFacet file;
    public Folder folder;
    public Deleted deleted;
    public CollectionPage children;
    /**
     * Starts empty in this stub and only OneDriveClient.item adds to it; in the SDK it holds the
     * JSON the service returned.
     */
    private final JsonObject rawObject = new JsonObject();

    public JsonObject getRawObject() {
        return rawObject;
    }

    public static class ItemReference {
        public String id;
        public String path;
    }

    public static class FileFacet {
    }

    public static class Folder {
        public Integer childCount;
    }

    public static class Deleted {
        public String state;
    }

    public static class CollectionPage {
        private final List<Item> items;

        CollectionPage(List<Item> items) {
            this.items = items;
        }

        public List<Item> getCurrentPage() {
            return items;
        }
    }
}
