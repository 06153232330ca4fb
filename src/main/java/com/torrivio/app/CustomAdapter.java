/*
 * Binds each PostData to a row showing its title in a bold condensed asset font, its category and
 * its network image. The image is fetched through the caller's ImageLoader, with a no-photo
 * drawable shown when loading fails.
 */
package com.torrivio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<PostData> {
	private static final String TAG = "Custom Adapter";
	
	Context c;
	Typeface font;
	int id;
	private ArrayList<PostData> arrayList;

	PostHolder v=null;

	private ImageLoader mImageLoader;

	/**
	 * The font is loaded from assets once per adapter. The list is passed to ArrayAdapter, so
	 * items the owner later adds show up after notifyDataSetChanged.
	 */
	public CustomAdapter(Context context, ArrayList<PostData> value, int id, RequestQueue mRequestQueue, ImageLoader mImageLoader) {

		super(context, id, value);
		Trace.d(TAG, "ID : " + String.valueOf(id));

		this.id = id;
		c = context;
		arrayList = value;
		this.mImageLoader = mImageLoader;
		font = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-BoldCondensed.ttf");

	}

	/**
	 * Uses R.layout.row_view as the row layout.
	 */
	public CustomAdapter(Context context, ArrayList<PostData> value, RequestQueue mRequestQueue, ImageLoader mImageLoader)
	{
		this(context, value, R.layout.row_view, mRequestQueue, mImageLoader);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call, and convertView is not reused.
		View rowView = mInflater.inflate(id, parent, false);

		// A freshly inflated row has no tag, so this branch builds a new holder and attaches it. v
		// is a field shared across calls.
		if (v == null || rowView.getTag() == null) {
			v = new PostHolder();
			v.text = (TextView) rowView.findViewById(R.id.textView);
			v.cat = (TextView) rowView.findViewById(R.id.txt_cat);
			v.image = (FadeInNetworkImageView) rowView.findViewById(R.id.imageView);
			rowView.setTag(v);
		} else {
			v = (PostHolder) rowView.getTag();
		}

		v.text.setTypeface(font);
		v.pos = position;
		// position must index into arrayList.
		v.imageurl = arrayList.get(position).getImageUrl();
		v.id = arrayList.get(position).getId();
		// The error image is set before the URL, so a failed load falls back to no_photo.
		v.image.setErrorImageResId(R.drawable.no_photo);
		v.image.setImageUrl(v.imageurl, mImageLoader);
		v.text.setText(arrayList.get(position).getTitle());
		v.cat.setText(arrayList.get(position).getCategory());


		return rowView;
	}

	//Holds the views and data of one ListView row
	static class PostHolder 
	{
		FadeInNetworkImageView image;
		TextView text,cat;
		int pos;
		String id,imageurl;
		ProgressBar progress;
		public ImageLoader.ImageContainer imageRequest;
	}

}
