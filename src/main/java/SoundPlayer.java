import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// The music: one MIDI player at a time. With no audio device it prints a line and stays silent.
public class SoundPlayer {
	Player player;

	// loopCount -1 loops forever, 1 plays once
	public void play(String resourcePath, int loopCount) {
		stop();
		boolean failed = false;
		String problem = null;
		try {
			InputStream in = getClass().getResourceAsStream(resourcePath);
			if (in == null) {
				System.out.println("cannot play music " + resourcePath + ": no such resource");
				return;
			}
			this.player = Manager.createPlayer(in, "audio/midi");
			if (this.player.getState() == Player.CLOSED) {
				// MicroEmulator hands back a closed player when it finds no MIDI device
				failed = true;
				problem = "no MIDI device";
			} else {
				this.player.realize();
				this.player.prefetch();
				this.player.setLoopCount(loopCount);
				this.player.start();
			}
		} catch (MediaException e) {
			failed = true;
			problem = e.getMessage();
		} catch (IOException e) {
			failed = true;
			problem = e.getMessage();
		} catch (RuntimeException e) {
			failed = true;
			problem = e.getMessage();
		}
		if (failed) {
			// a player that cannot start is dropped, so pause and resume do nothing
			System.out.println("cannot play music " + resourcePath + ": " + problem);
			stop();
		}
	}

	public void stop() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.close();
		} catch (RuntimeException e) {
			System.out.println("cannot stop music: " + e.getMessage());
		}
		this.player = null;
	}

	public void pause() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (MediaException e) {
			System.out.println("cannot pause music: " + e.getMessage());
		} catch (RuntimeException e) {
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
		} catch (RuntimeException e) {
			System.out.println("cannot play music: " + e.getMessage());
		}
	}
}
