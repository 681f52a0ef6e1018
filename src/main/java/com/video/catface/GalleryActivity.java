/*
 * Lets the user pick images from the device's media store. A left column lists albums, and a right
 * grid shows the images of one album. Each tapped image is appended to a static path list and
 * shown as a removable thumbnail in a bottom strip. Two background threads, one for albums and one
 * for images, query MediaStore, build a fresh list and post it back through a main-thread Handler.
 * That handler swaps the list into the one its adapter holds and updates the views. onStart
 * creates both handlers and observers and asks for an album refresh; onStop cancels the threads
 * and drops the handlers, so loads reach the screen only between those calls.
 */
package com.video.catface;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.video.catface.adapter.AlbumSelectAdapter;
import com.video.catface.adapter.ImageSelectAdapter;
import com.video.catface.base.BaseActivity;
import com.video.catface.base.SelectConfig;
import com.video.catface.util.FileUtils;
import com.video.catface.e.ImageEntry;
import com.video.catface.e.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class GalleryActivity extends BaseActivity {

    /**
     * Column order matters: AlbumLoadTask reads index 0 as the bucket id, index 1 as the bucket
     * name and index 2 as the file path.
     */
    private final String[] albumProjection = {MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA};
    /**
     * ImageLoadTask reads these as id, display name and file path, in that order.
     */
    private final String[] imageProjection = {MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};

    private FrameLayout rootLayout;
    private ProgressBar progressBar;
    private ListView albumList;
    private TextView errorView;
    /**
     * This same list instance is handed to the album adapter once, then cleared and refilled in
     * place on the main thread, so notifyDataSetChanged sees the new rows.
     */
    private ArrayList<Pair> albums;
    private AlbumSelectAdapter albumAdapter;
    private ContentObserver albumObserver;
    private Handler albumHandler;
    private ImageSelectAdapter imageAdapter;
    private GridView imageGrid;
    /**
     * This list is likewise shared with the image adapter. Its entries carry the selected flag
     * that ImageLoadTask keeps across reloads by matching ids.
     */
    private ArrayList<ImageEntry> images;
    private ContentObserver imageObserver;
    private Handler imageHandler;
    public static ArrayList<String> selectedPaths = new ArrayList<String>();

    /**
     * At most one worker of each kind runs, because starting a task first interrupts and joins the
     * thread held here.
     */
    private Thread albumThread;
    private Thread imageThread;

    /**
     * Display name of the chosen album, used as the selection argument of the image query.
     * Different buckets that share a display name are therefore shown together.
     */
    private String bucketName;
    /**
     * Decides where refresh sends the load message: false sends it to albumHandler, true to
     * imageHandler.
     */
    public boolean showingImages = false;
    private ActionMode actionMode;
    private int selectedCount;

    TextView selectedCountText;
    LinearLayout selectedContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_album_select);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        rootLayout = findViewById(R.id.layout_album_select);
        // Stored in the shared SelectConfig; the value is 10 when the intent has no "limit" extra.
        SelectConfig.limit = intent.getIntExtra("limit", 10);
        errorView = findViewById(R.id.text_view_error);
        errorView.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress_bar_album_select);
        // selectedPaths is static, so it outlives this activity and is shared by all of its
        // instances. Clearing it here starts each gallery with an empty selection, which stays
        // with the thumbnail strip when the screen stops and starts again.
        if (selectedPaths != null)
            selectedPaths.clear();
        // Builds every view in code on top of the inflated root. It must run after rootLayout,
        // errorView and progressBar are found, and before onStart wires the handlers that touch
        // albumList and imageGrid.
        buildLayout();
    }

    /**
     * Creates imageHandler on the calling thread's looper, which is the main thread when called
     * from onStart, and registers imageObserver. Message codes: 1001 starts a load and 2001 hides
     * the grid during a first load. 2002 means images holds fresh data, with arg1 the count of
     * still-selected rows. 2005 means the query returned no cursor.
     */
    public void setupImageObserver() {
        imageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg_image) {
                switch (msg_image.what) {
                    case 1001:
                        loadImages();
                        break;

                    case 2001:
                        imageGrid.setVisibility(View.INVISIBLE);
                        break;

                    case 2002:
                        // The first delivery builds the adapter over the images list. Later
                        // deliveries only notify it, because the list itself is refilled in place.
                        if (imageAdapter == null) {
                            imageAdapter = new ImageSelectAdapter(getApplicationContext(), images, (int) (MenuActivity.screenWidth * 0.25));
                            imageGrid.setAdapter(imageAdapter);
                            progressBar.setVisibility(View.INVISIBLE);
                            imageGrid.setVisibility(View.VISIBLE);
                            // This runs only after the adapter exists, because applyOrientation
                            // sizes only the adapters that are non-null.
                            applyOrientation(getResources().getConfiguration().orientation);
                        } else {
                            imageAdapter.notifyDataSetChanged();
                            if (actionMode != null) {
                                // arg1 is remainCount from ImageLoadTask: the number of reloaded
                                // rows whose id was selected before the reload.
                                selectedCount = msg_image.arg1;
                                actionMode.setTitle(selectedCount + " " + getString(R.string.selected));
                            }
                        }
                        break;
                    case 2005:
                        progressBar.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        super.handleMessage(msg_image);
                        break;
                }
            }
        };
        // The observer is built on imageHandler, so onChange runs on the main thread, and
        // loadImages then starts its own worker thread. Both observers watch the same URI, so any
        // change in the media store reloads the albums, and the images once an album is picked.
        imageObserver = new ContentObserver(imageHandler) {
            @Override
            public void onChange(boolean selfChange) {
                if (bucketName != null) {
                    loadImages();
                }
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false, imageObserver);
    }

    /**
     * Mirrors setupImageObserver for the album column, with the same message codes; here 2001 also
     * shows the progress bar. It resets showingImages, so setting up the observers on its own
     * routes refreshes back to albums.
     */
    public void setupAlbumObserver() {
        showingImages = false;
        albumHandler = new Handler() {
            @Override
            public void handleMessage(Message msg_album) {
                switch (msg_album.what) {
                    case 1001:
                        loadAlbums();
                        break;
                    case 2001:
                        progressBar.setVisibility(View.VISIBLE);
                        albumList.setVisibility(View.INVISIBLE);
                        break;
                    case 2002:
                        if (albumAdapter == null) {
                            albumAdapter = new AlbumSelectAdapter(getApplicationContext(), albums, (int) (MenuActivity.screenWidth * 0.25));
                            albumList.setAdapter(albumAdapter);
                            progressBar.setVisibility(View.INVISIBLE);
                            albumList.setVisibility(View.VISIBLE);
                            applyOrientation(getResources().getConfiguration().orientation);
                        } else
                            albumAdapter.notifyDataSetChanged();
                        break;
                    case 2005:
                        progressBar.setVisibility(View.INVISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        super.handleMessage(msg_album);
                        break;
                }
            }
        };
        albumObserver = new ContentObserver(albumHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                loadAlbums();
            }
        };
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false, albumObserver);
    }

    @Override
    protected void refresh() {
        if (showingImages == false) {
            Message message = albumHandler.obtainMessage();
            message.what = 1001;
            message.sendToTarget();

        } else {
            Message message = imageHandler.obtainMessage();
            message.what = 1001;
            message.sendToTarget();
        }
    }

    /**
     * showingImages is reset so that the refresh loads albums, not images.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setupAlbumObserver();
        setupImageObserver();
        showingImages = false;
        requestRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Order matters: the loaders are interrupted and joined before the handlers are cleared.
        cancelAlbumTask();
        cancelImageTask();
        getContentResolver().unregisterContentObserver(albumObserver);
        albumObserver = null;
        getContentResolver().unregisterContentObserver(imageObserver);
        imageObserver = null;

        if (albumHandler != null) {
            // Also drops any list swap that a loader has already posted. With the fields null,
            // sendAlbumMessage and sendImageMessage do nothing.
            albumHandler.removeCallbacksAndMessages(null);
            albumHandler = null;
        }
        if (imageHandler != null) {
            imageHandler.removeCallbacksAndMessages(null);
            imageHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops both lists and calls release on each adapter that exists. The item listeners are
        // cleared because they refer to this activity's fields.
        albums = null;
        if (albumAdapter != null)
            albumAdapter.release();
        albumList.setOnItemClickListener(null);
        images = null;
        if (imageAdapter != null)
            imageAdapter.release();
        imageGrid.setOnItemClickListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        applyOrientation(newConfiguration.orientation);
    }

    /**
     * Album rows get a quarter of the display width in either orientation. Grid cells are a third
     * of the image area width, screenWidth - screenWidth / 3.2, the same width used for
     * imageLayout. With screenWidth 1080: 1080 / 3.2 = 337.5, the cast gives 742, and 742 / 3 =
     * 247 px, which fits the fixed three columns.
     */
    private void applyOrientation(int orientation) {
        WindowManager windowManager =
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int itemSize;
        if (albumAdapter != null) {
            itemSize = orientation == Configuration.ORIENTATION_PORTRAIT ?
                    metrics.widthPixels / 4 : metrics.widthPixels / 4;
            albumAdapter.setItemSize(itemSize);
        }
        if (imageAdapter != null) {
            itemSize = (int) (MenuActivity.screenWidth - (MenuActivity.screenWidth / 3.2)) / 3;
            imageAdapter.setItemSize(itemSize);
        }
        if (imageGrid != null) {
            int spanCount = 3;
            imageGrid.setNumColumns(spanCount);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sets RESULT_CANCELED, so a caller waiting on this activity sees a cancelled result.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Only a RESULT_OK for request code 2000 that carries an intent is passed on unchanged as
        // this activity's own result, after which the gallery closes. Any other result leaves the
        // gallery open.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                if (returnedIntent != null) {
                    setResult(RESULT_OK, returnedIntent);
                    finish();
                }
            }
        }
    }

    /**
     * Builds one entry per bucket. The query sorts by DATE_ADDED ascending and the cursor is
     * walked from last to first, so the first row seen for a bucket is its newest image with an
     * existing file, and that path becomes the cover. Example: bucket 7 has rows added at times 1,
     * 2 and 3, and the time-3 file is gone, so the time-2 path is used.
     */
    private class AlbumLoadTask implements Runnable {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Only the very first load shows the spinner; later reloads keep the current list
            // visible until the swap.
            if (albumAdapter == null)
                sendAlbumMessage(2001);
            Cursor cursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    albumProjection, null, null, MediaStore.Images.Media.DATE_ADDED);
            // A null cursor posts 2005, which hides the spinner and shows errorView; no list is
            // swapped.
            if (cursor == null) {
                sendAlbumMessage(2005);
                return;
            }
            ArrayList<Pair> albumList = new ArrayList<Pair>(cursor.getCount());
            HashSet<Long> albumSet = new HashSet<Long>();
            long albumBucketId;
            String albumName;
            String imagePath;
            if (cursor.moveToLast()) {
                do {
                    // Interruption is checked once per row, so a cancelled load closes the cursor
                    // and returns at the next row, which lets cancelAlbumTask's join finish.
                    if (Thread.interrupted()) {
                        cursor.close();
                        return;
                    }
                    albumBucketId = cursor.getLong(cursor.getColumnIndex(albumProjection[0]));
                    albumName = cursor.getString(cursor.getColumnIndex(albumProjection[1]));
                    imagePath = cursor.getString(cursor.getColumnIndex(albumProjection[2]));
                    // The bucket id is marked as seen only when its file exists. A bucket whose
                    // newest files are missing falls back to an older image, and a bucket with no
                    // existing file is left out.
                    if (!albumSet.contains(albumBucketId) && new File(imagePath).exists()) {
                        albumList.add(new Pair(albumName, imagePath));
                        albumSet.add(albumBucketId);
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
            // The list that the adapter shows is swapped on the main thread, through albumHandler,
            // so onStop drops a swap that has not run yet.
            final ArrayList<Pair> loadedAlbums = albumList;
            // The handler is read once into a local, so the null check and the post use the same
            // handler even if onStop clears the field in the meantime.
            Handler handler = albumHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (albums == null) {
                            albums = new ArrayList<>();
                        }
                        albums.clear();
                        albums.addAll(loadedAlbums);
                        sendAlbumMessage(2002);
                    }
                });
            }
        }
    }

    /**
     * Each call replaces any load already running instead of queueing another.
     */
    private void loadAlbums() {
        startAlbumTask(new AlbumLoadTask());
    }

    private void startAlbumTask(Runnable task) {
        cancelAlbumTask();
        albumThread = new Thread(task);
        albumThread.start();
    }

    /**
     * Interrupts the loader and blocks the calling thread, normally the main thread, until the
     * loader ends; the loader's per-row check keeps that wait short. If the waiting thread is
     * itself interrupted, the exception is only printed.
     */
    private void cancelAlbumTask() {
        if (albumThread != null && albumThread.isAlive()) {
            albumThread.interrupt();
            try {
                albumThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when albumHandler is null, as it is after onStop.
     */
    private void sendAlbumMessage(int msgWhat) {
        if (albumHandler != null) {
            Message albumMessage = albumHandler.obtainMessage();
            albumMessage.what = msgWhat;
            albumMessage.sendToTarget();
        }
    }

    /**
     * All sizes are fractions of MenuActivity's static screenWidth and screenHeight. Example for
     * 1080 by 1920: a top bar 153 px high, and an album column 360 wide and 1286 high below it,
     * holding a 308 px list. A 5 px divider sits at x 308, and the image area at x 327 is 742
     * wide. At the bottom is a 480 px grey panel with the next, bin and count controls, plus the
     * selected-strip bar, 249 px high.
     */
    protected void buildLayout() {

        FrameLayout divider = new FrameLayout(getApplicationContext());
        divider.setBackgroundColor(Color.parseColor("#b4b4b4"));
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth * 0.005), (int) (MenuActivity.screenHeight * 0.75));
        dividerParams.gravity = Gravity.TOP | Gravity.LEFT;
        dividerParams.leftMargin = (int) (MenuActivity.screenWidth / 3.5);
        divider.setLayoutParams(dividerParams);
        rootLayout.addView(divider);

        FrameLayout topBar = new FrameLayout(getApplicationContext());
        topBar.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(MenuActivity.screenWidth, (int) (MenuActivity.screenHeight * 0.08));
        topBarParams.gravity = Gravity.TOP;
        topBar.setLayoutParams(topBarParams);
        rootLayout.addView(topBar);
        ImageView backButton = FileUtils.createBackButton(getApplicationContext(), (int) (MenuActivity.screenWidth * 0.03), 0, (int) (MenuActivity.screenHeight * 0.05 * 7.0 / 3.0), (int) (MenuActivity.screenHeight * 0.05));
        backButton.setBackgroundResource(R.drawable.icon_back_black);
        topBar.addView(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // album select part
        FrameLayout albumMainView = new FrameLayout(this);
        FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams((MenuActivity.screenWidth / 3), (int) (MenuActivity.screenHeight * 0.67));
        parms.gravity = Gravity.TOP | Gravity.LEFT;
        parms.topMargin = (int) (MenuActivity.screenHeight * 0.08);
        albumMainView.setPadding(0, 5, 0, 5);
        albumMainView.setLayoutParams(parms);
        rootLayout.addView(albumMainView);

        albumList = new ListView(getApplicationContext());
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click only sets the filter and the flag; the image loader then reads this
                // bucketName when it runs.
                bucketName = albums.get(position).first;
                showingImages = true;
                if (bucketName != null) {
                    showImageList();
                }
            }
        });

        albumList.setVerticalScrollBarEnabled(false);

        albumList.setDividerHeight(0);
        FrameLayout.LayoutParams albumListParms = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth / 3.5), FrameLayout.LayoutParams.WRAP_CONTENT);
        albumListParms.gravity = Gravity.TOP;
        albumList.setLayoutParams(albumListParms);

        albumMainView.addView(albumList);


        FrameLayout imageLayout = new FrameLayout(getApplicationContext());
        FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams((int) (MenuActivity.screenWidth - (MenuActivity.screenWidth / 3.2)), (int) (MenuActivity.screenHeight * 0.67));
        imageLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        imageLayoutParams.topMargin = (int) (MenuActivity.screenHeight * 0.08);
        imageLayoutParams.leftMargin = (int) (MenuActivity.screenWidth / 3.3);
        imageLayout.setLayoutParams(imageLayoutParams);
        rootLayout.addView(imageLayout);

        // gridview part
        imageGrid = new GridView(this);
        // The three grid columns are set in applyOrientation once an adapter exists.
        FrameLayout.LayoutParams imageGridParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        imageGridParams.gravity = Gravity.LEFT | Gravity.TOP;
        imageGrid.setLayoutParams(imageGridParams);
        imageLayout.addView(imageGrid);

        FrameLayout btnLayout = new FrameLayout(getApplicationContext());
        btnLayout.setBackgroundColor(Color.parseColor("#b4b4b4"));
        FrameLayout.LayoutParams btnLayoutParams = new FrameLayout.LayoutParams(MenuActivity.screenWidth, (int) (MenuActivity.screenHeight * 0.25));
        btnLayoutParams.gravity = Gravity.BOTTOM;
        btnLayout.setLayoutParams(btnLayoutParams);
        rootLayout.addView(btnLayout);

        FrameLayout selectedImageLayout = FileUtils.createBottomBar(getApplicationContext(), 0, (int) (MenuActivity.screenHeight * 0.00), MenuActivity.screenWidth, (int) (MenuActivity.screenHeight * 0.13));
        rootLayout.addView(selectedImageLayout);

        HorizontalScrollView scrollView = new HorizontalScrollView(this);
        selectedImageLayout.addView(scrollView);

        selectedContainer = FileUtils.createSelectedStrip(this, 0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(selectedContainer);

        // Next only calls finish and sets no result intent here, so the picked paths stay in the
        // static selectedPaths.
        ImageView buttonNext = FileUtils.createNextButton(getApplicationContext(), (int) (MenuActivity.screenWidth * 0.03), (int) (MenuActivity.screenWidth * 0.01), (int) (MenuActivity.screenHeight * 0.06 * 6.0 / 3.0), (int) (MenuActivity.screenHeight * 0.06));
        buttonNext.setBackgroundResource(R.drawable.icon_next_select);
        btnLayout.addView(buttonNext);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView buttonCancel = FileUtils.createBinButton(getApplicationContext(), (int) (MenuActivity.screenWidth * 0.03), (int) (MenuActivity.screenHeight * 0.0), (int) (MenuActivity.screenHeight * 0.08), (int) (MenuActivity.screenHeight * 0.08));
        buttonCancel.setBackgroundResource(R.drawable.icon_recyle_bin);
        btnLayout.addView(buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the list, the label and every thumbnail together, so the three stay in
                // step.
                selectedPaths.clear();
                selectedCountText.setText(selectedPaths.size() + " Selected");
                selectedContainer.removeAllViews();
            }
        });

        selectedCountText = FileUtils.createCountLabel(getApplicationContext(), (int) (MenuActivity.screenWidth * 0.19), (int) (MenuActivity.screenHeight * 0.02), FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        selectedCountText.setText("0 Selected");
        selectedCountText.setTextColor(Color.parseColor("#cf7318"));
        btnLayout.addView(selectedCountText);

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps past the end of images are ignored. There is no duplicate check, so tapping
                // the same cell again appends its path again and adds a second thumbnail. The
                // label counts list entries, not distinct images.
                if (position < images.size()) {

                    selectedPaths.add(images.get(position).path.toString());
                    selectedCountText.setText(selectedPaths.size() + " Selected");
                    selectedContainer.addView(createThumbnailView(images.get(position).path.toString()));
                    // The strip's parent is the HorizontalScrollView built above, so a full scroll
                    // to the right brings the newest thumbnail into view.
                    HorizontalScrollView hsv = (HorizontalScrollView) selectedContainer.getParent();
                    hsv.fullScroll(View.FOCUS_RIGHT);
                }
            }
        });
    }

    /**
     * Builds one strip cell: a square frame 13% of screenHeight, with a bottom-aligned image 12%
     * wide and a remove icon screenWidth / 20 at its top-left. At 1920 by 1080 these are 249, 230
     * and 54 px. Glide loads the file from its path and shows image_placeholder until the image
     * arrives.
     */
    public FrameLayout createThumbnailView(final String path) {
        final FrameLayout viewsingle = new FrameLayout(getApplicationContext());
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams((int) (MenuActivity.screenHeight * 0.13), (int) (MenuActivity.screenHeight * 0.13));
        frameParams.gravity = Gravity.BOTTOM;
        viewsingle.setLayoutParams(frameParams);

        final ImageView thumbnail = new ImageView(this);
        FrameLayout.LayoutParams imageParms = new FrameLayout.LayoutParams((int) (MenuActivity.screenHeight * 0.12), (int) (MenuActivity.screenHeight * 0.12));
        imageParms.gravity = Gravity.BOTTOM;
        thumbnail.setPadding(4, 4, 4, 4);
        thumbnail.setLayoutParams(imageParms);

        viewsingle.addView(thumbnail);

        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(getApplicationContext()).load(path).placeholder(R.drawable.image_placeholder).centerCrop().into(thumbnail);

        final ImageView removeButton = new ImageView(getApplicationContext());
        FrameLayout.LayoutParams cancelParam = new FrameLayout.LayoutParams(MenuActivity.screenWidth / 20, MenuActivity.screenWidth / 20);
        cancelParam.gravity = Gravity.TOP | Gravity.LEFT;
        cancelParam.topMargin = MenuActivity.screenWidth / 50;
        cancelParam.leftMargin = MenuActivity.screenWidth / 100;
        removeButton.setLayoutParams(cancelParam);


        removeButton.setBackgroundResource(R.drawable.icon_remove);

        viewsingle.addView(removeButton);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the drawables before detaching the cell, then removes one copy of the
                // path and updates the label from the new list size.
                thumbnail.setBackground(null);
                thumbnail.setImageBitmap(null);
                removeButton.setBackgroundResource(0);
                selectedContainer.removeView(viewsingle);
                removeFromSelection(selectedPaths, path);
                selectedCountText.setText(selectedPaths.size() + " Selected");

            }
        });
        return viewsingle;
    }

    /**
     * Removes only the first equal path, so duplicates go one copy at a time. The break right
     * after remove ends the for-each before its iterator would see the changed list.
     */
    public void removeFromSelection(ArrayList<String> selectedPaths, String pathToRemove) {

        for (String value : selectedPaths) {
            if (value.equals(pathToRemove)) {
                selectedPaths.remove(value);
                break;
            }
        }

    }

    public void showImageList() {
        // Sets the flag again, so the refresh goes to imageHandler even when this is called from
        // somewhere other than the album click.
        showingImages = true;
        requestRefresh();
    }

    /**
     * Reloads the chosen album's images, newest first, and keeps the selection by id. Before
     * querying, it collects the ids of current entries that are selected and whose files still
     * exist; rows with those ids are then marked selected again.
     */
    private class ImageLoadTask implements Runnable {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (imageAdapter == null) {
                postImageState(2001);
            }
            HashSet<Long> selectedIds = new HashSet<>();
            if (images != null) {
                ImageEntry image;
                int size = images.size();
                for (int i = 0; i < size; i++) {
                    image = images.get(i);
                    if (new File(image.path).exists() && image.selected) {
                        selectedIds.add(image.id);
                    }
                }
            }
            // bucketName is read when the query runs, so a later album click takes effect through
            // the next load, which cancels this one first.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imageProjection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?",
                    new String[]{bucketName}, MediaStore.Images.Media.DATE_ADDED);
            if (cursor == null) {
                postImageState(2005);
                return;
            }
            ArrayList<ImageEntry> imageList = new ArrayList<>(cursor.getCount());
            long imageId;
            String imageName;
            String imagePath;
            boolean imageSelected;
            int remainCount = 0;
            if (cursor.moveToLast()) {
                do {
                    if (Thread.interrupted()) {
                        cursor.close();
                        return;
                    }
                    imageId = cursor.getLong(cursor.getColumnIndex(imageProjection[0]));
                    imageName = cursor.getString(cursor.getColumnIndex(imageProjection[1]));
                    imagePath = cursor.getString(cursor.getColumnIndex(imageProjection[2]));
                    // remainCount counts every row whose id was selected, including a row whose
                    // file is missing and which is therefore not added below.
                    imageSelected = selectedIds.contains(imageId);
                    if (imageSelected) {
                        remainCount++;
                    }
                    if (new File(imagePath).exists()) {
                        imageList.add(new ImageEntry(imageId, imageName, imagePath, imageSelected));
                    }
                } while (cursor.moveToPrevious());
            }
            cursor.close();
            // Swapped on the main thread, as the album list is.
            final ArrayList<ImageEntry> loadedImages = imageList;
            final int selected = remainCount;
            Handler handler = imageHandler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (images == null) {
                            images = new ArrayList<>();
                        }
                        images.clear();
                        images.addAll(loadedImages);
                        sendImageMessage(2002, selected);
                    }
                });
            }
        }
    }

    private void loadImages() {
        startImageTask(new ImageLoadTask());
    }

    /**
     * Uses the same cancel-then-start pattern as the album side, so only one image loader runs at
     * a time.
     */
    private void startImageTask(Runnable task) {
        cancelImageTask();
        imageThread = new Thread(task);
        imageThread.start();
    }

    private void cancelImageTask() {
        if (imageThread != null && imageThread.isAlive()) {
            imageThread.interrupt();
            try {
                imageThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void postImageState(int msgWhat) {
        // Selected count defaults to 0
        sendImageMessage(msgWhat, 0);
    }

    /**
     * arg1 carries remainCount, which only the 2002 handler reads. Does nothing after onStop has
     * set imageHandler to null.
     */
    private void sendImageMessage(int msgWhat, int remainCount) {
        if (imageHandler != null) {
            Message imageMessage = imageHandler.obtainMessage();
            imageMessage.what = msgWhat;
            imageMessage.arg1 = remainCount;
            imageMessage.sendToTarget();
        }
    }

}
