/*
 * Checks Car's physics, lap counting, lap times, and the ghost recording and playback, on tracks
 * read through TrackDataTest. Each step does what drive does: set the throttle flag, call
 * updateControls, then call updatePhysics (or GameView.moveCar) for 30 ms. The static setup loads
 * the shared tables, turns sound effects off and fills in the car frame sizes and pivots if
 * nothing has set them yet. tearDown restores the sound flag. Tests that need real time set the
 * car's clock with clockAt, so that elapsed time reads as the simulated milliseconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetro.j2me.francis.FrancisMidlet;
import com.bradetro.j2me.francis.Phone;

/** Car physics as GameView drives it (throttle, then 30 ms steps), lap times, and the ghost's recording. */
public class CarTest {
    /**
     * FrancisMidlet.sfxOn is static and shared with other test classes, so its value is kept here
     * and put back in tearDown.
     */
    private static boolean sfxWas;

    @BeforeClass
    public static void setUp() {
        TrackDataTest.loadTables();
        sfxWas = FrancisMidlet.sfxOn;
        FrancisMidlet.sfxOn = false;   // a crash vibrates the display otherwise
        // The arrays are filled only while still null, so values that other code has already set
        // are kept.
        if (Car.pivotX == null) {   // as GameView.loadGraphics reads them for the 16 x 16 car images
            Car.frameWidth = Car.frameHeight = new byte[] {16, 16, 16, 16, 16, 16, 16};
            Car.pivotX = Car.pivotY = new byte[] {8, 8, 8, 8, 8, 8, 8};
        }
    }

    @AfterClass
    public static void tearDown() {
        FrancisMidlet.sfxOn = sfxWas;
    }

    /**
     * Builds a car with no game view, at the start of segment index, on the lane that inner
     * selects. step works out its position and trackHeading, and copying that into heading points
     * the car along the track.
     */
    private static Car carOn(TrackData track, int index, boolean inner) {
        Car car = new Car(track, null);
        car.trackIndex = index;
        car.sideFlag = inner;
        track.step(car);
        car.heading = car.trackHeading;
        return car;
    }

    /** One 30 ms step of GameView.advance, the driver holding the throttle below topSpeed; true on a lap. */
    private static boolean drive(Car car, int topSpeed) {
        // flags[0] is the throttle. It is held only while speed is below topSpeed, so the car
        // settles near that speed. Integer.MAX_VALUE keeps it held on every step.
        car.flags[0] = car.speed < topSpeed;
        car.updateControls(30);
        return car.updatePhysics(30, car.track);
    }

    @Test
    public void aBendTakenFlatOutThrowsTheCarOffWhileASlowCarGoesRound() {
        TrackData track = TrackDataTest.track(1);   // segment 1 is a 90-degree bend
        Car fast = carOn(track, 0, true);
        Car slow = carOn(track, 0, true);
        // The 10000 ms cap (about 333 steps) keeps the loop finite if the car never leaves phase
        // 0.
        for (int ms = 0; ms < 10000 && fast.phase == 0; ms += 30) {
            drive(fast, Integer.MAX_VALUE);
        }
        // The slow car stops as soon as it reaches segment 2, which is past the bend.
        for (int ms = 0; ms < 10000 && slow.phase == 0 && slow.trackIndex < 2; ms += 30) {
            drive(slow, 40000);
        }
        assertEquals("tumbling", 1, fast.phase);
        assertEquals("in the bend", 1, fast.trackIndex);
        assertEquals(0, slow.phase);
        assertEquals("through the bend", 2, slow.trackIndex);
    }

    /** Drives down the four straights to the ramp (21), over the gap to the landing (22). */
    private static Car jump(int topSpeed) {
        // Both runs start on segment 17 with sideFlag false.
        Car car = carOn(TrackDataTest.track(2), 17, false);
        for (int ms = 0; ms < 10000 && car.phase == 0; ms += 30) {
            drive(car, topSpeed);
        }
        assertEquals("launched", 4, car.phase);
        // Phase 4 is the flight. This loop runs until the car leaves phase 4, for at most 5000 ms.
        for (int ms = 0; ms < 5000 && car.phase == 4; ms += 30) {
            drive(car, topSpeed);
        }
        return car;
    }

    @Test
    public void aFastJumpLandsOnTheLandingAndASlowOneCrashes() {
        Car fast = jump(Integer.MAX_VALUE);
        assertEquals("landed", 0, fast.phase);
        assertEquals(22, fast.trackIndex);
        // A top speed of 30000 is not enough to clear the gap, so the car comes down into phase 1
        // with crashed set.
        Car slow = jump(30000);
        assertEquals(1, slow.phase);
        assertTrue(slow.crashed);
    }

    @Test
    public void aLapIsCountedEachTimeTheCarCrossesFromTheLastSegmentToSegmentZero() {
        TrackData track = TrackDataTest.track(1);
        Car car = carOn(track, 0, false);
        int laps = 0;
        for (int ms = 0; ms < 60000 && laps < 2; ms += 30) {
            int index = car.trackIndex;
            boolean lapped = drive(car, 60000);
            // A lap is reported only on the step that goes from the last index (length - 1) to 0,
            // and lapCount must match the laps counted so far after every step.
            assertEquals(index == track.segmentData.length - 1 && car.trackIndex == 0, lapped);
            laps += lapped ? 1 : 0;
            assertEquals(laps, car.lapCount);
        }
        assertEquals(2, laps);
    }

    @Test
    public void eachLapsTimeGoesIntoTheHeader() throws Exception {
        // Phone.start gives a running midlet whose GameView is driven directly; destroyApp shuts
        // it down at the end.
        Phone phone = Phone.start();
        GameView game = phone.midlet.game;
        TrackData track = TrackDataTest.track(1);
        game.map = track;
        game.raceMode = 0;
        Car car = new Car(track, game);
        game.player = car;
        track.step(car);
        car.heading = car.trackHeading;
        // Lap times are measured from checkpointTime against game.lastTime, which the loop
        // advances by 30 each step. So the expected time of each lap is the difference in
        // simulated ms.
        car.checkpointTime = game.lastTime;
        // Five slots, so the array has the same length as car.lapTimes. Slots for laps that are
        // never run stay 0 and must also be 0 in the car.
        int[] times = new int[5];
        int lapStart = 0;
        for (int ms = 30; ms < 60000 && car.lapCount < 2; ms += 30) {
            game.lastTime += 30;
            car.flags[0] = car.speed < 60000;
            car.updateControls(30);
            int laps = car.lapCount;
            // moveCar steps the car. Reading lapCount before the call shows whether this step
            // finished a lap, and which slot it filled.
            game.moveCar(car, null, 30);
            if (car.lapCount > laps) {
                times[laps] = ms - lapStart;
                lapStart = ms;
            }
        }
        phone.midlet.destroyApp(false);
        // times[1] > 0 shows that a second lap finished within the 60 s cap.
        assertTrue(times[1] > 0);
        assertArrayEquals(times, car.lapTimes);
    }

    /** Sets the car's clock (System.currentTimeMillis() - clock) to read ms. */
    private static void clockAt(Car car, int ms) {
        // Elapsed time is the current time minus clock, so setting clock to now - ms makes elapsed
        // read ms. Real time that passes afterwards adds a few ms, hence the tolerance of 10
        // below.
        car.clock = System.currentTimeMillis() - ms;
    }

    @Test
    public void theRecordingHoldsTheLapTimesThenEachEventWithItsTimeAndPosition() throws IOException {
        Car car = carOn(TrackDataTest.track(1), 7, false);
        car.recording = true;
        clockAt(car, 0);
        car.startRecording();
        // The header holds five 4-byte ints. 600000 would not fit in a short.
        car.lapTimes = new int[] {61234, 62000, 63000, 64000, 600000};
        clockAt(car, 1500);
        // Whole units sit above bit 10 and the fraction below: 45 << 10 | 999 = 47079. Only 45 is
        // recorded.
        car.distance = 45 << 10 | 999;
        car.recordEvent(1);
        car.recordEvent(0);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(car.exportRecording()));
        for (int lap : car.lapTimes) {
            assertEquals(lap, data.readInt());
        }
        // The event type-1 record is: a type byte, then the time as a short that reads the real
        // value minus 32768 (1500 is stored as -31268), then the segment byte (7), then the
        // distance's whole part (45).
        assertEquals(1, data.read());
        assertEquals(1500, data.readShort() + 32768, 10);
        assertEquals(7, data.read());
        assertEquals(45, data.read());
        // Event type 0 is only a type byte and a time that reads back as 0, with no position.
        // Nothing follows it.
        assertEquals(0, data.read());
        assertEquals(0, data.readShort() + 32768, 10);
        assertEquals(0, data.available());
    }

    /** How many segments into the race the car is. */
    private static double along(Car car, int laps) {
        int n = car.track.segmentData.length;
        return laps * n + car.trackIndex + (double) car.distance / car.track.lengthAt(car.trackIndex, car.sideFlag);
    }

    @Test
    public void aGhostLoadedWithTheRecordingFollowsTheRecordedRun() {
        TrackData track = TrackDataTest.track(1);
        Car player = carOn(track, 0, false);
        player.recording = true;
        clockAt(player, 0);
        player.startRecording();
        List<Double> run = new ArrayList<Double>();
        for (int ms = 30; ms < 60000 && player.lapCount < 2; ms += 30) {
            clockAt(player, ms);
            // flags[1] asks for a lane change, on the 3000 ms step only.
            player.flags[1] = ms == 3000;   // a change of lane halfway round
            if (drive(player, 60000)) {
                // Stores the time of the whole run so far at the crossing, then records a type-3
                // event.
                player.lapTimes[player.lapCount - 1] = ms;
                player.recordEvent(3);   // as GameView.moveCar does at each lap
            }
            // run[i] is the player's position after step i, which ended at (i + 1) * 30 ms.
            run.add(along(player, player.lapCount));
        }
        Car ghost = carOn(track, 0, false);
        clockAt(ghost, 0);
        // The ghost's clock starts at 0, and loadReplay reads in both the header lap times and the
        // events.
        ghost.loadReplay(player.exportRecording());
        assertArrayEquals(player.lapTimes, ghost.lapTimes);
        int laps = 0;
        for (int tick = 0; tick < run.size() + 10; tick++) {
            // Tick t puts the ghost's clock at (t + 1) * 30 ms, the same time as run[t].
            clockAt(ghost, tick * 30 + 30);
            int index = ghost.trackIndex;
            ghost.playbackTick(30);
            // The ghost's laps are counted here by trackIndex falling, which happens when it wraps
            // back to 0.
            laps += index > ghost.trackIndex ? 1 : 0;
            double recorded = run.get(Math.min(tick, run.size() - 1));
            // The tolerance is half a segment. On the 10 extra ticks the ghost is compared with
            // the final recorded position, so it must stay there.
            assertEquals("at " + tick * 30 + " ms", recorded, along(ghost, laps), 0.5);
        }
        assertEquals(player.sideFlag, ghost.sideFlag);
        assertEquals(along(player, 2), along(ghost, laps), 0.1);
    }
    @Test
    public void upgradesRaiseCorneringAndAccelerationAndWeightChangesTheInverseMass() {
        Car car = new Car(TrackDataTest.track(1), null);
        // applyUpgrade(kind, level). The expected values are 1750 added to turnLimit, 7500 added
        // to gripLimit, and 524 taken from massRatio.
        car.applyUpgrade(0, 3);
        car.applyUpgrade(1, 4);
        car.applyUpgrade(2, 2);
        assertEquals(11250 + 1750, car.turnLimit);
        assertEquals(42590 + 7500, car.gripLimit);
        assertEquals(5374 - 524, car.massRatio);
        // invMass is 2^32 divided by massRatio, truncated: 4294967296 / 4850 gives 885560.
        assertEquals((int) (4294967296L / (5374 - 524)), car.invMass);
    }
}
