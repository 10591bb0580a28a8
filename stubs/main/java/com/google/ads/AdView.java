// Stand-in for the ad network SDK (com.google.ads): not the SDK itself, only the members this
// project calls. It fetches no ad: the banner is a plain solid placeholder of its size. See
// README.md.
package com.google.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/** A banner view sized from its AdSize. */
public class AdView extends View implements Ad {
	private final AdSize m_adSize;
	private AdListener m_listener;
	private AdRequest m_lastRequest;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		m_adSize = adSize;
	}

	public AdSize getAdSize() {
		return m_adSize;
	}

	public AdRequest getLastRequest() {
		return m_lastRequest;
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		m_lastRequest = request;
		// Unlike the SDK, which answers after a fetch, onReceiveAd fires here at once.
		if (m_listener != null)
			m_listener.onReceiveAd(this);
	}

	public void destroy() {
		m_listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = m_adSize.getWidth() == AdSize.FULL_WIDTH
				? getResources().getDisplayMetrics().widthPixels
				: Math.round(m_adSize.getWidth() * density);
		setMeasuredDimension(width, Math.round(m_adSize.getHeight() * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(255, 200, 0));
	}
}
