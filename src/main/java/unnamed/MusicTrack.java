package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one of the jar's music tracks, /folder/N.mid or /folder/N.amr by its mime type. A track
 * that cannot be played is reported and skipped.
 */
public final class MusicTrack {
    private Player player;

    public MusicTrack(int loops, String folder, String[] mimeTypes, int track) {
        String path = "/" + folder + "/" + track + (mimeTypes[track].equals("audio/midi") ? ".mid" : ".amr");
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            this.player = Manager.createPlayer(in, mimeTypes[track]);
            this.player.setLoopCount(loops);
            this.player.start();
        } catch (Exception e) {
            System.out.println("music " + path + " skipped: " + e);
            this.player = null;
        }
    }

    public final void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
