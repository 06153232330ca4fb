/*
 * Checks that a report sent through ACRA reaches the report server. It hands ACRA a silent
 * exception with a unique message, then polls the report files the server writes until one
 * contains that message.
 */
package com.torrivio.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class CrashReportTest extends AppTestCase {

	/**
	 * Reads each report file as UTF-8 and returns the first one that contains the text, or empty
	 * when none does.
	 */
	private static Optional<String> reportWith(String text) {
		return Arrays.stream(new File("target/stubs/reports").listFiles()).map(file -> {
			try {
				return new String(Files.readAllBytes(file.toPath()), "UTF-8");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}).filter(report -> report.contains(text)).findFirst();
	}

	@Test
	public void crashReportReachesTheReportServer() throws JSONException {
		startMain();
		// System.nanoTime makes the message unique, so a report left from an earlier run cannot
		// match it.
		String message = "uji laporan " + System.nanoTime();
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException(message));
		waitFor("the report", () -> reportWith(message).isPresent());
		JSONObject report = new JSONObject(reportWith(message).get());
		assertEquals("com.torrivio.app", report.getString("PACKAGE_NAME"));
	}
}
