package com.tormetro.kahani.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logging, event tracking and the small display helpers the screens share. No analytics service
 * is set up, so events and screens are written to the log.
 */
public class Analytics {
	private static final String TAG = "Kahani";
	// A story published within this many days gets the "new" badge.
	private static final long RECENT_DAYS = 7;

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	public static void log(String message) {
		Log.v(TAG, message);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label);
	}

	public static void trackScreen(String name) {
		Log.i(TAG, "screen: " + name);
	}

	/**
	 * 950 stays "950", 1234 becomes "1.2K" and 2500000 "2.5M".
	 */
	public static String formatCount(int count) {
		if (count < 1000)
			return String.valueOf(count);
		if (count < 1000000)
			return String.format(Locale.US, "%.1fK", count / 1000.0);
		return String.format(Locale.US, "%.1fM", count / 1000000.0);
	}

	/**
	 * "2016-06-15" becomes "15 Jun 2016" and "2016-06-15 18:05:00" "15 Jun 2016, 18:05". Anything
	 * else is shown as given.
	 */
	public static String formatDate(String date) {
		Date parsed = parse(date);
		if (parsed == null)
			return date;
		String pattern = date.length() > 10 ? "dd MMM yyyy, HH:mm" : "dd MMM yyyy";
		return new SimpleDateFormat(pattern, Locale.US).format(parsed);
	}

	public static boolean isRecent(String date) {
		Date parsed = parse(date);
		return parsed != null && System.currentTimeMillis() - parsed.getTime() < RECENT_DAYS * 24 * 60 * 60 * 1000;
	}

	private static Date parse(String date) {
		if (date == null)
			return null;
		String pattern = date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Sets the view's height in dp.
	 */
	public static void setHeight(View view, int heightDp) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = (int) (heightDp * view.getResources().getDisplayMetrics().density);
		view.setLayoutParams(params);
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The store app's page for this app, or its web page when no store app answers.
	 */
	public static void openStorePage(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
		}
	}

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
