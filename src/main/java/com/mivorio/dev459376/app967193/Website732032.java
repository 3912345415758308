/*
 * Hosts one WebView screen inside the app's activity framework. onCreate configures the view,
 * attaches ChromeClient for database quota and location prompts and PageClient for navigation,
 * then loads a bundled asset page named by an intent extra, a restored history, or the default
 * content string. PageClient sends every link through handleUri, which passes app-specific and
 * non-web schemes to other activities, lets ordinary pages load in place and records the last
 * handled URL in lastUrl. The activity fields currentUrl, loading and resumed are shared with
 * PageClient: page start and finish drive the refresh menu item, and a failed load of the current
 * page shows a retry dialog while the activity is resumed. A location request from a page is held
 * in geolocationCallback and geolocationOrigin until onRequestPermissionsResult answers it under
 * request code 1.
 */
package com.mivorio.dev459376.app967193;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Activity whose WebView lifecycle is tied to the activity's own: pause and resume are forwarded
 * to the view, and its history is saved into and restored from the instance bundle.
 */
public class Website732032 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance shares one helper; isParentReachable asks it about "material".
     */
    private static MivorioActivity.MivorioHelper parentChecker = new MivorioActivity.MivorioHelper();

    /**
     * Set to null by PageClient.onRenderProcessGone, which is why most later uses check it for
     * null first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so every expand or collapse of it checks for
     * null.
     */
    MenuItem refreshItem;
    int parentIndex = -1;

    /**
     * Last non-blank URL whose load started; refresh, retry and the error check all use it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the connection-error dialog is shown only while it
     * is true.
     */
    private boolean resumed;
    private int selectedIndex = -1;
    /**
     * When true, sms and smsto links skip their own branch, and any non-web URI is opened outside
     * the WebView instead of being loaded.
     */
    private boolean handleIntentsExternally = false;
    /**
     * Lets onCreateOptionsMenu show the loading state when the menu is built while a page is still
     * loading.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * A pending location request; it is answered only while both this field and geolocationOrigin
     * are set, and both are cleared once it is answered.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * Expands the refresh item's action view; onPageFinished collapses it again.
     */
    protected final void showLoadingState() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website732032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // -1 marks the parent index as not looked up yet, so it is read only once per instance.
        if (this.parentIndex == -1) {
            this.parentIndex = ActivityConfig.getParentIndex(this);
        }
        setToolbarTitle(R.string.Website732032_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data directory, named from the package.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only from Lollipop on, the API level
        // where these calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives all the zoom and wide-viewport settings; on-screen zoom buttons stay
        // hidden even when zoom is on.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to any app that views that URL and MIME type; if none exists, the
        // URL goes to IntentHelper.openUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website732032.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Website732032.this.webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is missing, so both null and the empty start
        // value mean no page was asked for.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev459376.app967193.NAVIGATION_PAGE");
        }
        if (navigationPage == null || navigationPage.equals("")) {
            if (bundle != null) {
                this.webView.restoreState(bundle);
            } else {
                this.webView.loadUrl(getString(R.string.Website732032_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Website732032" + navigationPage);
        }
        // The same ad load runs again in onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A page may already be loading when the menu is built, so the loading state is shown at
        // once.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showLoadingState();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back first walks the WebView history and passes to the activity only when no history is
        // left.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Loading currentUrl rather than calling reload matters after an error: the view then
            // shows about:blank, which reload would simply load again.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, so later load errors show
        // no dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a pending page request is handled here; any other
        // result goes to the superclass.
        if (requestCode == 1 && this.geolocationCallback != null && this.geolocationOrigin != null) {
            // Access is granted only if every result is PERMISSION_GRANTED. An empty result array,
            // as from an interrupted request, counts as a denial.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The false last argument tells the WebView not to remember the decision, so the
            // page's next request asks again.
            this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
            this.geolocationCallback = null;
            this.geolocationOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Saves the WebView's back and forward list; onCreate restores it only when no
            // navigation page extra is given.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods, inherited ones included, and the call
                // passes no arguments.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }


    /**
     * Handles the page's storage quota and location prompts for the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated database size; an estimate of 5 MB gives a quota of 10
            // MB.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation switched off, every page request is refused at once and the refusal
            // is not remembered.
            if (!Website732032.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Both fine and coarse location must already be granted; if either is missing, the
            // request is held until the user answers.
            if (ContextCompat.checkSelfPermission(Website732032.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Website732032.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Website732032.this.geolocationCallback = callback;
                Website732032.this.geolocationOrigin = origin;
                // When neither permission needs an explanation, the system prompt is shown
                // directly; otherwise a dialog explains the request first.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website732032.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website732032.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(Website732032.this, Website732032.locationPermissions, 1);
                    return;
                }
                String message = Website732032.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button leaves the request unanswered.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website732032.this.geolocationCallback.invoke(Website732032.this.geolocationOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website732032.this, Website732032.locationPermissions, 1);
                                return;
                            default:
                                return;
                        }
                    }
                };
                // Cancelling the dialog, by back or by an outside touch, refuses the page's
                // request just as the cancel button does.
                new AlertDialog.Builder(Website732032.this).setMessage(message).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Website732032.this.geolocationCallback.invoke(Website732032.this.geolocationOrigin, false, false);
                    }
                }).create().show();
                return;
            }
            // Both permissions are already held, so the page is allowed at once without
            // remembering the choice.
            callback.invoke(origin, true, false);
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app handles it, and
     * reports load progress and errors to the activity.
     */
    final class PageClient extends WebViewClient {
        /**
         * Last URL passed to handleUri, openWithIntent or startIntent; when a page moves to
         * about:blank, it is sent through handleUri again or reloaded.
         */
        String lastUrl = "";

        /**
         * Only an error for the page in currentUrl counts, so a failed image or script with a
         * different URL is ignored. The page is replaced by about:blank, and Retry loads
         * currentUrl again; onPageStarted keeps the blank page out of currentUrl.
         */
        private void handleLoadError(final WebView webView, String failingUrl) {
            if (Website732032.this.currentUrl != null && Website732032.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Website732032.this.resumed && !Website732032.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website732032.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Website732032.this.currentUrl != null) {
                                webView.loadUrl(Website732032.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * lastUrl is recorded before the attempt. Any failure, while building or while starting
         * the intent, shows a toast and returns false.
         */
        private boolean openWithIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Website732032.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website732032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * checks run in order, so the app's own URIs and the fixed schemes win over the
         * external-handling branch.
         */
        private boolean handleUri(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // The app's own URIs are always consumed, even when opening them fails and only a
            // toast is shown.
            if (UriInspector.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website732032.this, uri)) {
                    Toast.makeText(Website732032.this.getApplicationContext(), Website732032.this.getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
                startIntent(Intent.ACTION_DIAL, UriConverter.rewrite(UriInspector.extractTel(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Website732032.this.handleIntentsExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openWithIntent(UriConverter.rewrite(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Each fixed scheme is consumed even when no app can take it; startIntent then
                // shows that scheme's own message.
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, UriConverter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Website732032.this.handleIntentsExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriInspector.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriConverter.toExternal(uri);
                    externalUrl = externalUri.toString();
                    try {
                        try {
                            IntentHelper.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website732032.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = externalUrl;
                        return true;
                    } catch (Exception ignored) {
                    }
                } catch (Exception ignored) {
                }
                // The fallback toasts name the shortened original for web URIs, the converted URI
                // when conversion succeeded, and the original URI otherwise; each case consumes
                // the navigation.
                if (UriInspector.isWebUri(uri)) {
                    Toast.makeText(Website732032.this.getApplicationContext(), Website732032.this.getString(R.string.failed_to_open_url, UriInspector.shorten(UriInspector.describe(uri))), Toast.LENGTH_SHORT).show();
                    this.lastUrl = url;
                    return true;
                }
                if (externalUri != null) {
                    Toast.makeText(Website732032.this.getApplicationContext(), Website732032.this.getString(R.string.failed_to_open_url, UriInspector.describe(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                Toast.makeText(Website732032.this.getApplicationContext(), Website732032.this.getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else {
                // An ordinary URL is recorded and then loaded by the WebView itself.
                if (!"about:blank".equalsIgnoreCase(url)) {
                    this.lastUrl = url;
                    return false;
                }
                // A blank page replaces the last URL: hand app schemes back to handleUri, reload anything else.
                Uri previous = Uri.parse(this.lastUrl);
                boolean isAppScheme = false;
                if (previous != null) {
                    String previousScheme = previous.getScheme();
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        isAppScheme = true;
                    }
                }
                if (isAppScheme) {
                    handleUri(webView, previous);
                } else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
        }

        /**
         * messageResId 0 shows no toast. handleUri ignores the return value and always consumes
         * the navigation.
         */
        private boolean startIntent(String action, Uri uri, int messageResId) {
            this.lastUrl = uri.toString();
            try {
                Website732032.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(Website732032.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading flag and the refresh state, and pushes cookies to storage.
            Website732032.this.loading = false;
            if (Website732032.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website732032.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // After the blank error page, the history is cleared, so Back cannot return to the
            // failed page or the pages before it.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            // The blank page does not replace currentUrl, so retry and refresh still target the
            // page that failed.
            if (!url.equals("about:blank")) {
                Website732032.this.currentUrl = url;
            }
            Website732032.this.loading = true;
            Website732032.this.showLoadingState();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The older callback; both overloads pass the failing URL to handleLoadError.
            handleLoadError(webView, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            // This overload also fires for sub-resources, but handleLoadError acts only when the
            // URL equals currentUrl.
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // The view is destroyed and set to null, and returning true keeps the app process
            // alive. Code that checks webView for null then skips the dead view.
            if (Website732032.this.webView == null) {
                return true;
            }
            Website732032.this.webView.destroy();
            Website732032.this.webView = null;
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            // Newer devices pass the request object; older ones use the String overload below.
            return handleUri(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is recorded in lastUrl and consumed without any load.
            if (url != null && !url.equals("")) {
                return handleUri(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }
    }

}
