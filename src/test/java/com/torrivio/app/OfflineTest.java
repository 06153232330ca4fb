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
import java.util.function.IntSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** With the stand-ins stopped: the app's own error paths. */
public class OfflineTest extends AppTestCase {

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

	private static void assertErrorShown(FragmentActivity activity, String toast) {
		waitFor(toast, () -> ShadowToast.showedToast(toast));
		ListView list = list(activity);
		assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.progressBar).getVisibility());
		assertEquals(0, rows(list));
	}

	private static Intent postIntent() {
		return new Intent().putExtra("title", "Judul").putExtra("category", "Sains")
				.putExtra("url", "http://www.blog.example/2013/06/judul/").putExtra("content", "<p>Isi</p>");
	}

	@Test
	public void everyListShowsItsOwnErrorAndHidesItsSpinner() {
		MainActivity main = startMain();
		assertErrorShown(main, "(Hari Ini) Pastikan Internet Anda Aktif");
		String[] toasts = { "(Populer) Pastikan Internet Anda Aktif", "(Menarik) Pastikan Internet Anda Aktif",
				"(Kategori) Pastikan Internet Anda Aktif", "Koneksi Error. Pastikan Internet Anda Aktif." };
		for (int tab = 1; tab <= toasts.length; tab++) {
			selectTab(main, tab);
			assertErrorShown(main, toasts[tab - 1]);
		}
		assertErrorShown(start(CategoryActivity.class, new Intent().putExtra("category", "Sains")),
				"(Kategori) Gagal mengambil data");
		start(PostActivity.class, postIntent());
		waitFor("the related posts' error", () -> ShadowToast.showedToast("Loading Artikel Terkait Bermasalah"));
	}

	/**
	 * A scroll near the end asks for the next page once, with progress shown, until the list
	 * grows; a failed page is taken back, so that it is asked for again once the list grows.
	 */
	private static void assertScrollAsksOnceAndUndoes(BaseActivity activity, AbsListView.OnScrollListener listener,
			IntSupplier page) {
		ProgressBar progress = find(find(activity.getWindow().getDecorView(), RefreshActionItem.class).get(0),
				ProgressBar.class).get(0);
		ListView list = list(activity);
		int failedFirst = page.getAsInt();
		listener.onScroll(list, 0, 5, 10);
		assertEquals(failedFirst + 1, page.getAsInt());
		assertEquals(View.VISIBLE, progress.getVisibility());
		listener.onScroll(list, 5, 5, 10);
		assertEquals(failedFirst + 1, page.getAsInt());
		waitFor("the failed page to be taken back", () -> page.getAsInt() == failedFirst);
		assertEquals(View.GONE, progress.getVisibility());
		listener.onScroll(list, 0, 5, 10);
		assertEquals(failedFirst, page.getAsInt());
		listener.onScroll(list, 5, 5, 11);
		assertEquals(failedFirst + 1, page.getAsInt());
	}

	@Test
	public void scrollListenersAskOnceAndTakeBackAFailedPage() {
		MainActivity main = startMain();
		selectTab(main, 1);
		PopularFragment popular = (PopularFragment) main.getSupportFragmentManager().findFragmentByTag("Populer");
		waitFor("the first page to fail", () -> popular.current_page == 0);
		assertScrollAsksOnceAndUndoes(main, popular.new EndlessScrollListener(), () -> popular.current_page);

		selectTab(main, 2);
		InterestFragment interest = (InterestFragment) main.getSupportFragmentManager().findFragmentByTag("Menarik");
		waitFor("the first page to fail", () -> interest.current_page == 0);
		assertScrollAsksOnceAndUndoes(main, interest.new EndlessScrollListener(5), () -> interest.current_page);

		selectTab(main, 4);
		TwitterFragment twitter = (TwitterFragment) main.getSupportFragmentManager().findFragmentByTag("Twitter");
		waitFor("the first tweets to fail", () -> ShadowToast.showedToast("Koneksi Error. Pastikan Internet Anda Aktif."));
		int toasts = ShadowToast.shownToastCount();
		AbsListView.OnScrollListener tweets = twitter.new EndlessScrollListener();
		tweets.onScroll(list(main), 0, 5, 10);
		tweets.onScroll(list(main), 5, 5, 10);
		idle(1000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		CategoryActivity category = start(CategoryActivity.class, new Intent().putExtra("category", "Sains"));
		CategoryPostsFragment posts = (CategoryPostsFragment) category.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		waitFor("the first page to fail", () -> posts.current_page == 0);
		assertScrollAsksOnceAndUndoes(category, posts.new EndlessScrollListener(), () -> posts.current_page);
	}
}
