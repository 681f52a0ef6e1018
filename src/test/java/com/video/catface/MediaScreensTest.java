/*
 * Drives the my-videos list, the gallery picker, the recorder and the camera preview under
 * Robolectric. The screens are fed files written into the app's folders, a content provider
 * registered under the "media" authority, and cameras added through ShadowCamera. Most waits go
 * through idleUntil, which drains the main looper and sleeps in turn so that background loaders
 * get time to post their results. Fields the screens keep private are read by reflection through
 * field. MediaStoreProvider.rows is static and shared, so each gallery test sets it before
 * registering the provider.
 */
package com.video.catface;

import static com.video.catface.EditorTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.video.catface.widget.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Jobs 12 (my videos), 15 (gallery picker), 16 (recorder) and 17 (camera preview). */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    // ---- my videos ----

    @Test
    public void myVideosListsOutputAndViewsSharesAndDeletes() throws Exception {
        // The output folder has to exist before write can create files in it.
        AppPaths.createAppDirs(RuntimeEnvironment.getApplication());
        File mp4 = write(AppPaths.getOutputFile("a.mp4"));
        File gif = write(AppPaths.getOutputFile("b.gif"));
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // layoutRoot: background, panel, top picture, then the edit, My Video and photo buttons
        touch(((ViewGroup) menu.findViewById(R.id.layoutRoot)).getChildAt(4));
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(MyVideoActivity.class.getName(), next.getComponent().getClassName());

        MyVideoActivity videos = Robolectric.buildActivity(MyVideoActivity.class, next).setup().get();
        // The second child of the title bar shows the output folder, and the text is compared
        // exactly, leading space included.
        assertEquals(" Video at:" + AppPaths.getOutputDir(), ((TextView) videos.titleLayout.getChildAt(1)).getText().toString());
        ListView list = find(videos.gridContainer, ListView.class);
        // The list fills from a background scan, so the test waits until both rows are laid out.
        idleUntil(() -> list.getChildCount() == 2);
        // Row order follows the videos list, which follows the scan, so the gif's row is looked up
        // rather than assumed.
        int row = videos.videos.indexOf(gif);
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent view = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(gif), view.getData());
        assertEquals("video/*", view.getType());

        // The row's share icon starts a chooser that wraps a send intent whose stream is the gif's
        // file URI.
        touch(list.getChildAt(row).findViewById(R.id.icon_share));
        Intent chooser = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(gif), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The first delete is cancelled: the dialog closes and the file stays on disk.
        touch(list.getChildAt(row).findViewById(R.id.icon_delete));
        touch(dialogButton(2)); // cancel
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(gif.exists());
        // The second delete is confirmed: the file goes, and the list rescans until only the mp4
        // is left.
        touch(list.getChildAt(row).findViewById(R.id.icon_delete));
        touch(dialogButton(3)); // OK
        assertFalse(gif.exists());
        idleUntil(() -> videos.videos.equals(Collections.singletonList(mp4)) && list.getChildCount() == 1);
    }

    @Test
    public void videoScanKeepsOnlyMp4AndGifNamesAndToleratesMissingFolder() throws Exception {
        // VideoScanTask is an inner class, so it is created through activity.new.
        MyVideoActivity activity = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan");
        // Of these five files only clip.mp4 and anim.gif are expected to survive; the file named
        // just mp4 checks that a name equal to the extension is not taken as a video.
        for (String name : new String[] {"clip.mp4", "anim.gif", "photo.jpg", "notes.txt", "mp4"}) {
            write(new File(dir, name).getPath());
        }
        activity.new VideoScanTask(dir).execute();
        // Scanning a folder that does not exist must neither crash nor add entries.
        activity.new VideoScanTask(new File(dir, "missing")).execute();
        idleUntil(() -> activity.videos.size() == 2);
        // After the two entries arrive, the sleep and the idle give the missing-folder scan time
        // to post anything it would, so a late addition would show up in the assertion.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // The names are sorted because the order in which a folder lists its files is not fixed.
        assertEquals(Arrays.asList("anim.gif", "clip.mp4"),
                activity.videos.stream().map(File::getName).sorted().collect(Collectors.toList()));
    }

    // ---- gallery picker ----

    /** The media store's stand-in: answers the gallery's album and bucket queries from rows (null: no cursor). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Position in this list is the index into each row's values; any projected column not
         * named here is answered with "name".
         */
        static final List<String> COLUMNS = Arrays.asList("bucket_id", "bucket_display_name", "_id", "_data");
        /**
         * Static, so a test can set it before Robolectric creates the provider; null makes every
         * query return no cursor.
         */
        static List<Object[]> rows; // in DATE_ADDED order

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (rows == null) {
                return null;
            }
            // Throws for a null bind argument, as Android's SQLite binding does, so a bucket query
            // built from a missing name fails the same way here.
            if (args != null && Arrays.asList(args).contains(null)) {
                throw new IllegalArgumentException("the bind value at index 1 is null");
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // Any selection at all is read as "bucket_display_name equals args[0]", and its
                // text is ignored; for example, args {"Camera"} keeps the rows with ids 11 and 12.
                if (selection == null || row[1].equals(args[0])) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < values.length; i++) {
                        int column = COLUMNS.indexOf(projection[i]);
                        values[i] = column < 0 ? "name" : row[column];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryListsAlbumsThenImagesAndEditsTheSelection() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String a = write(new File(dir, "a.png").getPath()).getPath();
        String b = write(new File(dir, "b.png").getPath()).getPath();
        String c = write(new File(dir, "c.png").getPath()).getPath();
        // The rows are in date-added order, so the last row of each bucket is its newest; the
        // newest Screens row, 14, points at a file that is never written.
        MediaStoreProvider.rows = Arrays.asList(new Object[] {1L, "Camera", 11L, a}, new Object[] {1L, "Camera", 12L, b},
                new Object[] {2L, "Screens", 13L, c}, new Object[] {2L, "Screens", 14L, dir + "/gone.png"}); // no file
        // "media" is the authority of MediaStore URIs, so the gallery's album and image queries
        // land on this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.buildActivity(MenuActivity.class).setup();
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = controller.get();
        View root = gallery.findViewById(R.id.layout_album_select);

        ListView albums = find(root, ListView.class);
        idleUntil(() -> albums.getChildCount() == 2);
        // Screens comes first because it holds the newest row; its cover is c, since row 14's file
        // is missing.
        assertEquals("Screens", albumName(albums, 0)); // newest album first
        assertEquals(c, ((com.video.catface.e.Pair) albums.getAdapter().getItem(0)).second); // cover: newest existing
        assertEquals("Camera", albumName(albums, 1));

        // Row 1 is Camera.
        albums.performItemClick(albums.getChildAt(1), 1, 1);
        GridView images = find(root, GridView.class);
        idleUntil(() -> images.getChildCount() == 2);
        // Tapping cells 0 and then 1 selects b and then a, which shows the grid lists newest first
        // and the selection keeps the order of the taps.
        images.performItemClick(images.getChildAt(0), 0, 0);
        images.performItemClick(images.getChildAt(1), 1, 1);
        assertEquals(Arrays.asList(b, a), GalleryActivity.selectedPaths);
        assertEquals("2 Selected", gallery.selectedCountText.getText().toString());
        assertEquals(2, gallery.selectedContainer.getChildCount());
        // The selection is held in the static selectedPaths, and the strip must be rebuilt from it
        // when the screen comes back.
        controller.pause().stop().restart().start().resume(); // away and back: the selection stays
        assertEquals(Arrays.asList(b, a), GalleryActivity.selectedPaths);
        assertEquals(2, gallery.selectedContainer.getChildCount());

        ((ViewGroup) gallery.selectedContainer.getChildAt(0)).getChildAt(1).performClick(); // its x
        // Removing b from the strip leaves a, and the count text follows.
        assertEquals(Collections.singletonList(a), GalleryActivity.selectedPaths);
        assertEquals(1, gallery.selectedContainer.getChildCount());
        assertEquals("1 Selected", gallery.selectedCountText.getText().toString());

        ViewGroup bottom = (ViewGroup) gallery.selectedCountText.getParent(); // next, bin, count
        // The bin clears the whole selection, the strip and the count.
        bottom.getChildAt(1).performClick();
        assertTrue(GalleryActivity.selectedPaths.isEmpty());
        assertEquals(0, gallery.selectedContainer.getChildCount());
        assertEquals("0 Selected", gallery.selectedCountText.getText().toString());
        // Next finishes the picker.
        bottom.getChildAt(0).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void galleryReloadsOnMediaChangesAndSwapsListsOnTheMainThread() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String a = write(new File(dir, "a.png").getPath()).getPath();
        String b = write(new File(dir, "b.png").getPath()).getPath();
        MediaStoreProvider.rows = new ArrayList<>(Collections.singletonList(new Object[] {1L, "Camera", 11L, a}));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.buildActivity(MenuActivity.class).setup();
        // Uncaught exceptions from the loader threads are collected here instead of being lost;
        // finally puts the earlier handler back so that later tests are not affected.
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
            ListView albums = find(gallery.findViewById(R.id.layout_album_select), ListView.class);
            idleUntil(() -> albums.getChildCount() == 1);

            // a change before any album is picked reloads the albums only
            MediaStoreProvider.rows.add(new Object[] {2L, "Screens", 12L, b});
            // After this returns, the loader threads have ended, but nothing they posted to the
            // main looper has run yet.
            mediaChangedAndLoaded(gallery);
            // The adapter still holds one album, so the worker thread did not change the shown
            // list; the new list only appears once the main looper runs.
            assertEquals(1, albums.getAdapter().getCount()); // the worker left the shown list alone
            idleUntil(() -> albums.getChildCount() == 2);
            assertTrue(crashes.toString(), crashes.isEmpty());

            albums.performItemClick(albums.getChildAt(1), 1, 1); // Camera
            GridView images = find(gallery.findViewById(R.id.layout_album_select), GridView.class);
            idleUntil(() -> images.getChildCount() == 1);
            // Now that an album is open, the same change must reload that album's images as well.
            MediaStoreProvider.rows.add(new Object[] {1L, "Camera", 13L, b});
            mediaChangedAndLoaded(gallery);
            // The image grid, too, is only updated from the main thread.
            assertEquals(1, images.getAdapter().getCount());
            idleUntil(() -> images.getChildCount() == 2);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** A media store change reaches both observers on the main thread; the loaders they start run to their end. */
    private static void mediaChangedAndLoaded(GalleryActivity gallery) throws Exception {
        // Both observers are called directly on the test's thread, which is the main looper's
        // thread under Robolectric.
        for (String observer : new String[] {"albumObserver", "imageObserver"}) {
            ((ContentObserver) field(gallery, observer)).onChange(false, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        for (String loader : new String[] {"albumThread", "imageThread"}) {
            Thread thread = field(gallery, loader);
            // A null field means that loader was never started, so there is nothing to join.
            if (thread != null) {
                thread.join();
            }
        }
    }

    @Test
    public void galleryShowsErrorWhenMediaStoreAnswersNoCursor() throws Exception {
        // With rows set to null, every query answers no cursor at all.
        MediaStoreProvider.rows = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.buildActivity(MenuActivity.class).setup();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        View error = gallery.findViewById(R.id.text_view_error);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        // On this path the progress bar is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.progress_bar_album_select).getVisibility());
    }

    @Test
    public void removeFromSelectionDropsOnlyTheFirstCopy() {
        // The activity is only built, not set up; removeFromSelection needs no views.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).get();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("x", "y", "x"));
        // Only the first "x" goes; a path that is not in the list leaves it unchanged.
        gallery.removeFromSelection(paths, "x");
        assertEquals(Arrays.asList("y", "x"), paths);
        gallery.removeFromSelection(paths, "z");
        assertEquals(Arrays.asList("y", "x"), paths);
    }

    // ---- recorder ----

    @Test
    public void recorderPreviewsRecordsStopsSwitchesAndExits() throws Exception {
        // With the flash feature reported, the flash button can be shown for the back camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainRecordActivity rec = openRecorder();
        // Before any recording, the timer shows the 25 s limit.
        assertEquals("Maximum 25s", timer(rec));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId()); // the back camera
        Camera back = field(rec, "recordCamera");
        assertTrue(shadowOf(back).isPreviewing());
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(rec, "recorder"));
        // As soon as the preview is up, the recorder is already prepared, pointed at the temp file
        // basicvideo.mp4.
        assertEquals(AppPaths.getOutputTempFile("basicvideo.mp4"), recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());

        View capture = rec.controlBar.getChildAt(0);
        // Capture reacts to ACTION_DOWN alone, so press starts recording.
        press(capture);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second of looper time moves the timer to 1.0.
        assertEquals("1.0", timer(rec)); // the progress bar's ticks
        // The shadow recorder writes no file, so three bytes are written at its output path; the
        // length check after stopping shows the take was kept, not deleted.
        File take = write(recorder.getOutputPath()); // the clip a recorder writes on stop()
        press(capture);
        assertEquals(3, take.length()); // the stopped take's file stays
        // Once stopped, the timer no longer advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("1.0", timer(rec));
        press(capture); // a second take in the same visit
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        press(capture);

        rec.flashButton.performClick();
        assertTrue(rec.flashButton.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, back.getParameters().getFlashMode());
        // Switching opens camera 1 and releases the back camera; the flash button is hidden while
        // the front camera is in use.
        rec.switchCameraButton.performClick();
        idleUntil(() -> rec.cameraReady && field(rec, "recordCamera") != back);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(View.GONE, rec.flashButton.getVisibility());
        // The surface callbacks are replayed so that the front camera's preview starts.
        surfaceUp((SurfaceView) rec.previewContainer.getChildAt(0));
        Camera front = field(rec, "recordCamera");
        // The shadow keeps parameters per camera id, so the old torch setting would survive a
        // reopen; clearing it first makes the next check prove that the activity turns the torch
        // on again.
        back.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // as a camera opens (the shadow keeps them by id)
        rec.switchCameraButton.performClick(); // back again: the torch is on the camera now opened
        // Waits for a camera that is ready and is not the front one.
        idleUntil(() -> rec.cameraReady && field(rec, "recordCamera") != null && field(rec, "recordCamera") != front);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ((Camera) field(rec, "recordCamera")).getParameters().getFlashMode());
        assertEquals(View.VISIBLE, rec.flashButton.getVisibility());

        surfaceUp((SurfaceView) rec.previewContainer.getChildAt(0));
        // A recording started on the reopened back camera goes to a recorder read fresh from the
        // field.
        press(capture);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) field(rec, "recorder")).getState());
        Camera back2 = field(rec, "recordCamera");
        // Back while recording asks for confirmation; OK releases the camera and finishes the
        // screen.
        rec.onBackPressed();
        touch(dialogButton(3)); // OK
        assertTrue(shadowOf(back2).isReleased());
        assertTrue(rec.isFinishing());
    }

    @Test
    public void recordingStopsItselfAt25Seconds() throws Exception {
        MainRecordActivity rec = openRecorder();
        press(rec.controlBar.getChildAt(0));
        // At 24.9 s the take is still running; 200 ms later, past 25 s, the recorder is back in
        // its initial state and the timer stops at 25.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24900));
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(rec, "recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder.getState());
        assertEquals("25.0", timer(rec));
        // After the automatic stop, the cancel button is shown.
        assertEquals(View.VISIBLE, rec.cancelButton.getVisibility());
        rec.cancelButton.performClick(); // the idle recorder's x asks, and cancel keeps it
        // Child 1 of the dialog layout holds its message text.
        assertEquals("Exit without save?", ((TextView) dialogButton(1)).getText().toString());
        touch(dialogButton(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(rec.isFinishing());
    }

    /**
     * Registers two cameras, a back camera at 90 degrees and a front camera at 270 degrees, and
     * reports a front camera. It then waits on cameraReady before replaying the surface callbacks,
     * so that the preview starts on an opened camera.
     */
    private static MainRecordActivity openRecorder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        MainRecordActivity rec = Robolectric.buildActivity(MainRecordActivity.class).setup().get();
        idleUntil(() -> rec.cameraReady);
        surfaceUp((SurfaceView) rec.previewContainer.getChildAt(0));
        return rec;
    }

    private static String timer(MainRecordActivity rec) {
        // Trimmed, and with any decimal comma turned into a dot, so a locale that prints "1,0"
        // still compares as "1.0".
        return ((TextView) field(rec, "timerText")).getText().toString().trim().replace(',', '.');
    }

    @Test
    public void mediaUtilsTurnsCameraOrientationAndOrdersSizes() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At display rotation 0, both cameras give 90.
        assertEquals(90, MediaUtils.getCameraOrientation(activity, 0));
        assertEquals(90, MediaUtils.getCameraOrientation(activity, 1)); // mirrored: 360 - 270
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Turning the display by 90 degrees takes 90 off both results, giving 0.
        assertEquals(0, MediaUtils.getCameraOrientation(activity, 0));
        assertEquals(0, MediaUtils.getCameraOrientation(activity, 1));

        Camera camera = Camera.open();
        List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(camera.new Size(1280, 720),
                camera.new Size(640, 480), camera.new Size(960, 720), camera.new Size(320, 240)));
        // The expected order is 320x240, 640x480, 960x720, 1280x720, which ascends both by width
        // and by pixel count.
        Collections.sort(sizes, new MediaUtils.CameraSizeComparator());
        assertEquals(Arrays.asList(camera.new Size(320, 240), camera.new Size(640, 480),
                camera.new Size(960, 720), camera.new Size(1280, 720)), sizes);
    }

    // ---- camera preview ----

    @Test
    public void cameraActivityPreviewsAtLargest43SizeWithin1920() throws Exception {
        Camera.Parameters params = Camera.open(0).getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        // The 4:3 preview sizes are 2592x1944, 1440x1080, 1280x960 and 640x480; 2592 is wider than
        // 1920, so 1440x1080 is expected, and 1920x1080 is not 4:3.
        for (int[] s : new int[][] {{2592, 1944}, {1920, 1080}, {1440, 1080}, {1280, 960}, {640, 480}}) {
            shadowOf(params).addSupportedPreviewSize(s[0], s[1]);
        }
        // Of the 4:3 picture sizes 4000x3000, 1600x1200 and 800x600, the largest no wider than
        // 1920 is 1600x1200.
        params.set("picture-size-values", "4000x3000,1600x1200,1920x1080,800x600");
        MainCameraAcitivty activity = Robolectric.buildActivity(MainCameraAcitivty.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreview preview = find(activity.getWindow().getDecorView(), CameraPreview.class);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The chosen sizes and the running preview are checked only after the surface callbacks
        // have run.
        surfaceUp(surface);
        Camera camera = preview.camera;
        assertEquals(1440, camera.getParameters().getPreviewSize().width);
        assertEquals(1080, camera.getParameters().getPreviewSize().height);
        assertEquals(1600, camera.getParameters().getPictureSize().width);
        assertTrue(shadowOf(camera).isPreviewing());
        ViewGroup.LayoutParams lp = preview.getLayoutParams(); // applyPreviewSize: 4:3 box in the screen
        View screen = (View) preview.getParent();
        // The box is the largest 4:3 rectangle that fits the screen; for example, a 480x800 screen
        // gives min(480, 1066) = 480 wide and 360 high.
        assertEquals(Math.min(screen.getWidth(), screen.getHeight() * 4 / 3), lp.width);
        assertEquals(lp.width * 3 / 4, lp.height);
    }

    @Test
    public void cameraWithoutA43SizeKeepsItsOwnSizes() throws Exception {
        // The camera offers only 16:9 sizes, so the preview size in place before the surface came
        // up must not change.
        Camera.Parameters params = Camera.open(0).getParameters();
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        params.set("picture-size-values", "1920x1080");
        MainCameraAcitivty activity = Robolectric.buildActivity(MainCameraAcitivty.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreview preview = find(activity.getWindow().getDecorView(), CameraPreview.class);
        Camera.Size own = preview.camera.getParameters().getPreviewSize();
        surfaceUp((SurfaceView) preview.getChildAt(0));
        assertTrue(shadowOf(preview.camera).isPreviewing());
        assertEquals(own, preview.camera.getParameters().getPreviewSize());
    }

    @Test
    public void cameraPreviewCentresItsChildAtThePreviewRatio() throws Exception {
        MainCameraAcitivty activity = Robolectric.buildActivity(MainCameraAcitivty.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CameraPreview preview = find(activity.getWindow().getDecorView(), CameraPreview.class);
        // Of the default sizes, 640x480 is chosen.
        assertEquals(640, preview.previewSize.width); // the camera's default sizes: 320x240, 640x480
        View child = preview.getChildAt(0);
        // At 1000x300 the child is 300 high and 400 wide, so its left edge is (1000 - 400) / 2 =
        // 300.
        preview.layout(0, 0, 1000, 300); // wider: full height, centred across
        assertEquals(Arrays.asList(300, 0, 700, 300), bounds(child));
        // At 300x1000 the child is 300 wide and 225 high, so its top is (1000 - 225) / 2 = 387,
        // the half dropped by integer division, and its bottom is 612.
        preview.layout(0, 0, 300, 1000); // taller: full width, centred down
        assertEquals(Arrays.asList(0, 387, 300, 612), bounds(child));
    }

    // ---- helpers ----

    private static List<Integer> bounds(View v) {
        return Arrays.asList(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Once registered, the id is seen by Camera.getCameraInfo and by opening a camera with
        // that id.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** What the device does once a SurfaceView's surface exists: created, then changed. */
    private static void surfaceUp(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Iterates a copy, so a callback that adds or removes callbacks during the call does not
        // break the loop; each callback gets created and then changed with the view's current
        // size.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    private static View dialogButton(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app's dialogs put their parts under layout_root_dialog; the tests use child 1 as the
        // message, 2 as cancel and 3 as OK.
        return ((ViewGroup) dialog.findViewById(R.id.layout_root_dialog)).getChildAt(index);
    }

    private static String albumName(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.text_view_album_name)).getText().toString();
    }

    private static void press(View v) {
        // Sends ACTION_DOWN alone, which is all the capture button needs.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private static void touch(View v) {
        press(v);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Creates any missing parent folders and writes exactly three bytes, the length the recorder
     * test checks.
     */
    private static File write(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {1, 2, 3});
        }
        return f;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses; a
            // missing field fails the test with an AssertionError.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of idle plus a 50 ms sleep, roughly 20 s, before the final check fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
