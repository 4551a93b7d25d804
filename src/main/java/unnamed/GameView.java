package unnamed;

import com.bradetro.j2me.francis.FrancisMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends GameScreen implements Runnable {
    public FrancisMidlet midlet2 = null;
    public Car player = null;
    public Car opponent = null;
    public Car focus = null;
    public Car[] pieces = null;
    public static boolean[][][] masks = null;
    public PeriodicTask timer = null;
    public Image[][] frames = null;
    public Image[] ballImages = null;
    public Image[] effectImages = null;
    public static Image[] markerImages = null;
    public static int markerIndex = 0;
    public int frameIndex = 0;
    public int frameTimer = 100;
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String[] titles = null;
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
    public int countdownMillis = 0;
    public Vec3 force = null;
    public Vec3 offset = null;
    public Vec3 diff = null;
    public Vec3 diffOpponent = null;
    public TrackData map = null;
    public TileMap boardBack = null;
    public TileMap boardMid = null;
    public TileMap boardFront = null;
    public int playerCount = 0;
    public int state = 0;
    public int stateTimer = 0;
    public int progress = 0;
    public int progressMax = 0;
    public int fadeColor = 0;
    public int roundIndex = 0;
    public String banner = null;
    public int slideOffset = 0;
    public long lastTime = 0L;
    public long deltaTime = 0L;
    public long lastMessageTime = 0L;
    public boolean pauseRequested = false;
    public boolean penalty = false;
    public boolean victory = false;
    public boolean skipHide = false;
    public static final int[] progressColors = {
        0x080600, 0x140f00, 0x211900, 0x302400, 
        0x403100, 0x513e00, 0x644b00, 0x765a00, 
        0x896800, 0x9c7500, 0xad8300, 0xbe9100, 
        0xcf9d00, 0xdea800, 0xebb200, 0xf7ba00, 
        0xffc100};
    public static final byte[] difficultyTable = {
        0,
        1,
        2,
        1,
        1,
        1,
        1
    };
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
    public Vec3 cameraOrigin = null;
    public Vec3 cameraDelta = new Vec3();
    private long pauseStartTime = 0L;
    public int level = 0;

    public GameView(FrancisMidlet midlet2) {
        super(midlet2);
        this.midlet2 = midlet2;
        force = new Vec3();
        offset = new Vec3();
        diff = new Vec3();
        diffOpponent = new Vec3();
        cameraOrigin = new Vec3(524288, 524288, 100000);
        ChunkReader chunkreader = new ChunkReader("/res/j");
        TrackData.loadTables(chunkreader);
        Vec3.loadTables(chunkreader);
        chunkreader.close();
        System.gc();
    }

    public final void setupMatch(int i, int j, byte[] abyte0) {
        playerCount = i;
        player = new Car(map, this);
        player.recording = true;
        focus = player;
        map.step(player);
        player.position = player.startOffset;
        if (abyte0[2] >= 2) {
            player.applyUpgrade(2, abyte0[2]);
        }
        if (abyte0[0] >= 2) {
            player.applyUpgrade(0, abyte0[0]);
        }
        if (abyte0[1] >= 2) {
            player.applyUpgrade(1, abyte0[1]);
        }
        if (playerCount != 0) {
            opponent = new Car(map, this);
            opponent.sideFlag = true;
            map.step(opponent);
            opponent.position = opponent.startOffset;
            pieces = (new Car[] {
                player, opponent
            });
        } else {
            pieces = (new Car[] {
                player
            });
            opponent = null;
        }
        if (playerCount == 1) {
            opponent.assisted = true;
            opponent.difficulty = difficultyTable[j];
            if (upgradeTable[j][0] > 1) {
                opponent.applyUpgrade(0, upgradeTable[j][0]);
            }
            if (upgradeTable[j][1] > 1) {
                opponent.applyUpgrade(1, upgradeTable[j][1]);
            }
            if (upgradeTable[j][2] > 1) {
                opponent.applyUpgrade(2, upgradeTable[j][2]);
                return;
            }
        } else {
            if (i == 2) {
                opponent.playing = true;
            }
            player.startRecording();
        }
    }

    public final void applyOpponentData(byte[] abyte0) {
        opponent.sideFlag = false;
        map.step(opponent);
        opponent.position = opponent.startOffset;
        opponent.loadReplay(abyte0);
    }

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
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    private void syncClocks() {
        long l = System.currentTimeMillis();
        lastTime = l;
        player.resetClock(l);
        if (opponent != null) {
            opponent.resetClock(l);
        }
    }

    private void adjustForPause() {
        player.checkpointTime -= lastTime - System.currentTimeMillis();
        if (opponent != null) {
            opponent.checkpointTime -= lastTime - System.currentTimeMillis();
        }
        if (pauseStartTime != 0L) {
            long l = System.currentTimeMillis() - pauseStartTime;
            pauseStartTime = 0L;
            player.clock += l;
            if (opponent != null) {
                opponent.clock += l;
            }
        }
        lastTime = System.currentTimeMillis();
    }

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

    public final void hideNotify() {
        if (skipHide) {
            skipHide = false;
            return;
        } else {
            pause();
            return;
        }
    }

    public final void showNotify() {
        resume();
    }

    public final void run() {
        if (player == null || map == null) {
            return;
        }
        try {
            // while paused only the intro state keeps advancing; the screen is still redrawn
            if (!pauseRequested || state == 1) {
                long l = System.currentTimeMillis();
                deltaTime = l - lastTime;
                lastTime = l;
                if (state == 1) {
                    stateTimer -= deltaTime <= 100L ? deltaTime : 100L;
                    if (stateTimer >= 0) {
                        slideOffset = 50 * (1000 - stateTimer) / 1000;
                        repaintScreen();
                        flushRepaints();
                        return;
                    }
                    state = 2;
                    stateTimer = 2000;
                    if (pauseRequested) {
                        pauseRequested = false;
                        pause();
                    }
                }
                if (state == 4) {
                    if (banner != null || player.assisted) {
                        stateTimer -= deltaTime <= 100L ? deltaTime : 100L;
                        if (banner != null && stateTimer - 500 < 0) {
                            victory = false;
                        }
                        if (stateTimer < 0) {
                            if (banner != null) {
                                banner = null;
                                syncClocks();
                            } else {
                                countdownMillis = 0;
                                state = 5;
                                stateTimer = 1500;
                                slideOffset = 0;
                            }
                        }
                    }
                    if (victory) {
                        player.boost = 65536;
                    }
                    tickAnimation((int) deltaTime);
                    advance((int) deltaTime);
                    if (countdownMillis > 0) {
                        if (countdownMillis > 2400 && (countdownMillis / 250) % 2 == 0) {
                            fadeColor = 0;
                        } else {
                            fadeColor = 0xff000000;
                        }
                        if (countdownMillis < 1500) {
                            int k;
                            if ((k = (255 * countdownMillis) / 1500) < 0) {
                                k = 0;
                            }
                            fadeColor = k << 24;
                        }
                    }
                } else if (state == 3) {
                    stateTimer = (int) (stateTimer - deltaTime);
                    if (stateTimer > 500) {
                        slideOffset = (158 * (stateTimer - 500)) / 1000;
                        slideOffset = slideOffset >= 0 ? slideOffset : 0;
                    } else {
                        slideOffset = 0;
                        int j;
                        if ((j = (255 * stateTimer) / 500) < 0) {
                            j = 0;
                        }
                        fadeColor = j << 24;
                    }
                    if (!victory && !penalty) {
                        if (roundIndex == 1) {
                            if (player.flags[0]) {
                                victory = true;
                            }
                        } else if (player.flags[0]) {
                            penalty = true;
                        }
                    }
                    if (stateTimer <= 0) {
                        roundIndex--;
                        showRoundLabel();
                        if (roundIndex <= 0) {
                            player.checkpointTime = System.currentTimeMillis();
                            if (opponent != null) {
                                opponent.checkpointTime = player.checkpointTime;
                            }
                            slideOffset = 0;
                            state = 4;
                            if (victory) {
                                vibrate(65, 500);
                            }
                        }
                    }
                } else if (state == 2) {
                    stateTimer = (int) (stateTimer - deltaTime);
                    int i;
                    if ((i = (15 * stateTimer) / 2000) < 0) {
                        i = 0;
                    }
                    fadeColor = i << 12;
                    if (stateTimer <= 0) {
                        startCountdown();
                    }
                } else if (state == 5) {
                    stateTimer = (int) (stateTimer - deltaTime);
                    if (stateTimer <= 0) {
                        endGame();
                    } else {
                        slideOffset = 266 - ((266 * stateTimer) / 1500);
                    }
                }
            }
            updateLayers();
            boolean flag = boardFront.needsRedraw();
            boolean flag1 = boardMid.needsRedraw();
            boolean flag2 = boardBack.needsRedraw();
            boardBack.redraw(flag2);
            boardMid.redraw(flag1);
            boardFront.redraw(flag);
            repaintScreen();
            flushRepaints();
        } catch (Exception exception) {
            return;
        }
    }

    public final void updateLayers() {
        if (player.assisted || state == 5) {
            boardFront.moveFocus(0, 0);
            boardMid.moveFocus(0, 0);
            boardBack.moveFocus(0, 0);
            return;
        }
        if (focus != null) {
            if (focus.phase == 0) {
                focus.computeDrag();
            }
            int i = TrackData.fromFixed(focus.posX + focus.slideX);
            int j = TrackData.fromFixed(focus.posY + focus.slideY);
            int k = 0;
            int l = 0;
            if (focus.phase == 0) {
                // look ahead in the direction of travel, clamped to 30 pixels
                k = -30 * focus.velocity.x / 250000;
                l = -30 * focus.velocity.y / 250000;
                k = k > 30 ? 30 : k;
                k = k < -30 ? -30 : k;
                l = l > 30 ? 30 : l;
                l = l < -30 ? -30 : l;
            }
            boardFront.setFocus(i, j);
            boardFront.moveFocus(k, l);
            boardMid.setFocus(i, j);
            boardMid.moveFocus(k, l);
            boardBack.setFocus(i, j);
            boardBack.moveFocus(k, l);
            return;
        } else {
            return;
        }
    }

    public final void advance(int i) {
        if (player.assisted) {
            player.updateOpponent(i, opponent);
        }
        player.updateHeat(i);
        if (opponent != null) {
            if (opponent.assisted) {
                opponent.updateOpponent(i, player);
                opponent.updateHeat(i);
            } else if (opponent.playing) {
                opponent.playbackTick(i);
            }
        }
        int k = 0;
        if (playerCount == 1) {
            if (player.lapCount < opponent.lapCount) {
                k = 1;
            } else if (player.lapCount == opponent.lapCount) {
                if (player.trackIndex < opponent.trackIndex) {
                    k = 1;
                } else if (player.trackIndex == opponent.trackIndex) {
                    if (player.sideFlag == opponent.sideFlag) {
                        if (player.distance < opponent.distance) {
                            k = 1;
                        }
                    } else {
                        int k1 = map.speedAt(player.trackIndex, player.sideFlag);
                        int i4 = map.speedAt(opponent.trackIndex, opponent.sideFlag);
                        if ((player.distance << 12) / k1 < (opponent.distance << 12) / i4) {
                            k = 1;
                        }
                    }
                }
            }
        }
        // simulate in steps of at most 30 ms
        for (int step = 30; step <= i; step += 30) {
            movePiece(player, opponent, 30);
            if (opponent != null) {
                movePiece(opponent, player, 30);
            }
        }

        int i1;
        if ((i1 = i % 30) != 0) {
            movePiece(player, opponent, i1);
            if (opponent != null) {
                movePiece(opponent, player, i1);
            }
        }
        int j1 = 0;
        if (playerCount == 1) {
            if (player.lapCount < opponent.lapCount) {
                j1 = 1;
            } else if (player.lapCount == opponent.lapCount) {
                if (player.trackIndex < opponent.trackIndex) {
                    j1 = 1;
                } else if (player.trackIndex == opponent.trackIndex) {
                    if (player.sideFlag == opponent.sideFlag) {
                        if (player.distance < opponent.distance) {
                            j1 = 1;
                        }
                    } else {
                        int l1 = map.speedAt(player.trackIndex, player.sideFlag);
                        int j4 = map.speedAt(opponent.trackIndex, opponent.sideFlag);
                        if ((player.distance << 12) / l1 < (opponent.distance << 12) / j4) {
                            j1 = 1;
                        }
                    }
                }
            }
        }
        if (j1 != k) {
            if (lastTime - lastMessageTime > 1000L && banner == null) {
                if (j1 < k) {
                    playSound(4);
                } else if (j1 > k) {
                    playSound(5);
                }
                lastMessageTime = lastTime;
            }
        }
        markerIndex = j1;
    }

    public final boolean movePiece(Car car, Car car1, int i) {
        boolean flag = false;
        int i1 = TrackData.fromFixed(car.posX);
        int j1 = TrackData.fromFixed(car.posY);
        int k1 = car.segment;
        int l1 = car.subSegment;
        car.updatePhysics(i, map);
        car.updateTile();
        if (i1 != TrackData.fromFixed(car.posX) || j1 != TrackData.fromFixed(car.posY) || k1 != car.segment || l1 != car.subSegment) {
            if (!car.playing) {
                if (car1 != null && car1.playing) {
                    flag = tryMove(car, null);
                } else {
                    flag = tryMove(car, car1);
                }
            }
        }
        boolean flag1 = false;
        if (car.lapCount > car.lastLapSeen) {
            int j = (int) (lastTime - car.checkpointTime);
            car.checkpointTime = lastTime;
            car.lastLapSeen = car.lapCount;
            if (!car.playing) {
                car.header[car.lapCount - 1] = j;
                car.recordEvent(3);
                if (car.lapCount >= 5) {
                    if (car == player) {
                        flag1 = true;
                        finishPlayer();
                    } else if (player.lapCount < 5) {
                        car.lastLapSeen = 0x7fffffff;
                        return flag;
                    }
                }
            }
            if (car == player) {
                playSound(8);
            }
            int k = -1;
            if (car1 != null && (playerCount == 1 && car1.lapCount >= car.lapCount || playerCount == 2 && car == player)) {
                countdownMillis = 3000;
                int j2 = 0;
                int l = 0;
                int j3 = 0;
                do {
                    if (j3 >= car.lapCount) {
                        break;
                    }
                    j2 += car.header[j3];
                    l += car1.header[j3];
                    j3++;
                } while (true);
                k = Math.abs(j2 - l);
                if (car == player && j2 > l || car1 == player && j2 < l) {
                    statusText[0] = '+';
                } else {
                    statusText[0] = '-';
                }
            } else if (playerCount == 0 && car == player) {
                countdownMillis = 3000;
                if (flag1) {
                    k = 0;
                    for (int j4 = 0; j4 < car.lapCount; j4++) {
                        k += car.header[j4];
                    }

                } else {
                    k = car.header[car.lapCount - 1];
                }
                statusText[0] = ' ';
            }
            if (k != -1) {
                // format as mm:ss.mmm
                int i2 = k / 60000;
                int k2 = (k % 60000) / 1000;
                int i3 = k % 1000;
                statusText[1] = (char) (48 + i2 / 10);
                statusText[2] = (char) (48 + i2 % 10);
                statusText[4] = (char) (48 + k2 / 10);
                statusText[5] = (char) (48 + k2 % 10);
                statusText[7] = (char) (48 + i3 / 100);
                statusText[8] = (char) (48 + (i3 % 100) / 10);
                statusText[9] = (char) (48 + i3 % 10);
            }
        }
        return flag;
    }

    public final void tickAnimation(int i) {
        if (countdownMillis > 0) {
            countdownMillis -= i;
        }
        frameTimer -= i;
        if (frameTimer < 0) {
            frameIndex++;
            if (frameIndex >= effectImages.length) {
                frameIndex = 0;
            }
            frameTimer += 100;
        }
    }

    public final void startCountdown() {
        state = 3;
        stateTimer = 1000;
        roundIndex = titles.length - 1;
        banner = titles[roundIndex];
        countdownMillis = 0;
        lastTime = System.currentTimeMillis();
        penalty = false;
        victory = false;
        slideOffset = 256;
        showRoundLabel();
    }

    public final void showRoundLabel() {
        banner = titles[roundIndex];
        if (roundIndex == 0) {
            playSound(7);
        } else {
            playSound(6);
        }
        stateTimer = 1000;
        slideOffset = 79;
        fadeColor = 0xff000000;
    }

    public final void finishPlayer() {
        player.assisted = true;
        player.recording = false;
        stateTimer = 750;
    }

    public final void endGame() {
        skipHide = true;
        boolean flag = playerCount == 1 && opponent.lastLapSeen != 0x7fffffff;
        stopTimer();
        state = -1;
        midlet2.showResults(flag);
    }

    public final boolean tryMove(Car car, Car car1) {
        boolean flag = false;
        int i = car.tileX;
        int j = car.tileY;
        int k = TrackData.fromFixed(car.posX) - i;
        int l = TrackData.fromFixed(car.posY) - j;
        byte byte0 = Car.gridDx[car.segment];
        byte byte1 = Car.gridDy[car.segment];
        TileMap tilemap = null;
        byte byte2 = byte0;
        byte byte4 = byte1;
        if ((car.subSegment & 3) == 3 || (car.subSegment & 1) == 1) {
            byte2 = byte1;
            byte4 = byte0;
        }
        if (car.phase == 1) {
            tilemap = boardFront;
            flag = boardFront.intersects(k, l, byte0, byte1, car.subSegment, masks[car.segment], true);
            if (!flag) {
                if (car.crashed) {
                    tilemap = boardMid;
                    flag = boardMid.intersects(k, l, byte0, byte1, car.subSegment, masks[car.segment], true);
                } else if (boardMid.intersects(k, l, byte0, byte1, car.subSegment, masks[car.segment], true)) {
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
            tilemap = boardMid;
            flag = boardMid.intersects(k, l, byte0, byte1, car.subSegment, masks[car.segment], true);
            if (flag) {
                car.crashed = true;
                car.phase = 1;
            }
        }
        if (flag) {
            byte byte3 = 0;
            if (car.phase == 3) {
                byte3 = 1;
                car.distance = car.prevDistance;
                car.sideFlag = !car.sideFlag;
                car.mirrored = !car.mirrored;
                car.beginCrash();
                car.spin = car.wheelSpeed;
            } else if (car.phase == 0) {
                car.beginCrash();
                car.spin = car.wheelSpeed;
                car.computeDrag();
                map.rewind(car, 8192);
            }
            int i1 = 0;
            int j1 = 0;
            int k1 = 0;
            int l1 = 0;
            int i2 = 0;
            // average the tiles that were hit
            for (int j3 = 0; j3 < tilemap.hitColumns.length && tilemap.hitColumns[j3] != -1; j3++) {
                i1 += tilemap.hitColumns[j3];
                j1 += tilemap.hitRows[j3];
                k1 += tilemap.hitOffsetX[j3];
                l1 += tilemap.hitOffsetY[j3];
                i2++;
            }

            int contactX = TrackData.toFixed(k + k1 / i2);
            int contactY = TrackData.toFixed(l + l1 / i2);
            int k2 = 0;
            int l2 = 0;
            if (byte3 == 0) {
                k2 = TrackData.toFixed((( i1 * tilemap.tileWidth) / i2) + (tilemap.tileWidth >> 1));
                l2 = TrackData.toFixed(( j1 * tilemap.tileHeight) / i2 + (tilemap.tileHeight >> 1));
            }
            diff.clear();
            diff.x = contactX - TrackData.toFixed(k + (byte2 >> 1));
            diff.y = contactY - TrackData.toFixed(l + (byte4 >> 1));
            force.clear();
            force.x = (car.spin >> 8) * (diff.y >> 8);
            force.y = (car.spin >> 8) * (diff.x >> 8);
            force.add(car.velocity);
            offset.clear();
            if (byte3 != 0) {
                offset.x = force.x;
                offset.y = force.y;
            } else {
                offset.x = TrackData.toFixed(k + (byte2 >> 1)) - k2;
                offset.y = TrackData.toFixed(l + (byte4 >> 1)) - l2;
            }
            offset.normalize();
            int i3 = computeImpulse(force, car.invMass, 0, offset, diff, null, car.inertia, 0, false);
            car.applyImpulse(i3, offset, diff);
        } else if (car1 != null && (car.phase != 4 && car1.phase != 4 || car.phase == 4 && car1.phase == 4)) {
            flag = resolveContact(car, car1);
        }
        if (flag) {
            car.rewind();
            car.updateTile();
            if (car == player) {
                vibrate(75, 50);
            }
        }
        return flag;
    }

    public final boolean resolveContact(Car car, Car car1) {
        boolean flag = false;
        int i = TrackData.fromFixed(car.posX) - car.tileX;
        int j = TrackData.fromFixed(car.posY) - car.tileY;
        int k = TrackData.fromFixed(car1.posX) - car1.tileX;
        int l = TrackData.fromFixed(car1.posY) - car1.tileY;
        byte byte0 = Car.gridDx[car.segment];
        byte byte1 = Car.gridDy[car.segment];
        byte byte2 = Car.gridDx[car1.segment];
        byte byte3 = Car.gridDy[car1.segment];
        byte byte4 = byte0;
        byte byte5 = byte1;
        if ((car.subSegment & 3) == 3 || (car.subSegment & 1) == 1) {
            byte4 = byte1;
            byte5 = byte0;
        }
        byte byte6 = byte2;
        byte byte7 = byte3;
        if ((car1.subSegment & 3) == 3 || (car1.subSegment & 1) == 1) {
            byte6 = byte3;
            byte7 = byte2;
        }
        if (rectsOverlap(i, j, byte4, byte5, k, l, byte6, byte7)) {
            int ai[] = new int[1];
            int ai1[] = new int[1];
            flag = TileMap.collideMask(i, j, byte0, byte1, masks[car.segment], car.subSegment, 1, k, l, byte2, byte3, masks[car1.segment], car1.subSegment, 0, ai, ai1);
            if (flag) {
                if (car.phase == 0 && car1.phase == 0 && car.trackIndex == car1.trackIndex && car.sideFlag != car1.sideFlag) {
                    int j1 = (map.segmentData[car.trackIndex] & 0xf0) >> 4;
                    int l1 = car.distance - car1.distance;
                    if (j1 == 5) {
                        j1 = (map.segmentData[car.trackIndex - 1] & 0xf0) >> 4;
                        if (j1 != 6) {
                            if (Vec3.abs(l1) < 12000) {
                                car.beginCrash();
                                car1.beginCrash();
                            } else if (l1 > 0 && l1 < 22000) {
                                car1.beginCrash();
                            } else if (l1 < 0 && l1 > -22000) {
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
                if (car1.phase == 3) {
                    car1.distance = car1.prevDistance;
                    car1.sideFlag = !car1.sideFlag;
                    car1.mirrored = !car1.mirrored;
                    car1.beginCrash();
                    car1.spin = car1.wheelSpeed;
                } else if (car1.phase == 4) {
                    car1.beginCrash();
                }
                int i2 = TrackData.toFixed(ai[0] + k);
                int j2 = TrackData.toFixed(ai1[0] + l);
                diff.clear();
                diff.x = i2 - TrackData.toFixed(i + (byte4 >> 1));
                diff.y = j2 - TrackData.toFixed(j + (byte5 >> 1));
                diffOpponent.clear();
                diffOpponent.x = i2 - TrackData.toFixed(k + (byte6 >> 1));
                diffOpponent.y = j2 - TrackData.toFixed(l + (byte7 >> 1));
                Vec3 vec3_3 = Vec3.scratch[0];
                vec3_3.clear();
                int word0;
                if (car.phase == 1) {
                    word0 = car.spin >> 8;
                } else {
                    word0 = car.wheelSpeed >> 8;
                }
                vec3_3.x = word0 * (diff.y >> 8);
                vec3_3.y = word0 * (diff.x >> 8);
                vec3_3.add(car.velocity);
                Vec3 vec3_4 = Vec3.scratch[1];
                vec3_4.clear();
                if (car1.phase == 1) {
                    word0 = car1.spin >> 8;
                } else {
                    word0 = car1.wheelSpeed >> 8;
                }
                vec3_4.x = word0 * (diffOpponent.y >> 8);
                vec3_4.y = word0 * (diffOpponent.x >> 8);
                vec3_4.add(car1.velocity);
                force.clear();
                Vec3.subtract(vec3_3, vec3_4, force);
                offset.clear();
                offset.x = TrackData.toFixed(i + (byte4 >> 1)) - TrackData.toFixed(k + (byte6 >> 1));
                offset.y = TrackData.toFixed(j + (byte5 >> 1)) - TrackData.toFixed(l + (byte7 >> 1));
                offset.normalize();
                int k1 = computeImpulse(force, car.invMass, car1.invMass, offset, diff, diffOpponent, car.inertia, car1.inertia, true);
                car.applyImpulse(k1, offset, diff);
                car1.applyImpulse(-k1, offset, diffOpponent);
            }
        }
        return flag;
    }

    public final int computeImpulse(Vec3 vec3, int i, int j, Vec3 vec3_1, Vec3 vec3_2, Vec3 vec3_3, int k, int l, boolean flag) {
        Vec3 vec3_4 = Vec3.scratch[0];
        vec3_4.clear();
        Vec3 vec3_5;
        (vec3_5 = Vec3.cross(vec3_2, vec3_1, vec3_4)).divide(k);
        int i1 = Vec3.tripleProduct(vec3_1, vec3_5, vec3_2);
        int j1 = 0;
        if (flag) {
            vec3_4.clear();
            Vec3 vec3_6;
            (vec3_6 = Vec3.cross(vec3_3, vec3_1, vec3_4)).divide(l);
            j1 = Vec3.tripleProduct(vec3_1, vec3_6, vec3_3);
        }
        int k1 = Vec3.dot(vec3, vec3_1);
        return (int) (-(long) k1 * 0x20000L / (i + j + i1 + j1));
    }

    public static final boolean rectsOverlap(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
        if (i + k < i1) {
            return false;
        }
        if (j + l < j1) {
            return false;
        }
        if (i > i1 + k1) {
            return false;
        }
        return j <= j1 + l1;
    }

    public final boolean checkContact(Car car) {
        boolean flag = false;
        int i = car.tileX;
        int j = car.tileY;
        int k = TrackData.fromFixed(car.posX) - i;
        int l = TrackData.fromFixed(car.posY) - j;
        byte byte0 = Car.gridDx[car.segment];
        byte byte1 = Car.gridDy[car.segment];
        byte byte2 = byte0;
        byte byte3 = byte1;
        if ((car.subSegment & 3) == 3 || (car.subSegment & 1) == 1) {
            byte2 = byte1;
            byte3 = byte0;
        }
        Car car1 = null;
        if (car == player && opponent != null) {
            car1 = opponent;
        } else if (car == opponent) {
            car1 = player;
        }
        if (car1 == null || car.playing || car1.playing) {
            return flag;
        }
        int i1 = car1.tileX;
        int j1 = car1.tileY;
        int k1 = TrackData.fromFixed(car1.posX) - i1;
        int l1 = TrackData.fromFixed(car1.posY) - j1;
        byte byte4 = Car.gridDx[car1.segment];
        byte byte5 = Car.gridDy[car1.segment];
        byte byte6 = byte4;
        byte byte7 = byte5;
        if ((car1.subSegment & 3) == 3 || (car1.subSegment & 1) == 1) {
            byte6 = byte5;
            byte7 = byte4;
        }
        if (rectsOverlap(k, l, byte2, byte3, k1, l1, byte6, byte7)) {
            flag = TileMap.collideMask(k, l, byte0, byte1, masks[car.segment], car.subSegment, 1, k1, l1, byte4, byte5, masks[car1.segment], car1.subSegment, -1, null, null);
        }
        return flag;
    }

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
                graphics.setClip(0, 0, 128, 112);
                if (frames != null) {
                    if (opponent != null) {
                        drawPieceOffset(graphics, 1);
                    }
                    drawPieceOffset(graphics, 0);

                    if (playerCount == 2 && opponent != null) {
                        drawPiece(graphics, 1);
                        drawPiece(graphics, 0);
                    } else if (opponent != null) {

                        if(opponent.airTime <= player.airTime) {
                            drawPiece(graphics, 1);
                            drawPiece(graphics, 0);
                        } else {
                            drawPiece(graphics, 0);
                            drawPiece(graphics, 1);
                        }
                    } else {
                        drawPiece(graphics, 0);
                    }
                }
                if (playerCount == 1 && markerImages != null) {
                    graphics.setClip(0, 0, 128, 116);
                    graphics.drawImage(markerImages[markerIndex], 116, 108, 33);
                }
            }
            if (state == 4) {
                if (countdownMillis > 0) {
                    graphics.setFont(smallFont);
                    if (fadeColor != 0) {
                        if (statusText[0] == '+') {
                            graphics.setColor(0xff0000);
                        } else if (statusText[0] == '-') {
                            graphics.setColor(65280);
                        } else {
                            graphics.setColor(255);
                        }
                        graphics.drawChars(statusText, 0, statusText.length, 64, 58, 65);
                    }
                }
                graphics.setClip(0, 0, 128, 116);
                // speed bar along the bottom edge
                int i;
                if ((i = focus.speed * 128 / 170000) > 128) {
                    i = 128;
                }
                int k;
                if ((k = (i * progressColors.length) / 128) >= progressColors.length) {
                    k = progressColors.length - 1;
                }
                graphics.setColor(progressColors[k]);
                graphics.fillRect(0, 112, i, 4);
                graphics.setColor(0);
                graphics.fillRect(0 + i, 112, 128 - i, 4);
            } else if (state == 5) {
                drawRays(graphics);
            }
            if (banner != null) {
                graphics.setFont(titleFont);
                graphics.setColor(0);
                graphics.drawString(banner, 59 - slideOffset, 47, 17);
                graphics.setColor(0xff0000);
                graphics.drawString(banner, 58 - slideOffset, 46, 17);
            }
            return;
        } catch (Throwable throwable) {
            return;
        }
    }

    public final void drawPiece(Graphics graphics, int i) {
        Car car = pieces[i];
        car.updateTile();
        int j = car.subSegment;
        int k = car.tileX;
        int l = car.tileY;
        Image image = frames[i][car.segment];
        int i1 = TrackData.fromFixed(car.posX) - k;
        int j1 = TrackData.fromFixed(car.posY) - l;
        int i26 = boardMid.toScreenX(i1);
        int k1 = boardMid.toScreenY(j1);
        if (!car.playing && car.airTime == 0) {
            if (car.isBoosting()
                    || car.recording && victory && state == 4) {
                graphics.drawImage(effectImages[frameIndex], i26 + k, k1 + l, 3);
            }
        }
        drawRotatedRegion(graphics, image, i26, k1, 20, j);
    }

    public final void drawPieceOffset(Graphics graphics, int i) {
        Car car = pieces[i];
        car.updateTile();
        if (car.playing || car.airTime == 0) {
            return;
        }
        int j = car.subSegment;
        int k = car.tileX;
        int l = car.tileY;
        // project the airborne car back onto the ground along the camera ray
        cameraDelta.x = car.posX - cameraOrigin.x;
        cameraDelta.y = car.posY - cameraOrigin.y;
        cameraDelta.z = car.airTime - cameraOrigin.z;
        int l1 = (car.airTime << 16) / cameraDelta.z;
        cameraDelta.normalize();
        int j2 = TrackData.fromFixed(car.posX - (l1 >> 8) * (cameraDelta.x >> 8)) - k;
        int k2 = TrackData.fromFixed(car.posY - (l1 >> 8) * (cameraDelta.y >> 8)) - l;
        int l2 = boardMid.toScreenX(j2);
        int i3 = boardMid.toScreenY(k2);
        drawRotatedRegion(graphics, ballImages[car.segment], l2, i3, 20, j);
    }

    public final void drawRays(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        graphics.setColor(0);
        graphics.fillRect(0, 0, slideOffset, 116);
        byte byte0 = 16;
        int i;
        int j = (i = slideOffset - 128) >= 0 ? i : 0;
        // checkered pattern behind the sliding edge
        for (int k = slideOffset; k > j; k -= 16) {
            if (byte0 == 16) {
                byte0 = 0;
            } else {
                byte0 = 16;
            }
            for (int i1 = byte0; i1 < 116; i1 += 32) {
                graphics.setColor(0xffffff);
                graphics.fillRect(k - 16, i1, 16, 16);
            }

        }

        int l;
        if ((l = slideOffset + 10) < 128) {
            drawRotatedRegion(graphics, frames[0][0], l, 58, 20, 1);
        }
        int j1 = 58 + (frames[0][0].getWidth() / 2);
        graphics.setColor(0);
        graphics.drawLine(l, j1, l - 10, j1 - 10);
        graphics.drawLine(l, j1, l - 10, j1 + 10);
    }

    public final void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 128, 116);
        FrancisMidlet.paintMenuBackground(graphics);
        int i = 0;
        if (state == 0) {
            if (progressMax > 0) {
                i = (progress * (5)) / progressMax;
            }
        } else {
            i = 5;
        }
        int i6 = 15;
        int k;
        for (k = 0; k < 4; k++) {
            graphics.drawImage(FrancisMidlet.iconImage, i6, 56, 20);
            graphics.drawImage(FrancisMidlet.iconImage, i6 + 10, 56, 20);
            int i7 = (i6 + 1) - k;
            if (k < i) {
                graphics.drawImage(FrancisMidlet.buttonImage, i7 + 10, 58, 20);
                graphics.drawImage(FrancisMidlet.buttonImage, i7, 58, 20);
                graphics.drawImage(FrancisMidlet.cursorImage, i7 + 20, 58, 20);
            }
            i6 += 20;
        }
        graphics.drawImage(FrancisMidlet.backgroundImage, i6, 56, 20);
        graphics.setFont(smallFont);
        if (state == 0) {
            String s1;
            int k7 = progress % 3;
            if (k7 == 0) {
                s1 = FrancisMidlet.getString(13) + ".";
            } else if (k7 == 1) {
                s1 = FrancisMidlet.getString(13) + "..";
            } else {
                s1 = FrancisMidlet.getString(13) + "...";
            }
            graphics.setColor(0x333333);
            graphics.drawString(s1, 19, 37, 20);
            graphics.setColor(0xeeeeee);
            graphics.drawString(s1, 18, 36, 20);
        }
        graphics.setFont(smallFont);
        graphics.setColor(0x333333);
        graphics.drawString(FrancisMidlet.levelMenuItems[level], 127, 75, 24);
        graphics.setColor(0xeeeeee);
        graphics.drawString(FrancisMidlet.levelMenuItems[level], 126, 74, 24);
    }

    public final void computeProgressMax(int i, int j) {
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
        if (j != 0) {
            progressMax += 7;
        }
        if (ballImages == null) {
            progressMax += 7;
        }
        if (effectImages == null) {
            progressMax += 3;
        }
        if (masks == null) {
            progressMax += 2;
        }
    }

    public final boolean addProgress(int i) {
        progress += i;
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

    public final boolean loadLevel(int i, boolean flag) {
        level = i;
        if (flag) {
            i -= 7;
        }
        System.gc();
        slideOffset = 256;
        ChunkReader chunkreader = new ChunkReader("/res/a");
        ChunkReader chunkreader1 = new ChunkReader(new StringBuffer().append("/res/d").append(i + 1).toString());
        if (boardBack == null) {
            byte abyte0[] = chunkreader.readChunk();
            boardBack = new TileMap(0, 0, 128, 112, false, null);
            addProgress(1);
            ChunkReader chunkreader2 = new ChunkReader("/res/c");
            addProgress(1);
            boardBack.load(abyte0, null, chunkreader2, null);
            addProgress(4);
        }
        byte abyte1[] = chunkreader1.readChunk();
        addProgress(1);
        boardBack.readMap(abyte1);
        if (addProgress(1)) {
            chunkreader.close();
            chunkreader1.close();
            return true;
        }
        System.gc();
        if (boardMid == null) {
            byte abyte2[] = chunkreader.readChunk();
            boardMid = new TileMap(0, 0, 128, 112, true, null);
            addProgress(1);
            ChunkReader chunkreader3 = new ChunkReader("/res/e");
            addProgress(1);
            boardMid.load(abyte2, null, chunkreader3, null);
            addProgress(4);
        }
        byte abyte3[] = chunkreader1.readChunk();
        addProgress(1);
        boardMid.readMap(abyte3);
        if (addProgress(1)) {
            chunkreader.close();
            chunkreader1.close();
            return true;
        }
        System.gc();
        if (boardFront == null) {
            byte abyte4[] = chunkreader.readChunk();
            boardFront = new TileMap(0, 0, 128, 112, false, null);
            addProgress(1);
            ChunkReader chunkreader4 = new ChunkReader("/res/f");
            addProgress(1);
            boardFront.load(abyte4, null, chunkreader4, null);
            addProgress(4);
        }
        chunkreader.close();
        byte abyte5[] = chunkreader1.readChunk();
        addProgress(1);
        boardFront.readMap(abyte5);
        if (addProgress(1)) {
            chunkreader1.close();
            return true;
        }
        System.gc();
        byte abyte6[] = chunkreader1.readChunk();
        map = new TrackData(abyte6, flag);
        chunkreader1.close();
        // clear tiles 44..55 from the 4x4 block named by the last sector entry
        int j = map.positionData.length - 1;
        int k = (map.positionData[j] & 0xf0) >> 2;
        int l = (map.positionData[j] & 0xf) << 2;
        for (int i1 = k; i1 < k + 4; i1++) {
            for (int j1 = l; j1 < l + 4; j1++) {
                if (boardFront.byteMap[j1][i1] >= 44 && boardFront.byteMap[j1][i1] <= 55) {
                    boardFront.byteMap[j1][i1] = 0;
                }
            }

        }

        if (addProgress(1)) {
            return true;
        }
        System.gc();
        boardBack.init();
        boardMid.buffer = boardBack.buffer;
        boardMid.init();
        boardFront.buffer = boardBack.buffer;
        boardFront.init();
        System.gc();
        return false;
    }

    public final boolean loadImages(boolean flag, int i, int j) {
        return loadGraphics(flag, i, j);
    }

    public final boolean loadGraphics(boolean flag, int i, int j) {
        frames = new Image[2][7];
        ChunkReader chunkreader = new ChunkReader("/res/g");
        addProgress(1);
        byte abyte1[] = null;
        byte abyte2[] = null;
        if (i != -1) {
            abyte1 = chunkreader.readChunkAt(i);
        }
        if (j != -1) {
            abyte2 = chunkreader.readChunkAt(j);
        }
        chunkreader.seekChunk(6);
        int k = 0;
        for (int l = 0; l <frames[0].length; l++) {
            byte abyte0[] = chunkreader.readChunk();
            if (abyte1 != null && abyte2 != null) {
                replacePalette(abyte0, abyte1);
                frames[0][k] = Image.createImage(abyte0, 0, abyte0.length);
                if (flag) {
                    replacePalette(abyte0, abyte2);
                    frames[1][k] = Image.createImage(abyte0, 0, abyte0.length);
                    addProgress(1);
                }
            } else if (abyte2 != null) {
                frames[0][k] = Image.createImage(abyte0, 0, abyte0.length);
                if (flag) {
                    replacePalette(abyte0, abyte2);
                    frames[1][k] = Image.createImage(abyte0, 0, abyte0.length);
                    addProgress(1);
                }
            } else if (abyte1 != null) {
                if (flag) {
                    frames[1][k] = Image.createImage(abyte0, 0, abyte0.length);
                    addProgress(1);
                }
                replacePalette(abyte0, abyte1);
                frames[0][k] = Image.createImage(abyte0, 0, abyte0.length);
            } else {
                frames[0][k] = Image.createImage(abyte0, 0, abyte0.length);
                if (flag) {
                    frames[1][k] = frames[0][k];
                    addProgress(1);
                }
            }
            k++;
            if (addProgress(1)) {
                chunkreader.close();
                return true;
            }
        }

        System.gc();
        if (Car.gridDx == null) {
            Car.gridDx = new byte[7];
            Car.gridDy = new byte[7];
            for (int i1 = 0; i1 < 7; i1++) {
                Car.gridDx[i1] = (byte) frames[0][i1].getWidth();
                Car.gridDy[i1] = (byte) frames[0][i1].getHeight();
            }
        }
        Car.gridX = chunkreader.readChunk();
        Car.gridY = chunkreader.readChunk();
        if (ballImages == null) {
            ballImages = new Image[7];
            for (int j1 = 0; j1 < ballImages.length; j1++) {
                byte abyte5[] = chunkreader.readChunk();
                ballImages[j1] = Image.createImage(abyte5, 0, abyte5.length);
                if (addProgress(1)) {
                    chunkreader.close();
                    return true;
                }
            }

        } else {
            int j4 = 0;
            do {
                if (j4 >= 7) {
                    break;
                }
                chunkreader.advance();
                j4++;
            } while (true);
        }
        System.gc();
        if (effectImages == null) {
            effectImages = new Image[3];
            for (int k1 = 0; k1 < effectImages.length; k1++) {
                byte abyte6[] = chunkreader.readChunk();
                effectImages[k1] = Image.createImage(abyte6, 0, abyte6.length);
                if (addProgress(1)) {
                    chunkreader.close();
                    return true;
                }
            }

        } else {
            int k4 = 0;
            do {
                if (k4 >= 3) {
                    break;
                }
                chunkreader.advance();
                k4++;
            } while (true);
        }
        System.gc();
        if (masks == null) {
            masks = new boolean[7][][];
            for (int l1 = 0; l1 < 7; l1++) {
                byte abyte7[] = chunkreader.readChunk();
                masks[l1] = buildMask(abyte7);
            }

            if (addProgress(2)) {
                chunkreader.close();
                return true;
            }
        }
        if (markerImages == null) {
            markerImages = new Image[2];
            byte abyte4[] = chunkreader.readChunk();
            markerImages[0] = Image.createImage(abyte4, 0, abyte4.length);
            abyte4 = chunkreader.readChunk();
            markerImages[1] = Image.createImage(abyte4, 0, abyte4.length);
        }
        chunkreader.close();
        System.gc();
        return false;
    }

    // byte 1 holds the width, byte 3 the height, then one bit per pixel row by row from byte 4
    public static final boolean[][] buildMask(byte abyte0[]) {
        int i = abyte0[1];
        int j = abyte0[3];
        boolean aflag[][] = new boolean[i][j];
        int k = i / 8;
        if (i % 8 != 0) {
            k++;
        }
        for (int l = 0; l < j; l++) {
            for (int i1 = 0; i1 < i; i1++) {
                aflag[i1][l] = (abyte0[(l * k + i1 / 8 ) + 4] & 1 << i1 % 8) != 0;
            }

        }

        return aflag;
    }

    // finds the PNG "PLTE" chunk and overwrites its data and CRC
    public static final void replacePalette(byte abyte0[], byte abyte1[]) {
        for (int i = 8; i < 1860;) {
            int j = abyte0[i] << 24 | abyte0[i + 1] << 16 | abyte0[i + 2] << 8 | abyte0[i + 3];
            if (abyte0[i + 4] == 80 && abyte0[i + 5] == 76 && abyte0[i + 6] == 84 && abyte0[i + 7] == 69) {
                System.arraycopy(abyte1, 0, abyte0, i + 8, j + 4);
                return;
            }
            i += j + 12;
        }

    }

    public final void onKeyPressed(int i) {
        if (player == null || player.flags == null || state <= 1) {
            return;
        }
        if (pauseRequested) {
            pauseRequested = false;
            adjustForPause();
        }
        if (i == 12) {
            pause();
        }
        if (!player.assisted) {
            switch (i) {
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

    public final void onKeyReleased(int i) {
        if (player == null || player.assisted || player.flags == null) {
            return;
        }
        switch (i) {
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
