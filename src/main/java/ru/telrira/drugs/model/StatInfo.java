/*
 * A plain holder of strings and two flags with no logic; its callers fill every field.
 */
package ru.telrira.drugs.model;

/** Device and plan details sent with the logs. */
public class StatInfo {
    public String plan;
    public String token;
    public String model;
    public String os;
    public String country;
    public String lang;
    public String time;
    public String drug_id;
    public String instruction_key;
    public String drug_name;
    public String form_name;
    public boolean isAutoRenewEnabled;
    public boolean isF;
}
