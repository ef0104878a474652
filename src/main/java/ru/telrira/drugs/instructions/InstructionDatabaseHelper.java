/*
 * Opens the SQLCipher-encrypted instructions database and carries a legacy file over to the
 * current one. migrateLegacyDatabase runs before the helper is built. If instructions_v1.db
 * exists, it upgrades that file with cipher_migrate, exports its contents into
 * instructions_v1_4x.db under the same key, then deletes the old file; otherwise it only logs
 * timing. The helper creates the instructions table on first use and adds
 * instruction_loading_month for versions below 103. It also tries to add that column on every open
 * and ignores the failure when the column already exists. Each step is logged to Logcat and
 * Crashlytics.
 */
package ru.telrira.drugs.instructions;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class InstructionDatabaseHelper extends SQLiteOpenHelper {

    InstructionDatabaseHelper(Context context) {
        // With version 107, databases from 103 to 106 pass through onUpgrade with no schema
        // change.
        super(
                context, databaseFileName(context), null, 107);
    }

    private static String databaseFileName(Context context) {
        return "instructions_v1_4x.db";
    }

    /**
     * key must be the passphrase the old file was encrypted with; the new file is encrypted with
     * the same one.
     */
    public static void migrateLegacyDatabase(Context context, String key) {
        long start = System.currentTimeMillis();
        // Only runs while the old file exists, and since it is deleted at the end, later calls
        // just log timing.
        if (context.getDatabasePath("instructions_v1.db").exists()) {
            boolean newExists = context.getDatabasePath("instructions_v1_4x.db").exists();
            Log.d("test", "migrate from 3x, newExists - "+newExists);
            Crashlytics.log("migrate from 3x, newExists - "+newExists);

            {
                File oldDb = context.getDatabasePath("instructions_v1.db");
                File newDb = context.getDatabasePath("instructions_v1_4x.db");
                // Clears the target whatever newExists reported, so the export always writes into
                // an empty database.
                newDb.delete();
                // open the old database with cipher_migrate so that it is upgraded
                // from the SQLCipher 3.x settings to the SQLCipher 4.x defaults
                SQLiteDatabase migrate_db = SQLiteDatabase.openOrCreateDatabase(oldDb, key, null, new SQLiteDatabaseHook() {
                    // preKey only logs; the real work is in postKey.
                    @Override
                    public void preKey(SQLiteDatabase database) {
                        Log.d("test", "migrate preKey ");
                        Crashlytics.log("migrate preKey");

                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {
                        long start = System.currentTimeMillis();
                        database.rawExecSQL("PRAGMA cipher_migrate;");
                        long end = System.currentTimeMillis();
                        Log.d("test", "migrate "+(end-start)+"ms");
                        Crashlytics.log("migrate "+(end-start)+"ms");
                    }
                });

                // Attaches the new, emptied file under the same key, sqlcipher_export copies the
                // schema and rows of the main database into it, and it is detached before the
                // connection closes.
                migrate_db.rawExecSQL("ATTACH DATABASE '" + newDb.getAbsolutePath() + "' AS sqlcipher4 KEY '" + key + "';");
                migrate_db.rawExecSQL("SELECT sqlcipher_export('sqlcipher4');");
                migrate_db.rawExecSQL("DETACH DATABASE sqlcipher4;");

                // Closed before the old file is deleted.
                migrate_db.close();

                // remove the old database file from the app's internal storage
                oldDb.delete();
            }
        }
        long end = System.currentTimeMillis();
        Log.d("test", "migrate ends in "+(end-start));
        Crashlytics.log("migrate ends in "+(end-start));
    }

    private void addLoadingMonthColumn(SQLiteDatabase db) {
        // The default of 0 fills the new column for rows that already exist.
        db.execSQL("ALTER TABLE instructions ADD COLUMN instruction_loading_month Integer default 0");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("test", "migrate onCreate ");
        String sql=
        "CREATE TABLE IF NOT EXISTS instructions (" +
                "instruction_sha1 String," +
                "instruction_exists Boolean," +
                "instruction_source String," +
                "instruction_drug_str_id String," +
                "instruction_pharmaceutical_form_str_id String," +
                "instruction_pharmaceutical_form String," +
                "instruction_what_contains String," +
                "instruction_description String," +
                "instruction_pharmacodynamics String," +
                "instruction_pharmacokinetics String," +
                "instruction_indications_for_use String," +
                "instruction_contraindications String," +
                "instruction_precautions String," +
                "instruction_use_in_pregnancy_and_lactation String," +
                "instruction_dosage_and_administration String," +
                "instruction_adverse_effects String," +
                "instruction_overdosage String," +
                "instruction_interactions_with_other_medicines String," +
                "instruction_special_warnings String," +
                "instruction_effects_on_the_ability_to_drive_and_use_machines String," +
                "instruction_presentation String," +
                "instruction_shelf_life String," +
                "instruction_storage_conditions String," +
                "instruction_conditions_of_leave_from_pharmacies String," +
                "instruction_loading_month Integer default 0)";
        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // onOpen runs after onCreate or onUpgrade, so for new or upgraded files the column is
        // already there.
        super.onOpen(db);
        Log.d("test", "migrate onOpen "+db.getVersion());
        // ALTER TABLE fails when the column already exists, and that exception is swallowed, so
        // this only takes effect on a table still missing the column.
        try {
            addLoadingMonthColumn(db);
        } catch(Exception ignore) {
        }
        Log.d("test", "migrate onOpen end "+db.getVersion());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("test", "migrate onUpgrade "+oldVersion+" "+newVersion);
        Crashlytics.log("migrate onUpgrade "+oldVersion+" "+newVersion);
        // Upgrades from below 103 add the column here, and the attempt in onOpen that follows then
        // fails and is ignored.
        if (oldVersion < 103) {
            addLoadingMonthColumn(db);
        }
    }
}
