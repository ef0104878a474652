package ru.telrira.drugs.model;

/** A drug kept in the bookmarks, in the group groupId. */
public class BookmarkRecord {
    public int objectId;
    public String objectStrId;
    public int objectType;
    public String title;
    public int number;
    public String groupId;
}
