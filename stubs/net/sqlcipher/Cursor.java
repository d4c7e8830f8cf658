/* Stand-in for SQLCipher's Cursor (net.sqlcipher): a plain Android cursor, see database.SQLiteDatabase. */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
