package com.video.catface;

import static com.video.catface.MenuTest.waitFor;
import static com.video.catface.MenuTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.video.catface.e.ThemeItem;
import com.video.catface.zoom.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * Jobs 7 and 8: the editor's save dialog exports the canvas as a JPEG, or as an mp4 that
 * /usr/bin/ffmpeg renders from FfmpegCommands' commands (sticker paths in saveVideo, theme paths
 * in CopyFramesTask). The picture is plain blue, so other colours in the output are sticker/theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    MainDesignActivity editor;
    String outFinal;

    /** Menu (screen sizes, install of the bundled themes), then the editor on the cropped picture. */
    void openEditor(String musicFile) throws Exception {
        GlobalState.reset(); // as the last editor's onDestroy leaves it
        // missing files decode to null, as on Android (CopyFramesTask)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        File stickerInfo = new File(AppPaths.getStickerThemeDir(menu), "sticker1/infor.ts");
        waitFor(() -> stickerInfo.exists() && menu.progressDialog == null);
        if (musicFile != null) {
            write(new File(AppPaths.getMusicFile(musicFile)), "not audio".getBytes());
        }
        Bitmap blue = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        File picture = new File(menu.getCacheDir(), "cropped.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        outFinal = AppPaths.getOutputFile("outfinal.mp4");
        editor = Robolectric.buildActivity(MainDesignActivity.class,
                new Intent().putExtra("link", picture.getPath())).setup().get();
        ImageView preview = (ImageView) editor.previewFrame.getChildAt(0);
        waitFor(() -> preview.getDrawable() != null);
    }

    static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Draws the editor's window as the screen does (the overlay centres itself on first draw). */
    void render() {
        View root = editor.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the icon of a row's tile (0 is always "none"). */
    static void tapTile(ViewGroup row, int index) {
        ViewGroup tile = (ViewGroup) row.getChildAt(index);
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i).hasOnClickListeners()) {
                tile.getChildAt(i).performClick();
            }
        }
    }

    /** Fx1 row's sticker, shown on screen; dragged 80 px up and left when asked. */
    void pickSticker(boolean drag) throws Exception {
        tapTile(editor.themeRow, 1);
        waitFor(() -> editor.primaryOverlay != null && editor.progressDialog == null);
        render();
        if (drag) {
            ZoomImageView sticker = editor.primaryOverlay;
            touch(sticker, MotionEvent.ACTION_DOWN, 200, 200);
            for (int p = 160; p >= 80; p -= 40) { // the first move only primes the tracker
                touch(sticker, MotionEvent.ACTION_MOVE, p, p);
            }
            touch(sticker, MotionEvent.ACTION_UP, 80, 80);
            render();
        }
    }

    void pickTheme() throws Exception {
        tapTile(editor.effectRow, 1);
        waitFor(() -> editor.themeBitmaps.size() == 3 && editor.progressDialog == null);
    }

    /** Save icon, then the dialog's button with this label, touched down and up. */
    void save(String label) {
        ViewGroup topBar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.layoutRoot)).getChildAt(0);
        topBar.getChildAt(2).performClick();
        ViewGroup dialog = ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog);
        for (int i = 0; i < dialog.getChildCount(); i++) {
            View button = dialog.getChildAt(i);
            if (button instanceof FrameLayout && ((FrameLayout) button).getChildCount() == 1
                    && label.equals(((TextView) ((FrameLayout) button).getChildAt(0)).getText().toString())) {
                touch(button, MotionEvent.ACTION_DOWN, 5, 5);
                touch(button, MotionEvent.ACTION_UP, 5, 5);
                return;
            }
        }
        throw new AssertionError(label);
    }

    /** Ex Video, then waits for the chain's end: SaveActivity (NEW_TASK) started. */
    Intent exportVideo() throws Exception {
        save("Ex Video");
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        return shadowOf(editor).getNextStartedActivity();
    }

    /** SaveActivity names and plays outFinal; dialog and temp folders gone; ffprobe reads the mp4. */
    void checkVideo(Intent intent, boolean audio) throws Exception {
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(outFinal, intent.getStringExtra("KEY_LINK_VIDEO"));
        assertNull(editor.progressDialog);
        assertFalse(new File(AppPaths.getOutputTempDir()).exists() || new File(AppPaths.getTempDataDir()).exists());
        String probe = run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,width",
                "-of", "compact", outFinal);
        assertTrue(probe, probe.contains("codec_type=video|width=640"));
        assertEquals(probe, audio, probe.contains("codec_type=audio"));
        Matcher duration = Pattern.compile("duration=([0-9.]+)").matcher(probe);
        assertTrue(probe, duration.find() && Math.abs(Double.parseDouble(duration.group(1)) - 7) < 0.5);
        SaveActivity shown = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();
        VideoView video = find(shown.getWindow().getDecorView(), VideoView.class, new ArrayList<>()).get(0);
        assertEquals(outFinal, shadowOf(video).getVideoPath());
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
        p.waitFor();
        return out;
    }

    /** The mp4's frame at this many seconds as a 640x640 Bitmap. */
    Bitmap frame(String at) throws Exception {
        File png = new File(editor.getCacheDir(), "frame.png");
        run("ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", at, "-i", outFinal, "-frames:v", "1", png.getPath());
        return BitmapFactory.decodeFile(png.getPath());
    }

    static boolean picture(int c) {
        return Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) > 180;
    }

    @Test
    public void exPhotoSavesCanvasAsJpegAndOpensSaveActivityPicture() throws Exception {
        openEditor(null);
        pickSticker(false);
        pickTheme();
        save("Ex Photo");
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(SaveActivityPicture.class.getName(), intent.getComponent().getClassName());
        File photo = new File(intent.getStringExtra("linksave"));
        assertEquals(new File(AppPaths.getPhotoCollageDir()), photo.getParentFile());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // legacy graphics: views paint no pixels
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(editor.canvasFrame.getWidth(), saved.getWidth());
        assertEquals(editor.canvasFrame.getHeight(), saved.getHeight());
        SaveActivityPicture shown = Robolectric.buildActivity(SaveActivityPicture.class, intent).setup().get();
        List<ImageView> images = find(shown.getWindow().getDecorView(), ImageView.class, new ArrayList<>());
        waitFor(() -> images.get(1).getDrawable() != null);
    }

    /** saveVideo: nothing chosen; a sticker with a broken track; the sticker alone; with a track. */
    @Test
    public void exVideoStickerPaths() throws Exception {
        openEditor("broken.mp3");
        save("Ex Video");
        assertEquals("No Effect ", ShadowToast.getTextOfLatestToast());
        assertNull(editor.progressDialog);
        assertNull(shadowOf(editor).peekNextStartedActivity());

        editor.soundToggle.performClick(); // sound off: the sticker brings no track
        pickSticker(true);
        // music row: none, sdcard, Music 0 (theme1's sound), broken.mp3
        tapTile(editor.musicRow, 3);
        save("Ex Video");
        waitFor(() -> editor.progressDialog == null);
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.startsWith("Fail with output")));
        assertFalse(new File(outFinal).exists());
        shadowOf(editor).clearNextStartedActivities();

        tapTile(editor.musicRow, 0);
        checkVideo(exportVideo(), false);
        Bitmap frame = frame("3");
        // the sticker's centre moved from (160, 160) to (80, 80) on the 320 px screen
        assertFalse(picture(frame.getPixel(20, 20)));
        assertFalse(picture(frame.getPixel(380, 160)));
        assertTrue(picture(frame.getPixel(560, 560)));

        tapTile(editor.musicRow, 2);
        String track = AppPaths.getAniThemeFile(editor, "theme1/sound.mp3");
        assertEquals(track, GlobalState.musicPath);
        addMetadata(track, METADATA_KEY_DURATION, "1152");
        checkVideo(exportVideo(), true);
    }

    /** CopyFramesTask: an animated theme alone, then with a sticker whose sound is the track. */
    @Test
    public void exVideoThemePaths() throws Exception {
        openEditor(null);
        pickTheme();
        checkVideo(exportVideo(), false);
        Bitmap frame = frame("3");
        assertFalse(picture(frame.getPixel(8, 320)));
        assertTrue(picture(frame.getPixel(320, 320)));
        // the theme's frames change at 5 fps: d1's border at 3 s, d2's at 3.2 s
        assertNotEquals(frame.getPixel(8, 320), frame("3.2").getPixel(8, 320));

        pickSticker(false); // sound on: the sticker's sound becomes the track
        String track = AppPaths.getStickerThemeDir(editor) + "/sticker1/sound.wav";
        assertEquals(track, GlobalState.musicPath);
        addMetadata(track, METADATA_KEY_DURATION, "1000");
        checkVideo(exportVideo(), true);
        frame = frame("3");
        assertFalse(picture(frame.getPixel(8, 320)));
        assertFalse(picture(frame.getPixel(320, 320)));
    }

    /** CopyFramesTask takes each d<n>.pn frame of a theme folder that holds other files too. */
    @Test
    public void copyFramesTakesEveryFrameBesideANomediaFile() throws Exception {
        openEditor(null);
        File dir = new File(editor.getCacheDir(), "theme9");
        dir.mkdirs();
        for (int i = 1; i <= 3; i++) {
            Files.copy(new File(AppPaths.getAniThemeFile(editor, "theme1/d" + i + ".pn")).toPath(), new File(dir, "d" + i + ".pn").toPath());
        }
        new File(dir, ".nomedia").createNewFile();
        editor.new CopyFramesTask(dir.getPath()).doInBackground();
        String[] copied = new File(AppPaths.getTempDataDir()).list((d, name) -> name.endsWith(".png"));
        Arrays.sort(copied);
        assertEquals(Arrays.asList("d1.png", "d2.png", "d3.png"), Arrays.asList(copied));
    }

    /** FfmpegCommands' rules: no sticker, placement from the overlay's matrix, short and long music. */
    @Test
    public void commandRules() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertNull(FfmpegCommands.buildOverlayCommands("in.mp4", null, null, "out.mp4"));

        GlobalState.selectedItem = new ThemeItem("Cat", "/s", 5, 200, 3, 7);
        ZoomImageView overlay = new ZoomImageView(menu, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        overlay.layout(0, 0, 320, 320);
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        overlay.draw(screen);
        // pinch: the second finger moves from (200, 160) to (200, 200) (the first two events set it) round the first at (100, 160)
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        for (int y = 140; y <= 200; y += 20) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 100;
            at[0].y = 160;
            at[1].x = 200;
            at[1].y = y;
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        overlay.draw(screen);
        // getRotation is the angle the screen draws the sticker's centre-to-right-edge line at
        float[] line = {240, 240, 480, 240};
        overlay.getMatrix().mapPoints(line);
        assertEquals(Math.toDegrees(Math.atan2(line[3] - line[1], line[2] - line[0])), overlay.getRotation(), 1);
        String cmd = FfmpegCommands.buildOverlayCommands("in.mp4", overlay, null, "out.mp4").get(0);
        Matcher m = Pattern.compile("scale=(\\d+):\\1,format=rgba,rotate=([-0-9.E]+):.*overlay=x=(-?\\d+)-overlay_w/2:y=(-?\\d+)-overlay_h/2")
                .matcher(cmd);
        assertTrue(cmd, m.find());
        assertTrue(cmd, cmd.contains("-framerate 1000/200 -i /s/d%d.png"));
        double size = Integer.parseInt(m.group(1)), angle = Double.parseDouble(m.group(2));
        assertTrue(Math.abs(angle) > 0.3);
        // the sticker's right-middle point lands where the screen's matrix draws it, times 640/320
        float[] edge = {480, 240};
        overlay.getMatrix().mapPoints(edge);
        assertEquals(edge[0] * 2, Integer.parseInt(m.group(3)) + size / 2 * Math.cos(angle), 3);
        assertEquals(edge[1] * 2, Integer.parseInt(m.group(4)) + size / 2 * Math.sin(angle), 3);

        List<String> shortMusic = Arrays.asList(FfmpegCommands.buildMuxArgs("v.mp4", "a.mp3", "o.mp4", 7000, 1152));
        assertEquals(Arrays.asList("-i", "v.mp4", "-stream_loop", "-1", "-i", "a.mp3"), shortMusic.subList(0, 6));
        assertEquals(Arrays.asList("-t", "7.0", "o.mp4"), shortMusic.subList(shortMusic.size() - 3, shortMusic.size()));
        List<String> longMusic = Arrays.asList(FfmpegCommands.buildMuxArgs("v.mp4", "a.mp3", "o.mp4", 7000, 20000));
        assertEquals(Arrays.asList("-i", "v.mp4", "-i", "a.mp3"), longMusic.subList(0, 4));
        GlobalState.reset();
        assertEquals(Arrays.asList("-t", "7.0", "o.mp4"), longMusic.subList(longMusic.size() - 3, longMusic.size()));
    }
}
