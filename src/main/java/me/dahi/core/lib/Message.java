package me.dahi.core.lib;

/**
 * One inbox SMS as SMS.getMessage lists it.
 */
public class Message {
    public String body;
    public String date;
    public String smsId;
    public String phoneNumber;
}
