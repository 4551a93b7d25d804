/*
 * Three-component vector in 16.16 fixed point, plus static helpers for table-driven sine, cosine
 * and atan2, integer square root and rounding. Products and lengths first drop 8 fractional bits
 * from each operand, so an 8.8 by 8.8 product lands back in 16.16 and stays within int range. The
 * static operations write into a caller-supplied out vector, and the scratch vectors give reusable
 * storage that avoids allocation. loadTables must fill both lookup tables before sin, cos, the
 * general case of rotateZ, or atan2 is called.
 */
package unnamed;

public final class Vec3 {

    /**
     *  Sine lookup table.
     */
    private static short[] sineTable;

    /**
     *  Lookup table for atan2.
     */
    private static int[] arcTable;

    /**
     *  Scratch pad vectors.
     */
    public static Vec3[] scratch = new Vec3[2];

    static {
        // Two preallocated vectors shared by all callers; a value left in one is overwritten by
        // the next user.
        for (int i = 0; i < scratch.length; i++) {
            scratch[i] = new Vec3();
        }
    }
    /**
     * Components are 16.16 fixed point, where 1 << 16 stands for 1.0.
     */
    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void clear() {
        z = y = x = 0;
    }

    /**
     * Squares of the 8.8 parts are summed, and the root is shifted back to 16.16. For example, (3,
     * 4, 0) << 16 gives 768² + 1024² = 1638400, whose root 1280 << 8 is 5 << 16. The low 8 bits of
     * each component are lost.
     */
    public final int length() {
        return Vec3.sqrt(
                (x >> 8) * (x >> 8) +
                (y >> 8) * (y >> 8) +
                (z >> 8) * (z >> 8)) << 8;
    }

    /**
     * Components are widened to long before the << 16 so they do not overflow. For example, (3, 4,
     * 0) << 16 becomes x = 39321, about 0.6. A zero vector is left unchanged.
     */
    public final Vec3 normalize() {

        long length = length();
        long lx = x;
        long ly = y;
        long lz = z;

        if (length != 0) {
            x = (int) ((lx << 16) / length);
            y = (int) ((ly << 16) / length);
            z = (int) ((lz << 16) / length);
        }
        return this;
    }

    public final Vec3 add(Vec3 v) {
        x += v.x;
        y += v.y;
        z += v.z;

        return this;
    }

    /**
     * Two 8.8 factors multiply to 16.16. For example, v.x = 2 << 16 scaled by 1 << 15 (0.5) adds
     * 512 * 128 = 65536, which is 1.0.
     */
    public final Vec3 addScaled(Vec3 v, int scalar) {
        x += (v.x >> 8) * (scalar >> 8);
        y += (v.y >> 8) * (scalar >> 8);
        z += (v.z >> 8) * (scalar >> 8);

        return this;
    }

    /**
     * Divides by a 16.16 factor; a factor of 0 throws ArithmeticException.
     */
    public final Vec3 divide(int factor) {
        x = (int) (((long) x << 16) / factor);
        y = (int) (((long) y << 16) / factor);
        z = (int) (((long) z << 16) / factor);
        return this;
    }

    public final static Vec3 scaleTo(
            Vec3 v1, int scale, Vec3 out) {
        out.x = (v1.x >> 8) * (scale >> 8);
        out.y = (v1.y >> 8) * (scale >> 8);
        out.z = (v1.z >> 8) * (scale >> 8);

        return out;
    }

    public final static Vec3 subtract(
            Vec3 v1, Vec3 v2, Vec3 out) {
        out.x = v1.x - v2.x;
        out.y = v1.y - v2.y;
        out.z = v1.z - v2.z;

        return out;
    }

    /**
     * Rotates only x and y about the z axis; out.z is never written.
     */
    public final static Vec3 rotateZ(
            Vec3 v1, int zAngle, Vec3 out) {

        // The exact values 0x5A << 16, 0xB4 << 16 and 0x10E << 16 take exact swaps and negations
        // with no table lookup; any other value, including a negative quarter turn, uses the
        // general case.
        if (zAngle == 5898240) {
            out.x = v1.y;
            out.y = -v1.x;
        } else if (zAngle == 11796480) {
            out.x = -v1.x;
            out.y = -v1.y;
        } else if (zAngle == 17694720) {
            out.x = -v1.y;
            out.y = v1.x;
        } else {
            // x and y are copied into longs before out is written, and the 16.16 products are
            // shifted back by 16.
            long sint = sin(zAngle);
            long cost = cos(zAngle);

            long ox = v1.x;
            long oy = v1.y;

            out.x = (int) ((cost * ox + sint * oy) >> 16);
            out.y = (int) ((cost * oy - sint * ox) >> 16);
        }
        return out;
    }

    /**
     * The 8.8 products give 16.16 components.
     */
    public final static Vec3 cross(
            Vec3 a, Vec3 b, Vec3 out) {

        int ax = (a.x >> 8);
        int bx = (b.x >> 8);

        int ay = (a.y >> 8);
        int by = (b.y >> 8);

        int az = (a.z >> 8);
        int bz = (b.z >> 8);

        out.x = ay * bz - az * by;
        out.y = az * bx - ax * bz;
        out.z = ax * by - ay * bx;

        return out;
    }

    /**
     * Gives a 16.16 result; for example, two unit x vectors give 256 * 256 = 65536.
     */
    public final static int dot(
            Vec3 a, Vec3 b) {
        return
                (a.x >> 8) * (b.x >> 8) +
                (a.y >> 8) * (b.y >> 8) +
                (a.z >> 8) * (b.z >> 8);
    }

    /**
     * The inner differences are shifted back to 8.8 before multiplying by a's 8.8 components, so
     * the result is 16.16 without overflowing int.
     */
    public final static int tripleProduct(
            Vec3 a, Vec3 b, Vec3 c) {

        int ax = (a.x >> 8);
        int bx = (b.x >> 8);
        int cx = (c.x >> 8);

        int ay = (a.y >> 8);
        int by = (b.y >> 8);
        int cy = (c.y >> 8);

        int az = (a.z >> 8);
        int bz = (b.z >> 8);
        int cz = (c.z >> 8);

        // a . (b x c)
        return
                ax * ((by * cz - bz * cy) >> 8) +
                ay * ((bz * cx - cz * bx) >> 8) +
                az * ((bx * cy - by * cx) >> 8);
    }

    /**
     * The angle is 16.16, with 0x168 << 16 as a full turn; folding the angle into the first
     * quarter lets 91 table entries cover the whole circle.
     */
    public final static int sin(int x) {
        boolean negative = false;

        int f, t;
        int v0, v1;

        // Java's % keeps the sign, so a negative remainder is moved up by one full turn.
        x %= 0x168 << 16;

        if (x < 0) {
            x += 0x168 << 16;
        }
        // 0 - 360
        if (x > (0xB4 << 16)) {
            // The second half turn mirrors the first with the sign flipped.
            x -= (0xB4 << 16);
            negative = true;
        }
        // 0 - 180
        if (x > (0x5A << 16)) {
            // The second quarter mirrors the first.
            x = (0xB4 << 16) - x;
        }
        // 0 - 90
        t = x >> 16;
        // t is the whole table index and f the 16-bit fraction toward the next entry; for example,
        // x = (30 << 16) + 32768 gives t = 30 and f = 32768, half way between entries 30 and 31.
        f = x - (t << 16);

        // The table stores unsigned 16-bit values in signed shorts, so negative ones get 0x10000
        // added to bring back 0 to 65535.
        if ((v0 = sineTable[t]) < 0) {
            v0 += 0x10000;
        }
        // t reaches the last index only when x is exactly 0x5A << 16, where f is 0, so stepping
        // back to t - 1 changes nothing.
        if (t == sineTable.length - 1) {
            if ((v1 = sineTable[t - 1]) < 0) {
                v1 += 0x10000;
            }
            v0 += (v1 - v0) * f >> 16;
        } else {
            if ((v1 = sineTable[t + 1]) < 0) {
                v1 += 0x10000;
            }
            v0 += (v1 - v0) * f >> 16;
        }
        return negative ? -v0 : v0;
    }

    /**
     * Adds a quarter turn, and sin reduces the result.
     */
    public final static int cos(int x) {
        return sin(x + (0x5A << 16));
    }

    /**
     * Works from |y| / |x| and applies a sign afterwards, so results stay between minus and plus a
     * quarter turn rather than covering all four quadrants.
     */
    public final static int atan2(int x, int y) {

        int angle = 0;

        if (x == 0) {
            if (y == 0) {
                return angle;
            }
            angle = 0x5A << 16;
        } else if (y == 0) {
            return angle;
        } else {
            // The ratio is computed in long as 16.16; a ratio too large for int is treated as a
            // quarter turn.
            long longCot = (long) abs(y) << 16;
            longCot /= abs(x);

            if (longCot > Integer.MAX_VALUE) {
                angle = (0x5A << 16);
            } else {
                int cot = (int) longCot;
                int lo = 0,
                        hi = arcTable.length,
                        mid = arcTable.length >> 1,
                        diff = 0;

                boolean between = true;
                // Binary search for the arcTable entry at or below cot, which needs arcTable to be
                // in ascending order; the loop ends when the range width drops to 1 or the value
                // matches exactly.
                do {
                    if (cot < arcTable[mid]) {
                        diff = mid - lo;
                        hi = mid;
                        mid = lo + (diff >> 1);
                    } else if (cot > arcTable[mid]) {
                        diff = hi - mid;
                        lo = mid;
                        mid = mid + (diff >> 1);
                    } else {
                        between = false;
                        break;
                    }
                } while (diff > 1);

                // Exact matches and the last index take whole units, since there is no next entry
                // to interpolate toward; otherwise the 16-bit fraction comes from the gap to the
                // next entry.
                if (!between ||
                        mid == arcTable.length - 1) {
                    angle =
                            (mid << 16);
                } else {
                    angle =
                            (mid << 16) +
                            (int) ((((long) (cot - arcTable[mid]) << 16) /
                            (arcTable[mid + 1] - arcTable[mid])));
                }
            }
        }

        // The angle is negated when exactly one argument is negative.
        if (x < 0 ^ y < 0) {
            angle = -angle;
        }
        return angle;
    }

    /**
     * Integer square root found bit by bit on a value below 65536.
     */
    public final static int sqrt(int x) {

        int shift = 0;
        // Each division by 4 halves the root, which is why the result is multiplied back by
        // 2^shift; the low bits are lost, though 1638400 gives exactly 160 * 8 = 1280. A negative
        // input returns 0.
        while (x >= 65536) {
            x >>= 2;
            shift++;
        }

        int y = 0;
        int a = 0;
        int b = 0x8000;
        int n = 15;

        do {
            if (x >= (a = ((y << 1) + b) << n--)) {
                y += b;
                x -= a;
            }
        } while ((b >>= 1) != 0);

        return y * (1 << shift);
    }

    /**
     * Multiplies in long so the product does not overflow before the division.
     */
    public final static int toDegrees(int r) {
        return (int) (((long) r * 46080) / 804);
    }

    public final static int toAngle(int d) {
        return (int) (((long) d * 411774) / 23592960);
    }

    /**
     * Rounds a/b half up for positive operands: 7, 2 gives 16 / 4 = 4, and 5, 3 gives 13 / 6 = 2.
     */
    public final static int roundedDiv(int a, int b) {
        return ((a << 1) + b) / (b << 1);
    }

    /**
     * Zero gives -1.
     */
    public final static int sign(int i) {
        return (i > 0) ?
            +1 : -1;
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public final static int abs(int i) {
        return (i > 0) ?
            i : -i;
    }

    /**
     *  Loads the sine and atan2 lookup tables.
     */
    public final static void loadTables(ChunkReader reader) {

        // Reads two consecutive chunks: 91 unsigned shorts at byte offsets i * 2, then 91 ints at
        // offsets i * 4.
        sineTable = new short[91];
        arcTable = new int[91];

        // sine table
        reader.readChunk();

        for (int i = 0; i < sineTable.length; i++) {
            sineTable[i] =
                (short) reader.readUnsignedShort(i * 2);
        }

        // atan2 table
        reader.readChunk();

        for (int i = 0; i < arcTable.length; i++) {
            arcTable[i] = reader.readInt(i * 4);
        }
    }
}
