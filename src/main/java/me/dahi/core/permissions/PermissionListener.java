/*
 * Two callbacks that report whether a requested permission was granted.
 */
package me.dahi.core.permissions;

public interface PermissionListener {
    void permisionGranted(String[] permission);
    void permisionDenied();
}
