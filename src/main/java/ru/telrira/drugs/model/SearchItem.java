package ru.telrira.drugs.model;

/** A search_cache row: a drug (objectType 1) or a substance (objectType 2), or an ad place. */
public class SearchItem {
    public int rowId;
    public String title;
    public String data;
    public int objectId;
    public String objectStrId;
    public int objectType;
    public int number;
    public boolean isAd;
}
