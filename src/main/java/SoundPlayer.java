import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one clip at a time through a single Player and listens for end of media so the low tone
 * can be followed by the intro theme.
 */
public final class SoundPlayer implements PlayerListener {
    // Clip and track IDs
    private static final byte CLIP_INTRO_THEME = 3;
    private static final byte CLIP_LOW_TONE = 4;

    private static final int VIBRATE_MS = 500;
    public static boolean vibrating = false;

    private GameMidlet midlet;
    private Display display;
    private Timer vibrateTimer;
    private byte[][] clipData;
    private Player player;
    private boolean introPending;
    private boolean musicPlaying;

    public SoundPlayer(GameMidlet midlet) {
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);

        // Preload the audio data of every clip
        for (int i = 0; i < 7; i++) {
            // Reads the bytes of all seven clips into clipData so later plays use the cache; the
            // players made here are closed at once.
            Player preloaded = createPlayer(i);
            if (preloaded != null) {
                preloaded.close();
            }
        }

        releasePlayer();
        
        musicPlaying = false;
    }

    public final void releasePlayer() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) { }
    }

    public final void closePlayer() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) { }
    }

    public final void dispose() {
        display = null;
        midlet = null;
        System.gc();
    }

    public final void queueIntro() {
        introPending = true;
        // The low tone opens the intro music, so the theme follows it at its end of media.
        musicPlaying = true;
        playClip(CLIP_LOW_TONE);
    }

    public final synchronized void playClip(byte id) {
        // Clips 0 to 2 are the wav clips and are never played here; the call leaves the current
        // player and musicPlaying untouched.
        if (id == 0 || id == 1 || id == 2) {
            return;
        }

        // The flag is set before the old player is closed, so stopClip will not stop the intro
        // theme once it is started.
        if (isIntroTrack(id)) {
            musicPlaying = true;
        }

        try {
            // Only one Player is alive at a time; starting any clip ends the one before it.
            if (player != null) {
                player.close();
            }
            player = createPlayer(id);
            if (player != null) {
                player.start();
            }
        } catch (MediaException ignored) {
        }
    }

    public final void stopClip() {
        // While music is flagged as playing, this leaves the player running; stopTrack clears the
        // flag first so the stop goes through.
        if (player != null && !musicPlaying) {
            try {
                player.stop();
            } catch (MediaException ignored) {
            }
        }
    }

    public final void stopTrack() {
        musicPlaying = false;
        stopClip();
    }

    public final void vibrate() {
        // The flag is static, so a second request within VIBRATE_MS is dropped for every instance;
        // the timer task clears it after 500 ms and ends its timer's thread.
        if (!vibrating) {
            try {
                vibrating = true;
                display.vibrate(VIBRATE_MS);
                vibrateTimer = new Timer();
                vibrateTimer.schedule(new TimerTask() {
                    public final void run() {
                        vibrateTimer.cancel();
                        vibrating = false;
                    }
                }, VIBRATE_MS);
            } catch (Exception e) { }
        }
    }

    public final boolean isIntroTrack(int id) {
        switch (id) {
            case CLIP_INTRO_THEME:
                return true;
            default:
                return false;
        }
    }

    /**
     * Creates a player for the given clip ID.
     * Lazily reads audio data from the resource stream on first use.
     */
    private Player createPlayer(int id) {
        Player player = null;
        String ext = getClipType(id) == 0 ? ".wav" : ".mid";

        if (clipData == null) {
            clipData = new byte[7][];
        }

        try {
            // Each clip is read from its resource once; the ID must be 0 to 6 to fit the
            // seven-slot cache.
            if (clipData[id] == null) {
                DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(getClipName(id)).append(ext).toString()));
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int value;
                    while ((value = dis.read()) >= 0) {
                        bos.write(value);
                    }
                    clipData[id] = bos.toByteArray();
                    bos.close();
                } finally {
                    dis.close();
                }
            }

            // Each player gets its own stream over the shared cached bytes.
            ByteArrayInputStream bis = new ByteArrayInputStream(clipData[id]);
            try {
                player = Manager.createPlayer(bis, getMimeType(getClipType(id)));
                player.addPlayerListener(this);
            } finally {
                bis.close();
            }
        } catch (Exception e) {
        }
        // Returns null if the resource is missing or the player cannot be created.
        return player;
    }

    /**
     * Resolves the resource file name for a clip ID.
     * (Prefix of the audio resource path before the extension)
     */
    private String getClipName(int id) {
        switch (id) {
            case 0: return "collision";
            case 1: return "nos";
            case 2: return "skid";
            case 3: return "introtheme";
            case 4: return "lowtone";
            case 6: return "warningtone";
            // Covers ID 5 and any other unlisted ID.
            default: return "hightone";
        }
    }

    /**
     * Returns the type of audio to play, mainly the file extension.
     * 0 = .wav, 1 = .mid
     */
    private byte getClipType(int id) {
        switch (id) {
            case 0:
            case 1:
            case 2:
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Maps the audio format value to the MIME type passed to Manager.createPlayer.
     * 0 → "audio/x-wav"
     */    
    private String getMimeType(int id) {
        switch (id) {
            case 0:
                return "audio/x-wav";
            default:
                return "audio/midi";
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("stopped")) {
            return;
        }

        // Chains the intro theme only after queueIntro, which flags the music as playing, and
        // when both sound and music are enabled. musicPlaying is cleared here, and playClip sets it
        // again because clip 3 is the intro track.
        if (event.equals("endOfMedia") && introPending && musicPlaying && this.midlet.soundOn && this.midlet.musicEnabled) {
            introPending = false;
            musicPlaying = false;
            playClip(CLIP_INTRO_THEME);
        }
    }
}
