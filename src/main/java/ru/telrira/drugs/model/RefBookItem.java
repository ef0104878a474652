package ru.telrira.drugs.model;

/** An item of a reference book (МКБ-10, АТХ, ФТГ). */
public class RefBookItem {
    public int _id;
    public String id;
    public String parentId;
    public String en;
    public String ru;
    public boolean hasChildren;
    public int drugsNumber;
}
