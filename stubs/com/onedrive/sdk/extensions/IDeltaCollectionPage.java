/* Stand-in for the OneDrive SDK's delta page: see OneDriveClient. */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.util.List;

public interface IDeltaCollectionPage {
    List<Item> getCurrentPage();

    Object getNextPage();

    JsonObject getRawObject();
}
