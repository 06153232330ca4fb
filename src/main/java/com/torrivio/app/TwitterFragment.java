package com.torrivio.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.haarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.io.IOException;
import java.util.ArrayList;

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

public class TwitterFragment extends SherlockListFragment {
	private HttpClient client;
	private InterestFragment.SetProgress setProgress;
	private ProgressBar pBar;
	private ArrayList<TweetData> tweetList;
	private ListView list;
	private ArrayAdapter<TweetData> adapter;
	private ReadTweets readTweets;
	EndlessScrollListener scrollListener;
	private String max_id;
	public static final String TAG = "TwitterFragment";
	private static final String url = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec";
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.twitter_fragment, container, false);
	    
	    return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tweetList = new ArrayList<TweetData>();
		
		adapter = new TwitterAdapter(getActivity(), tweetList);	
		client = new DefaultHttpClient();
		pBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		list = getListView();
		TextView tHeader = new TextView(getActivity());
		tHeader.setText("Tweet Ilmu Dari @blogaccount");
		tHeader.setPadding(20,20,10,20);
		tHeader.setTextSize(20);
		// The header takes list position 0, which the scroll threshold count and the restored
		// position both include.
		list.addHeaderView(tHeader);
		setListAdapter(adapter);
		
        // Wraps the adapter so rows animate in from the bottom; this wrapper replaces the plain
        // adapter set just before.
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
        swingBottomInAnimationAdapter.setListView(list);
        setListAdapter(swingBottomInAnimationAdapter);
		readTweets = new ReadTweets();
		readTweets.execute("");
		
		list.setOnScrollListener(scrollListener = new EndlessScrollListener());
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof InterestFragment.SetProgress))
		{
			throw new ClassCastException(activity.toString() + " must implement InterestFragment.setProgress");	
		}
		setProgress = (InterestFragment.SetProgress) activity;
	}
	
	public class EndlessScrollListener implements AbsListView.OnScrollListener
	{
		/**
		 * A new page is requested once the last item is within 15 rows of the first visible one.
		 */
		private int visibleThreshold = 15;
		private int previousTotal = list.getHeaderViewsCount();
		/**
		 * Starts true so no load fires until the first batch raises totalItemCount above
		 * previousTotal, the header alone.
		 */
		private boolean loading = true;
		
		
		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (loading)
			{
				// A load counts as finished once the item count grows; if a load adds nothing,
				// loading stays true and no further page is requested, unless it failed.
				if (totalItemCount > previousTotal)
				{
					loading = false;
					previousTotal = totalItemCount;
				}
			}
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
			{				
				// Each load-more starts a separate task, stored in readTweets so that onDestroy
				// cancels it.
				readTweets = new ReadTweets();
				readTweets.execute("loadmore");
				
				loading = true;
			}
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
	
	public class ReadTweets extends AsyncTask<String, Integer, String>
	{
		// Filled in the background and added to tweetList on the UI thread, with the adapter told.
		private ArrayList<TweetData> tweets = new ArrayList<TweetData>();

		@Override
		protected void onPreExecute() {
			if (tweetList.size() < 1)
			{
				pBar.setVisibility(View.VISIBLE);
			}	
		}
		
		@Override
		protected String doInBackground(String... loadmore) {
			StringBuilder sb = new StringBuilder(url);
			// The oldest tweet id in the list becomes the max_id cursor for the next page; the
			// first load sends no query.
			if (loadmore != null && loadmore[0].contentEquals("loadmore") && !tweetList.isEmpty())
			{
				max_id = tweetList.get(tweetList.size()- 1).getId();
				sb.append("?action=max_id&q="+max_id);
			}
			
			String data = "";
			Trace.d(TAG,"Builder.tostring= "+sb.toString());
			HttpGet get = new HttpGet(sb.toString());
			HttpResponse r;
			try {
				r = client.execute(get);
				int response = r.getStatusLine().getStatusCode();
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
			
			Trace.d(TAG,"DATA : "+data);
			try {
				// The body must be a top-level JSON array; a non-200 response leaves data empty
				// and parsing fails, which is reported as a connection error.
				JSONArray jArray = new JSONArray(data);
				
				for (int i = 0; i < jArray.length(); i++)
				{
					// Checked per item so cancelling from onDestroy stops the list from being
					// filled further.
					if (isCancelled()) //kalo mau stop dari onDestroy
						break;
						
					
					JSONObject j = jArray.getJSONObject(i);
					
					String id = j.getString("id_str");
					String text = j.getString("text");
					Trace.d(TAG, "(Aycn) Id : "+id);
					Trace.d(TAG, "(Aycn) Text : "+text);
					
					TweetData t = new TweetData();
					t.setId(id);
					t.setText(text);
					tweets.add(t);
					
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "error koneksi";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if ((result != null)&&(result.contentEquals("error koneksi")))
			{		
				Toast.makeText(getActivity(), "Koneksi Error. Pastikan Internet Anda Aktif.", Toast.LENGTH_SHORT).show();
				// Cancels the latest task, this one, and frees the scroll listener to ask again.
				readTweets.cancel(true);	
				scrollListener.loading = false;
			}
			
			if (!isCancelled())
			{
				Trace.d(TAG, "Result : "+result);
				
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						//Check the scroll position of the list before notifyDatasetChanged
						int currentPosition = list.getFirstVisiblePosition();
						tweetList.addAll(tweets);
						adapter.notifyDataSetChanged();
						list.setSelectionFromTop(currentPosition, 0);
					}
				});
				
			}
			setProgress.onSetProgress(false);
			pBar.setVisibility(View.GONE);
		}
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The latest load task is cancelled here; its background loop stops at the next
		// isCancelled check.
		if (readTweets != null && readTweets.getStatus() != AsyncTask.Status.FINISHED)
		{
			readTweets.cancel(true);
		}
	}
	
}
