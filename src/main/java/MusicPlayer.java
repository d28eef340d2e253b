import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds one player slot, so index must be 0.
 */
public final class MusicPlayer {

	InputStream[] streams = null;
	Player[] players = null;

	public MusicPlayer() {
		players = new Player[1];
		streams = new InputStream[1];
	}

	// loads a MIDI resource that loops forever once started
	public final void loadSound(int index, String fileName) {
		try {
			streams[index] = getClass().getResourceAsStream(fileName);
			players[index] = Manager.createPlayer(streams[index], "audio/midi");
			players[index].realize();
			// A loop count of -1 repeats indefinitely. Media and I/O errors are swallowed, leaving
			// the slot as it was, so a slot with no player is skipped below.
			players[index].setLoopCount(-1);
			players[index].prefetch();
		}
		catch (MediaException ex) {}
		catch (IOException ex) {}
	}

	public final void pauseMedia(int index) {
		try {
			if (players[index] != null) {
				players[index].stop();
			}
		}
		catch (MediaException ex) {}
	}

	public final void resumeMedia(int index) {
		try {
			if (players[index] != null) {
				players[index].start();
			}
		}
		catch (MediaException ex) {}
	}

	public final void release() {
		// Closes and clears the single slot.
		for (int i = 0; i <= 0; i++) {
			if (players[i] != null) {
				players[i].close();
			}
			try {
				streams[i].close();
			}
			catch (IOException ex) {}
			players[i] = null;
		}
	}
}
