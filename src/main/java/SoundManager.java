import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sound effects (WAV) and one looping music track (MIDI) through MMAPI. A player that
 * can't be made or started, as on a machine with no audio device, is skipped.
 */
public final class SoundManager {
	static SoundManager instance;
	Vector sounds;
	int lastSound;
	Player effectPlayer;
	int track;
	byte[] trackData;
	Player trackPlayer;
	
	private SoundManager() {
		this.sounds = new Vector();
		this.lastSound = -1;
		this.track = -1;
	}
	
	static SoundManager getInstance(final Object owner, final int channels, final int flags) {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}
	
	/**
	 * Adds an effect; type 1 is WAV.
	 */
	final void addSound(final byte[] data, final int type) {
		this.sounds.addElement(data);
	}
	
	final void playSound(final int index) {
		if (index >= this.sounds.size()) {
			return;
		}
		this.lastSound = index;
		close(this.effectPlayer);
		this.effectPlayer = start((byte[])this.sounds.elementAt(index), "audio/x-wav", 1);
	}
	
	final void loadTrack(final int track, final byte[] data) {
		this.track = track;
		this.trackData = data;
	}
	
	final void playTrack() {
		close(this.trackPlayer);
		this.trackPlayer = start(this.trackData, "audio/midi", -1);
	}
	
	final void stopTrack() {
		close(this.trackPlayer);
		this.trackPlayer = null;
	}
	
	private static Player start(final byte[] data, final String type, final int loops) {
		if (data == null) {
			return null;
		}
		try {
			final Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			player.setLoopCount(loops);
			player.start();
			return player;
		}
		catch (Throwable ex) {
			return null;
		}
	}
	
	private static void close(final Player player) {
		if (player != null) {
			try {
				player.close();
			}
			catch (Throwable ex) {}
		}
	}
}
