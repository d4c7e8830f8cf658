/*
 * Logging stub: append accepts a string and does nothing with it.
 */
package net.minolin.util.net;

public class LogWriter {

    public static void append(String s) {
    }
}
