/*
 * Drives the app's store, music, banner and more-apps screens under Robolectric against a real
 * HTTP server on a free local port. Before each test that server is ThemeServer serving the data
 * folder; a test that needs a failing or slow answer swaps in a one-handler fixture. Both set the
 * static AppConfig.serverUrl, so activities built afterwards load from whichever was set last.
 * Loads and downloads finish asynchronously, so tests poll with waitFor, which runs the main
 * looper between short sleeps. Robolectric does not launch activities started by a tap, so tests
 * take the started Intent and build the activity from it.
 */
package com.video.catface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.video.catface.loadlady.AdsLoader;
import com.video.catface.loadlady.AllBanerActivity;
import com.video.catface.loadlady.AllProductsActivity;
import com.video.catface.loadlady.BannerLoader;
import com.video.catface.util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 10, 11, 13, 14 and the server part of 6, against server.ThemeServer on a free port; then
 * the rules and error paths they rest on (already-on-device filters, list errors, failed and
 * cancelled downloads).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStoresTest {
    HttpServer http;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and the next line reads back the port actually
        // bound.
        http = server.ThemeServer.start(0, new File("stubs/server/data"));
        // Must be set before any activity is built, because the loaders read this static URL when
        // they start.
        AppConfig.serverUrl = "http://localhost:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once; tests that already stopped it call stop again here.
        http.stop(0);
        // These static lists outlive an activity (the banner test relies on that within one test),
        // so they are cleared to make the next test fetch from its own server.
        BannerLoader.banners = null;
        AdsLoader.ads = null;
    }

    /**
     * Polls up to 400 times, running due main-looper tasks and then sleeping 50 ms, so it gives up
     * after about 20 s; the final check also passes when the condition turns true during the last
     * sleep, and otherwise fails with the message what.
     */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    /**
     * Returns the controller, not the activity, so tests can call stop().restart() and make the
     * editor rebuild its rows from what is now on disk.
     */
    ActivityController<MainDesignActivity> editor() {
        Robolectric.buildActivity(MenuActivity.class).setup();
        return Robolectric.buildActivity(MainDesignActivity.class, new Intent().putExtra("link", "none.jpg")).setup();
    }

    /** The icon of the row's last tile (the download tile). */
    static View lastIcon(LinearLayout row) {
        // The download tile is the row's last child, and its last child is the icon that opens the
        // store.
        ViewGroup tile = (ViewGroup) row.getChildAt(row.getChildCount() - 1);
        return tile.getChildAt(tile.getChildCount() - 1);
    }

    /** The last tile of the row whose label reads text. */
    static ViewGroup tile(LinearLayout row, String text) {
        // Walks from the end, so the last tile with that label wins; the label is the tile's child
        // 0, and null means no such tile yet, which waitFor treats as "keep waiting".
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            ViewGroup t = (ViewGroup) row.getChildAt(i);
            // contentEquals compares the CharSequence from getText directly.
            if (t.getChildAt(0) instanceof TextView && text.contentEquals(((TextView) t.getChildAt(0)).getText())) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void stickerStoreDownloadsThemeIntoStickerFolder() throws Exception {
        ActivityController<MainDesignActivity> ed = editor();
        // Tile count before the download; after the editor restarts it must be exactly one higher.
        int tiles = ed.get().themeRow.getChildCount();
        lastIcon(ed.get().themeRow).performClick();
        // The tap only records the Intent; the store activity is built from it on the next line.
        Intent next = shadowOf(ed.get()).getNextStartedActivity();
        ThemeDownloadActivity store = Robolectric.buildActivity(ThemeDownloadActivity.class, next).setup().get();
        waitFor("list", () -> store.listView.getVisibility() == View.VISIBLE);
        assertEquals(1, store.items.size());
        // The static adapter's getView with a null convertView builds a fresh row for position 0;
        // child 1 is its label and child 0 holds its icon.
        ViewGroup row = ThemeDownloadActivity.themeAdapter.getView(0, null, store.listView).findViewById(R.id.layout_item_root);
        assertEquals("crown", ((TextView) row.getChildAt(1)).getText().toString());
        ImageView icon = (ImageView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
        // The icon is fetched from the server, so it arrives later than the list.
        waitFor("icon", () -> icon.getDrawable() != null);
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor("completed", () -> "OK Completed".contentEquals(DownloadDialogs.statusText.getText()));
        // the ring and the status line show whole inside the dialog
        for (View v : new View[]{DownloadDialogs.statusText, ((ViewGroup) DownloadDialogs.statusText.getParent()).getChildAt(0)}) {
            Rect shown = new Rect();
            assertTrue(v.getGlobalVisibleRect(shown));
            assertEquals(v.getWidth() + "x" + v.getHeight(), shown.width() + "x" + shown.height());
        }
        String dir = AppPaths.getStickerThemeDir(store) + "/crown";
        assertTrue(new File(dir, "d1.png").isFile());
        // infor.ts must hold exactly the bytes the server sent for this theme.
        assertEquals("crown:5:200:2:7", new String(java.nio.file.Files.readAllBytes(new File(dir, "infor.ts").toPath())));
        // A downloaded theme leaves the store's list.
        assertEquals(0, store.items.size());
        dialog.dismiss();
        store.finish();
        ed.stop().restart();
        assertEquals(tiles + 1, ed.get().themeRow.getChildCount());
        assertNotNull(tile(ed.get().themeRow, "crown"));
    }

    @Test
    public void aniThemeStoreDownloadsThemeIntoThemeAndMusicRows() throws Exception {
        ActivityController<MainDesignActivity> ed = editor();
        int tiles = ed.get().effectRow.getChildCount();
        lastIcon(ed.get().effectRow).performClick();
        ThemeAniActivity store = Robolectric.buildActivity(ThemeAniActivity.class, shadowOf(ed.get()).getNextStartedActivity()).setup().get();
        waitFor("grid", () -> store.gridView.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, store.loadingView.getVisibility());
        assertEquals(1, store.items.size());
        assertEquals("theme2", store.items.get(0).link);
        // Child 1 of the grid cell is what the test taps to start the download.
        ViewGroup cell = ThemeAniActivity.adapter.getView(0, null, store.gridView).findViewById(R.id.layout_item);
        cell.getChildAt(1).performClick();
        waitFor("completed", () -> "OK Completed".contentEquals(DownloadDialogs.statusText.getText()));
        // The file name d2.pn is checked as it stands; the music info file shows that the same
        // download also set up the theme's track.
        assertTrue(new File(AppPaths.getAniThemeDir() + "/theme2/d2.pn").isFile());
        assertTrue(new File(AppPaths.getCreativeMusicInfoFile("theme2")).isFile());
        assertEquals(0, store.items.size());
        ShadowDialog.getLatestDialog().dismiss();
        store.finish();
        ed.stop().restart();
        assertEquals(tiles + 1, ed.get().effectRow.getChildCount());
        ((ViewGroup) ed.get().effectRow.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(AppPaths.getAniThemeDir() + "/theme2", MainDesignActivity.editSession.status.folder);
        // The theme's track shows in the music row as "Music 0", and its child 1 plays sound.mp3
        // from the theme folder.
        tile(ed.get().musicRow, "Music 0").getChildAt(1).performClick();
        assertEquals(AppPaths.getAniThemeDir() + "/theme2/sound.mp3", GlobalState.musicPath);
    }

    @Test
    public void serverTrackDownloadsThenPlays() throws Exception {
        ActivityController<MainDesignActivity> ed = editor();
        String path = AppPaths.getMusicFile("purr_beat.mp3");
        // ShadowMediaPlayer only prepares a data source it has media info for (here 3000 ms), so
        // this must be registered before the file is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        waitFor("tile", () -> tile(ed.get().musicRow, "purr_bea") != null);
        ViewGroup t = tile(ed.get().musicRow, "purr_bea");
        // Child 2 is visible while the track is still only on the server; after the download it
        // turns invisible.
        assertEquals(View.VISIBLE, t.getChildAt(2).getVisibility());
        // A single tap both downloads and plays: the dialog shows first and has closed once the
        // path is set.
        t.getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor("played", () -> path.equals(GlobalState.musicPath));
        assertTrue(new File(path).length() > 0);
        assertFalse(dialog.isShowing());
        assertEquals(View.INVISIBLE, t.getChildAt(2).getVisibility());
        assertTrue(ed.get().musicPlayer.isPlaying());
    }

    @Test
    public void bannersOpenStorePageAndAreCached() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The banner entry reacts to a touch that ends with ACTION_UP, so the test dispatches one
        // instead of calling performClick.
        menu.rootLayout.getChildAt(5).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent next = shadowOf(menu).getNextStartedActivity();
        AllBanerActivity banners = Robolectric.buildActivity(AllBanerActivity.class, next).setup().get();
        // gridView is static on AllBanerActivity, so the test reads it from the class.
        waitFor("banners", () -> AllBanerActivity.gridView.getAdapter() != null);
        GridView grid = AllBanerActivity.gridView;
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(View.INVISIBLE, banners.findViewById(R.id.frame_loading).getVisibility());
        View cell = grid.getAdapter().getView(0, null, grid);
        waitFor("image", () -> ((ImageView) cell.findViewById(R.id.icon)).getDrawable() != null);
        grid.performItemClick(cell, 0, 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.catcam",
                shadowOf(banners).getNextStartedActivity().getDataString());
        // With the server gone, a new banner page still shows one banner, which can only come from
        // the list kept in memory.
        http.stop(0);
        Robolectric.buildActivity(AllBanerActivity.class, next).setup();
        assertEquals(1, AllBanerActivity.gridView.getAdapter().getCount());
    }

    @Test
    public void moreAppsGridRateBackAndExit() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Back on the menu opens the more-apps page instead of leaving.
        menu.onBackPressed();
        Intent next = shadowOf(menu).getNextStartedActivity();
        AllProductsActivity apps = Robolectric.buildActivity(AllProductsActivity.class, next).setup().get();
        GridView grid = apps.findViewById(R.id.grid);
        waitFor("apps", () -> grid.getAdapter() != null);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        // The name view is found by its tag "name"; item 1 is the second app the server lists.
        assertEquals("pawpaint", ((TextView) cell.findViewWithTag("name")).getText().toString());
        // the names show whole under the icons, in another colour than the screen's
        waitFor("laid out", () -> grid.getChildCount() == 2);
        TextView shownName = grid.getChildAt(1).findViewWithTag("name");
        Rect shown = new Rect();
        assertTrue(shownName.getGlobalVisibleRect(shown));
        assertEquals(shownName.getHeight(), shown.height());
        // The name colour must differ from the page background colour, or the name would not be
        // seen.
        assertNotEquals(((ColorDrawable) apps.findViewById(R.id.frameRoot).getBackground()).getColor(), shownName.getCurrentTextColor());
        waitFor("image", () -> ((ImageView) cell.findViewById(R.id.icon)).getDrawable() != null);
        grid.performItemClick(cell, 1, 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.pawpaint",
                shadowOf(apps).getNextStartedActivity().getDataString());
        // Child 3 of the root is the bottom bar: child 0 goes back, child 1 opens this app's store
        // page and child 2 exits.
        ViewGroup bar = (ViewGroup) ((ViewGroup) apps.findViewById(R.id.frameRoot)).getChildAt(3);
        bar.getChildAt(1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.video.catface",
                shadowOf(apps).getNextStartedActivity().getDataString());
        bar.getChildAt(2).performClick();
        assertTrue(apps.isFinishing());
        // A second page is built from the same Intent because the first one is already finishing.
        AllProductsActivity again = Robolectric.buildActivity(AllProductsActivity.class, next).setup().get();
        ((ViewGroup) ((ViewGroup) again.findViewById(R.id.frameRoot)).getChildAt(3)).getChildAt(0).performClick();
        assertTrue(again.isFinishing());
    }

    /** The test's own server: answers every request with handler. */
    HttpServer fixture(HttpHandler handler) throws Exception {
        // Binds port 0 on the loopback address; a cached thread pool runs each exchange on its own
        // thread, so a handler that blocks does not hold up other requests.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        // From here on, activities that start loading use this fixture, while lists already loaded
        // keep their items.
        AppConfig.serverUrl = "http://localhost:" + s.getAddress().getPort();
        return s;
    }

    static void tapSticker(ThemeDownloadActivity s) {
        // Builds a fresh view for position 0 from the static adapter and taps it, the same as
        // tapping the first sticker theme.
        ThemeDownloadActivity.themeAdapter.getView(0, null, s.listView).findViewById(R.id.layout_item_root).performClick();
    }

    static void tapTheme(ThemeAniActivity a) {
        ((ViewGroup) ThemeAniActivity.adapter.getView(0, null, a.gridView).findViewById(R.id.layout_item)).getChildAt(1).performClick();
    }

    @Test
    public void storesOfferOnlyWhatIsNotOnDevice() throws Exception {
        ActivityController<MainDesignActivity> ed = editor();
        // Puts on the device what the server offers: the crown info file, a file in the theme2
        // folder and the track itself.
        FileUtils.writeInfo(ed.get(), AppPaths.getStickerThemeDir(ed.get()) + "/crown/infor.ts", "crown:5:200:2:7");
        FileUtils.writeInfo(ed.get(), AppPaths.getAniThemeDir() + "/theme2/d1.pn", "x");
        String track = AppPaths.getMusicFile("purr_beat.mp3");
        FileUtils.writeInfo(ed.get(), track, "x");
        ThemeDownloadActivity stickers = Robolectric.buildActivity(ThemeDownloadActivity.class).setup().get();
        ThemeAniActivity themes = Robolectric.buildActivity(ThemeAniActivity.class).setup().get();
        // Each store shows one "No New Item!" toast, so two in total.
        waitFor("both stores say No New Item!", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("No New Item!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stickers.items.size());
        assertEquals(View.INVISIBLE, stickers.listView.getVisibility());
        assertEquals(0, themes.items.size());
        assertEquals(View.INVISIBLE, themes.loadingView.getVisibility());
        ed.stop().restart();
        // Waits until the server's track has been added to the music row.
        waitFor("server tile", () -> ed.get().musicRow.getChildCount() == 4);
        ViewGroup t = tile(ed.get().musicRow, "purr_bea");
        // The track is already on disk, so its tile shows no download marker and a tap plays it at
        // once.
        assertEquals(View.INVISIBLE, t.getChildAt(2).getVisibility());
        t.getChildAt(1).performClick();
        assertEquals(track, GlobalState.musicPath);
    }

    @Test
    public void listErrorsEndLoadingWithoutCrash() throws Exception {
        // First round: no server at all, so every connection fails.
        http.stop(0);
        listsStayEmpty(false);
        http = fixture(ex -> {
            // 13 is the byte length of the body {"success":0}, a well-formed answer that reports
            // failure.
            ex.sendResponseHeaders(200, 13);
            ex.getResponseBody().write("{\"success\":0}".getBytes());
            ex.close();
        });
        listsStayEmpty(true);
    }

    void listsStayEmpty(boolean loadError) throws Exception {
        // ShadowToast counts build up over both rounds of one test, so the target is counted from
        // now: 2 more toasts with no server, 4 when the server answers with a failure.
        int toasts = ShadowToast.shownToastCount() + (loadError ? 4 : 2);
        ActivityController<MainDesignActivity> ed = editor();
        ThemeDownloadActivity stickers = Robolectric.buildActivity(ThemeDownloadActivity.class).setup().get();
        ThemeAniActivity themes = Robolectric.buildActivity(ThemeAniActivity.class).setup().get();
        AllBanerActivity banners = Robolectric.buildActivity(AllBanerActivity.class).setup().get();
        AllProductsActivity apps = Robolectric.buildActivity(AllProductsActivity.class).setup().get();
        waitFor("loading ends", () -> themes.loadingView.getVisibility() == View.INVISIBLE
                && banners.findViewById(R.id.frame_loading).getVisibility() == View.INVISIBLE
                && apps.findViewById(R.id.frame_loading).getVisibility() == View.INVISIBLE
                && ShadowToast.shownToastCount() == toasts);
        assertEquals(loadError, ShadowToast.showedToast("Load Error"));
        // Whatever came before, the latest toast must be "No New Item!".
        assertEquals("No New Item!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, stickers.listView.getVisibility());
        assertEquals(View.INVISIBLE, themes.gridView.getVisibility());
        assertNull(AllBanerActivity.gridView.getAdapter());
        assertEquals(View.INVISIBLE, apps.findViewById(R.id.grid).getVisibility());
        // Only two music tiles: the server's track never gets a tile.
        assertEquals(2, ed.get().musicRow.getChildCount());
    }

    @Test
    public void downloadsSayCantDownloadWhenServerIsGone() throws Exception {
        ActivityController<MainDesignActivity> ed = editor();
        ThemeDownloadActivity stickers = Robolectric.buildActivity(ThemeDownloadActivity.class).setup().get();
        ThemeAniActivity themes = Robolectric.buildActivity(ThemeAniActivity.class).setup().get();
        // Waits until all three lists have loaded from the server before stopping it, so the taps
        // below hit a dead server.
        waitFor("lists", () -> stickers.items.size() == 1 && themes.items.size() == 1
                && tile(ed.get().musicRow, "purr_bea") != null);
        http.stop(0);
        // One "Can't download" toast each for the sticker theme, the animated theme and the track.
        int toasts = ShadowToast.shownToastCount() + 3;
        tapSticker(stickers);
        tapTheme(themes);
        ViewGroup t = tile(ed.get().musicRow, "purr_bea");
        t.getChildAt(1).performClick();
        waitFor("three failures", () -> ShadowToast.shownToastCount() == toasts);
        assertEquals("Can't download", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stickers.items.size());
        assertEquals(1, themes.items.size());
        // A failed download leaves neither a folder nor a track file behind.
        assertFalse(new File(AppPaths.getStickerThemeDir(ed.get()) + "/crown").exists());
        assertFalse(new File(AppPaths.getAniThemeDir() + "/theme2").exists());
        assertFalse(new File(AppPaths.getMusicFile("purr_beat.mp3")).exists());
    }

    /**
     * Shared between the test thread and the slow handler's thread; cancelEarly replaces it before
     * each tap.
     */
    CountDownLatch gate;

    @Test
    public void dismissingDialogEarlyCancelsAndLeavesNoPartialFile() throws Exception {
        editor();
        ThemeDownloadActivity stickers = Robolectric.buildActivity(ThemeDownloadActivity.class).setup().get();
        ThemeAniActivity themes = Robolectric.buildActivity(ThemeAniActivity.class).setup().get();
        // The lists load from ThemeServer first; the fixture set up below then takes over the URL,
        // so only the downloads reach it.
        waitFor("lists", () -> stickers.items.size() == 1 && themes.items.size() == 1);
        HttpServer slow = fixture(ex -> {
            // Promises 100000 bytes, sends the first 1000, then blocks until the gate opens or 20
            // s pass before sending the other 99000.
            ex.sendResponseHeaders(200, 100000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            out.write(new byte[99000]);
            ex.close();
        });
        // The partial download lands in the temp folder as the item's name plus .sr.
        cancelEarly(() -> tapSticker(stickers), new File(AppPaths.getTempDataDir(), "crown.sr"));
        cancelEarly(() -> tapTheme(themes), new File(AppPaths.getTempDataDir(), "theme2.sr"));
        slow.stop(0);
        assertFalse(new File(AppPaths.getStickerThemeDir(stickers) + "/crown").exists());
        assertFalse(new File(AppPaths.getAniThemeDir() + "/theme2").exists());
        assertEquals(1, stickers.items.size());
        assertEquals(1, themes.items.size());
    }

    /** Taps, dismisses the dialog once part of the file is in, then lets the server go on. */
    void cancelEarly(Runnable tap, File part) throws Exception {
        // A fresh latch for each call, because a latch opens only once.
        gate = new CountDownLatch(1);
        tap.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A non-empty temp file means the first 1000 bytes have arrived while the server still
        // holds back the rest.
        waitFor("partial file", () -> part.length() > 0);
        dialog.dismiss();
        // Runs the cancel work the dismissal posted, so its toast can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download is canceled", ShadowToast.getTextOfLatestToast());
        // Opening the gate lets the server send the rest, so the download thread can notice the
        // cancel and delete its temp file.
        gate.countDown();
        waitFor("partial file deleted", () -> !part.exists());
        // Gives the download thread time to post its last callbacks, which the idle then runs, so
        // they do not spill into the next call.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
