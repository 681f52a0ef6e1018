package com.video.catface;

import com.video.catface.e.ThemeItem;

/**
 * Global State
 */
public class GlobalState {
    public static String imagePath;
    public static String musicPath;
    public static ThemeItem selectedItem = null;
    public static ThemeItem pendingItem = null;
    public static boolean soundOn = true;
    public static int columnCount = 1;

    /**
     * Restores every field to its declared start value: references null, soundOn true,
     * columnCount 1.
     */
    public static void reset(){
        imagePath = null;
        selectedItem = null;
        pendingItem = null;

        soundOn = true;
        columnCount = 1;
        musicPath = null;
    }
}
