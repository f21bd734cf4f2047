package me.dahi.core.entities;

/**
 * One entry of the navigation drawer: icon, title, and the command said when it is picked.
 */
public class NavigationItem {

    public int resId;
    public String title;
    public String command;
    public int id;

    public NavigationItem(int resId, String title, String command, int id) {
        this.resId = resId;
        this.title = title;
        this.command = command;
        this.id = id;
    }
}
