package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Builds and starts the intents that links open.
 */
public final class IntentHelper {
    private IntentHelper() {
    }

    /**
     * Opens mivorio://&lt;section class&gt;/&lt;page&gt; as that section, with /&lt;page&gt; as its
     * NAVIGATION_PAGE; false when the app has no such section.
     */
    public static boolean openMivorioUri(Context context, Uri uri) {
        String section = uri.getHost();
        if (section == null || !Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).contains(section)) {
            return false;
        }
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + section);
        intent.putExtra(context.getPackageName() + ".NAVIGATION_PAGE", uri.getPath());
        context.startActivity(intent);
        return true;
    }

    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The intent that sends a message to an sms: or smsto: URI. */
    public static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }
}
