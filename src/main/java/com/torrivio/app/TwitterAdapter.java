/*
 * Renders each TweetData's text in a row set in Roboto Light. The typeface is loaded once in the
 * constructor, and getView inflates a new row on each call, ignoring convertView, then tags it
 * with a PostHolder.
 */
package com.torrivio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class TwitterAdapter extends ArrayAdapter<TweetData>{
private static final String TAG = "TweetAdapter";

private ArrayList<TweetData> v;

Context c;

	public TwitterAdapter(Context c, ArrayList<TweetData> objects) {
		super(c, R.layout.twitter_rowview, objects);
		this.c = c;
		this.v = objects;
		// The typeface is created once per adapter instead of once per row.
		font = Typeface.createFromAsset(c.getAssets(), "fonts/Roboto-Light.ttf");
		
		Trace.d(TAG,"TweetAdapter Constructor");
	}
	
	private Typeface font;
	/**
	 * This single field holds the holder of whichever row getView built last.
	 */
	private PostHolder p;
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Trace.d(TAG, "TweetAdapter GetView");
			
			View rowView= inflater.inflate(R.layout.twitter_rowview, parent, false);
			// A freshly inflated row has no tag unless the layout sets one, so in that case the
			// else branch builds and attaches the holder.
			if (p != null && rowView.getTag() != null)
			{
				p = (PostHolder) rowView.getTag();
					
				Trace.d(TAG, "Get Tag For RowView");
				
			}	
			else
			{
				p = new PostHolder();
				p.text = (TextView) rowView.findViewById(R.id.textView);
		
				
				rowView.setTag(p);
				Trace.d(TAG, "Get Tag For RowView");
			}
		
			p.text.setTypeface(font);
			p.text.setText(v.get(position).getText());
			Trace.d(TAG, "v.get(position).getText() : " + v.get(position).getText());
	
		return rowView;
	}

	
	static class PostHolder
	{
		TextView text;
	}
	
}
