package com.mivorio.dev459376.app967193;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns a link into the URI handed to another app.
 */
public final class UriConverter {
    private UriConverter() {
    }

    /** Hands the URI on as it is; the handler code names the branch that asks. */
    public static Uri rewrite(Uri uri, int handlerCode) {
        return uri;
    }

    /** An intent: URI becomes the URI it targets; any other URI stays as it is. */
    public static Uri toExternal(Uri uri) throws URISyntaxException {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}
