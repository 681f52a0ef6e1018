package com.video.catface;

import com.video.catface.e.ThemeItem;

/**
 * Global State
 */
public class GlobalState {
    public static String themeId;
    public static String themeName;
    public static ThemeItem selectedItem = null;
    public static ThemeItem pendingItem = null;
    public static boolean firstRun = true;
    public static int columnCount = 1;

    /**
     * Restores every field to its declared start value: references null, firstRun true,
     * columnCount 1.
     */
    public static void reset(){
        themeId = null;
        selectedItem = null;
        pendingItem = null;

        firstRun = true;
        columnCount = 1;
        themeName = null;
    }
}
