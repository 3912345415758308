// Stand-in for the ad service, which is not rebuilt: it shows no ad and starts a launcher's intent
// at once.
package com.mivorio.dev459376.app967193;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** Shows no ad in the layout. */
    public static void load(Activity activity, LinearLayout layout, AdConfig.AdPosition position) {
    }

    public static void reload() {
    }

    /** Where an interstitial would show first, the launcher's intent starts at once. */
    public static void launch(Activity activity, IntentLauncher launcher) {
        launcher.launch();
    }
}
