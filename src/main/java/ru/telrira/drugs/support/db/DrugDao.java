package ru.telrira.drugs.support.db;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import ru.telrira.drugs.PrefsManager;
import ru.telrira.drugs.db.DrugsOpenHelper;
import ru.telrira.drugs.model.Drug;
import ru.telrira.drugs.model.DrugForm;
import ru.telrira.drugs.model.Molecule;
import ru.telrira.drugs.model.RefBookItem;
import ru.telrira.drugs.model.SearchItem;

/**
 * Each query method opens the database through the one helper held here and builds new collections
 * on every call. Each cursor it opens is closed before a normal return, and nothing is cached
 * between calls.
 */
public class DrugDao
{
    /**
     * Tag for the error log written when enrichInstructionMessage catches an exception.
     */
    private static final String logTag;

    static {
        logTag = "a";
        String simpleTag = DrugDao.class.getSimpleName() + "P";
    }

    /**
     * Created once in the constructor and shared by every method; each query asks it for a
     * readable database with the key from getDatabaseKey.
     */
    private DrugsOpenHelper databaseHelper;

    /**
     * Supplies the value passed both to the helper's constructor and to every getReadableDatabase
     * and getWritableDatabase call, so all opens use the same key.
     */
    String getDatabaseKey()
    {
        return "DATABASE_KEY_PLACEHOLDER";
    }

    /**
     * Matches the normalised query against the ATC search cache, then loads the atc rows whose
     * rowid the cache entries point to through atc_sc_row_id; results keep cursor order and are
     * not sorted.
     */
    public Collection<RefBookItem> searchAtc(final String query)
    {
        ArrayList<RefBookItem> results = new ArrayList<>();

        final SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final Cursor cursor = database.rawQuery("SELECT * FROM plaintext.atc WHERE rowid in (SELECT atc_sc_row_id FROM plaintext.atc_search_cache WHERE atc_sc_data MATCH '" + toMatchQuery(query) + "');", null);

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs and an empty list comes back; every loop of this shape in the class relies on
        // that.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            RefBookItem atc = readAtcItem(cursor);
            results.add(atc);

            cursor.moveToNext();
        }

        cursor.close();

        return results;
    }

    /**
     * Copies one atc row into a RefBookItem by column name, so the cursor must come from a SELECT
     * * over the atc table or carry the same column names.
     */
    private RefBookItem readAtcItem(Cursor cursor)
    {
        RefBookItem atc = new RefBookItem();
        atc._id = cursor.getInt(cursor.getColumnIndex("_id"));
        atc.id = cursor.getString(cursor.getColumnIndex("atc_id"));
        atc.parentId = cursor.getString(cursor.getColumnIndex("atc_parent_id"));
        atc.en = cursor.getString(cursor.getColumnIndex("atc_title_en"));
        atc.ru = cursor.getString(cursor.getColumnIndex("atc_title_ru"));
        atc.hasChildren = cursor.getInt(cursor.getColumnIndex("atc_has_children")) > 0;
        atc.drugsNumber = cursor.getInt(cursor.getColumnIndex("atc_drugs_number"));

        // Titles of two or more characters are rewritten in sentence case: everything is
        // lowercased, then the first letter is uppercased, so "ANTIBIOTICS" becomes "Antibiotics";
        // null, empty and one-character titles are kept as stored.
        if (!TextUtils.isEmpty(atc.en) && atc.en.length()>1) {
            atc.en = atc.en.toLowerCase();
            atc.en = atc.en.substring(0,1).toUpperCase()+ atc.en.substring(1,atc.en.length());
        }

        if (!TextUtils.isEmpty(atc.ru) && atc.ru.length()>1) {
            atc.ru = atc.ru.toLowerCase();
            atc.ru = atc.ru.substring(0,1).toUpperCase()+ atc.ru.substring(1,atc.ru.length());
        }

        return atc;
    }

    /**
     * Counterpart of readAtcItem for the mkb_10_2017 table; it leaves _id unset and keeps titles
     * exactly as stored, without the sentence-case rewrite.
     */
    private RefBookItem readMkbItem(Cursor cursor)
    {
        RefBookItem mkb = new RefBookItem();
        mkb.id = cursor.getString(cursor.getColumnIndex("mkb_10_2017_id"));
        mkb.parentId = cursor.getString(cursor.getColumnIndex("mkb_10_2017_parent_id"));
        mkb.en = cursor.getString(cursor.getColumnIndex("mkb_10_2017_title_en"));
        mkb.ru = cursor.getString(cursor.getColumnIndex("mkb_10_2017_title_ru"));
        mkb.hasChildren = cursor.getInt(cursor.getColumnIndex("mkb_10_2017_has_children")) > 0;
        mkb.drugsNumber = cursor.getInt(cursor.getColumnIndex("mkb_10_2017_drugs_number"));

        return mkb;
    }

    /**
     * Lists the ATC entries whose parent id matches through LIKE, sorted by code. Because the
     * value is bound as a LIKE pattern, % and _ inside parentId act as wildcards, and a null
     * parentId becomes the text "null" through String.valueOf.
     */
    public ArrayList<RefBookItem> getAtcChildren(final String parentId)
    {

        ArrayList<RefBookItem> atcs = new ArrayList<>();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final String query = "SELECT * FROM plaintext.atc WHERE atc_parent_id LIKE ?";
        final Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(parentId)});
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            RefBookItem atc = readAtcItem(cursor);
            atcs.add(atc);
            cursor.moveToNext();
        }

        cursor.close();

        // Orders children by their code text with String.compareTo, so "A02" comes before "A10"
        // and a code comes before longer codes that extend it.
        Collections.sort(atcs, new Comparator<RefBookItem>()
        {
            @Override
            public int compare(RefBookItem lhs, RefBookItem rhs)
            {
                return lhs.id.compareTo(rhs.id);
            }
        });
        return atcs;
    }

    /**
     * Same LIKE lookup as getAtcChildren for the MKB hierarchy, but the list is returned in cursor
     * order without sorting.
     */
    public ArrayList<RefBookItem> getMkbChildren(final String parentId)
    {
        ArrayList<RefBookItem> mkbs = new ArrayList<>();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final String query = "SELECT * FROM plaintext.mkb_10_2017 WHERE mkb_10_2017_parent_id LIKE ?";
        final Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(parentId)});
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {

            RefBookItem mkb = readMkbItem(cursor);
            mkbs.add(mkb);
            cursor.moveToNext();
        }

        cursor.close();

        return mkbs;
    }

    /**
     * Builds, for one ATC id, a map from Russian form name to the drugs sold in that form. Three
     * queries load the drugs linked to the ATC, the forms referenced by its drug_atcs rows, and
     * every drug_forms pair of those drugs. The pairs decide which drugs appear under each form,
     * with is_active taken from the pair rather than from the drug row. Headers come out
     * alphabetically, and each list is ordered active first, then by name.
     */
    public LinkedHashMap<String,ArrayList<Drug>> groupDrugsByFormForAtc(Integer atcId)
    {
        LinkedHashMap<String,ArrayList<Drug>> results = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        HashMap<Integer, HashSet<Integer>> activeDrugForms = new HashMap<>();

        // A negative id returns an empty map without opening the database.
        if (atcId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        // Drug rows whose _id appears in drug_atcs for this ATC, keyed by _id so the grouping
        // below can look each one up.
        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_atcs WHERE atc_id = " + atcId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Drug drug = readDrug(cursor);
            drugs.put(drug.id, drug);

            cursor.moveToNext();
        }
        cursor.close();

        //Parse forms
        HashMap<Integer,String> forms = new HashMap<>();

        // Only forms that appear as drug_form_id in this ATC's drug_atcs rows, and also in
        // drug_forms, become headers, even though the next query loads every form of the matching
        // drugs.
        cursor = database.rawQuery("SELECT * FROM plaintext.forms WHERE _id IN (SELECT form_id FROM plaintext.drug_forms WHERE form_id IN (SELECT drug_form_id FROM plaintext.drug_atcs WHERE atc_id= "+atcId+"));",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            forms.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("form_name_ru")));

            cursor.moveToNext();
        }
        cursor.close();

        //Load all drug form combinations
        HashMap<Integer, HashSet<Integer>> formDrug = new HashMap<>();
        // Loads every form of each matching drug, not only the ATC-linked ones, so a drug is
        // listed under an ATC-linked form whenever drug_forms pairs it with that form.
        cursor = database.rawQuery("SELECT * FROM plaintext.drug_forms WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_atcs WHERE atc_id= "+atcId+");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final int drugId = cursor.getInt(cursor.getColumnIndex("drug_id"));
            final int formId = cursor.getInt(cursor.getColumnIndex("form_id"));

            final int is_active = cursor.getInt(cursor.getColumnIndex("is_active"));
            // activeDrugForms records only the (drug, form) pairs marked active. formDrug records
            // every pair, and it decides which drugs are listed under a form.
            if (is_active == 1) {

                // A set is created the first time a drug is seen, so one drug can collect several
                // active form ids.
                if (!activeDrugForms.containsKey(drugId))
                    activeDrugForms.put(drugId,new HashSet<Integer>());

                activeDrugForms.get(drugId).add(formId);
            }



            if (!formDrug.containsKey(drugId))
                formDrug.put(drugId, new HashSet<Integer>());

            formDrug.get(drugId).add(formId);

            cursor.moveToNext();
        }
        cursor.close();

        //Group drugs by forms
        for (Map.Entry<Integer,String> form : forms.entrySet())
        {

            // Headers are form names, so two form ids that share a Russian name map to one key and
            // the list built later replaces the earlier one.
            String header = form.getValue();

            ArrayList<Drug> formDrugs = new ArrayList<>();

            // Scans every drug's form set for this form id. For example, if drug 7 has forms {3,
            // 5} and only the pair (7, 3) is active, drug 7 appears under form 3 marked active and
            // under form 5 marked inactive, provided both forms are headers.
            for (Map.Entry<Integer, HashSet<Integer>> drugMap : formDrug.entrySet())
            {
                if (drugMap.getValue().contains(form.getKey())) {

                    // A new Drug is built for each header it appears under, and is_active is set
                    // on that new object only, not on the object stored in the drugs map.
                    Drug drug = new Drug(drugs.get(drugMap.getKey()));

                    final boolean isActive =
                            (activeDrugForms.containsKey(drugMap.getKey()) && activeDrugForms.get(drugMap.getKey()).contains(form.getKey())) ;

                    drug.is_active = isActive;

                    formDrugs.add(drug);
                }
            }

            results.put(header,formDrugs);
        }


        // results was filled in HashMap iteration order, which is unspecified. The headers are
        // therefore sorted with String.compareTo and copied into a new LinkedHashMap, whose
        // insertion order is the order callers see.
        ArrayList<String> headers = new ArrayList<>();
        headers.addAll(results.keySet());
        Collections.sort(headers);

        LinkedHashMap<String,ArrayList<Drug>> sorted = new LinkedHashMap<>();
        for (String header : headers){
            ArrayList<Drug> drugList = results.get(header);
            // Each list is sorted in place with byActiveThenName, so drugs active in this form
            // come first.
            Collections.sort(drugList,byActiveThenName);
            sorted.put(header,drugList);
        }

        return sorted;
    }

    /**
     * Same algorithm as groupDrugsByFormForAtc, with drugs, forms and drug-form pairs selected
     * through drug_ftgs for one FTG id instead of drug_atcs.
     */
    public LinkedHashMap<String,ArrayList<Drug>> groupDrugsByFormForFtg(Integer fId)
    {
        LinkedHashMap<String,ArrayList<Drug>> results = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        HashMap<Integer, HashSet<Integer>> activeDrugForms = new HashMap<>();

        if (fId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_ftgs WHERE ftg_id = " + fId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Drug drug = readDrug(cursor);
            drugs.put(drug.id, drug);

            cursor.moveToNext();
        }
        cursor.close();

        //Parse forms
        HashMap<Integer,String> forms = new HashMap<>();

        // Headers are limited to forms named as drug_form_id in this FTG's drug_ftgs rows that
        // also occur in drug_forms.
        cursor = database.rawQuery("SELECT * FROM plaintext.forms WHERE _id IN (SELECT form_id FROM plaintext.drug_forms WHERE form_id IN (SELECT drug_form_id FROM plaintext.drug_ftgs WHERE ftg_id= "+fId+"));",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            forms.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("form_name_ru")));

            cursor.moveToNext();
        }
        cursor.close();

        //Load all drug form combinations
        HashMap<Integer, HashSet<Integer>> formDrug = new HashMap<>();
        // Pairs cover every form of the FTG's drugs; only pairs with is_active equal to 1 mark the
        // listed copy as active.
        cursor = database.rawQuery("SELECT * FROM plaintext.drug_forms WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_ftgs WHERE ftg_id= "+fId+");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final int drugId = cursor.getInt(cursor.getColumnIndex("drug_id"));
            final int formId = cursor.getInt(cursor.getColumnIndex("form_id"));

            final int is_active = cursor.getInt(cursor.getColumnIndex("is_active"));
            if (is_active == 1) {

                if (!activeDrugForms.containsKey(drugId))
                    activeDrugForms.put(drugId,new HashSet<Integer>());

                activeDrugForms.get(drugId).add(formId);
            }

            if (!formDrug.containsKey(drugId))
                formDrug.put(drugId, new HashSet<Integer>());

            formDrug.get(drugId).add(formId);

            cursor.moveToNext();
        }
        cursor.close();

        //Group drugs by forms
        for (Map.Entry<Integer,String> form : forms.entrySet())
        {
            // One list per form name; a repeated name keeps only the list built last.
            String header = form.getValue();

            ArrayList<Drug> formDrugs = new ArrayList<>();

            for (Map.Entry<Integer, HashSet<Integer>> drugMap : formDrug.entrySet())
            {
                if (drugMap.getValue().contains(form.getKey())) {

                    Drug drug = new Drug(drugs.get(drugMap.getKey()));

                    final boolean isActive =
                            (activeDrugForms.containsKey(drugMap.getKey()) && activeDrugForms.get(drugMap.getKey()).contains(form.getKey())) ;

                    drug.is_active = isActive;

                    formDrugs.add(drug);
                }
            }

            results.put(header,formDrugs);
        }


        // Sorting the headers and then each list gives a fixed display order that does not depend
        // on HashMap iteration.
        ArrayList<String> headers = new ArrayList<>();
        headers.addAll(results.keySet());
        Collections.sort(headers);

        LinkedHashMap<String,ArrayList<Drug>> sorted = new LinkedHashMap<>();
        for (String header : headers){
            ArrayList<Drug> drugList = results.get(header);
            Collections.sort(drugList,byActiveThenName);
            sorted.put(header,drugList);
        }

        return sorted;
    }

    /**
     * Same algorithm again, keyed by a molecule id through drug_molecules. Headers are the forms
     * referenced in that molecule's drug_molecules rows, and each lists the drugs containing the
     * molecule that have the form.
     */
    public LinkedHashMap<String,ArrayList<Drug>> groupDrugsByFormForMolecule(Integer fId)
    {
        LinkedHashMap<String,ArrayList<Drug>> results = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();
        HashMap<Integer, HashSet<Integer>> activeDrugForms = new HashMap<>();

        if (fId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id = " + fId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Drug drug = readDrug(cursor);
            drugs.put(drug.id, drug);

            cursor.moveToNext();
        }
        cursor.close();

        //Parse forms
        HashMap<Integer,String> forms = new HashMap<>();

        // The middle subquery keeps only form ids that also appear in drug_forms.
        cursor = database.rawQuery("SELECT * FROM plaintext.forms WHERE _id IN (SELECT form_id FROM plaintext.drug_forms WHERE form_id IN (SELECT drug_form_id FROM plaintext.drug_molecules WHERE molecule_id= "+ fId +"));",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            forms.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("form_name_ru")));

            cursor.moveToNext();
        }
        cursor.close();

        //Load all drug form combinations
        HashMap<Integer, HashSet<Integer>> formDrug = new HashMap<>();
        // Every drug_forms pair of the drugs containing the molecule, used both for membership
        // under a header and for the per-form active flag.
        cursor = database.rawQuery("SELECT * FROM plaintext.drug_forms WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id= "+ fId +");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final int drugId = cursor.getInt(cursor.getColumnIndex("drug_id"));
            final int formId = cursor.getInt(cursor.getColumnIndex("form_id"));

            final int is_active = cursor.getInt(cursor.getColumnIndex("is_active"));
            if (is_active == 1) {

                if (!activeDrugForms.containsKey(drugId))
                    activeDrugForms.put(drugId,new HashSet<Integer>());

                activeDrugForms.get(drugId).add(formId);
            }

            if (!formDrug.containsKey(drugId))
                formDrug.put(drugId, new HashSet<Integer>());

            formDrug.get(drugId).add(formId);

            cursor.moveToNext();
        }
        cursor.close();

        //Group drugs by forms
        for (Map.Entry<Integer,String> form : forms.entrySet())
        {
            String header = form.getValue();

            ArrayList<Drug> formDrugs = new ArrayList<>();

            // A drug whose pair for this form has is_active other than 1 is still listed, only
            // with is_active false.
            for (Map.Entry<Integer, HashSet<Integer>> drugMap : formDrug.entrySet())
            {
                if (drugMap.getValue().contains(form.getKey())) {

                    Drug drug = new Drug(drugs.get(drugMap.getKey()));

                    final boolean isActive =
                            (activeDrugForms.containsKey(drugMap.getKey()) && activeDrugForms.get(drugMap.getKey()).contains(form.getKey())) ;

                    drug.is_active = isActive;

                    formDrugs.add(drug);
                }
            }

            results.put(header,formDrugs);
        }


        ArrayList<String> headers = new ArrayList<>();
        headers.addAll(results.keySet());
        Collections.sort(headers);

        LinkedHashMap<String,ArrayList<Drug>> sorted = new LinkedHashMap<>();
        for (String header : headers){
            ArrayList<Drug> drugList = results.get(header);
            Collections.sort(drugList,byActiveThenName);
            sorted.put(header,drugList);
        }

        return sorted;
    }

    /**
     * MKB counterpart of searchAtc: the normalised query runs against mkb_10_2017_search_cache,
     * and hits are mapped back to mkb_10_2017 rows by rowid, returned unsorted.
     */
    public Collection<RefBookItem> searchMkb(final String query)
    {
        ArrayList<RefBookItem> results = new ArrayList<>();

        final SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final Cursor cursor = database.rawQuery("SELECT * FROM plaintext.mkb_10_2017 WHERE rowid in (SELECT mkb_10_2017_sc_row_id FROM plaintext.mkb_10_2017_search_cache WHERE mkb_10_2017_sc_data MATCH '" + toMatchQuery(query) + "');", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            RefBookItem mkb = readMkbItem(cursor);
            results.add(mkb);

            cursor.moveToNext();
        }

        cursor.close();

        return results;
    }

    /**
     * Turns every row from the cursor's current position to the end into a SearchItem. Callers
     * must call moveToFirst before and close the cursor after, since this method does neither.
     * Column indexes are looked up once before the loop.
     */
    private ArrayList<SearchItem> readSearchItems(Cursor cursor)
    {
        ArrayList<SearchItem> results = new ArrayList<>();

        int columnIndexRowID = cursor.getColumnIndex("rowid");
        int columnIndexTitle = cursor.getColumnIndex("search_cache_title");
        int columnIndexData = cursor.getColumnIndex("search_cache_data");
        int columnIndexObjectId = cursor.getColumnIndex("search_cache_object_id");
        int columnIndexObjectStrId = cursor.getColumnIndex("search_cache_object_str_id");
        int columnIndexObjectType = cursor.getColumnIndex("search_cache_object_type");
        int columnIndexNumber = cursor.getColumnIndex("search_cache_number");

        while (!cursor.isAfterLast()) {

            SearchItem pattern = new SearchItem();

            pattern.rowId = cursor.getInt(columnIndexRowID);
            pattern.title = cursor.getString(columnIndexTitle);
            pattern.data = cursor.getString(columnIndexData);
            pattern.objectId = cursor.getInt(columnIndexObjectId);
            pattern.objectStrId = cursor.getString(columnIndexObjectStrId);
            pattern.objectType = cursor.getInt(columnIndexObjectType);
            pattern.number = cursor.getInt(columnIndexNumber);

            results.add(pattern);
            cursor.moveToNext();
        }

        return results;
    }

    /**
     * Runs a full-text search over the whole search cache. searchFormula is appended after MATCH
     * as SQL text, so it must already be a quoted literal, as searchDrugsByQuery builds it.
     */
    public ArrayList<SearchItem> searchAllItems(final String searchFormula) {

        System.currentTimeMillis();
        ArrayList<SearchItem> findings = new ArrayList<SearchItem>();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        // rowid is selected besides * because SELECT * does not include a table's implicit rowid,
        // and readSearchItems reads it.
        final String query = "SELECT rowid,* FROM plaintext.search_cache WHERE search_cache_data MATCH " + searchFormula + ";";
        System.currentTimeMillis();
        Cursor cursor = database.rawQuery(query, null);

        System.currentTimeMillis();
        cursor.moveToFirst();

        System.currentTimeMillis();
        findings = readSearchItems(cursor);
        System.currentTimeMillis();

        cursor.close();

        return findings;
    }

    /**
     * Same search restricted to cache rows with search_cache_object_type 1 and search_cache_number
     * 1; the formula is again inserted as SQL text after MATCH.
     */
    public ArrayList<SearchItem> searchPrimaryItems(final String searchFormula) {

        ArrayList<SearchItem> findings = new ArrayList<SearchItem>();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final String query = "SELECT rowid,* FROM plaintext.search_cache WHERE "
                + "search_cache_object_type = 1 AND "
                + "search_cache_number=1 AND "
                + "search_cache_data MATCH " + searchFormula + ";";

        Cursor cursor = database.rawQuery(query, null);

        cursor.moveToFirst();

        findings = readSearchItems(cursor);

        cursor.close();

        return findings;
    }

    /**
     * Normalises the text and wraps it in single quotes before the primary-only search. For
     * example, "Аспирин" becomes '*асперен*', since each и is folded to е.
     */
    public Collection<SearchItem> searchDrugItems(final String queryString)
    {
        return searchPrimaryItems("'" + toMatchQuery(queryString) + "'");
    }

    /**
     * Commas become spaces before normalising, so a list of names turns into a multi-word formula.
     * "ибупрофен, кодеин" yields (*ебупрафен* AND *кадеен*) OR *ебупрафенкадеен*, which is then
     * quoted and searched across all cache rows.
     */
    public Collection<SearchItem> searchDrugsByQuery(final String query)
    {
        System.currentTimeMillis();
        final String searchFormula = toMatchQuery(query.replace(",", " ").trim());
        return searchAllItems("'" + searchFormula + "'");
    }

    /**
     * FTG counterpart of searchAtc, mapping matches in ftg_search_cache back to ftg rows through
     * ftg_sc_row_id and reading them with readFtgItem.
     */
    public Collection<RefBookItem> searchFtgs(final String query)
    {
        ArrayList<RefBookItem> results = new ArrayList<>();

        final SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final Cursor cursor = database.rawQuery("SELECT * FROM plaintext.ftg WHERE rowid in (SELECT ftg_sc_row_id FROM plaintext.ftg_search_cache WHERE ftg_sc_data MATCH '" + toMatchQuery(query) + "');", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            RefBookItem ftg = readFtgItem(cursor);
            results.add(ftg);

            cursor.moveToNext();
        }

        cursor.close();

        return results;
    }

    /**
     * Reads only _id and the Russian title; the other RefBookItem fields stay at their defaults.
     */
    private RefBookItem readFtgItem(Cursor cursor)
    {
        final int _id = cursor.getInt(cursor.getColumnIndex("_id"));

        RefBookItem ftg = new RefBookItem();
        ftg._id = _id;
        ftg.ru = cursor.getString(cursor.getColumnIndex("ftg_title_ru"));
        return ftg;
    }

    /**
     * Loads every FTG with the same two fields as readFtgItem and sorts the list by Russian title.
     */
    public ArrayList<RefBookItem> getAllFtgs()
    {
        ArrayList<RefBookItem> results = new ArrayList<>();

        final SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final Cursor cursor = database.rawQuery("SELECT * FROM plaintext.ftg", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            final int _id = cursor.getInt(cursor.getColumnIndex("_id"));

            RefBookItem item = new RefBookItem();
            item._id = _id;
            item.ru = cursor.getString(cursor.getColumnIndex("ftg_title_ru"));

            results.add(item);

            cursor.moveToNext();
        }

        cursor.close();

        Collections.sort(results, new Comparator<RefBookItem>()
        {
            @Override
            public int compare(RefBookItem lhs, RefBookItem rhs)
            {
                // An empty or null title on either side compares as equal to the other item.
                if (TextUtils.isEmpty(lhs.ru) || TextUtils.isEmpty(rhs.ru))
                    return 0;

                return lhs.ru.compareTo(rhs.ru);
            }
        });

        return results;
    }

    /**
     * Adds drug_id, drug_name and form_name to a message map when its message_id is
     * instruction_added or pdf_instruction_added and it carries a non-empty instructions_v1_key.
     * The key is matched with LIKE against drug_instructions twice, once for the form name and
     * once for the drug. Each lookup must return exactly one row, otherwise the map is left
     * unchanged. Any exception inside the lookups is logged and not rethrown.
     */
    public void enrichInstructionMessage(final Map<String, String> data)
    {
        if (!data.containsKey("message_id"))
            return;

        if (!data.get("message_id").equals("instruction_added") && !data.get("message_id").equals("pdf_instruction_added"))
            return;

        if (!data.containsKey("instructions_v1_key"))
            return;

        if (TextUtils.isEmpty(data.get("instructions_v1_key")))
            return;

        try {

            String formName = "";
            String drugId = "";
            String drugName = "";

            {
                final String query = "SELECT form_name_ru FROM plaintext.forms WHERE _id IN (SELECT drug_form_id FROM drug_instructions WHERE drug_instruction_key LIKE ?);";

                SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

                Cursor cursor = database.rawQuery(query, new String[]{data.get("instructions_v1_key")});

                cursor.moveToFirst();

                // Zero or several matching forms leave the map untouched; the cursor is closed
                // before returning.
                if (cursor.getCount() != 1) {
                    cursor.close();
                    return;
                }

                formName = cursor.getString(cursor.getColumnIndex("form_name_ru"));

                cursor.close();
            }

            {
                // The same key finds the owning drug's string id and Russian name; again exactly
                // one row is required.
                final String query = "SELECT drug_str_id,drug_name_ru FROM drugs WHERE _id IN (SELECT drug_id FROM drug_instructions WHERE drug_instruction_key LIKE ?);";

                SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

                Cursor cursor = database.rawQuery(query, new String[]{data.get("instructions_v1_key")});

                cursor.moveToFirst();

                if (cursor.getCount() != 1) {
                    cursor.close();
                    return;
                }
                drugId = cursor.getString(cursor.getColumnIndex("drug_str_id"));
                drugName = cursor.getString(cursor.getColumnIndex("drug_name_ru"));

                cursor.close();
            }

            // All three values must be non-empty, and the map is written only after both lookups
            // have succeeded.
            if (TextUtils.isEmpty(formName) || TextUtils.isEmpty(drugId) || TextUtils.isEmpty(drugName))
                return;

            data.put("drug_id", drugId);
            data.put("drug_name",drugName);
            data.put("form_name",formName);
        }
        catch (Exception e) {
            // Errors are only logged, so the caller sees no exception and the map keeps whatever
            // it held.
            Log.e(logTag, "" + e.getMessage());
        }
    }

    /**
     * Groups the drugs of one FTG by their exact set of molecules. Each header is the set's
     * Russian molecule names, sorted and joined by ", ". Three queries load the drugs, the
     * molecule names and the drug-molecule pairs. The distinct sets are then collected and named,
     * and each set gets the drugs whose set equals it.
     */
    public LinkedHashMap<String,ArrayList<Drug>> groupDrugsByMoleculeForFtg(Integer fId)
    {
        LinkedHashMap<String,ArrayList<Drug>> results = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();

        if (fId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_ftgs WHERE ftg_id = " + fId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Drug drug = readDrug(cursor);
            drugs.put(drug.id, drug);

            cursor.moveToNext();
        }
        cursor.close();

        //Parse molecules
        HashMap<Integer,String> molecules = new HashMap<>();

        // Names are loaded for every molecule of the FTG's drugs, keyed by the molecules table's
        // _id.
        cursor = database.rawQuery("SELECT * FROM molecules WHERE _id IN (SELECT molecule_id FROM plaintext.drug_molecules WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_ftgs WHERE ftg_id= "+fId+"));",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            Molecule molecule = readMolecule(cursor);
            molecules.put(molecule.molecule_id,
                    molecule.molecule_ru);

            cursor.moveToNext();
        }
        cursor.close();

        //Load all drug molecule combinations
        HashMap<Integer, HashSet<Integer>> moleculeDrug = new HashMap<>();
        cursor = database.rawQuery("SELECT * FROM plaintext.drug_molecules WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_ftgs WHERE ftg_id= "+fId+");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final int drugId = cursor.getInt(cursor.getColumnIndex("drug_id"));
            final int moleculeId = cursor.getInt(cursor.getColumnIndex("molecule_id"));

            if (!moleculeDrug.containsKey(drugId))
                moleculeDrug.put(drugId, new HashSet<Integer>());

            moleculeDrug.get(drugId).add(moleculeId);

            cursor.moveToNext();
        }
        cursor.close();

        // HashSet equality is by content, so drugs whose molecule sets hold the same ids collapse
        // into one entry here whatever their insertion order.
        HashSet<HashSet<Integer>> molecules_sets = new HashSet<>();
        molecules_sets.addAll(moleculeDrug.values());

        //Collect names for molecule ids
        HashMap<HashSet<Integer>,String> set_names = new HashMap<>();

        // Example: molecule 10 named "Кодеин" and 11 named "Парацетамол", with drugs 1 → {10, 11},
        // 2 → {11, 10} and 3 → {10}, give two sets named "Кодеин, Парацетамол" and "Кодеин". Drugs
        // 1 and 2 share the first header.
        for (HashSet<Integer> molecule_ids : molecules_sets) {

            //Sort by name
            ArrayList<String> sorted_names = new ArrayList<>();
            for (Integer id : molecule_ids) {
                // Ids with no loaded name are left out of the header, so two different sets can
                // end up with the same name.
                if (molecules.containsKey(id))
                    sorted_names.add(molecules.get(id));
            }

            Collections.sort(sorted_names);

            //Make names
            String names = "";
            for (String name : sorted_names) {
                // A separator goes before a name only when names already holds text, so an empty
                // name adds nothing and no separator follows it.
                if (!TextUtils.isEmpty(names))
                    names += ", ";
                names += name;

            }

            //Add the name
            set_names.put(molecule_ids,names);
        }

        //Group drugs by molecule sets
        for (HashSet<Integer> molecule_ids : molecules_sets) {

            // If two sets share a header, the later put replaces the earlier set's list with a
            // fresh one.
            results.put(set_names.get(molecule_ids), new ArrayList<Drug>());

            for (Map.Entry<Integer, HashSet<Integer>> drugMap : moleculeDrug.entrySet() )
            {
                // Only an exact set match counts, so a drug with {10, 11} is not listed under
                // {10}.
                if (drugMap.getValue().equals(molecule_ids))
                    results.get(set_names.get(molecule_ids)).add(drugs.get(drugMap.getKey()));
            }

        }


        // Headers are sorted alphabetically and each list is ordered active first, then by name,
        // as in the form groupings.
        ArrayList<String> headers = new ArrayList<>();
        headers.addAll(results.keySet());
        Collections.sort(headers);

        LinkedHashMap<String,ArrayList<Drug>> sorted = new LinkedHashMap<>();
        for (String header : headers){
            ArrayList<Drug> drugList = results.get(header);
            Collections.sort(drugList,byActiveThenName);
            sorted.put(header,drugList);
        }

        return sorted;
    }

    /**
     * Groups the drugs containing one molecule by FTG: each FTG title linked to any of those drugs
     * becomes a header listing the drugs linked to it. Unlike the form groupings, the same Drug
     * object is added to every matching list and keeps the is_active read from the drugs row.
     */
    public LinkedHashMap<String,ArrayList<Drug>> groupDrugsByFtgForMolecule(Integer mId)
    {
        LinkedHashMap<String,ArrayList<Drug>> results = new LinkedHashMap<>();
        HashMap<Integer, Drug> drugs = new HashMap<>();

        if (mId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id = " + mId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Drug drug = readDrug(cursor);
            drugs.put(drug.id, drug);

            cursor.moveToNext();
        }
        cursor.close();

        //Parse FTGs
        HashMap<Integer,String> ftgs = new HashMap<>();

        cursor = database.rawQuery("SELECT * FROM plaintext.ftg WHERE _id IN (SELECT ftg_id FROM plaintext.drug_ftgs WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id= "+mId+"));",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            ftgs.put(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("ftg_title_ru")));

            cursor.moveToNext();
        }
        cursor.close();

        //Load all drug FTG combinations
        HashMap<Integer, HashSet<Integer>> ftgDrug = new HashMap<>();
        // Maps each drug id to all of its FTG ids, so a drug linked to several FTGs appears under
        // each title.
        cursor = database.rawQuery("SELECT * FROM plaintext.drug_ftgs WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id= "+mId+");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final int drugId = cursor.getInt(cursor.getColumnIndex("drug_id"));
            final int ftgId = cursor.getInt(cursor.getColumnIndex("ftg_id"));

            if (!ftgDrug.containsKey(drugId))
                ftgDrug.put(drugId, new HashSet<Integer>());

            ftgDrug.get(drugId).add(ftgId);

            cursor.moveToNext();
        }
        cursor.close();

        //Group drugs by ftg
        for (Map.Entry<Integer,String> ftg : ftgs.entrySet())
        {
            // Two FTGs with the same Russian title share a key, and the later list replaces the
            // earlier.
            String header = ftg.getValue();

            ArrayList<Drug> ftgDrugs = new ArrayList<>();

            for (Map.Entry<Integer, HashSet<Integer>> drugMap : ftgDrug.entrySet())
            {
                if (drugMap.getValue().contains(ftg.getKey())) {
                    ftgDrugs.add(drugs.get(drugMap.getKey()));
                }
            }

            results.put(header,ftgDrugs);
        }


        ArrayList<String> headers = new ArrayList<>();
        headers.addAll(results.keySet());
        Collections.sort(headers);

        LinkedHashMap<String,ArrayList<Drug>> sorted = new LinkedHashMap<>();
        for (String header : headers){
            ArrayList<Drug> drugList = results.get(header);
            Collections.sort(drugList,byActiveThenName);
            sorted.put(header,drugList);
        }

        return sorted;
    }

    /**
     * Same set-based grouping as groupDrugsByMoleculeForFtg, for the drugs that contain the given
     * molecule. formDrug here maps drug id to molecule ids, so every set contains moleculeId and
     * each header names the molecule together with its co-ingredients.
     */
    public LinkedHashMap<String,ArrayList<Drug>> groupDrugsByMoleculeCombination(Integer moleculeId)
    {
        LinkedHashMap<String,ArrayList<Drug>> results = new LinkedHashMap<>();

        //Parse drug details
        HashMap<Integer, Drug> drugs = new HashMap<>();


        if (moleculeId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        //Load drugs containing the molecule
        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id = " + moleculeId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            Drug drug = readDrug(cursor);
            drugs.put(drug.id, drug);

            cursor.moveToNext();
        }
        cursor.close();

        //Collect molecule names

        HashMap<Integer,String> molecules = new HashMap<>();

        // Names are loaded for all molecules of those drugs, not just the given one, since headers
        // name whole combinations.
        cursor = database.rawQuery("SELECT * FROM molecules WHERE _id IN (SELECT molecule_id FROM plaintext.drug_molecules WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id= "+moleculeId+"));",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            Molecule molecule = readMolecule(cursor);
            molecules.put(molecule.molecule_id,
                    molecule.molecule_ru);

            cursor.moveToNext();
        }
        cursor.close();

        //Load all drug molecule combinations
        HashMap<Integer, HashSet<Integer>> formDrug = new HashMap<>();
        cursor = database.rawQuery("SELECT * FROM plaintext.drug_molecules WHERE drug_id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id= "+moleculeId+");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final int drugId = cursor.getInt(cursor.getColumnIndex("drug_id"));
            final int formId = cursor.getInt(cursor.getColumnIndex("molecule_id"));

            if (!formDrug.containsKey(drugId))
                formDrug.put(drugId, new HashSet<Integer>());

            formDrug.get(drugId).add(formId);

            cursor.moveToNext();
        }
        cursor.close();

        // Duplicate sets collapse by content, giving one header per distinct combination.
        HashSet<HashSet<Integer>> molecules_sets = new HashSet<>();
        molecules_sets.addAll(formDrug.values());

        //Collect names for molecule ids
        HashMap<HashSet<Integer>,String> set_names = new HashMap<>();

        for (HashSet<Integer> molecule_ids : molecules_sets) {

            //Sort by name
            ArrayList<String> sorted_names = new ArrayList<>();
            for (Integer id : molecule_ids) {
                if (molecules.containsKey(id))
                    sorted_names.add(molecules.get(id));
            }

            Collections.sort(sorted_names);

            //Make names
            String names = "";
            for (String name : sorted_names) {
                if (!TextUtils.isEmpty(names))
                    names += ", ";
                names += name;

            }

            //Add the name
            set_names.put(molecule_ids,names);
        }

        //Group drugs by molecule sets
        for (HashSet<Integer> molecule_ids : molecules_sets) {

            results.put(set_names.get(molecule_ids), new ArrayList<Drug>());

            for (Map.Entry<Integer, HashSet<Integer>> drugMap : formDrug.entrySet() )
            {
                // A drug is listed only under the set equal to its own full molecule set.
                if (drugMap.getValue().equals(molecule_ids))
                    results.get(set_names.get(molecule_ids)).add(drugs.get(drugMap.getKey()));
            }

        }

        // Final ordering matches the other groupings: alphabetical headers, active drugs first in
        // each list.
        ArrayList<String> headers = new ArrayList<>();
        headers.addAll(results.keySet());
        Collections.sort(headers);

        LinkedHashMap<String,ArrayList<Drug>> sorted = new LinkedHashMap<>();
        for (String header : headers){
            ArrayList<Drug> drugList = results.get(header);
            Collections.sort(drugList,byActiveThenName);
            sorted.put(header,drugList);
        }

        return sorted;
    }

    /**
     * Lowercases the word, turns each listed punctuation or whitespace character into a space,
     * collapses double spaces twice and trims; null or empty input gives "". Two passes do not
     * collapse every run: five spaces shrink to three and then to two, which the loop in
     * toMatchQuery finishes.
     */
    private String stripPunctuation(String word)
    {
        if (TextUtils.isEmpty(word))
            return "";

        final String s = word.toLowerCase()
            .replace("\n", " ")
            .replace("\r", " ")
            .replace("\t", " ")
            .replace("-", " ")
            .replace("+", " ")
            .replace("_", " ")
            .replace(" ", " ")
            .replace(".", " ")
            .replace("\"", " ")
            .replace("\\", " ")
            .replace("/", " ")
            .replace("`", " ")
            .replace("'", " ")
            .replace("?", " ")
            .replace(":", " ")
            .replace("(", " ")
            .replace(")", " ")
            .replace("  "," ")
            .replace("  "," ");

        return s.trim();
    }

    // Builds a full-text MATCH expression with letters folded to a common spelling
    private String toMatchQuery(final String s)
    {
        // Empty or null input returns "", which callers still wrap into a MATCH literal.
        if (TextUtils.isEmpty(s))
            return "";

        // Lowercasing happens here and again inside stripPunctuation; the loop below then reduces
        // every run of spaces to one.
        String newS = stripPunctuation(s.toLowerCase().trim());

        while (newS.contains("  "))
            newS = newS.replace("  "," ");

        // Folds letters so spelling variants meet: э and ё become е, ю becomes у, о becomes а, and
        // й becomes е by way of и. The order matters, because й is turned into и before и is
        // turned into е; swapping those two replacements would leave й as и.
        newS = newS
                .replace("э","е")
                .replace("ю","у")
                .replace("ё","е")
                .replace("й","и")
                .replace("и","е")
                .replace("о","а")
                .trim();

        // One word becomes *word*. Several words become a conjunction of wildcard terms, OR the
        // words joined without spaces: "анти вирус" gives (*анте* AND *верус*) OR *антеверус*.
        String results = "";
        if (newS.contains(" "))
            results = "(*"+newS.replace(" ","* AND *")+"*)" + " OR " + "*"+newS.replace(" ","")+"*";
        else
            results = "*"+newS+"*";

        return results.trim();
    }

    public DrugDao(Context context)
    {
        databaseHelper = new DrugsOpenHelper(context, getDatabaseKey());
        databaseHelper.getWritableDatabase(getDatabaseKey()).execSQL("PRAGMA cipher_memory_security = OFF;");
        databaseHelper.getWritableDatabase(getDatabaseKey()).execSQL("PRAGMA plaintext.cipher_memory_security = OFF;");
    }

    /**
     * Maps one drugs row to a Drug: integer flags are true when non-zero, and prices are read as
     * ints. The is_active set here comes from the drug row; the form groupings and the analog
     * lists overwrite it with per-form flags.
     */
    private Drug readDrug(final Cursor cursor)
    {
        final int is_homeopathy = cursor.getInt(cursor.getColumnIndex("drug_is_homeopathy"));
        final int is_reference = cursor.getInt(cursor.getColumnIndex("drug_is_reference"));
        final int is_active = cursor.getInt(cursor.getColumnIndex("drug_is_active"));

        Drug drug = new Drug();
        drug.id = cursor.getInt(cursor.getColumnIndex("_id"));
        drug.str_id = cursor.getString(cursor.getColumnIndex("drug_str_id"));
        drug.nameRu = cursor.getString(cursor.getColumnIndex("drug_name_ru"));
        drug.nameEn = cursor.getString(cursor.getColumnIndex("drug_name_en"));
        drug.is_homeopathy = is_homeopathy != 0;
        drug.is_reference = is_reference != 0 ;
        drug.is_active = is_active != 0;
        drug.priceFrom = cursor.getInt(cursor.getColumnIndex("drug_price_from"));
        drug.priceTo = cursor.getInt(cursor.getColumnIndex("drug_price_to"));
        return drug;
    }

    /**
     * Fills only the numeric id, taken from _id, and the two names; getDrugDetails reads
     * molecule_str_id itself.
     */
    private Molecule readMolecule(final Cursor cursor)
    {
        Molecule molecule = new Molecule();
        molecule.molecule_id = cursor.getInt(cursor.getColumnIndex("_id"));
        molecule.molecule_ru = cursor.getString(cursor.getColumnIndex("molecule_name_ru"));
        molecule.molecule_en = cursor.getString(cursor.getColumnIndex("molecule_name_en"));
        return molecule;
    }


    /**
     * Every drug, sorted by Russian name alone with byName, unlike the filtered lists, which put
     * active drugs first.
     */
    public ArrayList<Drug> getAllDrugs()
    {
        ArrayList<Drug> results = new ArrayList<>();

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs",null);

        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            final Drug drug = readDrug(cursor);
            results.add(drug);
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(results, byName);

        return results;
    }

    /**
     * Drugs linked to one ATC id through drug_atcs, sorted active first, then by name; a negative
     * id gives an empty list.
     */
    public ArrayList<Drug> getDrugsByAtc(Integer atcId)
    {
        ArrayList<Drug> results = new ArrayList<>();

        if (atcId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_atcs WHERE atc_id = " + atcId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final Drug drug = readDrug(cursor);

            results.add(drug);
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(results, byActiveThenName);

        return results;
    }

    /**
     * Drugs linked to one FTG id through drug_ftgs, with the same negative-id rule and ordering as
     * getDrugsByAtc.
     */
    public ArrayList<Drug> getDrugsByFtg(Integer ftgId)
    {
        ArrayList<Drug> results = new ArrayList<>();

        if (ftgId <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_ftgs WHERE ftg_id = " + ftgId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final Drug drug = readDrug(cursor);

            results.add(drug);
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(results, byActiveThenName);

        return results;
    }

    /**
     * Only mol.first is checked for a negative value. The query itself uses the id that
     * getMoleculeIdByStrId resolves from mol.second, which is -1 when no molecule matches.
     */
    public ArrayList<Drug> getDrugsByMolecule(Pair<Integer,String> mol)
    {
        ArrayList<Drug> results = new ArrayList<>();

        if (mol.first <  0)
            return results;

        System.currentTimeMillis();

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        final int internalId = getMoleculeIdByStrId(mol.second);

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (SELECT drug_id FROM plaintext.drug_molecules WHERE molecule_id = " + internalId + ");",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final Drug drug = readDrug(cursor);

            results.add(drug);
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(results, byActiveThenName);

        return results;
    }

    /**
     * Resolves a molecule's string id to its numeric _id by LIKE on the molecule_id column,
     * returning the first row's _id or -1 when nothing matches. The while loop with break reads at
     * most one row.
     */
    public int getMoleculeIdByStrId(final String strId)
    {
        final String query = "SELECT * FROM molecules WHERE molecule_id LIKE ?;";

        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(strId)});

        cursor.moveToFirst();

        int id = -1;
        while(!cursor.isAfterLast()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            break;
        }

        cursor.close();

        return id;
    }

    /**
     * Rows whose drug_is_homeopathy is exactly 1, sorted active first, then by name.
     */
    public ArrayList<Drug> getHomeopathyDrugs()
    {
        ArrayList<Drug> results = new ArrayList<>();

        System.currentTimeMillis();
        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Cursor cursor = database.rawQuery("SELECT * FROM drugs WHERE drug_is_homeopathy=1",null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            final Drug drug = readDrug(cursor);
            results.add(drug);
            cursor.moveToNext();
        }
        cursor.close();

        Collections.sort(results, byActiveThenName);

        return results;
    }

    /**
     * Sorts drugs with is_active true before false, then by Russian name with String.compareTo; if
     * either name is null, the pair counts as equal. For example, inactive "Аспирин" sorts after
     * active "Цитрамон".
     */
    private Comparator<? super Drug> byActiveThenName = new Comparator<Drug>()
    {
        @Override
        public int compare(Drug lhs, Drug rhs)
        {
            if (lhs.is_active != rhs.is_active) {
                if (lhs.is_active) {
                    return -1;
                } else {
                    return 1;
                }
            }

            if (lhs == null || rhs == null) {
                return 0;
            }
            if (lhs.nameRu == null || rhs.nameRu == null) {
                return 0;
            }

            return lhs.nameRu.compareTo(rhs.nameRu);
        }
    };

    /**
     * Plain comparison of Russian names, used only by getAllDrugs.
     */
    private Comparator<? super Drug> byName = new Comparator<Drug>()
    {
        @Override
        public int compare(Drug lhs, Drug rhs)
        {
            return lhs.nameRu.compareTo(rhs.nameRu);
        }
    };

    /**
     * Loads one drug with everything shown for it: per-form flags, instruction keys, molecules,
     * manufacturers, analogs, FTGs and, when PrefsManager is not initialised, ATC codes. It then
     * renders each form's molecule, ATC and FTG lists into HTML strings. drugId.first is the
     * numeric _id and drugId.second the string id; null comes back only when neither lookup finds
     * a row.
     */
    public Drug getDrugDetails(Pair<Integer, String> drugId)
    {
        SQLiteDatabase database = databaseHelper.getReadableDatabase(getDatabaseKey());

        Drug drug;

        {
            // First lookup by numeric _id; at most the first row is read.
            final String query = "SELECT * FROM drugs WHERE _id = " + String.valueOf(drugId.first) + ";";

            Cursor cursor = database.rawQuery(query, null);
            cursor.moveToFirst();

            drug = null;
            while(!cursor.isAfterLast())
            {
                drug = readDrug(cursor);
                break;
            }

            cursor.close();

            // The string id is the check. If the numeric lookup finds nothing, or finds a drug
            // with a different str_id, the drug is looked up again by str_id with LIKE; when that
            // finds nothing, drug keeps the result of the first lookup.
            if (drug == null || !drug.str_id.equals(drugId.second))
            {
                final String queryDrugByStrId = "SELECT * FROM drugs WHERE drug_str_id LIKE ?;";

                cursor = database.rawQuery(queryDrugByStrId, new String[]{String.valueOf(drugId.second)});
                cursor.moveToFirst();

                while(!cursor.isAfterLast())
                {
                    drug = readDrug(cursor);
                    break;
                }

                cursor.close();
            }

        }

        if (drug == null) {
            return null;
        }

        // Fill in forms
        final Cursor drugFormCursor = database.rawQuery("select * from plaintext.drug_forms where drug_id = " + drug.id + ";", null);
        drugFormCursor.moveToFirst();
        // Per-form flags from drug_forms are kept as id sets and applied to each DrugForm once the
        // forms are loaded.
        HashSet<Integer> referenceFormIds = new HashSet<>();
        HashSet<Integer> activeFormIds = new HashSet<>();
        while (!drugFormCursor.isAfterLast()) {
            // A form counts as reference or active only when the flag column equals 1.
            final boolean is_reference = drugFormCursor.getInt(drugFormCursor.getColumnIndex("is_reference")) == 1;
            final boolean is_active = drugFormCursor.getInt(drugFormCursor.getColumnIndex("is_active")) == 1;
            if (is_reference) {
                referenceFormIds.add(drugFormCursor.getInt(drugFormCursor.getColumnIndex("form_id")));
            }
            if (is_active) {
                activeFormIds.add(drugFormCursor.getInt(drugFormCursor.getColumnIndex("form_id")));
            }
            drugFormCursor.moveToNext();
        }
        drugFormCursor.close();

        // Instruction keys are keyed by form id. With several rows for one form the last one read
        // wins, and forms without a row get a null instruction_key.
        HashMap<Integer,String> instructions = new HashMap<>();
        final Cursor instructionFormCursor = database.rawQuery("SELECT * FROM drug_instructions WHERE drug_id = " + drug.id + ";", null);
        instructionFormCursor.moveToFirst();
        while (!instructionFormCursor.isAfterLast()) {
            instructions.put(
                    instructionFormCursor.getInt(instructionFormCursor.getColumnIndex("drug_form_id")),
                    instructionFormCursor.getString(instructionFormCursor.getColumnIndex("drug_instruction_key")));
            instructionFormCursor.moveToNext();
        }
        instructionFormCursor.close();

        // formHashMap lets the molecule, manufacturer, ATC and FTG rows below find their DrugForm
        // by form id; rows for forms not in this map are skipped.
        HashMap<Integer,DrugForm> formHashMap = new HashMap<>();
        drug.forms = new ArrayList<DrugForm>();
        final Cursor formCursor = database.rawQuery("SELECT * FROM plaintext.forms WHERE _id IN (SELECT form_id FROM plaintext.drug_forms WHERE drug_id = " + drug.id + ");", null);
        formCursor.moveToFirst();
        while (!formCursor.isAfterLast()) {
            DrugForm df = new DrugForm();

            df.drug_str_id = drug.str_id;
            df.composition_id = formCursor.getInt(formCursor.getColumnIndex("_id"));
            df.composition_name_ru = formCursor.getString(formCursor.getColumnIndex("form_name_ru"));
            df.instruction_key = instructions.get(df.composition_id);
            df.is_reference = referenceFormIds.contains(df.composition_id);
            df.is_active = activeFormIds.contains(df.composition_id);
            drug.forms.add(df);
            formHashMap.put(df.composition_id,df);
            formCursor.moveToNext();
        }
        formCursor.close();

        // Forms are ordered active first, then reference forms, then by Russian name.
        Collections.sort(drug.forms, new Comparator<DrugForm>() {
            @Override
            public int compare(DrugForm lhs, DrugForm rhs) {
                if (lhs.is_active != rhs.is_active) {
                    if (lhs.is_active) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                if (lhs.is_reference != rhs.is_reference) {
                    if (lhs.is_reference) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return lhs.composition_name_ru.compareTo(rhs.composition_name_ru);
            }
        });

        HashMap<Integer,Molecule> mols_dict = new HashMap<>();
        final Cursor molsCursor = database.rawQuery("SELECT * FROM molecules WHERE _id IN (SELECT molecule_id FROM plaintext.drug_molecules WHERE drug_id = " + drug.id + ");", null);
        molsCursor.moveToFirst();
        while (!molsCursor.isAfterLast()) {
            Molecule m = new Molecule();
            m.molecule_id = molsCursor.getInt(molsCursor.getColumnIndex("_id"));
            m.molecule_str_id = molsCursor.getString(molsCursor.getColumnIndex("molecule_id"));
            m.molecule_ru = molsCursor.getString(molsCursor.getColumnIndex("molecule_name_ru"));
            m.molecule_en = molsCursor.getString(molsCursor.getColumnIndex("molecule_name_en"));
            mols_dict.put(m.molecule_id, m);
            molsCursor.moveToNext();
        }
        molsCursor.close();

        final Cursor dmCursor = database.rawQuery("SELECT * FROM plaintext.drug_molecules WHERE drug_id = " + drug.id + ";", null);
        dmCursor.moveToFirst();
        while (!dmCursor.isAfterLast()) {
            final int formId = dmCursor.getInt(dmCursor.getColumnIndex("drug_form_id"));
            // Primary molecules are inserted at index 0 and the others appended, so rows A
            // (primary), B and C (primary), read in that order, give [C, A, B].
            boolean primary = dmCursor.getInt(dmCursor.getColumnIndex("molecule_is_primary")) != 0;

            final int moleculeId = dmCursor.getInt(dmCursor.getColumnIndex("molecule_id"));
            Molecule m = mols_dict.get(moleculeId);
            if ( m != null) {
                final DrugForm dform = formHashMap.get(formId);
                if (dform != null) {
                    if (primary) {
                        dform.molecules.add(0,m);
                    } else {
                        dform.molecules.add(m);
                    }
                }
            }
            dmCursor.moveToNext();
        }
        dmCursor.close();

        // Manufacturer names by id, for the lookup of the drug_manufacturers rows below.
        HashMap<Integer,String> mans_dict = new HashMap<>();
        final Cursor mansCursor = database.rawQuery("SELECT * FROM plaintext.manufacturers WHERE _id IN (SELECT distributor_id FROM plaintext.drug_manufacturers WHERE drug_id = " + drug.id + ");", null);
        mansCursor.moveToFirst();
        while (!mansCursor.isAfterLast()) {
            final int mid = mansCursor.getInt(mansCursor.getColumnIndex("_id"));
            final String ms = mansCursor.getString(mansCursor.getColumnIndex("distributors_name"));
            mans_dict.put(mid, ms);
            mansCursor.moveToNext();
        }
        mansCursor.close();

        final Cursor dr_mansCursor = database.rawQuery("SELECT * FROM plaintext.drug_manufacturers WHERE drug_id = " + drug.id + ";", null);
        dr_mansCursor.moveToFirst();
        while (!dr_mansCursor.isAfterLast()) {
            final int formId = dr_mansCursor.getInt(dr_mansCursor.getColumnIndex("drug_form_id"));
            final int manId = dr_mansCursor.getInt(dr_mansCursor.getColumnIndex("distributor_id"));
            // Rows with drug_is_fs_manufacturer equal to 1 go to fsManufacturersArray and all
            // other rows to manufacturersArray; unknown manufacturer ids or form ids are skipped.
            final boolean main = dr_mansCursor.getInt(dr_mansCursor.getColumnIndex("drug_is_fs_manufacturer")) == 1;

            final String ms = mans_dict.get(manId);
            if (ms != null) {
                final DrugForm dform = formHashMap.get(formId);
                if (dform != null) {
                    if (main) {
                        dform.fsManufacturersArray.add(ms);
                    } else {
                        dform.manufacturersArray.add(ms);
                    }
                }
            }
            dr_mansCursor.moveToNext();
        }
        dr_mansCursor.close();

        // For each form, the drug_analogs text for this drug and form is placed as is inside IN
        // (...) to fetch the analog drugs and their flags in the same form. If several rows exist,
        // the last one read is used.
        for (DrugForm dform : drug.forms) {
            String analogStr = "";
            final Cursor simCursor = database.rawQuery("SELECT drug_analogs FROM plaintext.drug_analogs WHERE drug_id = " + drug.id + " AND drug_form_id = " + dform.composition_id, null);
            simCursor.moveToFirst();
            while (!simCursor.isAfterLast()) {
                analogStr = simCursor.getString(simCursor.getColumnIndex("drug_analogs"));
                simCursor.moveToNext();
            }
            simCursor.close();
            // Flags come from the analog's own drug_forms row for this form, not from its drugs
            // row.
            final Cursor simdCursor = database.rawQuery("select * from plaintext.drug_forms where drug_id in (" + analogStr + ") AND form_id=" + dform.composition_id, null);
            simdCursor.moveToFirst();
            ArrayList<Integer> referenceDrugIds = new ArrayList<>();
            ArrayList<Integer> activeDrugIds = new ArrayList<>();
            while (!simdCursor.isAfterLast()) {
                final boolean is_reference = simdCursor.getInt(simdCursor.getColumnIndex("is_reference")) == 1;
                final boolean is_active = simdCursor.getInt(simdCursor.getColumnIndex("is_active")) == 1;
                if (is_reference) {
                    referenceDrugIds.add(simdCursor.getInt(simdCursor.getColumnIndex("drug_id")));
                }
                if (is_active) {
                    activeDrugIds.add(simdCursor.getInt(simdCursor.getColumnIndex("drug_id")));
                }

                simdCursor.moveToNext();
            }
            simdCursor.close();
            // Analog drug rows; each gets reference and active flags for this form from the lists
            // just built.
            final Cursor sdCursor = database.rawQuery("SELECT * FROM drugs WHERE _id IN (" + analogStr + ")", null);
            sdCursor.moveToFirst();
            while (!sdCursor.isAfterLast()) {
                final Drug sd = readDrug(sdCursor);
                sd.is_reference = referenceDrugIds.contains(sd.id);
                sd.is_active = activeDrugIds.contains(sd.id);
                // The drug itself is excluded from its own analog list.
                if (!sd.id.equals(drug.id)) {
                    dform.analogs.add(sd);
                }
                sdCursor.moveToNext();
            }
            sdCursor.close();
        }

        // Analogs are sorted after all forms are filled, active first, then by name.
        for (DrugForm dform : drug.forms) {
            Collections.sort(dform.analogs, byActiveThenName);
        }

        // ATC codes per form are loaded only when PrefsManager reports it is not initialised;
        // otherwise no ATC rows are added to any form.
        if (!PrefsManager.getInstance().isInitialized()) {

            HashMap<Integer,RefBookItem> atcs = new HashMap<>();
            final Cursor aCursor = database.rawQuery("SELECT * FROM plaintext.atc WHERE _id IN (SELECT atc_id FROM plaintext.drug_atcs WHERE drug_id = " + drug.id + ");", null);
            aCursor.moveToFirst();
            while (!aCursor.isAfterLast()) {
                final int aid = aCursor.getInt(aCursor.getColumnIndex("_id"));
                RefBookItem ft = new RefBookItem();

                ft._id = aid;
                ft.id =  aCursor.getString(aCursor.getColumnIndex("atc_id"));
                ft.ru = aCursor.getString(aCursor.getColumnIndex("atc_title_ru"));
                ft.en = aCursor.getString(aCursor.getColumnIndex("atc_title_en"));

                atcs.put(aid, ft);
                aCursor.moveToNext();
            }
            aCursor.close();

            // Links each ATC code to the form named by drug_form_id, so a code can be listed under
            // several forms.
            final Cursor daCursor = database.rawQuery("SELECT * FROM plaintext.drug_atcs WHERE drug_id = " + drug.id + ";", null);
            daCursor.moveToFirst();
            while (!daCursor.isAfterLast()) {
                final int formId = daCursor.getInt(daCursor.getColumnIndex("drug_form_id"));
                final int atcId = daCursor.getInt(daCursor.getColumnIndex("atc_id"));

                final RefBookItem ft = atcs.get(atcId);

                if (ft != null) {
                    final DrugForm dform = formHashMap.get(formId);
                    if (dform != null) {
                        dform.atc.add(ft);
                    }
                }
                daCursor.moveToNext();
            }
            daCursor.close();
        }

        // FTGs are filled on every call, with only _id and the Russian title, as in readFtgItem.
        HashMap<Integer,RefBookItem> ftgs = new HashMap<>();
        final Cursor ftgCursor = database.rawQuery("SELECT * FROM plaintext.ftg WHERE _id IN (SELECT ftg_id FROM plaintext.drug_ftgs WHERE drug_id = " + drug.id + ");", null);
        ftgCursor.moveToFirst();
        while (!ftgCursor.isAfterLast()) {
            final int fid = ftgCursor.getInt(ftgCursor.getColumnIndex("_id"));
            RefBookItem ft = new RefBookItem();

            ft._id = fid;
            ft.ru = ftgCursor.getString(ftgCursor.getColumnIndex("ftg_title_ru"));

            ftgs.put(fid, ft);
            ftgCursor.moveToNext();
        }
        ftgCursor.close();

        // Attaches each FTG to the forms named in drug_ftgs, skipping unknown FTG or form ids.
        final Cursor dfCursor = database.rawQuery("SELECT * FROM plaintext.drug_ftgs WHERE drug_id = " + drug.id + ";", null);
        dfCursor.moveToFirst();
        while (!dfCursor.isAfterLast()) {
            final int formId = dfCursor.getInt(dfCursor.getColumnIndex("drug_form_id"));
            final int ftgId = dfCursor.getInt(dfCursor.getColumnIndex("ftg_id"));

            final RefBookItem ft = ftgs.get(ftgId);

            if (ft != null) {
                final DrugForm dform = formHashMap.get(formId);
                if (dform != null) {
                    dform.ftg.add(ft);
                }
            }
            dfCursor.moveToNext();
        }
        dfCursor.close();

        // Each form's lists become HTML strings separated by <br><br>. A molecule becomes a link
        // whose href is molecule_id= plus its numeric id: molecule 12 named "Парацетамол" /
        // "Paracetamol" gives <a
        // href="molecule_id=12">Парацетамол<br><small>Paracetamol</small></a>.
        for (DrugForm drugForm : drug.forms) {

            drugForm.molecules_info = "";
            drugForm.atc_info = "";
            drugForm.ftg_info = "";

            if (drugForm.molecules != null) {
                for (Molecule mol : drugForm.molecules) {
                    if (mol==null)
                        continue;
                    if (!TextUtils.isEmpty(drugForm.molecules_info))
                        drugForm.molecules_info +="<br><br>";
                    drugForm.molecules_info +="<a href=\"molecule_id="+mol.molecule_id+"\">"+mol.molecule_ru;
                    if (!TextUtils.isEmpty(mol.molecule_en))
                        drugForm.molecules_info += "<br><small>"+mol.molecule_en+"</small>";
                    drugForm.molecules_info +="</a>";
                }
            }

            if (drugForm.atc != null) {
                for (RefBookItem atc : drugForm.atc) {
                    if (atc == null)
                        continue;
                    if (!TextUtils.isEmpty(drugForm.atc_info))
                        drugForm.atc_info +="<br><br>";
                    // ATC lines read "code - Russian <small>(English)</small>" when a Russian
                    // title exists, otherwise "code - English".
                    final String info = !TextUtils.isEmpty(atc.ru)
                            ? atc.id+" - "+atc.ru+" <small>("+atc.en+")</small>"
                            : atc.id+" - "+atc.en;
                    drugForm.atc_info += info;
                }
            }

            if (drugForm.ftg != null) {
                for (RefBookItem ftg : drugForm.ftg) {
                    if (ftg == null)
                        continue;
                    if (!TextUtils.isEmpty(drugForm.ftg_info))
                        drugForm.ftg_info +="<br><br>";
                    // FTG lines are just the Russian titles.
                    drugForm.ftg_info += ftg.ru;
                }
            }
        }

        return drug;
    }
}
