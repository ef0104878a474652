/*
 * A plain holder with no logic. It carries the text sections as strings, the exists flag and
 * source, and two separate PdfFile fields, pdf and local_pdf.
 */
package ru.telrira.drugs.model;

/** An instruction document; field names are the document keys. */
public class Instruction {
    public String sha1;
    public boolean exists;
    public String source;
    public String drug_str_id;
    public String pharmaceutical_form_str_id;
    public String pharmaceutical_form;
    public String what_contains;
    public String description;
    public String pharmacodynamics;
    public String pharmacokinetics;
    public String indications_for_use;
    public String contraindications;
    public String precautions;
    public String use_in_pregnancy_and_lactation;
    public String dosage_and_administration;
    public String adverse_effects;
    public String overdosage;
    public String interactions_with_other_medicines;
    public String special_warnings;
    public String effects_on_the_ability_to_drive_and_use_machines;
    public String presentation;
    public String storage_conditions;
    public String shelf_life;
    public String conditions_of_leave_from_pharmacies;
    public String changing_drug_name;
    public String brand_site;
    public String pdf_file;
    /**
     * An int field cannot be null, so it reads 0 when never set.
     */
    public int loading_month;
    public PdfFile pdf;
    public PdfFile local_pdf;
}
