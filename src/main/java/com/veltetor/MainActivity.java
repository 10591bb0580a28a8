/*
 * Hosts the game. onCreate builds a full-screen layout that holds the OpenGL view, then creates
 * the ad banner and sets up the in-app purchase manager. The lifecycle callbacks pass pause,
 * resume, focus and back-key events to native code through JniBridge, but only once the renderer
 * reports the game initialized. A static instance lets other classes reach the activity and its
 * view. The activity also owns the asset archive: setArchiveFilename keeps a descriptor open for
 * streamed music, while openFileInArchive and createFileFromArchive read byte ranges from it.
 */
package com.veltetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity 
{
	public static MainActivity getInstance()
	{
		return s_instance;
	}
	
	public MainView getView()
	{
		return m_view;
	}
	
	public AdMobBanner getAdMobBanner()
	{
		return m_adMobBanner;
	}
	
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        // Set first, so getInstance returns this activity to any code run later in onCreate.
        s_instance = this;
        
        ObjectArray.init();
        
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);	        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        m_view = new MainView(getApplication());

        m_layout = new RelativeLayout(this);

        setContentView(m_layout);
	    m_layout.addView(m_view);
        
	    m_adMobBanner = new AdMobBanner(this, m_layout);
	    InAppManager.getInstance().onCreate(this);
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        m_view.onPause();
        ObjectArray.onAppPause();
        
        // Until initGame has run on the first frame, pausing sends nothing to native code and
        // leaves the renderer's resume flag unset, so onSurfaceChanged will not try to restore a
        // context.
        if (getView().getRenderer().isGameInitialized()) {
        	getView().getRenderer().onPause();
        	JniBridge.getInstance().onEvent(NativeEnum.EVENT_LOST_FOCUS);
        }
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        m_view.onResume();
        ObjectArray.onAppResume();
        
        if (getView().getRenderer().isGameInitialized()) {
        	JniBridge.getInstance().onEvent(NativeEnum.EVENT_GAINED_FOCUS);
        }
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		InAppManager.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		InAppManager.getInstance().onStop();
	}

    @Override
    protected void onDestroy() {
    	m_adMobBanner.onDestroy();
    	InAppManager.getInstance().onDestroy();
    	try {
    		if (m_archiveFileDescriptor != null)
    			m_archiveFileDescriptor.close();
    	} catch (Exception e) {}
        super.onDestroy();
    }
		
	@Override
	public void onBackPressed() {
		// super is never called, so the back key never finishes the activity. It is only reported
		// to the game, and is ignored until the game is initialized.
		if (getView().getRenderer().isGameInitialized()) {
			JniBridge.getInstance().onEvent(NativeEnum.EVENT_BACK_BUTTON_PRESSED);
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Typed characters go to the script function registered through
		// MainView.Input_showKeyboard, only on key down and only while one is registered. Delete
		// is sent as -1, keys with no Unicode character (0) are dropped, and the event still goes
		// on to the default dispatch.
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			if (getView().getKeyboardCallback() != 0) {
				int key = e.getUnicodeChar();
				if (e.getKeyCode() == KeyEvent.KEYCODE_DEL)
					key = -1;
				if (key != 0)
					JniBridge.getInstance().callScriptFunctionInt(getView().getKeyboardCallback(), key);
			}
		}
	    return super.dispatchKeyEvent(e);
	}
	
	/**
	 * With MSGBOX_OK only a yes button is added, and with MSGBOX_OKCANCEL a no button too. Yes
	 * passes MSGBOX_OK (0) and no passes MSGBOX_OKCANCEL (1) to the callback; a callback of 0
	 * means nobody is told. The dialog is not cancelable, so only a button closes it.
	 */
	public void System_messageBox(final int callback, final String title, final String msg, final int btns) 
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(msg);

		if (btns == NativeEnum.MSGBOX_OK || btns == NativeEnum.MSGBOX_OKCANCEL) {
			// btn yes
			builder.setPositiveButton(android.R.string.yes, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (callback != 0) 
								JniBridge.getInstance().callScriptFunctionInt(callback, NativeEnum.MSGBOX_OK);
							dialog.dismiss();
						}
					});
		}
		
		if (btns == NativeEnum.MSGBOX_OKCANCEL) {
			// btn no
			builder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (callback != 0) 
								JniBridge.getInstance().callScriptFunctionInt(callback, NativeEnum.MSGBOX_OKCANCEL);
							dialog.dismiss();
						}
					});
		}

		// show the dialog on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				builder.create().show();
			}
		});
	}
	
	/**
	 * The name is stored even if opening the descriptor fails, so openFileInArchive can still read
	 * through JniBridge while streamed music cannot.
	 */
	public void setArchiveFilename(String filename)
	{
		m_archiveFileName = filename;
		
		AssetManager am = getInstance().getAssets();
		AssetFileDescriptor previous = m_archiveFileDescriptor;
		m_archiveFileDescriptor = null;
		
		try {
			// Kept open until the next archive is set or the activity is destroyed, so music can be
			// streamed from an offset inside this file. On failure the descriptor stays null.
			if (previous != null)
				previous.close();
			m_archiveFileDescriptor = am.openFd(m_archiveFileName);
		} catch(Exception e) {
			JniBridge.ERROR("Can't get the archiveFileDescriptor");
		}
	}
	
	public byte[] openFileInArchive(long dataPosition, long dataSize)
	{
		byte[] dataBuffer = null;
		if ("".equals(m_archiveFileName)) {
			JniBridge.ERROR("Archive filename not set");
		} else {
			dataBuffer = JniBridge.getInstance().File_open(m_archiveFileName, dataPosition, dataSize);
		}
		
		return dataBuffer;
	}
	
	/**
	 * Copies one archive range into a new cache file. For example, position 4096 and size 100 give
	 * the prefix "sgefile_4096_100", to which createTempFile adds a unique part and ".tmp".
	 * Returns null if the read or the write fails.
	 */
	public File createFileFromArchive(long dataPosition, long dataSize)
	{
		File tempFile = null;
		try
		{
			byte[] dataBuffer = openFileInArchive(dataPosition, dataSize);
			
			if (dataBuffer == null) {
				return tempFile;
			}
			
			String filename = "sgefile_" + dataPosition + "_" + dataSize;
			tempFile = File.createTempFile(filename, ".tmp", getApplication().getCacheDir());
			tempFile.deleteOnExit();
			
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(dataBuffer);
			} finally {
				fos.close();
			}
		}
		catch (Exception e)
		{
			tempFile = null;
			JniBridge.ERROR("createFileFromArchive: " + e.toString());
		}
		
		return tempFile;
	}
	
	public AssetFileDescriptor getAssetFileDescriptor()
	{
		return m_archiveFileDescriptor;
	}
	
	private static MainActivity s_instance;

	private MainView m_view;
	private AdMobBanner m_adMobBanner;
	private ViewGroup m_layout = null;
	
	private String m_archiveFileName = "";
	private AssetFileDescriptor m_archiveFileDescriptor = null;
}
