/*
 * Base for data objects that must react when the app pauses and resumes.
 */
package com.veltetor;

public abstract class BaseData {
	
	public BaseData()
	{
	}
	
	public abstract void onAppPause();
	public abstract void onAppResume();
}
