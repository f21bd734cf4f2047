/*
 * Decides how to ask for runtime permissions on the shared activity and reports the result through
 * PermissionListener callbacks. The per-permission helpers each build a PermissionRequest with a
 * listener, short name and rationale, then post handleSinglePermission to the UI thread of
 * AppStaticVariables.activity. handleSinglePermission does one of three things: it calls the
 * listener at once when the permission is already granted, requests it from the system, or shows a
 * rationale or settings dialog. When it does not call the listener itself, it first registers the
 * listener on the request's EngineActivity. A per-permission SharedPreferences flag records
 * whether the system prompt has been shown before. handleMultiplePermissions instead builds one
 * dialog with a button for each permission.
 */
package me.dahi.core.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import me.dahi.core.AppStaticFunctions;
import me.dahi.core.AppStaticVariables;
import me.dahi.core.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and read the activity or context from AppStaticVariables, so those must
 * be set before any helper here is called.
 */
public class PermissionHelper {
    /**
     * Serves both as the request code passed to requestPermissions and as the array index read
     * from a request, so single-permission paths always use element 0.
     */
    public static final int REQUEST_SINGLE_PERMISSION = 0;
    public static final int REQUEST_MULTIPLE_PERMISSIONS = 1;

    /**
     * Puts a "permission_<name>" flag into extra for each permission requested by the package.
     */
    public static JSONObject getGrantedPermissions(String appPackage, JSONObject extra) {
        try {
            // GET_PERMISSIONS fills requestedPermissions and the index-aligned
            // requestedPermissionsFlags. If the package is not found, requests no permissions
            // (null array) or put fails, the exception is swallowed and the same extra object
            // comes back unchanged or partly filled.
            PackageInfo packageInfo = AppStaticVariables.context.getPackageManager()
                    .getPackageInfo(appPackage, PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                String perm = packageInfo.requestedPermissions[i];
                // Keeps the text after the last dot and lowercases it, e.g.
                // android.permission.READ_CONTACTS becomes read_contacts and then
                // permission_read_contacts. A name with no dot gives lastIndexOf -1, so the whole
                // string is kept.
                perm = perm.substring(perm.lastIndexOf(".") + 1, perm.length()).toLowerCase(new Locale("tr_TR"));
                perm = "permission_" + perm;
                // Every requested permission gets a key: true when its GRANTED bit is set, false
                // otherwise.
                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    extra.put(perm, true);
                } else {
                    extra.put(perm, false);
                }
            }
        } catch (Exception ignored) {
        }
        return extra;
    }

    /**
     * Hops to the UI thread of the shared activity because handleSinglePermission may show
     * dialogs. Inside, the request's own activity is used.
     */
    public static void run(final PermissionRequest request) {
        AppStaticVariables.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleSinglePermission(request);
            }
        });
    }

    /**
     * Example over three calls for a permission the user keeps refusing: the first call has no
     * rationale and no flag, so it sets the flag and shows the system prompt. After a plain denial
     * the rationale flag is true, so the rationale dialog appears, and its OK button asks again.
     * After the user picks never ask again, the rationale flag is false and the flag is set, so
     * the settings dialog appears.
     */
    public static void handleSinglePermission(final PermissionRequest request) {
        // Only element 0 of the permission, rationale and short-name arrays is read, so extra
        // entries are ignored and an empty permission array throws.
        int hasPermission = ActivityCompat.checkSelfPermission(request.getPermissionActivity(), request.getPermission()[REQUEST_SINGLE_PERMISSION]);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // The listener is registered on the activity before any prompt is requested or shown.
            // It is not registered when the permission is already granted.
            request.getPermissionActivity().setPermissionListener(request.getListener());
            // A false rationale flag covers both a first-ever request and "don't ask again"; the
            // stored "asked" flag tells them apart, so a first request goes to the system prompt.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(request.getPermissionActivity(), request.getPermission()[REQUEST_SINGLE_PERMISSION]);
            SharedPreferences asked = request.getPermissionActivity().getSharedPreferences("dahi.demons.prefs", Context.MODE_PRIVATE);
            // Builds one key per permission, e.g.
            // dahi.demons.prefs.asked.android.permission.CAMERA.
            String askedKey = "dahi.demons.prefs.asked." + request.getPermission()[REQUEST_SINGLE_PERMISSION];
            if (!showRationale && !asked.getBoolean(askedKey, false)) {
                // The flag is written before the prompt. Any later call where the rationale flag
                // is false is then treated as a permanent refusal.
                asked.edit().putBoolean(askedKey, true).apply();
                ActivityCompat.requestPermissions(request.getPermissionActivity(),
                        new String[]{request.getPermission()[REQUEST_SINGLE_PERMISSION]},
                        REQUEST_SINGLE_PERMISSION);
            } else if (showRationale) {
                // Shows a single OK button. The dialog keeps the builder's default cancelable
                // state, so backing out of it requests nothing and no callback fires.
                showMessageOKCancel(request.getPermissionActivity(),
                        request.getRationale()[REQUEST_SINGLE_PERMISSION],
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(request.getPermissionActivity(),
                                        new String[]{request.getPermission()[REQUEST_SINGLE_PERMISSION]},
                                        REQUEST_SINGLE_PERMISSION);
                            }
                        });
            } else {
                // Puts the short name at the start of the message. createDialog makes the dialog
                // non-cancelable, so the user leaves it through one of the two buttons set below.
                AlertDialog dialog = PermissionHelper.createDialog(request.getPermissionActivity(), request.getPermissionShortName()[REQUEST_SINGLE_PERMISSION] + " için bir daha sorma seçeneğini işaretlediniz. Bu izni ancak ayarlar ekranından onaylayabilirsiniz.");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ayarlara Git", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Sends the user to the app's system settings page. No result comes back
                        // to the listener from there.
                        openSettings(request.getPermissionActivity());
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "İptal", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else {
            // Already granted: the listener is called at once on the current thread and receives
            // the whole permission array.
            request.getListener().permisionGranted(request.getPermission());
        }
    }

    /**
     * Uses the same grant check as handleSinglePermission but has no rationale or settings dialog.
     * When the permission is missing it always goes straight to the system prompt, on whatever
     * thread the caller is on.
     */
    public static void handleMicPermission(PermissionRequest request) {
        int hasPermission = ActivityCompat.checkSelfPermission(request.getPermissionActivity(), request.getPermission()[REQUEST_SINGLE_PERMISSION]);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            request.getPermissionActivity().setPermissionListener(request.getListener());
            ActivityCompat.requestPermissions(request.getPermissionActivity(),
                    new String[]{request.getPermission()[REQUEST_SINGLE_PERMISSION]},
                    REQUEST_SINGLE_PERMISSION);
        } else {
            request.getListener().permisionGranted(request.getPermission());
        }
    }

    public static void requestMultiplePermission(final PermissionRequest request) {
    }

    /**
     * Shows one dialog with a row per permission. The permission, rationale and short-name arrays
     * must line up by index, and the last two need at least as many entries as permissions. The
     * work runs on the request activity's UI thread because it inflates views and shows a dialog.
     * The request's own listener is never called here.
     */
    public static void handleMultiplePermissions(final PermissionRequest request, final DialogInterface.OnClickListener okListener) {

        request.getPermissionActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) request.getPermissionActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, since the view becomes the content of the AlertDialog
                // built at the end.
                final ScrollView dialogView = (ScrollView) inflater.inflate(R.layout.permission_dialog, null);
                LinearLayout permissionContainer = (LinearLayout) dialogView.findViewById(R.id.permissionContainer);

                for (int i = 0; i < request.getPermission().length; i++) {
                    // A fixed copy of i for the click and result callbacks, which run after the
                    // loop has finished.
                    final int index = i;
                    LinearLayout permissionItem = (LinearLayout) inflater.inflate(R.layout.permission_item, permissionContainer, false);
                    TextView permissionRationale = (TextView) permissionItem.findViewById(R.id.requestPermissionTV);
                    final Button permissionRequestBtn = (Button) permissionItem.findViewById(R.id.requestPermissionBtn);
                    permissionRationale.setText(request.getRationale()[i]);
                    // A permission that is not granted gets a clickable request button styled
                    // blue. A granted one gets a granted label and no click handler.
                    if (ActivityCompat.checkSelfPermission(request.getPermissionActivity(), request.getPermission()[i]) != PackageManager.PERMISSION_GRANTED) {
                        permissionRequestBtn.setText(String.format(request.getPermissionActivity().getString(R.string.str_permission_request), request.getPermissionShortName()[i]));
                        permissionRequestBtn.setBackgroundResource(R.drawable.browser_progress_bar);
                        permissionRequestBtn.setTextColor(ContextCompat.getColor(request.getPermissionActivity(), R.color.blue));
                        permissionRequestBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each click replaces the activity's listener with one tied to
                                // this row, so a result updates this row's button only.
                                request.getPermissionActivity().setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void permisionGranted(String[] permission) {
                                        // Switches the button to the granted text and style in
                                        // place. The click handler stays attached.
                                        permissionRequestBtn.setText(String.format(request.getPermissionActivity().getString(R.string.str_permission_granted), request.getPermissionShortName()[index]));
                                        permissionRequestBtn.setBackgroundResource(R.drawable.action_edit_background);
                                        permissionRequestBtn.setTextColor(ContextCompat.getColor(request.getPermissionActivity(), android.R.color.white));
                                    }

                                    @Override
                                    public void permisionDenied() {
                                        // Checked after the denial: false means the system will
                                        // not prompt again, so the user is pointed to settings.
                                        // True leaves the row as it is so it can be tapped again.
                                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(request.getPermissionActivity(), request.getPermission()[index]);
                                        if (!showRationale) {
                                            AlertDialog dialog = PermissionHelper.createDialog(request.getPermissionActivity(), "Bir daha sorma seçeneğini işaretlediğiniz için bu izni ancak ayarlar ekranından onaylayabilirsiniz.");
                                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ayarlara Git", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    openSettings(request.getPermissionActivity());
                                                }
                                            });
                                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "İptal", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    }
                                });
                                // Asks for only this row's permission, using the single-permission
                                // request code.
                                ActivityCompat.requestPermissions(request.getPermissionActivity(), new String[]{request.getPermission()[index]},
                                        REQUEST_SINGLE_PERMISSION);
                            }
                        });
                    } else {
                        permissionRequestBtn.setText(String.format(request.getPermissionActivity().getString(R.string.str_permission_granted), request.getPermissionShortName()[i]));
                        permissionRequestBtn.setBackgroundResource(R.drawable.circle_blue);
                        permissionRequestBtn.setTextColor(ContextCompat.getColor(request.getPermissionActivity(), android.R.color.white));
                    }
                    permissionContainer.addView(permissionItem);
                }

                // The dialog cannot be cancelled, so the positive button with okListener is the
                // only way out. It is offered whether or not every permission was granted.
                AlertDialog.Builder builder = new AlertDialog.Builder(request.getPermissionActivity(), R.style.AppBaseTheme);
                builder.setView(dialogView)
                        .setPositiveButton("Devam", okListener)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Shows message with one positive button wired to okListener and no negative button. The
     * default cancelable state lets back dismiss it without calling okListener.
     */
    private static void showMessageOKCancel(Activity activity, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("Tamam", okListener)
                .create()
                .show();
    }

    /**
     * Opens the system app-details screen for this app, using a package:<name> URI, where the user
     * can change permissions. It returns as soon as the screen is started.
     */
    public static void openSettings(Activity context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Returns a dialog that is not yet shown, cannot be cancelled and is titled with the app name.
     * Callers add buttons with setButton before show().
     */
    public static AlertDialog createDialog(Activity context, String message) {
        return new AlertDialog.Builder(context, R.style.DialogTheme)
                .setTitle(me.dahi.core.R.string.app_name)
                .setMessage(message)
                .setCancelable(false).create();
    }

    /**
     * Does nothing when fine location is already held. On a grant it checks that element 0 is fine
     * location before calling initGps. On a denial it offers the settings screen.
     */
    public static void gpsPermission() {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            final PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            if (permission[REQUEST_SINGLE_PERMISSION].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                AppStaticVariables.activity.initGps();
                            }
                        }

                        @Override
                        public void permisionDenied() {
                            AlertDialog dialog = PermissionHelper.createDialog(AppStaticVariables.activity, "Uygulamanın tüm özelliklerinden faydalanmanızı sağlayabilmek için bu izne ihtiyacımız bulunmaktadır. Ayarlar kısmından bu izni verebilirsiniz.");
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ayarlara Git", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openSettings(AppStaticVariables.activity);
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "İptal", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    })
                    .setRationale(new String[]{"Uygulamanın bu özelliğini kullanmaya devam edebilmek için GPS iznine onay vermeniz gerekmektedir."})
                    .setPermissionShortName(new String[]{"GPS"})
                    .setPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}).build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }

    /**
     * When contacts are already readable, fillExtra runs immediately on the calling thread.
     * Otherwise it runs from the grant callback.
     */
    public static void contactPermission() {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.READ_CONTACTS)) {
            final PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            AppStaticFunctions.fillExtra(AppStaticVariables.context);
                        }

                        @Override
                        public void permisionDenied() {
                            Log.d("PermissionHelper", "no permission to read contacts");
                        }
                    })
                    .setPermission(new String[]{Manifest.permission.READ_CONTACTS})
                    .setPermissionShortName(new String[]{"REHBER"})
                    .setRationale(new String[]{"Arkadaşlarını isimleri ile arayabilmem için bu izne ihtiyaç duyuyorum."})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        } else {
            AppStaticFunctions.fillExtra(AppStaticVariables.context);
        }
    }

    /**
     * Only the exact value access_fine_location leads to a request, through gpsPermission, which
     * checks again with the manifest name. Any other value is ignored.
     */
    public static void ask(String permission) {
        if (!AppStaticVariables.activity.doesUserHavePermission(permission)) {
            switch (permission) {
                case "access_fine_location":
                    gpsPermission();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Generic one-permission request. After a grant it runs the operation named by method with
     * inputs on the activity, or skips it if either is null. If the permission is already held,
     * nothing runs, including the operation.
     */
    public static void ask(String method, JSONArray inputs, String permission) {
        if (!AppStaticVariables.activity.doesUserHavePermission(permission)) {
            PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            if (method != null && inputs != null) {
                                AppStaticVariables.activity.applyOperation(method, inputs);
                            }
                        }

                        @Override
                        public void permisionDenied() {
                        }
                    })
                    .setPermission(new String[]{permission})
                    .setRationale(new String[]{getRationale(permission)})
                    .setPermissionShortName(new String[]{getShortName(permission)})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }

    /**
     * CALL_PHONE falls through to default, so only CAMERA has its own rationale text.
     */
    private static String getRationale(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "Kamera iznine ihtiyaç duyuyorum. Lütfen izni verip tekrar deneyin.";
            case Manifest.permission.CALL_PHONE:
            default:
                return "izin ver";
        }
    }

    /**
     * The short name is put into the settings-dialog message that handleSinglePermission builds.
     * Unknown permissions get the default text.
     */
    private static String getShortName(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return "Kamera";
            case Manifest.permission.CALL_PHONE:
                return "Arama";
            default:
                return "Bunun";
        }
    }

    public static void smsPermission() {
        // Null method and inputs mean the grant callback only logs.
        smsPermission(null, null);
    }

    /**
     * The operation runs only from the grant callback. When SEND_SMS is already held, the method
     * returns without calling applyOperation.
     */
    public static void smsPermission(final String method, final JSONArray inputs) {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.SEND_SMS)) {
            PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            if (method != null && inputs != null) {
                                AppStaticVariables.activity.applyOperation(method, inputs);
                            }
                            Log.d("PermissionHelper", "has permission to send sms");
                        }

                        @Override
                        public void permisionDenied() {
                            Log.d("PermissionHelper", "no permission to send sms");
                        }
                    })
                    .setPermission(new String[]{Manifest.permission.SEND_SMS})
                    .setPermissionShortName(new String[]{"SMS"})
                    .setRationale(new String[]{"Arkadaşlarını isimleri ile ileti gönderebilmek için bu izne ihtiyaç duyuyorum."})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }

    /**
     * The camera request only logs its outcome. If the permission is already held, the method does
     * nothing.
     */
    public static void camPermission() {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.CAMERA)) {
            PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            Log.d("PermissionHelper", "has permission to open camera");
                        }

                        @Override
                        public void permisionDenied() {
                            Log.d("PermissionHelper", "no permission to open camera");
                        }
                    })
                    .setPermission(new String[]{Manifest.permission.CAMERA})
                    .setPermissionShortName(new String[]{"CAM"})
                    .setRationale(new String[]{"Telefonun ile fotoğraf çekebilmek için bu izne ihtiyaç duyuyorum."})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }

    /**
     * Goes through handleSinglePermission, so unlike handleMicPermission it can show the rationale
     * and settings dialogs.
     */
    public static void audioPermission() {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.RECORD_AUDIO)) {
            PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            Log.d("PermissionHelper", "has permission to record audio");
                        }

                        @Override
                        public void permisionDenied() {
                            Log.d("PermissionHelper", "no permission to record audio");
                        }
                    })
                    .setPermission(new String[]{Manifest.permission.RECORD_AUDIO})
                    .setPermissionShortName(new String[]{"RECORD_AUDIO"})
                    .setRationale(new String[]{"Uygulamayı kullanmaya devam edebilmek için Mikrofon iznine onay vermeniz gerekmektedir."})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }

    /**
     * The request only logs its outcome. If READ_CALENDAR is already held, the method does
     * nothing.
     */
    public static void readCalenderPermission() {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.READ_CALENDAR)) {
            PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            Log.d("PermissionHelper", "has permission to read calender");
                        }

                        @Override
                        public void permisionDenied() {
                            Log.d("PermissionHelper", "no permission to read calender");
                        }
                    })
                    .setPermission(new String[]{Manifest.permission.READ_CALENDAR})
                    .setPermissionShortName(new String[]{"READ_CALENDER"})
                    .setRationale(new String[]{"Takvimizi gösterbilmek için bu izne ihtiyaç duyuyorum."})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }

    /**
     * Same shape as readCalenderPermission but for WRITE_CALENDAR. The short name set here is the
     * text shown in the settings dialog.
     */
    public static void writeCalenderPermission() {
        if (!AppStaticVariables.activity.doesUserHavePermission(Manifest.permission.WRITE_CALENDAR)) {
            PermissionRequest request = new PermissionRequest.Builder(AppStaticVariables.activity)
                    .setListener(new PermissionListener() {
                        @Override
                        public void permisionGranted(String[] permission) {
                            Log.d("PermissionHelper", "has permission to write calender");
                        }

                        @Override
                        public void permisionDenied() {
                            Log.d("PermissionHelper", "no permission to write calender");
                        }
                    })
                    .setPermission(new String[]{Manifest.permission.WRITE_CALENDAR})
                    .setPermissionShortName(new String[]{"READ_CALENDER"})
                    .setRationale(new String[]{"Takvimize kayıt gerçekleştirebilmek için bu izne ihtiyaç duyuyorum."})
                    .build();
            AppStaticVariables.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.handleSinglePermission(request);
                }
            });
        }
    }
}
