package com.video.catface.e;

/**
 * One image of the media store as GalleryActivity lists it: media id, display name, file path and
 * whether it is selected.
 */
public class ImageEntry {
    public long id;
    public String name;
    public String path;
    public boolean selected;

    public ImageEntry(long id, String name, String path, boolean selected) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.selected = selected;
    }
}
