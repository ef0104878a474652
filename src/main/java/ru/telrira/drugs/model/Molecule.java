/*
 * Holds a substance's numeric and string ids and its ru and en names.
 */
package ru.telrira.drugs.model;

/** An active substance. */
public class Molecule {
    public int molecule_id;
    public String molecule_str_id;
    public String molecule_ru;
    public String molecule_en;
}
