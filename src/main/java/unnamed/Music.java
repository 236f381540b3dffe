/*
 * Plays one looping MIDI track at a time through a single MMAPI Player, closing the old player
 * whenever a different track starts. currentTrack remembers what is playing so a repeated request
 * is ignored, and stop() resets it to -1 so the same track can start again. The volume field runs
 * on a scale that is multiplied by ten for the VolumeControl, and setting it to zero turns music
 * off for later play calls.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Music {

    private byte currentTrack = -1;
    private Player player;
    public boolean musicEnabled = false;
    public int volume = 4;
    private VolumeControl volumeControl;
    public int trackId;

    public Music() {
        trackId = 0;
    }

    public final void play(int track) {
        // -1 stops playback, while 99 leaves whatever is playing untouched.
        if (track == -1) {
            stop();
            return;
        }
        if (track == 99) {
            return;
        }

        if (!musicEnabled) {
            return;
        }

        if (track == currentTrack) {
            return;
        }

        currentTrack = (byte) track;

        InputStream stream = null;
        try {
            // The track number is appended after a literal 0, so track 5 loads "/music/05.mid" and
            // track 12 loads "/music/012.mid".
            stream = getClass().getResourceAsStream("/music/0" + track + ".mid");
            trackId = track;

            if (player != null) {
                player.close();
                player = null;
            }
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // VolumeControl takes 0 to 100, so the default volume 4 becomes level 40.
            volumeControl.setLevel(volume * 10);
            // A loop count of -1 repeats the track until the player is closed.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing the stream is best-effort; any exception here, including when no stream was
        // opened, is ignored.
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        currentTrack = -1;
    }

    public final void setVolume(int vol) {
        try {
            volume = vol;
            if (volume == 0) {
                musicEnabled = false;
            }
            // Before the first play, volumeControl is still null; the exception is caught and
            // printed, but the new volume is kept and applied by the next play.
            volumeControl.setLevel(volume * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
