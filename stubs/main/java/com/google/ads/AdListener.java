// Stand-in for the ad network SDK (com.google.ads): not the SDK itself, only the members this
// project calls. See README.md.
package com.google.ads;

/** Told what becomes of an ad request. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
