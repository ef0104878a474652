package ru.telrira.drugs.model;

import java.util.ArrayList;

/** The reference book items found for a search request. */
public class RefItemsSearchResult {
    public String request;
    public ArrayList<RefBookItem> items;
}
