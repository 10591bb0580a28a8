/*
 * Implements the GLSurfaceView callbacks that drive the native game. onSurfaceChanged sets fixed
 * GL state, restores a context lost in onPause and loads the game once. onDrawFrame initializes
 * the game on the first frame after loading and ticks it on every later frame. The class also
 * decodes archive images into GL textures and swaps buffers for native code, using the GL handle
 * stored in onSurfaceChanged.
 */
package com.veltetor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class MainRenderer implements GLSurfaceView.Renderer
{
	public boolean isGameInitialized() {
		return m_gameInitialized;
	}
	
	public MainRenderer(MainView view) {
		s_view = view;
		m_gameLoaded = m_gameInitialized = false; 
	}

	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) 
	{

	}
	
	public void onSurfaceChanged(GL10 g, int width, int height) 
	{
		gl = g;
		s_view.setSize(width, height);
		
		gl.glViewport(0, 0, width, height);
		gl.glClearColor(0, 0, 0, 1);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	
		gl.glLineWidth(2);
		
		// Set only by onPause, which MainActivity calls once the game is initialized. The restore
		// runs before the size is sent again and before any load.
		if (m_canBeResumed) {
			// this function should be called from the rendering thread
			JniBridge.getInstance().restoreOpenGLContext();
			m_canBeResumed = false;
		}
		
		// Sizes are passed shortest side first, so a 1280x720 surface and a 720x1280 one both
		// report (720, 1280).
		JniBridge.getInstance().setSurfaceSize(Math.min(width, height), Math.max(width, height));
		
		// loadGame runs once per renderer; later surface changes only send the size again.
		if (!m_gameLoaded) {
			JniBridge.getInstance().loadGame();
			m_gameLoaded = true;
		}
			
	}
	
	public void onDrawFrame(GL10 gl) 
	{			
		if (m_gameLoaded) {
			if (!m_gameInitialized) {
				JniBridge.getInstance().initGame();
				m_gameInitialized = true;
			} else {
				JniBridge.getInstance().tickGame();
			}
		}		
	}
	
	public void onPause() {
		m_canBeResumed = true;
		JniBridge.getInstance().destroyOpenGLContext();
	}
	
	//
	// Interface
	//
	public int Texture_load(long dataPosition, long dataSize, int sampleSize) 
	{
		// A sampleSize below 1 is logged and treated as 1; a value of 2 decodes the image at half
		// width and half height.
		if (sampleSize < 1) {
			JniBridge.ERROR("Try to load a texture with a sampleSize of " + sampleSize);
			sampleSize = 1;
		}
		
		int id = 0;
		Bitmap bitmap = null;
		try
		{
			byte[] dataBuffer = MainActivity.getInstance().openFileInArchive(dataPosition, dataSize);
 
			if (dataBuffer == null) {
				return id;
			}
					
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
				
			bitmap = BitmapFactory.decodeByteArray(dataBuffer, 0, (int)dataSize, options);
			
			if (bitmap == null) {
				return id;
			}
			
		} catch (Exception e) {
			JniBridge.ERROR("Texture_load: " + e.toString());
			return id;
		}
	
		// Reached only with a decoded bitmap; every earlier failure returns 0, which means no
		// texture. The upload uses the gl stored by onSurfaceChanged.
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		id = textures[0];
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		// Only level 0 is uploaded, so the minifying filter must be one that uses no mipmaps.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
					
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
				
		return id;
	}
	
	/**
	 * Swaps the EGL surface that is current on the calling thread. If there is no current display
	 * or draw surface, it logs a warning and does nothing.
	 */
	public void swapBuffers() {
		EGL10 curEgl = (EGL10) EGLContext.getEGL();
		EGLDisplay curDisplay = curEgl.eglGetCurrentDisplay();
		if (curDisplay == EGL10.EGL_NO_DISPLAY) {
			JniBridge.WARNING("swapBuffers: No default display");
			return;
		}
		EGLSurface curSurface = curEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);
		if (curSurface == EGL10.EGL_NO_SURFACE) {
			JniBridge.WARNING("swapBuffers: No current surface");
			return;
		}
		curEgl.eglSwapBuffers(curDisplay, curSurface);
	}
	
	//
	// Private
	//
	private static MainView	s_view;
	
	private static GL10 gl;
	
	private boolean m_gameLoaded;
	private boolean m_gameInitialized;
	private boolean m_canBeResumed;
}
