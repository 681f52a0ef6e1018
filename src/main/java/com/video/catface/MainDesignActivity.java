/*
 * Runs one editing screen that lays an animated sticker and an optional animated frame theme over
 * a single picture, lets the user pick background music, and exports the result as a JPEG or an
 * MP4. onCreate builds the top bar with its square canvas and the bottom tab bar. onStart refills
 * the three item rows from folders on storage, and tapping a tile starts an AsyncTask that decodes
 * frames and then drives a ValueAnimator. Shared state lives in the static GlobalState (chosen
 * sticker, music path, sound flag, tab mode) and in editSession.status, which records the chosen
 * theme folder. Video export builds a list of FFmpeg argument arrays that runFfmpegChain runs one
 * after another before opening the result screen.
 */
package com.video.catface;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.video.catface.loadlady.ImageLoaderHolder;
import com.video.catface.loadlady.MusicLoader;
import com.video.catface.e.ThemeItem;
import com.video.catface.util.FileUtils;
import com.video.catface.zoom.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MainDesignActivity extends Activity implements InterstitialAdListener {

    /**
     * Filled from the default display in onCreate and read by the tile sizes and the theme image
     * in this class, while most layout code sizes itself from MenuActivity's static values; if the
     * two pairs differ, the theme image and the canvas will not be the same size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Static, so the session is reachable without an instance; its status holds the chosen
     * animated theme (folder and entry count) or null for none, and saveVideo branches on it.
     * onCreate replaces and clears it every time the screen is created.
     */
    public static ThemeInfo editSession;
    Bitmap sourceBitmap;
    Bitmap thumbnailBitmap;
    FrameLayout stickerFrame;
    FrameLayout canvasFrame;
    FrameLayout rootLayout;
    FrameLayout previewFrame;
    LinearLayout themeRow;
    LinearLayout musicRow;
    LinearLayout effectRow;
    ProgressDialog progressDialog;
    /**
     * Decoded frames of the current animated theme, filled by LoadThemeTask and stepped through by
     * themeAnimator. Every path that replaces or removes the theme recycles these bitmaps and
     * clears the list before new frames are added.
     */
    ArrayList<Bitmap> themeBitmaps = new ArrayList<>();
    /**
     * Tiles of the music row, kept so a new choice can clear every highlight before marking its
     * own tile; refreshRows empties it together with the row so no entry points at a removed tile.
     */
    ArrayList<FrameLayout> musicFrames = new ArrayList<>();
    /**
     * Holds only sticker tiles placed in themeRow (addThemeItem checks the destination row), used
     * the same way for the single sticker highlight.
     */
    ArrayList<FrameLayout> themeFrames = new ArrayList<>();
    ArrayList<FrameLayout> effectFrames = new ArrayList<>();
    ArrayList<String> stickerPaths = new ArrayList<>();
    ArrayList<String> pendingPaths = new ArrayList<>();
    /**
     * Zoomable view that shows the running sticker animation; LoadStickerTask creates it,
     * resetSticker releases it, and both export paths hand it to
     * FfmpegCommands.buildOverlayCommands.
     */
    ZoomImageView primaryOverlay;
    ZoomImageView secondaryOverlay;
    /**
     * stickerAnimator steps primaryOverlay through stickerBitmaps and themeAnimator steps the
     * theme image through themeBitmaps; each is cancelled and nulled before a replacement is built
     * so an old animator does not keep writing into a view.
     */
    ValueAnimator stickerAnimator;
    ValueAnimator overlayAnimator;
    ValueAnimator themeAnimator;
    /**
     * The single MediaPlayer of the screen. Every path that starts a track releases the previous
     * player first; onPause only pauses it and onResume rebuilds it from GlobalState.musicPath.
     */
    MediaPlayer musicPlayer;
    FrameLayout themeContainer;
    /**
     * Request code of the audio chooser opened by launchAudioPicker; onActivityResult handles
     * results for this code only.
     */
    int audioRequestCode = 3;
    final int themeRequestCode = 5;
    ArrayList<Bitmap> stickerBitmaps = new ArrayList<>();
    ImageView soundToggle;
    /**
     * Set on every sticker tile tap and cleared only after LoadStickerTask has started the sticker
     * animation.
     */
    boolean stickerPending = false;
    /**
     * Created in loadInterstitialAd, shown in onAdLoaded and destroyed in onDestroy.
     */
    private InterstitialAd interstitialAd;

    /* ============================================================
     * Lifecycle
     * ============================================================ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full-Screen
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // requestWindowFeature has to run before setContentView, so it comes before the layout is
        // inflated; the fullscreen flag only changes the window and can be set first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.layout_record);

        // A fresh session per screen; clear() resets it before any tile can write a theme into
        // status.
        editSession = new ThemeInfo();
        editSession.clear();

        // getWidth and getHeight give the display size in pixels; they fill this class's static
        // size fields, not MenuActivity's.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        rootLayout = findViewById(R.id.layoutRoot);
        rootLayout.setBackgroundColor(Color.BLACK);

        // The preview loads the picture with Glide and export decodes it from disk.
        GlobalState.imagePath = getIntent().getStringExtra("link");

        // Soft reset
        clearLists();

        // Build UI sections
        buildTopBar();
        // Starts loading the interstitial; onAdLoaded shows it as soon as it arrives, on top of
        // this screen.
        loadInterstitialAd();
        // buildTopBar has already created canvasFrame, stickerFrame and themeContainer;
        // buildTabBar now creates themeRow, musicRow and effectRow, which onStart fills through
        // refreshRows, so both must run before onCreate returns.
        buildTabBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With sound off nothing is started here, and a player paused in onPause stays paused.
        if (!GlobalState.soundOn) {
            return; // user muted, so do not play
        }
        // Replays musicPath from the start each time the screen resumes. The old player is
        // released first, so two players never overlap.
        try {
            if (musicPlayer != null) {
                musicPlayer.release();
            }
            String musicPath = GlobalState.musicPath;
            // When musicPath does not name an existing file no new player is created, and the old
            // one has already been released above.
            if (FileUtils.fileExists(musicPath)) {
                musicPlayer = new MediaPlayer();
                musicPlayer.setDataSource(musicPath);
                musicPlayer.setLooping(true);
                musicPlayer.prepare();
                musicPlayer.start();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onPause() {
        // Only pauses; the player object is kept so the next onResume or onDestroy can release it.
        super.onPause();
        try {
            if (musicPlayer != null) {
                if (musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                }
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the ad and the player, resets the static GlobalState and recycles this screen's
        // bitmaps before the framework tears the activity down.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        GlobalState.reset();
        FileUtils.recycleBitmap(sourceBitmap);
        FileUtils.recycleBitmap(thumbnailBitmap);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on first start and on every return from another activity, so the tiles match the
        // folders on storage at that moment, at the cost of a full rebuild each time.
        refreshRows();
    }

    /* ============================================================
     * UI Builders
     * ============================================================ */

    public void buildTopBar() {
        // Background top banner
        FrameLayout frame = FileUtils.createFullFrame(
                getApplicationContext(), 0, 0,
                MenuActivity.screenWidth,
                (int) (MenuActivity.screenHeight * 0.07)
        );
        // The banner spans the full width and 7% of the screen height, and the canvas below starts
        // at the same offset; on a 1080x1920 screen 1920*0.07 = 134.4 is cast to a 134-pixel bar.
        frame.setBackgroundColor(Color.parseColor("#cf365d"));
        rootLayout.addView(frame);

        // Back Icon
        ImageView btnBack = FileUtils.createTopIcon(
                getApplicationContext(),
                (int) (MenuActivity.screenWidth * 0.01), 0,
                (int) (MenuActivity.screenHeight * 0.045),
                (int) (MenuActivity.screenHeight * 0.045)
        );
        btnBack.setBackgroundResource(R.drawable.icon_back_white);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        frame.addView(btnBack);

        // Sound toggle
        soundToggle = FileUtils.createSoundToggle(
                getApplicationContext(),
                (int) (MenuActivity.screenWidth * 0.0), 0,
                (int) (MenuActivity.screenHeight * 0.04),
                (int) (MenuActivity.screenHeight * 0.04)
        );
        // The icon reflects GlobalState.soundOn at build time; the click handler below swaps the
        // icon and the flag together.
        if (GlobalState.soundOn) {
            soundToggle.setBackgroundResource(R.drawable.icon_sound);
        } else {
            soundToggle.setBackgroundResource(R.drawable.icon_mute);
        }
        soundToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning sound off releases the player; turning it on plays the selected sticker's
                // sound, not the track picked in the music row.
                if (GlobalState.soundOn) {
                    try {
                        soundToggle.setBackgroundResource(R.drawable.icon_mute);
                        if (musicPlayer != null) {
                            musicPlayer.release();
                        }
                        musicPlayer = null;
                    } catch (Exception ex) {
                        // ignore
                    }
                } else {
                    soundToggle.setBackgroundResource(R.drawable.icon_sound);
                    // With no sticker selected, turning sound on only swaps the icon; nothing
                    // plays until a sticker loads or onResume replays musicPath.
                    if (GlobalState.selectedItem != null) {
                        String musicPath = GlobalState.selectedItem.findSoundFile();
                        try {
                            if (musicPlayer != null) {
                                musicPlayer.release();
                            }
                            musicPlayer = null;
                            musicPlayer = new MediaPlayer();
                            musicPlayer.setDataSource(musicPath);
                            musicPlayer.setLooping(true);
                            musicPlayer.prepare();
                            musicPlayer.start();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
                // The flag flips only after the branch, so the branch above tests the value from
                // before the tap.
                GlobalState.soundOn = !GlobalState.soundOn; // switch
            }
        });
        frame.addView(soundToggle);

        // Save icon
        ImageView btnSave = FileUtils.createSaveIcon(
                getApplicationContext(),
                (int) (MenuActivity.screenWidth * 0.01), 0,
                (int) (MenuActivity.screenHeight * 0.12),
                (int) (MenuActivity.screenHeight * 0.06)
        );
        btnSave.setBackgroundResource(R.drawable.icon_save);
        frame.addView(btnSave);

        // Canvas area
        canvasFrame = FileUtils.createFullFrame(
                getApplicationContext(), 0,
                (int) (MenuActivity.screenHeight * 0.07),
                MenuActivity.screenWidth, MenuActivity.screenWidth
        );
        // A square canvas, one screen width on each side, directly under the top bar. Its three
        // children stack in the order they are added, so themeContainer draws above stickerFrame,
        // which draws above the picture in previewFrame; captureView(canvasFrame) later grabs all
        // three layers as one bitmap.
        rootLayout.addView(canvasFrame);

        previewFrame = FileUtils.createFullFrame(
                getApplicationContext(), 0,
                (int) (MenuActivity.screenHeight * 0),
                MenuActivity.screenWidth, MenuActivity.screenWidth
        );
        canvasFrame.addView(previewFrame);

        // sticker
        stickerFrame = FileUtils.createFullFrame(
                getApplicationContext(), 0,
                (int) (MenuActivity.screenHeight * 0),
                MenuActivity.screenWidth, MenuActivity.screenWidth
        );
        canvasFrame.addView(stickerFrame);

        // Theme
        themeContainer = FileUtils.createFullFrame(
                getApplicationContext(), 0,
                (int) (MenuActivity.screenHeight * 0),
                MenuActivity.screenWidth, MenuActivity.screenWidth
        );
        canvasFrame.addView(themeContainer);

        // Image
        ImageView img = FileUtils.createImage(
                MainDesignActivity.this, 0, 0,
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        previewFrame.addView(img);
        Glide.with(MainDesignActivity.this)
                .load(GlobalState.imagePath)
                .into(img);

        // Opens the save dialog, whose photo button captures canvasFrame and whose video button
        // calls saveVideo.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSaveDialog();
            }
        });

    }

    // ====================================================
    // UI: TabBar
    // ====================================================
    public void buildTabBar() {
        // Bottom panel
        FrameLayout frameBottom = FileUtils.createFrame(getApplicationContext(),
                0, 0,
                MenuActivity.screenWidth,
                (int) (MenuActivity.screenHeight - MenuActivity.screenWidth - MenuActivity.screenHeight * 0.07)
        );
        // The bottom panel takes what is left under the bar and the square canvas: screenHeight -
        // screenWidth - 7% of screenHeight, so 1920 - 1080 - 134.4 = 705.6, cast to 705 pixels on
        // a 1080x1920 screen.
        frameBottom.setBackgroundColor(Color.parseColor("#3c3c3b"));
        rootLayout.addView(frameBottom);

        // Holds the three horizontal rows in the same place; only one scroll view is visible at a
        // time, chosen by the tab handlers below. Its height is 23% of the screen, 441 pixels on a
        // 1920-pixel screen.
        FrameLayout tabContent = FileUtils.createFrame(
                getApplicationContext(),
                0, (int) (MenuActivity.screenHeight * 0.0),
                MenuActivity.screenWidth,
                (int) (MenuActivity.screenHeight * 0.23)
        );
        frameBottom.addView(tabContent);

        HorizontalScrollView scTabTheme = new HorizontalScrollView(MainDesignActivity.this);
        scTabTheme.setHorizontalScrollBarEnabled(false);

        HorizontalScrollView scTabEffect = new HorizontalScrollView(MainDesignActivity.this);
        scTabEffect.setHorizontalScrollBarEnabled(false);

        HorizontalScrollView scTabMusic = new HorizontalScrollView(MainDesignActivity.this);
        scTabMusic.setHorizontalScrollBarEnabled(false);

        // One LayoutParams object is shared by all three rows: wrap-content width lets a row grow
        // wider than the screen and scroll, and the height matches tabContent.
        FrameLayout.LayoutParams layoutScrollTheme = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) (MenuActivity.screenHeight * 0.23));
        layoutScrollTheme.gravity = Gravity.LEFT;

        themeRow = new LinearLayout(MainDesignActivity.this);
        effectRow = new LinearLayout(MainDesignActivity.this);
        musicRow = new LinearLayout(MainDesignActivity.this);

        musicRow.setLayoutParams(layoutScrollTheme);
        themeRow.setLayoutParams(layoutScrollTheme);
        effectRow.setLayoutParams(layoutScrollTheme);

        scTabTheme.addView(themeRow);
        scTabMusic.addView(musicRow);
        scTabEffect.addView(effectRow);
        tabContent.addView(scTabTheme);
        tabContent.addView(scTabMusic);
        tabContent.addView(scTabEffect);
        // The sticker row in scTabTheme starts visible; the music and effect rows start hidden.
        scTabMusic.setVisibility(View.GONE);
        scTabEffect.setVisibility(View.GONE);

        // Each tab is a third of the screen width and 10% of the screen height; where it sits
        // inside frameBottom comes from the FileUtils factory used for it.
        FrameLayout tabEffect = FileUtils.createTabEffect(MainDesignActivity.this, 0, 0, MenuActivity.screenWidth / 3, (int) (MenuActivity.screenHeight * 0.1));
        tabEffect.setBackgroundColor(Color.parseColor("#282828"));
        frameBottom.addView(tabEffect);

        FrameLayout tabTheme = FileUtils.createTabTheme(MainDesignActivity.this, 0, 0, MenuActivity.screenWidth / 3, (int) (MenuActivity.screenHeight * 0.1));
        tabTheme.setBackgroundColor(Color.parseColor("#282828"));
        frameBottom.addView(tabTheme);

        FrameLayout tabMusic = FileUtils.createTabMusic(MainDesignActivity.this, 0, 0, MenuActivity.screenWidth / 3, (int) (MenuActivity.screenHeight * 0.1));
        tabMusic.setBackgroundColor(Color.parseColor("#282828"));
        frameBottom.addView(tabMusic);

        TextView txtEffect = FileUtils.createLabel(MainDesignActivity.this, 0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txtEffect.setText("Fx1");
        txtEffect.setTextAppearance(MainDesignActivity.this, android.R.style.TextAppearance_Medium);
        txtEffect.setTextColor(Color.WHITE);
        tabEffect.addView(txtEffect);
        txtEffect.setEnabled(false);

        TextView txtTheme = FileUtils.createLabel(MainDesignActivity.this, 0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txtTheme.setText("Theme");
        txtTheme.setTextAppearance(MainDesignActivity.this, android.R.style.TextAppearance_Medium);
        txtTheme.setTextColor(Color.WHITE);
        tabTheme.addView(txtTheme);

        TextView txtMusic = FileUtils.createLabel(MainDesignActivity.this, 0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        txtMusic.setText("Music");
        txtMusic.setTextAppearance(MainDesignActivity.this, android.R.style.TextAppearance_Medium);
        txtMusic.setTextColor(Color.WHITE);
        tabMusic.addView(txtMusic);

        // The first highlight follows GlobalState.columnCount; both the Fx1 and the Theme handler
        // set it to 1, so after either has run the Fx1 tab is the one highlighted when the bar is
        // built again.
        if (GlobalState.columnCount == 1) {
            tabEffect.setBackgroundColor(Color.parseColor("#cf365d"));
            tabTheme.setBackgroundColor(Color.parseColor("#282828"));
        } else {
            tabTheme.setBackgroundColor(Color.parseColor("#cf365d"));
            tabEffect.setBackgroundColor(Color.parseColor("#282828"));
        }

        // The Fx1 tab shows the sticker row held in scTabTheme, not the effect row. Setting
        // columnCount to 1 is what lets the sticker tiles and the none tile act, since both check
        // it.
        tabEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabEffect.setBackgroundColor(Color.parseColor("#cf365d"));
                tabTheme.setBackgroundColor(Color.parseColor("#282828"));
                tabMusic.setBackgroundColor(Color.parseColor("#282828"));
                GlobalState.columnCount = 1;
                scTabMusic.setVisibility(View.GONE);
                scTabEffect.setVisibility(View.GONE);
                scTabTheme.setVisibility(View.VISIBLE);

                if (primaryOverlay != null) {
                    primaryOverlay.setClickable(true);
                    primaryOverlay.setEnabled(true);
                }
                if (secondaryOverlay != null) {
                    secondaryOverlay.setClickable(false);
                    secondaryOverlay.setEnabled(false);
                }
            }
        });

        // The Theme tab shows the animated theme row held in scTabEffect and leaves columnCount
        // and the overlays in the same state as Fx1 does, so switching between these two tabs
        // changes only which row is visible.
        tabTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabEffect.setBackgroundColor(Color.parseColor("#282828"));
                tabTheme.setBackgroundColor(Color.parseColor("#cf365d"));
                tabMusic.setBackgroundColor(Color.parseColor("#282828"));
                GlobalState.columnCount = 1;
                scTabMusic.setVisibility(View.GONE);
                scTabEffect.setVisibility(View.VISIBLE);
                scTabTheme.setVisibility(View.GONE);

                if (primaryOverlay != null) {
                    primaryOverlay.setClickable(true);
                    primaryOverlay.setEnabled(true);
                }
                if (secondaryOverlay != null) {
                    secondaryOverlay.setClickable(false);
                    secondaryOverlay.setEnabled(false);
                }

            }
        });

        // The Music tab toggles: a first tap shows the music row and highlights only itself, a
        // second tap hides it and leaves every tab unhighlighted and no row visible until Fx1 or
        // Theme is tapped. It changes neither columnCount nor the overlays.
        tabMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (scTabMusic.getVisibility() == View.GONE) {
                    scTabMusic.setVisibility(View.VISIBLE);
                    scTabTheme.setVisibility(View.GONE);
                    scTabEffect.setVisibility(View.GONE);
                    tabMusic.setBackgroundColor(Color.parseColor("#cf365d"));
                    tabEffect.setBackgroundColor(Color.parseColor("#282828"));
                    tabTheme.setBackgroundColor(Color.parseColor("#282828"));
                } else {
                    scTabMusic.setVisibility(View.GONE);
                    tabMusic.setBackgroundColor(Color.parseColor("#282828"));
                    tabEffect.setBackgroundColor(Color.parseColor("#282828"));
                    tabTheme.setBackgroundColor(Color.parseColor("#282828"));
                }
            }
        });

    }

    /* ============================================================
     * Theme Row helpers
     * ============================================================ */

    public void addNoneButton(LinearLayout destRow, int resId, int val) {
        // First tile of the effect row, which removes the animated theme. Tiles use a frame 15%
        // wide and 19% tall of this class's screenHeight with a 13% square icon offset 2% from the
        // top.
        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (screenHeight * 0.15), (int) (screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.02),
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13)
        );
        Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/icon_none.png")).into(btnTheme);
        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the animator before recycling themeBitmaps, so no update callback hands
                // a recycled bitmap to the theme image; status = null then sends saveVideo down
                // the sticker-only path.
                if (themeAnimator != null) {
                    themeAnimator.cancel();
                    themeAnimator = null;
                }
                if (themeBitmaps != null && themeBitmaps.size() > 0) {
                    for (Bitmap item : themeBitmaps) {
                        FileUtils.recycleBitmap(item);
                    }
                    themeBitmaps.clear();
                }
                themeContainer.removeAllViews();
                editSession.status = null;
            }
        });
    }

    public void addLocalThemeItem(LinearLayout destRow, String folder) {

        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (screenHeight * 0.15), (int) (screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.02),
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13)
        );

        FrameLayout.LayoutParams layoutImage = new FrameLayout.LayoutParams(
                (int) (screenHeight * 0.1),
                (int) (screenHeight * 0.1)
        );
        layoutImage.gravity = Gravity.CENTER;

        // The thumbnail is the folder's first frame file, d1.pn; LoadThemeTask and CopyFramesTask
        // read the same d<n>.pn names.
        ImageLoaderHolder.getImageLoader(this).displayImage(folder + "/d1.pn", btnTheme, (int) (screenWidth * 0.1));

        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap puts a new full-width square ImageView into the emptied container, so
                // the previous theme image leaves the screen before its animator is cancelled
                // below.
                themeContainer.removeAllViews();

                ImageView img = FileUtils.createImage(MainDesignActivity.this, 0, 0,
                        MainDesignActivity.screenWidth,
                        MainDesignActivity.screenWidth);
                themeContainer.addView(img);
                img.clearAnimation();
                String folderName = new File(folder).getName();
                // The folder name must be theme followed by digits, so theme12 gives 12; any other
                // name makes parseInt throw NumberFormatException after the container was emptied
                // and before the old animator is cancelled or anything loads.
                int themeNumber = Integer.parseInt(folderName.replace("theme", ""));
                File framesDir = new File(folder);
                File[] frames = framesDir.listFiles();
                // An empty or unreadable folder leaves only the blank ImageView in the container
                // and editSession.status unchanged.
                if (frames != null && frames.length != 0) {
                    if (themeAnimator != null) {
                        themeAnimator.setRepeatCount(1);
                        themeAnimator.cancel();
                        themeAnimator = null;
                    }
                    // themeAnimator is always null at this point; LoadThemeTask builds the new
                    // animator in onPostExecute and stores it back into themeAnimator.
                    new LoadThemeTask(folder, img, themeAnimator).execute();
                    editSession.details = null;
                    // status records the folder and the number of entries it lists, every file
                    // rather than only frames; saveVideo reads a non-null status as a chosen theme
                    // and sends the export to CopyFramesTask.
                    editSession.status = new LabelCount(folder, frames.length);
                }
            }
        });
    }

    /**
     * Adds one sticker tile with the item's icon and name; the label offset of 15% of screen
     * height puts the name under the 13% icon inside the 19%-tall frame.
     */
    public void addThemeItem(LinearLayout destRow, final ThemeItem sticker) {
        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.02),
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13));
        TextView textEffect = FileUtils.createItemLabel(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.15),
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textEffect.setTextAppearance(MainDesignActivity.this, android.R.style.TextAppearance_Small);
        textEffect.setTextColor(Color.WHITE);
        textEffect.setText(sticker.name);
        frameTheme.addView(textEffect);

        Glide.with(MainDesignActivity.this)
                .load(sticker.findIconFile())
                .into(btnTheme);

        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        if (destRow == themeRow) {
            themeFrames.add(frameTheme);
        }

        // Pick sticker
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stickerPending = true;
                // A tap is ignored when this sticker is already the selected or the pending item,
                // and outside columnCount 1, although stickerPending is still set; otherwise
                // LoadStickerTask replaces the current sticker and this tile alone is highlighted.
                if (GlobalState.selectedItem == null || !GlobalState.selectedItem.folder.equals(sticker.folder)) {
                    if (GlobalState.pendingItem == null || !GlobalState.pendingItem.folder.equals(sticker.folder)) {
                        if (GlobalState.columnCount == 1) {
                            new LoadStickerTask(sticker).execute();
                            for (int i = 0; i < themeFrames.size(); i++) {
                                themeFrames.get(i).setBackgroundColor(Color.TRANSPARENT);
                            }
                            frameTheme.setBackgroundColor(Color.parseColor("#be194f"));
                        }
                    }
                }
            }
        });
    }

    /* ============================================================
     * Music Row helpers
     * ============================================================ */

    public void addMusicItem(LinearLayout destRow, final String musicPath, String title) {
        // Adds one tile for an audio file; the click handler captures the path and passes it to
        // playMusic with this tile as the one to highlight.
        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13));

        TextView textEffect = FileUtils.createItemLabel(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.14),
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textEffect.setTextAppearance(MainDesignActivity.this, android.R.style.TextAppearance_Small);
        textEffect.setTextColor(Color.WHITE);
        textEffect.setText(title);
        frameTheme.addView(textEffect);

        Glide.with(getApplicationContext())
                .load(Uri.parse("file:///android_asset/icon_music_theme.png"))
                .into(btnTheme);

        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        musicFrames.add(frameTheme);
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                playMusic(frameTheme, musicPath);
            }
        });
    }

    /* ============================================================
     * Data loading
     * ============================================================ */

    public void loadThemes(LinearLayout destRow) {
        // mkdir makes sure the sticker folder exists; if it still is not a directory, listFiles
        // returns null and the row gets no sticker tiles.
        String root = AppPaths.getStickerThemeDir(this);
        File rootDir = new File(root);
        rootDir.mkdir();
        File[] subdirs = rootDir.listFiles();
        if (subdirs != null && subdirs.length > 0) {
            for (int i = 0; i < subdirs.length; i++) {
                String folder = subdirs[i].getName();
                // Folders whose names contain _MA or .no are deleted from storage, not merely
                // skipped; any other folder becomes a tile only when EffectFactory returns a
                // ThemeItem for it.
                if (folder.contains("_MA") || folder.contains(".no")) {
                    FileUtils.deleteFile(subdirs[i]);
                } else {
                    ThemeItem item = EffectFactory.createEffectTheme(MainDesignActivity.this, subdirs[i].getPath());
                    if (item != null) {
                        addThemeItem(destRow, item);
                    }
                }
            }
        }
    }

    /**
     * Fills the effect row with one tile per folder of the animated theme directory, deleting
     * folders whose names contain _MA or nomedia; whether a folder holds frames is checked only
     * when its tile is tapped.
     */
    public void loadLocalThemes(LinearLayout destRow) {
        String root = AppPaths.getAniThemeDir();
        File rootDir = new File(root);
        rootDir.mkdir();
        File[] subdirs = rootDir.listFiles();
        if (MainDesignActivity.screenWidth > 1080) {
        }
        if (subdirs != null && subdirs.length > 0) {
            for (int i = 0; i < subdirs.length; i++) {
                String folder = subdirs[i].getName();
                if (folder.contains("_MA") || folder.contains("nomedia")) {
                    FileUtils.deleteFile(subdirs[i]);
                } else {
                    addLocalThemeItem(destRow, subdirs[i].getPath());
                }
            }
        }

    }

    /**
     * Last tile of the sticker row; it opens ThemeDownloadActivity without asking for a result.
     */
    public void addThemeDownloadButton(LinearLayout destRow) {
        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15),
                (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.02),
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13));

        Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/icon_download.png")).into(btnTheme);

        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        btnTheme.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainDesignActivity.this, ThemeDownloadActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Last tile of the effect row; it opens ThemeAniActivity with themeRequestCode.
     */
    public void addDownloadButton(LinearLayout destRow) {
        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15),
                (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.02),
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13));

        Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/icon_download.png")).into(btnTheme);

        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        btnTheme.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainDesignActivity.this, ThemeAniActivity.class);
                // onActivityResult does not handle themeRequestCode; the rows are rebuilt in
                // onStart on return.
                startActivityForResult(intent, themeRequestCode);
            }
        });
    }

    /**
     * refreshRows passes musicRow here, so whatever MusicLoader adds lands in the music row after
     * the other music tiles.
     */
    public void loadEffects(LinearLayout destRow) {
        new MusicLoader(MainDesignActivity.this, destRow, true).execute(new String[0]);
    }

    /**
     * Turns each folder under getAniThemeDirFor that EffectFactory accepts and that has a sound
     * file into a music tile. The title uses the folder's index in the listing, counting deleted
     * and soundless folders too, so a listing of a, b_MA, c with sounds in a and c gives Music 0
     * and Music 2.
     */
    public void loadSavedMusic(LinearLayout destRow) {
        String root = AppPaths.getAniThemeDirFor(MainDesignActivity.this);
        File rootDir = new File(root);
        rootDir.mkdir();
        File[] subdirs = rootDir.listFiles();
        if (MenuActivity.screenWidth > 1080) {
        }
        if (subdirs != null && subdirs.length > 0) {
            for (int i = 0; i < subdirs.length; i++) {
                String folder = subdirs[i].getName();
                if (folder.contains("_MA") || folder.contains(".no")) {
                    FileUtils.deleteFile(subdirs[i]);
                } else {
                    ThemeItem item = EffectFactory.createEffectTheme(MainDesignActivity.this, subdirs[i].getPath());
                    if (item != null) {
                        String soundPath = item.findSoundFile();
                        if (soundPath != null) {
                            addMusicItem(destRow, soundPath, "Music " + i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps files whose names contain one of five audio extensions anywhere, so song.mp3.bak also
     * passes. A name of nine or more characters is cut to eight: birthday_song.mp3 becomes
     * birthday and track.mp3 becomes track.mp, while an eight-character name stays whole.
     */
    public void loadMusicFiles(LinearLayout destRow) {
        String root = AppPaths.getMusicDir();

        File rootDir = new File(root);
        rootDir.mkdir();
        File[] paths = rootDir.listFiles();
        if (paths != null && paths.length > 0) {
            for (int i = 0; i < paths.length; i++) {
                String fileName = paths[i].getName();

                if ((fileName.contains(".mp3")) || (fileName.contains(".aac")) ||
                        (fileName.contains(".mid")) ||
                        (fileName.contains(".ogg")) ||
                        (fileName.contains(".wav"))) {

                    String filePath = paths[i].getPath();

                    if (FileUtils.fileExists(filePath)) {
                        String title = fileName;
                        if (title.length() >= 9) {
                            title = title.substring(0, 8);
                        }

                        addMusicItem(destRow, paths[i].getPath(), title);
                    }
                }
            }
        }
    }

    /* ============================================================
     * Rows maintenance
     * ============================================================ */

    public void refreshRows() {
        // Rows and their frame lists are cleared together, so highlight loops never reach tiles
        // that are gone; each row is then rebuilt in display order: none, stickers, download;
        // none, Sdcard, saved sounds, music files, loader; none, local themes, download.
        themeRow.removeAllViews();
        musicRow.removeAllViews();
        effectRow.removeAllViews();
        musicFrames.clear();
        themeFrames.clear();
        effectFrames.clear();

        addNoThemeButton(themeRow);
        loadThemes(themeRow);
        addThemeDownloadButton(themeRow);

        addNoMusicButton(musicRow);
        addSdcardButton(musicRow);
        loadSavedMusic(musicRow);
        loadMusicFiles(musicRow);
        loadEffects(musicRow);

        addNoneButton(effectRow, R.drawable.icon_none, 0);
        loadLocalThemes(effectRow);
        addDownloadButton(effectRow);
    }

    /* ============================================================
     * Music playback
     * ============================================================ */

    public void playMusic(FrameLayout selectedLabel, String assetPath) {
        // Highlights the chosen tile and plays its track on a loop. musicPath is set only when the
        // file exists; it is the track that onResume replays and export muxes.
        for (int i = 0; i < musicFrames.size(); i++) {
            musicFrames.get(i).setBackgroundColor(Color.TRANSPARENT);
        }
        selectedLabel.setBackgroundColor(Color.parseColor("#be194f"));

        // audio from path
        try {
            // The old player is released before the existence check, so a missing file leaves
            // silence while musicPath keeps its previous value and the highlight still moves to
            // the tapped tile.
            if (musicPlayer != null) {
                musicPlayer.release();
            }
            if (FileUtils.fileExists(assetPath)) {
                GlobalState.musicPath = assetPath;
                musicPlayer = new MediaPlayer();
                musicPlayer.setDataSource(assetPath);
                musicPlayer.setLooping(true);
                musicPlayer.prepare();
                musicPlayer.start();
            }
        } catch (Exception ex) {
            //ignore
        }

    }

    /**
     * Lets code outside this class add its own tiles to musicFrames, so playMusic and the None and
     * Sdcard tiles clear their highlight as well; refreshRows empties the list on the next
     * rebuild.
     */
    public void registerMusicFrame(FrameLayout frm) {
        musicFrames.add(frm);
    }

    /**
     * Clears every music highlight, since a picked file has no tile of its own, then opens the
     * system chooser; the choice arrives in onActivityResult.
     */
    public void addSdcardButton(LinearLayout destRow) {
        final FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15),
                (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnPic = FileUtils.createItemIcon(MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13));

        Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/icon_music_sdcard.png")).into(btnPic);

        frameTheme.addView(btnPic);
        destRow.addView(frameTheme);
        TextView textEffect = FileUtils.createItemLabel(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.14),
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textEffect.setTextAppearance(MainDesignActivity.this, android.R.style.TextAppearance_Small);
        textEffect.setTextColor(Color.WHITE);
        textEffect.setText("Sdcard");
        frameTheme.addView(textEffect);

        btnPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < musicFrames.size(); i++) {
                    musicFrames.get(i).setBackgroundColor(Color.TRANSPARENT);
                }
                launchAudioPicker();
            }
        });
    }

    public void addNoMusicButton(LinearLayout destRow) {
        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15),
                (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnPic = FileUtils.createItemIcon(MainDesignActivity.this, 0, 0, (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13));

        Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/icon_none.png")).into(btnPic);
        frameTheme.addView(btnPic);
        destRow.addView(frameTheme);

        btnPic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // GlobalState.soundOn is left as it is, so loading a sticker afterwards can still
                // start that sticker's own sound.
                for (int i = 0; i < musicFrames.size(); i++) {
                    musicFrames.get(i).setBackgroundColor(Color.TRANSPARENT);
                }
                if (musicPlayer != null) {
                    musicPlayer.release();
                }
                // Clearing musicPath also keeps onResume and export from using the old track.
                musicPlayer = null;
                GlobalState.musicPath = null;
            }
        });
    }

    /**
     * First tile of the sticker row. In columnCount 1 it removes the sticker through resetSticker
     * and clears every sticker highlight; otherwise a tap does nothing.
     */
    public void addNoThemeButton(LinearLayout destRow) {

        FrameLayout frameTheme = FileUtils.createItemFrame(
                MainDesignActivity.this, 0, 0,
                (int) (MenuActivity.screenHeight * 0.15), (int) (MenuActivity.screenHeight * 0.19)
        );

        ImageView btnTheme = FileUtils.createItemIcon(MainDesignActivity.this, 0,
                (int) (MenuActivity.screenHeight * 0.02),
                (int) (MenuActivity.screenHeight * 0.13),
                (int) (MenuActivity.screenHeight * 0.13)
        );

        Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/icon_none.png")).into(btnTheme);

        frameTheme.addView(btnTheme);
        destRow.addView(frameTheme);

        btnTheme.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (GlobalState.columnCount == 1) {
                    resetSticker();
                    for (int i = 0; i < themeFrames.size(); i++) {
                        themeFrames.get(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

    }

    /* ============================================================
     * Audio picking
     * ============================================================ */

    public void launchAudioPicker() {
        // Asks for any audio type through ACTION_GET_CONTENT wrapped in a chooser;
        // audioRequestCode ties the result to onActivityResult.
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Open Audio (mp3) file"), audioRequestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful audio pick is handled: the Uri is resolved to a file path, which
        // becomes GlobalState.musicPath and plays on a loop. Errors in resolving or playing are
        // swallowed after the old player was released; super is called for every result.
        if (requestCode == audioRequestCode) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                try {
                    String filePath = FileUtils.getPathFromUri(this, uri);
                    if (musicPlayer != null) {
                        musicPlayer.release();
                    }

                    if (FileUtils.fileExists(filePath)) {
                        GlobalState.musicPath = filePath;
                        musicPlayer = new MediaPlayer();
                        musicPlayer.setDataSource(filePath);
                        musicPlayer.setLooping(true);
                        musicPlayer.prepare();
                        musicPlayer.start();
                    }
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ============================================================
     * Sticker & Theme lifecycle
     * ============================================================ */

    public void resetSticker() {
        // Removes the sticker overlay and its animation and clears the selection. The sound stops
        // only when musicPath is the sticker's own sound file, so a track chosen in the music row
        // keeps playing.
        if (stickerPaths == null) {
            stickerPaths = new ArrayList<String>();
        }
        if (stickerPaths != null && stickerPaths.size() > 0) {
            stickerPaths.clear();
        }
        stickerFrame.removeAllViews();
        if (primaryOverlay != null) {
            primaryOverlay.release();
            primaryOverlay.clearAnimation();
        }
        primaryOverlay = null;
        FileUtils.recycleBitmap(sourceBitmap);

        if (GlobalState.selectedItem != null) {
            String soundPath = GlobalState.selectedItem.findSoundFile();
            if (GlobalState.musicPath != null && soundPath != null && soundPath.equals(GlobalState.musicPath)) {
                // stop the sound that belongs to this sticker
                if (musicPlayer != null) {
                    musicPlayer.release();
                }
                musicPlayer = null;
                GlobalState.musicPath = null;
            }
        }
        // Cleared only after the sound check above, which needs the sticker's sound file.
        GlobalState.selectedItem = null;

        if (stickerAnimator != null) {
            stickerAnimator.cancel();
            stickerAnimator = null;
        }
    }

    /**
     * Stops all preview animation and audio, then takes one of three paths: with a theme in
     * editSession.status it hands off to CopyFramesTask, with only a sticker (selected or pending)
     * it builds and runs the FFmpeg list here, and with neither it shows a toast and exports
     * nothing.
     */
    public void saveVideo() {
        if (primaryOverlay != null) {
            primaryOverlay.clearAnimation();
        }
        if (secondaryOverlay != null) {
            secondaryOverlay.clearAnimation();
        }
        if (stickerAnimator != null) {
            stickerAnimator.cancel();
        }
        if (overlayAnimator != null) {
            overlayAnimator.cancel();
        }
        stickerAnimator = null;
        overlayAnimator = null;
        stickerPaths.clear();
        pendingPaths.clear();

        // Stop audio
        if (musicPlayer != null) {
            musicPlayer.release();
        }
        if (editSession.status != null) {
            // Built In Themes
            // Start render progress
            progressDialog = ProgressDialog.show(MainDesignActivity.this, "Saving Video...", "", true);
            progressDialog.show();
            new CopyFramesTask(editSession.status.folder)
                    .execute();
        } else {
            if (GlobalState.selectedItem != null || GlobalState.pendingItem != null) {
                // Start render progress
                progressDialog = ProgressDialog.show(MainDesignActivity.this, "Saving Video...", "", true);
                progressDialog.show();
                // The temp output and input image folders are deleted and recreated so files from
                // an earlier export do not mix into this one.
                FileUtils.deleteFile(new File(AppPaths.getOutputTempDir()));
                FileUtils.deleteFile(new File(AppPaths.getInputImageDirPath()));
                AppPaths.createAppDirs(MainDesignActivity.this);
                String outFinal = AppPaths.getOutputFile("outfinal.mp4");
                String outTempFinal = AppPaths.getOutputTempFile("outfinal.mp4");
                String musicMux = AppPaths.getOutputTempFile("outfinal2.mp4");
                ArrayList<String[]> commands = new ArrayList<String[]>();
                // Convert from bitmap
                Bitmap copyBitmap = BitmapFactory.decodeFile(GlobalState.imagePath);
                // The picture from imagePath is scaled to 640x640 and written as both 0.jpg and
                // 1.jpg; buildFrameToVideoArgs(7, ...) turns that folder into the stage video
                // outTempFinal.
                Bitmap copyScale = FileUtils.scaleBitmap(copyBitmap, 640, 640);
                FileUtils.saveBitmapTo(copyScale, AppPaths.getInputImageDirPath(), "1.jpg");
                FileUtils.saveBitmapTo(copyScale, AppPaths.getInputImageDirPath(), "0.jpg");
                String frames = AppPaths.getInputImagePattern();
                ArrayList<String> imageCommands = FfmpegCommands.buildFrameToVideoArgs(7, frames, outTempFinal);
                // Sound build
                String musicPath = GlobalState.musicPath;
                // With music the chain has three steps: frames into outTempFinal, the sticker
                // overlay from outTempFinal into musicMux, then musicMux muxed with the track into
                // outFinal using the track's measured duration. String commands are split on
                // single spaces into argument arrays.
                if (musicPath != null && FileUtils.fileExists(musicPath)) {
                    long audioDuration = FileUtils.getAudioDuration(MainDesignActivity.this, musicPath);
                    ArrayList<String> overlayCommands = FfmpegCommands.buildOverlayCommands(outTempFinal, primaryOverlay, secondaryOverlay, musicMux);
                    if (overlayCommands == null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        Toast.makeText(MainDesignActivity.this, "Can't export video", Toast.LENGTH_SHORT).show();
                    } else {
                        String[] muxArgs = FfmpegCommands.buildMuxArgs(musicMux, musicPath, outFinal, 7000L, audioDuration);
                        commands.add(imageCommands.get(0).split(" "));
                        commands.add(overlayCommands.get(0).split(" "));
                        commands.add(muxArgs);
                        // run video
                        runFfmpegChain(0, commands, outFinal);
                    }
                } else {
                    // Without music the overlay step writes straight to outFinal, so the chain has
                    // two steps.
                    ArrayList<String> overlayCommands = FfmpegCommands.buildOverlayCommands(outTempFinal, primaryOverlay, secondaryOverlay, outFinal);
                    if (overlayCommands == null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        Toast.makeText(MainDesignActivity.this, "Can't export video", Toast.LENGTH_SHORT).show();
                    } else {
                        commands.add(imageCommands.get(0).split(" "));
                        commands.add(overlayCommands.get(0).split(" "));
                        runFfmpegChain(0, commands, outFinal);
                    }
                }
            } else {
                Toast.makeText(MainDesignActivity.this, "No Effect ", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ArrayList<String> buildOverlayCommand(String videoPath, String outPath) {
        // Returns a list with one command string; every caller takes element 0 and splits it on
        // spaces.
        ArrayList<String> cmds = new ArrayList<String>();
        int defaultVideoSize = 640;
        if (MainDesignActivity.screenWidth > 1080) {
            defaultVideoSize = 640;
        }
        // The pattern matches the frame copies that CopyFramesTask writes to the temp data folder
        // as d1.png, d2.png and onward.
        String pattern = AppPaths.getTempDataDir() + "/d%d.png";
        // The video runs once over a blank 640x640 base. The d<n>.png sequence is looped at 5 fps
        // for the stage video's 7 s (buildFrameToVideoArgs(7, ...) in every export path; videoPath
        // is not written yet when this is built) and drawn on top at full size. scale=640:-2 keeps
        // the aspect ratio with an even height.
        // The string is later split on single spaces, so no path in it may contain a space.
        String cmd = "-i " + videoPath + " -loop 1 -t 7 -r 5 -i " + pattern + " -filter_complex " +
                "nullsrc=size=" + defaultVideoSize + "x" + defaultVideoSize + "[base];[0:v]setpts=PTS-STARTPTS,scale=640:-2[upperleft];[1:v]setpts=PTS-STARTPTS,scale=640:640[upperright];" +
                "[base][upperleft]overlay=shortest=1:x=0:y=0[tmp1]" +
                ";[tmp1][upperright]overlay=shortest=0:x=0:y=0" +
                " -vcodec mpeg4 -q:v 3 -acodec copy " + outPath;
        cmds.add(cmd);
        return cmds;
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * The dialog is 95% of the screen width wide and half that tall, with a header strip 20% of
     * that height and three buttons each a third of the width along the bottom; a 1080-pixel-wide
     * screen gives 1026 x 513, a 102-pixel header and 342 x 102 buttons.
     */
    public void showSaveDialog() {
        final Dialog dialog = new Dialog(MainDesignActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_show_music);

        dialog.getWindow().setLayout((int) (MenuActivity.screenWidth * 0.95), (int) (MenuActivity.screenWidth * 0.95 / 2));

        FrameLayout layout = dialog.findViewById(R.id.layout_root_dialog);

        FrameLayout.LayoutParams paramsDialog = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.95),
                (int) (MenuActivity.screenWidth * 0.95 / 2));
        layout.setBackgroundColor(Color.parseColor("#ffffff"));

        FrameLayout headerDialog = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams paramsDialogHeader = new FrameLayout.LayoutParams(
                (int) (MenuActivity.screenWidth * 0.95),
                (int) (MenuActivity.screenWidth * 0.95 / 2 * 0.2)
        );

        paramsDialogHeader.gravity = Gravity.TOP;
        headerDialog.setLayoutParams(paramsDialogHeader);
        headerDialog.setBackgroundColor(Color.parseColor("#ece8ed"));
        layout.addView(headerDialog);

        TextView textTop = new TextView(MainDesignActivity.this);
        FrameLayout.LayoutParams paramsText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsText.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        paramsText.leftMargin = (int) ((MenuActivity.screenWidth * 0.95) * 0.05);
        textTop.setLayoutParams(paramsText);
        textTop.setText("Save your desgin?");
        textTop.setTextColor(Color.parseColor("#484747"));
        textTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        layout.addView(textTop);

        // Bottom
        FrameLayout btnCancel = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.95 / 3),
                (int) (MenuActivity.screenWidth * 0.95 / 2 * 0.2));
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        btnCancel.setLayoutParams(params);
        btnCancel.setBackgroundColor(Color.parseColor("#379ed3"));
        layout.addView(btnCancel);

        TextView txtCan = FileUtils.createLabel(
                MainDesignActivity.this,
                0, 0,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        txtCan.setText("Cancel");
        txtCan.setTextColor(Color.WHITE);
        btnCancel.addView(txtCan);

        // Each button tints on ACTION_DOWN and acts on ACTION_UP; returning true claims the whole
        // gesture, which is what makes the UP event arrive here.
        btnCancel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnCancel.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btnCancel.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        break;
                    }
                }
                return true;
            }
        });

        FrameLayout btnPhoto = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams btnPhotoParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.95 / 3),
                (int) (MenuActivity.screenWidth * 0.95 / 2 * 0.2));
        btnPhotoParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        btnPhoto.setLayoutParams(btnPhotoParams);
        btnPhoto.setBackgroundColor(Color.parseColor("#40b2a6"));
        layout.addView(btnPhoto);

        TextView txtPhoto = FileUtils.createLabel(
                MainDesignActivity.this,
                0, 0,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        txtPhoto.setText("Ex Photo");
        txtPhoto.setTextColor(Color.WHITE);
        btnPhoto.addView(txtPhoto);

        FrameLayout btnVideo = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams btnVideoParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.95 / 3),
                (int) (MenuActivity.screenWidth * 0.95 / 2 * 0.2));
        btnVideoParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        btnVideo.setLayoutParams(btnVideoParams);
        btnVideo.setBackgroundColor(Color.parseColor("#c1527a"));
        layout.addView(btnVideo);

        TextView txtVideo = FileUtils.createLabel(
                MainDesignActivity.this,
                0, 0,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        txtVideo.setText("Ex Video");
        txtVideo.setTextColor(Color.WHITE);
        btnVideo.addView(txtVideo);

        btnPhoto.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnPhoto.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btnPhoto.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();

                        // The canvas is captured on the UI thread, where views are drawn; only the
                        // JPEG write runs on SaveImageTask's background thread.
                        new SaveImageTask(FileUtils.captureView(canvasFrame), false).execute();
                        break;
                    }
                }
                return true;
            }
        });

        btnVideo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        btnVideo.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        btnVideo.setBackgroundColor(Color.parseColor("#ffffff"));
                        dialog.dismiss();
                        saveVideo();
                        break;
                    }
                }
                return true;
            }
        });

        dialog.show();

    }

    /**
     * Writes the bitmap as a quality-100 JPEG with a generated name in the collage folder, asks
     * the media scanner to index it and returns its path, or an empty string on any exception. The
     * bitmap is recycled after a successful write, so the caller must not use it afterwards.
     */
    public String saveBitmap(Bitmap copyBitmap) {
        String sdCardPath = null;
        AppPaths.createAppDirs(MainDesignActivity.this);
        File parent = new File(AppPaths.getPhotoCollageDir());
        File dest = new File(parent, FileUtils.createFileName() + ".jpg");
        try (FileOutputStream fOut = new FileOutputStream(dest)) {
            copyBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            scanMediaFile(dest.toString());
            FileUtils.recycleBitmap(copyBitmap);
            sdCardPath = dest.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            sdCardPath = "";
        }
        return sdCardPath;
    }

    /**
     * From KitKat on it broadcasts a scan request for the single file; older versions get a
     * media-mounted broadcast for the whole external storage root instead.
     */
    public void scanMediaFile(String sdCardPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent scanfile = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanfile.setData(Uri.fromFile(new File(sdCardPath)));
            sendBroadcast(scanfile);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Asks before leaving without saving. The dialog is 90% of the screen width wide and a third
     * of that tall: on a 1080-wide screen 972 x 324, with two 486 x 64 buttons whose icons are 18%
     * of 324, so 58 pixels square.
     */
    public void showExitDialog() {
        final Dialog dialog = new Dialog(MainDesignActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_show_music);

        dialog.getWindow().setLayout(((int) (MenuActivity.screenWidth * 0.9)), ((int) (MenuActivity.screenWidth * 0.9 / 3)));

        FrameLayout layout = dialog.findViewById(R.id.layout_root_dialog);
        FrameLayout.LayoutParams paramsDialog = new FrameLayout.LayoutParams(((int) (MenuActivity.screenWidth * 0.9)), ((int) (MenuActivity.screenWidth * 0.9 / 3)));
        layout.setBackgroundColor(Color.parseColor("#ffffff"));

        FrameLayout headerDialog = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams paramsDialogHeader = new FrameLayout.LayoutParams(
                (int) (MenuActivity.screenWidth * 0.9),
                (int) (MenuActivity.screenWidth * 0.9 / 3 * 0.2)
        );
        paramsDialogHeader.gravity = Gravity.TOP;
        headerDialog.setLayoutParams(paramsDialogHeader);
        headerDialog.setBackgroundColor(Color.parseColor("#ece8ed"));
        layout.addView(headerDialog);

        TextView textTop = new TextView(MainDesignActivity.this);
        FrameLayout.LayoutParams paramsText = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        paramsText.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        paramsText.leftMargin = (int) ((MenuActivity.screenWidth * 0.9) * 0.05);
        textTop.setLayoutParams(paramsText);
        textTop.setText("Exit without save?");
        textTop.setTextColor(Color.parseColor("#484747"));
        textTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        layout.addView(textTop);

        // Bottom
        FrameLayout buttonCancel = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.9 / 2),
                (int) (MenuActivity.screenWidth * 0.9 / 3 * 0.2));
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        buttonCancel.setLayoutParams(params);
        layout.addView(buttonCancel);

        ImageView iconCancel = FileUtils.createImage(
                MainDesignActivity.this,
                0, 0,
                (int) ((int) (MenuActivity.screenWidth * 0.9 / 3) * 0.18),
                (int) ((int) (MenuActivity.screenWidth * 0.9 / 3) * 0.18)
        );
        iconCancel.setBackgroundResource(R.drawable.icon_cancel);
        buttonCancel.addView(iconCancel);

        buttonCancel.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        buttonCancel.setBackgroundColor(Color.parseColor("#faedfc"));
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        buttonCancel.setBackgroundColor(Color.parseColor("#ffffff"));

                        dialog.dismiss();

                        break;
                    }
                }
                return true;
            }
        });

        FrameLayout buttonOK = new FrameLayout(MainDesignActivity.this);
        FrameLayout.LayoutParams buttonOKParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.9 / 2),
                (int) (MenuActivity.screenWidth * 0.9 / 3 * 0.2));
        buttonOKParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        buttonOK.setLayoutParams(buttonOKParams);
        layout.addView(buttonOK);

        ImageView iconOk = FileUtils.createImage(
                MainDesignActivity.this,
                0, 0,
                (int) ((int) (MenuActivity.screenWidth * 0.9 / 3) * 0.18),
                (int) ((int) (MenuActivity.screenWidth * 0.9 / 3) * 0.18)
        );
        iconOk.setBackgroundResource(R.drawable.icon_ok);
        buttonOK.addView(iconOk);

        buttonOK.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        buttonOK.setBackgroundColor(Color.parseColor("#faedfc"));

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        buttonOK.setBackgroundColor(Color.parseColor("#ffffff"));
                        // Leaving resets GlobalState and the lists and deletes the input and temp
                        // output folders before finish; onDestroy then releases the player and the
                        // ad and resets GlobalState a second time.
                        dialog.dismiss();
                        // Release
                        GlobalState.reset();
                        clearLists();
                        FileUtils.deleteFile(new File(AppPaths.getInputImageDir()));
                        FileUtils.deleteFile(new File(AppPaths.getOutputTempDir()));
                        finish();
                        break;
                    }
                }
                return true;
            }
        });

        dialog.show();
    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    /**
     * Shows the interstitial the moment it loads, so it can appear while the user is already
     * editing.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        interstitialAd.show();
    }

    /**
     * Called once from onCreate with the activity itself as the listener.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, AppConfig.interstitialPlacementId);
        interstitialAd.setAdListener(this);

        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    /**
     * Empties the frame and path lists and forgets GlobalState.musicPath; onCreate runs it so a
     * new screen starts without an earlier track, and the exit dialog runs it before finishing.
     */
    public void clearLists() {
        if (stickerPaths != null) {
            stickerPaths.clear();
        }
        if (pendingPaths != null) {
            pendingPaths.clear();
        }
        if (musicFrames != null) {
            musicFrames.clear();
        }
        if (themeFrames != null) {
            themeFrames.clear();
        }
        if (effectFrames != null) {
            effectFrames.clear();
        }
        GlobalState.musicPath = null;
    }

    /* ============================================================
     * Save Image Task
     * ============================================================ */

    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Writes a captured canvas bitmap to a JPEG off the UI thread and then opens the picture
         * result screen; savedPath carries the result from doInBackground to onPostExecute.
         */
        private String savedPath = "";
        /**
         * This field shadows the activity's progressDialog, so the task shows and dismisses its
         * own dialog and leaves the export dialog alone.
         */
        public ProgressDialog progressDialog;
        Bitmap bitmap;
        private boolean exportPicture;

        public SaveImageTask(Bitmap bmp, boolean isExportPicture) {
            this.bitmap = bmp;
            this.exportPicture = isExportPicture;

        }

        public void showProgress() {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainDesignActivity.this);
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // saveBitmap runs off the UI thread and recycles the bitmap once written.
            savedPath = saveBitmap(bitmap);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
            } catch (final Exception e) {
            } finally {
                progressDialog = null;
            }

            // Only a non-empty path, which saveBitmap returns on a successful write, opens
            // SaveActivityPicture under the extra linksave.
            if (savedPath != null && !savedPath.isEmpty()) {
                Intent intent = new Intent(MainDesignActivity.this, SaveActivityPicture.class);
                intent.putExtra("linksave", savedPath);
                startActivity(intent);
            }
        }
    }

    /* ============================================================
     * Copy Frames Task
     * ============================================================ */

    public class CopyFramesTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Copies the chosen theme's frames into the temp data folder in the background, then in
         * onPostExecute builds the FFmpeg list that lays them over the stage video.
         */
        String framesDir;
        int frameCount = 0;

        /**
         * Runs on the UI thread when created; saveVideo has already shown a progress dialog, which
         * this reuses, and one titled Copying.. is created only if none exists.
         */
        public CopyFramesTask(String framesDir) {
            this.framesDir = framesDir;
            AppPaths.createAppDirs(MainDesignActivity.this);
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(MainDesignActivity.this, "Copying..", "", true);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // frameCount counts every entry of the folder while values[0] is a frame index, so 19
            // frames plus one other file give 19*100/20 = 95 at the last frame; the zero check
            // guards the division.
            if (frameCount != 0) {
                progressDialog.setMessage("Copying " + ((values[0] * 100) / frameCount) + "%");
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
            } catch (final Exception e) {
            } finally {
                progressDialog = null;
            }

            // Start render progress
            progressDialog = ProgressDialog.show(MainDesignActivity.this, "Saving Video...", "", true);
            progressDialog.show();

            // The temp output and input image folders are wiped and recreated, but the temp data
            // folder with the copied frames is kept, since buildOverlayCommand reads it.
            FileUtils.deleteFile(new File(AppPaths.getOutputTempDir()));
            FileUtils.deleteFile(new File(AppPaths.getInputImageDirPath()));

            AppPaths.createAppDirs(MainDesignActivity.this);

            String outFinal = AppPaths.getOutputFile("outfinal.mp4");
            String outTempFinal = AppPaths.getOutputTempFile("outfinal.mp4");
            String musicMux = AppPaths.getOutputTempFile("outfinal2.mp4");
            // outfinal3.mp4 is needed only with both music and a sticker, where musicMux already
            // holds the sticker overlay output.
            String overlayVideo = AppPaths.getOutputTempFile("outfinal3.mp4");
            ArrayList<String[]> commands = new ArrayList<String[]>();

            // Convert from bitmap
            Bitmap copyBitmap = BitmapFactory.decodeFile(GlobalState.imagePath);
            Bitmap copyScale = FileUtils.scaleBitmap(copyBitmap, 640, 640);
            FileUtils.saveBitmapTo(copyScale, AppPaths.getInputImageDirPath(), "1.jpg");
            FileUtils.saveBitmapTo(copyScale, AppPaths.getInputImageDirPath(), "0.jpg");
            String frames = AppPaths.getInputImagePattern();
            ArrayList<String> imageCommands = FfmpegCommands.buildFrameToVideoArgs(7, frames, outTempFinal);

            // Start with sound
            String musicPath = GlobalState.musicPath;
            // With music and a sticker the chain has four steps: frames into outTempFinal, the
            // sticker overlay into musicMux, the mux with the track into overlayVideo, then the
            // theme over that into outFinal.
            if (musicPath != null && FileUtils.fileExists(musicPath)) {
                long audioDuration = FileUtils.getAudioDuration(MainDesignActivity.this, musicPath);
                if (GlobalState.selectedItem != null) {
                    // Has overlay
                    ArrayList<String> overlayCommands = FfmpegCommands.buildOverlayCommands(
                            outTempFinal, primaryOverlay, secondaryOverlay, musicMux);

                    // copy over to video
                    if (overlayCommands == null) {
                        Toast.makeText(MainDesignActivity.this, "Can't export video", Toast.LENGTH_SHORT).show();
                    } else {
                        String[] muxArgs = FfmpegCommands.buildMuxArgs(musicMux, musicPath, overlayVideo, 7000L, audioDuration);
                        ArrayList<String> themeOverlayCommands = buildOverlayCommand(overlayVideo, outFinal);
                        if (overlayCommands == null) {
                            Toast.makeText(MainDesignActivity.this, "Can't export video", Toast.LENGTH_SHORT).show();
                        } else {
                            commands.add(imageCommands.get(0).split(" "));
                            commands.add(overlayCommands.get(0).split(" "));
                            commands.add(muxArgs);
                            commands.add(themeOverlayCommands.get(0).split(" "));

                            // run video
                            runFfmpegChain(0, commands, outFinal);
                        }
                    }
                } else {
                    // Music without a sticker: the track is muxed onto the stage video into
                    // musicMux and the theme is laid over that into outFinal, three steps.
                    String[] muxArgs = FfmpegCommands.buildMuxArgs(outTempFinal, musicPath, musicMux, 7000L, audioDuration);
                    ArrayList<String> themeOverlayCommands = buildOverlayCommand(musicMux, outFinal);
                    commands.add(imageCommands.get(0).split(" "));
                    commands.add(muxArgs);
                    commands.add(themeOverlayCommands.get(0).split(" "));
                    // run video
                    runFfmpegChain(0, commands, outFinal);
                }

            } else {
                // No sound
                if (GlobalState.selectedItem != null) {
                    // No music but a sticker: the sticker overlay writes musicMux, here only a
                    // silent intermediate, and the theme pass writes outFinal.
                    ArrayList<String> overlayCommands = FfmpegCommands.buildOverlayCommands(
                            outTempFinal, primaryOverlay, secondaryOverlay, musicMux);
                    ArrayList<String> themeOverlayCommands = buildOverlayCommand(musicMux, outFinal);
                    commands.add(imageCommands.get(0).split(" "));
                    commands.add(overlayCommands.get(0).split(" "));
                    commands.add(themeOverlayCommands.get(0).split(" "));
                    // run video
                    runFfmpegChain(0, commands, outFinal);
                } else {
                    // No overlay or sound
                    ArrayList<String> themeOverlayCommands = buildOverlayCommand(outTempFinal, outFinal);
                    // Neither music nor sticker: the stage video goes straight into the theme
                    // pass, two steps.
                    commands.add(imageCommands.get(0).split(" "));
                    commands.add(themeOverlayCommands.get(0).split(" "));
                    runFfmpegChain(0, commands, outFinal);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dirScan = new File(framesDir);
            File[] frames = dirScan.listFiles();
            if (frames != null) {
                // A missing or unreadable folder leaves frameCount 0 and copies nothing, so the
                // theme pass then finds no frame files in the temp data folder.
                frameCount = frames.length;
                // Index i names the file d<i>, and only frames that exist are copied, so other files
                // in the folder (such as .nomedia) are skipped. Each copy is written under .png so
                // the d%d.png pattern in buildOverlayCommand finds it.
                for (int i = 1; i <= frames.length; i++) {
                    if (FileUtils.fileExists(framesDir + "/d" + i + ".pn")) {
                        Bitmap b = FileUtils.loadBitmap(framesDir + "/d" + i + ".pn");
                        FileUtils.writeBitmap(b, AppPaths.getTempDataDir(), "/d" + i + ".png");
                        // Reports the frame index, which onProgressUpdate turns into a percentage
                        // of all entries.
                        publishProgress(i);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs cmds[index] and starts the next command from onFinish, so steps never overlap and the
     * list order is the order of execution; onSuccess does nothing and onFailure only logs.
     */
    private void runFfmpegChain(int index, ArrayList<String[]> cmds, final String linkOut) {
        // nextIndex is the position of the next command. For three commands this runs 0, then 1,
        // then 2, and nextIndex == 3 == size ends the chain.
        int nextIndex = index + 1;

        try {
            String[] str = cmds.get(index);
            StringBuilder string = new StringBuilder();
            for (int i = 0; i < str.length; i++) {
                string.append(str[i]);

            }

            // getInstance is called before the static FfmpegLoader.ffmpeg is read.
            FfmpegLoader.getInstance(MainDesignActivity.this);
            FfmpegLoader.ffmpeg.execute(cmds.get(index), new FFmpegExecuteResponseHandler() {
                @Override
                public void onFailure(String message) {
                    Log.d("TAG", "Fail with output " + message);
                }

                @Override
                public void onSuccess(String message) {

                }

                @Override
                public void onProgress(String message) {
                    Log.d("TAG", "Processs command : ffmpeg " + message);
                    // progressDialog was set by saveVideo or CopyFramesTask before the chain
                    // started and shows the latest ffmpeg progress message.
                    progressDialog.setMessage("Processing\n" + message);
                }


                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {

                    // After the last step the dialog closes, the temp output and copied theme
                    // frames are deleted, and SaveActivity opens with the final path; KEY_TYPE is
                    // 1 for a .gif path and 0 otherwise, so 0 for outfinal.mp4. NEW_TASK with
                    // CLEAR_TASK starts SaveActivity in a fresh task, so this screen is no longer
                    // on the back stack.
                    if (nextIndex == cmds.size()) {
                        try {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (final IllegalArgumentException e) {
                        } catch (final Exception e) {
                        } finally {
                            progressDialog = null;
                        }
                        FileUtils.deleteFile(new File(AppPaths.getOutputTempDir()));
                        FileUtils.deleteFile(new File(AppPaths.getTempDataDir()));
                        Intent intent = new Intent(MainDesignActivity.this, SaveActivity.class);
                        intent.putExtra("KEY_LINK_VIDEO", linkOut);
                        if (linkOut.contains(".gif")) {
                            intent.putExtra("KEY_TYPE", 1);
                        } else {
                            intent.putExtra("KEY_TYPE", 0);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        runFfmpegChain(nextIndex, cmds, linkOut);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
        }
    }

    /* ============================================================
     * Load Theme Task
     * ============================================================ */

    public class LoadThemeTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Decodes a theme folder's d<n>.pn frames into themeBitmaps in the background, then on the
         * UI thread starts a looping animator that shows them in targetView.
         */
        String themeDir;
        ImageView targetView;
        ValueAnimator animator;
        int frameCount = 1;

        /**
         * Runs on the UI thread before the background step: recycles and clears the previous
         * frames and shows a Load Theme.. dialog unless one is already showing.
         */
        public LoadThemeTask(String dir, ImageView view, ValueAnimator ani) {
            themeDir = dir;
            targetView = view;
            animator = ani;
            if (themeBitmaps != null && themeBitmaps.size() > 0) {
                for (Bitmap b : themeBitmaps) {
                    FileUtils.recycleBitmap(b);
                }
                themeBitmaps.clear();
            }
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(MainDesignActivity.this, "Load Theme..", "", true);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null && frameCount != 0) {
                int n = values[0];
                progressDialog.setMessage("Load " + ((n * 100) / frameCount) + "%");
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
            } catch (final Exception e) {
            } finally {
                progressDialog = null;
            }
            // Duration is 200 ms per frame over the values 0..size, so 15 frames give 3000 ms; the
            // value equal to size, reached at the end of each cycle, fails the bound check and is
            // skipped. With no frames no animator is built and themeAnimator stays null.
            if (themeBitmaps.size() != 0) {
                animator = ValueAnimator.ofInt(0, themeBitmaps.size());
                animator.setDuration(themeBitmaps.size() * 200);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int nFrame = (Integer) animation.getAnimatedValue();
                        if (nFrame >= 0 && nFrame < themeBitmaps.size()) {
                            targetView.setImageBitmap(themeBitmaps.get(nFrame));
                        }
                    }

                });
                animator.start();
                themeAnimator = animator;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dirScan = new File(themeDir);
            File[] frames = dirScan.listFiles();
            // frameCount counts all entries, while only existing files from d1.pn upward are
            // loaded, each scaled to 480x480; progress is published before decoding, so frame 3 of
            // 12 entries shows 25%.
            frameCount = frames.length;
            for (int i = 1; i <= frames.length; i++) {
                if (FileUtils.fileExists(themeDir + "/d" + i + ".pn")) {
                    publishProgress(i);
                    Bitmap b = FileUtils.loadBitmap(themeDir + "/d" + i + ".pn");
                    b = FileUtils.scaleBitmap(b, 480, 480);
                    themeBitmaps.add(b);
                }

            }

            return null;
        }
    }

    /* ============================================================
     * Load Sticker Task
     * ============================================================ */

    public class LoadStickerTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Decodes a sticker folder's d<n>.png frames in the background, then builds primaryOverlay
         * and a looping animator over them.
         */
        ThemeItem sticker;
        int totalCount = 1;

        /**
         * On the UI thread before loading: recycles the previous sticker frames and calls
         * resetSticker, so the old overlay, its animator and its own sound are gone before the new
         * sticker becomes selectedItem.
         */
        public LoadStickerTask(ThemeItem item) {
            sticker = item;
            if (stickerBitmaps != null && stickerBitmaps.size() > 0) {
                for (Bitmap b : stickerBitmaps) {
                    FileUtils.recycleBitmap(b);
                }
                stickerBitmaps.clear();
            }
            resetSticker();
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(MainDesignActivity.this, "Load Sticker.", "", true);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
            } catch (final Exception e) {
            } finally {
                progressDialog = null;
            }
            // With no frames decoded, no overlay or animator is created and stickerPending stays
            // true.
            if (stickerBitmaps.size() != 0) {
                // The overlay is a screen-width square like the canvas and goes into stickerFrame,
                // under themeContainer.
                primaryOverlay = new ZoomImageView(MainDesignActivity.this, null);
                FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(MenuActivity.screenWidth,
                        MenuActivity.screenWidth);
                primaryOverlay.setLayoutParams(imageParam);
                stickerFrame.addView(primaryOverlay);
                primaryOverlay.clearAnimation();
                // Start animation
                if (stickerBitmaps.size() != 0) {
                    // The sticker's own sound starts only when sound is on and replaces whatever
                    // was playing. It is also stored as musicPath, so resetSticker can stop it later.
                    if (GlobalState.soundOn) {
                        try {
                            String musicPath = GlobalState.selectedItem.findSoundFile();
                            if (musicPath != null) {
                                if (musicPlayer != null) {
                                    musicPlayer.release();
                                }
                                musicPlayer = null;
                                GlobalState.musicPath = GlobalState.selectedItem.findSoundFile();
                                musicPlayer = new MediaPlayer();
                                musicPlayer.setDataSource(musicPath);
                                musicPlayer.setLooping(true);
                                musicPlayer.prepare();
                                musicPlayer.start();
                            }
                        } catch (Exception ex) {
                            // ignore
                        }
                    }

                    // Each frame lasts the item's timeAni, so 12 frames with timeAni 100 give a
                    // 1200 ms cycle; as with the theme animator, the end value equal to the frame
                    // count is skipped.
                    stickerAnimator = ValueAnimator.ofInt(0, stickerBitmaps.size());
                    stickerAnimator.setInterpolator(new LinearInterpolator());
                    stickerAnimator.setDuration((stickerBitmaps.size()) * GlobalState.selectedItem.timeAni);
                    stickerAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    stickerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int nFrame = (Integer) animation.getAnimatedValue();
                            if (nFrame < stickerBitmaps.size()) {

                                // Frames are pushed only while the overlay's touchEnabled flag is
                                // set; once the overlay is not VISIBLE, the animator cancels
                                // itself on the next update.
                                if (primaryOverlay != null && primaryOverlay.touchEnabled) {
                                    primaryOverlay.setBitmap(stickerBitmaps.get(nFrame));
                                    if (primaryOverlay.getVisibility() != View.VISIBLE) {
                                        animation.cancel();
                                    }
                                }
                            }


                        }

                    });
                    stickerAnimator.start();
                    // Cleared only here, after the sticker animation has started.
                    stickerPending = false;
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null && totalCount != 0) {
                int n = values[0];
                progressDialog.setMessage("Load " + ((n * 100) / totalCount) + "%");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            File dir = new File(sticker.folder);
            stickerPaths.clear();
            if (dir != null) {
                File[] files = dir.listFiles();
                if (files != null) {
                    if (files.length != 0) {
                        // selectedItem becomes this sticker only when its folder lists at least
                        // one entry; the loop below reads the frame paths through selectedItem.
                        GlobalState.selectedItem = sticker;
                    }
                }
                for (int i = 1; i <= files.length; i++) {
                    if (FileUtils.fileExists(GlobalState.selectedItem.folder + "/d" + i + ".png")) {
                        // Each existing d<n>.png is decoded downsampled toward 480 and then scaled
                        // to exactly 480x480, so every frame handed to the overlay has the same
                        // size.
                        Bitmap b = FileUtils.decodeSampled(new File(GlobalState.selectedItem.folder + "/d" + i + ".png"), 480);
                        b = FileUtils.scaleBitmap(b, 480, 480);
                        stickerBitmaps.add(b);
                    }
                }
            }
            return null;
        }
    }

}
