/*
 * Canvas base for full-screen game screens that turns device key codes into a small set of game
 * key numbers and plays MIDI sounds from a static player pool shared by all screens. The
 * constructor stores the midlet in a static field, probes for MIDI support, then calls loadSounds,
 * which needs midiSupported set first. Platform key callbacks go through toGameKey and then to
 * onKeyPressed, onKeyRepeated or onKeyReleased, which subclasses override. playSound and stopSound
 * share currentSound so the previous track is stopped before another starts. Music is gated by the
 * midlet's musicOn flag and vibration by sfxOn.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 *  Base game screen which supports tolerant key
 *  events handling and sound framework.
 */
public abstract class GameScreen extends GameCanvas {

    /**
     * Sprite transform constants indexed by drawRotatedRegion's transIndex; valid indexes are 0 to
     * 11, and the last four entries repeat mirrored transforms from the first eight.
     */
    public static int [] transforms = new int[] {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90
    };
    /**
     * Set by the constructor's probe; while false, loadSounds builds no players and playSound and
     * stopSound skip every player call.
     */
    private static boolean midiSupported = false;
    /**
     * While false, loadSounds only realizes each player, and playSound does the prefetch just
     * before starting it.
     */
    private static boolean prefetchEnabled = false;
    /**
     * Index of the sound last passed to playSound, or -1 after stopSound; stopSound uses it to
     * pick the player to stop.
     */
    private int currentSound;
    /**
     * Static, so every screen instance shares one array of nine realized MIDI players, one per
     * chunk of the sound resource.
     */
    private static Player[] players;
    /**
     * Overwritten by each screen that is constructed; vibrate reads its display.
     */
    public static FrancisMidlet midlet;

    /**
     *  Creates a new GameScreen.
     *
     *  @param midlet  Francis midlet
     */
    public GameScreen(FrancisMidlet midlet) {
        // Passing false keeps key events flowing to keyPressed and the other key callbacks instead
        // of suppressing them for getKeyStates polling.
        super(false);
        setFullScreenMode(true);
        GameScreen.midlet = midlet;

        // Class.forName throws when the media API is absent, and the Throwable catch then leaves
        // midiSupported false so the game runs without sound; loadSounds runs only after this
        // check.
        try {
            if (Class.forName("javax.microedition.media.Manager") != null) {
                String[] formats = Manager.getSupportedProtocols("audio/midi");
                midiSupported = (formats != null && formats.length > 0);
            }
        } catch (Throwable e) {
        }
        // pre-load sounds
        GameScreen.loadSounds();
    }

    /**
     *  Plays a background sound.
     * 
     *  @param soundID  sound index
     *  @category sound
     */
    public final void playSound(int soundID) {
        // IDs above 3 are ignored, so playSound can start only the first four players.
        if (FrancisMidlet.musicOn) {
            if (soundID <= 3) {
                if (midiSupported) {
                    // Stopping the previous sound first keeps at most one player running.
                    stopSound();
                    try {
						// A negative ID, or a slot left null by a failed load, throws inside the
						// try and the exception is swallowed.
						Player p = players[soundID];
						p.prefetch();
						p.start();
                    } catch (Exception e) {
                    }
                }
            // Recorded even without MIDI support, so a later stopSound just resets it to -1
            // without touching the players.
            currentSound = soundID;
            }
        }
    }

    /**
     *  Stops a previously playing sound.
     *  
     *  @category sound
     */
    public final void stopSound() {
        try {
            // Stop followed by deallocate releases prefetched resources, which is why playSound
            // prefetches again before every start.
            if (currentSound != -1) {
                if (midiSupported) 
                    players[currentSound].stop();
                if (midiSupported) 
                    players[currentSound].deallocate();
            }
            currentSound = -1;
        } catch (Exception e) {
        }
    }

    /**
     *  Convert a device key code to a game key constant.
     *  Console like tolerant key events handling.
     *
     *  @param keyCode device key code
     *  @category input
     *  @return game key constant
     */
    private int toGameKey(int keyCode) {
        // Keys that match no case and no mapped game action give -1.
        int gameKey = -1;
        // Raw codes are checked before game actions, so 21, 22 and their negatives win over any
        // game action the device gives them; for example, -22 and 22 both give 12.
        switch (keyCode) {
            case -22:
            case 22:
                gameKey = 12;
                break;
            case -21:
            case 21:
                gameKey = 13;
                break;
            case KEY_POUND:
                gameKey = 11;
                break;
            case KEY_STAR:
                gameKey = 10;
                break;

            // Digit keys give their own value 0 to 9; KEY_NUM9 reaches 9 by break rather than
            // return.
            case KEY_NUM0:
                return 0x0;
            case KEY_NUM1:
                return 0x1;
            case KEY_NUM2:
                return 0x2;
            case KEY_NUM3:
                return 0x3;
            case KEY_NUM4:
                return 0x4;
            case KEY_NUM5:
                return 0x5;
            case KEY_NUM6:
                return 0x6;
            case KEY_NUM7:
                return 0x7;
            case KEY_NUM8:
                return 0x8;
            case KEY_NUM9:
                gameKey = 9;
                break;
            default:
                // Any other key falls back to the canvas game action, with UP, LEFT, RIGHT, DOWN
                // and FIRE mapped to 17, 15, 16, 18 and 19.
                switch (getGameAction(keyCode)) {
                    case UP:
                        gameKey = 17;
                        break;
                    case LEFT:
                        gameKey = 15;
                        break;
                    case RIGHT:
                        gameKey = 16;
                        break;
                    case DOWN:
                        gameKey = 18;
                        break;
                    case FIRE:
                        gameKey = 19;
                        break;
                }
                break;
        }
        return gameKey;
    }

    /**
     * Final, so subclasses only ever receive translated keys through the on-hooks.
     */
    public final void keyPressed(int keyCode) {
        onKeyPressed(toGameKey(keyCode));
    }

    public final void keyRepeated(int keyCode) {
        onKeyRepeated(toGameKey(keyCode));
    }

    public final void keyReleased(int keyCode) {
        onKeyReleased(toGameKey(keyCode));
    }


    /**
     * Empty hooks for subclasses; each receives the toGameKey value, which may be -1.
     */
    public void onKeyReleased(int keyCode) {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyRepeated(int keyCode) {
    }


    /**
     * Vibrator
     */
    public final static void vibrate(
            int soundId, int millis) {

        // Gated by sfxOn rather than musicOn, and the duration is doubled, so a call with 100 asks
        // for 200 ms.
        if (FrancisMidlet.sfxOn) {
            midlet.display.vibrate(millis << 1);
        }
    }

    /**
     * Loads sounds and prepares them.
     */
    public final static void loadSounds() {
        // Loads at most once: a non-null array returns early, so later screens reuse the same
        // players.
        if (players != null) {
            return;
        }
        // The reader is closed after the catch, so it is closed even when loading fails or MIDI is
        // unsupported.
        ChunkReader reader = new ChunkReader("/res/k");
        try {
            if (midiSupported) {
                // One player per consecutive chunk; if creation fails partway, the array keeps the
                // players already made plus null slots, and no later call rebuilds it.
                players = new Player[9];
                for (int i = 0; i < players.length; i++) {
                    byte[] buffer = reader.readChunk();
                    ByteArrayInputStream input =
                            new ByteArrayInputStream(buffer);

                    Player player =
                            Manager.createPlayer(
                            input, "audio/midi");

                    // Realize prepares each player without acquiring playback resources; prefetch
                    // is left to playSound unless prefetchEnabled is set.
                    player.realize();
                    if (prefetchEnabled) {
                        player.prefetch();
                    }

                    players[i] = player;
                    input.close();
                }
            }
        } catch (Throwable e) {
        }
        reader.close();
    }

    /**
     * Releases sounds.
     */
    public final static void releaseSounds() {
        if (players == null) {
            return;
        }
        if (players[0] != null) {
            players[0].close();
            players[0] = null;
        }
    }

    public final void repaintScreen() {
        // Repaints only a fixed 128 by 116 area at the origin, not the whole full-screen canvas.
        repaint(0, 0, 128, 116);
    }

    public final void flushRepaints() {
        serviceRepaints();
    }

    /**
     * Makes this canvas current, then serviceRepaints blocks until the queued repaint has been
     * painted, so the screen is drawn before show returns.
     */
    public final void show(Display display) {
        display.setCurrent(this);
        repaintScreen();
        flushRepaints();
    }

    public final static void drawRotatedRegion(
            Graphics g, Image src,
            int x, int y,
            int anchor,
            int transIndex) {

        // Draws the whole image with the transform at transIndex; an index outside 0 to 11 throws
        // ArrayIndexOutOfBoundsException.
        g.drawRegion(src, 0, 0,
                src.getWidth(), src.getHeight(),
                transforms[transIndex],
                x, y, anchor);
    }
}
