package com.torrivio.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that CommentFragment shows the comments page and its pop-up windows in.
 */
public class CommentWebView extends WebView {

	public CommentWebView(Context context) {
		super(context);
	}
}
