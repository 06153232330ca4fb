/*
 * Shows the comments page for the post URL carried in the activity's intent, inside a WebView
 * built at runtime, and hosts any pop-up windows that page opens. onCreateView inflates the layout
 * and keeps its progress bar. onActivityCreated builds the request URL, sets up the main WebView
 * and loads it into parentLayout. FaceBookClient shows the progress bar while a page loads and
 * hides it when the page finishes. MyChromeClient feeds load progress to the activity's window
 * progress bar. It also adds a child WebView to the same layout for each new window and restores
 * the main view when that window closes.
 */
package com.torrivio.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

public class CommentFragment extends SherlockFragment {
	private static final String 	TAG = "Comment Fragment";
	private 		WebView 		webView,childView=null;
	private			ProgressBar		pBar;
	private 		Activity 		activity;
	private 		String			requestUrl;
    private 		LinearLayout 	parentLayout;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Turns on the window-level progress indicator that onProgressChanged later fills.
		getActivity().getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		parentLayout = (LinearLayout) getView().findViewById(R.id.parentLayout);

		requestUrl = "http://api.blogsite.example/json/get_comment_fb.php?url=" + Uri.encode(getActivity().getIntent().getExtras().getString("url").replace("http://", ""));
		activity = this.getActivity();

		Trace.d(TAG,"requestURl : " + requestUrl);


		webView = new CommentWebView(getActivity());
	    webView.setLayoutParams(getLayoutParams());

		webView.setWebViewClient(new FaceBookClient());
		webView.setWebChromeClient(new MyChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// With pop-ups allowed and multiple windows supported, a page's window.open reaches
		// MyChromeClient.onCreateWindow instead of loading in place.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);


		// onCloseWindow treats a child count of one as meaning only this main view is left.
		parentLayout.addView(webView);		//Add the web view to parent LinearLayout

		webView.loadUrl(requestUrl);		//Load the web

		Trace.d(TAG,"Request URL " + requestUrl);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View 	view	= 	inflater.inflate(R.layout.comment_fragment, container,false);

		pBar			= 	(ProgressBar)	view.findViewById(R.id.progressBar);

		return view;
	}

	private LinearLayout.LayoutParams getLayoutParams(){
		LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return params;
	}

	private class FaceBookClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("REQUEST URL", url);
			// Returning false lets the WebView load every link itself rather than passing it to
			// another app.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Trace.d(TAG,"Page Finished");

			pBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			Trace.d(TAG,"Page started");

			pBar.setVisibility(View.VISIBLE);		//START PROGRESS BAR BEFORE WEBVIEW FINISHED LOADING
		}

	}

	final class MyChromeClient extends WebChromeClient{
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,	boolean userGesture, Message resultMsg) {
			childView = new CommentWebView(CommentFragment.this.getActivity());

			childView.getSettings().setJavaScriptEnabled(true);
			childView.getSettings().setSupportZoom(true);
			childView.getSettings().setBuiltInZoomControls(true);
			childView.setWebViewClient(new FaceBookClient());
			// Reusing this chrome client sends the child's own pop-ups, progress and close events
			// through the same handlers.
			childView.setWebChromeClient(this);
			childView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			parentLayout.addView(childView);
			childView.requestFocus();

			// The main view is hidden so the child alone fills the layout until it closes.
			webView.setVisibility(View.GONE);

			// resultMsg carries a WebViewTransport; handing it the child and sending the message
			// makes the new window's content load into childView.
			WebView.WebViewTransport  transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(childView);
			resultMsg.sendToTarget();

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports progress from 0 to 100, and the window progress scale runs to 10000,
			// so 45 becomes 4500.
			activity.setProgress(newProgress * 100);
		}

		@Override
		public void onCloseWindow(WebView window) {
			 // Removes the window that closed, never the main view, which shows again once no
			 // pop-up is left.
			 if (window != webView)
				 parentLayout.removeView(window);
	            childView = null;
	            // Only the main view remains, so it is shown again and given back focus.
	            if (parentLayout.getChildCount() == 1) {
	            	webView.setVisibility(View.VISIBLE);
	            	webView.requestFocus();
	            }
		}
	}

}
