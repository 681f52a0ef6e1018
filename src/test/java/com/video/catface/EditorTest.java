/*
 * Robolectric tests that drive MenuActivity and MainDesignActivity through their views and check
 * the shared static state, the files on disk and the media player. Each test starts from the
 * setup: it resets GlobalState, lets the menu create its sticker and theme folders with their
 * sound files, and writes a picture to edit. Tiles in the editor's rows are found by index or by
 * the text of their first TextView. They are tapped through their first child that has a click
 * listener, and judged lit by their background colour. idle advances the paused main looper clock,
 * so animations and delayed work run at their real pace.
 */
package com.video.catface;

import static com.video.catface.MenuTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.video.catface.e.ThemeItem;
import com.video.catface.zoom.ZoomImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 3, 4, 5, 6 and 9: the edit flow from the menu and the editor's rows, sound and exit. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The background colour of a lit tile; an unlit tile has no background, which color reads as
     * TRANSPARENT.
     */
    static final int PICKED = Color.parseColor("#be194f");
    MenuActivity menu;
    String stickers, themes, sticker1, theme1, picture;

    @Before
    public void installThroughMenu() throws Exception {
        // GlobalState is static and outlives each test, so it is reset before the menu starts.
        GlobalState.reset();
        ShadowChoreographer.setPaused(true); // frames follow the clock, so animations run at their pace
        AppConfig.serverUrl = "http://localhost:1"; // no server: MusicLoader adds nothing
        // The storage permission is granted before the menu is built, so the menu starts with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        stickers = AppPaths.getStickerThemeDir(menu);
        themes = AppPaths.getAniThemeDir();
        sticker1 = stickers + "/sticker1";
        theme1 = themes + "/theme1";
        // Waits until the menu has written sticker1's sound.wav and theme1's sound.mp3 and dropped
        // its progress dialog, so every test sees the installed folders.
        waitFor(() -> new File(sticker1, "sound.wav").exists() && new File(theme1, "sound.mp3").exists()
                && menu.progressDialog == null);
        picture = AppPaths.getPhotoCollageDir() + "/cat.png";
        new File(picture).getParentFile().mkdirs();
        // A 300x200 picture that is not square, so the crop test can check that cropping makes it
        // square.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(picture));
        // Each sound the tests play gets a 1000 ms entry in ShadowMediaPlayer, which needs media
        // info for a data source before a player can prepare it.
        for (String s : new String[]{sticker1 + "/sound.wav", theme1 + "/sound.mp3", music("purr.mp3")}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @Test
    public void editButtonPicksCropsSquareAndOpensEditorOnIt() throws Exception {
        // Child 3 of the menu's root is the edit button; it gets a raw down and up at (5, 5)
        // instead of performClick.
        View edit = ((ViewGroup) menu.findViewById(R.id.layoutRoot)).getChildAt(3);
        edit.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 5, 5));
        edit.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 5, 5));
        // The started intent is a chooser whose EXTRA_INTENT holds the GET_CONTENT request for
        // images.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the pick with the test picture as a file Uri.
        shadowOf(menu).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture))));

        Intent cropIntent = shadowOf(menu).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The first Button in the crop screen confirms the crop.
        find(crop.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(crop.isFinishing());
        // The crop screen's own result code and intent go back to the menu, which then opens the
        // editor.
        shadowOf(menu).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainDesignActivity.class.getName(), open.getComponent().getClassName());
        String link = open.getStringExtra("link");
        BufferedImage cropped = ImageIO.read(new File(link));
        // The 300x200 picture comes back as a 200x200 square, the size of its shorter side.
        assertEquals(200, cropped.getWidth());
        assertEquals(200, cropped.getHeight());

        MainDesignActivity ed = Robolectric.buildActivity(MainDesignActivity.class, open).setup().get();
        assertEquals(link, GlobalState.imagePath);
        ImageView shown = (ImageView) ed.previewFrame.getChildAt(0);
        // The drawable may arrive after setup, so the test waits for it.
        waitFor(() -> shown.getDrawable() != null);
    }

    /**
     * Opens the editor directly on the uncropped test picture, skipping the menu's pick and crop.
     */
    MainDesignActivity editor() {
        return Robolectric.buildActivity(MainDesignActivity.class,
                new Intent(menu, MainDesignActivity.class).putExtra("link", picture)).setup().get();
    }

    @Test
    public void stickerRowAnimatesZoomableStickerWithSoundAndNoneRemovesIt() throws Exception {
        MainDesignActivity ed = editor();
        ViewGroup row = ed.themeRow;
        // Three tiles: the clearing tile at 0, the installed Cat sticker at 1 and the store tile
        // at 2.
        assertEquals(3, row.getChildCount());
        assertEquals("Cat", label(row.getChildAt(1)));
        tap(row.getChildAt(2));
        assertEquals(ThemeDownloadActivity.class.getName(), shadowOf(ed).getNextStartedActivity().getComponent().getClassName());

        tap(row.getChildAt(1));
        // The overlay appears only after the tap's work has run, so the test waits for it.
        waitFor(() -> ed.primaryOverlay != null);
        ZoomImageView z = ed.primaryOverlay;
        assertSame(z, ed.stickerFrame.getChildAt(0));
        assertEquals(PICKED, color(row.getChildAt(1)));
        assertEquals(sticker1, GlobalState.selectedItem.folder);
        assertTrue(ed.musicPlayer.isPlaying());
        assertEquals(sticker1 + "/sound.wav", GlobalState.musicPath);
        Set<Bitmap> frames = Collections.newSetFromMap(new IdentityHashMap<>());
        // Twenty steps of 50 ms cover one second. Bitmaps are gathered by identity, and three
        // distinct ones show that the sticker cycled its frames.
        for (int i = 0; i < 20; i++) {
            idle(50);
            frames.add(z.getBitmap());
        }
        assertEquals(3, frames.size());

        // A draw before the gesture; translation and scale are read after it.
        z.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        float x0 = z.translation.getX(), scale0 = z.getScale();
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 110, 100));
        // The assertion expects two 10 px moves after the down to shift the sticker by only 10, so
        // the first move only sets where the drag starts.
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120, 100));
        assertEquals(x0 + 10, z.translation.getX(), 0.01);
        // The second finger, index 1 in the action's pointer bits, lands at (200, 100). The span
        // between the fingers is 80 px at this point and about 124 px after the move to (240,
        // 130), and the line between them tilts by about 14 degrees, which the scale and rotation
        // checks rely on.
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 120, 100, 200, 100));
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120, 100, 220, 100));
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120, 100, 240, 130));
        z.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertTrue(z.getScale() > scale0 * 1.1);
        assertNotEquals(0f, z.getRotation(), 0.5f);
        // the first finger lifts; the second (id 1, now at index 0) pans alone
        z.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP, 120, 100, 240, 130));
        float x1 = z.translation.getX();
        MotionEvent.PointerProperties second = new MotionEvent.PointerProperties();
        second.id = 1;
        // Two moves of the remaining finger, id 1, to x 250 and x 260 each shift by 10 from its
        // last position at 240, so here every move pans.
        for (int x = 250; x <= 260; x += 10) {
            MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
            at.x = x;
            at.y = 130;
            z.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[]{second}, new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertEquals(x1 + 20, z.translation.getX(), 0.01);

        // The clearing tile removes the sticker, the selection, the player and Cat's highlight
        // together.
        tap(row.getChildAt(0));
        assertEquals(0, ed.stickerFrame.getChildCount());
        assertNull(GlobalState.selectedItem);
        assertNull(ed.musicPlayer);
        assertEquals(Color.TRANSPARENT, color(row.getChildAt(1)));
    }

    @Test
    public void themeRowAnimatesFramesOverCanvasAndNoneClearsThem() throws Exception {
        MainDesignActivity ed = editor();
        // effectRow holds the theme folders: the clearing tile, theme1, and the tile that opens
        // ThemeAniActivity for a result.
        ViewGroup row = ed.effectRow;
        assertEquals(3, row.getChildCount());
        ImageView icon = (ImageView) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
        // The tile icon loads after setup, so the test waits for it before tapping.
        waitFor(() -> icon.getDrawable() != null);
        tap(row.getChildAt(2));
        assertEquals(ThemeAniActivity.class.getName(), shadowOf(ed).getNextStartedActivityForResult().intent.getComponent().getClassName());

        tap(row.getChildAt(1));
        // Tapping theme1 sets the session status to its folder and starts the animator running.
        waitFor(() -> ed.themeAnimator != null && ed.themeAnimator.isRunning());
        assertEquals(theme1, MainDesignActivity.editSession.status.folder);
        ImageView shown = (ImageView) ed.themeContainer.getChildAt(0);
        Set<Bitmap> frames = Collections.newSetFromMap(new IdentityHashMap<>());
        // Forty steps of 16 ms, about one 60 Hz frame each, span 640 ms; at least two distinct
        // bitmaps show that the frames change.
        for (int i = 0; i < 40; i++) {
            idle(16);
            frames.add(((BitmapDrawable) shown.getDrawable()).getBitmap());
        }
        assertTrue(frames.size() >= 2);

        // The animator is kept before the clearing tap, so the same object is checked afterwards
        // whatever the field then holds.
        ValueAnimator running = ed.themeAnimator;
        tap(row.getChildAt(0));
        assertEquals(0, ed.themeContainer.getChildCount());
        assertNull(MainDesignActivity.editSession.status);
        assertFalse(running.isRunning());
    }

    @Test
    public void musicRowPlaysTilesAndSdcardPickAndSoundToggleWorks() throws Exception {
        // purr.mp3 holds one byte of text; the shadow player plays it through the media info set
        // up for its path.
        write(music("purr.mp3"), "x");
        MainDesignActivity ed = editor();
        ViewGroup row = ed.musicRow;
        idle(500); // MusicLoader finds no server and adds nothing
        // Four tiles: the clearing tile, Sdcard, the Music 0 tile and purr.mp3.
        assertEquals(4, row.getChildCount());
        assertEquals("Sdcard", label(row.getChildAt(1)));
        assertEquals("Music 0", label(row.getChildAt(2)));
        assertEquals("purr.mp3", label(row.getChildAt(3)));

        tap(row.getChildAt(3));
        assertEquals(PICKED, color(row.getChildAt(3)));
        assertTrue(ed.musicPlayer.isPlaying());
        assertEquals(music("purr.mp3"), GlobalState.musicPath);

        // The Sdcard tile unlights purr at once, before any file is chosen, and opens an audio
        // chooser.
        tap(row.getChildAt(1));
        assertEquals(Color.TRANSPARENT, color(row.getChildAt(3)));
        Intent chooser = shadowOf(ed).getNextStartedActivity();
        assertEquals("audio/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // theme1's sound file already has media info, so it can be picked as the chosen audio.
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(theme1 + "/sound.mp3"))));
        assertEquals(theme1 + "/sound.mp3", GlobalState.musicPath);
        assertTrue(ed.musicPlayer.isPlaying());

        // the toggle sits on the top bar; off releases the player and stickers stay silent
        assertSame(ed.rootLayout.getChildAt(0), ed.soundToggle.getParent());
        // The toggle's first click turns sound off.
        ed.soundToggle.performClick();
        assertNull(ed.musicPlayer);
        // A sticker with its own sound, tapped while sound is off, still starts no player.
        tap(ed.themeRow.getChildAt(1));
        waitFor(() -> ed.primaryOverlay != null);
        assertNull(ed.musicPlayer);
        // The second click turns sound back on and playing resumes.
        ed.soundToggle.performClick();
        assertTrue(ed.musicPlayer.isPlaying());
        assertTrue(GlobalState.soundOn);
    }

    @Test
    public void backAsksAndOnlyOkResetsAndLeaves() throws Exception {
        MainDesignActivity ed = editor();
        // Creates the app folders so that their removal on leaving can be checked.
        AppPaths.createAppDirs(ed);
        // A value other than 1, so the reset on leaving can be seen.
        GlobalState.columnCount = 2;
        // the top bar's back arrow asks as the back key does
        ((ViewGroup) ((ViewGroup) ed.findViewById(R.id.layoutRoot)).getChildAt(0)).getChildAt(0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup box = d.findViewById(R.id.layout_root_dialog);
        // Child 2 of the dialog box dismisses the dialog and leaves the editor and columnCount as
        // they were.
        press(box.getChildAt(2));
        assertFalse(d.isShowing());
        assertFalse(ed.isFinishing());
        assertEquals(2, GlobalState.columnCount);

        ed.onBackPressed();
        // Child 3 confirms: the editor finishes, columnCount returns to 1, imagePath is cleared,
        // and the input and temp folders are deleted.
        press(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_root_dialog)).getChildAt(3));
        assertTrue(ed.isFinishing());
        assertEquals(1, GlobalState.columnCount);
        assertNull(GlobalState.imagePath);
        assertFalse(new File(AppPaths.getInputImageDir()).exists());
        assertFalse(new File(AppPaths.getOutputTempDir()).exists());
    }

    @Test
    public void inforTsGivesThemeItemAndBadOrMissingOneNull() throws Exception {
        File dir = new File(stickers, "dog");
        // infor.ts holds colon-separated fields, name, fps, timeAni, frameCount and duration in
        // that order, matching the five checks below.
        write(dir + "/infor.ts", "Dog:5:100:2:3\n");
        ThemeItem item = EffectFactory.createEffectTheme(menu, dir.getPath());
        assertEquals("Dog", item.name);
        assertEquals(dir.getPath(), item.folder);
        assertEquals(5, item.fps);
        assertEquals(100, item.timeAni);
        assertEquals(2, item.frameCount);
        assertEquals(3, item.duration);
        // A line with only three fields, the third not a number, gives null.
        write(dir + "/infor.ts", "Dog:5:x");
        assertNull(EffectFactory.createEffectTheme(menu, dir.getPath()));
        // The stickers root folder itself also gives null.
        assertNull(EffectFactory.createEffectTheme(menu, stickers));
    }

    @Test
    public void rowsKeepOnlyFoldersAndFilesTheirFiltersAccept() throws Exception {
        // Test data: dog is a valid sticker, bare has a frame but no infor.ts, and old_MA and x.no
        // are expected to be gone afterwards. Under themes, theme7 and t_MA each hold a d1.pn
        // file, next to a .nomedia file; the music folder gets one .mp3 and one .txt.
        write(stickers + "/dog/infor.ts", "Dog:5:100:2:3");
        write(stickers + "/bare/d1.png", "");
        write(stickers + "/old_MA/infor.ts", "Old:5:100:2:3");
        write(stickers + "/x.no/infor.ts", "X:5:100:2:3");
        write(themes + "/theme7/d1.pn", "");
        write(themes + "/t_MA/d1.pn", "");
        write(themes + "/.nomedia", "");
        write(music("a_long_name.mp3"), "x");
        write(music("notes.txt"), "x");
        MainDesignActivity ed = editor();
        // Only Cat and Dog carry labels, and four tiles means the clearing and store tiles plus
        // these two, so bare is left out.
        assertEquals(Set.of("Cat", "Dog"), labels(ed.themeRow));
        assertEquals(4, ed.themeRow.getChildCount());
        // theme1 and theme7 plus the two fixed tiles; t_MA and .nomedia add none.
        assertEquals(4, ed.effectRow.getChildCount());
        Set<String> music = labels(ed.musicRow);
        // Sdcard, Music and a_long_n, which is the mp3 name cut to 8 characters; notes.txt adds no
        // tile.
        assertEquals(3, music.size());
        assertTrue(music.contains("Sdcard") && music.contains("a_long_n"));
        assertEquals(4, ed.musicRow.getChildCount());
        // The rejected folders and the .nomedia file are deleted from disk while the editor is
        // built.
        for (String gone : new String[]{stickers + "/old_MA", stickers + "/x.no", themes + "/t_MA", themes + "/.nomedia"}) {
            assertFalse(gone, new File(gone).exists());
        }
    }

    @Test
    public void oneTileLitPerRowAndNoneTilesClearOnlyTheirOwn() throws Exception {
        write(stickers + "/dog/infor.ts", "Dog:5:100:2:3");
        // dog gets a copy of sticker1's d1.png, so it has a frame to show.
        java.nio.file.Files.copy(new File(sticker1, "d1.png").toPath(), new File(stickers, "dog/d1.png").toPath());
        write(music("purr.mp3"), "x");
        MainDesignActivity ed = editor();
        View cat = tile(ed.themeRow, "Cat"), dog = tile(ed.themeRow, "Dog"), purr = tile(ed.musicRow, "purr.mp3");
        tap(cat);
        waitFor(() -> ed.primaryOverlay != null);
        assertEquals(sticker1 + "/sound.wav", GlobalState.musicPath);
        // Picking Dog replaces Cat's overlay and highlight.
        tap(dog);
        waitFor(() -> ed.primaryOverlay != null);
        ZoomImageView dogView = ed.primaryOverlay;
        assertEquals(Color.TRANSPARENT, color(cat));
        assertEquals(PICKED, color(dog));
        assertNull(GlobalState.musicPath); // the cat's own sound stopped, the dog has none
        assertNull(ed.musicPlayer);
        // A second tap on the lit tile keeps the same overlay, even after 200 ms.
        tap(dog);
        idle(200);
        assertSame(dogView, ed.primaryOverlay);

        // Music picked after the sticker stays lit and keeps playing when the sticker row is
        // cleared.
        tap(purr);
        tap(ed.themeRow.getChildAt(0));
        assertEquals(0, ed.stickerFrame.getChildCount());
        assertEquals(Color.TRANSPARENT, color(dog));
        assertTrue(ed.musicPlayer.isPlaying()); // music picked apart from the sticker plays on
        assertEquals(PICKED, color(purr));
        // The music row's clearing tile stops the player and drops it.
        tap(ed.musicRow.getChildAt(0));
        assertEquals(Color.TRANSPARENT, color(purr));
        assertNull(ed.musicPlayer);
        assertNull(GlobalState.musicPath);
    }

    static void write(String path, String text) throws Exception {
        new File(path).getParentFile().mkdirs();
        // FileWriter uses the platform default charset; the tests write only ASCII text.
        new FileWriter(path).append(text).close();
    }

    static Set<String> labels(ViewGroup row) {
        Set<String> found = new HashSet<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (label(row.getChildAt(i)) != null) {
                // Labels starting with "Music " collapse to "Music", so the numbered tile counts
                // once whatever its number.
                found.add(label(row.getChildAt(i)).startsWith("Music ") ? "Music" : label(row.getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Throws an AssertionError that names the missing label, failing the test at the lookup.
     */
    static View tile(ViewGroup row, String label) {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (label.equals(label(row.getChildAt(i)))) {
                return row.getChildAt(i);
            }
        }
        throw new AssertionError(label);
    }

    /**
     * Sends a raw down and up at (1, 1), reaching the view through touch dispatch instead of
     * performClick.
     */
    static void press(View v) {
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 1, 1));
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, 1));
    }

    String music(String name) {
        return AppPaths.getMusicFile(name);
    }

    /**
     * xy holds x, y pairs, one per pointer, with ids 0 to n-1 in order; ev(ACTION_DOWN, 5, 5) is
     * one pointer at (5, 5). Down and event times are 0, and an odd trailing value is dropped by
     * the integer division.
     */
    static MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Clicks the tile's clickable icon. */
    static void tap(View tile) {
        // Clicks only the first child that has a listener and fails when none has one; the tile
        // must be a ViewGroup.
        ViewGroup g = (ViewGroup) tile;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i).hasOnClickListeners()) {
                g.getChildAt(i).performClick();
                return;
            }
        }
        fail("no clickable icon");
    }

    static String label(View tile) {
        // Takes the first TextView found depth-first, or null for tiles without one.
        TextView t = find(tile, TextView.class);
        return t == null ? null : t.getText().toString();
    }

    static int color(View tile) {
        // No background reads as TRANSPARENT; any other background must be a ColorDrawable, or the
        // cast throws.
        return tile.getBackground() == null ? Color.TRANSPARENT : ((ColorDrawable) tile.getBackground()).getColor();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first in pre-order: the view itself is checked before its children, and
        // the first match ends the search.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

