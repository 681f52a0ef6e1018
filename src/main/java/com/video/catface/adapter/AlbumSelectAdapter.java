/*
 * Feeds a grid of albums, where each entry is a Pair: its first value is shown as the album name
 * and its second is handed to Glide as the cover image source. getView recycles cells through an
 * AlbumViewHolder kept as the view's tag. It sizes each cover from itemSize, which setItemSize can
 * change before the grid is redrawn.
 */
package com.video.catface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.video.catface.R;
import com.video.catface.e.Pair;

import java.util.ArrayList;

public class AlbumSelectAdapter extends BaseAdapter  {
	Context context;
	protected LayoutInflater inflater;
	protected ArrayList<Pair> albums;
	int itemSize;

	private static class AlbumViewHolder {
		public TextView albumName;
		public ImageView albumImage;
	}
	
	public AlbumSelectAdapter(Context context, ArrayList<Pair> albums, int itemSize) {
		this.itemSize = itemSize;
		this.albums = albums;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public Pair getAlbum(int position) {
		return albums.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return getAlbum(position);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.grid_view_item_album_select, null);
			holder = new AlbumViewHolder();
			holder.albumImage = convertView.findViewById(R.id.image_view_album_image);
			holder.albumName = convertView.findViewById(R.id.text_view_album_name);
			convertView.setTag(holder);
		}
		else{
			holder = (AlbumViewHolder)convertView.getTag();
		}		
		// The cover is drawn at 98% of itemSize, so with itemSize 200 it is 196 by 196 pixels.
		holder.albumImage.getLayoutParams().width = (int) (itemSize * 0.98);
		holder.albumImage.getLayoutParams().height = (int) (itemSize * 0.98);
		holder.albumName.setText(albums.get(position).first);
		Glide.with(context).load(albums.get(position).second).centerCrop().into(holder.albumImage);
		return convertView;
	}
	
	public void setItemSize(int itemSize) {
		this.itemSize = itemSize;
	}
	
	/**
	 * After this call the album list is null, so the adapter must not be asked for its count or
	 * views again.
	 */
	public void release() {
		albums = null;
		context = null;
	}
}
