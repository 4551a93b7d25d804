/*
 * Places a car on a tile-based track described by two bytes per segment: a position byte naming a
 * grid cell, and a segment byte holding a type in its high nibble, a flip bit and a direction from
 * 0 to 7. Static per-type length tables and per-type, per-direction offset tables come from
 * loadTables and must be loaded before any instance method runs. step carries the car's distance
 * across segments and derives its position, forward vector and heading, rewind walks backwards,
 * and distanceTo sums the lengths ahead. sideFlag picks one of two table sets, and canTransition
 * decides where the car switches between them. Positions and lengths are 16.16 fixed point.
 */
package unnamed;

public final class TrackData {
   /**
    * Segment lengths indexed by type, used while sideFlag is true; lengthRight serves the same
    * role when it is false.
    */
   public static int[] lengthLeft;
   public static int[] lengthRight;
   /**
    * Offsets indexed by [type][dir] from a cell's corner to the segment's reference point, which
    * is the centre for the turn types; the Left tables serve sideFlag true and the Right tables
    * false.
    */
   public static int[][] curveLeftX;
   public static int[][] curveLeftY;
   public static int[][] curveRightX;
   public static int[][] curveRightY;
   /**
    * Parallel to segmentData: the high nibble is the cell's x and the low nibble its y.
    */
   public short[] positionData;
   public short[] segmentData;
   /**
    * Angle of the last curve placed by step; types 2 and 3 also set radius, while type 5 updates
    * only angle.
    */
   public int angle;
   public int radius;

   public TrackData( byte[] data, boolean reversed ) {
      this.parse( data, reversed );
   }

   // Angles are 16.16 fixed-point degrees (5898240 = 90, 11796480 = 180, 17694720 = 270).
   public final boolean step( Car car ) {
      // The car keeps its running distance into the current segment. Once that reaches the segment
      // length, the remainder carries into the next segment, and passing the last segment wraps to
      // 0 and reports a lap. Only one boundary is crossed per call, so an overshoot longer than
      // the next segment finishes on a later call.
      boolean lapped = false;
      boolean advanced = false;
      int distance = car.distance;
      int index = car.trackIndex;
      boolean side = car.sideFlag;
      int currentType = (this.segmentData[index] & 240) >> 4;
      int length = side ? lengthLeft[currentType] : lengthRight[currentType];

      if( distance >= length ) {
         distance -= length;
         car.prevTrackIndex = index;
         car.replayOffset += length;
         ++index;

         if( index >= this.segmentData.length ) {
            index = 0;
            lapped = true;
         }

         advanced = true;
      }

      car.distance = distance;
      car.trackIndex = index;
      int type = (this.segmentData[index] & 240) >> 4;
      int flip = (this.segmentData[index] & 8) >> 3;
      int dir = this.segmentData[index] & 7;
      if( advanced ) {
         int prevType = (this.segmentData[car.prevTrackIndex] & 240) >> 4;
         int prevFlip = (this.segmentData[car.prevTrackIndex] & 8) >> 3;
         // Entering a type 0 segment starts a launch instead: forward gets a vertical part of a
         // fifth of its length, distance resets, and the method returns without placing the car.
         if( type == 0 ) {
            car.airTime = 16384;
            car.forward.z = car.forward.length() / 5;
            car.forward.normalize();
            car.distance = 0;
            car.beginLaunch();
            return lapped;
         }

         // When canTransition returns false the side flips, and the local copy flips too, so this
         // same call already uses the new tables.
         if( !this.canTransition( prevType, type, prevFlip, flip ) ) {
            car.sideFlag = side = !side;
         }

         if( prevType != type && car.recording ) {
            car.recordEvent( 0 );
         }
      }

      int cellX = (this.positionData[index] & 240) >> 4;
      int cellY = this.positionData[index] & 15;
      // Cell numbers become whole 16.16 units, so cell (3, 5) gives a base of (196608, 327680).
      int baseX = cellX << 16;
      int baseY = cellY << 16;
      int offsetX = side ? curveLeftX[type][dir] : curveRightX[type][dir];
      int offsetY = side ? curveLeftY[type][dir] : curveRightY[type][dir];
      int x = 0;
      int y = 0;
      // Each branch fills this scratch vector with a unit vector perpendicular to the travel
      // direction, and it is then turned 90 or 270 degrees, by flip, into car.forward.
      Vec3 direction = car.scratchA;
      switch( type ) {
         case 0:
         case 4: {
            // Directions 0 to 3 start with +1 and 4 to 7 with -1, and dirs 2, 3, 6 and 7 then
            // invert it; so 0, 1, 6 and 7 end with +1 and 2, 3, 4 and 5 with -1.
            int sign = dir < 4 ? 1 : -1;

            switch( dir ) {
               case 2:
               case 6:
                  sign = sign == 1 ? -1 : 1;
                  // fall through
               case 0:
               case 4: {
                  int straight = side ? lengthLeft[1] : lengthRight[1];
                  x = baseX + offsetX;
                  // With flip 0 the car moves away from the reference point by distance. With flip
                  // 1 it starts a full straight length away (table entry 1) and closes in, so the
                  // segment is run the other way.
                  y = baseY + offsetY + sign * (flip == 0 ? -distance : -straight + distance);
                  direction.x = sign * 65536;
                  direction.y = 0;
                  break;
               }
               case 3:
               case 7:
                  sign = sign == 1 ? -1 : 1;
                  // fall through
               case 1:
               case 5: {
                  int straight = side ? lengthLeft[1] : lengthRight[1];
                  x = baseX + offsetX + sign * (flip == 0 ? distance : straight - distance);
                  y = baseY + offsetY;
                  direction.x = 0;
                  direction.y = sign * 65536;
                  break;
               }
            }

            if( flip != 0 ) {
               Vec3.rotateZ( direction, 17694720, car.forward );
            }
            else {
               Vec3.rotateZ( direction, 5898240, car.forward );
            }
            break;
         }
         case 1:
         case 6:
         case 7:
            switch( dir ) {
               case 0: {
                  int straight = side ? lengthLeft[1] : lengthRight[1];
                  x = baseX + offsetX;
                  y = baseY + offsetY + (flip == 0 ? -distance : -straight + distance);
                  direction.x = 65536;
                  direction.y = 0;
                  break;
               }
               case 1: {
                  int diagonal = side ? lengthLeft[7] : lengthRight[7];
                  // 181 / 256 approximates 1 / sqrt(2)
                  int travelled = (distance >> 8) * 181;
                  // The diagonal length (table entry 7) is scaled the same way, so flip 1 can
                  // measure back from the far end; distance 131072 moves 92672, about 1.414 units,
                  // along each axis.
                  int total = (diagonal >> 8) * 181;
                  if( flip == 0 ) {
                     x = baseX + offsetX + travelled;
                     y = baseY + offsetY - travelled;
                  }
                  else {
                     x = baseX + offsetX + (total - travelled);
                     y = baseY + offsetY - (total - travelled);
                  }
                  direction.x = 65536;
                  direction.y = 65536;
                  direction.normalize();
                  break;
               }
               case 2: {
                  int straight = side ? lengthLeft[1] : lengthRight[1];
                  x = baseX + offsetX + (flip == 0 ? distance : straight - distance);
                  y = baseY + offsetY;
                  direction.x = 0;
                  direction.y = 65536;
                  break;
               }
               case 3: {
                  int diagonal = side ? lengthLeft[7] : lengthRight[7];
                  int travelled = (distance >> 8) * 181;
                  int total = (diagonal >> 8) * 181;
                  if( flip == 0 ) {
                     x = baseX + offsetX + travelled;
                     y = baseY + offsetY + travelled;
                  }
                  else {
                     x = baseX + offsetX + (total - travelled);
                     y = baseY + offsetY + (total - travelled);
                  }
                  direction.x = -65536;
                  direction.y = 65536;
                  direction.normalize();
                  break;
               }
               case 4: {
                  int straight = side ? lengthLeft[1] : lengthRight[1];
                  x = baseX + offsetX;
                  y = baseY + offsetY + (flip == 0 ? distance : straight - distance);
                  direction.x = -65536;
                  direction.y = 0;
                  break;
               }
               case 6: {
                  int straight = side ? lengthLeft[1] : lengthRight[1];
                  x = baseX + offsetX + (flip == 0 ? -distance : -straight + distance);
                  y = baseY + offsetY;
                  direction.x = 0;
                  direction.y = -65536;
                  break;
               }
               default:
                  break;
            }

            if( flip != 0 ) {
               Vec3.rotateZ( direction, 17694720, car.forward );
            }
            else {
               Vec3.rotateZ( direction, 5898240, car.forward );
            }
            break;
         case 2:
         case 3: {
            int turnRadius;
            if( type == 3 ) {
               turnRadius = side ? 84482 : 100873;
            }
            else {
               turnRadius = side ? 30199 : 46583;
            }

            // Arc length divided by radius gives radians in 16.16, and the shifts avoid a long.
            // Distance 46583 on radius 46583 gives 11925248 / 181 = 65885, just over one radian
            // (65536). The left shift holds only while distance stays below 8388608.
            int turned = Vec3.toDegrees( (distance << 8) / (turnRadius >> 8) );
            // The start angle steps back 45 degrees (2949120) per direction from 180; dir 2 starts
            // at 90 degrees (5898240). Flip 1 lowers the start by a further 45 degrees for type 3
            // or 90 for type 2, and reverses the sweep.
            int start = 11796480 - 2949120 * dir;
            if( flip != 0 ) {
               start -= type == 3 ? 2949120 : 5898240;
            }

            int curveAngle = start + (flip == 0 ? -turned : turned);
            int centreX = baseX + offsetX;
            int centreY = baseY + offsetY;
            this.angle = curveAngle;
            this.radius = turnRadius;
            // The point lies on the circle at x = centre + r·cos and y = centre − r·sin, and
            // direction points from it back to the centre.
            x = addScaled( centreX, curveAngle, turnRadius );
            y = subtractScaled( centreY, curveAngle, turnRadius );
            direction.x = centreX - x;
            direction.y = centreY - y;
            direction.normalize();
            if( flip != 0 ) {
               Vec3.rotateZ( direction, 17694720, car.forward );
            }
            else {
               Vec3.rotateZ( direction, 5898240, car.forward );
            }
            break;
         }
         case 5: {
            boolean mirrored = false;
            int centreX = 0;
            int centreY = 0;
            int start = 0;
            int arc;
            // Type 5 is run as two arcs of radius 263168, split at half the lengthLeft entry on
            // both sides; after the midpoint the arc restarts from 0. Dividing (d << 8) by 1028
            // equals d / 263168 in 16.16 radians, since 1028 << 8 is 263168.
            if( distance > lengthLeft[type] / 2 ) {
               arc = ((distance - lengthLeft[type] / 2) << 8) / 1028;
               if( flip == 1 ) {
                  mirrored = true;
               }
            }
            else {
               if( flip == 0 ) {
                  mirrored = true;
               }
               arc = (distance << 8) / 1028;
            }

            int turned = Vec3.toDegrees( arc );
            boolean counterClockwise;
            if( flip == 0 ) {
               // mirrored marks the first half when flip is 0 and the second half when flip is 1;
               // together with side it sets the sweep direction.
               counterClockwise = side ? !mirrored : mirrored;
            }
            else {
               counterClockwise = side ? mirrored : !mirrored;
            }

            switch( dir ) {
               case 0:
               case 2:
               case 4:
               case 6: {
                  int shift;
                  // The centre is shifted off the reference point along x for even directions and
                  // along y for odd ones; dir, side and mirrored choose which way and how far.
                  if( dir == 0 && side || dir == 4 && side || dir == 2 && !side || dir == 6 && !side ) {
                     shift = mirrored ? -254976 : 267264;
                  }
                  else {
                     shift = mirrored ? 254976 : -267264;
                  }

                  centreX = baseX + offsetX + shift;
                  centreY = baseY + offsetY;
                  break;
               }
               case 1:
               case 3:
               case 5:
               case 7: {
                  int shift;
                  if( dir == 1 && side || dir == 5 && side || dir == 3 && !side || dir == 7 && !side ) {
                     shift = mirrored ? -254976 : 267264;
                  }
                  else {
                     shift = mirrored ? 254976 : -267264;
                  }

                  centreX = baseX + offsetX;
                  centreY = baseY + offsetY + shift;
                  break;
               }
               default:
                  break;
            }

            switch( dir % 4 ) {
               case 0:
                  if( side ) {
                     // Each start is a quarter turn (0, 5898240, 11796480 or 17694720), with
                     // 468757 added when side is set. Unmirrored halves also move the centre by
                     // one unit.
                     start = mirrored ? 468757 : 12265237;
                  }
                  else {
                     start = mirrored ? 11796480 : 0;
                  }

                  if( !mirrored ) {
                     centreY -= 65536;
                  }
                  break;
               case 1:
                  if( side ) {
                     start = mirrored ? 18163477 : 6366997;
                  }
                  else {
                     start = mirrored ? 5898240 : 17694720;
                  }

                  if( !mirrored ) {
                     centreX += 65536;
                  }
                  break;
               case 2:
                  if( side ) {
                     start = mirrored ? 12265237 : 468757;
                  }
                  else {
                     start = mirrored ? 0 : 11796480;
                  }

                  if( !mirrored ) {
                     centreY += 65536;
                  }
                  break;
               case 3:
                  if( side ) {
                     start = mirrored ? 6366997 : 18163477;
                  }
                  else {
                     start = mirrored ? 17694720 : 5898240;
                  }

                  if( !mirrored ) {
                     centreX -= 65536;
                  }
                  break;
               default:
                  break;
            }

            if( !counterClockwise ) {
               // A side-true clockwise sweep therefore starts on an exact quarter turn, while a
               // side-false one starts 468757 below it.
               start -= 468757;
            }

            int loopAngle = start + (counterClockwise ? -turned : turned);
            this.angle = loopAngle;
            x = addScaled( centreX, loopAngle, 263168 );
            y = subtractScaled( centreY, loopAngle, 263168 );
            direction.x = centreX - x;
            direction.y = centreY - y;
            direction.normalize();
            car.forward.clear();
            if( counterClockwise ) {
               Vec3.rotateZ( direction, 5898240, car.forward );
            }
            else {
               Vec3.rotateZ( direction, 17694720, car.forward );
            }
            break;
         }
         default:
            break;
      }

      car.posX = x;
      car.posY = y;
      int dx = car.forward.x;
      int dy = car.forward.y;
      // The heading is the atan2 of forward's x and y, offset by 270 degrees when x is negative
      // and by 90 degrees otherwise.
      int heading = Vec3.atan2( dx, dy );
      if( dx < 0 ) {
         if( dy < 0 ) {
            car.trackHeading = 17694720 + heading;
         }
         else {
            car.trackHeading = 17694720 + heading;
         }
      }
      else if( dy < 0 ) {
         car.trackHeading = 5898240 + heading;
      }
      else {
         car.trackHeading = 5898240 + heading;
      }

      return lapped;
   }

   public final int otherSideDistance( Car car ) {
      int index = car.trackIndex;
      int type = (this.segmentData[index] & 240) >> 4;
      boolean side = car.sideFlag;
      long current;
      long other;
      if( side ) {
         current = lengthLeft[type];
         other = lengthRight[type];
      }
      else {
         current = lengthRight[type];
         other = lengthLeft[type];
      }

      int distance = car.distance;
      // The ratio (other << 16) / current is cut to 8.8 bits and multiplied by distance >> 8. For
      // example, distance 131072, other 196608 and current 131072 give ratio 98304 >> 8 = 384, and
      // 512 * 384 = 196608.
      return (distance >> 8) * ((int)((other << 16) / current) >> 8);
   }

   public final void rewind( Car car, int amount ) {
      // While distance is negative the car steps into the previous segment and adds its full
      // length, using the side in force after any switch. Going below segment 0 wraps to the last
      // segment and lowers lapCount.
      car.distance -= amount;

      while( car.distance < 0 ) {
         int type = (this.segmentData[car.trackIndex] & 240) >> 4;
         int flip = (this.segmentData[car.trackIndex] & 8) >> 3;
         --car.trackIndex;
         if( car.trackIndex < 0 ) {
            car.trackIndex += this.segmentData.length;
            --car.lapCount;
         }

         int prevType = (this.segmentData[car.trackIndex] & 240) >> 4;
         // canTransition gives the same answer with its pairs swapped, so testing the backward
         // move matches the decision step made going forward.
         if( !this.canTransition( type, prevType, flip, (this.segmentData[car.trackIndex] & 8) >> 3 ) ) {
            car.sideFlag = !car.sideFlag;
         }

         boolean side = car.sideFlag;
         if( side ) {
            car.distance += lengthLeft[prevType];
         }
         else {
            car.distance += lengthRight[prevType];
         }
      }

   }

   public static final int addScaled( int value, int angle, int scale ) {
      // Multiplying in long keeps the product from overflowing before the 16-bit shift, which
      // treats both factors as 16.16.
      return value + (int)((long)Vec3.cos( angle ) * scale >> 16);
   }

   public static final int subtractScaled( int value, int angle, int scale ) {
      return value - (int)((long)Vec3.sin( angle ) * scale >> 16);
   }

   /**
    * Converts 16.16 into 1/64 units: 65536 becomes 64 and 32768 becomes 32. Values of 33554432 or
    * more overflow the multiply.
    */
   public static final int fromFixed( int value ) {
      return value * 64 >> 16;
   }

   public static final int toFixed( int value ) {
      // The inverse of fromFixed, so 64 becomes 65536; values of 32768 or more overflow the shift.
      return (value << 16) / 64;
   }

   public final int lengthAt( int index, boolean side ) {
      // The index wraps modulo the segment count, so count + 2 reads segment 2.
      int type = (this.segmentData[index % this.segmentData.length] & 240) >> 4;
      if( side ) {
         return lengthLeft[type];
      }
      return lengthRight[type];
   }

   /**
    * Returns false when moving between the two segments switches sideFlag. Type 3 next to 0, 1, 2
    * or 4 always switches. Type 3 next to 5 or 7, and type 5 next to 1, 2 or 6, switch only when
    * the flips differ. Two type 5 segments always switch, and two type 3 segments switch when
    * their flips differ. So (2, 5, 0, 1) gives false and (2, 5, 1, 1) gives true.
    */
   public final boolean canTransition( int fromType, int toType, int fromFlip, int toFlip ) {
      boolean keepSide = true;
      if( fromType != toType ) {
         if( fromType == 3 && toType == 2 || fromType == 2 && toType == 3 || fromType == 3 && toType == 1 || fromType == 1 && toType == 3
               || fromType == 3 && toType == 4 || fromType == 4 && toType == 3 || fromType == 3 && toType == 0 || fromType == 0 && toType == 3
               || fromType == 3 && toType == 7 && toFlip != fromFlip || fromType == 7 && toType == 3 && toFlip != fromFlip
               || fromType == 3 && toType == 5 && toFlip != fromFlip || fromType == 5 && toType == 3 && toFlip != fromFlip
               || fromType == 2 && toType == 5 && toFlip != fromFlip || fromType == 5 && toType == 2 && toFlip != fromFlip
               || fromType == 1 && toType == 5 && toFlip != fromFlip || fromType == 5 && toType == 1 && toFlip != fromFlip
               || fromType == 5 && toType == 6 && toFlip != fromFlip || fromType == 6 && toType == 5 && toFlip != fromFlip ) {
            keepSide = false;
         }
      }
      else if( toType == fromType && (toType == 5 || toType == 3 && fromFlip != toFlip) ) {
         keepSide = false;
      }

      return keepSide;
   }

   public final long distanceTo( Car car, int target ) {
      // Sums whole segment lengths from the current segment up to, but not including, target. It
      // ignores the distance already run and adds 98304 for each type 4 segment passed. Side
      // switches apply along the way, as in step. For start 5 and target 7 this is the lengths of
      // segments 5 and 6, and replayIndex becomes 7; a start equal to target returns 0 without
      // setting it.
      int start = car.trackIndex;
      if( start == target ) {
         return 0L;
      }
      else {
         long total = 0L;
         int count = this.segmentData.length;
         boolean side = car.sideFlag;
         short segment = this.segmentData[start];
         int type = (segment & 240) >> 4;
         int flip = (segment & 8) >> 3;
         int index = start + 1;

         while( true ) {
            if( index >= count ) {
               // The index wraps past the end so the sum can run across the lap line.
               index -= count;
            }

            total += side ? lengthLeft[type] : lengthRight[type];
            if( type == 4 ) {
               total += 98304L;
            }

            short next = this.segmentData[index];
            int nextType = (next & 240) >> 4;
            int nextFlip = (next & 8) >> 3;
            // A target of -1 stops at the next change of segment type
            if( index == target || target == -1 && nextType != type ) {
               car.replayIndex = index;
               return total;
            }

            if( !this.canTransition( type, nextType, flip, nextFlip ) ) {
               side = !side;
            }

            type = nextType;
            flip = nextFlip;
            ++index;
         }
      }
   }

   public final void parse( byte[] data, boolean reversed ) {
      // Each segment takes two bytes, position first; an odd trailing byte is ignored.
      int count = data.length / 2;
      this.positionData = new short[count];
      this.segmentData = new short[count];
      if( reversed ) {
         // Store segments back to front, swapping types 0 and 4 and inverting the flip bit
         int target = count - 1;
         int source = 0;

         while( source < data.length - 1 ) {
            this.positionData[target] = this.toUnsigned( data[source] );
            short segment = this.toUnsigned( data[source + 1] );
            int flipBit = segment & 8;
            int type = (segment & 240) >> 4;
            int dir = segment & 7;
            if( type == 4 ) {
               type = 0;
            }
            else if( type == 0 ) {
               type = 4;
            }

            // ~flipBit & 8 inverts only bit 3, so 0x4B (type 4, flip 1, dir 3) becomes 0x03 (type
            // 0, flip 0, dir 3).
            this.segmentData[target] = (short)(type << 4 | ~flipBit & 8 | dir);
            source += 2;
            --target;
         }
      }
      else {
         int target = 0;
         int source = 0;

         while( source < data.length - 1 ) {
            this.positionData[target] = this.toUnsigned( data[source] );
            this.segmentData[target] = this.toUnsigned( data[source + 1] );
            source += 2;
            ++target;
         }
      }
   }

   public final short toUnsigned( byte value ) {
      // Maps a signed byte into 0..255: -1 gives 255 and -128 gives 128.
      return (short)(value < 0 ? 256 + value : value);
   }

   public static final void loadTables( ChunkReader reader ) {
      // Reads six consecutive chunks from the reader's current position: left lengths, right
      // lengths, then the left x, left y, right x and right y offsets. Each length chunk needs 32
      // bytes (8 big-endian ints), and each offset chunk needs 256 bytes (64 ints, one row per
      // type).
      reader.readChunk();
      lengthLeft = new int[8];

      for( int i = 0; i < lengthLeft.length; ++i ) {
         lengthLeft[i] = reader.readInt( i * 4 );
      }

      reader.readChunk();
      lengthRight = new int[8];

      for( int i = 0; i < lengthRight.length; ++i ) {
         lengthRight[i] = reader.readInt( i * 4 );
      }

      reader.readChunk();
      curveLeftX = new int[8][8];

      for( int i = 0; i < curveLeftX.length; ++i ) {
         for( int j = 0; j < curveLeftX[i].length; ++j ) {
            // Entry (i, j) is the (8 * i + j)th int, so type 2, direction 3 sits at byte 76.
            curveLeftX[i][j] = reader.readInt( (8 * i + j) * 4 );
         }
      }

      reader.readChunk();
      curveLeftY = new int[8][8];

      for( int i = 0; i < curveLeftY.length; ++i ) {
         for( int j = 0; j < curveLeftY[i].length; ++j ) {
            curveLeftY[i][j] = reader.readInt( (8 * i + j) * 4 );
         }
      }

      reader.readChunk();
      curveRightX = new int[8][8];

      for( int i = 0; i < curveRightX.length; ++i ) {
         for( int j = 0; j < curveRightX[i].length; ++j ) {
            curveRightX[i][j] = reader.readInt( (8 * i + j) * 4 );
         }
      }

      reader.readChunk();
      curveRightY = new int[8][8];

      for( int i = 0; i < curveRightY.length; ++i ) {
         for( int j = 0; j < curveRightY[i].length; ++j ) {
            curveRightY[i][j] = reader.readInt( (8 * i + j) * 4 );
         }
      }
   }
}
