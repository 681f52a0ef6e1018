/*
 * Turns a list of AniThemeItem entries into grid cells and starts a theme download when one is
 * tapped. Each cell is a fixed-size white box holding an icon image loaded with Glide, with a
 * frame overlay on top that takes the clicks. A click opens a progress dialog and runs
 * ThemeDownloadTask for that position. Dismissing the dialog before the task reports done cancels
 * it and deletes its files; otherwise the grid refreshes.
 */
package com.video.catface;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.video.catface.util.FileUtils;
import com.video.catface.d.CircularProgressView;

import java.io.File;
import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter {
    /**
     * Static, so each new adapter replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;
    private ArrayList<AniThemeItem> items;
    private Context context;
    int itemWidth,itemHeight;

    public ItemAdapter(Context _context, ArrayList<AniThemeItem> _items,int _itemWidth, int _itemHeight) {
        context = _context;
        items = _items;
        itemWidth = _itemWidth;
        itemHeight = _itemHeight;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // convertView is not reused, so each call inflates and fills a new cell.
        View item = inflater.inflate(R.layout.item_frame1, null);
        final FrameLayout layout = item.findViewById(R.id.layout_item);
        layout.setBackgroundColor(Color.WHITE);
        layout.getLayoutParams().width = itemWidth;
        layout.getLayoutParams().height = itemHeight;
        final ImageView icon = new ImageView(context);
        // The icon is a square 85% of the cell width, shifted left 5% and up 10%: for itemWidth
        // 200 it is 170×170 with margins -10 and -20.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(itemWidth * 0.85),(int)(itemWidth * 0.85));
        params.leftMargin = -(int)(itemWidth * 0.05);
        params.topMargin = -(int)(itemWidth * 0.10);
        params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(params);
        layout.addView(icon);
        icon.setBackgroundColor(Color.RED);
        final ImageView frame = new ImageView(context);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        frame.setLayoutParams(frameParams);
        frameParams.gravity = Gravity.LEFT|Gravity.TOP;
        frame.setBackgroundResource(R.drawable.item_background1);
        // Added after the icon, so the frame is drawn over it and receives the touches.
        layout.addView(frame);
        String path = AppPaths.getCreativeMusicFile(items.get(position).link,items.get(position).icon);
        Glide.with(context).load(path).centerCrop().placeholder(R.drawable.image_placeholder2).crossFade().into(icon);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CircularProgressView progressView = new CircularProgressView(context);
                // The dialog is 90% of the screen width with a 3:4.5 height ratio, so a 1080-pixel
                // screen gives 972×648.
                final Dialog downloadDialog = DownloadDialogs.createDownloadDialog(context, progressView, (int) (MenuActivity.screenWidth*0.9),(int) (MenuActivity.screenWidth*0.9*3.0/4.5));
                downloadDialog.show();
                progressView.setProgress(0.0F);
                final String infoPath = AppPaths.getCreativeMusicInfoFile(items.get(position).link);
                final ThemeDownloadTask task = new ThemeDownloadTask(context, items, position, frame, downloadDialog, progressView,infoPath, items.get(position).link);
                task.execute();
                downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissed before completion: the task is cancelled, and this item's info
                        // file and theme file are removed.
                        if (!task.isDownloaded()) {
                            task.cancelDownload();
                            Toast.makeText(context, "Download is canceled", Toast.LENGTH_SHORT).show();
                            FileUtils.delete(new File(infoPath));
                            FileUtils.delete(new File(AppPaths.getAniThemeFile(context, items.get(position).icon)));
                        }
                        else{
                            // After a finished download the cells are rebuilt.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        });
        return item;
    }
}
