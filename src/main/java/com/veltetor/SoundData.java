/*
 * Abstract contract for sound objects on top of BaseData; subclasses provide unload, playback,
 * volume, looping and pitch control.
 */
package com.veltetor;

public abstract class SoundData extends BaseData 
{
	public abstract void unload();

	public abstract void play();

	public abstract void stop();

	public abstract boolean isPlaying();

	public abstract void setVolume(float vol);

	public abstract float getVolume();

	public abstract void setLooping(boolean l);

	public abstract void setPitch(float pitch);
	
}
