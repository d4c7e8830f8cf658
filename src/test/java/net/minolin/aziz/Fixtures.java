/*
 * Builds test input on disk. library turns a SQL script from the fixtures resources into a new
 * SQLite database at a given path, and file writes a string as UTF-8, creating parent folders
 * first. Both return the target so callers can use it inline.
 */
package net.minolin.aziz;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Test libraries built from the SQL in src/test/resources/fixtures, and small files. */
public class Fixtures {

    public static File library(String sqlName, File target) throws IOException {
        target.getParentFile().mkdirs();
        // Deleting first means openOrCreateDatabase starts empty instead of adding to tables left
        // by an earlier run.
        target.delete();
        String sql;
        try (InputStream in = Fixtures.class.getResourceAsStream("/fixtures/" + sqlName);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            sql = scanner.next();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(target, null);
        // Blanks lines that start with --, where multiline mode anchors ^ and $ at each line, then
        // splits where a semicolon ends a line. For example, "CREATE TABLE a(x);\n-- n\nINSERT
        // INTO a VALUES(1);\n" gives two statements. A -- after code on the same line is kept, and
        // pieces left blank by removed comments are skipped.
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n"))
            if (!statement.trim().isEmpty())
                db.execSQL(statement);
        db.close();
        return target;
    }

    /**
     * FileOutputStream truncates an existing file, so the content replaces anything already there.
     */
    public static File file(File target, String content) throws IOException {
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return target;
    }
}
