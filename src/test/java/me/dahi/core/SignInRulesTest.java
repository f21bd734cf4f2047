package me.dahi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dahi.core.permissions.PermissionHelper;
import me.dahi.core.permissions.PermissionListener;
import me.dahi.core.permissions.PermissionRequest;
import twitter4j.auth.AccessToken;

/** The answers that come back from outside the app: the permission prompt and the Twitter sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /** Asks as PermissionHelper.ask does, then answers the system prompt with result. */
    private void askAndAnswer(EngineActivity activity, String permission, int result) {
        PermissionRequest request = new PermissionRequest.Builder(activity)
                .setPermission(new String[]{permission})
                .setRationale(new String[]{"neden"})
                .setPermissionShortName(new String[]{"izin"})
                .setListener(new PermissionListener() {
                    @Override
                    public void permisionGranted(String[] permission) {
                        heard.add("granted " + permission[0]);
                    }

                    @Override
                    public void permisionDenied() {
                        heard.add("denied");
                    }
                }).build();
        PermissionHelper.handleSinglePermission(request);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
        // As Android hands the prompt's answer back to the activity that asked.
        Shadows.shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void permissionResultGoesToTheListenerOfTheRequest() {
        EngineActivity activity = Robolectric.buildActivity(EngineActivity.class).setup().get();
        askAndAnswer(activity, Manifest.permission.READ_CALENDAR, PackageManager.PERMISSION_GRANTED);
        askAndAnswer(activity, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        assertEquals("[granted " + Manifest.permission.READ_CALENDAR + ", denied]", heard.toString());
    }

    @Test
    public void twitterRedirectTradesTheVerifierForATokenOrReportsFailure() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AccessToken token = new AccessToken("1-token", "secret");
        WebFragment fragment = WebFragment.newInstance("https://api.twitter.com/oauth/authenticate", new WebFragment.IAuthCallback() {
            @Override
            public AccessToken requestAccessToken(String verifier) {
                heard.add("request " + verifier + (Looper.myLooper() == Looper.getMainLooper() ? " on UI" : ""));
                return token;
            }

            @Override
            public void authanticated(boolean result, AccessToken got) {
                heard.add("auth " + result + " " + (got == token ? "token" : got));
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView web = (WebView) fragment.getView().findViewById(R.id.web_view);
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, "https://api.twitter.com/oauth/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, AppStaticVariables.CallbackURL + "?oauth_token=t&oauth_verifier=v42"));
        for (int i = 0; i < 500 && heard.size() < 2; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[request v42, auth true token]", heard.toString());

        heard.clear();
        assertTrue(client.shouldOverrideUrlLoading(web, AppStaticVariables.CallbackURL + "?denied=t"));
        assertEquals("[auth false null]", heard.toString());
    }
}
