// Stand-in for SQLCipher for Android: its native library runs on Android devices only. Plain
// SQLite files through org.xerial:sqlite-jdbc (see SQLiteDatabase).
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
