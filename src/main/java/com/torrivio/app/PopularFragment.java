/*
 * Shows a paged list of popular posts fetched as JSON with Volley, and hands the tapped post to
 * the host activity. onAttach binds the host's two callback interfaces. onActivityCreated resets
 * the list to page 1, builds the request queue, image cache and adapter, and queues the first
 * request. EndlessScrollListener queues each later page by raising current_page before calling
 * getRequest. Each successful response is parsed by parseJson, appended to postList and followed
 * by a prefetch of the next page, while a failure rolls current_page back. The scroll listener and
 * the request callbacks share postList, current_page and the listener's loading flag.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularFragment extends SherlockListFragment {

	private ArrayList<PostData> postList;
	ListView list;
	HttpClient client;
	JSONObject json;
	ProgressBar pBar;
	TextView text;
	boolean isFull;
	private final String TAG = "Popular Fragment";

	private ArrayAdapter<PostData> adapter;

	private OnItemSelectedListener listener;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * Holds at most 20 bitmaps, since LruCache counts each entry as one unless sizeOf is
	 * overridden; as a field of a retained fragment it survives configuration changes.
	 */
	private LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(
			20);
	private InterestFragment.SetProgress setProgress;

	private RetryPolicy retryPolicy;
	
	/**
	 * 1-based number of the last page asked for through getRequest; the scroll listener raises it
	 * before each request and the error callback lowers it again.
	 */
	int current_page=1;
	EndlessScrollListener scrollListener;

	/**
	 * Implemented by the host activity, which receives the chosen post's fields as a Bundle.
	 */
	public interface OnItemSelectedListener {
		public void onItemSelected(Bundle args);

	}

	static final String url = "http://api.blogfeed.example/json/get_popular_posts.php?interval=90";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.popular_fragment, container,
				false);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment instance and its request queue are kept across configuration changes, but
		// onActivityCreated still rebuilds the list and adapter each time, from page 1.
		setRetainInstance(true);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Trace.d(TAG, "onActivityCreated");

		postList = new ArrayList<PostData>();
		current_page = 1;
		pBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		
		   // Each request waits 2500 ms and is not retried, and the same policy object is shared by
		   // every request in this fragment.
		   retryPolicy = new RetryPolicy() {
	              @Override
	              public int getCurrentTimeout()
	              { return 2500; }
	 
	              @Override
	              public int getCurrentRetryCount()
	              { return 2; }
	 
	              @Override
	              public void retry(VolleyError error) throws VolleyError
	              { throw error; }
	           };

		// The queue is created only once, because the retained instance keeps it when the activity
		// is re-created.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getActivity());
		ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {

			@Override
			public void putBitmap(String key, Bitmap bitmap) {
				mImageCache.put(key, bitmap);
			}

			@Override
			public Bitmap getBitmap(String key) {
				return mImageCache.get(key);
			}
		};
		mImageLoader = new ImageLoader(mRequestQueue, imageCache);

		// The request is queued before adapter, list and scrollListener are assigned; Volley posts
		// responses to the main thread, so the callbacks run only after this method has finished
		// and find them set.
		mRequestQueue.add(getRequest());

		adapter = new CustomAdapter(getActivity(), postList, mRequestQueue,
				mImageLoader);
		client = new DefaultHttpClient();
		list = getListView();
		
		// The list sees the animation wrapper, while the response callback calls
		// notifyDataSetChanged on the inner adapter.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
		swingBottomInAnimationAdapter.setListView(list);
		setListAdapter(swingBottomInAnimationAdapter);
		

		list.setOnScrollListener(scrollListener = new EndlessScrollListener());

	}

	private Request<?> getRequest() {
		
		// The progress bar in this layout appears only while the list is empty; later pages rely
		// on the host's progress indicator.
		if (postList.size()<1)	{
			
		pBar.setVisibility(View.VISIBLE);
		
		}
		
		StringBuilder str= new StringBuilder (url);
		
		// For example, page 3 with a "category" extra of "news" gives the base URL followed by
		// "&page=3&cat=news".
		str.append("&page="+current_page);
		

		
		if (getActivity()!=null) {
			if (getActivity().getIntent().getStringExtra("category")!=null){
				str.append("&cat="+getActivity().getIntent().getStringExtra("category"));
			}
		}
		
		
		Trace.d(TAG, "Loading URL : "+str.toString());

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, str.toString(), null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Trace.d(TAG, "JSon Response : " + response.toString());
						List<PostData> items = parseJson(response);

						// New posts are appended to the earlier pages rather than replacing them,
						// so postList grows by one page per response.
						postList.addAll(items);
						int currentPosition = list.getFirstVisiblePosition();
						adapter.notifyDataSetChanged();
						// This keeps the scroll where the user was after new rows are appended.
						list.setSelectionFromTop(currentPosition, 0);

						setProgress.onSetProgress(false);
						pBar.setVisibility(View.GONE);
						
						loadNextPage();

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// This undoes the increment made before the request and frees the scroll
						// listener, so the next scroll asks for the same page again.
						current_page--;
						scrollListener.loading = false;
						Trace.d(TAG, "OnErrorResponse : " + error.toString());
						setProgress.onSetProgress(false);
						pBar.setVisibility(View.GONE);
						if (getActivity()!=null)
						Toast.makeText(getActivity(), "(Populer) Pastikan Internet Anda Aktif", Toast.LENGTH_SHORT).show();
						
					}
				});
		
		request.setRetryPolicy(retryPolicy);

		return request;

	}
	
	// Requests the following page ahead of time; the response is only logged.
	protected void loadNextPage() {
		StringBuilder str= new StringBuilder (url);
		
		str.append("&page="+(current_page+1));
		

		
		if (getActivity()!=null) {
			if (getActivity().getIntent().getStringExtra("category")!=null){
				str.append("&cat="+getActivity().getIntent().getStringExtra("category"));
			}
		}

		Trace.d(TAG, "(LoadNextPage) Loading URL : "+str.toString());

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, str.toString(), null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						Trace.d(TAG, "(LoadNextPage) JSon Response : " + response.toString());


					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						Trace.d(TAG, "(LoadNextPage) OnErrorResponse : " + error.toString());

						
					}
				});
		
		request.setRetryPolicy(retryPolicy);
		
		mRequestQueue.add(request);

	}

	/**
	 * A retained fragment is not destroyed on configuration changes, so the queue is stopped only
	 * when the fragment goes away for good.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		mRequestQueue.stop();
	}

	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Number of rows that may remain below the visible window before the next page is
		 * requested.
		 */
		private int visibleThreshold = 5;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// loading starts true and is cleared only when the item count grows past the last
			// count seen, that is, after a page's rows have arrived; previousTotal starts at 0, so
			// the first non-empty page clears it.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;

				}
			}

			// A page is requested when at most visibleThreshold rows lie below the visible window,
			// e.g. total 20, visible 8, first 8 gives 12 <= 13. With an empty list all three
			// values are 0, so 0 <= 5 holds, and a failed first page is requested again on the
			// next scroll event.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {

				
				if (isFull==false){
				// current_page is raised before the request so that getRequest builds the URL for
				// the new page.
				current_page++;
				
				mRequestQueue.add(getRequest());
				loading = true;
				setProgress.onSetProgress(true);
				
				}


			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement both callback interfaces, or attaching fails with
		// ClassCastException.
		if (activity instanceof OnItemSelectedListener)
			listener = (OnItemSelectedListener) activity;
		else
			throw new ClassCastException(activity.toString()
					+ " must implement PopularFragment.OnItemSelectedListener");
		
		if (activity instanceof InterestFragment.SetProgress)
			setProgress = (InterestFragment.SetProgress) activity;
		else
			throw new ClassCastException(activity.toString()
					+ " must implement InterestFragment.setProgress");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Bundle args = new Bundle();

		// position is used directly as an index into postList, the list the adapter was built on.
		args.putString("content", postList.get(position).getContent());
		Trace.d(TAG, "Content : " + postList.get(position).getContent());
		args.putString("id", postList.get(position).getId());
		args.putString("category", postList.get(position).getCategory());
		args.putString("title", postList.get(position).getTitle());
		args.putString("url", postList.get(position).getUrl());

		listener.onItemSelected(args);

	}

	protected List<PostData> parseJson(JSONObject response) {

		List<PostData> list = new ArrayList<PostData>();

		try {
			// A missing "posts" array, or a missing field in any post, throws JSONException and
			// ends the loop; posts parsed before that point are still returned.
			JSONArray jArray = response.getJSONArray("posts");

			String title = "";
			String content = "";
			String image = "";
			String id = "";
			String url = "";
			String category = "";
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject j = jArray.getJSONObject(i);
				title = j.getString("post_title");
				id = j.getString("id");
				content = j.getString("post_content");
				url = j.getString("post_url");
				image = j.getString("image");
				category = j.getString("category");

				// Empty or "false" image values are replaced by a fixed placeholder image, and
				// images from other hosts pass through unchanged.
				if (image.contentEquals("") || image.contentEquals("false")) {
					image = "http://www.blogfeed.example/wp-content/uploads/2012/09/no-image-150x150.jpg";
				} else if (image.contains("http://www.blogfeed.example")) {
					
					StringBuilder imageb = new StringBuilder(image);
					// This inserts the size suffix before the extension, e.g. "a/pic.jpg" becomes
					// "a/pic-150x150.jpg".
					imageb.insert(imageb.lastIndexOf("."), "-150x150");
					image = imageb.toString();
				}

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

}
