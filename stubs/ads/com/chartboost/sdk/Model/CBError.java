/*
 * Stand-in for the interstitial service's error types (the ad services are not rebuilt here).
 */
package com.chartboost.sdk.Model;

public final class CBError {
	public enum CBImpressionError {
		NO_AD_FOUND
	}

	public enum CBClickError {
		NO_HOST_ACTIVITY
	}
}
