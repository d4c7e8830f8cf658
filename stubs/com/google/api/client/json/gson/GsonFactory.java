/* Stand-in for the Google HTTP client's JSON factory: Drive requests are served locally (see com.google.api.services.drive.Drive). */
package com.google.api.client.json.gson;

public class GsonFactory {
}
