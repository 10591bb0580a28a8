/*
 * Plays one sound asset through a fixed set of MediaPlayer instances, one per channel, all opened
 * on the same file region and prepared up front. Each play advances a shared index round-robin to
 * pick the next player, so the sound can overlap itself up to the channel count. Volume and
 * looping are stored and pushed to every player, and stop rewinds all players and resets the
 * index. If any player fails to prepare, the instance stays invalid and playback calls do nothing.
 */
package com.veltetor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class SoundDataMediaPlayer extends SoundData {

    private ArrayList<MediaPlayer> m_mediaPlayerArray;
    private int m_channels;
    /**
     * False until every player has prepared; playback and setter calls check it before touching
     * the players.
     */
    private boolean m_valid;

    /**
     * Index into the player list of the most recently chosen player, not a stream ID; it stays in
     * the range 0 to channels minus one.
     */
    private int m_lastStreamID = 0;

    private float m_volume;
    private boolean m_looping;
    private float m_rate;

    private int m_seekTo;

    public SoundDataMediaPlayer(AssetFileDescriptor afd, int channels) {
        super();

        m_channels = channels;

        m_volume = 1.0f;
        m_looping = false;
        m_rate = 1.0f;
        m_seekTo = -1;
        m_valid = false;

        long offset = afd.getStartOffset();
        long length = afd.getLength();
        FileDescriptor fd = afd.getFileDescriptor();

        m_mediaPlayerArray = new ArrayList<MediaPlayer>();
        try {
            // one prepared player per channel
            for (int i=0; i<channels; ++i ) {
                MediaPlayer mp = new MediaPlayer();
                // Added before it is prepared, so unload releases it even when preparing fails.
                m_mediaPlayerArray.add( mp );
                mp.setDataSource( fd, offset, length );
                mp.prepare();
            }
            m_valid = true;
        } catch (IllegalStateException e) {
            JniBridge.ERROR("SoundData: media player IllegalStateException");
            e.printStackTrace();
            m_valid = false;
        } catch (IOException e) {
            JniBridge.ERROR("SoundData: media player IOException");
            e.printStackTrace();
            m_valid = false;
        }
    }

    // cycles through the channels round-robin
    public MediaPlayer getFreeMediaPlayer() {
        if (!m_valid) {
            return null;
        }
        // Increments before reading, so with 3 channels successive calls return indices 1, 2, 0,
        // 1; with one channel it always returns index 0.
        m_lastStreamID++;
        if (m_lastStreamID >= m_channels) {
            m_lastStreamID = 0;
        }
        return m_mediaPlayerArray.get(m_lastStreamID);
    }

    @Override
    public void unload() {
        for (int i=0; i<m_mediaPlayerArray.size(); ++i ) {
            MediaPlayer mp = m_mediaPlayerArray.get(i);
            mp.release();
        }
        m_mediaPlayerArray.clear();
    }

    @Override
    public void play() {
        if (!m_valid) {
            return;
        }
        MediaPlayer mp = getFreeMediaPlayer();
        // Reusing a player that is still sounding restarts it from the beginning rather than
        // leaving it to run on.
        if (mp.isPlaying()) {
            mp.seekTo(0);
        }
        mp.start();
    }

    @Override
    public void stop() {
        if (!m_valid) {
            return;
        }
        for (int i=0; i<m_mediaPlayerArray.size(); ++i ) {
            MediaPlayer mp = m_mediaPlayerArray.get(i);
            if ( mp.isPlaying() ) {
                mp.pause();
            }
            mp.seekTo(0);
        }
        // Resetting to 0 means the next play picks index 1 when there is more than one channel.
        m_lastStreamID = 0;
    }

    @Override
    public void onAppPause() {
    }

    @Override
    public void onAppResume() {
    }

    @Override
    public boolean isPlaying() {
        if (!m_valid) {
            return false;
        }
        // Reports only the most recently chosen player, so other channels may still be sounding
        // when this returns false.
        return m_mediaPlayerArray.get(m_lastStreamID).isPlaying();
    }

    @Override
    public void setVolume(float vol) {
        // Stored before the validity check so getVolume returns the requested value even when no
        // players exist.
        m_volume = vol;
        if (!m_valid) {
            return;
        }
        for (int i=0; i<m_mediaPlayerArray.size(); ++i ) {
            MediaPlayer mp = m_mediaPlayerArray.get(i);
            mp.setVolume(vol, vol);
        }
    }

    @Override
    public float getVolume() {
        return m_volume;
    }

    @Override
    public void setLooping(boolean loop) {
        m_looping = loop;
        if (!m_valid) {
            return;
        }
        for (int i=0; i<m_mediaPlayerArray.size(); ++i ) {
            MediaPlayer mp = m_mediaPlayerArray.get(i);
            mp.setLooping(loop);
        }
    }

    // only stores the clamped rate; the players are not changed
    @Override
    public void setPitch(float pitch) {
        m_rate = Math.max(Math.min(pitch, 2.0f), 0.5f);
    }

}
