package com.torrivio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the stand-ins (started by the build): starts activities
 * as the app does and waits for the answers that arrive on its main looper.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {

	/** Starts the activity and lets it load; the controller can end it. */
	static <T extends Activity> ActivityController<T> build(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle(200);
		return controller;
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return build(activityClass, intent).get();
	}

	static MainActivity startMain() {
		return start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
	}

	/** Starts the activity that the given one asked for last, with the intent it sent. */
	static Activity follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity was started", intent != null);
		try {
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper and its clock run for about the given time, with the network. */
	static void idle(int millis) {
		for (int i = 0; i < millis / 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void selectTab(SherlockFragmentActivity activity, int index) {
		activity.getSupportActionBar().getTabAt(index).select();
		idle(200);
	}

	/** The list the current screen shows. */
	static ListView list(Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class).stream()
				.filter(View::isShown).findFirst().orElseThrow();
	}

	/** The rows of a list that come from its adapter, not its headers. */
	static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount();
	}

	/** The items of a list's rows, headers left out. */
	@SuppressWarnings("unchecked")
	static <T> List<T> items(ListView list) {
		List<T> items = new ArrayList<T>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			items.add((T) list.getItemAtPosition(i));
		return items;
	}

	/** Taps a row as a user would: rows that the list disables (its headers) take no tap. */
	static void tap(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		if (adapter.isEnabled(position))
			list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		idle(100);
	}

	/** Scrolls to the last row and lays the list out at once, so its scroll listener runs now. */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	static <V extends View> List<V> find(View root, Class<V> type) {
		List<V> found = new ArrayList<V>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}
}
