package com.video.catface.base;

/**
 * Settings of the gallery picker; GalleryActivity sets limit from its "limit" extra.
 */
public class SelectConfig {
    public static int limit;
}
