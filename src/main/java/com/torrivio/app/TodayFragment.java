/*
 * Shows the latest blog posts as a list under a fixed, non-clickable title row, and hands a tapped
 * post to the host activity. onActivityCreated builds the Volley queue and an image loader backed
 * by a small bitmap cache, queues the posts request, and then sets CustomAdapter over postList.
 * The response listener parses the JSON with parseJson, appends the posts to postList and
 * refreshes the adapter. onAttach requires the activity to implement both OnItemSelectedListener
 * and SetProgress. The getPostList task reads a different JSON layout through the Apache
 * HttpClient and writes straight into the same postList.
 */
package com.torrivio.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TodayFragment extends SherlockListFragment{
	/**
	 * The query asks the server for two posts (limit=2), and both getRequest and getPostList send
	 * this URL unchanged.
	 */
	final static String url = "http://api.blog.example/json/get_latest_posts.php?limit=2";
	HttpClient client;
	private ProgressBar pBar;
	ListView list;
	private ArrayList<PostData> postList;
	private ArrayAdapter<PostData> adapter;
	private final String TAG = "Today Fragment";
	/**
	 * getPostList.onPostExecute cancels whatever task this holds when the connection fails.
	 */
	getPostList getPostListTask;
	JSONObject json;
	
	private ImageLoader mImageLoader;
	
	private RequestQueue mRequestQueue;
	private RetryPolicy retryPolicy;

	
	private OnItemSelectedListener listener;
	
	public interface OnItemSelectedListener
	{
		public void onItemSelected(Bundle args);
	}
	
	private SetProgress setProgress;
	/**
	 * sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, with the least
	 * recently used one evicted first.
	 */
	private LruCache<String, Bitmap> mImageCache = new LruCache<String,Bitmap>(20);
	
	public interface SetProgress
	{
		public void onSetProgress(final boolean b);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retained so the fragment instance and its request queue survive a configuration change;
		// the post list is rebuilt.
		setRetainInstance(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		postList = new ArrayList<PostData>();
		
		HttpParams httpParams = new BasicHttpParams();
		// These 20-second timeouts apply only to the HttpClient that getPostList uses; Volley
		// requests follow retryPolicy instead.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		client = new DefaultHttpClient(httpParams);

		pBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		// Fixed 2.5 s timeout; retry() rethrows, so a timed-out request fails at once.
		retryPolicy = new RetryPolicy(){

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
		
		// A retained instance runs onActivityCreated again after a configuration change, so the
		// existing queue is reused rather than a second one being created.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getActivity());
		ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
		
			@Override
			public Bitmap getBitmap(String key) {
				return mImageCache.get(key);
			}
			
			@Override
			public void putBitmap(String key, Bitmap bitmap) {
				mImageCache.put(key, bitmap);
			}
		};
		// The loader checks mImageCache first and goes to the network only when the URL key is
		// missing.
		mImageLoader = new ImageLoader(mRequestQueue, imageCache);
		
		// Queuing before the adapter exists works because Volley delivers responses on the main
		// thread, after this method has returned and adapter has been set.
		mRequestQueue.add(getRequest());
		
		adapter = new CustomAdapter(getActivity(), postList, R.layout.today_rowview, mRequestQueue,mImageLoader);
		list = getListView();
		
		TextView title = new TextView(getActivity());
		title.setText("Bacaan Hari Ini");
		title.setTextColor(Color.parseColor("#7F7F7F"));
		title.setTextSize(20);
		title.setPadding(20,20,10,20);
		title.setClickable(false);
		
		// Clearing the adapter first lets addHeaderView succeed, because older ListView versions
		// reject a header once an adapter is set.
		setListAdapter(null);
		// The header is not selectable, so every adapter row sits one position below its list
		// position; onListItemClick relies on this offset.
		list.addHeaderView(title, null, false);
		
		
		setListAdapter(adapter);
	}
	/**
	 * Shows the spinner only for an empty list. The success path appends the parsed posts and
	 * hides the spinner. The error path hides the spinner and shows a toast if the fragment is
	 * still attached.
	 */
	private Request<?> getRequest()
	{
		
		if (postList.size() < 1){
			pBar.setVisibility(View.VISIBLE);
		}
		StringBuilder sb = new StringBuilder(url);
		Trace.d(TAG, "Loading URL : "+sb.toString());
		
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, sb.toString(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    	Trace.d(TAG,"JSon Response : "+response.toString());
                    	List<PostData> items = parseJson(response);
                    	
                    	// Posts are appended and never cleared, so a repeated response adds the
                    	// same posts again.
                    	postList.addAll(items);
                    	adapter.notifyDataSetChanged();
                    	pBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	Trace.d(TAG,"OnErrorResponse : "+error.toString());
                    	pBar.setVisibility(View.GONE);
                    	// getActivity returns null once the fragment is detached, and the toast is
                    	// skipped in that case.
                    	if (getActivity() != null)
                    		Toast.makeText(getActivity(), "(Hari Ini) Pastikan Internet Anda Aktif", Toast.LENGTH_SHORT).show();
                    }
                });
		
		jsonRequest.setRetryPolicy(retryPolicy);
		return jsonRequest;
	}
	
	/**
	 * The result list lives outside the try block, so a JSONException stops the loop but keeps the
	 * posts read so far. For example, if the third post lacks "image", the first two are returned.
	 * A response without "posts" yields an empty list.
	 */
	protected List<PostData> parseJson(JSONObject response) {
		List<PostData> list = new ArrayList<PostData>();
		try {
			JSONArray jArray = response.getJSONArray("posts");
			
			for (int i=0; i < jArray.length(); i++) {
				JSONObject j = jArray.getJSONObject(i);
				String title = j.getString("post_title");
				String id = j.getString("id");
				String content = j.getString("post_content");
				String url = j.getString("post_url");
				String image = j.getString("image");
				String category = j.getString("category");
				// An empty image field or the literal "false" is replaced by the placeholder URL.
				if (image.contentEquals("") || image.contentEquals("false")){
					image = "http://www.blog.example/wp-content/uploads/2012/09/no-image-150x150.jpg";
				}
				// This reads the same key as category and is used only in the trace output.
				String cat = j.getString("category");
				
				Trace.d(TAG,"Title : "+title);
				Trace.d(TAG,"Image : "+image);
				Trace.d(TAG,"Category : "+cat);
				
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
		Trace.d(TAG,"List : "+list.toString());
		return list;
	}
	
	// The thread is created but never started.
	private void loadData() {
		new Thread(new Runnable() {
			public void run() {
				Trace.d(TAG, "LoadData");
				setProgress.onSetProgress(true);
			}
		});
	}
	
	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    View view = inflater.inflate(R.layout.today_fragment, container, false);
		    
		    // This only logs and reports progress if loadData's runnable actually runs on a
		    // thread.
		    loadData();
		    return view;
	    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because the instance is retained, onDestroy runs only when the fragment is really
		// discarded, not on rotation, so the shared queue stops once.
		mRequestQueue.stop();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Both interface checks throw during attach, so the listener and setProgress are never
		// null afterwards.
		if (!(activity instanceof OnItemSelectedListener))
		{
			throw new ClassCastException(activity.toString() + " must implement PopularFragment.OnItemSelectedListener");	
		}
		listener = (OnItemSelectedListener) activity;
		
		if (!(activity instanceof SetProgress))
		{
			throw new ClassCastException(activity.toString() + " must implement TodayFragment.setProgress");	
		}
		setProgress = (SetProgress) activity;
		Trace.d(TAG,"SetProgress");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Skip the header view
		position = position - 1;
		// Position 0 is the header and becomes -1, so it is skipped; a tap on list position 2
		// reads postList index 1.
		if (position > -1)
		{
			Bundle bundle = new Bundle();
			bundle.putString("content", postList.get(position).getContent());
			Trace.d(TAG,"Content : "+postList.get(position).getContent());
			bundle.putString("category", postList.get(position).getCategory());
			bundle.putString("id", postList.get(position).getId());
			bundle.putString("title", postList.get(position).getTitle());
			bundle.putString("url", postList.get(position).getUrl());
			
			listener.onItemSelected(bundle);
		}
	}

	/**
	 * Runs the request on a worker thread. It returns null on success, "error koneksi" on an I/O
	 * failure, or the server's "error" text when status is not "ok". onPostExecute then shows that
	 * text as a toast, or refreshes the adapter when the result is null.
	 */
	public class getPostList extends AsyncTask<String,Integer,String>{

		@Override
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
			Trace.d(TAG,"getPostList On progress");
		}
		
		@Override
		protected String doInBackground(String... loadmore) {
			StringBuilder sb = new StringBuilder(url);
			
			String data = "";
			Trace.d(TAG,"Builder.tostring = "+sb.toString());
			HttpGet get = new HttpGet(sb.toString());
			HttpResponse r;
			try {
				r = client.execute(get);
				int response = r.getStatusLine().getStatusCode();
				// A non-200 status leaves data as "", so new JSONObject throws, the exception is
				// caught and null is returned; onPostExecute then just refreshes the adapter.
				if (response == 200)
				{
					HttpEntity e = r.getEntity();
					data = EntityUtils.toString(e);
				}
		
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "error koneksi";
				
			} catch (IOException e) {
				e.printStackTrace();
				return "error koneksi";
				
			}
			
			JSONObject jObject;
			try {
				Trace.d(TAG,"data : "+data);
				jObject = new JSONObject(data);
			
				// The posts array is read before the status check, so a body without "posts"
				// throws here and returns null before any error text is read.
				JSONArray jArray = jObject.getJSONArray("posts");
				if (!jObject.getString("status").contentEquals("ok")){
					return jObject.getString("error");
				}
				
				for (int i = 0; i < jArray.length(); i++)
				{
					// Posts already added before cancellation stay in postList.
					if (isCancelled()){
						Trace.d(TAG,"getPostList AsycnTask Stopped");
						break;
					}
						
					
					JSONObject j = jArray.getJSONObject(i);
					//Get parameters from JSON
					String id = j.getString("id");
					String title = j.getString("title");
					String content = j.getString("content");
					String url = j.getString("url");
					String image = "http://www.blog.example/wp-content/uploads/2012/09/no-image.jpg";
					try{
						image = j.getJSONArray("attachments").getJSONObject(0).getJSONObject("images").getJSONObject("medium").getString("url");
					}
					catch (JSONException e)// no attachment image, keep the default
					{
						
					}
					// Each post needs at least one category; a missing one throws and ends the
					// loop, keeping the earlier posts.
					String cat = j.getJSONArray("categories").getJSONObject(0).getString("title");
					
					
					Trace.d(TAG,"Image"+image.toString());
					
					PostData post = new PostData();
					post.setId(id);
					post.setContent(content);
					post.setImageUrl(image);
					post.setTitle(title);
					post.setCategory(cat);
					post.setUrl(url);
					
					// This runs on the worker thread, and the adapter is told about the change
					// only in onPostExecute.
					postList.add(post);
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			setProgress.onSetProgress(false);
			
			if ((result != null)&&(result.contentEquals("error koneksi")))
			{
				
				Toast.makeText(getActivity(), "Koneksi Error. Pastikan internet Anda aktif.", Toast.LENGTH_LONG).show();
				// When getPostListTask is this task, cancelling it makes isCancelled true, so the
				// block below adds no second toast or refresh.
				getPostListTask.cancel(true);
			}
			
			if (!isCancelled())
			{	
			
				// onPostExecute already runs on the UI thread, so runOnUiThread executes the
				// runnable immediately.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (result != null)
							Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
						else
							adapter.notifyDataSetChanged();
					}
				});
			}
			
			// The spinner is hidden on every path, including errors and cancellation.
			pBar.setVisibility(View.GONE);
			Trace.d(TAG,"getPostList Finished");
		}
	}
}
