/*
 * Reads numbered byte chunks from a classpath resource laid out as a big-endian 16-bit chunk
 * count, then one 16-bit size per chunk, then the chunk bytes back to back. Most public methods
 * open the resource on first use and turn the size table into absolute offsets. Reads only move
 * forward through the stream. The reader keeps the chunk index and byte position in step so that
 * seekChunk can skip ahead, or reopen the stream and skip from the start. readUnsignedShort and
 * readInt decode the buffer filled by the latest readChunk.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkReader {
   /**
    * Passed to Class.getResourceAsStream, both on first open and whenever a backward seek reopens
    * the stream.
    */
   private String resourceName;
   private int chunkCount;
   private int[] chunkOffsets;
   private short[] chunkSizes;
   private int currentIndex;
   /**
    * Absolute byte offset in the stream, header included; forward seeks subtract it from a chunk
    * offset to get the skip length.
    */
   private int bytePosition;
   private int dataStart;
   private InputStream stream;
   private boolean opened;
   /**
    * Holds the chunk from the latest readChunk; each call replaces it with a new array, so a
    * caller keeping an older chunk needs its own reference.
    */
   public byte[] buffer;

   public ChunkReader( String resourceName ) {
      this.resourceName = resourceName;
   }

   private void open() {
      try {
         this.stream = this.getClass().getResourceAsStream( this.resourceName );
         this.chunkCount = (this.stream.read() << 8) + this.stream.read();
         this.chunkOffsets = new int[this.chunkCount];
         this.chunkSizes = new short[this.chunkCount];
         // The header is two bytes of count plus two per size, so data starts at (count + 1) * 2;
         // three chunks of sizes 10, 4 and 6 get offsets 8, 18 and 28.
         int offset = (this.chunkCount + 1) * 2;
         this.dataStart = offset;

         for( int i = 0; i < this.chunkCount; ++i ) {
            this.chunkOffsets[i] = offset;
            this.chunkSizes[i] = (short)((this.stream.read() << 8) + this.stream.read());
            offset += this.chunkSizes[i];
         }

         this.bytePosition = this.dataStart;
         this.currentIndex = 0;
         // Set only after the whole size table has been read, so an exception while parsing leaves
         // the reader unopened.
         this.opened = true;
      }
      catch( Exception e ) { }

   }

   /**
    * After closing, the next read reopens the resource and starts again from chunk 0.
    */
   public final void close() {
      if( this.opened ) {
         try {
            this.stream.close();
            this.stream = null;
            this.buffer = null;
            this.chunkOffsets = null;
            this.chunkSizes = null;
            this.opened = false;
         }
         catch( IOException e ) { }

      }
   }

   public final int maxChunkSize() {
      if( !this.opened ) {
         this.open();
      }

      short max = 0;

      for( int i = 0; i < this.chunkSizes.length; ++i ) {
         if( this.chunkSizes[i] > max ) {
            max = this.chunkSizes[i];
         }
      }

      return max;
   }

   public final byte[] readChunk() {
      if( !this.opened ) {
         this.open();
      }

      try {
         short size = this.chunkSizes[this.currentIndex];
         this.buffer = null;
         this.buffer = new byte[size];

         // InputStream.read may return fewer bytes than asked, so the loop repeats until the whole
         // chunk is in the buffer.
         for( int read = 0; read < size; read += this.stream.read( this.buffer, read, size - read ) ) {
            ;
         }

         this.bytePosition += size;
         ++this.currentIndex;
         return this.buffer;
      }
      catch( IOException e ) {
         return null;
      }
   }

   public final byte[] readChunkAt( int index ) {
      if( !this.opened ) {
         this.open();
      }

      this.seekChunk( index );
      return this.readChunk();
   }

   /**
    * Reads the current chunk into a caller array that must hold that chunk's size, leaving buffer
    * untouched; maxChunkSize gives a size that fits every chunk.
    */
   public final int readChunkInto( byte[] target ) {
      if( !this.opened ) {
         this.open();
      }

      try {
         short size = this.chunkSizes[this.currentIndex];
         int read;
         for( read = 0; read < size; read += this.stream.read( target, read, size - read ) ) {
            ;
         }

         this.bytePosition += size;
         ++this.currentIndex;
         return read;
      }
      catch( IOException e ) {
         return 0;
      }
   }

   public final void seekChunk( int index ) {
      if( !this.opened ) {
         this.open();
      }

      try {
         if( index > this.currentIndex ) {
            // Offsets are absolute, so the gap from the current position is the exact skip; an
            // index equal to currentIndex changes nothing.
            this.skipBytes( this.chunkOffsets[index] - this.bytePosition );
            this.currentIndex = index;
         }
         else if( index < this.currentIndex ) {
            // Seeking backwards reopens the resource and skips from the start
            this.stream.close();
            this.stream = this.getClass().getResourceAsStream( this.resourceName );
            int offset = this.chunkOffsets[index];
            // The fresh stream starts at byte 0 and offsets include the header, so the header is
            // skipped as part of the offset.
            this.bytePosition = 0;
            this.skipBytes( offset );
            this.currentIndex = index;
         }

      }
      catch( IOException e ) { }
   }

   public final boolean advance() {
      if( !this.opened ) {
         this.open();
      }

      boolean advanced = true;

      try {
         // Once every chunk has been passed this returns false without moving.
         if( this.currentIndex >= this.chunkCount ) {
            advanced = false;
         }
         else {
            this.skipBytes( this.chunkSizes[this.currentIndex] );
            ++this.currentIndex;
         }
      }
      catch( IOException e ) {
         advanced = false;
      }

      return advanced;
   }

   public final int getChunkCount() {
      if( !this.opened ) {
         this.open();
      }

      return this.chunkCount;
   }

   public final int readUnsignedShort( int offset ) {
      return ((this.buffer[offset] & 255) << 8) + (this.buffer[offset + 1] & 255);
   }

   /**
    * Big-endian signed read: the top byte keeps its sign and the others are masked to 0..255, so
    * bytes FF FF FF FE give -2.
    */
   public final int readInt( int offset ) {
      return (this.buffer[offset] << 24) + ((this.buffer[offset + 1] & 255) << 16) + ((this.buffer[offset + 2] & 255) << 8) + (this.buffer[offset + 3] & 255);
   }

   private final void skipBytes( int count ) throws IOException {
      // skip may skip fewer bytes than asked, so it is called again for the remainder.
      for( long skipped = this.stream.skip( count ); skipped < count; skipped += this.stream.skip( count - skipped ) ) {
         ;
      }

      this.bytePosition += count;
   }
}
