/*
 * Drives the launcher and the screens it opens against the running app. Each test starts
 * MainActivity and waits for a list to fill from the server. It then checks the list's headers and
 * row contents, paging on scroll, taps that start PostActivity or CategoryActivity, the refresh
 * item's progress, and how many Volley network threads are alive. The helpers build on
 * AppTestCase: rows and items skip header views, and tap honours disabled rows.
 */
package com.torrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make measureText and getPixel reflect the real fonts and drawing checked in
 * rowsShowTitleFontCategoryAndThumbnail.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestCase {

	/**
	 * Ids of the adapter rows in list order, with headers already skipped by items.
	 */
	private static List<String> ids(ListView list) {
		return AppTestCase.<PostData>items(list).stream().map(PostData::getId).collect(Collectors.toList());
	}

	/**
	 * Text of position 0, which in the lists checked here is a header TextView; any other kind of
	 * view there fails the cast.
	 */
	private static String header(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
	}

	/**
	 * Position counts headers, so under a single header the first post is at position 1.
	 */
	private static void assertOpensPost(MainActivity main, ListView list, int position) {
		PostData post = (PostData) list.getItemAtPosition(position);
		tap(list, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(post.getTitle(), intent.getStringExtra("title"));
		assertEquals(post.getUrl(), intent.getStringExtra("url"));
		assertEquals(post.getContent(), intent.getStringExtra("content"));
		assertEquals(post.getCategory(), intent.getStringExtra("category"));
	}

	/** Scrolls to the end until all the stand-in's items have come, each page once. */
	private static void assertPagesOnScroll(ListView list, int all) {
		// Waits only for the first page, because later pages come from the scrolls below.
		waitFor("the first page", () -> rows(list) > 0);
		// At most ten scroll-and-wait rounds, stopping as soon as every row has arrived.
		for (int i = 0; i < 10 && rows(list) < all; i++) {
			scrollToEnd(list);
			idle(500);
		}
		// An extra second lets a page requested twice arrive too, so it would show up as surplus
		// rows in the next check.
		idle(1000);
		assertEquals(all, rows(list));
		assertEquals(all, new HashSet<Object>(items(list)).size());
	}

	/** Volley's network threads alive now, four a request queue. */
	private static long networkThreads() {
		// Counts across the whole JVM, so callers compare against a count taken earlier rather
		// than against zero.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void startShowsTheTabsAfterAcra() {
		MainActivity main = startMain();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		// No assertion here: this line fails the test only if getting the reporter throws.
		ACRA.getErrorReporter();
		// Labels in the order MainActivity adds them, so the label at index i must belong to tab
		// i.
		String[] tabs = { "Hari Ini", "Populer", "Menarik", "Kategori", "Twitter" };
		assertEquals(tabs.length, main.getSupportActionBar().getTabCount());
		for (int i = 0; i < tabs.length; i++)
			assertEquals(tabs[i], main.getSupportActionBar().getTabAt(i).getText());
	}

	@Test
	public void todayShowsTheLatestPostsUnderItsHeader() {
		MainActivity main = startMain();
		ListView list = list(main);
		// Two posts under one header give three rows, so the posts sit at positions 1 and 2.
		waitFor("today's posts", () -> rows(list) == 2);
		assertEquals("Bacaan Hari Ini", header(list));
		assertEquals(List.of("500", "499"), ids(list));
		tap(list, 0);
		// Tapping the header at position 0 must start nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		// Position 2 is the second post, id 499.
		assertOpensPost(main, list, 2);
	}

	@Test
	public void popularPagesOnScroll() {
		MainActivity main = startMain();
		selectTab(main, 1);
		ListView list = list(main);
		assertPagesOnScroll(list, 31);
		assertOpensPost(main, list, 12);
	}

	@Test
	public void interestPagesOnScroll() {
		MainActivity main = startMain();
		selectTab(main, 2);
		ListView list = list(main);
		assertPagesOnScroll(list, 40);
		assertOpensPost(main, list, 25);
	}

	/** A list that comes back with its tab starts again from its first page. */
	@Test
	public void listsComeBackFromTheirFirstPage() {
		MainActivity main = startMain();
		// Tabs 1 and 2 are the two paged post lists.
		for (int tab = 1; tab <= 2; tab++) {
			selectTab(main, tab);
			ListView list = list(main);
			waitFor("the first page", () -> rows(list) >= 10);
			// Ids of the first ten rows, kept to compare after the tab returns.
			List<String> first = ids(list).subList(0, 10);
			scrollToEnd(list);
			// A second page must arrive first, so the list has really moved past page one before
			// the tab is left.
			waitFor("the next page", () -> rows(list) >= 20);
			selectTab(main, 0);
			// After leaving for tab 0 and coming back, the list must show the same first ten ids
			// rather than keep its later pages.
			selectTab(main, tab);
			ListView again = list(main);
			waitFor("the first page again", () -> rows(again) >= 10);
			assertEquals(first, ids(again).subList(0, 10));
		}
	}

	/** Each screen keeps one request queue while its tabs come and go, and stops it when it ends. */
	@Test
	public void requestQueuesLastAsLongAsTheirScreens() {
		// Threads alive before this test, so only the queues this test creates show up in the
		// differences below.
		long before = networkThreads();
		ActivityController<MainActivity> main = build(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		// Two rounds through tabs 1 to 3 and back to 0: any tab visit that built its own queue
		// would add four threads each time.
		for (int round = 0; round < 2; round++) {
			for (int tab = 1; tab <= 3; tab++)
				selectTab(main.get(), tab);
			selectTab(main.get(), 0);
		}
		// Still sixteen extra threads, four queues' worth, after all those tab changes, so
		// switching tabs adds no queues.
		assertEquals(before + 4 * 4, networkThreads());
		ListView today = list(main.get());
		waitFor("today's posts", () -> rows(today) == 2);
		// Row 1 is the first post below the header.
		tap(today, 1);
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		ActivityController<PostActivity> post = build(PostActivity.class, open);
		selectTab(post.get(), 1);
		selectTab(post.get(), 0);
		ActivityController<CategoryActivity> category = build(CategoryActivity.class,
				new Intent().putExtra("category", "Sains"));
		// PostActivity and CategoryActivity add one queue of four threads each, giving twenty-four
		// extra threads in all.
		assertEquals(before + 6 * 4, networkThreads());
		main.destroy();
		post.destroy();
		category.destroy();
		// Ending the three screens must stop every thread they started, bringing the count back to
		// the one taken before.
		waitFor("the queues to stop", () -> networkThreads() == before);
	}

	@Test
	public void categoriesOpenTheirPostsPaged() {
		MainActivity main = startMain();
		selectTab(main, 3);
		ListView categories = list(main);
		// Three rows and no header, which is why position 1 below is the second category.
		waitFor("categories", () -> rows(categories) == 3);
		assertEquals(List.of("Teknologi", "Gaya Hidup", "Sains"), items(categories));
		tap(categories, 1);
		CategoryActivity category = (CategoryActivity) follow(main);
		// The extra arrives URL-encoded, with the space as %20, yet each loaded post's category
		// reads back with a plain space.
		assertEquals("Gaya%20Hidup", category.getIntent().getStringExtra("category"));
		ListView list = list(category);
		assertPagesOnScroll(list, 16);
		for (PostData post : AppTestCase.<PostData>items(list))
			assertEquals("Gaya Hidup", post.getCategory());
		// Position 3 is a post row; its title must reach the PostActivity that the tap starts.
		PostData post = (PostData) list.getItemAtPosition(3);
		tap(list, 3);
		assertEquals(post.getTitle(), follow(category).getIntent().getStringExtra("title"));
	}

	@Test
	public void tweetsPageOlderOnScroll() {
		MainActivity main = startMain();
		selectTab(main, 4);
		ListView list = list(main);
		assertPagesOnScroll(list, 50);
		assertEquals("Tweet Ilmu Dari @blogaccount", header(list));
		// Tweet ids are compared as longs, not strings, since "99" would sort after "100". Each id
		// must be below the one above it, so older pages are added underneath.
		List<TweetData> tweets = items(list);
		for (int i = 1; i < tweets.size(); i++)
			assertTrue(Long.parseLong(tweets.get(i).getId()) < Long.parseLong(tweets.get(i - 1).getId()));
	}

	/** Tweets join the list on the main thread, and a load still running ends with its screen. */
	@Test
	public void tweetsJoinOnTheMainThreadAndStopWithTheirScreen() throws InterruptedException {
		ActivityController<MainActivity> main = build(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		selectTab(main.get(), 4);
		ListView list = list(main.get());
		waitFor("the first tweets", () -> rows(list) > 0);
		scrollToEnd(list);
		// Sleeping without idling keeps anything posted to the main looper queued. List and
		// adapter counts therefore still agree only if tweets reach the adapter through the main
		// thread.
		Thread.sleep(1000);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// The screen ends while a load may still be running; the idle after it lets a late answer
		// reach the main looper once the screen is gone.
		main.destroy();
		idle(500);
	}

	@Test
	public void refreshShowsProgressWhileAPageLoadsAndRestarts() {
		MainActivity main = startMain();
		selectTab(main, 1);
		ListView list = list(main);
		waitFor("popular posts", () -> rows(list) >= 10);
		// An extra second lets any first-page request still in flight finish, so the progress is
		// hidden and the row count is settled before the scroll.
		idle(1000);
		int before = rows(list);
		RefreshActionItem refresh = find(main.getWindow().getDecorView(), RefreshActionItem.class).get(0);
		ProgressBar progress = find(refresh, ProgressBar.class).get(0);
		scrollToEnd(list);
		// Progress must show within the scroll call itself, before the looper runs at all.
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor("the next page", () -> rows(list) > before);
		assertEquals(View.GONE, progress.getVisibility());

		// The refresh button finishes the screen and starts MainActivity anew rather than
		// reloading in place.
		find(refresh, Button.class).get(0).performClick();
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void rowsShowTitleFontCategoryAndThumbnail() {
		MainActivity main = startMain();
		ListView list = list(main);
		waitFor("today's posts", () -> rows(list) == 2);
		idle(1000);
		// Child 0 is the header; child 1 is a post whose thumbnail loads, and child 2 is one whose
		// thumbnail fails.
		View loaded = list.getChildAt(1), failed = list.getChildAt(2);
		TextView title = (TextView) loaded.findViewById(R.id.textView);
		assertEquals("Tentang Baterai Ponsel", title.getText().toString());
		assertEquals("Teknologi", ((TextView) loaded.findViewById(R.id.txt_cat)).getText().toString());
		// Measuring the same word with three paints shows the title uses the bundled
		// Roboto-BoldCondensed asset: it matches the asset's width and differs from the default
		// typeface's.
		Paint font = new Paint(), asset = new Paint(), plain = new Paint();
		font.setTypeface(title.getTypeface());
		asset.setTypeface(Typeface.createFromAsset(main.getAssets(), "fonts/Roboto-BoldCondensed.ttf"));
		assertEquals(asset.measureText("Bacaan"), font.measureText("Bacaan"), 0.01);
		assertNotEquals(plain.measureText("Bacaan"), font.measureText("Bacaan"), 0.01);

		FadeInNetworkImageView image = (FadeInNetworkImageView) loaded.findViewById(R.id.imageView);
		assertEquals(((PostData) list.getItemAtPosition(1)).getImageUrl(), image.getImageURL());
		// A loaded thumbnail goes through FadeInNetworkImageView.setImageBitmap, hence the
		// TransitionDrawable.
		assertTrue(image.getDrawable() instanceof TransitionDrawable);
		// The failing row holds a plain BitmapDrawable whose top-left pixel must equal the given
		// ARGB value.
		BitmapDrawable error = (BitmapDrawable) ((FadeInNetworkImageView) failed.findViewById(R.id.imageView)).getDrawable();
		assertEquals(0xFF9E9E9E, error.getBitmap().getPixel(0, 0));

		// The row is drawn unpressed and pressed into two equal-sized bitmaps, and a pixel two in
		// from the bottom-right corner must differ, which proves the row has a pressed-state
		// background.
		Bitmap unpressed = Bitmap.createBitmap(loaded.getWidth(), loaded.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap pressed = unpressed.copy(Bitmap.Config.ARGB_8888, true);
		loaded.draw(new Canvas(unpressed));
		loaded.setPressed(true);
		loaded.draw(new Canvas(pressed));
		int x = loaded.getWidth() - 2, y = loaded.getHeight() - 2;
		assertNotEquals(unpressed.getPixel(x, y), pressed.getPixel(x, y));
	}
}
