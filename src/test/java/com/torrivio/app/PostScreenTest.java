/*
 * Opens a post the way a user does, from the first of Today's posts, and checks the post screen.
 * It covers the title, category and HTML body with downloaded inline images, and the related posts
 * list. It also covers the action bar that taps on the body toggle, and the comments tab's web
 * view with the pop-up windows it stacks beside itself.
 */
package com.torrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class PostScreenTest extends AppTestCase {

	/** Opens the first of Today's posts, as a tap on its row does. */
	private static PostActivity openPost() {
		MainActivity main = startMain();
		ListView today = list(main);
		waitFor("today's posts", () -> rows(today) == 2);
		// Row 1 is the first post below the header; follow then starts the PostActivity the tap
		// asked for.
		tap(today, 1);
		return (PostActivity) follow(main);
	}

	@Test
	public void postShowsItsBodyWithImagesAndOpensRelatedPosts() {
		PostActivity post = openPost();
		String content = post.getIntent().getStringExtra("content");
		assertEquals("Tentang Baterai Ponsel", ((TextView) post.findViewById(R.id.titleView)).getText().toString());
		assertEquals("Teknologi", ((TextView) post.findViewById(R.id.catView)).getText().toString());
		TextView body = (TextView) post.findViewById(R.id.contentView);
		assertTrue(body.getText().toString().contains("hal-hal kecil yang membuat perbedaan"));

		// Splitting on "<img" yields one more piece than there are tags, so two tags give three
		// pieces.
		int images = content.split("<img").length - 1;
		assertEquals(2, images);
		// Each image, a name with a space among them, shows downloaded and scaled to 200 dp high.
		int height = (int) (200 * post.getResources().getDisplayMetrics().density);
		// Polls until every ImageSpan holds a downloaded BitmapDrawable at exactly that height, so
		// placeholders never satisfy it. For example, at density 1.5 the height must be 300
		// pixels.
		waitFor("the body's images", () -> Arrays.stream(((Spanned) body.getText())
				.getSpans(0, body.length(), ImageSpan.class))
				.filter(span -> span.getDrawable() instanceof BitmapDrawable
						&& span.getDrawable().getBounds().height() == height)
				.count() == images);

		ListView related = list(post);
		waitFor("related posts", () -> rows(related) == 5);
		tap(related, 0);
		tap(related, 1);
		// Taps at positions 0 and 1 must start nothing.
		assertNull(shadowOf(post).peekNextStartedActivity());
		// Read before the tap, to compare with the screen the tap opens.
		PostData relatedPost = (PostData) related.getAdapter().getItem(3);
		tap(related, 3);
		Activity next = follow(post);
		assertTrue(next instanceof PostActivity);
		assertEquals(relatedPost.getTitle(), ((TextView) next.findViewById(R.id.titleView)).getText().toString());
	}

	@Test
	public void tapOnTheBodyHidesAndShowsTheActionBar() {
		PostActivity post = openPost();
		// The title's parent is the area whose clicks toggle the action bar.
		View contentView = (View) post.findViewById(R.id.titleView).getParent();
		contentView.performClick();
		idle(500);
		assertFalse(post.getSupportActionBar().isShowing());
		contentView.performClick();
		idle(500);
		assertTrue(post.getSupportActionBar().isShowing());
	}

	@Test
	public void commentsLoadThePostsPageAndStackItsWindows() {
		PostActivity post = openPost();
		// Tab 1 is the comments tab.
		selectTab(post, 1);
		LinearLayout parent = (LinearLayout) post.findViewById(R.id.parentLayout);
		WebView comments = (WebView) parent.getChildAt(0);
		String url = post.getIntent().getStringExtra("url");
		assertEquals("http://api.blogsite.example/json/get_comment_fb.php?url="
				+ Uri.encode(url.replace("http://", "")), shadowOf(comments).getLastLoadedUrl());

		WebChromeClient chrome = shadowOf(comments).getWebChromeClient();
		// Imitates the page opening a pop-up: the chrome client receives a transport inside a
		// message and must put a new web view into it.
		WebView.WebViewTransport transport = comments.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = transport;
		assertTrue(chrome.onCreateWindow(comments, false, true, message));
		WebView window = transport.getWebView();
		assertNotNull(window);
		// The new window becomes the layout's second child, and the comments view is hidden behind
		// it.
		assertSame(window, parent.getChildAt(1));
		assertEquals(View.GONE, comments.getVisibility());

		// Closing the window removes it and shows the comments view again.
		chrome.onCloseWindow(window);
		assertEquals(1, parent.getChildCount());
		assertEquals(View.VISIBLE, comments.getVisibility());
	}
}
