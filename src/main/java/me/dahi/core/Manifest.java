/*
 * Holds permission name strings: the app's own C2D_MESSAGE permission and the platform flashlight
 * permission.
 */
package me.dahi.core;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "me.dahi.core.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
