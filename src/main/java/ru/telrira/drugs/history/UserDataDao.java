/*
 * Reads and writes the user's tables through one HistoryDatabaseHelper: recent, search,
 * bookmarks_groups, bookmarks and two key tables. Each method takes the database from the helper
 * and runs one query, or a short delete followed by an insert. Each method that reads closes its
 * cursor and returns a new list, map or set that the caller owns. Recent items and searches are
 * ordered by rowid, so deleting a duplicate before inserting it again is what moves it to the top.
 * Only setDrugBookmarksGroups wraps its steps in a transaction, and the dao holds no state besides
 * the helper.
 */
package ru.telrira.drugs.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.telrira.drugs.model.BookmarkRecord;
import ru.telrira.drugs.model.BookmarksGroup;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.RecentRecord;

/**
 * The user's own data in history.db: recent items, search history, bookmark groups and bookmarks,
 * and the keys of instructions and PDFs the user asked to be added. Used on the worker thread of
 * support.DrugRepository only.
 */
public class UserDataDao {
    /**
     * The dao's only state, created once in the constructor; every query goes through it.
     */
    private HistoryDatabaseHelper databaseHelper;

    public UserDataDao(Context context) {
        databaseHelper = new HistoryDatabaseHelper(context);
    }

    /**
     * Newest first.
     */
    public ArrayList<RecentRecord> getRecentRecords() {
        ArrayList<RecentRecord> records = new ArrayList<>();
        // rowid is selected by name so that getColumnIndex("rowid") finds it; the other lookups
        // rely on the recent_ column names.
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT rowid,* FROM recent ORDER BY rowid DESC", null);
        while (cursor.moveToNext()) {
            RecentRecord record = new RecentRecord();
            record.rowid = cursor.getLong(cursor.getColumnIndex("rowid"));
            record.objectId = cursor.getInt(cursor.getColumnIndex("recent_object_id"));
            record.objectStrId = cursor.getString(cursor.getColumnIndex("recent_object_str_id"));
            record.title = cursor.getString(cursor.getColumnIndex("recent_title"));
            record.objectType = cursor.getInt(cursor.getColumnIndex("recent_object_type"));
            record.number = cursor.getInt(cursor.getColumnIndex("recent_number"));
            records.add(record);
        }
        cursor.close();
        return records;
    }

    /**
     * A record of the same object replaces the older one, so it moves to the top.
     */
    public void addRecent(RecentRecord record) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The match is on the numeric id and type only, so the old row's string id and title do
        // not matter. The insert then takes a higher rowid. Example: rowids 1, 2 and 3, with the
        // object at 1, become 2, 3 and 4 with the object at 4, first in getRecentRecords.
        db.delete("recent", "recent_object_id = ? AND recent_object_type = ?",
                new String[]{String.valueOf(record.objectId), String.valueOf(record.objectType)});
        ContentValues values = new ContentValues();
        values.put("recent_object_id", record.objectId);
        values.put("recent_object_str_id", record.objectStrId);
        values.put("recent_title", record.title);
        values.put("recent_object_type", record.objectType);
        values.put("recent_number", record.number);
        db.insert("recent", null, values);
    }

    public void clearRecent() {
        databaseHelper.getWritableDatabase().delete("recent", null, null);
    }

    public ArrayList<BookmarksGroup> getBookmarksGroups() {
        ArrayList<BookmarksGroup> groups = new ArrayList<>();
        // Groups come back in the order they were added. A rename by saveBookmarksGroup keeps a
        // group's place because update leaves its rowid unchanged.
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM bookmarks_groups ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            BookmarksGroup group = new BookmarksGroup();
            group.key = cursor.getString(cursor.getColumnIndex("bookmarks_group_id"));
            group.title = cursor.getString(cursor.getColumnIndex("bookmarks_group_title"));
            groups.add(group);
        }
        cursor.close();
        return groups;
    }

    /**
     * Renames the group with the same key, or adds it when there is none.
     */
    public void saveBookmarksGroup(BookmarksGroup group) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("bookmarks_group_title", group.title);
        // update returns the number of rows it changed. Zero means no group has this key, so the
        // key column is added to the same values and a new row is inserted. A second save with the
        // same key only renames.
        if (db.update("bookmarks_groups", values, "bookmarks_group_id = ?", new String[]{group.key}) == 0) {
            values.put("bookmarks_group_id", group.key);
            db.insert("bookmarks_groups", null, values);
        }
    }

    /**
     * Bookmarks by group id, each list ordered by title. Bookmarks in no group are under "".
     */
    public HashMap<String, ArrayList<BookmarkRecord>> getBookmarksByGroup() {
        HashMap<String, ArrayList<BookmarkRecord>> bookmarks = new HashMap<>();
        // Sorting once over all rows and appending in cursor order keeps each group's list sorted
        // by title too. Example: rows B in g1, A in g2 and C in g1 come out as A, B, C, giving g1
        // [B, C] and g2 [A].
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM bookmarks ORDER BY bookmarks_title", null);
        while (cursor.moveToNext()) {
            BookmarkRecord record = new BookmarkRecord();
            record.objectId = cursor.getInt(cursor.getColumnIndex("bookmarks_object_id"));
            record.objectStrId = cursor.getString(cursor.getColumnIndex("bookmarks_object_str_id"));
            record.title = cursor.getString(cursor.getColumnIndex("bookmarks_title"));
            record.objectType = cursor.getInt(cursor.getColumnIndex("bookmarks_object_type"));
            record.number = cursor.getInt(cursor.getColumnIndex("bookmarks_number"));
            String groupId = cursor.getString(cursor.getColumnIndex("bookmarks_group_id"));
            // A null group id is folded into "", the same key insertBookmark writes for a null
            // group, so both kinds of ungrouped bookmark end up in one list.
            record.groupId = groupId == null ? "" : groupId;
            if (!bookmarks.containsKey(record.groupId)) {
                bookmarks.put(record.groupId, new ArrayList<BookmarkRecord>());
            }
            bookmarks.get(record.groupId).add(record);
        }
        cursor.close();
        return bookmarks;
    }

    /**
     * The drug's bookmarks become exactly one per group in groupIds; an empty set removes them all.
     */
    public void setDrugBookmarksGroups(Drug drug, HashSet<String> groupIds) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only drug bookmarks (type 1) with this str_id are removed, in every group, before
            // one row per requested group is written back.
            db.delete("bookmarks", "bookmarks_object_str_id = ? AND bookmarks_object_type = 1", new String[]{drug.str_id});
            for (String groupId : groupIds) {
                BookmarkRecord record = new BookmarkRecord();
                // number carries the homeopathy flag as 1 or 0.
                record.number = drug.is_homeopathy ? 1 : 0;
                record.objectId = drug.id;
                record.objectStrId = drug.str_id;
                record.objectType = 1;
                record.title = drug.nameRu;
                record.groupId = groupId;
                insertBookmark(record);
            }
            // Without this call endTransaction rolls back, so an exception from an insert leaves
            // the deleted bookmarks in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the group and the bookmarks in it.
     */
    public void removeDrugBookmarks(String groupKey) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("bookmarks", "bookmarks_group_id = ?", new String[]{groupKey});
        db.delete("bookmarks_groups", "bookmarks_group_id = ?", new String[]{groupKey});
    }

    public void insertBookmark(BookmarkRecord record) {
        ContentValues values = new ContentValues();
        values.put("bookmarks_object_id", record.objectId);
        values.put("bookmarks_object_str_id", record.objectStrId);
        values.put("bookmarks_title", record.title);
        values.put("bookmarks_object_type", record.objectType);
        values.put("bookmarks_number", record.number);
        values.put("bookmarks_group_id", record.groupId == null ? "" : record.groupId);
        databaseHelper.getWritableDatabase().insert("bookmarks", null, values);
    }

    /**
     * Takes the record's object (id and type) out of the bookmarks.
     */
    public void replaceBookmark(BookmarkRecord record) {
        // The match is on the numeric id and type across all groups, whereas
        // setDrugBookmarksGroups matches on the string id.
        databaseHelper.getWritableDatabase().delete("bookmarks", "bookmarks_object_id = ? AND bookmarks_object_type = ?",
                new String[]{String.valueOf(record.objectId), String.valueOf(record.objectType)});
    }

    public void clearBookmarks() {
        databaseHelper.getWritableDatabase().delete("bookmarks", null, null);
    }

    /**
     * The same query typed again moves to the top instead of standing twice.
     */
    public void addSearchQuery(String query) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // SQLite's = compares text exactly, so the same words with different case or spacing stay
        // as a separate entry.
        db.delete("search", "search_title = ?", new String[]{query});
        ContentValues values = new ContentValues();
        values.put("search_title", query);
        db.insert("search", null, values);
    }

    /**
     * Newest first.
     */
    public ArrayList<String> getSearchHistory() {
        ArrayList<String> history = new ArrayList<>();
        // Only search_title is selected, so column 0 is that text.
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT search_title FROM search ORDER BY rowid DESC", null);
        while (cursor.moveToNext()) {
            history.add(cursor.getString(0));
        }
        cursor.close();
        return history;
    }

    public void clearSearch() {
        databaseHelper.getWritableDatabase().delete("search", null, null);
    }

    /**
     * The two key tables share the instructions_keys_key column, so the same private helpers serve
     * both.
     */
    public void addReportAddingInstruction(String key) {
        addKey("report_adding_instructions_keys", key);
    }

    public void addReportAddingPdfInstruction(String key) {
        addKey("report_adding_pdf_instructions_keys", key);
    }

    public void removeReportAddingInstruction(String key) {
        removeKey("report_adding_instructions_keys", key);
    }

    public void removeReportAddingPdfInstruction(String key) {
        removeKey("report_adding_pdf_instructions_keys", key);
    }

    public HashSet<String> getReportAddingInstructionKeys() {
        return getKeys("report_adding_instructions_keys");
    }

    public HashSet<String> getReportAddingPdfInstructionKeys() {
        return getKeys("report_adding_pdf_instructions_keys");
    }

    /**
     * Removing first means that after addKey exactly one row holds the key, even if earlier rows
     * repeated it.
     */
    private void addKey(String table, String key) {
        removeKey(table, key);
        ContentValues values = new ContentValues();
        values.put("instructions_keys_key", key);
        databaseHelper.getWritableDatabase().insert(table, null, values);
    }

    private void removeKey(String table, String key) {
        databaseHelper.getWritableDatabase().delete(table, "instructions_keys_key = ?", new String[]{String.valueOf(key)});
    }

    private HashSet<String> getKeys(String table) {
        HashSet<String> keys = new HashSet<>();
        // The table name is joined into the SQL text; it is only ever one of the two constant
        // names passed in by the public methods above.
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT instructions_keys_key FROM " + table, null);
        while (cursor.moveToNext()) {
            keys.add(cursor.getString(0));
        }
        cursor.close();
        return keys;
    }
}
