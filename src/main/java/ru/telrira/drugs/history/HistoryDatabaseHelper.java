/*
 * Creates and upgrades the local SQLite file history.db, which holds recent items, bookmarks,
 * bookmark groups, a full-text search table and two single-column key tables. onCreate builds the
 * schema of version 103 directly. onUpgrade runs every step whose threshold the old version is
 * below, so a database from any earlier version catches up in order.
 */
package ru.telrira.drugs.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDatabaseHelper extends SQLiteOpenHelper {

    HistoryDatabaseHelper(Context context) {
        // Raising 103 needs a matching step in onUpgrade, because onCreate only runs for a new
        // file.
        super(
                context, databaseFileName(context), null, 103);
    }

    private static String databaseFileName(Context context) {
        return "history.db";
    }

    private void addBookmarkGroupColumn(SQLiteDatabase db) {
        // Adds the group column to bookmarks tables from before version 101 and creates the groups
        // table with it; new files get both from onCreate.
        db.execSQL("ALTER TABLE bookmarks ADD COLUMN bookmarks_group_id TEXT");
        createBookmarksGroupsTable(db);
    }

    private void createBookmarksGroupsTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets both onCreate and the upgrade path call this.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks_groups (bookmarks_group_id TEXT,"+
                "bookmarks_group_title TEXT)");
    }

    private void createInstructionsKeysTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS report_adding_instructions_keys (instructions_keys_key TEXT)");
    }

    private void createPdfInstructionsKeysTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS report_adding_pdf_instructions_keys (instructions_keys_key TEXT)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS recent (recent_object_id String,recent_object_str_id String,recent_title String,recent_object_type Integer,recent_number Integer)");
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (bookmarks_object_id String,bookmarks_object_str_id String,bookmarks_title String,bookmarks_object_type Integer,bookmarks_number Integer,bookmarks_group_id TEXT default \"\")");
        // fts3 virtual table for full-text matching on search_title.
        db.execSQL("CREATE VIRTUAL TABLE search USING fts3 (search_title)");
        createBookmarksGroupsTable(db);
        createInstructionsKeysTable(db);
        createPdfInstructionsKeysTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Independent ifs rather than else-if, so from version 100 all three steps run in order:
        // the 101 column, the 102 keys table, then the 103 pdf keys table.
        if (oldVersion < 101) {
            addBookmarkGroupColumn(db);
        }
        if (oldVersion < 102) {
            createInstructionsKeysTable(db);
        }
        if (oldVersion < 103) {
            createPdfInstructionsKeysTable(db);
        }

    }
}
