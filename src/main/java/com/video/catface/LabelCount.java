package com.video.catface;

/**
 * Pairs a label with a count; ThemeInfo.status holds one.
 */
public class LabelCount {
    public String label;
    public int count;
    public LabelCount(String _label,int _count){
        label = _label;
        count = _count;
    }
}
