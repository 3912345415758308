/*
 * Shows a WebView screen that loads a page from the app's assets or from a string resource, keeps
 * it across recreation, and hands taps on non-web links to other apps. onCreate configures the
 * WebView and installs two inner clients. ChromeWebViewClient answers storage-quota and
 * geolocation prompts. UrlWebViewClient tracks loading and decides, scheme by scheme, whether the
 * WebView or an external Intent handles each URL. Shared fields tie these together: currentUrl and
 * pageLoading drive the refresh menu item and the retry dialog, while locationCallback and
 * locationOrigin hold a pending geolocation prompt until onRequestPermissionsResult answers it
 * under request code 1.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class Website732030 extends MivorioActivity {
    /**
     * Index into the parent configuration, filled from ActivityConfig in onCreate.
     */
    int parentIndex = -1;

    WebView webView;
    MenuItem refreshItem;
    private int lastState = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl. Every non-web URI is then
     * converted with UriConverter.toExternal and opened outside the WebView.
     */
    private boolean useAppSchemes = false;
    /**
     * Set true in onPageStarted and false in onPageFinished. onCreateOptionsMenu reads it so a
     * menu built mid-load still shows the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Last URL that started loading, other than about:blank. Refresh, Retry and
     * showConnectionError all rely on it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; it gates the connection-error dialog.
     */
    private boolean resumed;
    /**
     * Gates both the WebView geolocation setting and every answer given to a geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
     */
    private boolean zoomEnabled = true;
    private static MivorioActivity.MivorioHelper helper = new MivorioActivity.MivorioHelper();
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds a geolocation prompt while a runtime permission request or rationale dialog is
     * pending. It is cleared once the permission result is delivered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, an
     * access failure or an exception thrown inside it is swallowed, so the call does nothing in
     * those cases. It also does nothing once webView has been nulled after a renderer crash.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Does nothing until the menu has been inflated. That is why onCreateOptionsMenu checks
     * pageLoading again.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website732030_activity_title);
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
        return helper.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the parent index has not been looked up yet, so it is read once per instance.
        if (parentIndex == -1) {
            parentIndex = ActivityConfig.getParentIndex(this);
        }

        setToolbarTitle(R.string.Website732030_activity_title);

        // The sync manager instance must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeWebViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, giving "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting exist only from Lollipop on, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any activity that can view the URL with its MIME type. If none
        // exists, IntentHelper.openUrl gets the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException notFound) {
                    IntentHelper.openUrl(Website732030.this.webView.getContext(), url);
                }
            }
        });

        String startUrl = "";

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the check below treats
            // null the same as empty.
            startUrl = intent.getStringExtra("com.mivorio.dev459376.app967193.NAVIGATION_PAGE");
        }

        if (startUrl != null && !startUrl.equals("")) {
            String loadUrl = "file:///android_asset/Website732030" + startUrl;
            webView.loadUrl(loadUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website732030_webview_content));
        }

        View view = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same load into the content layout.
        AdLoader.load(this, (LinearLayout) view, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse the refresh action view.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        View view = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, (LinearLayout) view, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. The activity handles the key only when there is no
        // history or the WebView has been destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloads currentUrl rather than the WebView's own page. After a connection error
                // the WebView shows about:blank, while currentUrl still holds the failed page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        // Cookie syncing is stopped here and restarted in onResume, matching the activity's
        // visible period.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requestPermissions calls in ChromeWebViewClient. Other codes, or a
        // result with no pending prompt, go to the superclass.
        if (requestCode == 1) {
            if (locationCallback != null && locationOrigin != null) {
                boolean allowed = false;
                // Location is allowed only if at least one result arrived and every one is
                // granted. An empty array counts as denied, and so does {GRANTED, DENIED}.
                if (grantResults.length > 0) {
                    allowed = true;

                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                }

                // The answer is passed with retain set to false, so the page is asked again next
                // time. The fields are cleared so a later result cannot answer this prompt twice.
                locationCallback.invoke(locationOrigin, allowed, false);
                locationCallback = null;
                locationOrigin = null;
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Pairs with restoreState in onCreate, which is used when no navigation extra is
            // present.
            webView.saveState(outState);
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

    /**
     * WebChromeClient that grows database quota on demand and turns geolocation prompts into
     * Android runtime permission requests.
     */
    final class ChromeWebViewClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentSize, long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the space asked for, so a page needing 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off the prompt is denied. If both location permissions are held it is
            // allowed at once. Otherwise the callback is stored and permission is requested, with
            // a rationale dialog first when the system asks for one.
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website732030.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website732030.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    locationCallback = callback;
                    locationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website732030.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website732030.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The answer to this request arrives in
                                        // onRequestPermissionsResult, which completes the stored
                                        // callback.
                                        ActivityCompat.requestPermissions(Website732030.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the prompt directly,
                                        // without a system permission request.
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button counts as a refusal.
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website732030.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website732030.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * WebViewClient that tracks page loading and routes URLs by scheme. lastUrl records the last
     * URL it loaded or dispatched, so a later about:blank navigation can replay it.
     */
    final class UrlWebViewClient extends WebViewClient {
        String lastUrl = "";

        private void showConnectionError(final WebView view, final String url) {
            // Only failures of the current page react. Errors for other resources the page loads
            // carry a different URL and are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Replaces the error page with about:blank. onPageStarted leaves currentUrl on the
                // failed page, and onPageFinished clears the blank page's history, so Retry and
                // refresh reload the failed page.
                view.loadUrl("about:blank");

                // The dialog is skipped while the activity is paused or finishing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website732030.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies set by the page to storage once loading completes.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing history here keeps back navigation from landing on the blank error
                // page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never overwrites currentUrl, so the failed page survives the error
            // screen.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks funnel into showConnectionError. This one supplies the failing
            // URL directly, while the newer one takes it from the request.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed renderer's WebView is destroyed and nulled, and the other methods
            // null-check webView. Returning true reports the crash as handled, so the app process
            // is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();

            // Both override variants share handleUrl, so scheme routing is the same on every API
            // level.
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked by returning true and is recorded as lastUrl.
            boolean result = true;

            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);

                result = handleUrl(view, uri);
            } else {
                lastUrl = url;
            }

            return result;
        }

        /**
         * Returns true when the URL is handled outside the WebView or blocked, and false to let
         * the WebView load it. Branch order matters. URIs flagged by UriInspector.isMivorioUri
         * come first, then fixed schemes, then the useAppSchemes conversion, then the asset and
         * about:blank cases, then an ordinary load.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean result = true;

            if (UriInspector.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website732030.this, uri)) {
                    Toast.makeText(Website732030.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // The number is pulled out of the tel URI and rewritten through UriConverter
                // before it opens the dialer.
                uri = UriConverter.rewrite(UriInspector.extractTel(uri), 5432);

                startIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            } else if ((!useAppSchemes) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriConverter.rewrite(uri, 5432);

                openExternalIntent(uri, scheme);
            } else if ("mailto".equals(scheme)) {
                uri = UriConverter.rewrite(uri, 5418);

                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                uri = UriConverter.rewrite(uri, 5418);

                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                uri = UriConverter.rewrite(uri, 5432);

                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriConverter.rewrite(uri, 5383);

                startIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
            } else if (useAppSchemes) {
                String externalUrl = null;
                Uri externalUri = null;

                try {
                    if (UriInspector.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        externalUri = UriConverter.toExternal(uri);

                        externalUrl = externalUri.toString();

                        try {
                            IntentHelper.openUrl(view.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website732030.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }

                    lastUrl = externalUrl;
                } catch (Exception e) {
                    if (UriInspector.isWebUri(uri)) {
                        Toast.makeText(Website732030.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.shorten(UriInspector.describe(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(Website732030.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(Website732030.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Do nothing.
                result = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays the URL before the blank page. If lastUrl has a listed scheme, handleUrl
                // runs on it again, so "tel:123" reopens the dialer. Otherwise the WebView reloads
                // lastUrl. Either way the blank load itself is blocked.
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();

                    if ("mivorio".equals(scheme) ||
                            "tel".equals(scheme) ||
                            "mailto".equals(scheme) ||
                            "geo".equals(scheme) ||
                            "market".equals(scheme) ||
                            "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) ||
                            "smsto".equals(scheme)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }

                if (result) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }

                result = true;
            } else {
                // Any other URL loads inside the WebView and becomes lastUrl.
                lastUrl = url;

                result = false;
            }

            return result;
        }

        /**
         * Records the URI as lastUrl before launching, so a failed launch is remembered too. Any
         * exception from building or starting the Intent becomes a toast and a false result.
         */
        private boolean openExternalIntent(final Uri uri, String scheme) {
            boolean result = true;

            lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);

                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Website732030.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();

                result = false;
            }

            return result;
        }

        /**
         * A fallbackResId of 0 suppresses the toast, so a failed launch returns false silently.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackResId) {
            boolean result = true;
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
            } catch (Exception e) {
                if (fallbackResId != 0) {
                    Toast.makeText(Website732030.this.getApplicationContext(), fallbackResId, Toast.LENGTH_SHORT).show();
                }

                result = false;
            }

            return result;
        }
    }
}
