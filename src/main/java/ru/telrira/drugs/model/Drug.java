/*
 * A plain holder of one drug's fields; nothing here reads or checks them.
 */
package ru.telrira.drugs.model;

import java.util.ArrayList;

/** A drug: a row of the drugs table, with its forms once the full details are read. */
public class Drug {
    /**
     * A boxed Integer, like priceFrom and priceTo, so these can be null when unset.
     */
    public Integer id;
    public String str_id;
    public String nameRu;
    public String nameEn;
    public boolean is_homeopathy;
    public boolean is_reference;
    public boolean is_active;
    public boolean is_adw;
    public Integer priceFrom;
    public Integer priceTo;
    public ArrayList<DrugForm> forms;

    public Drug() {
    }

    public Drug(Drug drug) {
        this.id = drug.id;
        this.str_id = drug.str_id;
        this.nameRu = drug.nameRu;
        this.nameEn = drug.nameEn;
        this.is_homeopathy = drug.is_homeopathy;
        this.is_reference = drug.is_reference;
        this.is_active = drug.is_active;
        this.is_adw = drug.is_adw;
        this.priceFrom = drug.priceFrom;
        this.priceTo = drug.priceTo;
        // Only the list reference is copied, so both drugs share one forms list and see each
        // other's changes to it.
        this.forms = drug.forms;
    }
}
