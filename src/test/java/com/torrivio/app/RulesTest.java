/*
 * Tests the parsing that five list fragments share and Today's click handling. posts() builds one
 * API response per case, and the tests feed it to each fragment's parseJson. They check three
 * things: how image values map to URLs on each list's site, that parsing stops at the first bad
 * post, and that Today's first row opens nothing.
 */
package com.torrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the lists rest on: how each parses the API's posts, and Today's header. */
public class RulesTest extends AppTestCase {
	private static final String OTHER = "http://other.example/x.jpg";

	/**
	 * Post i gets id "i" and title "Judul i". Each image goes in exactly as given, so "" and
	 * "false" reach the parser unchanged.
	 */
	private static JSONObject posts(String... images) throws JSONException {
		JSONArray posts = new JSONArray();
		for (int i = 0; i < images.length; i++)
			posts.put(new JSONObject().put("id", "" + i).put("post_title", "Judul " + i).put("post_content", "<p>Isi</p>")
					.put("post_url", "http://www.blog.example/" + i + "/").put("image", images[i]).put("category", "Sains"));
		return new JSONObject().put("status", "ok").put("posts", posts);
	}

	/** Each list's images for "", "false", another site's image and one of its own site. */
	private static void assertImageRules(Function<JSONObject, List<PostData>> parseJson, String site, String ownImage)
			throws JSONException {
		// noImage is the placeholder that each list is expected to use in place of an empty or
		// "false" image. own is an upload on that list's own site.
		String noImage = "http://" + site + "/wp-content/uploads/2012/09/no-image-150x150.jpg";
		String own = "http://" + site + "/wp-content/uploads/2013/05/biru.jpg";
		List<String> images = parseJson.apply(posts("", "false", OTHER, own)).stream()
				.map(PostData::getImageUrl).collect(Collectors.toList());
		// The expected order follows the four posts: "" and "false" both give the placeholder, the
		// other site's URL passes through unchanged, and own takes whatever form that list gives
		// it.
		assertEquals(List.of(noImage, noImage, OTHER, ownImage), images);
	}

	@Test
	public void eachListsImageRules() throws JSONException {
		assertImageRules(new TodayFragment()::parseJson, "www.blog.example",
				"http://www.blog.example/wp-content/uploads/2013/05/biru.jpg");
		// Popular, Interest, CategoryPosts and PostContent expect biru.jpg to become
		// biru-150x150.jpg, the suffix going before the extension. Today, at 43, keeps the URL as
		// it is.
		assertImageRules(new PopularFragment()::parseJson, "www.blogfeed.example",
				"http://www.blogfeed.example/wp-content/uploads/2013/05/biru-150x150.jpg");
		assertImageRules(new InterestFragment()::parseJson, "www.blogsite.example",
				"http://www.blogsite.example/wp-content/uploads/2013/05/biru-150x150.jpg");
		assertImageRules(new CategoryPostsFragment()::parseJson, "www.sample-site.example",
				"http://www.sample-site.example/wp-content/uploads/2013/05/biru-150x150.jpg");
		assertImageRules(new PostContentFragment()::parseJson, "www.blog.example",
				"http://www.blog.example/wp-content/uploads/2013/05/biru-150x150.jpg");
		// A value without a scheme or host, such as "uploads/x.jpg", is also expected to become
		// Interest's placeholder.
		assertEquals("http://www.blogsite.example/wp-content/uploads/2012/09/no-image-150x150.jpg",
				new InterestFragment().parseJson(posts("uploads/x.jpg")).get(0).getImageUrl());
	}

	@Test
	public void aBadEntryEndsEachList() throws JSONException {
		JSONObject json = posts(OTHER, OTHER, OTHER);
		// Dropping category from the middle post of three makes it bad. Only post 0 is expected
		// back, so post 2 is lost too, even though it is complete.
		json.getJSONArray("posts").getJSONObject(1).remove("category");
		List<Function<JSONObject, List<PostData>>> parsers = List.of(new TodayFragment()::parseJson,
				new PopularFragment()::parseJson, new InterestFragment()::parseJson,
				new CategoryPostsFragment()::parseJson, new PostContentFragment()::parseJson);
		for (Function<JSONObject, List<PostData>> parseJson : parsers) {
			List<PostData> parsed = parseJson.apply(json);
			assertEquals(1, parsed.size());
			assertEquals("Judul 0", parsed.get(0).getTitle());
			// A response without a "posts" array must give an empty list rather than an exception.
			assertEquals(0, parseJson.apply(new JSONObject()).size());
		}
	}

	@Test
	public void todaysHeaderOpensNothing() {
		MainActivity main = startMain();
		ListView list = list(main);
		// Two rows means the header plus one post.
		waitFor("today's posts", () -> rows(list) == 2);
		TodayFragment today = (TodayFragment) main.getSupportFragmentManager().findFragmentByTag("Hari Ini");
		// Position 0 is the header, so clicking it must start no activity.
		today.onListItemClick(list, null, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Position 1 is the first post, and its title travels as the "title" extra.
		today.onListItemClick(list, null, 1, 0);
		assertEquals("Tentang Baterai Ponsel", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
	}
}
