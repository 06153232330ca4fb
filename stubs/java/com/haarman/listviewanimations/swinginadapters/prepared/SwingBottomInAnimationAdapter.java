/*
 * Joins the app's imports of the old com.haarman package to the served ListViewAnimations
 * (com.nhaarman), whose setAbsListView the old setListView became.
 */
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class SwingBottomInAnimationAdapter extends
		com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter {

	public SwingBottomInAnimationAdapter(BaseAdapter baseAdapter) {
		super(baseAdapter);
	}

	public void setListView(AbsListView listView) {
		setAbsListView(listView);
	}
}
