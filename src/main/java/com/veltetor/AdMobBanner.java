/*
 * Wraps one AdMob banner view inside a layout supplied by the owner. create() builds and loads a
 * new AdView, and show() and hide() add it to the layout or remove it. All view changes are posted
 * to the UI thread with runOnUiThread. The visible flag and alignment are recorded on the calling
 * thread, so a banner created later is placed where show() last asked. The same object is the
 * banner's AdListener, and onDestroy() releases the view and clears the reference.
 */
package com.veltetor;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdMobBanner implements AdListener {
	
	private Activity m_activity;
	private ViewGroup m_layout;
	/**
	 * Volatile because create() and onDestroy() write it while UI-thread runnables read it; null
	 * means no banner currently exists.
	 */
	private volatile AdView m_adView;
	/**
	 * Last requested visibility; create() reads it so that a rebuilt banner is shown again at the
	 * stored alignment.
	 */
	private volatile boolean m_visible;
	/**
	 * Alignment from the last show() call, as NativeEnum ALIGN_H_* and ALIGN_V_* values; kept so
	 * create() can reapply it.
	 */
	private int m_alignH;
	private int m_alignV;
	
	public AdMobBanner(Activity activity, ViewGroup layout)
	{
		m_activity = activity;
		m_layout = layout;
		m_adView = null;
		m_visible = false;
	}
	
	public void create(String unitId, String format)
	{
		// The size is resolved on the calling thread before posting, so the runnable only captures
		// the final AdSize.
		final AdSize adSize = NativeEnum.getAdMobBannerFormat(format);
		m_activity.runOnUiThread(new Runnable() { 
 		   public void run()
 		   {
 	        	// When replacing a banner, the old one is detached from the layout and destroyed
 	        	// first, so two banners are never both attached.
 	        	if(m_adView != null)
 	        	{
 	        		m_layout.removeView(m_adView);
 	        		m_adView.destroy();
 	        	}
 	    		m_adView = new AdView(m_activity, adSize, unitId);
 			    m_adView.setAdListener(AdMobBanner.this);
 			 
 			    // Initiate a generic request to load it with an ad
 			    AdRequest adRequest = new AdRequest();
 			    // In debug builds the emulator and the listed devices are registered as test
 			    // devices for this request.
 			    if(JniBridge.isDebug())
 			    {
 			    	adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
 			    	adRequest.addTestDevice("FBC62F42CFBFA3BCD18163A087EF1783");
 			    	adRequest.addTestDevice("453356DCCA1FB91620F72E9E5773D5E7");
 			    }
 			 
 			    m_adView.loadAd(adRequest);
 			    
 			    // Running on the UI thread here, show() posts a further runnable that attaches the
 			    // new view with the remembered alignment.
 			    if(m_visible)
 			    	show(m_alignH, m_alignV);
 		   } 
 		}); 
	}

	public void show(int alignH, int alignV)
	{
		// State is stored even when no banner exists yet, so a later create() shows the banner at
		// this alignment.
		m_visible = true;
		m_alignH = alignH;
		m_alignV = alignV;
    	if(m_adView != null)
    	{
    		m_activity.runOnUiThread(new Runnable() { 
	 		   public void run()
	 		   {
		        	// Removing first lets show() be called again to move the banner without adding
		        	// it twice. A banner destroyed since this was posted is not shown.
		        	if(m_adView == null)
		        		return;
		        	m_layout.removeView(m_adView);
				    // The rules assume the layout is a RelativeLayout; an unknown alignment value
				    // is logged and that axis gets no rule.
				    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				                                                                     RelativeLayout.LayoutParams.WRAP_CONTENT);
				    switch(alignH)
				    {
		    		case NativeEnum.ALIGN_H_LEFT:
		    			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    			break;
		    		case NativeEnum.ALIGN_H_RIGHT:
		    			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    			break;
		    		case NativeEnum.ALIGN_H_CENTER:
		    			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    			break;
		    		default:
		    			JniBridge.ERROR("showAdMobBanner: " + alignH + " is an invalid horizontal alignment enum value");
		    		}
		    		switch(alignV)
		    		{
		    		case NativeEnum.ALIGN_V_TOP:
		    			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    			break;
		    		case NativeEnum.ALIGN_V_BOTTOM:
		    			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    			break;
		    		case NativeEnum.ALIGN_V_CENTER:
		    			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		    			break;
		    		default:
		    			JniBridge.ERROR("showAdMobBanner: " + alignV + " is an invalid vertical alignment enum value");
		    		}
				 
				    m_layout.addView(m_adView, lp);
	 		   } 
	 		}); 
    	}
    		
	}
	
	public void hide()
	{
		// Cleared before posting, so a create() that runs afterwards keeps the new banner
		// detached.
		m_visible = false;
    	if(m_adView != null)
    	{
    		m_activity.runOnUiThread(new Runnable() { 
	 		   public void run()
	 		   {
	    			m_layout.removeView(m_adView);
	 		   } 
	 		}); 
    	}
    }
	
	public void onDestroy()
	{
    	// Runs on the calling thread rather than being posted; after it, show() and hide() do
    	// nothing until create() runs again.
    	if(m_adView != null)
    	{
    		m_adView.destroy();
    		m_adView = null;
    	}
    }

	@Override
	public void onReceiveAd(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		JniBridge.WARNING("Failed to receive Ad");
	}

	@Override
	public void onPresentScreen(Ad ad) {
		// Logs the banner's current pixel size when the ad opens its full-screen view.
		JniBridge.LOG("AD SIZE " + m_adView.getWidth() + "x" + m_adView.getHeight());
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}
}
