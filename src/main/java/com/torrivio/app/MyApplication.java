/*
 * Starts ACRA crash reporting when the application process is created.
 */
package com.torrivio.app;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON by HTTP PUT to formUri, using basic-auth login and password.
 */
@ReportsCrashes(
		formKey = "",
		formUri = "https://crashreports.example/acra-reports/_design/acra-storage/_update/report",
		reportType = HttpSender.Type.JSON,
		httpMethod = HttpSender.Method.PUT,
		formUriBasicAuthLogin="YOUR_REPORT_LOGIN",
		formUriBasicAuthPassword="YOUR_REPORT_PASSWORD"

)

public class MyApplication extends Application
{
	@Override
	public void onCreate() 
	{
		super.onCreate();
		ACRA.init(this);
	}
}
