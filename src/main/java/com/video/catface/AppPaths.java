/*
 * Builds every path the app uses: local folders under a CatFaceVideo folder in external storage,
 * and server URLs under AppConfig.serverUrl. Each local getter rebuilds its path from root() on
 * every call, so nothing is cached and paths follow the current storage directory. createAppDirs
 * makes the local folders and should run before anything writes into them. The server getters only
 * join strings; a file name or theme link is appended as given.
 */
package com.video.catface;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders under external storage and its server URLs under AppConfig.serverUrl.
 */
public class AppPaths {

    /**
     * No returned path ends in a slash, so the getters that take a name join it with "/".
     */
    private static String root() {
        return Environment.getExternalStorageDirectory().getPath() + "/CatFaceVideo";
    }

    /**
     * mkdirs also creates missing parents, so the root needs no entry of its own; its boolean
     * result is ignored, so a folder that already exists passes silently.
     */
    public static void createAppDirs(Context context) {
        String[] dirs = {getTempDataDir(), getOutputTempDir(), getInputImageDirPath(), getOutputDir(),
                getPhotoCollageDir(), getMusicDir(), getStickerThemeDir(context), getAniThemeDir()};
        for (String dir : dirs) {
            new File(dir).mkdirs();
        }
    }

    public static String getTempDataDir() {
        return root() + "/.temp";
    }

    public static String getOutputTempDir() {
        return root() + "/.output_temp";
    }

    public static String getOutputTempFile(String name) {
        return getOutputTempDir() + "/" + name;
    }

    public static String getInputImageDir() {
        return root() + "/.input_image";
    }

    public static String getInputImageDirPath() {
        return getInputImageDir();
    }

    /**
     * A printf-style sequence pattern that FfmpegCommands passes as the FFmpeg input, so frames
     * must be named by number alone, such as 0.jpg, 1.jpg.
     */
    public static String getInputImagePattern() {
        return getInputImageDirPath() + "/%d.jpg";
    }

    public static String getOutputDir() {
        return root() + "/Video";
    }

    public static String getOutputFile(String name) {
        return getOutputDir() + "/" + name;
    }

    public static String getPhotoCollageDir() {
        return root() + "/Photo";
    }

    public static String getMusicDir() {
        return root() + "/Music";
    }

    public static String getMusicFile(String name) {
        return getMusicDir() + "/" + name;
    }

    public static String getStickerThemeDir(Context context) {
        return root() + "/.sticker";
    }

    public static String getAniThemeDir() {
        return root() + "/.theme";
    }

    public static String getAniThemeDirFor(Context context) {
        return getAniThemeDir();
    }

    public static String getAniThemeFile(Context context, String rel) {
        return getAniThemeDir() + "/" + rel;
    }

    /**
     * Points into a downloaded theme's own folder; a link of "cat1" gives
     * root/.theme/cat1/infor.ts, the file ThemeDownloadTask writes and EffectFactory reads.
     */
    public static String getCreativeMusicInfoFile(String link) {
        return getAniThemeDir() + "/" + link + "/infor.ts";
    }

    public static String getAllThemeCatVideoUrl() {
        return AppConfig.serverUrl + "/public_html/cat_video/get_all_theme.php";
    }

    public static String getCatVideoDir() {
        return AppConfig.serverUrl + "/public_html/cat_video/theme";
    }

    public static String getCatVideoThemeFile(String folder) {
        return getCatVideoDir() + "/" + folder + ".zip";
    }

    public static String getAllThemeCreativeAniVideoUrl() {
        return AppConfig.serverUrl + "/public_html/creative_ani/get_all_theme.php";
    }

    /**
     * ThemeDownloadTask calls this with icon "theme.zip", so link "a" gives
     * serverUrl/public_html/creative_ani/theme/a/theme.zip.
     */
    public static String getCreativeMusicFile(String link, String icon) {
        return AppConfig.serverUrl + "/public_html/creative_ani/theme/" + link + "/" + icon;
    }

    public static String getAllBannersUrl() {
        return AppConfig.serverUrl + "/public_html/android_ads/get_all_baner.php";
    }

    public static String getAllAdsUrl() {
        return AppConfig.serverUrl + "/public_html/android_ads/get_all_ads.php";
    }

    public static String getMusicListUrl() {
        return AppConfig.serverUrl + "/public_html/music/get_all_music.php";
    }

    public static String getMusicDownloadUrl(String name) {
        return AppConfig.serverUrl + "/public_html/music/" + name;
    }
}
