package com.torrivio.app;

import android.os.Bundle;

/**
 * One post, from the intent's extras: its content with related posts, and its comments.
 */
public class PostActivity extends BaseActivity implements PostContentFragment.OnItemSelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab("Artikel", PostContentFragment.class);
		addTab("Komentar", CommentFragment.class);
	}
}
