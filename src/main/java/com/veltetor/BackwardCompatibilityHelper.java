/*
 * Returns a display's rotation from a class marked for API 8, so callers can check the version
 * before calling it.
 */
package com.veltetor;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Display;

@TargetApi(Build.VERSION_CODES.FROYO) 
public class BackwardCompatibilityHelper {

	public static int getRotation(Display d)
	{
		return d.getRotation();
	}
}
