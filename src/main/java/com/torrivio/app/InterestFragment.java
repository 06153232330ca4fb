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
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of random posts fetched as JSON with Volley, loading the next page as the user nears
 * the end of the list.
 */
public class InterestFragment extends SherlockListFragment implements RefreshActionItem.RefreshActionListener {

	protected final String 		TAG 	=  	"Interest Fragment";

	static final String 		url 	= 	"http://api.blogsite.example/json/get_random_posts.php?count=20";	//Set the number or post queried at once
	HttpClient 					client;
	JSONObject 					json;
	ProgressBar					pBar;
	private RequestQueue 		mRequestQueue;

	public interface OnItemSelectedListener {
		public void onItemSelected(Bundle bundle);
	}
	
	private OnItemSelectedListener 		listener;

	public interface SetProgress{
		public void onSetProgress(boolean t);		//Set when reach list end, to display progress bar
	}

	private SetProgress					setProgress;
	protected ArrayList<PostData> 		postList;
	TextView 							text;
	int 								current_page 	= 	1;
	EndlessScrollListener 				scrollListener;
	private ArrayAdapter<PostData> 		adapter;
	private RetryPolicy 				retryPolicy;
	ListView 							list;
	private ImageLoader 				mImageLoader;

	/**
	 * The cache holds at most 20 entries, counted by number of bitmaps.
	 */
	private LruCache<String, Bitmap> mImageCache=new LruCache<String, Bitmap>(20);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		postList 	= new ArrayList<PostData>();  		
		current_page = 1;		//The list is rebuilt from its first page
		client 		= new DefaultHttpClient();
		pBar 		= (ProgressBar) getView().findViewById(R.id.progressBar);
		// Each try waits 2500 ms, and retry rethrows, so a failure is never retried.
		retryPolicy = new RetryPolicy(){				//SET the request time out
			public int getCurrentTimeout(){
				return 2500;
			}

			@Override
			public int getCurrentRetryCount() {
				return 2;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError { throw error; }

		};

		if (mRequestQueue == null)		//The retained fragment keeps its queue
			mRequestQueue = Volley.newRequestQueue(getActivity());

		ImageLoader.ImageCache	imageCache	=	new ImageLoader.ImageCache(){
			@Override
			public Bitmap getBitmap(String url) {
				return mImageCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				mImageCache.put(url, bitmap);
			}
		};

		mImageLoader 	= new ImageLoader(mRequestQueue, imageCache);

		mRequestQueue.add(getRequest());	//Add the request
		adapter = new CustomAdapter(getActivity(), postList, mRequestQueue, mImageLoader);		// getActivity() = acitivity context

		list = getListView();
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
		swingBottomInAnimationAdapter.setListView(list);
		setListAdapter(swingBottomInAnimationAdapter);  //MAKE ANIMATION ON LIST SCROLL 
		list.setOnScrollListener(scrollListener = new EndlessScrollListener());

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain the fragment across screen orientation changes
		setRetainInstance(true);
	}

	private Request<?> getRequest(){
		// The large progress bar is shown only for the first page, and the action bar indicator is
		// used after that.
		if(postList.size()	<	1){			
			pBar.setVisibility(View.VISIBLE); //do not show progress bar top-far away from bot
		}
		StringBuilder str = new StringBuilder(url);
		// For example, page 3 gives "...count=20&page=3".
		str.append("&page=" + current_page);

		Trace.d(TAG, "Loading URL : " + str.toString());

		JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.GET, str.toString(), null,
				new Response.Listener<JSONObject>(){

			@Override
			public void onResponse(JSONObject response) {
				Trace.d(TAG, "JSon Response : " + response.toString());

				List<PostData> items = parseJson(response);
				appendItemsToList(items);

				int currentPosition = list.getFirstVisiblePosition();
				adapter.notifyDataSetChanged();
				// Keeps the scroll position where it was after the appended rows are added.
				list.setSelectionFromTop(currentPosition, 0);

				setProgress.onSetProgress(false);		//Hide the progress loading

				pBar.setVisibility(View.GONE);			//Hide top progress bar

				// Fetches the following page so Volley can cache it, and its result is not added
				// to the list.
				loadNextPage();		//load next post to cache - will not display

			}
		}, new com.android.volley.Response.ErrorListener() {


			@Override
			public void onErrorResponse(VolleyError error) {
				// Undoes the increment made by the scroll listener and frees it, so the same page is
				// requested again on the next try.
				current_page--;
				scrollListener.loading = false;
				Trace.d(TAG, "OnErrorResponse : " + error.toString());


				setProgress.onSetProgress(false);  		//Hide the progress loading
				pBar.setVisibility(View.GONE);
				if(getActivity()!=null)
					Toast.makeText(getActivity(), "(Menarik) Pastikan Internet Anda Aktif", Toast.LENGTH_SHORT).show();

			}
		});

		myReq.setRetryPolicy(retryPolicy);
		myReq.setTag(TAG);
		myReq.setShouldCache(true);
		return myReq;
	}

	protected void loadNextPage(){
		String get_var = "&page=" + (current_page + 1);

		JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.GET, url + get_var, null,
				new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Trace.d(TAG, "(LoadNextPage) JSon Response : " + response.toString());

			}
		}, new com.android.volley.Response.ErrorListener() {


			@Override
			public void onErrorResponse(VolleyError error) {
				Trace.d(TAG, "(LoadNextPage) OnErrorResponse : " + error.toString());

			}
		});

		myReq.setRetryPolicy(retryPolicy);
		myReq.setTag(TAG);
		mRequestQueue.add(myReq);
	}

	protected void appendItemsToList(List<PostData> items) {
		postList.addAll(items);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.interest_fragment, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRequestQueue.cancelAll(TAG);
		mRequestQueue.stop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both callback interfaces, or attaching fails.
		if(activity instanceof OnItemSelectedListener){
			listener = (OnItemSelectedListener) activity;
		}else{
			throw new ClassCastException(activity.toString()
					+ " must implement InterestFragmet.OnItemSelectedListener");
		}

		if(activity instanceof SetProgress){
			setProgress=(SetProgress)activity;
		}else{
			throw new ClassCastException(activity.toString()
					+ " must implement TodayFragment.setProgress");
		}
	}

	@Override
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

	public List<PostData> parseJson(JSONObject response) {
		List<PostData> list = new ArrayList<PostData>();		    	
		try 
		{		    		
			JSONArray jArray = response.getJSONArray("posts");			
			for(int i = 0; i < jArray.length(); i++)
			{
				JSONObject j = jArray.getJSONObject(i);
				String title = j.getString("post_title");     		
				String id = j.getString("id");
				String content = j.getString("post_content");
				String url = j.getString("post_url");
				String image = j.getString("image");
				String category = j.getString("category");

				// Empty, "false" or non-http image values fall back to the default image.
				if(image.contentEquals("") || image.contentEquals("false") || image.contains("http://") == false)	//if no image
				{
					image = "http://www.blogsite.example/wp-content/uploads/2012/09/no-image-150x150.jpg"; //SET DEFAULT WHITE IMAGE
				}
				else	//IF image is available
				{
					if(image.contains("http://www.blogsite.example"))		//Site's own image url
					{
						StringBuilder imageb = new StringBuilder(image);	//Use the 150x150 thumbnail version
						// Inserts before the extension: "a/x.jpg" becomes "a/x-150x150.jpg".
						imageb.insert(imageb.lastIndexOf("."),"-150x150");
						image = imageb.toString();
					}
				}
				String cat = j.getString("category");

				Trace.d(TAG, "Title : " + title);
				Trace.d(TAG, "Image : " + image);
				Trace.d(TAG, "Category : " + cat);

				PostData 	rData = new PostData();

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

	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		// The minimum number of items remaining before we should loading
		// more.
		private int visibleThreshold = 10;
		// The total number of items in the data set after the last load
		private int previousTotal = 0;
		// True if we are still waiting for the last set of data to load.
		private boolean loading = true;

		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		// Loads the next page when the list is scrolled near its end
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The loading flag is cleared only once the item count grows past its value at the
			// last load.
			if (loading) {
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			// Fires when the last visible row is within visibleThreshold rows of the end of the
			// list.
			if(!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold)){
				current_page++;
				mRequestQueue.add(getRequest());
				loading = true;
				setProgress.onSetProgress(true);   //Loading next post, show the progress bar
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	@Override
	public void onRefreshButtonClick(RefreshActionItem sender) {
		// Refresh works by restarting the activity with the same intent.
		getActivity().finish();
		startActivity(getActivity().getIntent());
	}
}
