/*
 * Runs every test once per website section activity, named by the parameter list. `start` drives
 * the activity through its lifecycle with an optional intent and saved state. It then keeps the
 * `WebView` and the `WebViewClient` the activity installed. Tests call client and chrome-client
 * callbacks directly. They check outcomes through Robolectric shadows: loaded URLs, started
 * intents, toasts and dialogs. `nextStarted` consumes one queued started intent per call, so each
 * check sees only the intent its own step caused.
 */
package com.mivorio.dev459376.app967193;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/** J16 through each website section's own WebViewClient and WebChromeClient. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebsiteSectionsTest {
    private static final String PACKAGE = "com.mivorio.dev459376.app967193";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sections() {
        // Each row is one constructor argument, and the `{0}` name puts the section into each
        // test's name.
        return Arrays.asList(new Object[][] {{"Website732030"}, {"Website732031"}, {"Website732032"}, {"Website732324"}});
    }

    private final String section;
    /**
     * Kept so a test can call `recreate()` on the same activity.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private WebViewClient client;

    public WebsiteSectionsTest(String section) {
        this.section = section;
    }

    private void start(Intent intent, Bundle savedState) throws Exception {
        Class<? extends Activity> type = Class.forName(PACKAGE + "." + section).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, intent);
        // The same Bundle goes to create and postCreate. A non-null Bundle, even an empty one,
        // makes the activity start as if restored.
        controller.create(savedState).start().postCreate(savedState).resume().visible();
        activity = controller.get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // This is the client the activity set on its `WebView`. If the activity set none, it is
        // null and the tests' client calls fail.
        client = shadowOf(webView).getWebViewClient();
    }

    private void start() throws Exception {
        start(null, null);
    }

    private Intent nextStarted() {
        // Returns the next queued intent and removes it, or null when none is queued.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensItsStartPageTheNavigationPageOrItsSavedState() throws Exception {
        start();
        // With neither an intent nor a saved state, the section loads `index.html` from the asset
        // folder named after itself.
        assertEquals("file:///android_asset/" + section + "/index.html", shadowOf(webView).getLastLoadedUrl());
        // The title string is found by the name `<section>_activity_title`. A missing resource
        // gives id 0, and `getString` then throws.
        assertEquals(activity.getString(activity.getResources().getIdentifier(section + "_activity_title", "string", PACKAGE)),
                activity.getTitle().toString());

        Intent page = new Intent().putExtra(PACKAGE + ".NAVIGATION_PAGE", "/more.html");
        // This start also passes a saved state, yet `/more.html` is loaded, so the navigation page
        // wins over restoring.
        start(page, new Bundle());
        assertEquals("file:///android_asset/" + section + "/more.html", shadowOf(webView).getLastLoadedUrl());

        start(null, new Bundle());
        // A saved state without a navigation page loads no URL.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Recreating runs a save and restore cycle, after which the drawer is expected open again.
        activity = controller.recreate().get();
        assertTrue("the open drawer is restored", ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void ordinaryLinksStayAndOtherSchemesGoToOtherApps() throws Exception {
        start();
        // Returning false leaves an https link to the `WebView`, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/a"));
        assertNull(nextStarted());

        // The query is dropped, so `tel:5551234?call=1` dials `tel:5551234`.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234?call=1"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "smsto:5551234"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5551234"));
        // `sms:` keeps its data unchanged, while `smsto:` is checked only for `ACTION_SENDTO`.
        assertEquals("sms:5551234", nextStarted().getDataString());

        for (String link : new String[] {"mailto:a@example.org", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(link, client.shouldOverrideUrlLoading(webView, link));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
    }

    @Test
    public void noAppToTakeALinkShowsAToast() throws Exception {
        start();
        // With activity checking on, `startActivity` throws when no app resolves the intent. None
        // resolves here, so every link below takes the toast path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] cases = {
                {"tel:1", "dialer_not_available"},
                {"mailto:a@example.org", "no_email_clients_configured"},
                {"geo:1,2", "no_app_found_to_open_map_location"},
                {"market://details?id=x", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc", "no_app_found_to_open_url"},
                {"sms:1", "no_app_found_to_open_url"},
        };
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, c[0]));
            // The link is the assertion message. `sms:` and `vnd.youtube:` share the same fallback
            // text.
            assertEquals(c[0], activity.getString(activity.getResources().getIdentifier(c[1], "string", PACKAGE)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mivorioLinksOpenAnotherSectionOrToastWhenThereIsNone() throws Exception {
        start();
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website732031/page.html"));
        Intent opened = nextStarted();
        assertEquals(PACKAGE + ".Website732031", opened.getComponent().getClassName());
        assertEquals("/page.html", opened.getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));

        // For an unknown section nothing starts, and the toast quotes the whole link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Missing/page.html"));
        assertNull(nextStarted());
        assertEquals("Could not open mivorio://Missing/page.html", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankReplaysTheLastUrl() throws Exception {
        start();
        // Only the URL passed to the client matters here; the return value is ignored.
        client.shouldOverrideUrlLoading(webView, "https://example.org/last");
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("https://example.org/last", shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "tel:42");
        // The dial intent from `tel:42` is drained so the next check sees only the replayed one.
        nextStarted();
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        // Replaying `tel:42` goes through the same scheme handling and starts a dial intent again
        // instead of loading the link.
        assertEquals("tel:42", nextStarted().getDataString());
    }

    @Test
    public void aLoadErrorShowsNoInternetWithRetryAndRefreshReloadsThePage() throws Exception {
        start();
        String url = "https://example.org/page";
        client.onPageStarted(webView, url, null);
        // The error is for a subresource, not the page passed to `onPageStarted`, so no dialog
        // appears.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.org/image.png");
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted, so the looper must run before the reload shows.
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("about:blank");
        // Refresh reloads the last started page, not the `about:blank` that is showing.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughHistoryAndDownloadsGoToAnotherApp() throws Exception {
        start();
        // When the `WebView` can go back, the back key is consumed by exactly one `goBack`.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/f.pdf", "agent", "", "application/pdf", 10);
        Intent download = nextStarted();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download's MIME type and URL are carried into a `VIEW` intent for another app.
        assertEquals("application/pdf", download.getType());
        assertEquals("https://example.org/f.pdf", download.getDataString());

        client.onRenderProcessGone(webView, null);
        // The back key is still handled after the renderer is reported gone with a null detail.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void geolocationIsRefused() throws Exception {
        start();
        // The array lets the anonymous callback store origin and allow flag for the checks after
        // it.
        final Object[] answer = new Object[2];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.org",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                    }
                });
        assertEquals("https://example.org", answer[0]);
        // Only the allow flag is checked; `retain` is not recorded.
        assertEquals(false, answer[1]);
    }
}
