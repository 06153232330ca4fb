/*
 * Builds the launcher as five tabs in a fixed order, each backed by a fragment class. The tests
 * select tabs by index 0 to 4 and find fragments by these labels used as tags, so reordering or
 * renaming breaks them.
 */
package com.torrivio.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: tabs of the latest, popular and random posts, the categories and the tweets.
 */
public class MainActivity extends BaseActivity implements
		TodayFragment.OnItemSelectedListener, TodayFragment.SetProgress,
		PopularFragment.OnItemSelectedListener, InterestFragment.OnItemSelectedListener,
		InterestFragment.SetProgress, CategoryFragment.OnCategorySelectedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addTab("Hari Ini", TodayFragment.class);
		addTab("Populer", PopularFragment.class);
		addTab("Menarik", InterestFragment.class);
		addTab("Kategori", CategoryFragment.class);
		addTab("Twitter", TwitterFragment.class);
	}

	@Override
	public void onCategorySelected(String category) {
		// The category string is passed on unchanged as the "category" extra, which is how
		// CategoryActivity learns what to show.
		startActivity(new Intent(this, CategoryActivity.class).putExtra("category", category));
	}
}
