/*
 * Stand-in for the interstitial service (the ad services are not rebuilt here): the lifecycle
 * calls do nothing, no interstitial is ever cached, and each cache request reports
 * NO_AD_FOUND to the delegate that the app gave.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

public final class Chartboost {
	private static ChartboostDelegate sDelegate;

	private Chartboost() {
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {}
	public static void setImpressionsUseActivities(boolean useActivities) {}
	public static void onCreate(Activity activity) {}
	public static void onStart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}

	public static void setDelegate(ChartboostDelegate delegate) {
		sDelegate = delegate;
	}

	public static boolean onBackPressed() {
		return false;
	}

	public static void cacheInterstitial(String location) {
		if (sDelegate != null) {
			sDelegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
		}
	}

	public static boolean hasInterstitial(String location) {
		return false;
	}

	public static void showInterstitial(String location) {}
}
