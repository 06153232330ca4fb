/*
 * Shows one post, with its title, category and HTML body taken from the activity's intent, as a
 * header of a list, and fills the list below it with related posts fetched as JSON through a
 * Volley request queue. Images in the HTML body go through two image getters: the first rendering
 * starts one background download per image, and each finished download stores the scaled bitmap in
 * a memory cache and renders the whole HTML again with a getter that reads only that cache. The
 * flag imageDownloadTaskCancelled is shared by the getters, the download tasks and the request's
 * error listener; onDestroy sets it so that late work stops touching the fragment. A tap on a
 * related post packs that post into a Bundle for the host activity, which onAttach requires to
 * implement OnItemSelectedListener.
 */
package com.torrivio.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostContentFragment extends SherlockListFragment {
   
    /**
     * Base address of the related-posts request; getRequest appends a random number to it for each
     * request.
     */
    private final String url = "http://api.app.example/json/get_random_posts.php?limit=5";
    private OnItemSelectedListener listener;
    /**
     * Shared by the JSON request and the ImageLoader; onDestroy clears its cache and stops it.
     */
    private RequestQueue mRequestQueue;
    private RetryPolicy retryPolicy;
    /**
     * Wraps postList, so rows added to postList show after notifyDataSetChanged.
     */
    private ArrayAdapter<PostData> adapter;
    private ArrayList<PostData> postList;
    private ImageLoader mImageLoader;
    
    /**
     * True while the action bar is hidden; each tap on the post content flips it.
     */
    private boolean fullscreen = false;
    private final String TAG = "Post Content";
    
    
    TextView catView;
    TextView titleView;
    TextView textView;
    ListView listview;
    ImageView imageView;
    View contentView;
    HttpClient client;
    ProgressBar progressBar;
    JSONObject json;
    
    private Drawable mDefaultDrawable;
    /**
     * Holds only the most recently created download task, so onDestroy can cancel just that one.
     */
    private ImageDownloadAsyncTask imageDownloadTask;
    
    /**
     * Keyed by image source with spaces written as %20, and sized in kilobytes through sizeOf.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * The default sizeOf counts each entry as 1, so this cache holds at most five bitmaps for the
     * ImageLoader.
     */
    private LruCache<String, Bitmap> mImageCache = new LruCache<String, Bitmap>(5);
    
    /**
     * Getter for the first rendering: starts a download for each image it is asked for.
     */
    Html.ImageGetter igcacher;
    /**
     * Getter for later renderings: only looks images up in mMemoryCache.
     */
    Html.ImageGetter igfromcache;
    
    /**
     * Set in the same igcacher call as imageDownloadTask, so it is non-null whenever that task is.
     */
    Thread thread;
    
    /**
     * Set once in onDestroy and never reset, so after it turns true no new downloads start and no
     * drawables are built.
     */
    boolean imageDownloadTaskCancelled = false;
    
    
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.post_content_fragment, container, false);
		// Inflated but not attached, so that it can be added to the list as a header below.
		contentView = inflater.inflate(R.layout.post_content_view, container, false);
		return view;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Trace.d(TAG, "Post URl : " + getActivity().getIntent().getStringExtra("url"));
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
		
		// Starts empty; only appendItemsToList adds to it, when the related-posts response
		// arrives.
		postList = new ArrayList<PostData>();
		client = new DefaultHttpClient();
		
		// Every request gets a 2000 ms timeout. retry() rethrows, so a timed-out request is not
		// tried again.
		retryPolicy = new RetryPolicy() {
			
			@Override
			public void retry(VolleyError error) throws VolleyError {
				throw error;
			}
			
			@Override
			public int getCurrentTimeout() {
				return 2000;
			}
			
			@Override
			public int getCurrentRetryCount() {
				return 1;
			}
		};
		
		// Kept while the fragment lives, since the tabs re-create its view.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getActivity());
		
		ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
	        @Override
	        public Bitmap getBitmap(String url) {
	            return mImageCache.get(url);
	        }

	        @Override
	        public void putBitmap(String url, Bitmap bitmap) {
	            mImageCache.put(url, bitmap);
	        }
	    };
	    // The ImageLoader is given the same queue and the five-entry cache above.
	    mImageLoader = new ImageLoader(mRequestQueue, imageCache);
		// Volley delivers responses on the main thread, which is running this method, so the
		// adapter assigned below always exists before onResponse uses it.
		mRequestQueue.add(getRequest());
		
		// The adapter keeps the same postList instance, which later appends fill in.
		adapter = new CustomAdapter(getActivity(), postList, mRequestQueue, mImageLoader);
		textView = (TextView) contentView.findViewById(R.id.contentView);
		
		titleView = (TextView) contentView.findViewById(R.id.titleView);
		catView = (TextView) contentView.findViewById(R.id.catView);
		
		catView.setTextSize(16);
		catView.setText(getActivity().getIntent().getStringExtra("category"));
		
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(getActivity().getIntent().getStringExtra("title"));
		
		titleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf"));
		titleView.setTextColor(Color.rgb(127, 127, 127));
		
		textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf"));
		textView.setTextColor(Color.rgb(89, 89, 89));
		
		contentView.setClickable(true);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				if (fullscreen) {
					
					getSherlockActivity().getSupportActionBar().show();
					fullscreen = false;
				}
				else {
					
					getSherlockActivity().getSupportActionBar().hide();
					fullscreen = true;
				}
			}
		});
		
		listview = getListView();
		
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				
			}
		});
		
		// Post content passed in by the activity
		final String content  = getActivity().getIntent().getStringExtra("content");
		Trace.d("Content", content);
		
		// Stores the cache to be retrieved fast
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// One fifth of the heap in kilobytes: with a 64 MB heap, maxMemory is 65536 KB and
		// cacheSize is 13107 KB.
		final int cacheSize = maxMemory / 5;
		
		// With sizeOf below, a 300-pixel-wide ARGB_8888 bitmap with 1200 row bytes and a height of
		// 200 counts as 1200 * 200 / 1024 = 234 KB.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
		    @Override
		    protected int sizeOf(String key, Bitmap bitmap) {
		        // The cache size will be measured in kilobytes rather than
		        // number of items.
		        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		    }
		};
		
		igfromcache = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
		
				// Stays null when the image is not cached yet or when the fragment is being
				// destroyed.
				Drawable d = null;
				
				// The download caches each image under its source with spaces made %20.
				Bitmap myBitmap = getBitmapFromMemCache(source.replaceAll(" ", "%20"));
				
				if (myBitmap == null) {
					Trace.d(TAG, "(NULL) Source igfromcache : " + source);
				}
				else {
					Trace.d(TAG, "Source igfromcache : " + source);
					
					// Once onDestroy has set the flag, getResources is not called and null is
					// returned.
					if (!imageDownloadTaskCancelled){
						
						d = new BitmapDrawable(getResources(), myBitmap);
						d.setBounds(0, 0, myBitmap.getWidth(), myBitmap.getHeight());
						return d;
					}
					else {
						Trace.d(TAG, "You SOLVED the issue with fragment not attach");
					}
				}
				
				
				
				return d;
			}
		};
		
		igcacher = new Html.ImageGetter() {
			
			@Override
			public Drawable getDrawable(String source) {
		
				// Each download carries the whole HTML and the TextView, so that when it finishes
				// it can render the full text again.
				ImageDownloadData imageDownloadData = new ImageDownloadData(source, content, textView);
				if (!imageDownloadTaskCancelled) {
					
					// Html.fromHtml calls this once for each img tag, so one task and one thread
					// are made per image.
					imageDownloadTask = new ImageDownloadAsyncTask(imageDownloadData);
					// Each thread runs its own task: by the time it starts, the field may hold the
					// next image's.
					final ImageDownloadAsyncTask task = imageDownloadTask;
					thread = new Thread() {
						@Override
						public void run() {
							try {
								task.execute();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					
					thread.start();	
					// The placeholder stands in for the image until a finished download renders
					// the text again.
					return mDefaultDrawable;
				}
				Trace.d(TAG, "imageDownloadTaskCancelled : True");
				return null;	
			}
		};
		
		// Html text
		textView.setText(Html.fromHtml(content, igcacher, null));

		TextView relatedPosts = new TextView(getActivity());
		relatedPosts.setText("Baca Juga");
		relatedPosts.setTextSize(18);
		relatedPosts.setPadding(10, 20, 10, 20);
		
		relatedPosts.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf"));
		relatedPosts.setTextColor(Color.rgb(127, 127, 127));
		
		// Gives the header full width and its own content height as a list child, since it was
		// inflated without a parent.
		contentView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Both headers are added before setAdapter, which older ListView versions require, and are
		// not selectable; they are why onListItemClick subtracts 2.
		listview.addHeaderView(contentView, null, false);
		listview.addHeaderView(relatedPosts, null, false);
		listview.setAdapter(adapter);
		
	}
	
    /**
     * Reads the "posts" array, and each entry must have all six string keys; a missing key throws
     * JSONException, which ends the loop and returns the posts read so far, and a missing "posts"
     * array gives an empty list.
     */
    public  List<PostData> parseJson(JSONObject response){
		
		List<PostData> list = new ArrayList<PostData>();
		 try {
			 JSONArray jArray = response.getJSONArray("posts");
			 
			 // Extract data from json and store into ArrayList as class objects
			 for(int i=0;i<jArray.length();i++){
			     JSONObject j = jArray.getJSONObject(i);
			     String title = j.getString("post_title");
			     String id = j.getString("id");
			     String content = j.getString("post_content");
			     String url = j.getString("post_url");
			     String image = j.getString("image");
			     String category = j.getString("category");

			     // An empty image or the text "false" means the post has no image, so a fixed
			     // placeholder thumbnail is used.
			     if (!image.contentEquals("") && !image.contentEquals("false")) {
					
					// Inserts the thumbnail suffix before the extension, so ".../a.jpg" becomes
					// ".../a-150x150.jpg".
					if (image.contains("http://www.blog.example")) {
						StringBuilder imageb = new StringBuilder(image);
						// The suffix goes before the last dot in the whole URL.
						imageb.insert(imageb.lastIndexOf("."), "-150x150");
						image = imageb.toString();
					}
					
				}
				else {
	
					image = "http://www.blog.example/wp-content/uploads/2012/09/no-image-150x150.jpg";
				}
				
			    
			     String cat = j.getString("category");
			     
			     Trace.d(TAG, "Title : " + title);
			     Trace.d(TAG, "Image : " + image);
			     Trace.d(TAG, "Category : " + cat);
			     
			     // Save the extracted data to rData class objects
			     PostData rData = new PostData();
			     rData.setId(id);
			     rData.setCategory(category);
			     rData.setContent(content);
			     rData.setImageUrl(image);
			     rData.setUrl(url);
			     rData.setTitle(title);
			     
			     list.add(rData);
				 }
			
			 return list;
		 	
			 } catch (JSONException e) {
			
			 e.printStackTrace();
				 
			 return list;
		 }
	}
    
    private Request<?> getRequest(){
    	
        
    	// The random number makes each request's URL differ, so Volley does not reuse a response
    	// cached under an earlier URL: nextInt() returning -42 gives "...limit=5&-429999".
    	JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,url+"&"+new Random().nextInt()+"9999" ,null,
                
        		new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                    
                        Trace.d(TAG, "JSon Response : " + response.toString());
                        // Runs on the main thread, so postList and the adapter are changed from
                        // the thread that draws them.
                        List<PostData> items = parseJson(response);
                        appendItemsToList(items);
                        adapter.notifyDataSetChanged();
                        
                    }
                },
                
                
                
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	
                    	// After onDestroy the error is neither logged nor shown, since the
                    	// fragment may no longer have an activity.
                    	if (!imageDownloadTaskCancelled) {
                    		Trace.d(TAG, "OnErrorResponse : " + error.toString());
                    		Toast.makeText(getActivity(), "Loading Artikel Terkait Bermasalah", Toast.LENGTH_SHORT).show();
						}
                    	
                    	
                    }
                });
        request.setRetryPolicy(retryPolicy);
        
        return request;
}


    /**
     * Adds to the list without clearing it, so each response adds its posts after the ones already
     * there.
     */
    protected void appendItemsToList(List<PostData> items) {
    	postList.addAll(items);
    	
	}


	/**
	 * Keeps the aspect ratio at a height given in dp: with newHeight 200 and density 1.5, h is
	 * 300, and a 400x600 photo gets w = 300 * 400 / 600 = 200; a null photo throws
	 * NullPointerException.
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) throws NullPointerException {
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;        

        int h = (int) (newHeight*densityMultiplier);
        int w = (int) (h * photo.getWidth()/((double) photo.getHeight()));

        photo = Bitmap.createScaledBitmap(photo, w, h, true);

        return photo;
    }
    
    /**
     * Picks the smaller of the rounded height and width ratios: an image 600 wide and 1000 high,
     * requested at 200x200, gives heightRatio 5 and widthRatio 3, so 3.
     */
    public static int calculateInSampleSize(
        BitmapFactory.Options options, int reqWidth, int reqHeight) {
    	
    	// Raw height and width of image

    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	Trace.d("CustomAdapter", "Outheight : " + height + "OutWidth : " + width);
    	
    	int inSampleSize = 1;

    	// An image no larger than the request in both sides keeps a sample size of 1.
    	if (height > reqHeight || width > reqWidth) {

    		// Calculate ratios of height and width to requested height and width
    		final int heightRatio = Math.round((float) height / (float) reqHeight);
    		final int widthRatio = Math.round((float) width / (float) reqWidth);

    		// Choose the smallest ratio as inSampleSize value
    		inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    	}


    	return inSampleSize;
    }
    
    /**
     * The first bitmap stored for a key is kept, and a null bitmap is skipped, since LruCache does
     * not accept null values.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
        	if (bitmap != null)
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    @Override
    public void onDestroy() {
    	Trace.d(TAG, "OnDestroy() Cancel asycntask");
    	// Set in any case, so that earlier image tasks, still running, see it too.
    	imageDownloadTaskCancelled = true;
    	if (imageDownloadTask != null) {
			// Only an unfinished task is cancelled.
			if (imageDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				imageDownloadTask.cancel(true);
				// Interrupts the thread started in the same igcacher call as the cancelled task.
				thread.interrupt();
				Trace.d(TAG, "Asycntask Destroyed");
			}
			
		}
    	
    	// The queue is stopped but the field keeps it, so no new request can run through it after
    	// this.
    	mRequestQueue.getCache().clear();
    	mRequestQueue.stop();
    	
    	super.onDestroy();
    }
    
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		 // Checked here so that onListItemClick can cast-free call the listener later.
		 if (!(activity instanceof OnItemSelectedListener)) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement PopularFragment.OnItemSelectedListener");
	        }
		 listener = (OnItemSelectedListener) activity;
	}


	public interface OnItemSelectedListener {
        public void onItemSelected(Bundle b);
    }


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		
		// position - 2 because of the two header views
		position = position - 2;
		
		 // The headers are not selectable, so only rows reach this method: position 2 becomes
		 // postList index 0.
		 Bundle b = new Bundle();
		 b.putString("content", postList.get(position).getContent());
		 Trace.d(TAG, "Content : " + postList.get(position).getContent());
		 b.putString("id", postList.get(position).getId());
		 b.putString("category", postList.get(position).getCategory());
		 b.putString("title", postList.get(position).getTitle());
	  	 b.putString("url", postList.get(position).getUrl());
		 // Tells the receiving activity which screen sent the Bundle.
		 b.putString("key", "PostActivity");
		 
		 listener.onItemSelected(b);
	}
	
	/**
	 * Downloads one inline image, scales it to 200 dp high and, on the main thread, caches it and
	 * renders the post again.
	 */
	class ImageDownloadAsyncTask extends AsyncTask<Void, Void, Bitmap > {

		private ImageDownloadData imageDownloadData;
		
        public ImageDownloadAsyncTask(ImageDownloadData imageDownloadData) {
			super();
			this.imageDownloadData = imageDownloadData;
		}

		@Override
		protected Bitmap doInBackground(Void... unuse) {

            URL myImageUrl = null;
            Bitmap bitmap = null;
            
            
            // Checks both its own cancellation and the fragment-wide flag set in onDestroy.
            if (isCancelled() || imageDownloadTaskCancelled) {
				Trace.d(TAG, "AsycnTask Stopped");
				return null;
			}
            
            // An empty source gives null at once; onPostExecute then caches nothing but still
            // renders the text again.
            if (!imageDownloadData.getImageSource().contentEquals("")) {
            
	            // replace the spaces with %20 to make it valid url
	            String image = imageDownloadData.getImageSource().replaceAll(" ", "%20");
	            // The escaped source is stored back so that onPostExecute caches the bitmap under
	            // the same key igfromcache looks up.
	            imageDownloadData.setImageSource(image);
	            
	            
	            try {
	                myImageUrl = new URL(image);
	                
	                HttpURLConnection conn = (HttpURLConnection) myImageUrl.openConnection();
	                conn.setDoInput(true);
	                conn.connect();
	                InputStream is = conn.getInputStream();
	                bitmap = BitmapFactory.decodeStream(is);
	                
	                // A stream that cannot be decoded gives null, and a detached fragment gives a
	                // null activity; either makes this throw NullPointerException, caught below.
	                bitmap = scaleDownBitmap(bitmap, 200, getActivity());
	                
	                conn.disconnect();
	
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            catch (NullPointerException e) {
	            	e.printStackTrace();
	            	bitmap = null;
	            }
	            
	            // Falls back to the bundled no-image picture, which is not scaled.
	            if (bitmap == null) {
	            	try {
	            		bitmap = BitmapFactory.decodeResource(getResources(),
	                            R.drawable.no_image_png);
	            	}
	            	catch (Exception e) {
						e.printStackTrace();
					}
	            	
				}
	            
	            return bitmap;
        	}
            
            else {
				return null;
			}
            
            
            
        
        }

		@Override
		protected void onPostExecute(final Bitmap result) {
			
			// Every finished download renders the whole HTML again with igfromcache; images still
			// downloading get no drawable in that rendering.
			TextView textView = imageDownloadData.getTextView();
			String message = imageDownloadData.getMessage();
			Trace.d(TAG, "(PUT) getImageSource() : " + imageDownloadData.getImageSource());
			// Key is the escaped source set in doInBackground.
			addBitmapToMemoryCache(imageDownloadData.getImageSource(), result);
			
			textView.setText(Html.fromHtml(message, igfromcache, null));
			
			
		}

    }

	/**
	 * Carries one image's source, the full HTML it appears in and the TextView that shows it, from
	 * igcacher to the download task.
	 */
	class ImageDownloadData {
		
		private String imageSource, message;
		private TextView textView;
		
		
		public ImageDownloadData(String imageSource, String message,
				TextView textView) {
			super();
			this.imageSource = imageSource;
			this.message = message;
			this.textView = textView;
		}


		/**
		 * Used by the task to replace the source with its %20-escaped form.
		 */
		public void setImageSource(String src) {
			
			this.imageSource = src;
		}
		
		public String getImageSource() {
			return imageSource;
		}


		public String getMessage() {
			return message;
		}


		public TextView getTextView() {
			return textView;
		}

		
	}
	
	
}
