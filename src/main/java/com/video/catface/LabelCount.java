package com.video.catface;

/**
 * Pairs a theme's frames folder with its frame count; ThemeInfo.status holds one.
 */
public class LabelCount {
    public String folder;
    public int frameCount;
    public LabelCount(String _folder,int _frameCount){
        folder = _folder;
        frameCount = _frameCount;
    }
}
