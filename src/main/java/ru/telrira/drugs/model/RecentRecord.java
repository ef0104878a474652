package ru.telrira.drugs.model;

/** A recently opened drug or substance. */
public class RecentRecord {
    public long rowid;
    public int objectId;
    public String objectStrId;
    public int objectType;
    public String title;
    public int number;
}
