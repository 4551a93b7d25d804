/*
 * Checks how TrackData places a car along the pieces of a track, launches it off ramps, rewinds it
 * and reads track bytes. It also checks Vec3's rotation and atan2 and a TileMap load. loadTables
 * reads the shared tables from /res/j into TrackData and Vec3, and track(n) builds a track from
 * chunk 3 of /res/dN; the other test classes call both. advance moves a car 1024 units and checks
 * that its position moved by about that much.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Where TrackData puts a car on the pieces the tracks are made of, and how it reads a track. */
public class TrackDataTest {

    @BeforeClass
    public static void loadTables() {
        // The tables must be loaded before any TrackData or Vec3 is used, which is why this runs
        // @BeforeClass.
        ChunkReader tables = new ChunkReader("/res/j");
        TrackData.loadTables(tables);
        Vec3.loadTables(tables);
        tables.close();
    }

    static TrackData track(int number) {
        ChunkReader file = new ChunkReader("/res/d" + number);
        // The false reads the track forwards; true reverses it.
        TrackData track = new TrackData(file.readChunkAt(3), false);
        file.close();
        return track;
    }

    /** Moves the car 1024 along and checks it moved about that far, across pieces too; returns step's answer. */
    private static boolean advance(TrackData track, Car car) {
        int x = car.posX;
        int y = car.posY;
        car.distance += 1024;
        boolean lapped = track.step(car);
        // Distance is checked only in phase 0, because a launch moves the car's position out of
        // line with its distance.
        if (car.phase == 0) {
            double moved = Math.hypot(car.posX - x, car.posY - y);
            assertEquals("moved on segment " + car.trackIndex, 1024, moved, 32);
        }
        return lapped;
    }

    @Test
    public void stepFollowsStraightsAndBendsOnBothLanesAndReportsTheLapAtSegmentZero() {
        TrackData track = track(1);
        int last = track.segmentData.length - 1;
        for (boolean lane : new boolean[] {false, true}) {
            Car car = new Car(track, null);
            car.sideFlag = lane;
            track.step(car);
            int startX = car.posX;
            int startY = car.posY;
            boolean lapped = false;
            // 1000 steps of 1024 is far more than one lap, so the cap only catches a lap that is
            // never reported.
            for (int n = 0; n < 1000 && !lapped; n++) {
                int index = car.trackIndex;
                lapped = advance(track, car);
                assertEquals(index == last && car.trackIndex == 0, lapped);
            }
            assertTrue(lapped);
            assertEquals("back where it started", startX, car.posX, 1024);
            assertEquals(startY, car.posY, 1024);
        }
    }

    @Test
    public void theRampLeadsOnAndEnteringTheLandingLaunchesTheCarOverTheGap() {
        TrackData track = track(2);   // 20 straight, 21 ramp (type 4), a gap cell, 22 landing (type 0)
        Car car = new Car(track, null);
        car.trackIndex = 20;
        track.step(car);
        // Stops once the car is launched or has passed segment 21.
        for (int n = 0; n < 100 && car.phase == 0 && car.trackIndex <= 21; n++) {
            advance(track, car);
        }
        assertEquals(4, car.phase);
        assertEquals(22, car.trackIndex);
        assertEquals(0, car.distance);
        assertEquals(16384, car.airTime);
        // 8 << 16 = 524288. The gap below is 98304, that is 1.5 * 65536.
        assertEquals("flies to where the landing starts", 8 << 16, car.targetX);
        assertEquals(car.posY, car.targetY);
        assertEquals("over the gap", 98304, car.targetX - car.posX, 1024);
        assertTrue("thrown upwards", car.velocity.z > 0);
    }

    @Test
    public void rewindGoesBackOverSegmentsAndOverTheStartLine() {
        TrackData track = track(1);   // 0 straight, 1 bend, 2 straight, 3 bend, 4 and 5 straight ... 9 straight
        Car car = new Car(track, null);
        car.trackIndex = 5;
        car.distance = 1000;
        // 1000 reaches the start of segment 5, and 65536 covers straight 4. The remaining 3000 is
        // taken off the end of bend 3, whose length on this lane is lengthRight[2].
        track.rewind(car, 1000 + 65536 + 3000);
        assertEquals(3, car.trackIndex);
        assertEquals("back into the bend, by its length", TrackData.lengthRight[2] - 3000, car.distance);

        car.trackIndex = 0;
        car.distance = 1000;
        car.lapCount = 2;
        // Going back 3000 from 1000 into segment 0 crosses the start line, so the car lands on
        // segment 9 at 65536 - 2000 and loses a lap.
        track.rewind(car, 3000);
        assertEquals(9, car.trackIndex);
        assertEquals(65536 - 2000, car.distance);
        assertEquals(1, car.lapCount);
    }

    @Test
    public void aReversedTrackIsReadBackToFrontWithRampAndLandingSwappedAndFlipInverted() {
        byte[] data = {0x13, 0x41, (byte) 0xD3, 0x12, 0x61, 0x0D};   // ramp, straight, landing flipped
        TrackData track = new TrackData(data, true);
        // The bytes at even offsets come back in reverse order, unchanged. The bytes at odd
        // offsets come back reversed and rewritten.
        assertArrayEquals(new short[] {0x61, 0xD3, 0x13}, track.positionData);
        assertArrayEquals(new short[] {0x45, 0x1A, 0x09}, track.segmentData);
    }

    @Test
    public void canTransitionSaysWhereTheLaneFlagChanges() {
        // Two zero bytes make an empty track. Here canTransition is given only its four arguments.
        TrackData track = new TrackData(new byte[2], false);
        assertTrue(track.canTransition(1, 1, 0, 0));
        assertTrue(track.canTransition(1, 2, 0, 1));
        assertFalse(track.canTransition(3, 2, 0, 0));
        assertFalse(track.canTransition(5, 5, 0, 0));
        assertTrue(track.canTransition(7, 3, 1, 1));
        assertFalse(track.canTransition(7, 3, 0, 1));
    }

    @Test
    public void turnsOffTheQuarterTurnsAgreeWithThemAndAnglesComeBackFromTheTangentTable() {
        Vec3 v = new Vec3(30000, 40000, 0);
        // Angles are degrees in 16.16 fixed point, so 90 << 16 is a quarter turn. One unit less
        // must give nearly the same vector.
        Vec3 quarter = Vec3.rotateZ(v, 90 << 16, new Vec3());
        Vec3 nearly = Vec3.rotateZ(v, (90 << 16) - 1, new Vec3());
        assertEquals(quarter.x, nearly.x, 4);
        assertEquals(quarter.y, nearly.y, 4);
        Vec3 none = Vec3.rotateZ(v, 0, new Vec3());
        assertEquals(v.x, none.x, 4);
        assertEquals(v.y, none.y, 4);
        // tan(30.25 degrees) scaled by 65536. atan2 must return the angle in the same 16.16
        // degrees, within 0.01.
        int tan = (int) Math.round(Math.tan(Math.toRadians(30.25)) * 65536);
        assertEquals(30.25, Vec3.atan2(65536, tan) / 65536.0, 0.01);
    }

    @Test
    public void aTileSetReadsTheTilesOfItsExtraGroupFromTheExtraData() {
        byte[] data = new byte[5 + 11 + 9];
        data[0] = 1;   // one extra group, no images, one tile here and one in the extra data
        data[3] = 1;
        data[4] = 1;
        // The tile record in extra ends with its fill colour as four big-endian bytes, which is
        // read into tileFillColors[1], the second tile.
        byte[] extra = {0, 2, 0, 0, 0, 0x12, 0x34, 0x56, 0x78};
        TileMap tiles = new TileMap(0, 0, 128, 112, false, null);
        tiles.load(data, extra, null, null);
        assertEquals(2, tiles.tileCount);
        assertEquals(0x12345678, tiles.tileFillColors[1]);
    }
}
