/*
 * Works the launcher's options menu. The feedback dialog must deliver its message to the server,
 * which appends each message as a line to a file the test reads, and the about dialog must end
 * with the version name.
 */
package com.torrivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestCase {
	/**
	 * Written by the feedback server, one line per message; it does not exist until the first
	 * message arrives.
	 */
	private static final Path FEEDBACK = Paths.get("target/stubs/feedback.txt");

	private static List<String> feedback() {
		try {
			return Files.exists(FEEDBACK) ? Files.readAllLines(FEEDBACK) : List.of();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static void sendFeedback(MainActivity main, String message) {
		// Counting lines first lets the wait below look for exactly one new line, whatever earlier
		// runs left in the file.
		int before = feedback().size();
		// Menu item id 1 is the feedback entry.
		assertTrue(shadowOf(main).clickMenuItem(1));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(message);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// The success toast must appear; the line on the server is then polled for.
		assertEquals("Pesan Berhasil Dikirimkan", ShadowToast.getTextOfLatestToast());
		waitFor("the feedback", () -> feedback().size() == before + 1);
	}

	@Test
	public void feedbackReachesTheServerWhole() {
		MainActivity main = startMain();
		String message = "Saran & kritik: 100% bagus, a=b #1";
		sendFeedback(main, message);
		// The server stores the message in quotes, and the &, %, = and # must survive the trip so
		// the stored line matches the input exactly.
		assertEquals("\"" + message + "\"", feedback().get(feedback().size() - 1));
		// An empty message is still sent, and it is stored as an empty quoted string.
		sendFeedback(main, "");
		assertEquals("\"\"", feedback().get(feedback().size() - 1));
	}

	@Test
	public void aboutShowsTheVersionName() {
		MainActivity main = startMain();
		// Menu item id 3 is the about entry.
		assertTrue(shadowOf(main).clickMenuItem(3));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.endsWith("Version 1.0"));
	}
}
