/*
 * Plain holder of one theme's name, id, url, icon and related objects; clear nulls every field so
 * the instance can be refilled.
 */
package com.video.catface;

public class ThemeInfo{
    public String name;
    public String id;
    public String url;
    public LabelCount status;
    public SpareHolder details;
    public String icon;
    public PlaceholderHolder extra = null;
    public void clear(){
        name = null;
        id = null;
        url = null;
        icon = null;
        extra = null;
        details = null;
        status = null;
    }
}
