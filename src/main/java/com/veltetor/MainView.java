/*
 * OpenGL view that creates the renderer and feeds input to native code. onTouchEvent sends touch
 * coordinates divided by the surface size, which MainRenderer stores through setSize.
 * Input_showKeyboard shows or hides the soft keyboard and records the script callback that
 * MainActivity.dispatchKeyEvent uses for typed keys.
 */
package com.veltetor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

class MainView extends GLSurfaceView
{
	public MainRenderer getRenderer() {
		return m_renderer;
	}
	
	public int getKeyboardCallback() {
		return m_keyboardCallback;
	}
	
	public MainView(Context context)
	{		
		super(context);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
						
		m_renderer = new MainRenderer(this);
	
		setRenderer(m_renderer);
	}

	public void setSize(int w, int h) {
		m_width = w;
		m_height = h;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Index of the pointer this action is about; for ACTION_MOVE every pointer is sent
		// instead. Coordinates are fractions of the surface, so an x of 360 on a 720-wide surface
		// is sent as 0.5.
		int pIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pId = event.getPointerId(pIndex);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			JniBridge.getInstance().onTouchBegan(pId, event.getX(pIndex) / m_width, event.getY(pIndex) / m_height);
	        break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP:
	    case MotionEvent.ACTION_CANCEL:
	    	JniBridge.getInstance().onTouchEnded(pId);
	        break;
	    case MotionEvent.ACTION_MOVE:
	    	for (int i=0; i<event.getPointerCount(); ++i)
	    		JniBridge.getInstance().onTouchMoved(event.getPointerId(i), event.getX(i) / m_width, event.getY(i) / m_height);
	    	break;
		}
		
		return true;
	}
	
	public int getScreenOrientation()
	{
		return getContext().getResources().getConfiguration().orientation;
	}
	
	public void Input_showKeyboard(int callbackId)
	{
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A nonzero id registers the callback and shows the keyboard. An id of 0 clears it and
		// hides the keyboard, which stops key forwarding.
		if (callbackId != 0) {
			m_keyboardCallback = callbackId;
			mgr.showSoftInput(this, 0);
		} else {
			m_keyboardCallback = 0;
			mgr.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}
	
	private MainRenderer    m_renderer;
	private int m_width, m_height;
	private int m_keyboardCallback = 0;
}
