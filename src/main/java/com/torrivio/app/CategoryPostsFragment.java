/*
 * Paged list of posts for the category named in the launching intent's "category" extra. Posts are
 * loaded with Volley and shown through CustomAdapter inside a bottom-in animation adapter.
 * onActivityCreated builds the queue, a 20-entry bitmap cache for the ImageLoader the adapter uses
 * and a fixed retry policy, then queues page 1. EndlessScrollListener raises current_page and
 * queues getRequest as the user nears the end. Each response appends to postList, keeps the scroll
 * position and then calls loadNextPage, while an error rolls current_page back and frees the
 * listener. Tapping a row sends the post's fields in a Bundle to the host activity, which must
 * implement both callbacks checked in onAttach.
 */
package com.torrivio.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPostsFragment extends SherlockListFragment {
	private RequestQueue mRequestQueue;
	private ArrayList<PostData> postList;
	/**
	 * The page last requested. It starts at 1, is raised by the scroll listener before each later
	 * request, and is lowered again when that request fails.
	 */
	int current_page = 1;
	/**
	 * While true, the scroll listener requests nothing more; it starts false.
	 */
	boolean isFull = false;
	EndlessScrollListener scrollListener;
	ListView list;
	HttpClient client;
	static final String url = "http://api.sample-site.example/json/get_random_posts.php?count=15";
	JSONObject json;
	TextView text;
	private ArrayAdapter<PostData> adapter;
	private ProgressBar pBar;;
	private String CATEGORY;
	private OnItemSelectedListener listener;
	private static String TAG = "Category Posts Fragment";
	private InterestFragment.SetProgress setProgress;
	private ImageLoader mImageLoader;
	private RetryPolicy retryPolicy;
	/**
	 * With the default size of one per entry, maxSize 20 holds 20 bitmaps, and putting a 21st
	 * drops the least recently used.
	 */
	private LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(
			20);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Trace.d(TAG, "onActivityCreated");
		// Read on each onActivityCreated and appended as it is to every page URL built by
		// getRequest.
		CATEGORY = getActivity().getIntent().getStringExtra("category");
		postList = new ArrayList<PostData>();

		HttpParams httpParams = new BasicHttpParams();
		// Connection and read timeouts of 20 seconds for the Apache client; Volley requests use
		// retryPolicy instead.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);

		client = new DefaultHttpClient(httpParams);
		pBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		list = getListView();

		// Fixed policy: 2500 ms timeout with a reported retry count of 2, and retry() rethrows
		// the error it is given, so a timed-out request is not tried again.
		retryPolicy = new RetryPolicy() {

			@Override
			public int getCurrentTimeout() {
				return 2500;
			}

			@Override
			public int getCurrentRetryCount() {
				return 2;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				throw error;
			}
		};
		// A new queue each time the activity is created; onDestroy stops it.
		mRequestQueue = Volley.newRequestQueue(getActivity());

		// Adapts the LruCache to Volley's ImageLoader, keyed by whatever string the loader passes
		// in.
		ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mImageCache.put(url, bitmap);

			}

			@Override
			public Bitmap getBitmap(String url) {
				return mImageCache.get(url);
			}

		};

		mImageLoader = new ImageLoader(mRequestQueue, imageCache);

		// Page 1 is queued before the adapter exists. The response is posted to the main thread
		// after this method finishes, and by then the adapter is set.
		mRequestQueue.add(getRequest());

		adapter = new CustomAdapter(getActivity(), postList, mRequestQueue,
				mImageLoader);

		SwingBottomInAnimationAdapter mAdapter = new SwingBottomInAnimationAdapter(
				adapter);
		// The animation wrapper needs the ListView in order to run its item animations.
		mAdapter.setListView(list);
		setListAdapter(mAdapter);

		// Kept in a field because the error listener clears its loading flag.
		list.setOnScrollListener(scrollListener = new EndlessScrollListener());
	}

	private Request<?> getRequest() {
		// Only the first load, with an empty list, shows the full-screen bar; later pages use the
		// action-bar spinner.
		if (postList.size() < 1) {
			pBar.setVisibility(View.VISIBLE);
		}

		StringBuilder requestUrl = new StringBuilder(url);
		// For page 2 of category news, the URL ends in "count=15&page=2&category=news".
		requestUrl.append("&page=" + current_page);
		requestUrl.append("&category=" + CATEGORY);

		Trace.d(TAG, "Loading URL : " + requestUrl.toString());

		JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET,
				requestUrl.toString(), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Trace.d(TAG, "JSon Response : " + response.toString());
						List<PostData> items = parseJson(response);
						postList.addAll(items);
						// Captured before notifying so the list can be put back at the same first
						// row.
						int currentPosition = list.getFirstVisiblePosition();
						adapter.notifyDataSetChanged();
						// Keeps the scroll where the user was after new items are added below.
						list.setSelectionFromTop(currentPosition, 0);
						setProgress.onSetProgress(false);
						pBar.setVisibility(View.GONE);

						// Each successful page is followed by a request for the page after it.
						loadNextPage();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The failed page is undone and the scroll listener freed, so the next
						// scroll trigger asks for the same page again; if page 1 fails,
						// current_page drops to 0.
						current_page--;
						scrollListener.loading = false;
						Trace.d(TAG, "OnErrorResponse : " + error.toString());
						setProgress.onSetProgress(false);
						pBar.setVisibility(View.GONE);
						if (getActivity() != null) {
							Toast.makeText(getActivity(),
									"(Kategori) Gagal mengambil data",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
		// Every page request shares the one policy built in onActivityCreated.
		mRequest.setRetryPolicy(retryPolicy);
		// Volley may cache page 1; later pages always go to the network.
		if (current_page > 1) {
			mRequest.setShouldCache(false);
		} else {
			mRequest.setShouldCache(true);
		}
		return mRequest;
	}

	/**
	 * Requests page current_page + 1 from the base URL with no category parameter. The answer is
	 * only logged, and nothing is added to postList.
	 */
	protected void loadNextPage() {
		StringBuilder requestUrl = new StringBuilder(url);
		requestUrl.append("&page=" + (current_page + 1));

		JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.GET,
				requestUrl.toString(), null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Trace.d(TAG, "(LoadNextPage) JSon Response : "
								+ response.toString());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Trace.d(TAG, "(LoadNextPage) OnErrorResponse : "
								+ error.toString());
					}
				});
		mRequest.setRetryPolicy(retryPolicy);

		mRequestQueue.add(mRequest);
	}

	/**
	 * Builds one PostData per element of "posts". A JSON error stops the loop and returns the
	 * posts read so far, so a bad element drops itself and every element after it.
	 */
	public List<PostData> parseJson(JSONObject response) {

		List<PostData> list = new ArrayList<PostData>();

		try {
			JSONArray jArray = response.getJSONArray("posts");

			for (int i = 0; i < jArray.length(); i++) {
				JSONObject j = jArray.getJSONObject(i);
				String title = j.getString("post_title");
				String id = j.getString("id");
				String content = j.getString("post_content");
				String url = j.getString("post_url");
				String image = j.getString("image");

				String category = j.getString("category");
				// An empty or "false" image value is replaced by the site's no-image thumbnail.
				if (image.contentEquals("")
						|| (image.contentEquals("false") && !image
								.contains("http://"))) {
					image = "http://www.sample-site.example/wp-content/uploads/2012/09/no-image-150x150.jpg";
				} else if (image.contains("http://www.sample-site.example")) {
					// Own-site images use the 150x150 thumbnail inserted before the extension
					StringBuilder imageb = new StringBuilder(image);
					// Before the extension: "a/pic.jpg" becomes "a/pic-150x150.jpg".
					imageb.insert(imageb.lastIndexOf("."), "-150x150");
					image = imageb.toString();
				}
				// Read again only for the log lines below; rData gets its category from the
				// earlier read.
				String cat = j.getString("category");
				
				Trace.d(TAG, "Title : " + title);
				Trace.d(TAG, "Image : " + image);
				Trace.d(TAG, "Category : " + cat);
				
				PostData rData = new PostData();
				rData.setId(id);
				rData.setContent(content);
				rData.setImageUrl(image);
				rData.setUrl(url);
				rData.setCategory(category);
				rData.setTitle(title);

				list.add(rData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Trace.d(TAG, "List : " + list.toString());
		return list;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.category_posts_fragment,
				container, false);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers so that no further page or image requests are processed.
		mRequestQueue.stop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Both interfaces are checked at attach time, so a host missing either one fails at once.
		if (!(activity instanceof OnItemSelectedListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement PopularFragment.OnItemSelectedListener");
		}
		listener = (OnItemSelectedListener) activity;
		
		if (!(activity instanceof InterestFragment.SetProgress)) {
			throw new ClassCastException(activity.toString()
					+ " must implement InterestFragment.setProgress");
		}
		setProgress = (InterestFragment.SetProgress) activity;
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(Bundle bundle);
	}

	/**
	 * The row position indexes postList directly, which relies on the list having no header rows.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		Bundle bundle = new Bundle();
		bundle.putString("content", postList.get(position).getContent());
		
		Trace.d(TAG, "Content : " + postList.get(position).getContent());
		
		bundle.putString("id", postList.get(position).getId());
		bundle.putString("category", postList.get(position).getCategory());
		bundle.putString("title", postList.get(position).getTitle());
		bundle.putString("url", postList.get(position).getUrl());

		listener.onItemSelected(bundle);

	}

	/**
	 * Requests the next page when the last visible row comes within visibleThreshold rows of the
	 * end. It then waits for the item count to grow before it can trigger again.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 5;
		private int previousTotal = 0;
		/**
		 * Starts true, so no request fires until the first page has raised the item count above
		 * previousTotal.
		 */
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (loading) {
				// A larger count means the requested page arrived, and recording it re-arms the
				// listener.
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// With threshold 5, 15 items and 8 visible, 15 - 8 = 7 <= first + 5 holds once the
			// first visible row is 2, so page 2 is requested.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)
					&& !isFull) {
				// Incremented before getRequest so the URL carries the new page number.
				current_page++;
				mRequestQueue.add(getRequest());
				loading = true;
				// Turns on the action-bar spinner, which the response or error listener turns off.
				setProgress.onSetProgress(true);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}
}
