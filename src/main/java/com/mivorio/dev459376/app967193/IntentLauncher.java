/*
 * Holds a Context and an Intent from construction and starts the intent only when launch is
 * called, so it can be built now and fired later.
 */
package com.mivorio.dev459376.app967193;

import android.content.Context;
import android.content.Intent;

/**
 * Starts the intent it holds when launched.
 */
public class IntentLauncher {
    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void launch() {
        context.startActivity(intent);
    }
}
