/*
 * Holds one notification's category, date, message and link as public strings, all filled by the
 * constructor.
 */
package me.dahi.core.mindclip.entities;

public class Notif {

    public String category;
    public String date;
    public String message;
    public String link;

    public Notif(String category, String date, String message, String link) {
        this.category=category;
        this.date=date;
        this.message=message;
        this.link=link;
    }
}
