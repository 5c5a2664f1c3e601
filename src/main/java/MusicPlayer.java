import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one music track at a time from the bundled MIDI resources.
 * <p>
 * The MIDI payloads are loaded once from /Sounds.bin, stored as byte arrays,
 * and then played through MIDP's {@link Player} API. If playback fails, the
 * track is remembered as pending so it can be retried later.
 */
public final class MusicPlayer
{

    public static void loadTracks() {
        // The tracks are loaded only once; if loading fails, tracks stays null and playTrack
        // throws and marks the track pending.
        if (null == tracks) try {
            DataInputStream stream = new DataInputStream(GameScreen.instance.getClass().getResourceAsStream("/Sounds.bin"));
            // The stored count is one more than the number of tracks.
            tracks = new byte[stream.readShort() - 1][];
            for (int i = 0; i < tracks.length; i++) tracks[i] = GameScreen.readByteArrayInt(stream);
            stream.close();
        } catch (Exception e) {}
    }
    
    static Player player;
    static int currentTrack;
    static byte[][] tracks;
    static boolean muted;
    static int pendingTrack = -1;

    /**
     * Stops the currently active music player if one exists.
     */
    static void stopPlayer() {
        if (null != MusicPlayer.player) {
            try { MusicPlayer.player.stop(); } catch (Exception ignored) {}
            try { MusicPlayer.player.deallocate(); } catch (Exception ignored) {}
            try { MusicPlayer.player.close(); } catch (Exception ignored) {}
            MusicPlayer.player = null;
        }
        pendingTrack = -1;
    }

    /**
     * Tests whether the requested track is already the active running track.
     */
    static boolean isPlayingTrack(int track) {
        try {
            if (MusicPlayer.currentTrack != track) return false;
            else if (null == MusicPlayer.player) return false;
            else if (0 == track) return false;
            return (Player.STARTED == MusicPlayer.player.getState());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Marks a track as pending, even if it is "-1".
     *
     * @param track to play
     */
    public static void setPendingTrack(int track) {
        pendingTrack = track;
    }

    /**
     * Plays the pending track, if one is set.
     */
    public static void playPending() {
        if (pendingTrack >= 0) playTrack(pendingTrack);
    }

    /**
     * Creates or restarts the player for a music track.
     */
    private static void playTrack(int track) {
        // A muted or disabled call returns before pendingTrack is cleared, so the pending track is
        // kept.
        if (muted || !Game.isSoundEnabled()) return;
        else if (track < 0 || track >= 17) return;
        pendingTrack = -1; try {
            // A different track drops the old player entirely rather than reusing it.
            if ((null == player) || (MusicPlayer.currentTrack != track)) stopPlayer();
            if (null == MusicPlayer.player)
                MusicPlayer.player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
            else if (isPlayingTrack(MusicPlayer.currentTrack)) return;
            MusicPlayer.player.start();
            MusicPlayer.currentTrack = track;
            
        } catch (Throwable ignored) {
            stopPlayer();
            // Set after stopPlayer, which clears pendingTrack, so the retry survives.
            MusicPlayer.pendingTrack = track;
        }
    }

    /**
     * Sets the muted state; muting stops the current player.
     *
     * @param value to set
     */
    public static void setMuted(boolean value) {
        if (MusicPlayer.muted == value) return;
        MusicPlayer.muted = value;
        if (MusicPlayer.muted) stopPlayer();
    }
}
