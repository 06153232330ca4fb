/*
 * Runs the app with its servers stopped to check its error paths. Each list must show its own
 * toast, hide its spinner and stay empty. Each paged scroll listener must ask for the next page
 * once, show progress, then take the page number back when the request fails. A shell script stops
 * the servers before this class's tests and restarts them afterwards, so other test classes find
 * them running.
 */
package com.torrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.manuelpeinado.refreshactionitem.RefreshActionItem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.IntSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** With the stand-ins stopped: the app's own error paths. */
public class OfflineTest extends AppTestCase {

	/**
	 * Runs the named script from the stubs directory with bash, sharing this process's output, and
	 * fails unless it exits with 0.
	 */
	private static void stubs(String script) throws IOException, InterruptedException {
		assertEquals(0, new ProcessBuilder("bash", "stubs/" + script).inheritIO().start().waitFor());
	}

	@BeforeClass
	public static void stopStandIns() throws Exception {
		stubs("stop.sh");
	}

	@AfterClass
	public static void startStandIns() throws Exception {
		stubs("start.sh");
	}

	/**
	 * Waits for the toast, then checks that the progress bar in the list's parent layout is hidden
	 * and that no rows arrived.
	 */
	private static void assertErrorShown(FragmentActivity activity, String toast) {
		waitFor(toast, () -> ShadowToast.showedToast(toast));
		ListView list = list(activity);
		assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.progressBar).getVisibility());
		assertEquals(0, rows(list));
	}

	/**
	 * Extras that PostActivity reads to show a post, built by hand because no list loads offline
	 * to tap a post from.
	 */
	private static Intent postIntent() {
		return new Intent().putExtra("title", "Judul").putExtra("category", "Sains")
				.putExtra("url", "http://www.blog.example/2013/06/judul/").putExtra("content", "<p>Isi</p>");
	}

	/** Today's error, then each given tab's, the category screen's and the related posts'. */
	private static void assertErrorsShown(String... tabToasts) {
		MainActivity main = startMain();
		assertErrorShown(main, "(Hari Ini) Pastikan Internet Anda Aktif");
		// Tab numbers start at 1, so toast i-1 belongs to tab i; tab 0's toast is checked just
		// above.
		for (int tab = 1; tab <= tabToasts.length; tab++) {
			selectTab(main, tab);
			assertErrorShown(main, tabToasts[tab - 1]);
		}
		assertErrorShown(start(CategoryActivity.class, new Intent().putExtra("category", "Sains")),
				"(Kategori) Gagal mengambil data");
		// Opening a post asks for its related posts, and that failure shows only as a toast.
		start(PostActivity.class, postIntent());
		waitFor("the related posts' error", () -> ShadowToast.showedToast("Loading Artikel Terkait Bermasalah"));
	}

	@Test
	public void everyListShowsItsOwnErrorAndHidesItsSpinner() {
		// Toasts for tabs 1 to 4 in order; the fourth is worded differently from the post lists'
		// toasts.
		assertErrorsShown("(Populer) Pastikan Internet Anda Aktif", "(Menarik) Pastikan Internet Anda Aktif",
				"(Kategori) Pastikan Internet Anda Aktif", "Koneksi Error. Pastikan Internet Anda Aktif.");
	}

	/** A server that takes the connection and never answers: each request gives up, with its error. */
	@Test
	public void aSilentServerEndsInTheSameErrors() throws IOException {
		// A socket bound on loopback with a backlog of 50 lets connections be accepted without
		// ever being answered, so requests end by timing out instead of being refused.
		// Try-with-resources closes it after the checks.
		try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			assertErrorsShown("(Populer) Pastikan Internet Anda Aktif", "(Menarik) Pastikan Internet Anda Aktif");
		}
	}

	/**
	 * A scroll near the end asks for the next page once, with progress shown, until the list
	 * grows or the page fails; a failed page is taken back and asked for again at the next scroll.
	 */
	private static void assertScrollAsksOnceAndUndoes(BaseActivity activity, AbsListView.OnScrollListener listener,
			IntSupplier page) {
		// The progress bar inside the action bar's refresh item.
		ProgressBar progress = find(find(activity.getWindow().getDecorView(), RefreshActionItem.class).get(0),
				ProgressBar.class).get(0);
		ListView list = list(activity);
		// Calls onScroll directly with the whole list visible from position 0, so the listener
		// sees the end reached without any layout pass.
		Runnable scroll = () -> listener.onScroll(list, 0, list.getChildCount(), list.getCount());
		// Worked case: with failedFirst at 0, the first scroll gives 1, a second scroll keeps 1,
		// the failure brings it back to 0, and the third scroll gives 1 again.
		int failedFirst = page.getAsInt();
		scroll.run();
		assertEquals(failedFirst + 1, page.getAsInt());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// A second scroll while the request is still pending must not raise the page again.
		scroll.run();
		assertEquals(failedFirst + 1, page.getAsInt());
		waitFor("the failed page to be taken back", () -> page.getAsInt() == failedFirst);
		assertEquals(View.GONE, progress.getVisibility());
		// After the failure, the next scroll asks for that same page again, and it fails again.
		scroll.run();
		assertEquals(failedFirst + 1, page.getAsInt());
		waitFor("the page to fail again", () -> page.getAsInt() == failedFirst);
	}

	@Test
	public void scrollListenersAskOnceAndTakeBackAFailedPage() {
		MainActivity main = startMain();
		selectTab(main, 1);
		PopularFragment popular = (PopularFragment) main.getSupportFragmentManager().findFragmentByTag("Populer");
		// A failed first page leaves current_page at 0, the starting point for the helper.
		waitFor("the first page to fail", () -> popular.current_page == 0);
		assertScrollAsksOnceAndUndoes(main, popular.scrollListener, () -> popular.current_page);

		selectTab(main, 2);
		InterestFragment interest = (InterestFragment) main.getSupportFragmentManager().findFragmentByTag("Menarik");
		waitFor("the first page to fail", () -> interest.current_page == 0);
		assertScrollAsksOnceAndUndoes(main, interest.scrollListener, () -> interest.current_page);

		selectTab(main, 4);
		TwitterFragment twitter = (TwitterFragment) main.getSupportFragmentManager().findFragmentByTag("Twitter");
		// The Twitter fragment's page state is not checked, so toasts are counted instead: two
		// scrolls in a row must make one request and bring one more error toast.
		waitFor("the first tweets to fail", () -> ShadowToast.showedToast("Koneksi Error. Pastikan Internet Anda Aktif."));
		// Lets any other toasts show before the count is taken.
		idle(1000);
		int toasts = ShadowToast.shownToastCount();
		ListView tweets = list(main);
		for (int i = 0; i < 2; i++)
			twitter.scrollListener.onScroll(tweets, 0, tweets.getChildCount(), tweets.getCount());
		idle(1000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		CategoryActivity category = start(CategoryActivity.class, new Intent().putExtra("category", "Sains"));
		// CategoryActivity adds its fragment to android.R.id.content without a tag, so it is found
		// by id.
		CategoryPostsFragment posts = (CategoryPostsFragment) category.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		waitFor("the first page to fail", () -> posts.current_page == 0);
		assertScrollAsksOnceAndUndoes(category, posts.scrollListener, () -> posts.current_page);
	}
}
