package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
	private Player player;

	/**
	 * Load {@code /sound/<fileName>.mid} for infinite looping playback.
	 * @param fileName sound name without extension
	 */
	public MidiPlayer(final String fileName) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(fileName).append(".mid").toString());
		// If creation fails, player stays null. Later stop and play calls then throw inside their
		// catch-all and do nothing.
		try {
			(this.player = Manager.createPlayer(resourceAsStream, "audio/midi")).setLoopCount(-1);
		}
		catch (MediaException ex) {}
		catch (IOException ex2) {}
	}

	/**
	 * Load {@code /sound/<fileName>.mid} looping
	 * {@code loopCount} times (-1 = infinite).
	 * @param fileName sound name without extension
	 * @param loopCount number of loops
	 */
	public MidiPlayer(final String fileName, final int loopCount) {
		final InputStream resourceAsStream = this.getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(fileName).append(".mid").toString());
		try {
			(this.player = Manager.createPlayer(resourceAsStream, "audio/midi")).setLoopCount(loopCount);
		}
		catch (MediaException ex) {}
		catch (IOException ex2) {}
	}

	final void stop() {
		try {
			this.player.stop();
		}
		catch (Exception ex) {}
	}

	public final void play() {
		// With sound off, nothing starts.
		if (GameCanvas.instance.soundOn) {
			try {
				this.player.start();
			}
			catch (Exception ex) {}
		}
	}
}
