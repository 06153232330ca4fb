/*
 * Shared action-bar activity for the app's screens. It builds the options menu with a refresh
 * action view and two added items: one opens a feedback dialog that sends the typed text as a GET
 * request, and one shows an about dialog with the installed version name. Subclasses call addTab
 * to put fragment classes on action-bar tabs, each fragment kept under the tab text as its tag.
 * The public onSetProgress and onItemSelected methods match the fragments' callback signatures and
 * drive the refresh item's spinner and the opening of PostActivity. Pressing refresh restarts the
 * activity with its own intent.
 */
package com.torrivio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import org.json.JSONObject;

public class BaseActivity extends SherlockFragmentActivity implements
		RefreshActionItem.RefreshActionListener {
	private final static String TAG = "Base Activity";
	/**
	 * Set only once the menu is created; until then it is null, which onSetProgress checks for.
	 */
	private RefreshActionItem refreshActionItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		// The refresh item's action view is a RefreshActionItem, and its clicks come back to
		// onRefreshButtonClick.
		refreshActionItem = (RefreshActionItem) menu.findItem(R.id.refresh).getActionView();
		refreshActionItem.setRefreshActionListener(this);

		// Ids 1 and 3 are the values onOptionsItemSelected compares against; both items share
		// order 2.
		menu.add(0, 1, 2, "Saran dan Kritik");
		menu.add(0, 3, 2, "Tentang");
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only ids 1 and 3 are handled; any other item falls through, and true is returned in
		// every case.
		int id = item.getItemId();

		if (id == 1) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle("Saran Dan Kritik");

			// Inflated with a null root because the dialog owns the view; the EditText is read
			// only when OK is pressed.
			View layout_form = getLayoutInflater().inflate(
					R.layout.feedback_form, null);
			final EditText editText = (EditText) layout_form
					.findViewById(R.id.message);

			alertDialog
					.setView(layout_form)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								// These are fields of the listener so that getRequest and the
								// response callbacks can reach the message and queue set in
								// onClick.
								String message;
								RequestQueue queue;

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									message = editText.getText().toString();

									// Percent-encodes the text so it can be appended to the query
									// string, e.g. "hi there" becomes "hi%20there".
									message = Uri.encode(message);
									Trace.d(TAG, "Message : " + message);

									// One queue a message, stopped once it is answered.
									queue = Volley.newRequestQueue(getApplicationContext());
									queue.add(getRequest());

									// The toast appears as soon as the request is queued, before
									// any answer arrives.
									Toast.makeText(getApplicationContext(),
											"Pesan Berhasil Dikirimkan",
											Toast.LENGTH_SHORT).show();

									dialog.dismiss();

								}

								// Builds the GET request that carries the encoded message in its
								// URL. Both the success and the error callback log the outcome.
								private Request<?> getRequest() {
									JsonObjectRequest feedbackRequest = new JsonObjectRequest(
											Request.Method.GET,
											"http://api.sample-site.example/json/post_feedback.php?message="
													+ message,
											null, new Response.Listener<JSONObject>() {

												@Override
												public void onResponse(
														JSONObject response) {
													queue.stop();
													Trace.d("BaseActivity",
															"Post FeedBack "
																	+ response
																			.toString());

												}
											}, new Response.ErrorListener() {

												@Override
												public void onErrorResponse(
														VolleyError error) {
													queue.stop();
													Trace.d("BaseActivity",
															"Post FeedBack Error "
																	+ error.toString());
												}
											});
									// With caching off, an identical message sent twice still goes
									// to the server and is not answered from Volley's cache.
									feedbackRequest.setShouldCache(false);
									return feedbackRequest;
								}

							}).setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();

								}
							});
			alertDialog.show();

		} else if (id == 3) {
			// Stays empty if the package lookup fails, so the dialog then shows "Version " with
			// nothing after it.
			String versionName = "";

			try {
				versionName = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Tentang");
			builder.setMessage("Copyright" + "\n\n"
					+ "Developed by Sample Author" + "\n\n@ sample-site.example 2013"
					+ "\nAll Rights reserved." + "\n\n" + "Version "
					+ versionName);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return true;
	}

	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		// Finishing and then restarting with the same intent builds the screen, its tabs and their
		// fragments anew.
		finish();
		startActivity(getIntent());

	}

	/**
	 * The fragments' SetProgress: the refresh item shows progress while a next page loads.
	 */
	public void onSetProgress(boolean b) {
		// Calls that arrive before the menu exists are ignored.
		if (refreshActionItem != null)
			refreshActionItem.showProgress(b);
	}

	/**
	 * The fragments' OnItemSelectedListener: a tapped post opens the post screen with its Bundle.
	 */
	public void onItemSelected(Bundle args) {
		// The Bundle's keys come from the caller, e.g. content, id, category, title and url from
		// CategoryPostsFragment.
		startActivity(new Intent(this, PostActivity.class).putExtras(args));
	}

	protected void addTab(String text, Class<? extends Fragment> fragmentClass) {
		ActionBar actionBar = getSupportActionBar();
		// Setting the mode again would unselect and reselect the current tab.
		if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(text)
				.setTabListener(new TabListener(text, fragmentClass)));
	}

	/**
	 * Per-tab listener that adds its fragment once, then attaches or detaches it as the tab is
	 * selected or left.
	 */
	private class TabListener implements ActionBar.TabListener {
		private final String tag;
		private final Class<? extends Fragment> fragmentClass;
		private Fragment fragment;

		TabListener(String tag, Class<? extends Fragment> fragmentClass) {
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			// Picks up a fragment the manager already holds under this tag, such as one restored
			// after recreation, so selecting the tab attaches it instead of adding a second copy.
			fragment = getSupportFragmentManager().findFragmentByTag(tag);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				fragment = Fragment.instantiate(BaseActivity.this, fragmentClass.getName());
				// Added to the activity's content area under the tab text, which is the tag the
				// constructor looks up.
				ft.add(android.R.id.content, fragment, tag);
			} else {
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Detaching keeps the fragment in the manager but removes its view, so reselecting the
			// tab reattaches the same instance.
			ft.detach(fragment);
		}

		/**
		 * Reselecting the tab that is already shown does nothing.
		 */
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

}
