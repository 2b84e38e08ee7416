import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// The music: one MIDI player at a time. With no audio device it prints a line and stays silent.
public class SoundPlayer {
	Player player;

	// loopCount -1 loops forever, 1 plays once
	public void play(String resourcePath, int loopCount) {
		// Any previous player is closed first, so at most one player exists.
		stop();
		try {
			InputStream in = getClass().getResourceAsStream(resourcePath);
			// A missing resource takes the same path as a failed player.
			if (in == null) {
				throw new MediaException("no such resource");
			}
			this.player = Manager.createPlayer(in, "audio/midi");
			if (this.player.getState() == Player.CLOSED) {
				// MicroEmulator hands back a closed player when it finds no MIDI device
				throw new MediaException("no MIDI device");
			}
			this.player.realize();
			this.player.prefetch();
			// The loop count is set before start, because a started player refuses it.
			this.player.setLoopCount(loopCount);
			this.player.start();
		} catch (Exception e) {
			// a player that cannot start is closed and dropped, so pause and resume do nothing
			System.out.println("cannot play music " + resourcePath + ": " + e.getMessage());
			stop();
		}
	}

	public void stop() {
		if (this.player != null) {
			this.player.close();
			this.player = null;
		}
	}

	public void pause() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (MediaException e) {
			System.out.println("cannot pause music: " + e.getMessage());
		}
	}

	public void resume() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.start();
		} catch (MediaException e) {
			System.out.println("cannot play music: " + e.getMessage());
		}
	}
}
