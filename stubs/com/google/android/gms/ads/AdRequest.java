// Stand-in for Google Play Services Ads AdRequest: an empty ad request built by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	private AdRequest() {
	}
}
