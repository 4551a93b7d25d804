/*
 * Runs one race on a 128x116 canvas: it loads the track layers and car graphics behind a progress
 * screen, then builds the player and an optional AI or replay opponent, and then drives a timed
 * state machine from a periodic timer. run moves through state 0 (loading), 1 (post-load slide), 2
 * (fade), 3 (countdown), 4 (racing) and 5 (closing wipe). While racing, run calls advance, which
 * steps the cars in 30 ms slices; moveCar, tryMove and resolveContact detect mask collisions and
 * apply impulses. Three TileMap layers follow the focus car and share one buffer, and paint draws
 * them with shadows, cars, lap readout and speed bar. loadLevel and loadGraphics must run before
 * setupMatch, because the cars are built on the loaded map.
 */
package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers such as repaintScreen, flushRepaints, playSound, vibrate and drawRotatedRegion aren't
 * defined here, so they are inherited.
 */
public final class GameView extends GameScreen implements Runnable {
    public FrancisMidlet midlet2 = null;
    public Car player = null;
    public Car opponent = null;
    public Car focus = null;
    /**
     * Index 0 is the player and index 1 the opponent when there is one; drawCar and drawShadow use
     * the same index into carImages.
     */
    public Car[] cars = null;
    /**
     * Collision masks per car frame, indexed [frame][x][y] as built by buildMask; being static,
     * they stay loaded for later races and loadGraphics skips rebuilding them.
     */
    public static boolean[][][] masks = null;
    /**
     * Recreated by resume and cleared by stopTimer; both are synchronized on this view, so the two
     * can't run at the same time.
     */
    public PeriodicTask timer = null;
    public Image[][] carImages = null;
    public Image[] shadowImages = null;
    public Image[] effectImages = null;
    /**
     * Two images picked by markerIndex, which advance sets to 1 while the player trails in an AI
     * race and to 0 otherwise.
     */
    public static Image[] markerImages = null;
    public static int markerIndex = 0;
    /**
     * Current boost-effect frame, advanced by tickAnimation whenever frameTimer runs out, so each
     * frame shows for about 100 ms.
     */
    public int frameIndex = 0;
    public int frameTimer = 100;
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] countdownWords = null;
    /**
     * Ten-character template for the lap readout: slot 0 holds a sign or a space, slots 1-2 the
     * minutes, 4-5 the seconds and 7-9 the milliseconds, while ':' and '.' never change.
     */
    public char[] statusText = {
        ' ',
        ' ',
        ' ',
        ':',
        ' ',
        ' ',
        '.',
        ' ',
        ' ',
        ' '
    };
    /**
     * Remaining display time of the lap readout; moveCar sets it to 3000 and tickAnimation counts
     * it down, and run derives the blink and fade from it.
     */
    public int lapTimeMillis = 0;
    /**
     * These four vectors are per-instance scratch space, overwritten by every collision response
     * in tryMove and resolveContact.
     */
    public Vec3 contactVelocity = null;
    public Vec3 normal = null;
    public Vec3 arm = null;
    public Vec3 otherArm = null;
    public TrackData map = null;
    /**
     * Ground, road and front layers, built once by loadLevel; later tracks only reload their maps.
     */
    public TileMap boardBack = null;
    public TileMap boardMid = null;
    public TileMap boardFront = null;
    /**
     * 0 races the player alone, 1 adds an AI-driven opponent, 2 adds an opponent that replays
     * recorded data.
     */
    public int raceMode = 0;
    /**
     * 0 loading, 1 post-load slide, 2 fade, 3 countdown, 4 racing, 5 closing wipe; endGame leaves
     * it at -1.
     */
    public int state = 0;
    public int stateTimer = 0;
    public int progress = 0;
    public int progressMax = 0;
    /**
     * Holds an alpha in the top byte during the countdown and lap readout, or a shade in bits
     * 12-15 during the state-2 fade; in this class paint only checks it against zero.
     */
    public int fadeColor = 0;
    public int countdownIndex = 0;
    /**
     * Countdown word drawn by paint; the last word stays set into state 4 until run's timer clears
     * it.
     */
    public String banner = null;
    public int slideOffset = 0;
    public long lastTime = 0L;
    public long deltaTime = 0L;
    /**
     * Time of the last overtake sound, used to space those sounds at least 1000 ms apart.
     */
    public long lastMessageTime = 0L;
    /**
     * Set when a pause arrives during states 0 or 1; run delays the actual pause until the slide
     * ends, and a key press clears it.
     */
    public boolean pauseRequested = false;
    public boolean penalty = false;
    /**
     * Set by an early press during the last countdown word; while true, run keeps the player's
     * boost at 65536 and drawCar shows the effect.
     */
    public boolean perfectStart = false;
    /**
     * Lets the game hide its own screen (pause menu, results) without hideNotify pausing again;
     * hideNotify consumes it once.
     */
    public boolean skipHide = false;
    /**
     * 17 shades from dark to bright, indexed by the speed bar's width.
     */
    public static final int[] speedColors = {
        0x080600, 0x140f00, 0x211900, 0x302400, 
        0x403100, 0x513e00, 0x644b00, 0x765a00, 
        0x896800, 0x9c7500, 0xad8300, 0xbe9100, 
        0xcf9d00, 0xdea800, 0xebb200, 0xf7ba00, 
        0xffc100};
    /**
     * AI difficulty per race index; setupMatch reads it with its race argument, so race must be 0
     * to 6.
     */
    public static final byte[] difficultyTable = {
        0,
        1,
        2,
        1,
        1,
        1,
        1
    };
    /**
     * Opponent upgrade levels per race, one column for each upgrade slot 0, 1 and 2; only levels
     * above 1 are applied.
     */
    public static final byte[][] upgradeTable = {
        {
            3,
            3,
            3
        },
        {
            3,
            2,
            2
        },
        {
            3,
            2,
            2
        },
        {
            4,
            2,
            3
        },
        {
            3,
            3,
            3
        },
        {
            4,
            3,
            3
        },
        {
            4,
            2,
            3
        }
    };
    public static final int[] offsetX = {
        0, 128, 128, 0
    };
    public static final int[] offsetY = {
        0, 0, 116, 116
    };
    /**
     * Fixed point above the map from which drawShadow projects airborne cars onto the ground.
     */
    public Vec3 cameraOrigin = null;
    /**
     * Reused by drawShadow for the camera-to-car direction on every draw.
     */
    public Vec3 cameraDelta = new Vec3();
    /**
     * Moment pause() stopped the timer; 0 means no pause is pending, and adjustForPause resets it
     * once used.
     */
    private long pauseStartTime = 0L;
    /**
     * Menu index of the loaded track, kept before loadLevel subtracts 7 for backward tracks, so
     * drawLoading names the entry the user picked.
     */
    public int level = 0;

    /**
     * Allocates the collision scratch vectors and reads shared lookup tables for TrackData and
     * Vec3 through one resource reader, closing it once both have read; tracks and images come
     * later from loadLevel and loadGraphics.
     */
    public GameView(FrancisMidlet midlet2) {
        super(midlet2);
        this.midlet2 = midlet2;
        contactVelocity = new Vec3();
        normal = new Vec3();
        arm = new Vec3();
        otherArm = new Vec3();
        cameraOrigin = new Vec3(524288, 524288, 100000);
        ChunkReader tables = new ChunkReader("/res/j");
        TrackData.loadTables(tables);
        Vec3.loadTables(tables);
        tables.close();
        System.gc();
    }

    /**
     * Builds the cars for a race; each Car is created on map, placed with map.step and turned to
     * the track heading. Player upgrade slots apply only at level 2 or more, in slot order 2, 0,
     * 1. Mode 1 makes an assisted opponent tuned by race's rows of difficultyTable and
     * upgradeTable. Modes 0 and 2 call player.startRecording instead, and mode 2 also marks the
     * opponent for playback.
     */
    public final void setupMatch(int mode, int race, byte[] upgrades) {
        raceMode = mode;
        player = new Car(map, this);
        player.recording = true;
        focus = player;
        map.step(player);
        player.heading = player.trackHeading;
        if (upgrades[2] >= 2) {
            player.applyUpgrade(2, upgrades[2]);
        }
        if (upgrades[0] >= 2) {
            player.applyUpgrade(0, upgrades[0]);
        }
        if (upgrades[1] >= 2) {
            player.applyUpgrade(1, upgrades[1]);
        }
        if (raceMode != 0) {
            // sideFlag is set before map.step so the opponent's placement uses that side.
            opponent = new Car(map, this);
            opponent.sideFlag = true;
            map.step(opponent);
            opponent.heading = opponent.trackHeading;
            cars = (new Car[] {
                player, opponent
            });
        } else {
            cars = (new Car[] {
                player
            });
            opponent = null;
        }
        if (raceMode == 1) {
            opponent.assisted = true;
            opponent.difficulty = difficultyTable[race];
            // Unlike the player's slots, the opponent's are applied in order 0, 1, 2 and only when
            // the level exceeds 1.
            if (upgradeTable[race][0] > 1) {
                opponent.applyUpgrade(0, upgradeTable[race][0]);
            }
            if (upgradeTable[race][1] > 1) {
                opponent.applyUpgrade(1, upgradeTable[race][1]);
            }
            if (upgradeTable[race][2] > 1) {
                opponent.applyUpgrade(2, upgradeTable[race][2]);
                return;
            }
        } else {
            if (mode == 2) {
                opponent.playing = true;
            }
            player.startRecording();
        }
    }

    /**
     * Needs setupMatch to have created the opponent. It clears sideFlag, places the car again with
     * map.step and the track heading, then passes it the replay bytes.
     */
    public final void applyOpponentData(byte[] replay) {
        opponent.sideFlag = false;
        map.step(opponent);
        opponent.heading = opponent.trackHeading;
        opponent.loadReplay(replay);
    }

    /**
     * Replaces any running timer with a new PeriodicTask that drives run, and clears both player
     * input flags so a key held while the view was hidden doesn't stay down.
     */
    public final synchronized void resume() {
        stopTimer();
        timer = new PeriodicTask(this, 70);
        skipHide = false;
        if (player != null && player.flags != null) {
            player.flags[0] = false;
            player.flags[1] = false;
        }
    }

    public final synchronized void stopTimer() {
        // Safe to call repeatedly: once the timer is stopped it is nulled, so a second call does
        // nothing.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * Resets lastTime and both cars' clocks to a single reading of the system clock; run calls it
     * as the final countdown word clears, so the race clocks start together.
     */
    private void syncClocks() {
        long now = System.currentTimeMillis();
        lastTime = now;
        player.resetClock(now);
        if (opponent != null) {
            opponent.resetClock(now);
        }
    }

    /**
     * Moves both cars' checkpointTime forward by the time since lastTime so the current lap
     * excludes the gap; e.g. lastTime 10000 and now 14000 adds 4000. If pause() recorded a start,
     * each clock advances by the whole pause and the record is cleared. lastTime is set last so
     * the next run delta excludes the gap.
     */
    private void adjustForPause() {
        player.checkpointTime -= lastTime - System.currentTimeMillis();
        if (opponent != null) {
            opponent.checkpointTime -= lastTime - System.currentTimeMillis();
        }
        if (pauseStartTime != 0L) {
            long pausedFor = System.currentTimeMillis() - pauseStartTime;
            pauseStartTime = 0L;
            player.clock += pausedFor;
            if (opponent != null) {
                opponent.clock += pausedFor;
            }
        }
        lastTime = System.currentTimeMillis();
    }

    /**
     * In fade, countdown or racing it stops the timer, stores the pause moment for adjustForPause
     * and shows the main menu, setting skipHide so the resulting hideNotify doesn't pause again.
     * In loading or the slide it only records the request, which run acts on when the slide ends.
     * Other states are ignored.
     */
    public final void pause() {
        if (state == 4 || state == 3 || state == 2) {
            stopTimer();
            pauseStartTime = System.currentTimeMillis();
            skipHide = true;
            midlet2.showMainMenu();
        } else if (state == 0 || state == 1) {
            pauseRequested = true;
            return;
        }
    }

    /**
     * Canvas callback: pauses unless the game hid the screen itself, in which case the flag is
     * used up once.
     */
    public final void hideNotify() {
        if (skipHide) {
            skipHide = false;
            return;
        } else {
            pause();
            return;
        }
    }

    /**
     * Restarts the timer whenever the canvas becomes visible again.
     */
    public final void showNotify() {
        resume();
    }

    /**
     * Timer tick: advances the state machine by the real time since the last tick, points the
     * three layers at the focus car, redraws them and repaints. The slide and the banner timer
     * subtract at most 100 ms per tick so a slow frame can't skip them; fade, countdown and wipe
     * use the full delta. Nothing runs until a player and map exist, and any exception ends the
     * tick without drawing.
     */
    public final void run() {
        if (player == null || map == null) {
            return;
        }
        try {
            // while paused only the intro state keeps advancing; the screen is still redrawn
            if (!pauseRequested || state == 1) {
                long now = System.currentTimeMillis();
                deltaTime = now - lastTime;
                lastTime = now;
                if (state == 1) {
                    stateTimer -= deltaTime <= 100L ? deltaTime : 100L;
                    if (stateTimer >= 0) {
                        // Offset grows toward 50 as stateTimer falls toward 0; e.g. 400 ms left
                        // gives 50*600/1000 = 30. The early return skips layer work while the
                        // loading screen is up.
                        slideOffset = 50 * (1000 - stateTimer) / 1000;
                        repaintScreen();
                        flushRepaints();
                        return;
                    }
                    // Slide over: start the 2000 ms fade, then carry out any pause requested
                    // during loading, now that pause() acts in state 2.
                    state = 2;
                    stateTimer = 2000;
                    if (pauseRequested) {
                        pauseRequested = false;
                        pause();
                    }
                }
                if (state == 4) {
                    // This timer only runs while the last countdown word is shown or after the
                    // player has finished and is driven by the AI.
                    if (banner != null || player.assisted) {
                        stateTimer -= deltaTime <= 100L ? deltaTime : 100L;
                        // The perfect-start boost ends once under 500 ms of the word remain; with
                        // the 1000 ms from showCountdownWord it lasts about the first 500 ms of
                        // the race.
                        if (banner != null && stateTimer - 500 < 0) {
                            perfectStart = false;
                        }
                        // First expiry clears the word and restarts the clocks; a later one, after
                        // finishPlayer set 750 ms, starts the 1500 ms closing wipe.
                        if (stateTimer < 0) {
                            if (banner != null) {
                                banner = null;
                                syncClocks();
                            } else {
                                lapTimeMillis = 0;
                                state = 5;
                                stateTimer = 1500;
                                slideOffset = 0;
                            }
                        }
                    }
                    if (perfectStart) {
                        player.boost = 65536;
                    }
                    tickAnimation((int) deltaTime);
                    advance((int) deltaTime);
                    // Readout timing: from 3000 down to 2400 it blinks every 250 ms (2700/250 = 10
                    // is even, so hidden), stays fully on down to 1500, then fades; at 750 the
                    // alpha is 255*750/1500 = 127.
                    if (lapTimeMillis > 0) {
                        if (lapTimeMillis > 2400 && (lapTimeMillis / 250) % 2 == 0) {
                            fadeColor = 0;
                        } else {
                            fadeColor = 0xff000000;
                        }
                        if (lapTimeMillis < 1500) {
                            int alpha;
                            if ((alpha = (255 * lapTimeMillis) / 1500) < 0) {
                                alpha = 0;
                            }
                            fadeColor = alpha << 24;
                        }
                    }
                } else if (state == 3) {
                    // Countdown: each word slides from offset 79 to 0 over its first 500 ms (600
                    // left gives 158*100/1000 = 15), then fades out with alpha 255*stateTimer/500.
                    stateTimer = (int) (stateTimer - deltaTime);
                    if (stateTimer > 500) {
                        slideOffset = (158 * (stateTimer - 500)) / 1000;
                        slideOffset = slideOffset >= 0 ? slideOffset : 0;
                    } else {
                        slideOffset = 0;
                        int alpha;
                        if ((alpha = (255 * stateTimer) / 500) < 0) {
                            alpha = 0;
                        }
                        fadeColor = alpha << 24;
                    }
                    // Only the first press of flags[0] counts: pressing during the word where
                    // countdownIndex is 1 earns a perfect start, pressing earlier sets penalty,
                    // and either flag stops further checks.
                    if (!perfectStart && !penalty) {
                        if (countdownIndex == 1) {
                            if (player.flags[0]) {
                                perfectStart = true;
                            }
                        } else if (player.flags[0]) {
                            penalty = true;
                        }
                    }
                    // Word expired: show the next one; when the index reaches 0 the race begins,
                    // both cars' lap timers are set to the same instant and a perfect start
                    // vibrates.
                    if (stateTimer <= 0) {
                        countdownIndex--;
                        showCountdownWord();
                        if (countdownIndex <= 0) {
                            player.checkpointTime = System.currentTimeMillis();
                            if (opponent != null) {
                                opponent.checkpointTime = player.checkpointTime;
                            }
                            slideOffset = 0;
                            state = 4;
                            if (perfectStart) {
                                vibrate(65, 500);
                            }
                        }
                    }
                } else if (state == 2) {
                    // Fade: stateTimer from 2000 to 0 gives a shade from 15 to 0 in bits 12-15 of
                    // fadeColor; e.g. 1000 ms left gives 7 << 12 = 0x7000.
                    stateTimer = (int) (stateTimer - deltaTime);
                    int shade;
                    if ((shade = (15 * stateTimer) / 2000) < 0) {
                        shade = 0;
                    }
                    fadeColor = shade << 12;
                    if (stateTimer <= 0) {
                        startCountdown();
                    }
                } else if (state == 5) {
                    // Closing wipe: slideOffset grows from 0 to 266 over 1500 ms (750 left gives
                    // 133), then endGame hands over to the results screen.
                    stateTimer = (int) (stateTimer - deltaTime);
                    if (stateTimer <= 0) {
                        endGame();
                    } else {
                        slideOffset = 266 - ((266 * stateTimer) / 1500);
                    }
                }
            }
            // All three needsRedraw results are taken before any redraw, and the layers are then
            // redrawn back to front.
            updateLayers();
            boolean frontRedraw = boardFront.needsRedraw();
            boolean midRedraw = boardMid.needsRedraw();
            boolean backRedraw = boardBack.needsRedraw();
            boardBack.redraw(backRedraw);
            boardMid.redraw(midRedraw);
            boardFront.redraw(frontRedraw);
            repaintScreen();
            flushRepaints();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Points all three layers at the focus car's pixel position, including its slide offsets, and
     * moves them by a velocity-based offset. While the finished player is AI-driven, or during the
     * wipe, the layers get only a zero move and keep their last focus.
     */
    public final void updateLayers() {
        if (player.assisted || state == 5) {
            boardFront.moveFocus(0, 0);
            boardMid.moveFocus(0, 0);
            boardBack.moveFocus(0, 0);
            return;
        }
        if (focus != null) {
            // Velocity is refreshed first in phase 0 because the offset below is derived from it.
            if (focus.phase == 0) {
                focus.updateVelocity();
            }
            int x = TrackData.fromFixed(focus.posX + focus.slideX);
            int y = TrackData.fromFixed(focus.posY + focus.slideY);
            int aheadX = 0;
            int aheadY = 0;
            if (focus.phase == 0) {
                // look ahead in the direction of travel, clamped to 30 pixels
                aheadX = -30 * focus.velocity.x / 250000;
                aheadY = -30 * focus.velocity.y / 250000;
                // e.g. a velocity.x of -125000 gives 15 pixels, while 300000 gives -36 and is
                // clamped to -30.
                aheadX = aheadX > 30 ? 30 : aheadX;
                aheadX = aheadX < -30 ? -30 : aheadX;
                aheadY = aheadY > 30 ? 30 : aheadY;
                aheadY = aheadY < -30 ? -30 : aheadY;
            }
            boardFront.setFocus(x, y);
            boardFront.moveFocus(aheadX, aheadY);
            boardMid.setFocus(x, y);
            boardMid.moveFocus(aheadX, aheadY);
            boardBack.setFocus(x, y);
            boardBack.moveFocus(aheadX, aheadY);
            return;
        } else {
            return;
        }
    }

    /**
     * Runs input or AI for each car, then moves both cars in 30 ms slices plus a remainder, so an
     * elapsed 70 becomes 30, 30 and 10. In AI races it ranks the player before and after moving
     * and plays a sound when the order changes, at most once per 1000 ms and never while a
     * countdown word is up.
     */
    public final void advance(int elapsed) {
        // After finishing, the player is steered by the same opponent logic the AI uses, with the
        // opponent as target.
        if (player.assisted) {
            player.updateOpponent(elapsed, opponent);
        }
        player.updateControls(elapsed);
        if (opponent != null) {
            if (opponent.assisted) {
                opponent.updateOpponent(elapsed, player);
                opponent.updateControls(elapsed);
            } else if (opponent.playing) {
                opponent.playbackTick(elapsed);
            }
        }
        int wasBehind = 0;
        // Behind means fewer laps, then an earlier segment, then less distance. On the same
        // segment but opposite sides, distances are compared as fractions of each side's length
        // scaled by 4096; e.g. 500 of 1000 is 2048 and 600 of 1500 is 1638, so the player leads.
        if (raceMode == 1) {
            if (player.lapCount < opponent.lapCount) {
                wasBehind = 1;
            } else if (player.lapCount == opponent.lapCount) {
                if (player.trackIndex < opponent.trackIndex) {
                    wasBehind = 1;
                } else if (player.trackIndex == opponent.trackIndex) {
                    if (player.sideFlag == opponent.sideFlag) {
                        if (player.distance < opponent.distance) {
                            wasBehind = 1;
                        }
                    } else {
                        int playerLength = map.lengthAt(player.trackIndex, player.sideFlag);
                        int opponentLength = map.lengthAt(opponent.trackIndex, opponent.sideFlag);
                        if ((player.distance << 12) / playerLength < (opponent.distance << 12) / opponentLength) {
                            wasBehind = 1;
                        }
                    }
                }
            }
        }
        // simulate in steps of at most 30 ms
        for (int step = 30; step <= elapsed; step += 30) {
            // The player moves first in each slice, so the opponent's collision test sees the
            // player's new position.
            moveCar(player, opponent, 30);
            if (opponent != null) {
                moveCar(opponent, player, 30);
            }
        }

        int rest;
        if ((rest = elapsed % 30) != 0) {
            moveCar(player, opponent, rest);
            if (opponent != null) {
                moveCar(opponent, player, rest);
            }
        }
        int behind = 0;
        // Same ranking as before the move, now taken on the moved cars.
        if (raceMode == 1) {
            if (player.lapCount < opponent.lapCount) {
                behind = 1;
            } else if (player.lapCount == opponent.lapCount) {
                if (player.trackIndex < opponent.trackIndex) {
                    behind = 1;
                } else if (player.trackIndex == opponent.trackIndex) {
                    if (player.sideFlag == opponent.sideFlag) {
                        if (player.distance < opponent.distance) {
                            behind = 1;
                        }
                    } else {
                        int playerLength = map.lengthAt(player.trackIndex, player.sideFlag);
                        int opponentLength = map.lengthAt(opponent.trackIndex, opponent.sideFlag);
                        if ((player.distance << 12) / playerLength < (opponent.distance << 12) / opponentLength) {
                            behind = 1;
                        }
                    }
                }
            }
        }
        if (behind != wasBehind) {
            if (lastTime - lastMessageTime > 1000L && banner == null) {
                // Moving ahead and falling behind play different sounds, and lastMessageTime uses
                // the tick time.
                if (behind < wasBehind) {
                    playSound(4);
                } else if (behind > wasBehind) {
                    playSound(5);
                }
                lastMessageTime = lastTime;
            }
        }
        // Selects the marker image paint draws in AI races.
        markerIndex = behind;
    }

    /**
     * Steps one car's physics and sprite frame, and tests collisions only if its pixel position,
     * frame or transform changed and it isn't replaying; a replaying other car is left out of the
     * test. It then records a newly completed lap, handles the five-lap finish and fills the lap
     * readout. Returns whether a collision was resolved.
     */
    public final boolean moveCar(Car car, Car other, int elapsed) {
        boolean hit = false;
        int oldX = TrackData.fromFixed(car.posX);
        int oldY = TrackData.fromFixed(car.posY);
        int oldFrame = car.frame;
        int oldTransform = car.transform;
        car.updatePhysics(elapsed, map);
        car.updateFrame();
        if (oldX != TrackData.fromFixed(car.posX) || oldY != TrackData.fromFixed(car.posY) || oldFrame != car.frame || oldTransform != car.transform) {
            if (!car.playing) {
                if (other != null && other.playing) {
                    hit = tryMove(car, null);
                } else {
                    hit = tryMove(car, other);
                }
            }
        }
        boolean finished = false;
        // Each lap is handled once, as lastLapSeen catches up to lapCount. Its time runs from
        // checkpointTime to the tick time lastTime, not to the slice, so every slice in a tick
        // sees the same end time.
        if (car.lapCount > car.lastLapSeen) {
            int lapTime = (int) (lastTime - car.checkpointTime);
            car.checkpointTime = lastTime;
            car.lastLapSeen = car.lapCount;
            if (!car.playing) {
                car.lapTimes[car.lapCount - 1] = lapTime;
                car.recordEvent(3);
                // Five laps end the race. If the opponent gets there first, lastLapSeen becomes
                // Integer.MAX_VALUE, so no later lap is ever seen and endGame reports a loss; the
                // readout is skipped.
                if (car.lapCount >= 5) {
                    if (car == player) {
                        finished = true;
                        finishPlayer();
                    } else if (player.lapCount < 5) {
                        car.lastLapSeen = Integer.MAX_VALUE;
                        return hit;
                    }
                }
            }
            if (car == player) {
                playSound(8);
            }
            int shownTime = -1;
            // Gaps are shown in AI races once the other car has completed this lap, and in replay
            // races on each player lap, as the difference of cumulative lap times. '+' means the
            // player is slower, whichever car triggered it.
            if (other != null && (raceMode == 1 && other.lapCount >= car.lapCount || raceMode == 2 && car == player)) {
                lapTimeMillis = 3000;
                int carTotal = 0;
                int otherTotal = 0;
                int lap = 0;
                do {
                    if (lap >= car.lapCount) {
                        break;
                    }
                    carTotal += car.lapTimes[lap];
                    otherTotal += other.lapTimes[lap];
                    lap++;
                } while (true);
                shownTime = Math.abs(carTotal - otherTotal);
                if (car == player && carTotal > otherTotal || other == player && carTotal < otherTotal) {
                    statusText[0] = '+';
                } else {
                    statusText[0] = '-';
                }
            } else if (raceMode == 0 && car == player) {
                // Solo readout: the last lap's time, or the total of all laps once the race is
                // finished.
                lapTimeMillis = 3000;
                if (finished) {
                    shownTime = 0;
                    for (int lap = 0; lap < car.lapCount; lap++) {
                        shownTime += car.lapTimes[lap];
                    }

                } else {
                    shownTime = car.lapTimes[car.lapCount - 1];
                }
                statusText[0] = ' ';
            }
            if (shownTime != -1) {
                // format as mm:ss.mmm
                int minutes = shownTime / 60000;
                // e.g. 83456 ms gives 1 minute, 23 seconds and 456 ms, written as digits 0 1, 2 3
                // and 4 5 6; each digit is added to 48, the code of '0'.
                int seconds = (shownTime % 60000) / 1000;
                int millis = shownTime % 1000;
                statusText[1] = (char) (48 + minutes / 10);
                statusText[2] = (char) (48 + minutes % 10);
                statusText[4] = (char) (48 + seconds / 10);
                statusText[5] = (char) (48 + seconds % 10);
                statusText[7] = (char) (48 + millis / 100);
                statusText[8] = (char) (48 + (millis % 100) / 10);
                statusText[9] = (char) (48 + millis % 10);
            }
        }
        return hit;
    }

    /**
     * Counts down the lap readout and moves the boost-effect frame every 100 ms, wrapping over
     * effectImages. frameTimer keeps the overshoot, so from 20 a 30 ms tick leaves 90. At most one
     * frame advances per call.
     */
    public final void tickAnimation(int elapsed) {
        if (lapTimeMillis > 0) {
            lapTimeMillis -= elapsed;
        }
        frameTimer -= elapsed;
        if (frameTimer < 0) {
            frameIndex++;
            if (frameIndex >= effectImages.length) {
                frameIndex = 0;
            }
            frameTimer += 100;
        }
    }

    /**
     * Enters state 3 on the last countdown word, clears any earlier perfect start, penalty and
     * readout, and restarts lastTime so the next delta starts here; showCountdownWord then sets
     * the timer, offset, colour and sound.
     */
    public final void startCountdown() {
        state = 3;
        stateTimer = 1000;
        countdownIndex = countdownWords.length - 1;
        banner = countdownWords[countdownIndex];
        lapTimeMillis = 0;
        lastTime = System.currentTimeMillis();
        penalty = false;
        perfectStart = false;
        slideOffset = 256;
        showCountdownWord();
    }

    /**
     * Shows the word at countdownIndex for 1000 ms, sliding in from offset 79, with one sound for
     * index 0 and another for every other index.
     */
    public final void showCountdownWord() {
        banner = countdownWords[countdownIndex];
        if (countdownIndex == 0) {
            playSound(7);
        } else {
            playSound(6);
        }
        stateTimer = 1000;
        slideOffset = 79;
        fadeColor = 0xff000000;
    }

    /**
     * Hands the player to the AI driver and stops recording; run counts the 750 ms down in state 4
     * before starting the wipe.
     */
    public final void finishPlayer() {
        player.assisted = true;
        player.recording = false;
        stateTimer = 750;
    }

    /**
     * Stops the tick and parks the state at -1, which no branch of run handles. The result is a
     * win only in an AI race where the opponent's lastLapSeen was never set to Integer.MAX_VALUE,
     * meaning the player finished first. skipHide keeps the screen change from calling pause.
     */
    public final void endGame() {
        skipHide = true;
        boolean won = raceMode == 1 && opponent.lastLapSeen != Integer.MAX_VALUE;
        stopTimer();
        state = -1;
        midlet2.showResults(won);
    }

    /**
     * Tests one car against the track layers and, if none is hit, against the other car. In phase
     * 1 a front-layer hit collides; overlapping the road layer sets offRoad, and leaving it
     * crashes the car unless wrecked was set, which is cleared instead. In phase 4 the road layer
     * collides only once airTime is below 5904. A layer hit pushes the car away from the mean hit
     * tile.
     */
    public final boolean tryMove(Car car, Car other) {
        boolean hit = false;
        int anchorX = car.anchorX;
        int anchorY = car.anchorY;
        int left = TrackData.fromFixed(car.posX) - anchorX;
        int top = TrackData.fromFixed(car.posY) - anchorY;
        byte width = Car.frameWidth[car.frame];
        byte height = Car.frameHeight[car.frame];
        TileMap layer = null;
        byte spanX = width;
        byte spanY = height;
        // When bit 0 of transform is set, the bounding span swaps width and height; intersects
        // still gets the frame's own size together with the transform.
        if ((car.transform & 3) == 3 || (car.transform & 1) == 1) {
            spanX = height;
            spanY = width;
        }
        if (car.phase == 1) {
            layer = boardFront;
            hit = boardFront.intersects(left, top, width, height, car.transform, masks[car.frame], true);
            if (!hit) {
                if (car.crashed) {
                    layer = boardMid;
                    hit = boardMid.intersects(left, top, width, height, car.transform, masks[car.frame], true);
                } else if (boardMid.intersects(left, top, width, height, car.transform, masks[car.frame], true)) {
                    if (!car.offRoad) {
                        car.offRoad = true;
                    }
                } else if (car.offRoad) {
                    car.offRoad = false;
                    if (car.wrecked) {
                        car.wrecked = false;
                    } else {
                        car.crashed = true;
                        car.airTime = 16384;
                    }
                }
            }
        } else if (car.phase == 4 && car.airTime < 5904) {
            layer = boardMid;
            hit = boardMid.intersects(left, top, width, height, car.transform, masks[car.frame], true);
            if (hit) {
                car.crashed = true;
                car.phase = 1;
            }
        }
        if (hit) {
            byte changingSide = 0;
            // A phase-3 car is put back by restoring its previous distance and flipping side and
            // mirroring before it crashes; changingSide then makes the normal follow the contact
            // velocity, because no tile centre is computed in that case.
            if (car.phase == 3) {
                changingSide = 1;
                car.distance = car.prevDistance;
                car.sideFlag = !car.sideFlag;
                car.mirrored = !car.mirrored;
                car.beginCrash();
                car.spin = car.wheelSpeed;
            } else if (car.phase == 0) {
                // A phase-0 car crashes, refreshes its velocity and is moved back along the track
                // by 8192 through map.rewind.
                car.beginCrash();
                car.spin = car.wheelSpeed;
                car.updateVelocity();
                map.rewind(car, 8192);
            }
            int colSum = 0;
            int rowSum = 0;
            int hitXSum = 0;
            int hitYSum = 0;
            int hits = 0;
            // average the tiles that were hit
            for (int index = 0; index < layer.hitColumns.length && layer.hitColumns[index] != -1; index++) {
                // The lists end at the first -1 or at their length; layer is the board whose
                // intersects call just reported the hit.
                colSum += layer.hitColumns[index];
                rowSum += layer.hitRows[index];
                hitXSum += layer.hitOffsetX[index];
                hitYSum += layer.hitOffsetY[index];
                hits++;
            }

            // The contact point is the mean hit offset inside the car's box; the tile centre is
            // the mean tile position plus half a tile, e.g. columns 3 and 4 with 8-pixel tiles
            // give 56/2 + 4 = 32.
            int contactX = TrackData.toFixed(left + hitXSum / hits);
            int contactY = TrackData.toFixed(top + hitYSum / hits);
            int tileX = 0;
            int tileY = 0;
            if (changingSide == 0) {
                tileX = TrackData.toFixed((( colSum * layer.tileWidth) / hits) + (layer.tileWidth >> 1));
                tileY = TrackData.toFixed(( rowSum * layer.tileHeight) / hits + (layer.tileHeight >> 1));
            }
            arm.clear();
            // The arm runs from the car's box centre to the contact point, using the swapped span
            // when the frame is turned.
            arm.x = contactX - TrackData.toFixed(left + (spanX >> 1));
            arm.y = contactY - TrackData.toFixed(top + (spanY >> 1));
            contactVelocity.clear();
            // Point velocity at the contact from spin and arm; both factors are shifted right by 8
            // before multiplying so the product fits in an int.
            contactVelocity.x = (car.spin >> 8) * (arm.y >> 8);
            contactVelocity.y = (car.spin >> 8) * (arm.x >> 8);
            contactVelocity.add(car.velocity);
            normal.clear();
            if (changingSide != 0) {
                normal.x = contactVelocity.x;
                normal.y = contactVelocity.y;
            } else {
                // For a tile hit the normal points from the tile centre to the car's centre.
                normal.x = TrackData.toFixed(left + (spanX >> 1)) - tileX;
                normal.y = TrackData.toFixed(top + (spanY >> 1)) - tileY;
            }
            normal.normalize();
            // Tiles don't move, so the second body's inverse mass and inertia are 0 and twoBodies
            // is false.
            int impulse = computeImpulse(contactVelocity, car.invMass, 0, normal, arm, null, car.inertia, 0, false);
            car.applyImpulse(impulse, normal, arm);
        } else if (other != null && (car.phase != 4 && other.phase != 4 || car.phase == 4 && other.phase == 4)) {
            hit = resolveContact(car, other);
        }
        if (hit) {
            // After any hit the car is rewound and its frame recomputed for the restored position;
            // only the player vibrates.
            car.rewind();
            car.updateFrame();
            if (car == player) {
                vibrate(75, 50);
            }
        }
        return hit;
    }

    /**
     * Collides two cars: a bounding-box test first, then a pixel-mask test that also returns the
     * contact point relative to other's box. On a hit, side-change and phase-4 cases turn into
     * crashes, and an equal and opposite impulse is applied along the line between the box
     * centres. Returns whether the masks touched.
     */
    public final boolean resolveContact(Car car, Car other) {
        boolean hit = false;
        int left = TrackData.fromFixed(car.posX) - car.anchorX;
        int top = TrackData.fromFixed(car.posY) - car.anchorY;
        int otherLeft = TrackData.fromFixed(other.posX) - other.anchorX;
        int otherTop = TrackData.fromFixed(other.posY) - other.anchorY;
        byte width = Car.frameWidth[car.frame];
        byte height = Car.frameHeight[car.frame];
        byte otherWidth = Car.frameWidth[other.frame];
        byte otherHeight = Car.frameHeight[other.frame];
        byte spanX = width;
        byte spanY = height;
        if ((car.transform & 3) == 3 || (car.transform & 1) == 1) {
            spanX = height;
            spanY = width;
        }
        byte otherSpanX = otherWidth;
        byte otherSpanY = otherHeight;
        if ((other.transform & 3) == 3 || (other.transform & 1) == 1) {
            otherSpanX = otherHeight;
            otherSpanY = otherWidth;
        }
        if (rectsOverlap(left, top, spanX, spanY, otherLeft, otherTop, otherSpanX, otherSpanY)) {
            int contactX[] = new int[1];
            int contactY[] = new int[1];
            hit = TileMap.collideMask(left, top, width, height, masks[car.frame], car.transform, 1, otherLeft, otherTop, otherWidth, otherHeight, masks[other.frame], other.transform, 0, contactX, contactY);
            if (hit) {
                // Side-by-side rule: on a type-5 segment (high nibble of segmentData) whose
                // previous segment isn't type 6, a gap under 12000 crashes both cars and a lead
                // under 22000 crashes only the car behind; e.g. a gap of 15000 crashes other.
                if (car.phase == 0 && other.phase == 0 && car.trackIndex == other.trackIndex && car.sideFlag != other.sideFlag) {
                    int type = (map.segmentData[car.trackIndex] & 0xf0) >> 4;
                    int gap = car.distance - other.distance;
                    if (type == 5) {
                        type = (map.segmentData[car.trackIndex - 1] & 0xf0) >> 4;
                        if (type != 6) {
                            if (Vec3.abs(gap) < 12000) {
                                car.beginCrash();
                                other.beginCrash();
                            } else if (gap > 0 && gap < 22000) {
                                other.beginCrash();
                            } else if (gap < 0 && gap > -22000) {
                                car.beginCrash();
                            }
                        }
                    }
                }

                if (car.phase == 3) {
                    car.distance = car.prevDistance;
                    car.sideFlag = !car.sideFlag;
                    car.mirrored = !car.mirrored;
                    car.beginCrash();
                    car.spin = car.wheelSpeed;
                } else if (car.phase == 4) {
                    car.beginCrash();
                }
                if (other.phase == 3) {
                    other.distance = other.prevDistance;
                    other.sideFlag = !other.sideFlag;
                    other.mirrored = !other.mirrored;
                    other.beginCrash();
                    other.spin = other.wheelSpeed;
                } else if (other.phase == 4) {
                    other.beginCrash();
                }
                // collideMask reports the contact relative to other's box, so other's corner is
                // added before converting to fixed point.
                int pointX = TrackData.toFixed(contactX[0] + otherLeft);
                int pointY = TrackData.toFixed(contactY[0] + otherTop);
                arm.clear();
                arm.x = pointX - TrackData.toFixed(left + (spanX >> 1));
                arm.y = pointY - TrackData.toFixed(top + (spanY >> 1));
                otherArm.clear();
                otherArm.x = pointX - TrackData.toFixed(otherLeft + (otherSpanX >> 1));
                otherArm.y = pointY - TrackData.toFixed(otherTop + (otherSpanY >> 1));
                // Vec3.scratch[0] and [1] are shared buffers and computeImpulse reuses scratch[0],
                // so the relative velocity must be in contactVelocity before that call.
                Vec3 velocity = Vec3.scratch[0];
                velocity.clear();
                int spin;
                // A car in phase 1 turns by its spin; in any other phase its wheel speed is used.
                if (car.phase == 1) {
                    spin = car.spin >> 8;
                } else {
                    spin = car.wheelSpeed >> 8;
                }
                velocity.x = spin * (arm.y >> 8);
                velocity.y = spin * (arm.x >> 8);
                velocity.add(car.velocity);
                Vec3 otherVelocity = Vec3.scratch[1];
                otherVelocity.clear();
                if (other.phase == 1) {
                    spin = other.spin >> 8;
                } else {
                    spin = other.wheelSpeed >> 8;
                }
                otherVelocity.x = spin * (otherArm.y >> 8);
                otherVelocity.y = spin * (otherArm.x >> 8);
                otherVelocity.add(other.velocity);
                contactVelocity.clear();
                Vec3.subtract(velocity, otherVelocity, contactVelocity);
                normal.clear();
                // The normal points from other's box centre to car's, so a positive impulse pushes
                // car away and the negated one pushes other away.
                normal.x = TrackData.toFixed(left + (spanX >> 1)) - TrackData.toFixed(otherLeft + (otherSpanX >> 1));
                normal.y = TrackData.toFixed(top + (spanY >> 1)) - TrackData.toFixed(otherTop + (otherSpanY >> 1));
                normal.normalize();
                int impulse = computeImpulse(contactVelocity, car.invMass, other.invMass, normal, arm, otherArm, car.inertia, other.inertia, true);
                car.applyImpulse(impulse, normal, arm);
                other.applyImpulse(-impulse, normal, otherArm);
            }
        }
        return hit;
    }

    /**
     * Returns the impulse size from the closing speed along normal: minus dot(relativeVelocity,
     * normal) times 0x20000, divided by both inverse masses plus each body's angular term, the
     * tripleProduct of normal, (arm x normal)/inertia and arm. The product is formed in long so it
     * can't overflow before dividing. Vec3.scratch[0] is overwritten.
     */
    public final int computeImpulse(Vec3 relativeVelocity, int invMass, int otherInvMass, Vec3 normal, Vec3 arm, Vec3 otherArm, int inertia, int otherInertia, boolean twoBodies) {
        Vec3 cross = Vec3.scratch[0];
        cross.clear();
        Vec3 angular = Vec3.cross(arm, normal, cross).divide(inertia);
        int angularTerm = Vec3.tripleProduct(normal, angular, arm);
        int otherAngularTerm = 0;
        if (twoBodies) {
            cross.clear();
            Vec3 otherAngular = Vec3.cross(otherArm, normal, cross).divide(otherInertia);
            otherAngularTerm = Vec3.tripleProduct(normal, otherAngular, otherArm);
        }
        int approach = Vec3.dot(relativeVelocity, normal);
        return (int) (-(long) approach * 0x20000L / (invMass + otherInvMass + angularTerm + otherAngularTerm));
    }

    /**
     * Inclusive test: boxes that only touch count as overlapping; e.g. x1 0 with width 10 and x2
     * 10 pass the horizontal check.
     */
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        if (x1 + width1 < x2) {
            return false;
        }
        if (y1 + height1 < y2) {
            return false;
        }
        if (x1 > x2 + width2) {
            return false;
        }
        return y1 <= y2 + height2;
    }

    /**
     * Reports, with no response, whether car's mask touches the other car's. It is false when
     * there's no other car or either one is replaying, and collideMask gets -1 and null outputs,
     * so no contact point comes back.
     */
    public final boolean checkContact(Car car) {
        boolean hit = false;
        int anchorX = car.anchorX;
        int anchorY = car.anchorY;
        int left = TrackData.fromFixed(car.posX) - anchorX;
        int top = TrackData.fromFixed(car.posY) - anchorY;
        byte width = Car.frameWidth[car.frame];
        byte height = Car.frameHeight[car.frame];
        byte spanX = width;
        byte spanY = height;
        if ((car.transform & 3) == 3 || (car.transform & 1) == 1) {
            spanX = height;
            spanY = width;
        }
        Car other = null;
        if (car == player && opponent != null) {
            other = opponent;
        } else if (car == opponent) {
            other = player;
        }
        if (other == null || car.playing || other.playing) {
            return hit;
        }
        int otherAnchorX = other.anchorX;
        int otherAnchorY = other.anchorY;
        int otherLeft = TrackData.fromFixed(other.posX) - otherAnchorX;
        int otherTop = TrackData.fromFixed(other.posY) - otherAnchorY;
        byte otherWidth = Car.frameWidth[other.frame];
        byte otherHeight = Car.frameHeight[other.frame];
        byte otherSpanX = otherWidth;
        byte otherSpanY = otherHeight;
        if ((other.transform & 3) == 3 || (other.transform & 1) == 1) {
            otherSpanX = otherHeight;
            otherSpanY = otherWidth;
        }
        if (rectsOverlap(left, top, spanX, spanY, otherLeft, otherTop, otherSpanX, otherSpanY)) {
            hit = TileMap.collideMask(left, top, width, height, masks[car.frame], car.transform, 1, otherLeft, otherTop, otherWidth, otherHeight, masks[other.frame], other.transform, -1, null, null);
        }
        return hit;
    }

    /**
     * Shows the loading screen in states 0 and 1; otherwise clears the screen and, once the shared
     * layer buffer exists, draws the layer image, shadows, cars and the AI-race marker. Then,
     * while racing, it adds the lap readout and speed bar, or in state 5 the wipe, and last the
     * countdown word. Any Throwable skips the rest of the frame.
     */
    public final void paint(Graphics graphics) {
        try {
            if (state == 0 || state == 1) {
                drawLoading(graphics);
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            if (boardBack == null || boardBack.buffer == null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                return;
            }
            boardBack.paint(graphics);
            if (state != 5) {
                // Cars are clipped above the 4-pixel speed bar in rows 112-115.
                graphics.setClip(0, 0, 128, 112);
                if (carImages != null) {
                    if (opponent != null) {
                        drawShadow(graphics, 1);
                    }
                    drawShadow(graphics, 0);

                    // In replay races the opponent is always drawn under the player.
                    if (raceMode == 2 && opponent != null) {
                        drawCar(graphics, 1);
                        drawCar(graphics, 0);
                    } else if (opponent != null) {

                        // The car with more airTime is drawn last so it appears on top; on a tie
                        // the player is on top.
                        if(opponent.airTime <= player.airTime) {
                            drawCar(graphics, 1);
                            drawCar(graphics, 0);
                        } else {
                            drawCar(graphics, 0);
                            drawCar(graphics, 1);
                        }
                    } else {
                        drawCar(graphics, 0);
                    }
                }
                if (raceMode == 1 && markerImages != null) {
                    graphics.setClip(0, 0, 128, 116);
                    // Anchor 33 is HCENTER|BOTTOM, so the marker's bottom centre sits at (116,
                    // 108).
                    graphics.drawImage(markerImages[markerIndex], 116, 108, 33);
                }
            }
            if (state == 4) {
                if (lapTimeMillis > 0) {
                    graphics.setFont(smallFont);
                    // fadeColor is 0 in the blink-off phase and at the end of the fade, which
                    // hides the text.
                    if (fadeColor != 0) {
                        if (statusText[0] == '+') {
                            graphics.setColor(0xff0000);
                        } else if (statusText[0] == '-') {
                            // Red for '+', green for '-', blue for a solo lap; anchor 65 is
                            // HCENTER|BASELINE.
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(255);
                        }
                        graphics.drawChars(statusText, 0, statusText.length, 64, 58, 65);
                    }
                }
                graphics.setClip(0, 0, 128, 116);
                // speed bar along the bottom edge
                int barWidth;
                // e.g. speed 85000 gives a 64-pixel bar and colour index 64*17/128 = 8; a full 128
                // gives 17, clamped to the last shade.
                if ((barWidth = focus.speed * 128 / 170000) > 128) {
                    barWidth = 128;
                }
                int colorIndex;
                if ((colorIndex = (barWidth * speedColors.length) / 128) >= speedColors.length) {
                    colorIndex = speedColors.length - 1;
                }
                graphics.setColor(speedColors[colorIndex]);
                graphics.fillRect(0, 112, barWidth, 4);
                graphics.setColor(0);
                graphics.fillRect(0 + barWidth, 112, 128 - barWidth, 4);
            } else if (state == 5) {
                drawRays(graphics);
            }
            if (banner != null) {
                graphics.setFont(titleFont);
                graphics.setColor(0);
                // Drawn twice, a black copy one pixel down-right under the red one, shifted left
                // by slideOffset from the slide.
                graphics.drawString(banner, 59 - slideOffset, 47, 17);
                graphics.setColor(0xff0000);
                graphics.drawString(banner, 58 - slideOffset, 46, 17);
            }
            return;
        } catch (Throwable throwable) {
            return;
        }
    }

    /**
     * Draws cars[index] with its own image set, mapping its map position to the screen through
     * boardMid. The current effect frame is centred on the anchor point under the car while it
     * boosts, or for the recording car during a perfect start, but only when it isn't airborne or
     * replaying.
     */
    public final void drawCar(Graphics graphics, int index) {
        Car car = cars[index];
        car.updateFrame();
        int transform = car.transform;
        int anchorX = car.anchorX;
        int anchorY = car.anchorY;
        Image image = carImages[index][car.frame];
        int left = TrackData.fromFixed(car.posX) - anchorX;
        int top = TrackData.fromFixed(car.posY) - anchorY;
        int screenX = boardMid.toScreenX(left);
        int screenY = boardMid.toScreenY(top);
        if (!car.playing && car.airTime == 0) {
            if (car.isBoosting()
                    || car.recording && perfectStart && state == 4) {
                graphics.drawImage(effectImages[frameIndex], screenX + anchorX, screenY + anchorY, 3);
            }
        }
        drawRotatedRegion(graphics, image, screenX, screenY, 20, transform);
    }

    /**
     * Only airborne cars that aren't replaying get a shadow. The car's offset from cameraOrigin
     * gives a direction and a scale of airTime << 16 over the height difference. The shadow is
     * drawn displaced by that scale along the direction, with both factors shifted by 8 to stay in
     * range.
     */
    public final void drawShadow(Graphics graphics, int index) {
        Car car = cars[index];
        car.updateFrame();
        if (car.playing || car.airTime == 0) {
            return;
        }
        int transform = car.transform;
        int anchorX = car.anchorX;
        int anchorY = car.anchorY;
        // project the airborne car back onto the ground along the camera ray
        cameraDelta.x = car.posX - cameraOrigin.x;
        cameraDelta.y = car.posY - cameraOrigin.y;
        cameraDelta.z = car.airTime - cameraOrigin.z;
        int scale = (car.airTime << 16) / cameraDelta.z;
        cameraDelta.normalize();
        int left = TrackData.fromFixed(car.posX - (scale >> 8) * (cameraDelta.x >> 8)) - anchorX;
        int top = TrackData.fromFixed(car.posY - (scale >> 8) * (cameraDelta.y >> 8)) - anchorY;
        int screenX = boardMid.toScreenX(left);
        int screenY = boardMid.toScreenY(top);
        drawRotatedRegion(graphics, shadowImages[car.frame], screenX, screenY, 20, transform);
    }

    /**
     * Closing wipe: blacks out the screen left of slideOffset and draws white 16-pixel squares in
     * alternating columns behind that edge, at most 128 pixels deep. It then draws the player's
     * first car frame 10 pixels ahead of the edge and a right-pointing chevron at its side.
     */
    public final void drawRays(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        graphics.setColor(0);
        graphics.fillRect(0, 0, slideOffset, 116);
        byte rowStart = 16;
        int left;
        int end = (left = slideOffset - 128) >= 0 ? left : 0;
        // checkered pattern behind the sliding edge
        for (int x = slideOffset; x > end; x -= 16) {
            // Flipping between 0 and 16 offsets each column by one square, giving the checkered
            // pattern.
            if (rowStart == 16) {
                rowStart = 0;
            } else {
                rowStart = 16;
            }
            for (int y = rowStart; y < 116; y += 32) {
                graphics.setColor(0xffffff);
                graphics.fillRect(x - 16, y, 16, 16);
            }

        }

        int carX;
        if ((carX = slideOffset + 10) < 128) {
            drawRotatedRegion(graphics, carImages[0][0], carX, 58, 20, 1);
        }
        int arrowY = 58 + (carImages[0][0].getWidth() / 2);
        graphics.setColor(0);
        graphics.drawLine(carX, arrowY, carX - 10, arrowY - 10);
        graphics.drawLine(carX, arrowY, carX - 10, arrowY + 10);
    }

    /**
     * Lights up to 4 bar slots: filled = progress*5/progressMax, e.g. 18 of 36 gives 2, and state
     * 1 lights all of them. The caption gets one to three dots as progress cycles mod 3, and the
     * level name is drawn right-aligned (anchor 24, TOP|RIGHT) over a one-pixel shadow.
     */
    public final void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        FrancisMidlet.paintMenuBackground(graphics);
        int filled = 0;
        if (state == 0) {
            if (progressMax > 0) {
                filled = (progress * (5)) / progressMax;
            }
        } else {
            filled = 5;
        }
        int x = 15;
        int slot;
        for (slot = 0; slot < 4; slot++) {
            graphics.drawImage(FrancisMidlet.barSlotImage, x, 56, 20);
            graphics.drawImage(FrancisMidlet.barSlotImage, x + 10, 56, 20);
            // The fill shifts one pixel further left for each later slot.
            int fillX = (x + 1) - slot;
            if (slot < filled) {
                graphics.drawImage(FrancisMidlet.barFillImage, fillX + 10, 58, 20);
                graphics.drawImage(FrancisMidlet.barFillImage, fillX, 58, 20);
                graphics.drawImage(FrancisMidlet.barTipImage, fillX + 20, 58, 20);
            }
            x += 20;
        }
        graphics.drawImage(FrancisMidlet.barEndImage, x, 56, 20);
        graphics.setFont(smallFont);
        if (state == 0) {
            String text;
            int dots = progress % 3;
            if (dots == 0) {
                text = FrancisMidlet.getString(13) + ".";
            } else if (dots == 1) {
                text = FrancisMidlet.getString(13) + "..";
            } else {
                text = FrancisMidlet.getString(13) + "...";
            }
            graphics.setColor(0x333333);
            graphics.drawString(text, 19, 37, 20);
            graphics.setColor(0xeeeeee);
            graphics.drawString(text, 18, 36, 20);
        }
        graphics.setFont(smallFont);
        graphics.setColor(0x333333);
        graphics.drawString(FrancisMidlet.levelMenuItems[level], 127, 75, 24);
        graphics.setColor(0xeeeeee);
        graphics.drawString(FrancisMidlet.levelMenuItems[level], 126, 74, 24);
    }

    /**
     * Each term follows a group of addProgress calls in loadLevel and loadGraphics. A board that
     * already exists skips its 6 construction units, a second car adds 7 frame units, and missing
     * shadow, effect and mask sets add 7, 3 and 2.
     */
    public final void computeProgressMax(int track, int mode) {
        progressMax = 29;
        if (boardBack != null) {
            progressMax -= 6;
        }
        if (boardMid != null) {
            progressMax -= 6;
        }
        if (boardFront != null) {
            progressMax -= 6;
        }
        progressMax += 7;
        if (mode != 0) {
            progressMax += 7;
        }
        if (shadowImages == null) {
            progressMax += 7;
        }
        if (effectImages == null) {
            progressMax += 3;
        }
        if (masks == null) {
            progressMax += 2;
        }
    }

    /**
     * Adds to the loading progress and repaints at once while loading. Returns true once state has
     * left 0, which makes the loaders close their readers and stop early.
     */
    public final boolean addProgress(int amount) {
        progress += amount;
        if (state == 0) {
            repaintScreen();
            flushRepaints();
        }
        if (state != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads a track: ground, road and front maps, then segment data for a new TrackData, all read
     * in sequence from one track file. Each TileMap and its tile images are built only the first
     * time. Backward tracks use the file of track - 7 with the backward flag. Returns true if
     * loading stopped early because state left 0, and false when complete.
     */
    public final boolean loadLevel(int track, boolean backward) {
        level = track;
        if (backward) {
            track -= 7;
        }
        System.gc();
        slideOffset = 256;
        ChunkReader tileSets = new ChunkReader("/res/a");
        ChunkReader trackFile = new ChunkReader(new StringBuffer().append("/res/d").append(track + 1).toString());
        if (boardBack == null) {
            byte groundSet[] = tileSets.readChunk();
            boardBack = new TileMap(0, 0, 128, 112, false, null);
            addProgress(1);
            ChunkReader images = new ChunkReader("/res/c");
            addProgress(1);
            boardBack.load(groundSet, null, images, null);
            addProgress(4);
        }
        byte groundMap[] = trackFile.readChunk();
        addProgress(1);
        boardBack.readMap(groundMap);
        if (addProgress(1)) {
            tileSets.close();
            trackFile.close();
            return true;
        }
        System.gc();
        if (boardMid == null) {
            byte roadSet[] = tileSets.readChunk();
            boardMid = new TileMap(0, 0, 128, 112, true, null);
            addProgress(1);
            ChunkReader images = new ChunkReader("/res/e");
            addProgress(1);
            boardMid.load(roadSet, null, images, null);
            addProgress(4);
        }
        byte roadMap[] = trackFile.readChunk();
        addProgress(1);
        boardMid.readMap(roadMap);
        if (addProgress(1)) {
            tileSets.close();
            trackFile.close();
            return true;
        }
        System.gc();
        if (boardFront == null) {
            byte frontSet[] = tileSets.readChunk();
            boardFront = new TileMap(0, 0, 128, 112, false, null);
            addProgress(1);
            ChunkReader images = new ChunkReader("/res/f");
            addProgress(1);
            boardFront.load(frontSet, null, images, null);
            addProgress(4);
        }
        tileSets.close();
        byte frontMap[] = trackFile.readChunk();
        addProgress(1);
        boardFront.readMap(frontMap);
        if (addProgress(1)) {
            trackFile.close();
            return true;
        }
        System.gc();
        byte segments[] = trackFile.readChunk();
        map = new TrackData(segments, backward);
        trackFile.close();
        // clear tiles 44..55 from the 4x4 block named by the last sector entry
        int last = map.positionData.length - 1;
        // e.g. an entry of 0x23 selects columns 8 to 11 and rows 12 to 15 of the front map.
        int firstCol = (map.positionData[last] & 0xf0) >> 2;
        int firstRow = (map.positionData[last] & 0xf) << 2;
        for (int col = firstCol; col < firstCol + 4; col++) {
            for (int row = firstRow; row < firstRow + 4; row++) {
                if (boardFront.byteMap[row][col] >= 44 && boardFront.byteMap[row][col] <= 55) {
                    boardFront.byteMap[row][col] = 0;
                }
            }

        }

        if (addProgress(1)) {
            return true;
        }
        System.gc();
        // The back board is initialised first; mid and front are then given its buffer, so all
        // three use the same image.
        boardBack.init();
        boardMid.buffer = boardBack.buffer;
        boardMid.init();
        boardFront.buffer = boardBack.buffer;
        boardFront.init();
        System.gc();
        return false;
    }

    public final boolean loadImages(boolean twoCars, int playerPaletteChunk, int opponentPaletteChunk) {
        return loadGraphics(twoCars, playerPaletteChunk, opponentPaletteChunk);
    }

    /**
     * Reads, in sequence from one file, the 7 car frames for both colour sets, the frame sizes and
     * the pivot tables. It also reads the 7 shadows, 3 effect frames, 7 masks and 2 markers when
     * they aren't yet cached, skipping cached shadows and effects chunk by chunk to keep reads
     * aligned. Palettes patch each PNG in place. Returns true if loading stopped early.
     */
    public final boolean loadGraphics(boolean twoCars, int playerPaletteChunk, int opponentPaletteChunk) {
        carImages = new Image[2][7];
        ChunkReader carFile = new ChunkReader("/res/g");
        addProgress(1);
        byte playerPalette[] = null;
        byte opponentPalette[] = null;
        if (playerPaletteChunk != -1) {
            playerPalette = carFile.readChunkAt(playerPaletteChunk);
        }
        if (opponentPaletteChunk != -1) {
            opponentPalette = carFile.readChunkAt(opponentPaletteChunk);
        }
        // Car frames start at chunk 6, after any palette chunks read by index.
        carFile.seekChunk(6);
        int frame = 0;
        for (int image = 0; image <carImages[0].length; image++) {
            byte png[] = carFile.readChunk();
            // The PNG bytes are patched in place, so each Image is created before the next patch
            // overwrites the palette.
            if (playerPalette != null && opponentPalette != null) {
                replacePalette(png, playerPalette);
                carImages[0][frame] = Image.createImage(png, 0, png.length);
                if (twoCars) {
                    replacePalette(png, opponentPalette);
                    carImages[1][frame] = Image.createImage(png, 0, png.length);
                    addProgress(1);
                }
            } else if (opponentPalette != null) {
                carImages[0][frame] = Image.createImage(png, 0, png.length);
                if (twoCars) {
                    replacePalette(png, opponentPalette);
                    carImages[1][frame] = Image.createImage(png, 0, png.length);
                    addProgress(1);
                }
            } else if (playerPalette != null) {
                // With only a player palette, the opponent gets an image from the untouched bytes
                // before the patch.
                if (twoCars) {
                    carImages[1][frame] = Image.createImage(png, 0, png.length);
                    addProgress(1);
                }
                replacePalette(png, playerPalette);
                carImages[0][frame] = Image.createImage(png, 0, png.length);
            } else {
                carImages[0][frame] = Image.createImage(png, 0, png.length);
                if (twoCars) {
                    // Without palettes both cars share the same Image objects.
                    carImages[1][frame] = carImages[0][frame];
                    addProgress(1);
                }
            }
            frame++;
            if (addProgress(1)) {
                carFile.close();
                return true;
            }
        }

        System.gc();
        // Frame sizes are static and taken once from the player's images, then used for every
        // car's collision boxes.
        if (Car.frameWidth == null) {
            Car.frameWidth = new byte[7];
            Car.frameHeight = new byte[7];
            for (int heading = 0; heading < 7; heading++) {
                Car.frameWidth[heading] = (byte) carImages[0][heading].getWidth();
                Car.frameHeight[heading] = (byte) carImages[0][heading].getHeight();
            }
        }
        Car.pivotX = carFile.readChunk();
        Car.pivotY = carFile.readChunk();
        if (shadowImages == null) {
            shadowImages = new Image[7];
            for (int heading = 0; heading < shadowImages.length; heading++) {
                byte png[] = carFile.readChunk();
                shadowImages[heading] = Image.createImage(png, 0, png.length);
                if (addProgress(1)) {
                    carFile.close();
                    return true;
                }
            }

        } else {
            // Shadows already exist, so their 7 chunks are skipped to keep the effect and mask
            // reads aligned.
            int skipped = 0;
            do {
                if (skipped >= 7) {
                    break;
                }
                carFile.advance();
                skipped++;
            } while (true);
        }
        System.gc();
        if (effectImages == null) {
            effectImages = new Image[3];
            for (int effect = 0; effect < effectImages.length; effect++) {
                byte png[] = carFile.readChunk();
                effectImages[effect] = Image.createImage(png, 0, png.length);
                if (addProgress(1)) {
                    carFile.close();
                    return true;
                }
            }

        } else {
            int skipped = 0;
            do {
                if (skipped >= 3) {
                    break;
                }
                carFile.advance();
                skipped++;
            } while (true);
        }
        System.gc();
        if (masks == null) {
            masks = new boolean[7][][];
            for (int heading = 0; heading < 7; heading++) {
                byte maskData[] = carFile.readChunk();
                masks[heading] = buildMask(maskData);
            }

            if (addProgress(2)) {
                carFile.close();
                return true;
            }
        }
        if (markerImages == null) {
            markerImages = new Image[2];
            byte png[] = carFile.readChunk();
            markerImages[0] = Image.createImage(png, 0, png.length);
            png = carFile.readChunk();
            markerImages[1] = Image.createImage(png, 0, png.length);
        }
        carFile.close();
        System.gc();
        return false;
    }

    // byte 1 holds the width, byte 3 the height, then one bit per pixel row by row from byte 4
    public static final boolean[][] buildMask(byte data[]) {
        // Rows are padded to whole bytes and the lowest bit comes first; e.g. width 13 gives 2
        // bytes per row, so pixel (10, 1) is bit 2 of byte 4 + 2 + 1 = 7.
        int width = data[1];
        int height = data[3];
        boolean mask[][] = new boolean[width][height];
        int rowBytes = width / 8;
        if (width % 8 != 0) {
            rowBytes++;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                mask[x][y] = (data[(y * rowBytes + x / 8 ) + 4] & 1 << x % 8) != 0;
            }

        }

        return mask;
    }

    // finds the PNG "PLTE" chunk and overwrites its data and CRC
    public static final void replacePalette(byte png[], byte palette[]) {
        // Walks PNG chunks from just after the 8-byte signature, reading each big-endian length; a
        // chunk takes length plus 12 bytes for the length, type, data and CRC. The palette must
        // supply length + 4 bytes. The search stops at offset 1860 and leaves the image unchanged
        // if no match was found.
        for (int chunkStart = 8; chunkStart < 1860;) {
            int length = png[chunkStart] << 24 | png[chunkStart + 1] << 16 | png[chunkStart + 2] << 8 | png[chunkStart + 3];
            if (png[chunkStart + 4] == 80 && png[chunkStart + 5] == 76 && png[chunkStart + 6] == 84 && png[chunkStart + 7] == 69) {
                System.arraycopy(palette, 0, png, chunkStart + 8, length + 4);
                return;
            }
            chunkStart += length + 12;
        }

    }

    /**
     * Ignored until the fade starts. Any press first settles a pending pause through
     * adjustForPause, and key 12 pauses. Unless the AI drives the player, keys 2, 5, 17 and 19 set
     * flags[0] and keys 4, 15, 6 and 16 set flags[1]; run reads flags[0] for the perfect-start
     * check.
     */
    public final void onKeyPressed(int key) {
        if (player == null || player.flags == null || state <= 1) {
            return;
        }
        if (pauseRequested) {
            pauseRequested = false;
            adjustForPause();
        }
        if (key == 12) {
            pause();
        }
        if (!player.assisted) {
            switch (key) {
                case 2:
                case 5:
                case 17:
                case 19:
                    player.flags[0] = true;
                    return;

                case 4:
                case 15:
                    player.flags[1] = true;
                    return;

                case 6:
                case 16:
                    player.flags[1] = true;
                    return;

                default:
                    return;
            }
        } else {
            return;
        }
    }

    /**
     * Clears the same flag that onKeyPressed sets, so releasing any key of a group clears it even
     * while another key of that group is held.
     */
    public final void onKeyReleased(int key) {
        if (player == null || player.assisted || player.flags == null) {
            return;
        }
        switch (key) {
            case 2:
            case 5:
            case 17:
            case 19:
                player.flags[0] = false;
                return;

            case 4:
            case 15:
                player.flags[1] = false;
                return;

            case 6:
            case 16:
                player.flags[1] = false;
                return;

            default:
                return;
        }
    }

}
