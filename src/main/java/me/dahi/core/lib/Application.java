/*
 * Lists installed packages through the PackageManager and starts one of them. getInstalledApps
 * wraps each package as a PInfo holding its package name and label, optionally keeping only
 * packages with a launcher entry. launch looks up the same kind of launch intent and starts it.
 * Both use the Context given to the constructor, which the instance keeps for its whole life.
 */
package me.dahi.core.lib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed applications: the list sent to the server and the launch of one by its package name.
 */
public class Application {

    /**
     * The package name (pname) paired with its label (appname), which falls back to the package
     * name when the package has no application info.
     */
    public static class PInfo {
        public String pname;
        public String appname;
    }

    private Context context;

    public Application(Context context) {
        this.context = context;
    }

    /**
     * With getSysPackages false only the packages the launcher can open are listed; with true every
     * installed package.
     */
    public List<PInfo> getInstalledApps(boolean getSysPackages) {
        PackageManager manager = context.getPackageManager();
        List<PInfo> apps = new ArrayList<>();
        for (PackageInfo info : manager.getInstalledPackages(0)) {
            // A null launch intent means the package has no launcher activity; for example, a
            // package made only of services is skipped unless getSysPackages is true.
            if (!getSysPackages && manager.getLaunchIntentForPackage(info.packageName) == null) {
                continue;
            }
            PInfo app = new PInfo();
            app.pname = info.packageName;
            app.appname = info.applicationInfo != null
                    ? info.applicationInfo.loadLabel(manager).toString()
                    : info.packageName;
            apps.add(app);
        }
        return apps;
    }

    public void launch(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.e("Application", "no launch intent for " + packageName);
            return;
        }
        // The context may not be an Activity, and starting an activity from a non-Activity context
        // without FLAG_ACTIVITY_NEW_TASK throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The activity can vanish between the lookup and the start; the failure is only
            // logged, and the caller gets no signal.
            Log.e("Application", "cannot start " + packageName + ": " + e.getMessage());
        }
    }
}
