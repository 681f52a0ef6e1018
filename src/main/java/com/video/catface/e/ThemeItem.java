/*
 * Describes one theme by name, folder and animation timing, and locates its icon and sound files
 * inside its folder.
 */
package com.video.catface.e;

import com.video.catface.AppPaths;
import com.video.catface.util.FileUtils;

public class ThemeItem {
    public String name = "";
    public int fps = 0;
    public int duration;
    public int timeAni;
    public int frameCount;
    public String folder = "";
    public ThemeItem(String name,String folder, int fps, int timeAni,int frameCount,int duration) {
        this.fps = fps;
        this.timeAni=timeAni;
        this.folder = folder;
        this.frameCount=frameCount;
        this.duration=duration;
        this.name=name;
    }

    public String getIconPath() {
        // Builds the path under the cat video directory without checking whether the file exists,
        // unlike findIconFile.
        return AppPaths.getCatVideoDir()+"/"+folder+"/icon_theme.png";
    }

    public String findIconFile()
    {
        // Uses folder as stored, with no base directory added. Returns null when the icon is
        // absent.
        String file=folder+"/icon_theme.png";
        if(FileUtils.fileExists(file))
            return file;
        else
            return  null;
    }

    public String findSoundFile()
    {
        String file= null;
        // The .wav file is checked first, so it wins when both exist. Returns null when neither
        // exists.
        file = folder+"/sound.wav";
        if(FileUtils.fileExists(file))
            return file;

        file= folder+"/sound.mp3";
        if(FileUtils.fileExists(file))
            return file;

        return null;
    }
}
