/*
 * Plays sounds through one SoundPool shared by every instance, created when the class loads with
 * room for 12 simultaneous streams. The load factory copies the sound's archive region into a
 * file, passes its descriptor to the pool and keeps the returned sound ID. Each instance tracks
 * only the stream ID of its latest play, and the volume, looping and pitch setters store their
 * value and also apply it to that stream when one exists.
 */
package com.veltetor;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;

public class SoundDataSoundPool extends SoundData {

    private static final int MAX_GLOBAL_SOUND_CHANNELS = 12;

    private static SoundPool ms_soundPool = new SoundPool(
                MAX_GLOBAL_SOUND_CHANNELS,
                AudioManager.STREAM_MUSIC,
                0
            );

    private AssetFileDescriptor m_afd;
    private int m_soundID;
    private int m_channels;

    /**
     * 0 means no live stream: it starts at 0, is reset by stop, and SoundPool.play returns 0 when
     * it fails.
     */
    private int m_lastStreamID = 0;

    private float m_volume;
    private boolean m_looping;
    private float m_rate;

    private boolean m_isPlaying;
    private boolean m_wasPlaying;

    public static SoundDataSoundPool load(long dataPosition, long dataSize, int channels) {
        try {
            File tempFile = MainActivity.getInstance().createFileFromArchive(dataPosition, dataSize);
            // Without a file the caller gets null, the same result as for any exception below.
            if (tempFile == null) {
                return null;
            }
            FileInputStream fis = new FileInputStream(tempFile);
            SoundDataSoundPool sd = new SoundDataSoundPool(channels);
            try {
                sd.m_soundID = ms_soundPool.load(fis.getFD(), 0, tempFile.length(), 1); // priority 1
            } finally {
                fis.close();
            }
            return sd;
        } catch (Exception e) {
            JniBridge.ERROR( "SoundDataSoundPool.load" );
            e.printStackTrace();
            return null;
        }
    }

    private SoundDataSoundPool(int channels) {
        super();
        m_channels = channels;
        m_volume = 1.0f;
        m_looping = false;
        m_rate = 1.0f;
        m_isPlaying = false;
        m_wasPlaying = false;
    }

    @Override
    public void unload() {
        ms_soundPool.unload(m_soundID);
        m_soundID = 0;
        m_isPlaying = false;
    }

    @Override
    public void play() {
        // With a single channel the previous stream is stopped first, so the sound never overlaps
        // itself; with more channels earlier streams keep playing but are no longer tracked.
        if (m_channels == 1) {
            if ( m_lastStreamID != 0 ) {
                ms_soundPool.stop(m_lastStreamID);
            }
        }
        m_lastStreamID = ms_soundPool.play(
                m_soundID,
                m_volume, m_volume,     // volume left and right
                0,                      // priority (0 = lowest)
                m_looping ? -1 : 0,     // loop (-1 = loop, 0 = no loop)
                m_rate                  // rate
            );
        // Only looping playback counts as playing, since the end of a one-shot stream is not
        // tracked; a non-looping play leaves isPlaying false at once.
        m_isPlaying = m_looping;
    }

    @Override
    public void stop() {
        ms_soundPool.stop(m_lastStreamID);
        m_lastStreamID = 0;
        m_isPlaying = false;
    }

    @Override
    public boolean isPlaying() {
        return m_isPlaying;
    }

    @Override
    public void setVolume(float vol) {
        m_volume = vol;
        if (m_lastStreamID!=0) {
            ms_soundPool.setVolume(m_lastStreamID, m_volume, m_volume);
        }
    }

    @Override
    public float getVolume() {
        return m_volume;
    }

    @Override
    public void setLooping(boolean loop) {
        m_looping = loop;
        if (m_lastStreamID!=0) {
            ms_soundPool.setLoop(m_lastStreamID, m_looping ? -1 : 0);
        }
    }

    @Override
    public void setPitch(float pitch) {
        // Clamped to the range 0.5 to 2.0, so a pitch of 3.0 plays at rate 2.0 and 0.1 at rate
        // 0.5.
        m_rate = Math.max(Math.min(pitch, 2.0f), 0.5f);
        if (m_lastStreamID!=0) {
            ms_soundPool.setRate(m_lastStreamID, m_rate);
        }
    }

    @Override
    public void onAppResume() {
        if (m_wasPlaying) {
            if (m_lastStreamID!=0) {
                ms_soundPool.resume(m_lastStreamID);
            }
        }
        m_wasPlaying = false;
    }

    @Override
    public void onAppPause() {
        // Because isPlaying is true only for looping streams, only those are paused here and
        // resumed by onAppResume.
        m_wasPlaying = isPlaying();
        if (m_wasPlaying) {
            if (m_lastStreamID!=0) {
                ms_soundPool.pause(m_lastStreamID);
            }
        }
    }

}
