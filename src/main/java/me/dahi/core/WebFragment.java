/*
 * Shows a web page in a fragment, built by one of three factories that store a URL and, for
 * sign-in, a serializable callback in the arguments. onCreateView reads them back, sets up a
 * JavaScript-enabled WebView with a progress bar and loads the URL. Each navigation goes through
 * catchCallback, which lets the page load as usual unless a callback is set and the address starts
 * with the callback URL. On that redirect a missing verifier is reported as a failed sign-in;
 * otherwise a background task trades the verifier for a token and reports on the main thread.
 */
package me.dahi.core;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.Serializable;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Shows a web page over the cards. It also hosts the Twitter sign-in page: the redirect to
 * AppStaticVariables.CallbackURL is caught and its oauth_verifier traded for an access token.
 */
public class WebFragment extends Fragment {

    /** Sign-in callback; it travels in the arguments, so it must be Serializable. */
    public interface IAuthCallback extends Serializable {
        /**
         * Runs on AccessTokenTask's background thread, so it may do network work.
         */
        AccessToken requestAccessToken(String oauthVerifier) throws TwitterException;

        /**
         * Called on the main thread; result is false with a null token when the verifier is
         * missing or the exchange fails.
         */
        void authanticated(boolean result, AccessToken token);
    }

    private static final String ARG_URL = "url";
    private static final String ARG_CALLBACK = "callback";

    private WebView webView;
    private ProgressBar progress;
    private IAuthCallback callback;

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    /** Traffic map around the point. */
    public static WebFragment newInstance(String lat, String lng, String zoom) {
        // Example: lat 41.0, lng 29.0, zoom 12 gives center=41.0,29.0&zoom=12&layer=traffic.
        return newInstance("https://www.google.com/maps/@?api=1&map_action=map&center=" + lat + "," + lng
                + "&zoom=" + zoom + "&layer=traffic");
    }

    /** Sign-in page; cb gets the result. */
    public static WebFragment newInstance(String authUrl, IAuthCallback cb) {
        WebFragment fragment = newInstance(authUrl);
        // getArguments returns the bundle that newInstance(authUrl) just set, so it is not null
        // here.
        fragment.getArguments().putSerializable(ARG_CALLBACK, cb);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);
        // Null for plain pages, which makes catchCallback let every address load.
        callback = (IAuthCallback) getArguments().getSerializable(ARG_CALLBACK);
        progress = (ProgressBar) rootView.findViewById(R.id.progress_web);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads lead to catchCallback: this one serves older platforms, the
                // request one API 24 and up. Returning true keeps the WebView from loading the
                // callback address.
                return catchCallback(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return catchCallback(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getArguments().getString(ARG_URL));
        return rootView;
    }

    /** Takes the sign-in redirect; any other address loads as usual. */
    private boolean catchCallback(String url) {
        if (callback == null || !url.startsWith(AppStaticVariables.CallbackURL)) {
            return false;
        }
        String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        if (verifier == null) {
            // denied or failed sign-in
            callback.authanticated(false, null);
        } else {
            // The exchange runs off the main thread, where network calls are not allowed.
            new AccessTokenTask().execute(verifier);
        }
        return true;
    }

    /** Goes back in the page history; at its start (or when close is set) closes the page. */
    public void back(boolean close) {
        // With close set, the history is skipped and the page is always closed.
        if (!close && webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        // If the fragment was added with a back-stack entry, popping undoes that transaction;
        // otherwise it is removed directly.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            manager.beginTransaction().remove(this).commit();
        }
    }

    class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

        /**
         * The callback is read once, when the task is created, and that same callback gets the
         * result.
         */
        private final IAuthCallback auth = callback;

        @Override
        protected AccessToken doInBackground(String... params) {
            try {
                return auth.requestAccessToken(params[0]);
            } catch (TwitterException e) {
                // A failed exchange becomes a null token, which onPostExecute reports as false.
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken token) {
            auth.authanticated(token != null, token);
        }
    }
}
