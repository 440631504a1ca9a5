/*
 * Stand-in for the ad service's AdRequest (the ad services are not rebuilt here): an empty
 * request, built only so that the app's calls run.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
