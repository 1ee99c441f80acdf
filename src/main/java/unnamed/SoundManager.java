package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Looped MIDI music: the game's tune in state 8, the menu's in any other.
 */
final class SoundManager {

    static boolean enabled;
    /**
     * 0..100 in steps of 20 from the settings screens.
     */
    static int volume;
    static Player player;
    static VolumeControl volumeControl;

    /**
     * Does nothing while music is off. Otherwise closes the old player and loops the tune for
     * state at volume.
     */
    static void play(int state) {
        if (!enabled) {
            return;
        }

        try {
            if (player != null) {
                player.close();
            }

            player = Manager.createPlayer(SoundManager.class.getResourceAsStream(state == 8 ? "/music/game.mid" : "/music/menu.mid"), "audio/midi");
            player.realize();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("play ex = ").append(ex).toString());
        }
    }

    /**
     * Stops playback but keeps player, so that resume from pause can restart the music.
     */
    static void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("stop ex = ").append(ex).toString());
        }
    }

    static void adjustVolume(int delta) {
        volume = Math.max(0, Math.min(100, volume + delta));
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }
}
