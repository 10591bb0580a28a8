/*
 * Singleton used by the native game player library to reach Android services; it also declares the
 * native entry points that the Java side calls. Most methods are grouped by prefixes such as
 * System_, Save_, File_, Sound_ and Music_, and forward to MainActivity, its view and renderer,
 * InAppManager or the ObjectArray registry. Sound and music objects are kept in ObjectArray and
 * given to native code as integer indices, which later calls use to find them. Logging goes
 * through the native log functions, and initBridge() sets the build configuration that isDebug()
 * reads.
 */
package com.veltetor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class JniBridge {

	private static JniBridge s_instance = new JniBridge();
	/**
	 * Bit set of orientations the game allows: 1 portrait, 2 upside-down portrait, 4 landscape
	 * right, 8 landscape left. Calls only add bits; none clear them.
	 */
	private int m_available_orient = 0;
	
	static
	{
		// Runs when the class is first used, before any native method here can be called.
		System.loadLibrary("gameplayer");
	}
	
	// Singleton behavior
	public static JniBridge getInstance()
	{
		return s_instance;
	}
	
	public static void LOG(String msg)
	{
		JniBridge.getInstance().nativeLog(msg);
	}
	
	public static void WARNING(String msg)
	{
		JniBridge.getInstance().nativeWarning(msg);
	}
	
	public static void ERROR(String msg)
	{
		JniBridge.getInstance().nativeError(msg);
	}
	
	/**
	 * Stays UNDEFINED until initBridge() runs, so isDebug() returns false before then.
	 */
	private static String BUILD_CONFIG = "UNDEFINED";
	public static boolean isDebug()
	{
		return BUILD_CONFIG.equals("DEBUG");
	}
	
	public void initBridge(String buildConfig)
	{
		// Must run before the first isDebug() check, such as the one in AdMobBanner.create(), for
		// debug settings to apply.
		BUILD_CONFIG = buildConfig;
	}
	
	// Constant values, exposed to the script as functions.
	
	public String Const_platformName()
	{
		return Build.MODEL;
	}
	
	public String Const_manufacturerName()
	{
		return Build.MANUFACTURER;
	}
	
	// AdMob
	
	public void AdMob_createBanner(String unitId, String format)
	{
		// AdMobBanner posts its view work to the UI thread itself, so these methods switch no
		// threads.
		MainActivity.getInstance().getAdMobBanner().create(unitId, format);
	}
	
	public void AdMob_showBanner(int alignH, int alignV)
	{
		MainActivity.getInstance().getAdMobBanner().show(alignH, alignV);
	}
	
	public void AdMob_hideBanner()
	{
		MainActivity.getInstance().getAdMobBanner().hide();
	}

	// System
	
	public int System_getPlatformScreenPPI()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// densityDpi is the density bucket the system reports, such as 320 for xhdpi, not a
		// measured pixels-per-inch value.
		MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}


	public String System_getLocalization()
	{
		// An empty language code falls back to "en", so the caller never gets an empty string.
		String lang = Locale.getDefault().getLanguage();

		if("".equals(lang))
			lang = "en";
		
		return lang;
	}


	// Returns the native orientation value (2, 3, 4 or 5) matching the current display rotation
	public int System_getDeviceOrientation ()
	{
		int orientation;

		// Before API 8 the rotation is not read; only portrait or landscape right comes from the
		// configuration. A rotation of 90 degrees maps to landscape left and 270 to landscape right.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			// ROTATION_0 maps to portrait whatever the device's natural orientation is.
			int rotation = BackwardCompatibilityHelper.getRotation(MainActivity.getInstance().getWindowManager().getDefaultDisplay());
			switch (rotation) {
			case Surface.ROTATION_90:
				orientation = NativeEnum.DEVICEORIENT_LANDSCAPELEFT;
				break;
			case Surface.ROTATION_180:
				orientation = NativeEnum.DEVICEORIENT_PORTRAITUPSIDEDOWN;
				break;
			case Surface.ROTATION_270:
				orientation = NativeEnum.DEVICEORIENT_LANDSCAPERIGHT;
				break;
			case Surface.ROTATION_0:
			default:
				orientation = NativeEnum.DEVICEORIENT_PORTRAIT;
				break;
			}
		}
		else
		{
            // The configuration only separates portrait from landscape, so upside-down portrait
            // and landscape left are never reported on this path.
            int screenOrientation = MainActivity.getInstance().getResources().getConfiguration().orientation;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE)
                screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else
            	screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if(screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            	orientation = NativeEnum.DEVICEORIENT_LANDSCAPERIGHT;
            else
            	orientation = NativeEnum.DEVICEORIENT_PORTRAIT;
		}
		return orientation;
	}

	public void System_enableDeviceOrientation (int orientation)
	{
		// Each native orientation value (2..5) sets one bit of the allowed set
		switch(orientation) {
		case NativeEnum.DEVICEORIENT_PORTRAIT:
			m_available_orient |= 1;
			break;
		case NativeEnum.DEVICEORIENT_PORTRAITUPSIDEDOWN:
			m_available_orient |= 2;
			break;
		case NativeEnum.DEVICEORIENT_LANDSCAPERIGHT:
			m_available_orient |= 4;
			break;
		case NativeEnum.DEVICEORIENT_LANDSCAPELEFT:
			m_available_orient |= 8;
			break;
		}

        // Example: enabling portrait and then landscape left gives 1|8 = 9; that is not a single
        // bit and not both portraits, so the landscape branch below picks sensor landscape. With
        // no bits set, 0 reaches the default branch and gives plain portrait.
        int jorient = 0;

        // The values that came with API 9 are used from API 9 on. Before it, the fallbacks are older
        // constants with the nearest meaning: portrait, landscape, sensor.
        int SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		int SCREEN_ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		int SCREEN_ORIENTATION_FULL_SENSOR = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

		// GINGERBREAD is API 9.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        	SCREEN_ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        	SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        	SCREEN_ORIENTATION_FULL_SENSOR = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        }

        // A single allowed value fixes the orientation; landscape right (4) uses REVERSE_LANDSCAPE
        // and landscape left (8) plain LANDSCAPE.
        switch (m_available_orient) {
        case 1: // single orientation ==> fixed
        	jorient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        	break;
        case 2: // single orientation ==> fixed
        	jorient = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        	break;
        case 4: // single orientation ==> fixed
        	jorient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        	break;
        case 8: // single orientation ==> fixed
        	jorient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        	break;
        default:
    		if((m_available_orient&1) == 1 && (m_available_orient&2) == 2) // both portraits
    		{
    			// Both portraits plus any landscape gives full sensor rotation; both portraits
    			// alone give sensor portrait.
    			if((m_available_orient&4) == 4 || (m_available_orient&8) == 8) // and a landscape
    				jorient = SCREEN_ORIENTATION_FULL_SENSOR;
    			else
    				jorient = SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    		}
    		else
    		{
    			// Without both portraits, any landscape bit outweighs a portrait bit, for example
    			// 1|4 = 5 selects landscape.
    			if((m_available_orient&4) == 4 || (m_available_orient&8) == 8) // a landscape
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                        jorient = SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    else
                        jorient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    			else
    				jorient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		}
    		break;
        }
        
        // Applied on every call, so the requested orientation reflects all orientations enabled so
        // far.
        MainActivity.getInstance().setRequestedOrientation(jorient);
	}

	public void System_messageBox(int callback, String title, String msg, int buttons)
	{
		MainActivity.getInstance().System_messageBox(callback, title, msg, buttons);
	}

	public void System_openURL(String url)
	{
		// If no app handles the URI, startActivity throws ActivityNotFoundException; it is logged
		// here instead of reaching the native caller.
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			MainActivity.getInstance().startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            ERROR("System_openURL: failed to open url \"" + url + "\". Make sure to have \"http://\" or \"market://\" as a suffix (or use System_canOpenURL(url) to check if the url is handled).");
            e.printStackTrace();
        }
	}

    public boolean System_canOpenURL(String url)
    {
        Intent receiverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = MainActivity.getInstance().getPackageManager();
        // Flags 0 applies no filtering; any matching activity makes the URL count as openable,
        // which lets callers avoid the error path in System_openURL.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(receiverIntent, 0);
        return activities.size() > 0;
    }

	public void System_mailTo(String to, String subject, String body)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// Each null argument is left out of the intent rather than sent as an empty extra.
		if(to != null)
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[]{to});
		if(subject != null)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if(body != null)
			emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		emailIntent.setType("text/plain");
		// The chooser lists any app that accepts text/plain sends, not only mail clients.
		MainActivity.getInstance().startActivity(Intent.createChooser(emailIntent, "E-Mail:"));
	}
	
	public void System_closeApp()
	{
		MainActivity.getInstance().finish();
		// After finish(), the process is ended at once with status 0, which also tears down the
		// loaded native library.
		System.exit(0);
	}



	public String Save_readData(String key)
	{
		// Data lives in this activity's private preferences, shared with Save_writeData,
		// Save_resetData and the restore marker that InAppManager reads through this method.
		SharedPreferences settings = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
        String ret = settings.getString(key, "__ANDROID__UNDEFINEDSTRING__");
        if(ret == "__ANDROID__UNDEFINEDSTRING__")
        	ret = null;
        return ret;
	}


	// Overwrites the value stored for the key; a null value removes it
	public void Save_writeData(String key, String value)
	{
		SharedPreferences settings = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(value == null)
			editor.remove(key);
		else
			editor.putString(key, value);
		// commit() writes synchronously, so the change is stored before control returns to the
		// caller.
		editor.commit();
	}

	public void Save_resetData()
	{
		SharedPreferences settings = MainActivity.getInstance().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clears every key, including InAppManager's restore marker, so that marker is no longer
		// found when InAppManager next checks it.
		editor.clear();
		editor.commit();
	}
	
    public byte[] File_open(String filename, long offset, long size)
    {
    	byte[] data = null;	
    	try
    	{
	    	// The archive is chosen through MainActivity state before its descriptor is fetched,
	    	// so offset counts from the start of that descriptor's stream.
	    	MainActivity.getInstance().setArchiveFilename(filename);
	    	AssetFileDescriptor afd = MainActivity.getInstance().getAssetFileDescriptor();
	    	FileInputStream fileInputStream = afd.createInputStream();
	    	InputStream in = new BufferedInputStream(fileInputStream, 8192);
	    	in.skip(offset);
	
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int rsz;

	    	// A size of 0 reads up to the end of the file
	    	if(size == 0)
	    	{
				while ((rsz = in.read(buffer)) != -1) {
					byteStream.write(buffer, 0, rsz);
				}
	    	}
	    	else
	    	{
	    		// Each read asks for at most the remaining size; a 2500-byte request reads 1024,
	    		// 1024, then 452 and stops, and hitting end of file first returns fewer bytes.
	    		while (size > 0 && (rsz = in.read(buffer, 0, (int)Math.min(size, buffer.length))) != -1) {
	    			byteStream.write(buffer, 0, rsz);
	    			size -= rsz;
				}
	    	}
	    	
	    	data = byteStream.toByteArray();
    	}
    	catch (Exception e)
    	{
    		// Any failure is logged and null is returned to the caller.
    		ERROR("File_open: " + e.toString());
    	}
    	
    	return data;
    }
    
    public native void loadGame();
	public native void initGame();
	public native void tickGame();
	public native void destroyOpenGLContext();
	public native void restoreOpenGLContext();
	public native void setSurfaceSize(int width, int height);
	
	// Texture
	public int Texture_load(long dataPosition, long dataSize, int sampleSize)
	{
		// Returns whatever texture id the renderer assigns.
		return MainActivity.getInstance().getView().getRenderer().Texture_load(dataPosition, dataSize, sampleSize);
	}
	
	// Sound
	public int Sound_load(long dataPosition, long dataSize, int channels)
	{
		// A null load result is reported as 0; otherwise the object is registered in ObjectArray
		// and its index returned for the Sound_* calls below.
		SoundData data = SoundDataSoundPool.load(dataPosition, dataSize, channels);
		return data == null ? 0 : ObjectArray.add(data);
	}
	
    /**
     * Each call looks up the index and casts the result; an index holding another type throws
     * ClassCastException.
     */
    public void Sound_play(int index) { SoundData.class.cast(ObjectArray.get(index)).play(); }
    public void Sound_stop(int index) { SoundData.class.cast(ObjectArray.get(index)).stop(); }
    public boolean Sound_isPlaying(int index) { return SoundData.class.cast(ObjectArray.get(index)).isPlaying(); }
    public float Sound_getVolume(int index) { return SoundData.class.cast(ObjectArray.get(index)).getVolume(); }
    public void Sound_setVolume(int index, float vol) { SoundData.class.cast(ObjectArray.get(index)).setVolume(vol); }
    public void Sound_setLooping(int index, boolean loop) { SoundData.class.cast(ObjectArray.get(index)).setLooping(loop); }
    public void Sound_setPitch(int index, float pitch) { SoundData.class.cast(ObjectArray.get(index)).setPitch(pitch); }
    public void Sound_delete(int index) {
    	try
    	{
    		// remove() takes the object out of the registry before unload(); if remove() returns
    		// null, the NullPointerException from unload() is logged instead of being thrown.
    		SoundData.class.cast(ObjectArray.remove(index)).unload();
    	}
    	catch (NullPointerException e)
    	{
    		ERROR("NullPointerException on Sound_delete");
    	}
    }
	
	// Music
	public int Music_load(long dataPosition, long dataSize)
	{
		// Same registry scheme as Sound_load, with 0 meaning the load failed.
		MusicData data = MusicData.load(dataPosition, dataSize);
		return data == null ? 0 : ObjectArray.add(data);
	}
	
    public void Music_play(int index) { MusicData.class.cast(ObjectArray.get(index)).play(); }
    public void Music_stop(int index) { MusicData.class.cast(ObjectArray.get(index)).stop(); }
    public void Music_pause(int index, boolean pause) { MusicData.class.cast(ObjectArray.get(index)).pause(pause); }
    public boolean Music_isPlaying(int index) { return MusicData.class.cast(ObjectArray.get(index)).isPlaying(); }
    public void Music_setVolume(int index, float vol) { MusicData.class.cast(ObjectArray.get(index)).setVolume(vol); }
    public void Music_setPositionMillisec(int index, int position) { MusicData.class.cast(ObjectArray.get(index)).setPositionMillisec(position); }
    public void Music_delete(int index) {
    	try
    	{
    		// As in Sound_delete, a null from remove() is logged rather than thrown.
    		MusicData.class.cast(ObjectArray.remove(index)).unload();
    	}
    	catch (NullPointerException e)
    	{
    		ERROR("NullPointerException on Music_delete");
    	}
    }
	
	// Input
    public native void onTouchBegan(int touchId, float x, float y);
    public native void onTouchMoved(int touchId, float x, float y);
    public native void onTouchEnded(int touchId);
    
    // Events
    public native void onEvent(int eventId);
    /**
     * Invokes a script function by callback id; InAppManager uses this to deliver purchase status
     * strings.
     */
    public native void callScriptFunctionString(int callbackId, String dataId);
    public native void callScriptFunctionInt(int callbackId, int value);
    public native void callScriptFunctionBool(int callbackId, boolean value);
    
    // Logging
    private native void nativeLog(String msg);
    private native void nativeWarning(String msg);
    private native void nativeError(String msg);
    
	// InAppPurchase
	public void InAppPurchase_load(String identifier) { InAppManager.getInstance().load(identifier); }
	/**
	 * InAppManager reports the outcome through callScriptFunctionString using this callback id.
	 */
	public void InAppPurchase_purchase(String identifier, int callback) { InAppManager.getInstance().purchase(identifier, callback); }
	public void InAppPurchase_restore(int callback) { InAppManager.getInstance().restore(callback); }
	// Render
    public void Render_flush()
    {
    	// Presents the finished frame by swapping the renderer's buffers.
    	MainActivity.getInstance().getView().getRenderer().swapBuffers();
    }
    public void Android_setPublicKeyBase64(String base64EncodedPublicKey)
    {
    	// Setting the key may start an automatic purchase restore if billing support has already
    	// been confirmed.
    	InAppManager.getInstance().setPublicKey(base64EncodedPublicKey);
    }
    
	// Input
	public void Input_showKeyboard(int callback)
	{
		// The callback id is passed on to the view unchanged.
		MainActivity.getInstance().getView().Input_showKeyboard(callback);
	}
}
