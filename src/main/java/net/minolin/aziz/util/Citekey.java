package net.minolin.aziz.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Universal citation keys of the form Author:YearXY, e.g. "Smith:2010kq". The two letters come
 * from a CRC32 of the DOI, or of the title when there is no DOI: the first one lies in b..k, the
 * second in a..z.
 */
public class Citekey {

    public static String get(String base, String year, String doi, String title) {
        String author = base.trim().split("[\\s,]+")[0];
        CRC32 crc = new CRC32();
        crc.update((doi.isEmpty() ? title : doi).getBytes(StandardCharsets.UTF_8));
        long hash = crc.getValue();
        char first = (char) ('b' + (hash % (10 * 26)) / 26);
        char second = (char) ('a' + hash % 26);
        return author + ":" + year + first + second;
    }
}
