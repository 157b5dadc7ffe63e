// Stand-in for Google Play Services Ads AdSize: a banner's height in dp.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Height only; the library's BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
