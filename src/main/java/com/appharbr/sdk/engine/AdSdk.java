/*
 * The ad SDK an AdHolder reports; GAM units can be excluded.
 */
package com.appharbr.sdk.engine;

public enum AdSdk {
    GAM,
    ADMOB
}
