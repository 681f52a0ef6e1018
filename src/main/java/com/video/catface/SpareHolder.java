package com.video.catface;

/**
 * Empty type; ThemeInfo.details holds one and clear() sets it to null.
 */
public class SpareHolder {
}
