package ru.telrira.drugs.model;

/** A named group of bookmarks. */
public class BookmarksGroup {
    public String key;
    public String title;
}
