// Stand-in for Google Play Services Ads AdView: an empty banner area that loads no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Requests no ad, unlike the library; only reserves banner height.
	 */
	public void loadAd(AdRequest request) {
		if (adSize != null)
			setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
	}
}
