package com.video.catface.loadlady;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.catface.R;

/**
 * An ImageAdapter whose cells show a square picture with the entry's name under it.
 */
public class GridAdapter extends ImageAdapter {

	public GridAdapter(Context context, String[] imageUrls, String[] names, int itemWidth, int itemHeight) {
		super(context, imageUrls, names, itemWidth, itemHeight);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = super.getView(position, convertView, parent);
		FrameLayout layoutItem = vi.findViewById(R.id.layout_item);

		// The picture keeps the top square of the cell; the name fills the rest below it.
		ImageView image = vi.findViewById(R.id.icon);
		image.getLayoutParams().height = itemWidth;

		TextView label = (TextView) layoutItem.findViewWithTag("name");
		if (label == null) {
			label = new TextView(vi.getContext());
			label.setTag("name");
			label.setGravity(Gravity.CENTER);
			label.setTextColor(Color.BLACK);
			label.setSingleLine(true);
			layoutItem.addView(label);
		}
		FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(itemWidth,
				itemHeight - itemWidth);
		labelParams.topMargin = itemWidth;
		label.setLayoutParams(labelParams);
		label.setText(names[position]);
		return vi;
	}
}
