package com.video.catface;

import android.content.Context;

import com.video.catface.e.ThemeItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Makes ThemeItems from a theme folder's infor.ts or from the server's fields.
 */
public class EffectFactory {

    /**
     * Reads folderPath/infor.ts, one line "name:fps:timeAni:frameCount:duration" as DownloadTask
     * writes it, into a ThemeItem whose folder is folderPath; null when the folder has no readable
     * infor.ts.
     */
    public static ThemeItem createEffectTheme(Context context, String folderPath) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(folderPath, "infor.ts")))) {
            String[] f = reader.readLine().trim().split(":");
            return newEffectTheme(f[0], folderPath, Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Integer.parseInt(f[4]));
        } catch (Exception e) {
            return null;
        }
    }

    public static ThemeItem newEffectTheme(String name, String link, int fps, int timeAni, int frameCount, int duration) {
        return new ThemeItem(name, link, fps, timeAni, frameCount, duration);
    }
}
