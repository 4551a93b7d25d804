/*
 * Simulates one race car with integer fixed-point physics, opponent driving decisions and replay
 * recording and playback. updatePhysics advances the car by one step according to phase: 0 drive,
 * 1 crash tumble, 2 recovery slide, 3 side change, 4 jump. It enters those phases through
 * beginCrash, beginSideChange, beginLaunch and placeOnTrack, and calls TrackData.step to turn
 * sector index and distance into position and track heading. updateOpponent sets the two control
 * flags, which updateControls turns into boost and side changes, and updateFrame picks the sprite
 * frame, transform and anchor from heading. recordEvent logs state changes with their time gaps,
 * and exportRecording prepends the lap times. loadReplay and playbackTick feed that stream back by
 * moving the car along the track to each logged position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Car holds state (position/velocity/heading) and fixed-point physics for a
 * car, together with the opponent driving decisions and replay recording and
 * playback.
 *
 * The code uses integer fixed-point scaling (values often shifted by 8, 10 or
 * 16 bits).
 */
public final class Car {

    /**
     * When true, beginCrash clears both control flags and updateControls clears the side-change
     * request after acting on it, so each request produces a single move.
     */
    public boolean assisted;
    public TrackData track;
    public GameView race;
    public boolean recording;
    public boolean playing;
    /**
     * Read by updatePhysics, updateFrame and rewind: 0 driving along the track, 1 crash tumble, 2
     * slide back after a crash, 3 timed move to the other side, 4 airborne jump.
     */
    public int phase;
    public int prevPhase;
    /**
     * Countdown in the units of elapsedTime for phases 1 to 4. Phases 2 and 3 divide by it; each
     * branch leaves its phase once the timer reaches zero or below.
     */
    public int timer;
    public int frame;
    /**
     * Transform code picked by updateFrame with frame; anchorX and anchorY are the point inside
     * that frame's image that goes with it.
     */
    public int transform;
    public int anchorX;
    public int anchorY;
    /**
     * Per-frame tables shared by every car and indexed by frame; they must be filled before
     * updateFrame runs. The width and height tables give centred anchors during a crash and
     * reflect the pivot in mirrored transforms.
     */
    public static byte[] pivotX;
    public static byte[] pivotY;
    public static byte[] frameWidth;
    public static byte[] frameHeight;
    public int posX;
    public int posY;
    public int prevPosX;
    public int prevPosY;
    /**
     * Angle in which a full turn is 90 << 18 (23592960); updatePhysics wraps it back into 0 to 90
     * << 18 after every step.
     */
    public int heading;
    public int prevHeading;
    /**
     * Progress inside the current sector, turned into posX, posY and trackHeading by track.step;
     * prevDistance lets rewind undo a driving step.
     */
    public int distance;
    public int prevDistance;
    /**
     * Forward speed, clamped at zero while driving; updateVelocity turns it into velocity as 3 *
     * speed along forward.
     */
    public int speed;
    /**
     * Yaw rate that turns heading while driving and in the air; crashes copy three times its value
     * into spin.
     */
    public int wheelSpeed;
    /**
     * Height above ground in phases 1 and 4; zero or below counts as ground contact.
     */
    public int airTime;
    /**
     * Offset from the recovered position back to where the tumble ended; phase 2 shrinks it to
     * zero.
     */
    public int slideX;
    public int slideY;
    public int trackIndex;
    public int prevTrackIndex;
    /**
     * Side of the track; it flips together with mirrored on every side change, and rewind flips it
     * back when canTransition says that stepping between two sectors swaps sides.
     */
    public boolean sideFlag;
    public Vec3 scratchA;
    public Vec3 forward;
    /**
     * Track direction at the car's position, the reference for slip angles and the heading given
     * to the car after placement.
     */
    public int trackHeading;
    public boolean mirrored;
    public int lapCount;
    public int lastLapSeen;
    /**
     * Five lap times stored big-endian as the 20-byte header that exportRecording writes and
     * loadReplay reads back.
     */
    public int[] lapTimes;
    public long checkpointTime;
    /** Base time subtracted from the system clock. */
    public long clock;
    /**
     * Destination of a phase 3 move or phase 4 jump, found by running track.step from a temporary
     * state and then restoring the position.
     */
    public int targetX;
    public int targetY;
    public int targetHeading;
    /**
     * Signed gap to the jump target on the X axis, or on the Y axis when the X gap was zero at
     * launch; a change of sign or a zero gap means the landing point has been passed.
     */
    public int landingDistance;
    /**
     * Force in the car's frame (x lateral from slip, y drive plus spin drag), rotated into
     * trackForce by updatePhysics.
     */
    public Vec3 bodyForce;
    public Vec3 trackForce;
    public Vec3 velocity;
    public int acceleration;
    public int spin;
    /**
     * Divides forces into accelerations. invMass starts at 2^32 / 5374 = 799212, and applyUpgrade
     * recomputes it whenever massRatio changes.
     */
    public int massRatio = 5374;
    public int invMass = 799212;
    public int inertia = 56;
    public int frictionA = 9175;
    public int gripLimit = 42590;
    public int turnLimit = 11250;
    /**
     * flags[0] is the throttle and flags[1] a side-change request; updateControls applies both,
     * and updateOpponent sets them for opponent cars.
     */
    public boolean[] flags;
    /**
     * Throttle level from 0 to 65536, ramped by updateControls and multiplied into the drive
     * force.
     */
    public int boost;
    /**
     * Upgrade increments for levels 2 to 4, read at index level - 2 by applyUpgrade.
     */
    public static short[] turnSteps = {700, 1750, 2050};
    public static short[] gripSteps = {3000, 6000, 7500};
    public static short[] massSteps = {-524, -1180, -1250};

    /**
     * crashed marks a jump that ended in a crash, and wrecked a hard landing or a crash on a
     * type-0 sector; placeOnTrack clears all three flags.
     */
    public boolean crashed;
    public boolean offRoad;
    public boolean wrecked;

    /**
     * Counts down to the next opponent decision, which comes every 250 time units.
     */
    public int decisionTimer;
    /**
     * updateOpponent has specific values for 0 and 2; any other value gets the middle settings.
     */
    public int difficulty;

    public Car(TrackData track, GameView race) {
        this.track = track;
        this.race = race;
        this.mirrored = true;

        this.playing = false;
        this.recording = false;
        this.assisted = false;

        this.phase = 0;
        this.clock = 0L;
        this.scratchA = new Vec3();
        this.forward = new Vec3();
        this.velocity = new Vec3();
        this.bodyForce = new Vec3();
        this.trackForce = new Vec3();
        this.lapTimes = new int[5];
        this.flags = new boolean[3];
    }

    /**
     * Single integrator step for the car, dispatched by phase (driving,
     * crash, recovery slide, reposition, jump).
     *
     * Parameters: elapsedTime - time to advance; track - track used to move
     * the car along its sectors while driving
     *
     * Returns: true if a lap boundary was crossed during this step
     */
    public final boolean updatePhysics(int elapsedTime, TrackData track) {
        // Phase, position and heading are saved before any branch runs, so rewind can restore them
        // after the step.
        boolean crossedLap = false;
        this.prevPhase = this.phase;
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
        this.prevHeading = this.heading;

        if (this.phase == 0) {
            this.prevDistance = this.distance;

            // compute heading difference to track
            int headingDiff = this.trackHeading - this.heading;

            /* Normalize heading difference into a signed half-turn range */
            if (headingDiff > (45 << 18)) {
                // Example: a difference of 60 << 18 is over 45 << 18 and becomes -30 << 18, so the
                // car turns the short way.
                headingDiff -= 90 << 18;
            } else if (headingDiff < (-45 << 18)) {
                headingDiff += 90 << 18;
            }

            // cos/sin of heading difference (scaled down to avoid overflow)
            int cosHeadingDiff = Vec3.cos(headingDiff) >> 8;
            int sinHeadingDiff = Vec3.sin(headingDiff) >> 8;

            // basic projections of speed along heading
            int lateralSpeed = sinHeadingDiff * (this.speed >> 8);
            int forwardSpeed = cosHeadingDiff * (this.speed >> 8);

            // Rear slip caused by yaw, used only in the rear slip angle. Both factors are shifted
            // down by 8 before multiplying so the product stays in int range.
            int yawSlip = (this.frictionA >> 8) * (this.wheelSpeed >> 8);
            // Drive force grows linearly with boost; at full boost (65536) the shifted factor is
            // 256.
            int driveForce = (this.gripLimit >> 8) * (this.boost >> 8);

            int speedSquared = (this.speed >> 8) * (this.speed >> 8);

            // approximate drag forces (different coefficients)
            int dragTerm1 = (this.speed >> 8) * -64 + (speedSquared >> 8) * -4;
            // Spin drag grows with the square of wheelSpeed, is weighted by massRatio and works
            // against drive in the car's frame.
            int wheelSpeedSquared = (this.wheelSpeed >> 8) * (this.wheelSpeed >> 8);
            int spinMass = (wheelSpeedSquared >> 8) * (this.massRatio >> 8);
            int dragTerm2 = (spinMass >> 8) * -256;

            // slip angles of the front and rear of the car
            int frontSlip = -Vec3.toAngle(Vec3.atan2(Vec3.abs(forwardSpeed), lateralSpeed));
            int rearSlip = -Vec3.toAngle(Vec3.atan2(Vec3.abs(forwardSpeed), lateralSpeed - yawSlip));

            // Front and rear slip produce lateral force with different stiffness; only the rear
            // force feeds computedSpin below.
            int frontForce = (frontSlip >> 8) * -30;
            int rearForce = (rearSlip >> 8) * -98;
            this.bodyForce.x = frontForce + rearForce;
            this.bodyForce.y = driveForce + dragTerm2;

            // Rotating by -headingDiff gives the force along and across the track; the speed drag
            // is added afterwards because it already acts along the track.
            Vec3.rotateZ(this.bodyForce, -headingDiff, this.trackForce);
            this.trackForce.y += dragTerm1;

            int computedSpin = (rearForce >> 8) * (this.frictionA >> 8);
            int steeringLimit = this.turnLimit;

            // When the yaw rate turns the same way as the heading error, the lateral limit is
            // raised in proportion to that error.
            if (Vec3.sign(this.wheelSpeed) == Vec3.sign(headingDiff)) {
                steeringLimit += (steeringLimit >> 8) * (headingDiff >> 8) / 180;
            }

            // The car cannot skid off below speed 16384 or on a sector whose type nibble is 0.
            boolean canSkidOff = true;
            if (this.speed < 16384 || ((this.track.segmentData[this.trackIndex] & 240) >> 4) == 0) {
                canSkidOff = false;
            }

            // Lateral force beyond the limit: the car is tipped upward through forward.z, given
            // velocity from its speed and sent into the crash with three times its yaw rate as
            // tumble spin.
            if (canSkidOff && Vec3.abs(this.trackForce.x) > steeringLimit) {
                this.forward.z = 16384;
                this.forward.normalize();
                this.updateVelocity();
                this.beginCrash();
                this.spin = 3 * this.wheelSpeed;
            } else {
                int oldSpeed = this.speed;
                // Acceleration is force << 16 / massRatio, and speed is integrated over
                // elapsedTime in units of 1024.
                this.acceleration = (int) ((((long) this.trackForce.y) << 16) / this.massRatio);
                this.speed += this.acceleration * elapsedTime >> 10;

                if (this.speed <= 0) {
                    this.speed = 0;
                }

                // Trapezoid step on the average of old and new speed; e.g. speeds 38000 and 40000
                // with elapsedTime 20 give 78000 * 20 >> 11 = 761, so distance grows by 1522.
                int travelled = (this.speed + oldSpeed) * elapsedTime >> 11;
                this.distance += travelled * 2;

                int oldWheelSpeed = this.wheelSpeed;
                // Yaw acceleration is the rear-slip torque divided by inertia and integrated the
                // same way as speed.
                long spinAccel = (((long) computedSpin) << 16) / this.inertia;
                this.wheelSpeed += (int) (spinAccel * elapsedTime >> 10);

                // Above speed 25000 the turn is four times the plain average-rate step (>> 9
                // against >> 11); at 500 or below heading does not change.
                int positionDelta = 0;
                if (this.speed > 25000) {
                    positionDelta = Vec3.toDegrees((this.wheelSpeed + oldWheelSpeed) * elapsedTime >> 9);
                } else if (this.speed > 500) {
                    positionDelta = Vec3.toDegrees((this.wheelSpeed + oldWheelSpeed) * elapsedTime >> 11);
                }
                this.heading += positionDelta;

                // track.step places the car for the new distance and reports a lap crossing, which
                // adds to lapCount.
                if (crossedLap = track.step(this)) {
                    this.lapCount++;
                }

                // Velocity is refreshed from speed so that a crash or jump starting later begins
                // from the current motion.
                this.updateVelocity();
            }
        } else if (this.phase == 1) {
            // crash state, the car tumbles
            if (this.timer > 0) {
                // decrease linear velocity components
                this.velocity.x -= (this.velocity.x * elapsedTime) / this.timer;
                // Taking off the fraction elapsedTime / timer each step brings x, y and spin to
                // zero as the timer runs out; e.g. timer 1500 and step 100 remove one fifteenth.
                this.velocity.y -= (this.velocity.y * elapsedTime) / this.timer;
                // Gravity lowers velocity.z by 642908 per 1024 time units, the same value phase 4
                // uses.
                this.velocity.z -= 642908 * elapsedTime >> 10;
                // angular velocity
                this.spin -= (this.spin * elapsedTime) / this.timer;

                // move car
                this.posX += this.velocity.x * elapsedTime >> 10;
                this.posY += this.velocity.y * elapsedTime >> 10;
                this.airTime += this.velocity.z * elapsedTime >> 10;
                this.heading += Vec3.toDegrees(this.spin * elapsedTime >> 10);

                if (this.airTime <= 0) {
                    // bounce on ground
                    this.airTime = 0;
                    // Each bounce reverses vertical speed at 192 / 256 of its size; e.g. -40960
                    // becomes 30720.
                    this.velocity.z = -(this.velocity.z >> 8) * 192;
                }
                this.timer -= elapsedTime;
            }
            // When the tumble ends, all motion is zeroed and the car is put back on the track for
            // a 750-unit recovery slide.
            if (this.timer <= 0) {
                this.phase = 2;
                this.timer = 750;
                this.wheelSpeed = 0;
                this.spin = 0;
                this.speed = 0;
                this.boost = 0;
                int oldX = this.posX;
                int oldY = this.posY;
                this.placeOnTrack();
                // slide keeps the old position relative to the new one, so the slide starts where
                // the tumble stopped.
                this.slideX = oldX - this.posX;
                this.slideY = oldY - this.posY;
                this.heading = this.trackHeading;
            }
        } else if (this.phase == 2) {
            // recovery phase, slide back onto the track
            this.slideX -= (this.slideX * elapsedTime) / this.timer;
            this.slideY -= (this.slideY * elapsedTime) / this.timer;
            this.timer -= elapsedTime;
            if (this.timer <= 0) {
                this.slideY = 0;
                this.slideX = 0;
                this.phase = 0;
                // Event 4 records the return to driving, with the new sector and distance.
                this.recordEvent(4);
            }
        } else if (this.phase == 3) {
            // Phase 3 moves a share elapsedTime / timer of the remaining gap each step; e.g. a gap
            // of 3000 with timer 300 and step 100 moves 1000, then 1000 at timer 200, then the
            // final 1000.
            int facingX = this.targetX - this.posX,
             facingY = this.targetY - this.posY,
             targetDegrees = this.targetHeading - this.heading;

            /* Normalize angle difference into a signed range around zero to pick correct direction */
            if (targetDegrees > (45 << 18)) {
                targetDegrees -= 90 << 18;
            } else if (targetDegrees < (-45 << 18)) {
                targetDegrees += 90 << 18;
            }

            /* Move the car part of the way towards the target each tick */
            this.posX += (facingX * elapsedTime) / this.timer;
            this.posY += (facingY * elapsedTime) / this.timer;
            this.heading += (targetDegrees * elapsedTime) / this.timer;
            this.timer -= elapsedTime;
            if (this.timer <= 0) {
                this.phase = 0;
            }
        } else if (this.phase == 4) {
            /* Apply basic ballistic physics: reduce vertical velocity for gravity */
            this.velocity.z -= 642908 * elapsedTime >> 10;

            /* Advance position using simple Euler integration using velocity components */
            this.posX += this.velocity.x * elapsedTime >> 10;
            this.posY += this.velocity.y * elapsedTime >> 10;
            this.airTime += this.velocity.z * elapsedTime >> 10;

            // The car keeps rotating at its yaw rate while airborne.
            this.heading += Vec3.toDegrees(this.wheelSpeed * elapsedTime >> 10);

            // Touching the ground before the landing point is a crash.
            if (this.airTime <= 0) {
                this.beginCrash();
                this.crashed = true;
                this.spin = 3 * this.wheelSpeed;
                // bounce on ground
                this.airTime = 0;
                this.velocity.z = -(this.velocity.z >> 8) * 192;
            } else {
                int facingX = this.targetX - this.posX,
                 facingY = this.targetY - this.posY;

                boolean passed = false;

                /* Determine if the car has passed the landing point on the main axis */
                if (facingX != 0) {
                    // The gap keeps updating while it has the sign it had at launch; a sign change
                    // or zero means the target was passed.
                    if ((this.landingDistance > 0 && facingX > 0) || (this.landingDistance < 0 && facingX < 0)) {
                        this.landingDistance = facingX;
                    } else {
                        passed = true;
                    }
                } else if ((this.landingDistance > 0 && facingY > 0) || (this.landingDistance < 0 && facingY < 0)) {
                    this.landingDistance = facingY;
                } else {
                    passed = true;
                }

                // At the landing point airTime decides the result: below 5904 is a crash, 5904 up
                // to 22000 a landing (event 10), 22000 or more a wreck.
                if (passed) {
                    if (this.airTime - 10000 < -4096) {
                        this.beginCrash();
                        this.crashed = true;
                        this.spin = 3 * this.wheelSpeed;
                    } else if (this.airTime - 10000 < 12000) {
                        this.phase = 0;
                        this.airTime = 0;
                        this.velocity.z = 0;
                        this.recordEvent(10);
                    } else {
                        this.beginCrash();
                        this.wrecked = true;
                        this.spin = 3 * this.wheelSpeed;
                    }
                } else if (this.landingDistance < 8192 && this.airTime - 10000 < 0) {
                    this.beginCrash();
                    this.crashed = true;
                    this.spin = 3 * this.wheelSpeed;
                }
            }
        }

        /* Keep heading angle within valid range */
        if (this.heading < 0) {
            // One correction is enough as long as a step changes heading by less than a full turn.
            this.heading += 90 << 18;
        } else if (this.heading > (90 << 18)) {
            this.heading -= 90 << 18;
        }
        return crossedLap;
    }

    /* Start the crash sequence: set timers and adjust position for the crash tile offset */
    public final void beginCrash() {
        // The event type is chosen before phase changes: 11 for a crash out of a jump, 1
        // otherwise.
        this.recordEvent(this.phase == 4 ? 11 : 1);
        GameView.vibrate(35, 350);

        this.phase = 1;
        this.timer = 1500;
        int oldAnchorX = this.anchorX,
         oldAnchorY = this.anchorY;

        // A crash on a sector whose type nibble is 0 always counts as a wreck.
        int type = (this.track.segmentData[this.trackIndex] & 240) >> 4;
        if (type == 0) {
            this.wrecked = true;
        }
        // Phase 1 switches updateFrame to centred anchors. The anchor change, converted by
        // TrackData.toFixed, is added to both the current and previous position so a later rewind
        // restores a consistent position.
        this.updateFrame();

        int shiftX = TrackData.toFixed(this.anchorX - oldAnchorX),
         shiftY = TrackData.toFixed(this.anchorY - oldAnchorY);
        this.posX += shiftX;
        this.posY += shiftY;
        this.prevPosX += shiftX;
        this.prevPosY += shiftY;
        // Assisted cars drop throttle and side requests after a crash.
        if (this.assisted) {
            this.flags[0] = false;
            this.flags[1] = false;
        }

    }

    /* Undo the last physics step */
    public final void rewind() {
        if (this.phase == 0) {
            // If distance went down during the step, the sector index is stepped back one. Below
            // zero it wraps to the last sector and one lap is taken back.
            if (this.prevDistance > this.distance) {
                int typeA = (this.track.segmentData[this.trackIndex] & 240) >> 4;
                int flipA = (this.track.segmentData[this.trackIndex] & 8) >> 3;
                this.trackIndex--;
                if (this.trackIndex < 0) {
                    this.trackIndex += this.track.segmentData.length;
                    this.lapCount--;
                }
                int typeB = (this.track.segmentData[this.trackIndex] & 240) >> 4;
                int flipB = (this.track.segmentData[this.trackIndex] & 8) >> 3;
                // If the transition between the two sectors swaps sides, sideFlag is swapped back
                // too.
                if (!this.track.canTransition(typeA, typeB, flipA, flipB)) {
                    this.sideFlag = !this.sideFlag;
                }
            }
            // Driving position comes only from sector and distance, so restoring them and calling
            // track.step rebuilds posX, posY and trackHeading.
            this.distance = this.prevDistance;
            this.heading = this.prevHeading;
            this.track.step(this);
        } else if (this.prevPhase == 1) {
            this.posX = this.prevPosX;
            this.posY = this.prevPosY;
            this.heading = this.prevHeading;

        } else {
            // In the other phases the anchor offset is worked out again: the frame is set up for
            // phase 0 and the shift added, then the frame is set up for the real phase and that
            // shift added.
            int curPhase = this.phase,
             oldAnchorX = this.anchorX,
             oldAnchorY = this.anchorY;
            this.posX = this.prevPosX;
            this.posY = this.prevPosY;
            this.heading = this.prevHeading;
            this.phase = 0;
            this.updateFrame();
            int shiftX = TrackData.toFixed(this.anchorX - oldAnchorX),
             shiftY = TrackData.toFixed(this.anchorY - oldAnchorY);
            this.posX += shiftX;
            this.posY += shiftY;
            this.updateFrame();
            shiftX = this.anchorX;
            shiftY = this.anchorY;
            this.phase = curPhase;
            this.updateFrame();
            shiftX = TrackData.toFixed(this.anchorX - shiftX);
            shiftY = TrackData.toFixed(this.anchorY - shiftY);
            this.posX += shiftX;
            this.posY += shiftY;
        }
    }

    /* Start a timed move over to the other side of the track */
    public final void beginSideChange() {
        // Moves the car to the other side over 300 time units, the timer phase 3 then counts down.
        this.phase = 3;
        this.timer = 300;
        int savedDistance = this.distance,
         savedPosX = this.posX,
         savedPosY = this.posY,
         savedTrackIndex = this.trackIndex;

        int headingOffset = this.heading - this.trackHeading;

        // Distance on the opposite side that matches the current spot, as given by
        // track.otherSideDistance.
        int otherSideDistance = this.track.otherSideDistance(this);

        /* Toggle side state */
        this.sideFlag = !this.sideFlag;
        this.mirrored = !this.mirrored;

        this.distance = otherSideDistance;
        // The target is placed where the car will be after the move; e.g. speed 40000 adds 40000 *
        // 300 >> 10 = 11718.
        int ahead = this.speed * this.timer >> 10;

        this.distance += ahead;
        // track.step is run on the target state to get its position, heading and lap crossing.
        boolean lapped = this.track.step(this);

        /* If the move started a jump, roll back the temporary state */
        if (this.phase == 4) {
            this.phase = 0;
            this.velocity.z = 0;
            this.airTime = 0;
            this.sideFlag = !this.sideFlag;
            this.mirrored = !this.mirrored;
            // Restores the saved sector and distance so the car stays on its own side in phase 0;
            // event 2 is still recorded below.
            this.distance = savedDistance;
            this.trackIndex = savedTrackIndex;
            this.track.step(this);
        } else {

            // On success the car stays where it was, takes the stepped position as its target and
            // keeps its heading offset from the track.
            this.targetX = this.posX;
            this.targetY = this.posY;
            this.targetHeading = this.trackHeading + headingOffset;

            /* Normalize target angle to valid range */
            if (this.targetHeading < 0) {
                this.targetHeading += 90 << 18;
            } else if (this.targetHeading > (90 << 18)) {
                this.targetHeading -= 90 << 18;
            }
            this.posX = savedPosX;
            this.posY = savedPosY;
            // Velocity is the gap per 1024 time units spread over the 300-unit move.
            this.velocity.x = ((this.targetX - this.posX) << 10) / this.timer;
            this.velocity.y = ((this.targetY - this.posY) << 10) / this.timer;
            if (lapped) {
                this.lapCount++;
            }
        }
        // Event 2 stores the sector and distance from which playback rebuilds the move.
        this.recordEvent(2);
    }

    /* Launch into the air with destination estimation */
    public final void beginLaunch() {
        // A jump needs at least speed 45000, so slower cars are raised to it before the flight
        // velocity is set.
        this.phase = 4;
        if (this.speed < 45000) {
            this.speed = 45000;
        }
        int savedX = this.posX,
         savedY = this.posY;

        this.updateVelocity();
        // track.step runs in phase 4 from the current distance; the position it gives becomes the
        // landing target, and the car goes back to its take-off point.
        this.track.step(this);

        this.targetX = this.posX;
        this.targetY = this.posY;
        this.posX = savedX;
        this.posY = savedY;

        /* Remember the direction to the landing point on the main axis */
        int diffX = this.targetX - this.posX,
         diffY = this.targetY - this.posY;

        // The X axis is used unless the X gap is zero, matching the check in the phase 4 step.
        if (diffX != 0) {
            this.landingDistance = diffX;
        } else {
            this.landingDistance = diffY;
        }
    }

    /* Position car based on track sector type and reset related state */
    public final void placeOnTrack() {
        // Clears all motion and crash flags before the sector rules below choose a distance.
        this.airTime = 0;
        this.velocity.clear();
        this.speed = 0;
        this.crashed = false;
        this.wrecked = false;
        this.offRoad = false;

        int nextTrackIndex = this.trackIndex + 1;
        if (nextTrackIndex >= this.track.segmentData.length) {
            nextTrackIndex = 0;
        }

        int curSectorType = (this.track.segmentData[this.trackIndex] & 240) >> 4;
        int nextSectorType = (this.track.segmentData[nextTrackIndex] & 240) >> 4;

        if (curSectorType == 0) {
            // On a type-0 sector the car is pushed forward to distance 19000 at least.
            if (this.distance < 19000) {
                this.distance = 19000;
            }
        } else if (curSectorType == 4) {
            // A type-4 sector sends the car back to the start of the previous sector, wrapping to
            // the last sector at index zero; a type-4 next sector resets to the start of the
            // current one.
            this.distance = 0;
            this.trackIndex--;

            if (this.trackIndex < 0) {
                this.trackIndex = this.track.segmentData.length - 1;
            }
        } else if (nextSectorType == 4) {
            this.distance = 0;
        }

        // Position and heading come from track.step, and the frame is refreshed so
        // race.checkContact sees the current sprite.
        this.track.step(this);
        this.heading = this.trackHeading;
        this.updateFrame();
        boolean collide;

        /* Resolve contacts with other cars by switching side or moving the car along the track until free */
        for (collide = this.race.checkContact(this); collide;) {
            // First tries the same spot on the other side of the track.
            int prevDistance = this.distance;
            this.distance = this.track.otherSideDistance(this);
            this.sideFlag = !this.sideFlag;
            this.mirrored = !this.mirrored;
            this.track.step(this);
            this.heading = this.trackHeading;
            this.updateFrame();
            // If that side is also blocked, the car goes back to its first side, calls
            // track.rewind with 16384 and tests again; the loop ends only when no contact is
            // found.
            if (collide = this.race.checkContact(this)) {
                this.distance = prevDistance;
                this.sideFlag = !this.sideFlag;
                this.mirrored = !this.mirrored;
                this.track.rewind(this, 16384);
                this.track.step(this);
                this.heading = this.trackHeading;
                this.updateFrame();
                collide = this.race.checkContact(this);
            }
        }
    }

    /**
     * Sets velocity from forward scaled to 3 * speed through Vec3.scaleTo.
     */
    public final Vec3 updateVelocity() {
        return Vec3.scaleTo(this.forward, 3 * this.speed, this.velocity);
    }

    /** Is the car currently driving above boost speed? */
    public final boolean isBoosting() {
        // Only counts while driving and above speed 133650.
        if (this.phase == 0 && this.speed > 133650) {
            return true;
        }
        return false;
    }

    /* Apply an upgrade step to the car */
    public final void applyUpgrade(int type, int level) {
        // level must be 2 to 4 to index the step tables; a type outside 0 to 2 changes nothing.
        switch (type) {
            case 0:
                this.turnLimit = 11250 + turnSteps[level - 2];
                return;
            case 1:
                this.gripLimit = 42590 + gripSteps[level - 2];
                return;
            case 2:
                this.massRatio = 5374 + massSteps[level - 2];
                // invMass is kept at 2^32 / massRatio; e.g. level 4 gives massRatio 4124 and
                // invMass 1041456.
                this.invMass = (int) (4294967296L / this.massRatio);
                break;
            default:
                break;
        }
    }

    /* Apply an impulse to the car */
    public final void applyImpulse(int appliedForce, Vec3 impulseDirection, Vec3 distanceFromCOM) {
        // While driving, velocity is first rebuilt from speed so the impulse adds to the car's
        // real motion.
        if (this.phase == 0) {
            this.updateVelocity();
        }
        /* Compute velocity change and angular acceleration */
        int velocityDelta = (int) ((((long) appliedForce) << 16) / this.massRatio);
        // Velocity change is force << 16 / massRatio along impulseDirection.
        this.velocity.addScaled(impulseDirection, velocityDelta);

        // Uses the shared Vec3.scratch[0] as a work vector, so callers must not keep data there
        // across this call.
        Vec3 net;
        (net = Vec3.scratch[0]).clear();

        // torque from the lever arm crossed with the force
        Vec3.scaleTo(impulseDirection, appliedForce, net);
        Vec3.cross(distanceFromCOM, net, net);
        // Only the z component of the lever-arm cross product turns the car; it is divided by
        // inertia.
        int angularDeltaAccel = (int) ((((long) net.z) << 16) / this.inertia);
        // While driving, torque feeds wheelSpeed at 1/16 and speed is read back from velocity
        // along the track, clamped at zero; other phases get torque into spin at 1/4.
        if (this.phase == 0) {
            this.wheelSpeed += angularDeltaAccel >> 4;
            net.clear();
            Vec3.rotateZ(this.velocity, this.trackHeading, net);
            this.speed = -net.y / 2;
            this.speed = this.speed < 0 ? 0 : this.speed;
            return;
        }
        this.spin += angularDeltaAccel >> 2;
    }

    /**
     * Opponent driving decisions, re-evaluated every 250 time units: looks at
     * the next four sectors to choose a target speed (flags[0], accelerate)
     * and whether to switch side of the track (flags[1]), also depending on
     * the position of the player's car.
     */
    public final void updateOpponent(int elapsedTime, Car other) {
        // A decision is made at most once per 250 units; the timer is reloaded before the phase
        // check, so a crashed car also waits a full period.
        this.decisionTimer -= elapsedTime;
        if (this.decisionTimer < 0) {
            this.decisionTimer += 250;

            if (this.phase != 0) {
                return;
            }

            // Look ahead 4 track sectors and sample type/side bit for each
            int localTrackIndex = this.trackIndex;
            // Each sector byte has its type in the high nibble and a flip bit in bit 3; indices
            // are taken modulo the sector count so the look-ahead wraps over the lap.
            int thisSectorType = (this.track.segmentData[localTrackIndex % this.track.segmentData.length] & 240) >> 4;
            int thisFlip = (this.track.segmentData[localTrackIndex % this.track.segmentData.length] & 8) >> 3;
            int nextSectorType = (this.track.segmentData[++localTrackIndex % this.track.segmentData.length] & 240) >> 4;
            int nextFlip = (this.track.segmentData[localTrackIndex % this.track.segmentData.length] & 8) >> 3;
            int nextNextSectorType = (this.track.segmentData[++localTrackIndex % this.track.segmentData.length] & 240) >> 4;
            int nextNextFlip = (this.track.segmentData[localTrackIndex % this.track.segmentData.length] & 8) >> 3;
            int nextNextNextSectorType = (this.track.segmentData[++localTrackIndex % this.track.segmentData.length] & 240) >> 4;
            int nextNextNextFlip = (this.track.segmentData[localTrackIndex % this.track.segmentData.length] & 8) >> 3;

            // Target speed for the look-ahead window, based on difficulty
            int targetSpeed;
            switch (this.difficulty) {
                case 0:
                    targetSpeed = 80000;
                    break;
                case 2:
                    targetSpeed = 140000;
                    break;
                default:
                    targetSpeed = 125000;
                    break;
            }
            int slowdownFlag = 0;
            boolean side = this.sideFlag;
            boolean keepSide = true;
            // Type 4 just ahead caps speed at 120000. A type-2 sector ahead slows the car to 10000
            // on side true or 40000 on side false, and side is tracked through each sector
            // transition.
            if (thisSectorType == 4 || nextSectorType == 4) {
                targetSpeed = 120000;
            } else if (thisSectorType == 2) {
                // On difficulty 2 a run of type-2 sectors taken on side false keeps full speed.
                if (!(this.difficulty == 2 && nextSectorType == 2 && !side)) {
                    targetSpeed = side ? 10000 : 40000;
                    slowdownFlag = 1;
                }
            } else if (nextSectorType == 2) {
                boolean sideChanged = false;
                if (!this.track.canTransition(thisSectorType, nextSectorType, thisFlip, nextFlip)) {
                    side = !side;
                    sideChanged = true;
                }
                // keepSide becomes false when the predicted side is true, which requests a side
                // change below unless the player is alongside.
                if (!(this.difficulty == 2 && nextNextSectorType == 2 && !side) || sideChanged) {
                    slowdownFlag = 1;
                    targetSpeed = side ? 10000 : 40000;
                    keepSide = !side;
                }
            } else if (nextNextSectorType == 2) {
                if (!this.track.canTransition(thisSectorType, nextSectorType, thisFlip, nextFlip)) {
                    side = !side;
                }
                if (!this.track.canTransition(nextSectorType, nextNextSectorType, nextFlip, nextNextFlip)) {
                    side = !side;
                }
                targetSpeed = side ? 10000 : 40000;
                keepSide = !side;
            } else if (this.difficulty == 0 && nextNextNextSectorType == 2) {
                // Only difficulty 0 looks three sectors ahead.
                if (!this.track.canTransition(thisSectorType, nextSectorType, thisFlip, nextFlip)) {
                    side = !side;
                }
                if (!this.track.canTransition(nextSectorType, nextNextSectorType, nextFlip, nextNextFlip)) {
                    side = !side;
                }
                if (!this.track.canTransition(nextNextSectorType, nextNextNextSectorType, nextNextFlip, nextNextNextFlip)) {
                    side = !side;
                }
                targetSpeed = side ? 10000 : 40000;
                keepSide = !side;
            }

            // Accelerate below the target speed, otherwise decide from boost level
            if (this.speed < targetSpeed) {
                // Below target, throttle is switched on while boost is under the limit; otherwise
                // it stays as it was.
                int boostLimit = this.difficulty == 2 ? 65536 : 49152;
                if (this.boost < boostLimit && !this.flags[0]) {
                    this.flags[0] = true;
                }
            } else {
                int boostLimit = this.difficulty == 2 ? 0 : 16384;
                // Above target, throttle is released only if it is on and a slowdown is pending or
                // boost is over the limit; if it is off, it is switched back on.
                if (slowdownFlag == 0 && this.boost <= boostLimit || !this.flags[0]) {
                    if (!this.flags[0]) {
                        this.flags[0] = true;
                    }
                } else {
                    this.flags[0] = false;
                }
            }

            // Switch side when catching up with the player on the same side
            boolean alongside = false;
            // The player is only considered while driving or recovering.
            Car player = this.race.player;
            if (player.phase == 0 || player.phase == 2) {
                // segmentsAhead counts sectors from this car to the player, adding a full lap when
                // the raw value is below minus half the track.
                int segmentsAhead = player.trackIndex - this.trackIndex;
                if (segmentsAhead < -(this.track.segmentData.length / 2)) {
                    segmentsAhead += this.track.segmentData.length;
                }
                if (segmentsAhead == 0) {
                    // Same sector and side, behind but faster: request a side change to pass.
                    if (this.sideFlag == player.sideFlag) {
                        if (this.distance < player.distance && this.speed > player.speed) {
                            this.flags[1] = true;
                            return;
                        }
                    } else {
                        // On opposite sides, a player within 16384 of this car's matching position
                        // blocks the side change.
                        int otherSideDistance = this.track.otherSideDistance(this);
                        if (Vec3.abs(otherSideDistance - player.distance) < 16384) {
                            alongside = true;
                        }
                    }
                } else if (segmentsAhead == 1) {
                    // One sector behind: side is predicted across the transition, and a faster car
                    // that would end on the player's side moves over.
                    if (!this.track.canTransition(thisSectorType, nextSectorType, thisFlip, nextFlip)) {
                        side = !this.sideFlag;
                    }
                    if (side == player.sideFlag && this.speed > player.speed) {
                        this.flags[1] = true;
                        return;
                    }
                }
            }

            // The side request from the look-ahead is kept only when nothing alongside blocks it.
            if (!keepSide && !alongside) {
                this.flags[1] = true;
                return;
            }
            this.flags[1] = false;
        }
    }

    public final void updateControls(int elapsedTime) {
        if (this.flags[0]) {
            // Boost moves by 98304 per 1024 time units and is clamped to 0 to 65536; e.g.
            // elapsedTime 20 changes it by 1920, so a full ramp takes about 683 units.
            this.boost += 98304 * elapsedTime >> 10;

            if (this.boost > 65536) {
                this.boost = 65536;
            }
        } else {
            this.boost -= 98304 * elapsedTime >> 10;
            if (this.boost < 0) {
                this.boost = 0;
            }
        }
        // side switch requested while driving
        if (this.flags[1] && this.phase == 0) {
            // The move begins only in phase 0. Without assist the request stays set and starts
            // another move once the car is driving again.
            this.beginSideChange();
            if (this.assisted) {
                this.flags[1] = false;
            }
        }
    }

    /* Pick the car image, its transform and anchor for the current heading */
    public final void updateFrame() {

        // The turn is split into eight octants of 2949120, each with six frames of 491520. Even
        // octants count frames up from their start, odd octants count down from their end, and
        // transform mirrors or rotates the image.
        if (this.heading < 2949120) {
            // Example: heading 1000000 gives frame 2 with transform 0.
            this.frame = this.heading / 491520;
            this.transform = 0;
            // In a crash the anchor is the image centre; otherwise it is the pivot table entry.
            if (this.phase == 1) {
                byte dx = frameWidth[this.frame],
                 dy = frameHeight[this.frame];
                this.anchorX = dx >> 1;
                this.anchorY = dy >> 1;
            } else {
                this.anchorX = pivotX[this.frame];
                this.anchorY = pivotY[this.frame];
            }
        } else if (this.heading < 5898240) {
            // Example: heading 3000000 gives frame (5898240 - 3000000) / 491520 = 5.
            this.frame = (5898240 - this.heading) / 491520;
            this.transform = 5;
            byte dx = frameWidth[this.frame],
             dy = frameHeight[this.frame];
            if (this.phase == 1) {
                this.anchorX = dy >> 1;
                this.anchorY = dx >> 1;
            } else {
                // Transforms that swap axes swap width and height, and a mirrored axis uses the
                // dimension minus the pivot.
                this.anchorX = dy - pivotY[this.frame];
                this.anchorY = dx - pivotX[this.frame];
            }
        } else if (this.heading < 8847360) {
            this.frame = (this.heading - 5898240) / 491520;
            this.transform = 1;
            byte dy = frameHeight[this.frame];
            if (this.phase == 1) {
                byte dx = frameWidth[this.frame];
                this.anchorX = dy >> 1;
                this.anchorY = dx >> 1;
            } else {
                this.anchorX = dy - pivotY[this.frame];
                this.anchorY = pivotX[this.frame];
            }
        } else if (this.heading < 11796480) {
            this.frame = (11796480 - this.heading) / 491520;
            this.transform = 8;
            byte dy = frameHeight[this.frame];
            if (this.phase == 1) {
                byte dx = frameWidth[this.frame];
                this.anchorX = dx >> 1;
                this.anchorY = dy >> 1;
            } else {
                this.anchorX = pivotX[this.frame];
                this.anchorY = dy - pivotY[this.frame];
            }
        } else if (this.heading < 14745600) {
            this.frame = (this.heading - 11796480) / 491520;
            this.transform = 2;
            byte dx = frameWidth[this.frame],
             dy = frameHeight[this.frame];
            if (this.phase == 1) {
                this.anchorX = dx >> 1;
                this.anchorY = dy >> 1;
            } else {
                this.anchorX = dx - pivotX[this.frame];
                this.anchorY = dy - pivotY[this.frame];
            }
        } else if (this.heading < 17694720) {
            this.frame = (17694720 - this.heading) / 491520;
            this.transform = 7;
            byte dx = frameWidth[this.frame],
             dy = frameHeight[this.frame];
            if (this.phase == 1) {
                this.anchorX = dy >> 1;
                this.anchorY = dx >> 1;
            } else {
                this.anchorX = pivotY[this.frame];
                this.anchorY = pivotX[this.frame];
            }
        } else if (this.heading < 20643840) {
            this.frame = (this.heading - 17694720) / 491520;
            this.transform = 3;
            byte dx = frameWidth[this.frame];
            if (this.phase == 1) {
                byte dy = frameHeight[this.frame];
                this.anchorX = dy >> 1;
                this.anchorY = dx >> 1;
            } else {
                this.anchorX = pivotY[this.frame];
                this.anchorY = dx - pivotX[this.frame];
            }
        } else {
            // Headings from 20643840 up to the full turn, including exactly 23592960, fall in the
            // last octant.
            this.frame = (23592960 - this.heading) / 491520;
            this.transform = 4;
            byte dx = frameWidth[this.frame];
            if (this.phase == 1) {
                byte dy = frameHeight[this.frame];
                this.anchorX = dx >> 1;
                this.anchorY = dy >> 1;
            } else {
                this.anchorX = dx - pivotX[this.frame];
                this.anchorY = pivotY[this.frame];
            }
        }
    }

    /**
     * lastTick holds the time of the previous event. recordOverflow means a gap was too long to
     * store, and exportRecording then returns null.
     */
    private ByteArrayOutputStream recordBuffer;
    public long lastTick;
    public boolean recordOverflow;

    /* Start recording for replays */
    public final void startRecording() {
        // The buffer is reused between races; startRecording must run before exportRecording,
        // which reads the buffer.
        if (this.recordBuffer == null) {
            this.recordBuffer = new ByteArrayOutputStream(1024);
        } else {
            this.recordBuffer.reset();
        }
        this.lastTick = elapsedMillis();
        this.recordOverflow = false;
    }

    /* Append a replay event with the time since the previous one */
    public final void recordEvent(int eventType) {
        // Events are written only while recording and after startRecording has made a buffer.
        if (this.recording && this.recordBuffer != null) {
            long now = elapsedMillis();
            int delay = (int) (now - this.lastTick);
            this.lastTick = now;

            // Overflow protection: if gap is too large record overflow flag.
            if (delay >= 65536) {
                this.recordOverflow = true;
                return;
            }
            // Gaps are stored as a signed 16-bit value offset by 32768; e.g. a gap of 100 gives
            // -32668, written as bytes 128 and 100, and readShort plus 32768 in readNextEvent
            // brings back 100.
            int storedDelay = delay - 32768;
            this.recordBuffer.write(eventType);

            this.recordBuffer.write(storedDelay >> 8 & 255);
            this.recordBuffer.write(storedDelay & 255);

            // events 1..4 also store the track index and distance
            if (eventType >= 1 && eventType <= 4) {

                // ByteArrayOutputStream.write keeps only the low 8 bits, so the sector index and
                // distance >> 10 are stored as single bytes.
                this.recordBuffer.write(this.trackIndex);
                this.recordBuffer.write(this.distance >> 10);
            }
        }
    }

    public final byte[] exportRecording() {
        byte[] data = null;

        // If record is fine
        if (!this.recordOverflow) {

            // Make data big enough to fit header + record buffer
            byte[] events = this.recordBuffer.toByteArray();
            // The layout is 20 bytes of lap times followed by the raw event stream.
            data = new byte[20 + events.length];
            int offset = 0;

            // Header written
            for (int i = 0; i < 5; ++i) {
                // Each lap time is written most significant byte first, the order
                // DataInputStream.readInt reads.
                int value = this.lapTimes[i];
                data[offset++] = (byte) (value >>> 24 & 255);
                data[offset++] = (byte) (value >>> 16 & 255);
                data[offset++] = (byte) (value >>> 8 & 255);
                data[offset++] = (byte) (value >>> 0 & 255);
            }
            System.arraycopy(events, 0, data, offset, events.length);
        }

        return data;
    }

    private DataInputStream replayInput;
    private int replayEvent;
    private int replayDelay;
    /**
     * Playback state: the current event, its delay, the distance to its position (replayNext) and
     * an offset that turns the car's distance into distance travelled since the event was read.
     */
    private long replayNext;
    public long replayOffset;

    /* Load replay data from byte array and prepare for playback */
    public final void loadReplay(byte[] replayData) {
        // A short header stops the lap-time reading at the first IOException, and the remaining
        // times keep their old values.
        this.replayInput = new DataInputStream(new ByteArrayInputStream(replayData));
        int i = 0;
        try {
            for (; i < this.lapTimes.length; i++) {
                this.lapTimes[i] = this.replayInput.readInt();
            }
        } catch (IOException ex) {
        }
        this.playing = true;
        this.replayOffset = 0L;
        this.replayInAir = false;

        // -1 means there is no stored position yet to apply before the first event.
        this.replayIndex = -1;

        this.readNextEvent();
    }

    public int replayIndex;
    private int replayDistance;
    /**
     * True while playback is flying the car toward a jump target instead of stepping along the
     * track.
     */
    private boolean replayInAir;

    /* Read next replay event, scheduling its playback time */
    private void readNextEvent() {

        try {
            // event byte plus 16-bit delay
            if (this.replayInput.available() < 3) {
                // With fewer than three bytes left, playback ends by clearing replayInput, which
                // playbackTick checks.
                this.replayInput = null;
            } else {
                // apply the position stored with the previous event
                if (this.replayIndex != -1) {
                    // The previous event's stored position is applied before the next event is
                    // read, so the car reaches it exactly even if stepping fell short.
                    this.trackIndex = this.replayIndex;
                    this.distance = this.replayDistance;
                }

                this.replayEvent = this.replayInput.read();

                // Read delay encoded short then remove the constant offset.
                this.replayDelay = this.replayInput.readShort() + 32768;

                // Events 0, 10 and 11 carry no position; all others read a sector byte and a
                // distance byte.
                switch (this.replayEvent) {
                    case 0:
                    case 10:
                    case 11:
                        this.replayIndex = -1;
                        this.replayDistance = 0;
                        break;
                    default:
                        this.replayIndex = this.replayInput.read();

                        // Read distance byte and convert to fixed-point units.
                        this.replayDistance = this.replayInput.read() << 10;
                        break;
                }
                // Distance to travel until the next event position
                this.replayNext = this.track.distanceTo(this, this.replayIndex) - this.distance + this.replayDistance;
            }
            this.lastTick = this.elapsedMillis();
            // With replayOffset at -distance, replayOffset + distance is the distance travelled
            // since this point.
            this.replayOffset = -this.distance;
        } catch (IOException ex) {
        }
    }

    /**
     * Advances playback by applying replay events and moving the car along
     * the track towards the next recorded position.
     */
    public final void playbackTick(int elapsedTime) {
        if (this.replayInput != null) {
            // Remaining distance to the event position, and below it the time left before the
            // event's recorded delay runs out.
            long eventDistanceRemaining = this.replayNext - (this.replayOffset + this.distance);
            long now = this.elapsedMillis();
            int timeSinceEvent = (int) (now - this.lastTick);

            int delayRemaining = this.replayDelay - timeSinceEvent;

            // the event position is reached: wait for its time, then process it
            if (eventDistanceRemaining <= 0L) {
                // At the position, the car waits while more than half a step of delay remains.
                if (delayRemaining > elapsedTime >> 1) {
                    return;
                }
                // A side change (event 2) flips the side flags when it is processed.
                if (this.replayEvent == 2) {
                    this.sideFlag = !this.sideFlag;
                    this.mirrored = !this.mirrored;
                }
                this.readNextEvent();
                eventDistanceRemaining = this.replayNext;
                delayRemaining = this.replayDelay;
            }

            // denominator is the number of steps left before the delay ends, at least 1; e.g.
            // remaining distance 60000, delay left 300 and step 50 give 6 steps of 10000.
            int denominator = delayRemaining / elapsedTime;
            // to prevent zero division
            if (denominator == 0) {
                denominator = 1;
            }

            int stepDistance = (int) (eventDistanceRemaining / denominator);
            // On entering phase 4 the offset grows by 98304, which takes that much off the
            // remaining distance.
            if (this.phase == 4) {
                if (!this.replayInAir) {
                    this.replayInAir = true;
                    this.replayOffset += 98304L;
                }
            } else if (this.replayInAir) {
                this.replayInAir = false;
                this.phase = 0;
                this.posX = this.targetX;
                this.posY = this.targetY;
            }

            // move along the track in bounded steps
            while (stepDistance > 0 && !this.replayInAir) {
                // Distance is added at most 35000 at a time so track.step moves through the
                // sectors one by one and can report each lap crossing.
                int step = stepDistance > 35000 ? 35000 : stepDistance;
                stepDistance -= step;
                this.distance += step;

                if (this.track.step(this)) {
                    this.checkpointTime = this.elapsedMillis();
                    this.lastLapSeen = this.lapCount;
                }
                this.heading = this.trackHeading;
            }
            // during a jump move towards the landing point
            if (this.replayInAir) {
                // The flight ends at the target when time has run out or the event is a jump crash
                // (11).
                if (denominator <= 1 || this.replayEvent == 11) {
                    this.replayInAir = false;
                    this.phase = 0;
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    return;
                }
                // Otherwise the car covers 1/denominator of the remaining gap to the target.
                this.posX += (this.targetX - this.posX) / denominator;
                this.posY += (this.targetY - this.posY) / denominator;
            }
        }
    }

    /**
     * Milliseconds from the system clock minus the clock base field.
     */
    private long elapsedMillis() {
        return System.currentTimeMillis() - this.clock;
    }

    /**
     * Sets the checkpoint and last-event times to now and clears the clock base.
     */
    public final void resetClock(long now) {
        this.checkpointTime = now;
        this.lastTick = now;
        this.clock = 0L;
    }
}
