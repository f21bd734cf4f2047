/*
 * Shared constants: a base server address, the path names of the user, category, save, edit and
 * delete endpoints, and an app identifier string. AsyncCategoryPost writes its own address as a
 * literal and does not read these.
 */
package me.dahi.core.mindclip.utils;

public class StaticVariables {

    public static final String URL = "http://server.example/api/mc/";
    public static final String UserExt = "callUserPush";
    public static final String CategoryExt = "category";
    public static final String NotifExt = "savePush";
    public static final String EditExt = "editPush";
    public static final String DeleteExt = "deletePush";
    public static final String AppId = "1";
}
