/*
 * A plain holder with no logic; its fields are filled by the code that uses it.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

/** One form of a drug with its substances, analogs, ATC and FTG groups and manufacturers. */
public class DrugForm {
    public int composition_id;
    public String composition_name_ru;
    public String drug_str_id;
    public String instruction_key;
    public boolean is_active;
    public boolean is_reference;
    public String molecules_info;
    public String atc_info;
    public String ftg_info;
    /**
     * Every list starts empty rather than null, so callers can add to it or iterate it without a
     * null check.
     */
    public ArrayList<Molecule> molecules = new ArrayList<>();
    public ArrayList<Drug> analogs = new ArrayList<>();
    public ArrayList<RefBookItem> atc = new ArrayList<>();
    public ArrayList<RefBookItem> ftg = new ArrayList<>();
    public ArrayList<String> manufacturersArray = new ArrayList<>();
    public ArrayList<String> fsManufacturersArray = new ArrayList<>();
}
