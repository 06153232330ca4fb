/*
 * Wraps android.util.Log behind a fixed logging level. e logs above NONE, w above ERRORS_ONLY, i
 * above ERRORS_WARNINGS, and d only at ERRORS_WARNINGS_INFO_DEBUG.
 */
package com.torrivio.app;

import android.util.Log;

public class Trace
{

	public final static int NONE = 0;
	public final static int ERRORS_ONLY = 1;
	public final static int ERRORS_WARNINGS = 2;
	public final static int ERRORS_WARNINGS_INFO = 3;
	public final static int ERRORS_WARNINGS_INFO_DEBUG = 4;

	/**
	 * At NONE every method returns without logging, but callers still build their message strings.
	 */
	private final static int LOGGING_LEVEL = NONE;

	public static void e(String tag, String message)
	{
		if (LOGGING_LEVEL > NONE)
		{
			Log.e(tag, message);
		}
	}

	public static void e(String tag, String message, Exception e)
	{
		if (LOGGING_LEVEL > NONE)
		{
			Log.e(tag, message, e);
		}
	}

	public static void w(String tag, String message)
	{
		if (LOGGING_LEVEL > ERRORS_ONLY)
		{
			Log.w(tag, "[WARNING] "+message);
		}
	}

	public static void i(String tag, String message)
	{
		if (LOGGING_LEVEL > ERRORS_WARNINGS)
		{
			Log.i(tag, "[INFO] "+message);
		}
	}

	public static void d(String tag, String message)
	{
		if (LOGGING_LEVEL > ERRORS_WARNINGS_INFO)
		{
			Log.d(tag, "[DEBUG]"+message);
		}
	}
}
