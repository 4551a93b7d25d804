/*
 * Checks the computer driver's choices on track 4, using a running Phone's GameView. Each case
 * builds cars on the shared track, sets the game's player, calls updateOpponent once, then reads
 * the throttle (flags[0]) or the lane change (flags[1]). The Phone and the track are static and
 * shared by both tests.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bradetro.j2me.francis.Phone;

/** The computer's driving decisions (Car.updateOpponent), on track 4: straights 9-15, then a bend. */
public class OpponentTest {
    private static Phone phone;
    private static TrackData track;

    @BeforeClass
    public static void setUp() throws Exception {
        phone = Phone.start();
        TrackDataTest.loadTables();
        track = TrackDataTest.track(4);
    }

    @AfterClass
    public static void tearDown() {
        phone.midlet.destroyApp(false);
    }

    /**
     * Every car gets difficulty 1. step places it from index and distance.
     */
    private static Car car(int index, int distance, int speed) {
        Car car = new Car(track, phone.midlet.game);
        car.trackIndex = index;
        car.distance = distance;
        car.speed = speed;
        car.difficulty = 1;
        track.step(car);
        return car;
    }

    /** The computer decides, the player's car being where it is. */
    private static Car decide(Car computer, Car player) {
        phone.midlet.game.player = player;
        computer.updateOpponent(1, player);
        return computer;
    }

    @Test
    public void itLiftsOffBeforeABendAndAcceleratesOnTheStraight() {
        Car player = car(3, 0, 0);
        Car beforeTheBend = car(15, 0, 100000);
        // The throttle is held beforehand, so the false result shows it being released.
        beforeTheBend.flags[0] = true;
        assertFalse(decide(beforeTheBend, player).flags[0]);
        Car onTheStraight = car(10, 0, 100000);
        assertTrue(decide(onTheStraight, player).flags[0]);
    }

    @Test
    public void itChangesLaneToPassTheCarAheadOnItsLane() {
        // The player is on segment 10 at 30000, going 60000. The computer at 10000, going 90000,
        // is behind it and faster.
        Car player = car(10, 30000, 60000);
        assertTrue("behind and faster", decide(car(10, 10000, 90000), player).flags[1]);
        assertFalse("ahead", decide(car(10, 40000, 90000), player).flags[1]);
        Car otherLane = car(10, 10000, 90000);
        otherLane.sideFlag = !player.sideFlag;
        // step is called again so the car's position follows its new lane.
        track.step(otherLane);
        assertFalse("on the other lane", decide(otherLane, player).flags[1]);
    }
}
