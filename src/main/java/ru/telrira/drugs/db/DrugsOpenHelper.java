package ru.telrira.drugs.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

import ru.telrira.drugs.PrefsManager;

/**
 * Opens the prebuilt drug database that support.DrugRepository copies from the assets, with the
 * key, and attaches its plaintext companion as "plaintext" each time the file is opened. It never
 * creates or upgrades either file. The files of the version stored as "drugs_db_version" are used.
 */
public class DrugsOpenHelper
{
    private final Context context;
    private SQLiteDatabase database;

    public DrugsOpenHelper(Context context, String key)
    {
        this.context = context;
    }

    public static String getDrugsDbPath(Context context, int version)
    {
        return context.getDatabasePath("d_" + version + ".db").getAbsolutePath();
    }

    public static String getPlaintextDbPath(Context context, int version)
    {
        return context.getDatabasePath("p_" + version + ".db").getAbsolutePath();
    }

    public synchronized SQLiteDatabase getWritableDatabase(String key)
    {
        if (database == null) {
            final int version = PrefsManager.getInstance().getInt("drugs_db_version", -1);
            database = SQLiteDatabase.openDatabase(getDrugsDbPath(context, version), key, null, SQLiteDatabase.OPEN_READWRITE);
            database.execSQL("ATTACH DATABASE ? AS plaintext KEY '';", new Object[]{getPlaintextDbPath(context, version)});
        }
        return database;
    }

    public SQLiteDatabase getReadableDatabase(String key)
    {
        return getWritableDatabase(key);
    }
}
