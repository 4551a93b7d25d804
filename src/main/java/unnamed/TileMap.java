/*
 * Loads a tile set and a tile grid from byte arrays, paints the visible part of the grid into an
 * off-screen buffer that scrolls circularly, and tests shapes against per-tile collision masks.
 * load fills the per-tile arrays and images, readMap fills the grid, and init sizes the buffer
 * from the view and marks every buffer cell dirty. After that, needsRedraw moves the scroll
 * position and marks newly exposed buffer cells dirty, redraw repaints those cells, and paint
 * copies the buffer, unwrapped, into the view. The scroll position is the target from setFocus
 * minus the camera offset that moveFocus advances. Collision queries go from intersects through
 * intersectsTile to collideMask, which fills the four-slot hit arrays.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Mask applied to a grid value in drawTile to get the tile index; load sets it to 0xFFFF, so
     * after loading any 16-bit value passes unchanged.
     */
    public int indexMask = 127;


    /**
     * Indexed by tileImageIndex; a slot is null where the decoded image was 1 pixel wide, and
     * drawTile then draws no image for that tile.
     */
    public Image[] tileImages;

    public int tileWidth;
    public int tileHeight;

    /**
     * Sum of the first image-group tile count and the count of group 0 from the header; every
     * per-tile array has this length.
     */
    public int tileCount;

    /**
     * Per-tile drawing kind: 0 draws nothing over the background, 2 fills with tileFillColors, 1
     * draws the image, 5 fills and then draws the image.
     */
    public byte[] tileKind;
    public int[] tileImageIndex;
    /**
     * Transform bits as collideMask reads them: bits 0-1 rotation, bit 2 horizontal mirror, bit 3
     * vertical mirror.
     */
    public byte[] tileTransform;
    /**
     * Collision type: 0 never collides, 1 uses its own mask, 2 is fully solid, 3 uses the mask of
     * another tile.
     */
    public byte[] tileType;

    /**
     * Masks are indexed [x][y] by collideMask; the entry stays null for tiles of type 0 and 2.
     */
    public boolean[][][] tileMasks;

    /**
     * Colour for kinds 2 and 5; for type 3 the same field holds the index of the tile whose mask
     * is shared.
     */
    public int[] tileFillColors;

    /**
     * Four result slots written by intersects: the column and row of each colliding tile, and in
     * hitOffsetX/Y the average contact point relative to the shape; -1 marks an unused slot.
     */
    public int[] hitColumns = new int[4];
    public int[] hitRows = new int[4];
    public int[] hitOffsetX = new int[4];
    public int[] hitOffsetY = new int[4];

    public int mapRows;
    /**
     * mapRows times tileHeight, set by readMap.
     */
    public int pixelHeight;

    public int mapCols;
    /**
     * mapCols times tileWidth, set by readMap.
     */
    public int pixelWidth;

    /**
     * Map pixel at the view's top-left corner, computed and clamped by clampScroll.
     */
    public int scrollX;
    public int scrollY;

    /**
     * Chooses two-byte values in readIndex and shortMap over byteMap; readMap overwrites it from
     * byte 1 of the map data.
     */
    public boolean useShortIndices;

    /**
     * Only the grid matching useShortIndices is allocated by readMap.
     */
    public byte[][] byteMap;
    public short[][] shortMap;

    /**
     * Last position given to moveFocus, which the camera follows.
     */
    public int focusX;
    public int focusY;
    /**
     * Offset subtracted from the target in clampScroll; moveFocus moves it toward the focus.
     */
    public int cameraX;
    public int cameraY;

    /**
     * moveFocus changes the camera once every stepDelay calls; stepCounter counts calls since the
     * last change.
     */
    public int stepDelay = 1;
    public int stepCounter;
    /**
     * On each axis the camera does not move while its distance to the focus is at most deadZone
     * pixels.
     */
    public int deadZone = 4;
    /**
     * Off-screen image of viewTileCols by viewTileRows tiles, used as a circular buffer;
     * bufferGraphics, set by init, draws into it.
     */
    public Image buffer;
    private Graphics bufferGraphics;

    /**
     * Tiles needed to cover the view plus one, so partly visible tiles at both edges fit in the
     * buffer.
     */
    public int viewTileRows;
    public int viewTileCols;
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Buffer pixels beyond the view size; paint adds a wrapped copy only when the pixel offset
     * exceeds these.
     */
    private int overflowX;
    private int overflowY;

    /**
     * Buffer cell row and column that hold map row tileRow and column tileCol; they advance with
     * wrapping as the view scrolls, so only exposed cells are repainted.
     */
    private int rowOffset;
    private int colOffset;
    /**
     * Offsets before the last scroll, used by scrollView as the start of the dirty range.
     */
    private int prevRowOffset;
    private int prevColOffset;

    /**
     * Map row and column of the top-left tile in the view.
     */
    public int tileRow;
    public int tileCol;

    /**
     * One flag per buffer cell; redraw(false) repaints flagged cells and clears the flags.
     */
    private boolean[][] dirty;
    /**
     * View rectangle on the screen; paint clips and translates to it.
     */
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Position of the view's top-left corner inside the buffer, including colOffset*tileWidth and
     * rowOffset*tileHeight, so it stays below bufferWidth and bufferHeight.
     */
    public int pixelOffsetX;
    public int pixelOffsetY;

    /**
     * A buffer given here replaces the one init would create; wideTiles sets the index width that
     * load reads the header with, and nothing is sized until init.
     */
    public TileMap(int x, int y, int width, int height, boolean wideTiles, Image buffer) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        this.useShortIndices = wideTiles;
        if (buffer != null) {
            this.buffer = buffer;
        }
    }

    /**
     * Reads the header with readIndex, so its field width follows useShortIndices at the time of
     * the call; images come from the two readers, and tile records come from data and then
     * extraData.
     */
    public final void load(byte[] data, byte[] extraData, ChunkReader imageReader, ChunkReader extraReader) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
        try {
            // Example: groupCount 2, first image count 10, then group counts 5 and 7 gives
            // imageCount 15; the 7 is read only to keep the stream aligned.
            int groupCount = this.readIndex(stream);
            int firstImageCount;
            int imageCount = firstImageCount = this.readIndex(stream);

            for (int group = 0; group < groupCount; ++group) {
                int count = this.readIndex(stream);
                if (group == 0) {
                    imageCount += count;
                }
            }

            int firstTileCount = this.readIndex(stream);
            this.tileCount = firstTileCount;

            // Every group count is read to stay aligned, but only group 0 adds to tileCount.
            for (int group = 0; group < groupCount; ++group) {
                int count = this.readIndex(stream);
                if (group == 0) {
                    this.tileCount += count;
                }
            }

            // Ten header bytes are skipped unread.
            stream.read();
            stream.read();
            for (int skip = 0; skip < 8; ++skip) {
                stream.read();
            }

            // Tile size is fixed at 16 by 16 pixels whatever the data holds.
            this.tileWidth = 16;
            this.tileHeight = 16;

            this.indexMask = 0xFFFF;

            this.tileImages = new Image[imageCount];
            if (imageReader != null) {
                // One chunk array, sized to the reader's largest chunk, is reused for every image;
                // readChunkInto returns how many bytes it filled.
                byte[] chunk = new byte[imageReader.maxChunkSize()];

                for (int image = 0; image < imageCount; ++image) {
                    // le immagini successive al primo gruppo stanno nel secondo lettore
                    if (image == firstImageCount) {
                        // From index firstImageCount on, images come from extraReader, which must
                        // then be non-null.
                        imageReader.close();
                        imageReader = extraReader;
                        chunk = new byte[imageReader.maxChunkSize()];
                    }
                    int length = imageReader.readChunkInto(chunk);
                    this.tileImages[image] = Image.createImage(chunk, 0, length);
                    // le immagini larghe 1 pixel sono segnaposto vuoti
                    if (this.tileImages[image].getWidth() == 1) {
                        this.tileImages[image] = null;
                    }
                }

                imageReader.close();
            }

            // One byte between the images and the tile records is skipped.
            stream.read();
            this.tileKind = new byte[this.tileCount];
            this.tileType = new byte[this.tileCount];
            this.tileMasks = new boolean[this.tileCount][][];
            this.tileFillColors = new int[this.tileCount];
            this.tileTransform = new byte[this.tileCount];
            this.tileImageIndex = new int[this.tileCount];

            // Record layout: one skipped byte, kind, image index (0-255), transform, type, 256
            // mask bytes only for type 1, then a 4-byte big-endian colour.
            for (int tile = 0; tile < this.tileCount; ++tile) {
                // le tile successive al primo gruppo stanno nel secondo blocco di dati
                if (tile == firstTileCount) {
                    stream.close();
                    // extraData must be non-null when tileCount exceeds firstTileCount.
                    stream = new ByteArrayInputStream(extraData, 0, extraData.length);
                }

                stream.read();
                this.tileKind[tile] = (byte) stream.read();
                this.tileImageIndex[tile] = stream.read();
                this.tileTransform[tile] = (byte) stream.read();
                this.tileType[tile] = (byte) stream.read();
                if (this.tileType[tile] == 1) {
                    int width = this.tileWidth;
                    int height = this.tileHeight;
                    this.tileMasks[tile] = new boolean[this.tileWidth][this.tileHeight];

                    for (int maskX = 0; maskX < width; ++maskX) {
                        for (int maskY = 0; maskY < height; ++maskY) {
                            // Any nonzero byte marks a solid mask pixel; a 16 by 16 tile takes 256
                            // bytes.
                            this.tileMasks[tile][maskY][maskX] = stream.read() != 0;
                        }
                    }
                }

                // Big-endian: bytes 00 FF 00 00 give 0x00FF0000.
                this.tileFillColors[tile] = (stream.read() << 24) | (stream.read() << 16) | (stream.read() << 8) | stream.read();
                // il tipo 3 riusa la maschera della tile indicata nel campo colore
                if (this.tileType[tile] == 3) {
                    // The shared mask is taken when this record is read, so the referenced tile
                    // must have a lower index to give a non-null mask.
                    this.tileMasks[tile] = this.tileMasks[this.tileFillColors[tile]];
                }
            }

            stream.close();
        } catch (Exception ex) {

        }
    }

    /**
     * Layout: byte 0 unused, byte 1 index-width flag, byte 2 rows, byte 3 columns, then the cells
     * row by row; load must run first because the pixel sizes use tileWidth and tileHeight.
     */
    public final void readMap(byte[] mapData) {

        // offset is 4 once the header is read, pointing at the first cell.
        int offset = 1;

        offset++;
        this.useShortIndices = mapData[1] != 0;
        offset++;
        this.mapRows = mapData[2];
        offset++;
        this.mapCols = mapData[3];
        this.pixelWidth = this.mapCols * this.tileWidth;
        // Example: 20 rows of 16-pixel tiles give pixelHeight 320.
        this.pixelHeight = this.mapRows * this.tileHeight;

        if (this.useShortIndices) {
            this.shortMap = new short[this.mapRows][this.mapCols];

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapCols; ++col) {
                    int high;
                    // Each cell is two bytes, high byte first, both made unsigned; bytes 0x01 and
                    // 0xFF give 256 + 255 = 511.
                    if ((high = mapData[offset++]) < 0) {
                        high += 256;
                    }

                    this.shortMap[row][col] = (short) (high << 8);
                    int low;
                    if ((low = mapData[offset++]) < 0) {
                        low += 256;
                    }

                    this.shortMap[row][col] += low;
                }
            }
        } else {
            // One byte per cell: 2 rows by 3 columns take 6 bytes after the header.
            this.byteMap = new byte[this.mapRows][this.mapCols];

            for (int row = 0; row < this.mapRows; ++row) {
                for (int col = 0; col < this.mapCols; ++col) {
                    this.byteMap[row][col] = mapData[offset++];
                }
            }
        }

    }

    /**
     * Clamps the target into the map's pixel range, so readMap must have run; x = -5 becomes 0 and
     * x = pixelWidth + 3 becomes pixelWidth - 1.
     */
    public final void setFocus(int x, int y) {
        this.targetX = clampIndex(x, this.pixelWidth);
        this.targetY = clampIndex(y, this.pixelHeight);

    }
    /**
     * Map point that clampScroll centres the view on before subtracting the camera offset.
     */
    public int targetX, targetY;
    public int maxStep = 4;

    /**
     * Example: cameraX 0, focusX 10, deadZone 4, maxStep 4 moves the camera to 4, then 8, then
     * stops since the remaining distance 2 is within the dead zone.
     */
    public final void moveFocus(int x, int y) {
        this.focusX = x;
        this.focusY = y;
        this.stepCounter++;
        if (this.stepCounter == this.stepDelay) {
            this.stepCounter = 0;
            int deltaX = this.focusX - this.cameraX;
            int distanceX = deltaX < 0 ? -deltaX : deltaX;

            if (distanceX > this.deadZone) {
                int step = this.maxStep < distanceX ? this.maxStep : distanceX;
                // deltaX differs from its absolute value only when negative, so the step goes
                // toward the focus.
                this.cameraX += deltaX != distanceX ? -step : step;
            }

            int deltaY = this.focusY - this.cameraY;
            int distanceY = deltaY < 0 ? -deltaY : deltaY;

            if (distanceY > this.deadZone) {
                int step = this.maxStep < distanceY ? this.maxStep : distanceY;
                this.cameraY += deltaY != distanceY ? -step : step;
            }
        }

    }

    /**
     * True only when the move was too large for partial repainting, so the result suits
     * redraw(all); smaller moves just mark cells dirty.
     */
    public final boolean needsRedraw() {
        return this.scrollView();
    }

    /**
     * Checks every grid cell under the shape's bounding box; with collectHits false it returns at
     * the first hit, otherwise it records up to four hits, passing the current slot to collideMask
     * for the contact point.
     */
    public final boolean intersects(int x, int y, int width, int height, int transform, boolean[][] mask, boolean collectHits) {
        boolean found = false;
        int hitCount = 0;

        // Every slot is reset to -1 so unused slots can be told apart after the call.
        for (int index = 0; index < this.hitColumns.length; ++index) {
            this.hitColumns[index] = -1;
            this.hitRows[index] = -1;
            this.hitOffsetX[index] = -1;
            this.hitOffsetY[index] = -1;
        }

        // An odd rotation swaps the shape's width and height.
        int spanX = width;
        int spanY = height;
        if ((transform & 1) == 1 || (transform & 3) == 3) {
            spanX = height;
            spanY = width;
        }

        // Example: x 20, span 10, tileWidth 16 gives firstCol 1 and lastCol 30/16 = 1; the pixel
        // just past the right edge is included.
        int firstCol = x / this.tileWidth;
        int lastCol = (x + spanX) / this.tileWidth;
        int firstRow = y / this.tileHeight;
        int lastRow = (y + spanY) / this.tileHeight;
        // Bounds are clamped to the grid, so shapes partly off the map test only cells that exist.
        int startCol = firstCol < 0 ? 0 : firstCol;
        int startRow = firstRow < 0 ? 0 : firstRow;
        int endCol = lastCol > this.mapCols - 1 ? this.mapCols - 1 : lastCol;
        int endRow = lastRow > this.mapRows - 1 ? this.mapRows - 1 : lastRow;

        for (int col = startCol; col <= endCol; ++col) {
            for (int row = startRow; row <= endRow; ++row) {
                short tile = this.useShortIndices ? this.shortMap[row][col] : this.byteMap[row][col];
                // Type 0 cells are skipped before any pixel test.
                if (this.tileType[tile] != 0 && this.intersectsTile(row, col, x, y, width, height, transform, mask, hitCount)) {
                    if (!collectHits) {
                        return true;
                    }

                    this.hitColumns[hitCount] = col;
                    this.hitRows[hitCount] = row;
                    ++hitCount;
                    found = true;
                    if (hitCount >= this.hitColumns.length) {
                        return true;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Looks up the tile at the cell, takes a mask only for types 1 and 3, and passes the cell's
     * pixel origin and the tile's transform to collideMask.
     */
    public final boolean intersectsTile(int row, int col, int rectX, int rectY, int rectWidth, int rectHeight, int shapeType, boolean[][] shapeData, int hitIndex) {
        int tileX = col * this.tileWidth;
        int tileY = row * this.tileHeight;
        short tile = this.useShortIndices ? this.shortMap[row][col] : this.byteMap[row][col];
        byte type = this.tileType[tile];
        byte transform = this.tileTransform[tile];
        boolean[][] mask = null;
        if (type == 1 || type == 3) {
            mask = this.tileMasks[tile];
        }

        return collideMask(tileX, tileY, this.tileWidth, this.tileHeight, mask, transform, type, rectX, rectY, rectWidth, rectHeight, shapeData, shapeType, hitIndex, this.hitOffsetX, this.hitOffsetY);
    }

    /**
     * Draws the buffer up to four times (as is, shifted right, shifted down, and both) so a
     * wrapped circular buffer appears as one continuous picture; anchor 20 is TOP|LEFT.
     */
    public final void paint(Graphics g) {

        //se buffer è null non disegno nulla
        if (buffer == null) {
            return;
        }

        //ritaglio la aera di disegno
        g.setClip(viewX, viewY, viewWidth, viewHeight);

        //sposto l'origine nell'angolo della vista
        g.translate(viewX, viewY);

        //ora disegno il buffer (variabile immagine), ripetendolo dove lo scorrimento circolare lo richiede
        g.drawImage(this.buffer, -this.pixelOffsetX, -this.pixelOffsetY, 20);
        // Example: buffer 176 wide, view 160, overflowX 16; with pixelOffsetX 100 the first copy
        // ends at screen x 76 and a second copy starting at 76 fills the rest from buffer column
        // 0.
        if (this.pixelOffsetX > this.overflowX) {
            g.drawImage(this.buffer, this.bufferWidth - this.pixelOffsetX, -this.pixelOffsetY, 20);
        }

        if (this.pixelOffsetY > this.overflowY) {
            g.drawImage(this.buffer, -this.pixelOffsetX, this.bufferHeight - this.pixelOffsetY, 20);
            if (this.pixelOffsetX > this.overflowX) {
                g.drawImage(this.buffer, this.bufferWidth - this.pixelOffsetX, this.bufferHeight - this.pixelOffsetY, 20);
            }
        }

        if (viewX != 0 || viewY != 0) {
            // Resets the translation to zero, undoing the view offset and any translation the
            // graphics had before.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
    }

    /**
     * Converts a map x to a screen x: since pixelOffsetX includes colOffset*tileWidth, the offsets
     * cancel and the result equals absX + viewX - scrollX when no clamp adjusted the scroll.
     */
    public final int toScreenX(int absX) {
        int dx = (this.tileCol - this.colOffset) * this.tileWidth;
        return absX + this.viewX - dx - this.pixelOffsetX;
    }

    /**
     * Same conversion vertically, using tileRow, rowOffset and pixelOffsetY.
     */
    public final int toScreenY(int absY) {
        int dy = (this.tileRow - this.rowOffset) * this.tileHeight;
        return absY + this.viewY - dy - this.pixelOffsetY;
    }

    /**
     * Needs the view size and tile size, and the grid from readMap for clampScroll; example: a 160
     * by 144 view gives 11 by 10 cells, a 176 by 160 buffer and overflow 16 on each axis.
     */
    public final void init() {
        this.viewTileCols = (this.viewWidth - 1) / this.tileWidth + 2;
        this.viewTileRows = (this.viewHeight - 1) / this.tileHeight + 2;
        this.bufferWidth = this.viewTileCols * this.tileWidth;
        this.bufferHeight = this.viewTileRows * this.tileHeight;
        this.overflowX = this.bufferWidth - this.viewWidth;
        this.overflowY = this.bufferHeight - this.viewHeight;
        //creo l'immagine buffer (invisibile)
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        }

        // Drawing from here on goes to whichever buffer is in use, given or created.
        this.bufferGraphics = null;

        //mi prendo il g(raphics) dalla buffer, poiché in seguito andrò a disegnarci sopra
        this.bufferGraphics = this.buffer.getGraphics();

        //il buffer comincia a offset 0,0
        this.rowOffset = 0;
        this.colOffset = 0;
        // Computes tileRow, tileCol and the pixel offsets with both buffer offsets at zero.
        this.clampScroll();

        //creo le aree sporche
        if (this.dirty == null) {
            // The dirty array is created only on the first init.
            this.dirty = new boolean[this.viewTileRows][this.viewTileCols];
        }

        //le celle da visualizzare nella mappa sono tutte "sporche"
        for (int row = 0; row < this.viewTileRows; ++row) {
            for (int col = 0; col < this.viewTileCols; ++col) {
                this.dirty[row][col] = true;
            }
        }
    }

    //sposto la mappa
    private boolean scrollView() {
        //indica se serve ridisegnare tutto il buffer
        boolean fullRedraw = false;

        //mi memorizzo rowOffset e colOffset nei rispettivi contatori, posto pari a dove eravamo prima (riga e colonna)
        this.prevRowOffset = this.rowOffset;
        this.prevColOffset = this.colOffset;

        //mi memorizzo riga e colonna precedente.
        int oldRow = this.tileRow;
        int oldCol = this.tileCol;

        //sistemo gli indici di stampa della mappa (specie gli estremi)
        this.clampScroll();
        //spostamento rispetto alla mappa precedente
        int rowShift = this.tileRow - oldRow;
        int colShift = this.tileCol - oldCol;

        //se lo spostamento è pari a 0, 0 (nessuno spostamento)
        if (rowShift == 0 && colShift == 0) {
            return false;
        } else {


            //se lo spostamento è minore del buffer aggiorno solo le celle scoperte
            if (Math.abs(rowShift) < this.viewTileRows && Math.abs(colShift) < this.viewTileCols) {
                //offset = spostamento che faccio riferito all'offset che avevo prima
                this.rowOffset = this.wrapIndex(this.rowOffset + rowShift, this.viewTileRows);
                this.colOffset = this.wrapIndex(this.colOffset + colShift, this.viewTileCols);
                int start;
                //se mi sono spostato indietro parto da un elemento prima
                int end;
                int step;
                if (rowShift < 0) {
                    // Example with 10 rows and prevRowOffset 3: a shift of +2 marks rows 3 and 4
                    // and sets rowOffset 5, while -2 marks rows 2 and 1 and sets rowOffset 1.
                    start = this.wrapIndex(this.prevRowOffset - 1, this.viewTileRows);
                    end = this.wrapIndex(start + rowShift, this.viewTileRows);
                    step = -1;
                } else {
                    start = this.prevRowOffset;
                    end = this.wrapIndex(start + rowShift, this.viewTileRows);
                    step = 1;
                }

                for (int row = start; row != end; row = this.wrapIndex(row + step, this.viewTileRows)) {
                    for (int col = 0; col < this.viewTileCols; ++col) {
                        this.dirty[row][col] = true;
                    }
                }

                if (colShift < 0) {
                    start = this.wrapIndex(this.prevColOffset - 1, this.viewTileCols);
                    end = this.wrapIndex(start + colShift, this.viewTileCols);
                    step = -1;
                } else {
                    start = this.prevColOffset;
                    end = this.wrapIndex(start + colShift, this.viewTileCols);
                    step = 1;
                }

                for (int col = start; col != end; col = this.wrapIndex(col + step, this.viewTileCols)) {
                    for (int row = 0; row < this.viewTileRows; ++row) {
                        this.dirty[row][col] = true;
                    }
                }
            } else {
                this.rowOffset = 0;
                this.colOffset = 0;
                fullRedraw = true;
            }

            // Run again because pixelOffsetX and pixelOffsetY depend on the offsets just changed.
            this.clampScroll();
            return fullRedraw;
        }
    }

    //ridisegno le celle sporche, o tutte se richiesto
    public final void redraw(boolean all) {
        // Maps each buffer cell back to its grid cell: with tileRow 20, rowOffset 3 and 10 rows,
        // buffer row 5 shows map row 22 and buffer row 1 shows 18 + 10 = 28; the result is then
        // wrapped into the grid.
        for (int row = this.viewTileRows - 1; row >= 0; --row) {
            for (int col = this.viewTileCols - 1; col >= 0; --col) {
                if (all || this.dirty[row][col]) {
                    int mapRow;
                    if ((mapRow = this.tileRow + row - this.rowOffset) < this.tileRow) {
                        mapRow += this.viewTileRows;
                    }

                    mapRow = this.wrapIndex(mapRow, this.mapRows);
                    int mapCol;
                    if ((mapCol = this.tileCol + col - this.colOffset) < this.tileCol) {
                        mapCol += this.viewTileCols;
                    }

                    mapCol = this.wrapIndex(mapCol, this.mapCols);
                    short tile = this.useShortIndices ? this.shortMap[mapRow][mapCol] : this.byteMap[mapRow][mapCol];
                    // Transform 0 makes drawTile use the tile's own transform.
                    this.drawTile(tile, col * this.tileWidth, row * this.tileHeight, true, 0, mapRow, mapCol);
                    if (!all) {
                        this.dirty[row][col] = false;
                    }
                }
            }
        }
    }

    public int[] tileColors = null;
    public Image[] tileAltImages;

    /**
     * Paints one buffer cell: an optional checkerboard background, then a fill for kinds 2 and 5,
     * then the image for kinds 1 and 5.
     */
    private void drawTile(int tileValue, int dx, int dy, boolean force, int transform, int hrow, int hcol) {
        int tile = tileValue & this.indexMask;
        byte kind = this.tileKind[tile];
        if (this.tileColors != null) {
            // sfondo a scacchi di 4x4 celle
            int blockRow = hrow >> 2;
            int blockCol = hcol >> 2;
            int rowParity = blockRow & 1;
            if (this.tileColors.length == 4) {
                rowParity <<= 1;
            }

            int colorIndex = (blockCol + rowParity) % this.tileColors.length;
            // When tileAltImages is set it replaces the flat colour, with one image per colour
            // index.
            if (this.tileAltImages != null) {
                this.bufferGraphics.drawImage(this.tileAltImages[colorIndex], dx, dy, 20);
            } else {
                this.bufferGraphics.setColor(this.tileColors[colorIndex]);
                this.bufferGraphics.fillRect(dx, dy, this.tileWidth, this.tileHeight);
            }
        }

        if (kind == 0) {
            return;
        }

        if (kind == 5 || kind == 2) {
            this.bufferGraphics.setColor(this.tileFillColors[tile]);
            this.bufferGraphics.fillRect(dx, dy, this.tileWidth, this.tileHeight);
        }

        switch (kind) {
            case 1:
            case 5: {
                // A nonzero transform argument overrides the tile's stored transform.
                int rotation = transform == 0 ? this.tileTransform[tile] : transform;
                Image image;
                if ((image = this.tileImages[this.tileImageIndex[tile]]) == null) {
                    return;
                }
                if (rotation == 0) {
                    this.bufferGraphics.drawImage(image, dx, dy, 20);
                    return;
                }
                // Nonzero transforms are drawn by GameScreen.drawRotatedRegion.
                GameScreen.drawRotatedRegion(this.bufferGraphics, image, dx, dy, 20, rotation);
                break;
            }
            default:
                break;
        }
    }


    /**
     * Example: targetX 300, cameraX 0, view 160 wide gives scrollX 220, tileCol 13 and
     * pixelOffsetX 12 + colOffset*16; past the right end, tileCol becomes mapCols - viewTileCols
     * and the offset lines the view's right edge up with the map's right edge.
     */
    private void clampScroll() {
        this.scrollX = this.targetX - this.cameraX - (this.viewWidth >> 1);
        this.scrollY = this.targetY - this.cameraY - (this.viewHeight >> 1);
        this.tileRow = this.scrollY / this.tileHeight;
        this.tileCol = this.scrollX / this.tileWidth;
        this.pixelOffsetX = this.scrollX - this.tileCol * this.tileWidth + this.colOffset * this.tileWidth;
        this.pixelOffsetY = this.scrollY - this.tileRow * this.tileHeight + this.rowOffset * this.tileHeight;
        if (this.scrollX < 0) {
            // Left of the map the view snaps to column 0 at the start of the current buffer
            // column.
            this.tileCol = 0;
            this.scrollX = 0;
            this.pixelOffsetX = this.colOffset * this.tileWidth;
        } else if (this.scrollX >= this.pixelWidth - this.viewWidth) {
            this.tileCol = this.mapCols - this.viewTileCols;
            this.scrollX = this.tileCol * this.tileWidth;
            this.pixelOffsetX = this.pixelWidth - this.viewWidth - this.tileCol * this.tileWidth + this.colOffset * this.tileWidth;
        }

        if (this.scrollY < 0) {
            this.tileRow = 0;
            this.scrollY = 0;
            this.pixelOffsetY = this.rowOffset * this.tileHeight;
        } else if (this.scrollY >= this.pixelHeight - this.viewHeight) {
            this.tileRow = this.mapRows - this.viewTileRows;
            this.scrollY = this.tileRow * this.tileHeight;
            this.pixelOffsetY = this.pixelHeight - this.viewHeight - this.tileRow * this.tileHeight + this.rowOffset * this.tileHeight;
        }

    }

    /**
     * Two bytes, high first, when useShortIndices (0x01 0x02 gives 258), else one unsigned byte.
     */
    public final int readIndex(InputStream input) throws IOException {
        int value;
        if (this.useShortIndices) {
            value = input.read() << 8 | input.read();
        } else {
            value = input.read() & 0xff;
        }

        return value;
    }

    /**
     * Wraps by repeated adding or subtracting, so size must be positive; wrapIndex(23, 10) is 3
     * and wrapIndex(-1, 10) is 9.
     */
    public static final int wrapIndex(int value, int size) {
        int wrapped = value;

        while (wrapped >= size) {
            wrapped -= size;
        }

        while (wrapped < 0) {
            wrapped += size;
        }

        return wrapped;
    }

    /**
     * Limits val to 0..max-1; clampIndex(12, 10) is 9.
     */
    public static final int clampIndex(int val, int max) {
        int clamped = val;

        if (val < 0) {
            clamped = 0;
        } else if (val >= max) {
            clamped = max - 1;
        }

        return clamped;
    }

    /**
     * Builds the overlap of the shape and the tile, then visits each overlapping pixel, maps it
     * through each side's rotation and mirrors, and looks it up in each mask; a null shape mask
     * counts as solid, and a null tile mask collides only for type 2; hitIndex -1 returns at the
     * first contact.
     */
    public static final boolean collideMask(int tileX, int tileY, int tileW, int tileH, boolean[][] tileMask, int tileTransform, int tileType, int shapeX, int shapeY, int shapeW, int shapeH, boolean[][] shapeMask, int shapeTransform, int hitIndex, int[] hitX, int[] hitY) {
        // dimensioni della forma dopo la rotazione; hitIndex == -1: basta sapere se c'è contatto
        int shapeSpanX = shapeW;
        int shapeSpanY = shapeH;
        if ((shapeTransform & 1) == 1 || (shapeTransform & 3) == 3) {
            shapeSpanX = shapeH;
            shapeSpanY = shapeW;
        }

        int tileSpanX = tileW;
        int tileSpanY = tileH;
        if ((tileTransform & 1) == 1 || (tileTransform & 3) == 3) {
            tileSpanX = tileH;
            tileSpanY = tileW;
        }

        int tileStartX = 0;
        int tileStartY = 0;
        int shapeStartX = 0;
        int shapeStartY = 0;
        int overlapW = 0;
        // Example: tileX 32 with span 16 and shapeX 28 with span 10 gives shapeStartX 4 and
        // overlapW 6, pairing shape columns 4-9 with tile columns 0-5; no overlap leaves the width
        // at or below zero and the loops do nothing.
        if (shapeX < tileX) {
            shapeStartX = tileX - shapeX;
            if ((overlapW = shapeSpanX - shapeStartX) > tileSpanX) {
                overlapW = tileSpanX;
            }
        } else if (shapeX > tileX) {
            tileStartX = shapeX - tileX;
            if ((overlapW = tileSpanX - tileStartX) > shapeSpanX) {
                overlapW = shapeSpanX;
            }
        } else if (shapeX == tileX) {
            overlapW = tileSpanX;
            if (tileSpanX > shapeSpanX) {
                overlapW = shapeSpanX;
            }
        }

        int overlapH;
        if (shapeY < tileY) {
            shapeStartY = tileY - shapeY;
            if ((overlapH = shapeSpanY - shapeStartY) > tileSpanY) {
                overlapH = tileSpanY;
            }
        } else if (shapeY > tileY) {
            tileStartY = shapeY - tileY;
            if ((overlapH = tileSpanY - tileStartY) > shapeSpanY) {
                overlapH = shapeSpanY;
            }
        } else {
            overlapH = tileSpanY;
            if (tileSpanY > shapeSpanY) {
                overlapH = shapeSpanY;
            }
        }

        // bit 0-1: rotazione, bit 2: specchio orizzontale, bit 3: specchio verticale
        int shapeRotation = shapeTransform & 3;
        int tileRotation = tileTransform & 3;
        boolean flipShapeY = (shapeTransform & 8) == 8;
        boolean flipShapeX = (shapeTransform & 4) == 4;
        boolean flipTileY = false;
        boolean flipTileX = false;
        if (tileMask != null) {
            flipTileX = (tileTransform & 4) == 4;
            flipTileY = (tileTransform & 8) == 8;
        }

        int hitCount = 0;
        int sumX = 0;
        int sumY = 0;
        boolean hit = false;
        for (int row = overlapH - 1; row >= 0; --row) {
            for (int col = overlapW - 1; col >= 0; --col) {
                int sx = col + shapeStartX;
                int sy = row + shapeStartY;
                boolean shapeSolid;
                if (shapeMask == null) {
                    shapeSolid = true;
                } else {
                    // Rotation 1 maps (x, y) to (y, spanX - x - 1): with spanX 10, (0, 2) becomes
                    // (2, 9).
                    if (shapeRotation == 1) {
                        int oldY = sy;
                        int oldX = sx;
                        sx = oldY;
                        sy = shapeSpanX - oldX - 1;
                    } else if (shapeRotation == 2) {
                        sx = shapeW - sx - 1;
                        sy = shapeH - sy - 1;
                    } else if (shapeRotation == 3) {
                        int oldY = sy;
                        sy = sx;
                        sx = shapeSpanY - oldY - 1;
                    }
                    if (flipShapeX) {
                        sx = shapeW - sx - 1;
                    }
                    if (flipShapeY) {
                        sy = shapeH - sy - 1;
                    }
                    shapeSolid = shapeMask[sx][sy];
                }

                if (shapeSolid) {
                    if (tileMask != null) {
                        int tx = col + tileStartX;
                        int ty = row + tileStartY;
                        if (tileRotation == 1) {
                            int oldY = ty;
                            int oldX = tx;
                            tx = oldY;
                            ty = tileSpanX - oldX - 1;
                        } else if (tileRotation == 2) {
                            tx = tileSpanX - tx - 1;
                            ty = tileSpanY - ty - 1;
                        } else if (tileRotation == 3) {
                            int oldY = ty;
                            ty = tx;
                            tx = tileSpanY - oldY - 1;
                        }
                        if (flipTileX) {
                            tx = tileW - tx - 1;
                        }
                        if (flipTileY) {
                            ty = tileH - ty - 1;
                        }
                        if (tileMask[tx][ty]) {
                            if (hitIndex == -1) {
                                return true;
                            }
                            sumX += col + shapeStartX;
                            sumY += row + shapeStartY;
                            hitCount++;
                            hit = true;
                        }
                    } else if (tileType == 2) {
                        if (hitIndex == -1) {
                            return true;
                        }
                        sumX += col + shapeStartX;
                        sumY += row + shapeStartY;
                        hitCount++;
                        hit = true;
                        // These per-pixel writes are replaced by the average after the loops.
                        hitX[hitIndex] = (byte) (col + shapeStartX);
                        hitY[hitIndex] = (byte) (row + shapeStartY);
                    }
                }
            }
        }

        // punto di contatto medio, relativo alla forma
        if (hitIndex != -1 && hit) {
            // Example: contacts at (2, 3) and (4, 5) give (3, 4), in shape coordinates and cast to
            // byte.
            hitX[hitIndex] = (byte) (sumX / hitCount);
            hitY[hitIndex] = (byte) (sumY / hitCount);
        }

        return hit;
    }
}
