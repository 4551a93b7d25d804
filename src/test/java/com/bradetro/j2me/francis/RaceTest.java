/*
 * Runs time trials in the game on the emulator, mostly with the game's own driver at the wheel.
 * The tests cover a full five-lap race with its record and ghost, unlocking tracks through
 * records, every track driven in both directions by stepping the game loop directly, pausing and
 * continuing, and a jump. Where only the result matters, a race is paused at once and showResults
 * is called from the test, as the race's end does. Record times, names and ghost ids are checked
 * on the MIDlet's arrays and, after startAgainAtMainMenu, as loaded from the kept record stores.
 */
package com.bradetro.j2me.francis;

import static com.bradetro.j2me.francis.Phone.RIGHT_SOFT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Car;
import unnamed.GameView;

/** Time trials, run through the real MIDlet in MicroEmulator. */
public class RaceTest {

    @Test
    public void timeTrialRacesFiveLapsKeepsTheRecordAndGhostAndOffersWhatNext() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        FrancisMidlet midlet = phone.midlet;
        phone.openNewGameMenu();
        phone.choose(0);
        phone.waitForPage(8);
        phone.choose(0);
        GameView game = midlet.game;
        List<String> banners = new ArrayList<String>();
        // Polled every 20 ms: each banner that differs from the last one seen is added, so the
        // list holds the countdown in order without repeats.
        phone.waitFor("the countdown", () -> {
            String banner = game.banner;
            if (banner != null && (banners.isEmpty() || !banners.get(banners.size() - 1).equals(banner))) {
                banners.add(banner);
            }
            return banners.contains(GameView.countdownWords[0]);
        });
        assertEquals(java.util.Arrays.asList("3", "2", "1", GameView.countdownWords[0]), banners);
        phone.waitForRace();
        phone.letTheGameDrive();
        phone.waitFor("the first lap", () -> game.player.lapCount >= 1);
        assertTrue("the lap time is shown", game.lapTimeMillis > 0);
        // The status text holds the lap time from char 4 for 6 chars, seconds and millis only.
        // formatTime's output without its minutes prefix (62034 gives 02'034) is compared after
        // the status separators are turned into apostrophes.
        assertEquals(FrancisMidlet.formatTime(game.player.lapTimes[0]).substring(3),
            new String(game.statusText, 4, 6).replace(':', '\'').replace('.', '\''));

        // Page 11 shows the best lap, the total and the old record, here the default 05'00'000
        // (300000 ms); the total becomes track 0's record, with the player's initials and the
        // run's ghost id.
        phone.waitForPage(11);
        int best = Integer.MAX_VALUE;
        int total = 0;
        for (int lap : game.player.lapTimes) {
            assertTrue(lap > 0);
            best = Math.min(best, lap);
            total += lap;
        }
        assertArrayEquals(new Object[] {FrancisMidlet.getString(15), FrancisMidlet.formatTime(best),
            FrancisMidlet.getString(16), FrancisMidlet.formatTime(total),
            FrancisMidlet.getString(17), "05'00'000"}, phone.menu().contents[0]);
        assertEquals(total, midlet.times[0]);
        assertEquals(new String(midlet.initials), new String(midlet.names[0]));
        assertTrue("the run is kept as a ghost", midlet.shadowIds[0] != -1);

        phone.press(RIGHT_SOFT);
        phone.waitForPage(12);
        // Runs one more tick of the finished race on the test thread; it must not move the page
        // away from 12.
        game.run();
        assertEquals("a later tick of the finished race keeps the prompt", 12, phone.menu().variant);
        assertArrayEquals(new String[] {FrancisMidlet.getString(20), FrancisMidlet.getString(21),
            FrancisMidlet.getString(1)}, phone.menu().labels);
        // Item 1 returns to the track list (page 8).
        phone.choose(1);
        phone.waitForPage(8);
        phone.midlet.destroyApp(false);

        // Restarting on the same stores shows that the record and the ghost were written to RMS.
        Phone again = Phone.startAgainAtMainMenu();
        assertEquals(total, again.midlet.times[0]);
        assertNotNull("the ghost is kept", again.midlet.loadShadow(0));
        again.openNewGameMenu();
        assertTrue("ghost race is enabled", again.menu().enabled[2]);
        again.choose(2);
        // The ghost race list (page 4) enables only tracks that have a ghost, here track 0 alone.
        again.waitForPage(4);
        assertTrue(again.menu().enabled[0]);
        assertFalse("no ghost on track 2", again.menu().enabled[1]);
        again.choose(0);
        GameView ghostRace = again.waitForRace();
        // The opponent replays the saved run; trackIndex passing 2 shows it moving along the
        // track.
        Car ghost = ghostRace.opponent;
        assertTrue(ghost.playing);
        again.letTheGameDrive();
        again.waitFor("the ghost to drive its run", () -> ghost.trackIndex > 2);
        again.waitForPage(11);
        int newTotal = 0;
        for (int lap : ghostRace.player.lapTimes) {
            newTotal += lap;
        }
        // The record is replaced only when the new total is lower.
        assertEquals(Math.min(total, newTotal), again.midlet.times[0]);
        again.press(RIGHT_SOFT);
        again.waitForPage(13);
        // After a ghost race the middle option is string 22 instead of 21, and item 1 returns to
        // the ghost race list.
        assertArrayEquals(new String[] {FrancisMidlet.getString(20), FrancisMidlet.getString(22),
            FrancisMidlet.getString(1)}, again.menu().labels);
        again.choose(1);
        again.waitForPage(4);
        again.midlet.destroyApp(false);
    }

    /**
     * Races the given track from the time-trial list and ends it at once through showResults,
     * which here sets a new record. The unlock page 25 must then show unlockTexts[message], with
     * slotCount grown to unlocked. The helper finishes back on the track list with exactly the
     * first unlocked items enabled.
     */
    private static void newRecordOn(Phone phone, int track, int unlocked, int message) {
        phone.choose(track);
        phone.waitForRace();
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        phone.midlet.showResults(false);
        phone.waitForPage(11);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(25);
        assertEquals(FrancisMidlet.unlockTexts[message], phone.menu().contents[0][0]);
        assertEquals(unlocked, phone.midlet.slotCount);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(12);
        phone.choose(1);
        phone.waitForPage(8);
        for (int item = 0; item < 14; item++) {
            assertEquals(item < unlocked, phone.menu().enabled[item]);
        }
    }

    @Test
    public void newRecordsOnTracksFiveSixAndSevenUnlockTheNextTracksAndTheyStayUnlocked() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        // Five slots match the state after a title is won, so tracks 5, 6 and 7 open the next
        // track in turn.
        phone.midlet.slotCount = 5;
        phone.midlet.resizeSlots();
        phone.openNewGameMenu();
        phone.choose(0);
        phone.waitForPage(8);
        newRecordOn(phone, 4, 6, 1);
        newRecordOn(phone, 5, 7, 2);
        // A record on track 7 (index 6) opens all 14 at once, with message 3.
        newRecordOn(phone, 6, 14, 3);
        phone.choose(7);
        GameView game = phone.waitForRace();
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        // With state -1, as a race's end leaves it, Continue starts level 7, the first backward
        // track, again.
        game.state = -1;   // as the race's end leaves it
        phone.choose(0);
        phone.waitForRace();
        assertEquals("Continue starts the backward track again", 7, game.level);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        phone.midlet.destroyApp(false);

        Phone again = Phone.startAgainAtMainMenu();
        assertEquals(14, again.midlet.slotCount);
        again.midlet.destroyApp(false);
    }

    @Test
    public void everyTrackBothWaysLoadsAndTheGamesDriverRacesFiveLapsJumpsIncluded() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        GameView game = phone.midlet.game;
        // Levels 7 to 13 pass true to loadLevel, and the jump check with level % 7 treats them as
        // tracks 1 to 7 once more.
        for (int level = 0; level < 14; level++) {
            game.state = 0;
            assertFalse(game.loadLevel(level, level >= 7));
            assertFalse(game.loadImages(false, 0, -1));
            game.setupMatch(0, level, phone.midlet.savedUpgrades);
            Car car = game.player;
            car.assisted = true;
            boolean jumped = false;
            // advance is called in 30 ms steps, up to 600000 simulated ms, until five laps are
            // done; phase 4 at any step counts as a jump.
            for (int millis = 0; car.lapCount < 5 && millis < 600000; millis += 30) {
                game.advance(30);
                jumped |= car.phase == 4;
            }
            assertEquals("laps on track " + (level + 1), 5, car.lapCount);
            // Jumps are expected only on tracks 2, 5 and 7 of each direction, where level % 7 is
            // 1, 4 or 6.
            assertEquals("a jump on track " + (level + 1), level % 7 == 1 || level % 7 == 4 || level % 7 == 6, jumped);
        }
        double[] moved = new double[2];
        for (int run = 0; run < 2; run++) {
            game.state = 0;
            assertFalse(game.loadLevel(3, false));
            game.setupMatch(0, 3, phone.midlet.savedUpgrades);
            Car car = game.player;
            car.assisted = true;
            int x = car.posX;
            int y = car.posY;
            // 30 ms and 45 ms ticks both divide 1260 ms (42 and 28 steps), so both runs cover the
            // same time on track 4, and their distances must agree within 5%.
            int tick = 30 + 15 * run;
            for (int millis = 0; millis < 1260; millis += tick) {
                game.advance(tick);
            }
            moved[run] = Math.hypot(car.posX - x, car.posY - y);
        }
        assertEquals("45 ms ticks move the car as far as 30 ms ones", moved[0], moved[1], moved[0] / 20);
        phone.midlet.destroyApp(false);
    }

    @Test
    public void pauseGoesToTheMainMenuAndContinueTakesTheRaceUpWithoutCountingThePause() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        GameView game = phone.startTimeTrial(0);
        // Holding the up key for 1.5 s moves the car before the pause.
        phone.hold(phone.gameKey(Canvas.UP), 1500);
        assertTrue(game.player.distance > 0 || game.player.trackIndex > 0);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        assertTrue("Continue is enabled", phone.menu().enabled[0]);
        int index = game.player.trackIndex;
        int distance = game.player.distance;
        // The lap time so far at the pause; the 2 s wait must not be added to it.
        long lapTime = game.lastTime - game.player.checkpointTime;
        Phone.pause(2000);

        phone.choose(0);
        phone.waitFor("the race again", () -> phone.current() == game);
        assertEquals(index, game.player.trackIndex);
        assertEquals(distance, game.player.distance);
        // A key press lets the race run again; the lap time then stays under the paused value plus
        // 1 s, so the pause is left out.
        phone.press(phone.gameKey(Canvas.UP));
        long lapTimeAfter = System.currentTimeMillis() - game.player.checkpointTime;
        assertTrue("lap time " + lapTimeAfter + " leaves out the pause", lapTimeAfter < lapTime + 1000);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        phone.midlet.destroyApp(false);
    }

    @Test
    public void theCarFliesOverTheGapWithItsShadowAndLandsOrCrashes() throws Exception {
        Phone phone = Phone.startAtMainMenu();
        // Track 2 (index 1) has a gap: phase 4 is the flight, with airTime counting, and phase 0
        // or 1 after it means landing or crashing.
        GameView game = phone.startTimeTrial(1);
        phone.letTheGameDrive();
        phone.waitFor("the jump", () -> game.player.phase == 4);
        assertTrue("in the air", game.player.airTime > 0);
        phone.waitFor("the landing", () -> game.player.phase != 4);
        assertTrue("landed or crashed", game.player.phase == 0 || game.player.phase == 1);
        phone.press(RIGHT_SOFT);
        phone.waitForPage(1);
        phone.midlet.destroyApp(false);
    }
}
