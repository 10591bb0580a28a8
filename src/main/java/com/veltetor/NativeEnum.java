/*
 * Constants passed to and from native code through JniBridge: message box button sets and results,
 * lifecycle event codes, alignment values, in-app result strings and orientation codes. It also
 * maps a banner format name to an AdSize. These values are what the other side receives, so
 * changing one changes what it sees.
 */
package com.veltetor;

import com.google.ads.AdSize;

public class NativeEnum {

	// AdMob Banner
	public static final AdSize getAdMobBannerFormat(String format) {
		// Matching is exact and case-sensitive; any other name is logged and falls back to BANNER.
		if (format.equals("BANNER")) 		      return AdSize.BANNER;
		if (format.equals("IAB_MRECT")) 	      return AdSize.IAB_MRECT;
		if (format.equals("IAB_BANNER")) 	      return AdSize.IAB_BANNER;
		if (format.equals("IAB_LEADERBOARD")) 	  return AdSize.IAB_LEADERBOARD;
		if (format.equals("SMART_BANNER")) 	      return AdSize.SMART_BANNER;
		JniBridge.ERROR("getAdMobBannerFormat: \"" + format + "\" is an invalid banner format");
		return AdSize.BANNER; // as default
	}
	
	// System_MessageBox
	public static final int MSGBOX_OK = 0;
	/**
	 * Used both as the button set for System_messageBox and as the value its callback receives for
	 * the no button.
	 */
	public static final int MSGBOX_OKCANCEL = 1;
	
	// Event
	public static final int EVENT_LOST_FOCUS = 0;
	public static final int EVENT_GAINED_FOCUS = 1;
	public static final int EVENT_BACK_BUTTON_PRESSED = 2;
	
	// Gui_setAlignment
	public static final int ALIGN_H_LEFT = 15;
	public static final int ALIGN_H_CENTER = 16;
	public static final int ALIGN_H_RIGHT = 17;
	public static final int ALIGN_V_TOP = 18;
	public static final int ALIGN_V_CENTER = 19;
	public static final int ALIGN_V_BOTTOM = 20;
		
	// InApp
	public static final String INAPP_SUCCESS = "SUCCESS";
	public static final String INAPP_FAIL = "FAIL";
	public static final String INAPP_CANCEL = "CANCEL";
	public static final String INAPP_NOT_SUPPORTED = "NOT_SUPPORTED";
	public static final String INAPP_CONNECTION_FAILURE = "CONNECTION_FAILURE";
	
	// System_getDeviceOrientation
	public static final int DEVICEORIENT_PORTRAIT = 2;
	public static final int DEVICEORIENT_PORTRAITUPSIDEDOWN = 3;
	public static final int DEVICEORIENT_LANDSCAPERIGHT = 4;
	public static final int DEVICEORIENT_LANDSCAPELEFT = 5;
}
