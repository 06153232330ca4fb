package com.torrivio.app;

import android.os.Bundle;

/**
 * The posts of the category named by the intent's "category" extra.
 */
public class CategoryActivity extends BaseActivity implements
		CategoryPostsFragment.OnItemSelectedListener, InterestFragment.SetProgress {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new CategoryPostsFragment()).commit();
		}
	}
}
