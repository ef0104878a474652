package ru.telrira.drugs.model;

import java.util.ArrayList;

/** The items found for a search request. */
public class SearchResult {
    public String request;
    public ArrayList<SearchItem> items = new ArrayList<>();
}
