/*
 * Checks the menu screen with the storage permission granted and denied. When it is granted, the
 * bundled themes install behind an "Installing..." dialog, and only on first start. When it is
 * denied, a prompt is shown, nothing is written, and back opens the product list. waitFor moves
 * the paused main looper in 50 ms steps while sleeping real time, so posted delays and background
 * threads both make progress.
 */
package com.video.catface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.catface.loadlady.AllProductsActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

/**
 * The menu's screen, the first-start install of the bundled themes, the permission
 * prompts and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds, about 30 s of real time and of looper time, before the assertion
        // fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Walks the tree depth-first, parent before children, adding to found and returning it; this
     * keeps layout order, which lets the test index the background and the top picture as 0 and 1.
     */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void grantedPermissionInstallsBundledThemesBehindTheScreen() throws Exception {
        // With the permission already granted, the menu goes straight to installing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        File theme = new File(AppPaths.getAniThemeFile(menu, "theme1/d1.pn"));
        File sticker = new File(AppPaths.getStickerThemeDir(menu), "sticker1/infor.ts");
        // Waits for a theme file and a sticker file to appear and for the install dialog to close.
        waitFor(() -> theme.exists() && sticker.exists() && !ShadowProgressDialog.getLatestDialog().isShowing());
        assertEquals("Installing...", shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getTitle());

        FrameLayout root = menu.findViewById(R.id.layoutRoot);
        List<ImageView> images = find(root, ImageView.class, new ArrayList<>());
        // background, top picture and the three buttons
        assertEquals(5, images.size());
        // The background and the top picture get their drawables some time after setup, so the
        // test waits for them.
        waitFor(() -> images.get(0).getDrawable() != null && images.get(1).getDrawable() != null);
        for (ImageView button : images.subList(2, 5)) {
            assertNotNull(button.getBackground());
        }

        // installed once: a later start finds the themes and shows no install dialog
        android.app.Dialog installDialog = ShadowProgressDialog.getLatestDialog();
        Robolectric.buildActivity(MenuActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The latest dialog is still the same object, so the second start showed no new install
        // dialog.
        assertTrue(installDialog == ShadowProgressDialog.getLatestDialog());
    }

    @Test
    public void deniedPermissionShowsPromptAndBackOpensMoreApps() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // This request code is fed back below as the answer to the permission request.
        assertEquals(1000, shadowOf(menu).getLastRequestedPermission().requestCode);

        menu.onRequestPermissionsResult(1000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        View decor = menu.getWindow().getDecorView();
        String prompt = menu.getString(R.string.permission_force);
        // isShown also requires every ancestor of the view to be visible.
        waitFor(() -> find(decor, TextView.class, new ArrayList<>()).stream()
                .anyMatch(t -> prompt.contentEquals(t.getText()) && t.isShown()));
        assertFalse(new File(AppPaths.getAniThemeFile(menu, "theme1/d1.pn")).exists());

        // Back on the menu starts AllProductsActivity.
        menu.onBackPressed();
        assertEquals(AllProductsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
