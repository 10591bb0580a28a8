package com.veltetor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

/**
 * Looping music backed by a MediaPlayer, registered for app pause and resume.
 */
public class MusicData extends BaseData
{
	private MusicData()
	{		
		m_volume = 1.0f;
		m_seekTo = -1;
		m_wasPlaying = false;
	}
	
	private static MediaPlayer createMediaPlayerWithTempFile(long dataPosition, long dataSize) throws Exception
	{
		MediaPlayer mediaPlayer = null;
		
		// The temp file route returns null when the archive cannot be read, which makes load fall
		// back to streaming.
		File tempFile = MainActivity.getInstance().createFileFromArchive(dataPosition, dataSize);
		
		if (tempFile != null) {
	        FileInputStream fis = new FileInputStream(tempFile);
	        
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} catch (Exception e) {
				mediaPlayer.release();
				throw e;
			} finally {
				fis.close();
			}
		}
		
		return mediaPlayer;
	}
	
	private static MediaPlayer createMediaPlayerStreamed(long dataPosition, long dataSize) throws Exception
	{
		MediaPlayer mediaPlayer = new MediaPlayer();
		// Streams straight from the open archive descriptor at the given offset into the archive;
		// this fails if setArchiveFilename did not succeed.
		try {
			AssetFileDescriptor archive = MainActivity.getInstance().getAssetFileDescriptor();
			mediaPlayer.setDataSource(archive.getFileDescriptor(), 
									  archive.getStartOffset() + dataPosition, dataSize);
		} catch (Exception e) {
			mediaPlayer.release();
			throw e;
		}
		
		return mediaPlayer;
	}

	public static MusicData load(long dataPosition, long dataSize)
	{
		// We try to open the file in a temp file
		// If that fails for any reason we try opening the file streamed
		MediaPlayer mediaPlayer = null;
		// Errors are ignored here on purpose so the streamed fallback is tried.
		try {
			mediaPlayer = createMediaPlayerWithTempFile(dataPosition, dataSize);
		} catch (Exception e) {}
	
		try {
			if (mediaPlayer == null) {
				// failed to create mediaPlayer with the temp file method
				// lets try opening the audio streamed
				mediaPlayer = createMediaPlayerStreamed(dataPosition, dataSize);
			}
			
			MusicData data = new MusicData();
			data.m_mediaPlayer = mediaPlayer;
				
			// prepare is synchronous and must finish before start or seekTo are valid.
			data.m_mediaPlayer.prepare();
			data.m_mediaPlayer.setLooping(true);
			
			return data;
		} catch (IllegalStateException e) {
			JniBridge.ERROR("MusicData: media player illegal state" + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			JniBridge.ERROR("MusicData: " + e.toString());
		}
		
		// Null on any failure, and a player that failed to prepare is released; the caller must
		// check before use.
		if (mediaPlayer != null)
			mediaPlayer.release();
		return null;
	}
	
	public void unload()
	{
		m_mediaPlayer.release();
		m_mediaPlayer = null;
	}

	public void play()
	{
		m_mediaPlayer.start();
		
		if (m_seekTo >= 0) {
			// seekTo was set before the sound was played
			// we have to execute it now
			setPositionMillisec(m_seekTo);
		}
	}

	public void stop()
	{
		m_mediaPlayer.pause();
		// Pausing and seeking to 0 keeps the player prepared, so play can restart without a new
		// prepare.
		setPositionMillisec(0);
	}
	
	public void pause(boolean pause)
	{
		if (pause) {
			m_mediaPlayer.pause();	
		} else {
			m_mediaPlayer.start();
		}
		
	}

	public boolean isPlaying()
	{
		return m_mediaPlayer.isPlaying();
	}

	public void setVolume(float vol)
	{
		m_volume = vol;
		m_mediaPlayer.setVolume(m_volume, m_volume);
	}

	public float getVolume()
	{
		return m_volume;
	}

	public void setPositionMillisec(int pos)
	{		
		m_seekTo = -1;
		try {
			m_mediaPlayer.seekTo(pos);
		} catch (IllegalStateException e) {
			// if there is a pause before play is called then seekTo will throw an exception
			// we can preserve the seekTo value for when play is called and execute it there
			m_seekTo = pos;
		}
	}
	
	@Override
	public void onAppResume() {
		// Resumes only tracks that were playing at pause, so tracks paused by the game stay
		// paused.
		if (m_wasPlaying) {
			m_mediaPlayer.start();
		}
		m_wasPlaying = false;
	}
	
	@Override
	public void onAppPause() {
		m_wasPlaying = isPlaying();
		if (m_wasPlaying) {
			m_mediaPlayer.pause();
		}
	}
	
	private MediaPlayer m_mediaPlayer;
	private float       m_volume;
	private int			m_seekTo;		// only used if a seekTo is made before play is called
	private boolean		m_wasPlaying;
}
