/* Stand-in for the Google HTTP client's DateTime: a time in milliseconds since the epoch. */
package com.google.api.client.util;

public class DateTime {
    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
