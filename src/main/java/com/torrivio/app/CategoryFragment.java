/*
 * List fragment that fetches category names from a JSON endpoint with Volley and shows them
 * through a plain ArrayAdapter. onAttach requires the host activity to implement both the category
 * callback and the progress callback. onActivityCreated then creates the list, queues the request
 * and binds the adapter. The response adds the parsed names to that same list before notifying the
 * adapter. Tapping a row passes the name, with its spaces encoded, to the activity. A nested
 * AsyncTask holds a separate loader that uses the Apache HTTP client and reads title and slug
 * objects.
 */
package com.torrivio.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends SherlockListFragment {
	
	/**
	 * Survives configuration changes because the instance is retained; onActivityCreated reuses it
	 * when present, and onDestroy stops it.
	 */
	private RequestQueue mRequestQueue;
	String[] list;
	static final String url = "http://api.sample-site.example/json/get_categories.php";
	ArrayList<String> categoryList;
	ArrayList<String> slugList;
	HttpClient client;
	ProgressBar pBar;
	JSONObject json;
	private ReadCategories readCategories;
	private ArrayAdapter<String> adapter;
	private OnCategorySelectedListener catListener;
	private final String TAG = "Category Fragment";
	private InterestFragment.SetProgress setProgress;

	public CategoryFragment() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields, the request queue among them, when the activity is
		// recreated, and onDestroy then runs only on real removal.
		setRetainInstance(true);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Checking here makes a host without the callback fail at attach time rather than on the
		// first tap or response.
		if (!(activity instanceof OnCategorySelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement CategoryFragment.OnCategorySelectedListener");
		}
		catListener = (OnCategorySelectedListener) activity;
		
		if (!(activity instanceof InterestFragment.SetProgress)) {
			throw new ClassCastException(activity.toString()
					+ " must implement TodayFragment.setProgress");
		}
		setProgress = (InterestFragment.SetProgress) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Trace.d(TAG, "onActivityCreated");
		client = new DefaultHttpClient();
		// The bar comes from the inflated category_fragment layout, so this must run after
		// onCreateView.
		pBar = (ProgressBar) getView().findViewById(R.id.progressBar);

		// A fresh list each time. The adapter below wraps this same object, so later addAll calls
		// appear after notifyDataSetChanged.
		categoryList = new ArrayList<String>();

		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getActivity());
		// Queued before the adapter is built. Volley posts the response to the main thread, and it
		// cannot run until this method returns, so the adapter is set by then.
		mRequestQueue.add(getRequest());

		adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.cat_rowview, categoryList);
		setListAdapter(adapter);
		
	}

	private Request<?> getRequest() {
		// No query parameters are added; the builder only copies the fixed URL.
		StringBuilder requestUrl = new StringBuilder(url);
		Trace.d(TAG, "Loading URL : " + requestUrl.toString());

		JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET,
				requestUrl.toString(), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Trace.d(TAG, "JSon Response : " + response.toString());
						// Appends rather than replaces, so each response adds its names after any
						// that are already shown.
						List<String> items = parseJson(response);
						categoryList.addAll(items);
						adapter.notifyDataSetChanged();
						setProgress.onSetProgress(false);
						pBar.setVisibility(View.GONE);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Trace.d("Kategori", "Gagal Memgabil Data");
						// On failure the list stays as it was, and both progress indicators are
						// turned off.
						setProgress.onSetProgress(false);
						pBar.setVisibility(View.GONE);
						// The fragment may be detached when the error arrives, and without an
						// activity there is no context for the toast.
						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									"(Kategori) Pastikan Internet Anda Aktif",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

		return mRequest;
	}

	/**
	 * Reads each element of the "categories" array as a string. If the key is missing or an
	 * element fails, the names read so far are returned, so the result can be empty but is never
	 * null.
	 */
	protected List<String> parseJson(JSONObject response) {
		List<String> list = new ArrayList<String>();
		try {
			JSONArray jArray = response.getJSONArray("categories");
			for (int i = 0; i < jArray.length(); i++) {
				String cat = jArray.getString(i);
				list.add(cat);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.category_fragment, container,
				false);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers so that no further requests are processed.
		mRequestQueue.stop();
	}

	public interface OnCategorySelectedListener {
		public void onCategorySelected(String URL);
	}

	/**
	 * Spaces are encoded for use in a URL, e.g. "Tech News" is passed as "Tech%20News"; all other
	 * characters pass unchanged.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		catListener.onCategorySelected(categoryList.get(position).replace(" ",
				"%20"));
	}

	/**
	 * Reports through its String result: null after success or an unparsable body, the server's
	 * error text when status is not "ok", and a fixed connection string on network failure.
	 */
	public class ReadCategories extends AsyncTask<String, Integer, String> {

		/**
		 * Shows the bar and empties the list before the background work refills it.
		 */
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
			categoryList.clear();
		}

		@Override
		protected String doInBackground(String... args) {
			String data = "";
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = null;
			try {
				response = client.execute(httpget);
				// Any status other than 200 leaves data empty; new JSONObject("") then throws, the
				// catch logs it, and null is returned.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					data = EntityUtils.toString(entity);
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// This fixed string is what onPostExecute matches to show the connection toast.
				return "error koneksi";
			} catch (IOException e) {
				e.printStackTrace();
				return "error koneksi";
			}

			Trace.d("data", data);

			try {

				JSONObject jObject = new JSONObject(data);

				// The array is read before the status check, so a body without "categories" goes
				// to the catch whatever its status.
				JSONArray jArray = jObject.getJSONArray("categories");

				if (jObject.getString("status").contentEquals("ok")) {
					for (int i = 0; i < jArray.length(); i++) {
						// A cancelled task stops adding rows partway and keeps those already
						// added.
						if (isCancelled()) {
							break;
						}
						String category = jArray.getJSONObject(i).getString(
								"title");
						String slug = jArray.getJSONObject(i).getString("slug");
						
						Trace.d(TAG, "Category : " + category);
						Trace.d(TAG, "Slug For " + category + " : " + slug);

						slugList.add(slug);
						categoryList.add(category);
					}
				} else {
					return jObject.getString("error");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String string) {
			if (string != null) {
				if (string.contentEquals("error koneksi")) {
					Toast.makeText(getActivity(),
							"Koneksi Error. Pastikan internet Anda aktif.",
							Toast.LENGTH_LONG).show();
					readCategories.cancel(true);
				}
			}

			// The refresh is skipped when the fragment has no activity.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						pBar.setVisibility(View.GONE);
					}
				});
			}

		}

	}

}
