/*
 * Holds one permission request: the EngineActivity that asks and keeps the listener, index-aligned
 * arrays of permission names, rationale texts and short names, and the callback. Builder fills a
 * single instance, and build returns that same instance rather than a copy. Setting more values on
 * the Builder after build therefore changes the object already handed out.
 */
package me.dahi.core.permissions;

import me.dahi.core.EngineActivity;

public class PermissionRequest {

    private EngineActivity permissionActivity;
    /**
     * Index i of permission, rationale and permissionShortName describe the same permission.
     * Single-permission code in PermissionHelper reads only index 0.
     */
    private String[] permission;
    private String[] rationale;
    private PermissionListener listener;
    private String[] permissionShortName;


    /**
     * Package-private, so code outside this package creates requests through Builder.
     */
    PermissionRequest(){}

    public EngineActivity getPermissionActivity() {
        return permissionActivity;
    }

    public void setPermissionActivity(EngineActivity permissionActivity) {
        this.permissionActivity = permissionActivity;
    }


    public String[] getPermission() {
        return permission;
    }

    public void setPermission(String[] permission) {
        this.permission = permission;
    }

    public String[] getRationale() {
        return rationale;
    }

    public void setRationale(String[] rationale) {
        this.rationale = rationale;
    }

    public PermissionListener getListener() {
        return listener;
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public String[] getPermissionShortName() {
        return permissionShortName;
    }

    public void setPermissionShortName(String[] permissionShortName) {
        this.permissionShortName = permissionShortName;
    }

    public static class Builder{

        private PermissionRequest request;

        /**
         * The activity is fixed here. Fields the caller never sets stay null.
         */
        public Builder(EngineActivity permissionActivity){
            this.request = new PermissionRequest();
            this.request.permissionActivity = permissionActivity;
        }

        public Builder setPermission(String[] permission){
            request.permission = permission;
            return Builder.this;
        }

        public Builder setRationale(String[] rationale){
            request.rationale = rationale;
            return Builder.this;
        }

        public Builder setListener(PermissionListener listener){
            request.listener = listener;
            return Builder.this;
        }

        public Builder setPermissionShortName(String[] permissionShortName){
            request.permissionShortName = permissionShortName;
            return Builder.this;
        }

        /**
         * No checks are made, so an array that was never set is null when PermissionHelper indexes
         * it.
         */
        public PermissionRequest build(){
            return request;
        }

    }
}
