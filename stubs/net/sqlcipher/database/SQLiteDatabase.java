// Stand-in for SQLCipher for Android: its native library runs on Android devices only. This one
// hands on to org.xerial:sqlite-jdbc (built, like SQLCipher, with FTS3/FTS4 and the enhanced query
// syntax) and gives back android.database.Cursors. Keys are taken and not used: the files are
// plain SQLite. SQLite itself ignores the unknown "PRAGMA cipher_*" lines and the KEY of ATTACH;
// sqlcipher_export() is done here by copying the tables.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0x00000000;
    public static final int CREATE_IF_NECESSARY = 0x10000000;

    private static final Pattern EXPORT = Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    public interface CursorFactory {
    }

    private final Connection connection;

    private SQLiteDatabase(String path, int flags) {
        try {
            SQLiteConfig config = new SQLiteConfig();
            if ((flags & CREATE_IF_NECESSARY) == 0) {
                config.resetOpenMode(SQLiteOpenMode.CREATE);
            }
            connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, config.toProperties());
        } catch (java.sql.SQLException e) {
            throw new SQLException("unable to open database file: " + path, e);
        }
    }

    /** The native library loads with the JDBC driver; nothing to do here. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(path, flags);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase db = new SQLiteDatabase(file.getPath(), CREATE_IF_NECESSARY);
        if (hook != null) {
            // preKey and postKey run back to back, since no key is applied between them.
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    public void execSQL(String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < bindArgs.length; i++) {
                statement.setObject(i + 1, bindArgs[i]);
            }
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        // Only a whole statement of the form SELECT sqlcipher_export('name') is caught, e.g.
        // "SELECT sqlcipher_export('backup');" exports into schema backup; in SQLCipher it is an
        // SQL function usable inside any statement, while here any other text goes to SQLite,
        // which has no such function.
        if (export.matches()) {
            exportTo(export.group(1));
        } else {
            execSQL(sql);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            if (selectionArgs != null) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    statement.setString(i + 1, selectionArgs[i]);
                }
            }
            if (!statement.execute()) {
                return new MatrixCursor(new String[0]);
            }
            try (ResultSet rs = statement.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(columns);
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version;", null);
        cursor.moveToFirst();
        int version = cursor.getInt(0);
        cursor.close();
        return version;
    }

    void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version + ";");
    }

    /**
     * BEGIN here opens a deferred transaction that cannot nest, while the beginTransaction of
     * Android and SQLCipher starts an exclusive one that may nest; these package-private methods
     * stand in for the public begin, setTransactionSuccessful and end calls.
     */
    void beginTransaction() {
        execSQL("BEGIN;");
    }

    void endTransaction(boolean successful) {
        execSQL(successful ? "COMMIT;" : "ROLLBACK;");
    }

    public void close() {
        try {
            connection.close();
        } catch (java.sql.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * sqlcipher_export(schema): copies the tables, their rows, indexes and user_version of the main
     * database into the attached one.
     */
    private void exportTo(String schema) {
        ArrayList<String[]> entries = new ArrayList<>();
        Cursor cursor = rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'index';", null);
        while (cursor.moveToNext()) {
            entries.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        for (String[] entry : entries) {
            String sql = entry[2].replaceFirst("(?i)^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)", "$1" + schema + ".");
            execSQL(sql);
            if (entry[0].equals("table")) {
                execSQL("INSERT INTO " + schema + ".\"" + entry[1] + "\" SELECT * FROM main.\"" + entry[1] + "\";");
            }
        }
        execSQL("PRAGMA " + schema + ".user_version = " + getVersion() + ";");
    }
}
