/*
 * Robolectric tests of archive reads, textures, sound effects, multi-channel sounds, music and
 * save data, run through the bridge and MainActivity. SoundPool calls are logged by
 * SoundPoolRecorder. MediaPlayers are collected in creation order by a create listener, and every
 * data source reports one second of sound. Offsets point into the test archive's fixed layout.
 * Most tests first call openArchive, because reads need the archive name to be set.
 */
package com.veltetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.veltetor.standin.EngineStandIn;
import com.veltetor.standin.GlStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/**
 * SoundPoolRecorder replaces Robolectric's SoundPool shadow, and native graphics mode decodes real
 * bitmaps. The offsets chain together: 16 + 75 = 91 = WAV_AT and 91 + 844 = 935 = TAIL_AT.
 */
@Config(shadows = MediaTest.SoundPoolRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends GameHost {
	// Where the parts of the test archive lie: a 16-byte header, a PNG, a WAV and a 4-byte tail.
	private static final int PNG_AT = 16, PNG_SIZE = 75, WAV_AT = 91, WAV_SIZE = 844, TAIL_AT = 935;

	/** The SoundPool calls that Robolectric's own shadow lets pass unseen. */
	@Implements(SoundPool.class)
	public static class SoundPoolRecorder extends ShadowSoundPool {
		/**
		 * Static, so setUpMedia clears it before each test.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Override
		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
			// Logs left volume, loop count and rate; SoundPool takes a loop of -1 as endless, so
			// "play 0.5 -1 1.0" is a looping sound at half volume.
			calls.add("play " + left + " " + loop + " " + rate);
			return super._play(soundID, left, right, priority, loop, rate, playerIId);
		}

		@Implementation protected void stop(int streamID) { calls.add("stop " + streamID); }
		@Implementation protected void pause(int streamID) { calls.add("pause " + streamID); }
		@Implementation protected void resume(int streamID) { calls.add("resume " + streamID); }
		@Implementation protected void setRate(int streamID, float rate) { calls.add("setRate " + streamID + " " + rate); }
	}

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUpMedia() {
		SoundPoolRecorder.calls.clear();
		// The device's codecs: every data source is a second of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Players are collected in creation order, so players.get(0) is the first one made in the
		// test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** The engine names its archive before anything is read from it. */
	private void openArchive() {
		// Reading the 16-byte header also names the archive; the engine calls this causes are
		// cleared so that tests see only their own.
		bridge.File_open(ARCHIVE, 0, 16);
		EngineStandIn.calls.clear();
	}

	@Test
	public void archiveFiles() {
		assertEquals("TESTARCHIVE-HEAD", new String(bridge.File_open(ARCHIVE, 0, 16)));
		assertEquals("TAIL", new String(bridge.File_open(ARCHIVE, TAIL_AT, 4)));
		// A size of 0 reads to the end, which here is the same 4 tail bytes from 935.
		assertEquals("TAIL", new String(bridge.File_open(ARCHIVE, TAIL_AT, 0)));
	}

	@Test
	public void archiveMissingOrNotNamedAndAsATempFile() throws Exception {
		// No archive name is set yet, so the read fails with a native error.
		assertNull(activity.openFileInArchive(0, 16));
		assertEquals(Arrays.asList("nativeError Archive filename not set"), calls());
		openArchive();
		assertNull(bridge.File_open("missing.dat", 0, 16));
		assertTrue(calls().contains("nativeError Can't get the archiveFileDescriptor"));
		openArchive();
		File file = activity.createFileFromArchive(TAIL_AT, 4);
		// The temp file name carries the offset and size, here sgefile_935_4.
		assertTrue(file.getName().startsWith("sgefile_" + TAIL_AT + "_4"));
		assertArrayEquals("TAIL".getBytes(), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void textures() {
		surface(800, 480);
		openArchive();
		int first = bridge.Texture_load(PNG_AT, PNG_SIZE, 1);
		assertTrue(first > 0);
		// Each load of the same image gets the next texture id.
		assertEquals(first + 1, bridge.Texture_load(PNG_AT, PNG_SIZE, 2));
		// Only the first level is uploaded, so a filter that needs mipmaps would leave it blank.
		int filter = GlStandIn.minFilters.get(first);
		assertTrue(filter == GL10.GL_LINEAR || filter == GL10.GL_NEAREST);
	}

	@Test
	public void textureOfNoImageAndSampleSizeZero() {
		surface(800, 480);
		openArchive();
		// Offset 0 holds the header, not an image, so no texture (0) is made; a sample size of 0
		// still loads but logs an error.
		assertEquals(0, bridge.Texture_load(0, 16, 1));
		assertTrue(bridge.Texture_load(PNG_AT, PNG_SIZE, 0) > 0);
		assertEquals(Arrays.asList("nativeError Try to load a texture with a sampleSize of 0"), calls());
	}

	@Test
	public void soundEffects() {
		openArchive();
		int sound = bridge.Sound_load(WAV_AT, WAV_SIZE, 4);
		assertTrue(sound > 0);
		bridge.Sound_setVolume(sound, 0.5f);
		bridge.Sound_setLooping(sound, true);
		bridge.Sound_play(sound);
		assertTrue(bridge.Sound_isPlaying(sound));
		assertEquals(0.5f, bridge.Sound_getVolume(sound), 0);
		bridge.Sound_stop(sound);
		assertFalse(bridge.Sound_isPlaying(sound));
		bridge.Sound_delete(sound);
		assertEquals(Arrays.asList("play 0.5 -1 1.0", "stop 1"), SoundPoolRecorder.calls);
		assertTrue(calls().isEmpty());
	}

	@Test
	public void soundRules() {
		// Without an archive name, loading a sound gives 0.
		assertEquals(0, bridge.Sound_load(WAV_AT, WAV_SIZE, 1));
		openArchive();
		int sound = bridge.Sound_load(WAV_AT, WAV_SIZE, 1);
		bridge.Sound_play(sound);
		// Playing a sound that is already playing first stops its stream, as the "stop 1" between
		// the two plays shows.
		bridge.Sound_play(sound);
		// Pitch is kept within SoundPool's rate range of 0.5 to 2.0: 3.0 becomes 2.0 and 0.1
		// becomes 0.5.
		bridge.Sound_setPitch(sound, 3.0f);
		bridge.Sound_setPitch(sound, 0.1f);
		assertEquals(Arrays.asList("play 1.0 0 1.0", "stop 1", "play 1.0 0 1.0", "setRate 1 2.0", "setRate 1 0.5"),
				SoundPoolRecorder.calls);
		// The id after the loaded one was never loaded, and its delete ends in a
		// NullPointerException reported as a native error.
		bridge.Sound_delete(sound + 1);
		assertTrue(calls().contains("nativeError NullPointerException on Sound_delete"));
	}

	@Test
	public void loopingSoundsPauseAndResumeWithTheApp() {
		openArchive();
		int looping = bridge.Sound_load(WAV_AT, WAV_SIZE, 1);
		bridge.Sound_setLooping(looping, true);
		bridge.Sound_play(looping);
		// A second, non-looping sound also plays, but only stream 1, the looping one, is paused
		// and resumed with the activity.
		bridge.Sound_play(bridge.Sound_load(WAV_AT, WAV_SIZE, 1));
		SoundPoolRecorder.calls.clear();
		controller.pause();
		controller.resume();
		assertEquals(Arrays.asList("pause 1", "resume 1"), SoundPoolRecorder.calls);
	}

	@Test
	public void channelSound() {
		openArchive();
		// Three channels make three MediaPlayers, and volume and looping are set on all of them.
		SoundDataMediaPlayer sound = new SoundDataMediaPlayer(activity.getAssetFileDescriptor(), 3);
		assertEquals(3, players.size());
		sound.setVolume(0.5f);
		sound.setLooping(true);
		sound.play();
		assertTrue(sound.isPlaying());
		for (MediaPlayer player : players) {
			assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
			assertTrue(player.isLooping());
		}
		sound.stop();
		assertFalse(sound.isPlaying());
	}

	@Test
	public void channelsPlayRoundRobinAndStopRewindsAll() {
		openArchive();
		SoundDataMediaPlayer sound = new SoundDataMediaPlayer(activity.getAssetFileDescriptor(), 3);
		sound.play();
		// The first play starts players.get(1), not get(0); three plays in turn keep all three
		// players busy.
		assertEquals(Arrays.asList(false, true, false), playing());
		sound.play();
		sound.play();
		assertEquals(Arrays.asList(true, true, true), playing());
		// Moving one player to 300 lets the test see that stop rewinds every player to 0.
		players.get(2).seekTo(300);
		sound.stop();
		// Runs posted work before the checks, since the rewind is only checked after it.
		idle();
		assertEquals(Arrays.asList(false, false, false), playing());
		assertEquals(0, players.get(2).getCurrentPosition());
	}

	private List<Boolean> playing() {
		List<Boolean> playing = new ArrayList<Boolean>();
		for (MediaPlayer player : players)
			playing.add(player.isPlaying());
		return playing;
	}

	@Test
	public void music() throws Exception {
		openArchive();
		int music = bridge.Music_load(WAV_AT, WAV_SIZE);
		assertTrue(music > 0);
		// Music players are set to loop as soon as they are loaded.
		assertTrue(players.get(0).isLooping());
		bridge.Music_setVolume(music, 0.5f);
		bridge.Music_play(music);
		assertTrue(bridge.Music_isPlaying(music));
		bridge.Music_pause(music, true);
		assertFalse(bridge.Music_isPlaying(music));
		bridge.Music_pause(music, false);
		bridge.Music_setPositionMillisec(music, 400);
		bridge.Music_stop(music);
		idle();
		assertFalse(bridge.Music_isPlaying(music));
		assertEquals(0, players.get(0).getCurrentPosition());
		bridge.Music_delete(music);
		assertTrue(calls().isEmpty());
		// With no room for a temp file, the track is streamed from where it lies in the archive.
		File cache = activity.getCacheDir();
		// Replacing the cache directory with a plain file leaves no room for a temp file.
		assertTrue(cache.renameTo(new File(cache.getPath() + ".full")) && cache.createNewFile());
		bridge.Music_load(WAV_AT, WAV_SIZE);
		AssetFileDescriptor archive = activity.getAssetFileDescriptor();
		// The expected source is the archive's own descriptor, at its start offset plus 91, with
		// 844 bytes.
		assertEquals(DataSource.toDataSource(archive.getFileDescriptor(), archive.getStartOffset() + WAV_AT, WAV_SIZE),
				shadowOf(players.get(1)).getDataSource());
	}

	@Test
	public void musicSeekBeforePlayAndAppPauseResumeOnlyWhatPlayed() {
		openArchive();
		int playing = bridge.Music_load(WAV_AT, WAV_SIZE);
		int paused = bridge.Music_load(WAV_AT, WAV_SIZE);
		// A position set before play is kept: the player stands at 300 once the play has run.
		bridge.Music_setPositionMillisec(playing, 300);
		bridge.Music_play(playing);
		idle();
		assertEquals(300, players.get(0).getCurrentPosition());
		bridge.Music_play(paused);
		bridge.Music_pause(paused, true);
		// An app pause stops the playing track, and resume restarts only that one; the track
		// paused by the game stays paused.
		controller.pause();
		assertFalse(bridge.Music_isPlaying(playing));
		controller.resume();
		assertTrue(bridge.Music_isPlaying(playing));
		assertFalse(bridge.Music_isPlaying(paused));
	}

	@Test
	public void saveData() {
		bridge.Save_writeData("level", "3");
		bridge.Save_writeData("score", "10");
		assertEquals("3", bridge.Save_readData("level"));
		// Writing null removes the key, while other keys are kept.
		bridge.Save_writeData("level", null);
		assertNull(bridge.Save_readData("level"));
		assertNull(bridge.Save_readData("never"));
		assertEquals("10", bridge.Save_readData("score"));
		bridge.Save_resetData();
		assertNull(bridge.Save_readData("score"));
	}
}
