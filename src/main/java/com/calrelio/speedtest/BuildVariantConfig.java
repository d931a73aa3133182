package com.calrelio.speedtest;

/**
 * Settings that differ between build variants; this build shows ads.
 */
public class BuildVariantConfig {
    /**
     * A compile-time constant, so classes reading it are only updated when they are recompiled.
     */
    public static final boolean adsEnabled = true;
}
