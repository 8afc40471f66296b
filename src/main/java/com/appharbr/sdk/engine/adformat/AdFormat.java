/*
 * Ad formats; banners and interstitials are the sampled WebView formats.
 */
package com.appharbr.sdk.engine.adformat;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    NATIVE
}
