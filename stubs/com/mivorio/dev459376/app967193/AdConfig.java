// Stand-in for the ad service's settings, which are not rebuilt: only the ad positions the screens
// name.
package com.mivorio.dev459376.app967193;

public final class AdConfig {
    private AdConfig() {
    }

    public enum AdPosition {
        CONTENT
    }
}
