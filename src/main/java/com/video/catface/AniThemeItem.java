package com.video.catface;

/**
 * An animated theme offered by the server: its folder name (link), its icon file, and the four
 * numbers ThemeDownloadTask writes into the theme's infor.ts.
 */
public class AniThemeItem {
    public String link;
    public String icon;
    public float fps;
    public float timeAni;
    public float frameCount;
    public float duration;

    public AniThemeItem(String link, String icon, float fps, float timeAni, float frameCount, float duration) {
        this.link = link;
        this.icon = icon;
        this.fps = fps;
        this.timeAni = timeAni;
        this.frameCount = frameCount;
        this.duration = duration;
    }
}
