/*
 * Reads drug instructions from the encrypted database by the instruction_sha1 column. The
 * constructor first runs the legacy-file migration with the same key the helper later opens with,
 * then creates the helper. findBySha1 opens a readable connection, takes the first matching row
 * and maps its columns onto an Instruction through readInstruction.
 */
package ru.telrira.drugs.instructions;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import ru.telrira.drugs.model.Instruction;

public class InstructionRepository {
    /**
     * Built once per repository and used for every lookup.
     */
    private InstructionDatabaseHelper mDatabaseOpenHelper;

    static {
        String logTag = InstructionRepository.class.getSimpleName() + "P";
    }

    public InstructionRepository(Context context) {
        // Migration comes first so the exported data is already in instructions_v1_4x.db when
        // findBySha1 opens it through the helper.
        InstructionDatabaseHelper.migrateLegacyDatabase(context, databaseKey());
        mDatabaseOpenHelper = new InstructionDatabaseHelper(context);
        Log.d("test", "migrate mDatabaseOpenHelper created");
    }

    /**
     * Expects the cursor on a valid row from SELECT *; columns are looked up by name, so their
     * order in the table does not matter. exists is true for any stored value above 0.
     */
    private Instruction readInstruction(Cursor cursor) {
        Instruction instruction = new Instruction();
        instruction.sha1 = cursor.getString(cursor.getColumnIndex("instruction_sha1"));
        instruction.exists = cursor.getInt(cursor.getColumnIndex("instruction_exists")) > 0;
        instruction.source = cursor.getString(cursor.getColumnIndex("instruction_source"));
        instruction.drug_str_id = cursor.getString(cursor.getColumnIndex("instruction_drug_str_id"));
        instruction.pharmaceutical_form_str_id = cursor.getString(cursor.getColumnIndex("instruction_pharmaceutical_form_str_id"));
        instruction.pharmaceutical_form = cursor.getString(cursor.getColumnIndex("instruction_pharmaceutical_form"));
        instruction.what_contains = cursor.getString(cursor.getColumnIndex("instruction_what_contains"));
        instruction.description = cursor.getString(cursor.getColumnIndex("instruction_description"));
        instruction.pharmacodynamics = cursor.getString(cursor.getColumnIndex("instruction_pharmacodynamics"));
        instruction.pharmacokinetics = cursor.getString(cursor.getColumnIndex("instruction_pharmacokinetics"));
        instruction.indications_for_use = cursor.getString(cursor.getColumnIndex("instruction_indications_for_use"));
        instruction.contraindications = cursor.getString(cursor.getColumnIndex("instruction_contraindications"));
        instruction.precautions = cursor.getString(cursor.getColumnIndex("instruction_precautions"));
        instruction.use_in_pregnancy_and_lactation = cursor.getString(cursor.getColumnIndex("instruction_use_in_pregnancy_and_lactation"));
        instruction.dosage_and_administration = cursor.getString(cursor.getColumnIndex("instruction_dosage_and_administration"));
        instruction.adverse_effects = cursor.getString(cursor.getColumnIndex("instruction_adverse_effects"));
        instruction.overdosage = cursor.getString(cursor.getColumnIndex("instruction_overdosage"));
        instruction.interactions_with_other_medicines = cursor.getString(cursor.getColumnIndex("instruction_interactions_with_other_medicines"));
        instruction.special_warnings = cursor.getString(cursor.getColumnIndex("instruction_special_warnings"));
        instruction.effects_on_the_ability_to_drive_and_use_machines = cursor.getString(cursor.getColumnIndex("instruction_effects_on_the_ability_to_drive_and_use_machines"));
        instruction.presentation = cursor.getString(cursor.getColumnIndex("instruction_presentation"));
        instruction.storage_conditions = cursor.getString(cursor.getColumnIndex("instruction_storage_conditions"));
        instruction.shelf_life = cursor.getString(cursor.getColumnIndex("instruction_shelf_life"));
        instruction.conditions_of_leave_from_pharmacies = cursor.getString(cursor.getColumnIndex("instruction_conditions_of_leave_from_pharmacies"));
        instruction.loading_month = cursor.getInt(cursor.getColumnIndex("instruction_loading_month"));
        return instruction;
    }

    /**
     * The same passphrase serves both the migration and every open, so it must match the one the
     * files were encrypted with.
     */
    String databaseKey() {
        return "DATABASE_KEY_PLACEHOLDER";
    }

    public Instruction findBySha1(String sha1){
        Log.d("test", "migrate getInstruction ");
        // Opening with the key may first run onCreate or onUpgrade, and always onOpen.
        SQLiteDatabase cipherDatabase = mDatabaseOpenHelper.getReadableDatabase(databaseKey());
        String sql="SELECT * FROM instructions WHERE instruction_sha1 = ?;";
        // sha1 is bound as a parameter rather than put into the SQL text.
        Cursor cur= cipherDatabase.rawQuery(sql, new String[]{String.valueOf(sha1)});
        Instruction instruction = null;

        // On an empty result moveToFirst leaves the cursor after the last row, so the method
        // returns null; otherwise only the first match is read.
        cur.moveToFirst();
        if (!cur.isAfterLast()) {
            instruction = readInstruction(cur);
            cur.moveToNext();
        }
        // The cursor is closed before returning, while the database itself stays open in the
        // helper.
        cur.close();
        return instruction;
    }
}
