/*
 * Empty type; ThemeInfo.extra holds one, and clear resets it.
 */
package com.video.catface;

public class PlaceholderHolder {
}
