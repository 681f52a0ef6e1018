package com.video.catface;

/**
 * Settings: the theme, music and ad server the app talks to, and the ad placements.
 */
public class AppConfig {
    /**
     * Base URL of the server; points at this machine by default (see README for the server
     * stand-in).
     */
    public static String serverUrl = "http://localhost:8080";
    public static String bannerPlacementId = "catface_banner";
    public static String interstitialPlacementId = "catface_interstitial";
}
