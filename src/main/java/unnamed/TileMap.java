/*
 * Loads a tile map and its decor from a resource, holds the camera, and paints the background
 * through an off-screen buffer. Each cell int packs two layers: the low byte, with flip in bits
 * 16-19, is baked into the buffer by drawTileRange, while bits 8-15, with flip in bits 20-23, are
 * drawn straight onto a Graphics by drawTiles. Maps smaller than the 240x320 screen on both axes
 * are drawn whole into the buffer and centred. Larger maps use a 256x336 buffer that wraps around,
 * so paint draws only the newly exposed strips and copies the view out in up to four clipped
 * pieces. loadMap must run first, because it builds the buffer that paint and drawTiles use.
 */
package unnamed;

import com.evvonix.util.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Map size in pixels, which initBuffer sets to 16 times the column and row counts.
     */
    int mapWidth;
    int mapHeight;

    /**
     * Top-left of the view in map pixels. For large maps paint clamps it to the map; for small
     * maps paint makes it negative to centre the map.
     */
    int cameraX;
    int cameraY;

    /**
     * loadMap reads this from the file and initBuffer then resets it to 16; drawTileRange uses it
     * as the source tile width and height.
     */
    int tileSize;

    int viewWidth;
    int viewHeight;
    /**
     * Margin in pixels that followTarget keeps between the hero and a screen edge.
     */
    int viewOffset = 40;

    Image tileImage;
    int mapId;
    String mapName = "NoName";
    Image buffer;
    Graphics bufferGraphics;
    /**
     * Cell values indexed by row, then column; zero means the cell is empty on both layers.
     */
    int[][] map;
    int rowCount;
    int colCount;
    /**
     * Inclusive column and row range currently held in the wrapping buffer; paint compares it with
     * the new view range to decide which strip to draw.
     */
    int firstTileX;
    int firstTileY;
    int lastTileX;
    int lastTileY;
    boolean smallMap;

    /**
     * Writes the map id, the camera, and the hero's tile position and facing as six ints to the
     * record named map. loadState reads them back in the same order, so the two methods must
     * change together.
     */
    public final void saveState()
            throws Exception {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bytes)).writeInt(this.mapId);
        out.writeInt(this.cameraX);
        out.writeInt(this.cameraY);
        out.writeInt(GameCanvas.hero.tileX());
        out.writeInt(GameCanvas.hero.tileY());
        out.writeInt(GameCanvas.hero.facing);
        GameUtils.saveOrLoadRecord(false, bytes.toByteArray(), "map");
    }

    /**
     * Throws when no record exists. Otherwise it only fills GameCanvas.instance.spawnInfo with the
     * six saved ints and does not load the map itself.
     */
    public static void loadState()
            throws Exception {

        byte[] data;
        if ((data = GameUtils.saveOrLoadRecord(true, null, "map")) == null) {
            throw new Exception();
        } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in;
            int savedMapId = (in = new DataInputStream(bytes)).readInt();
            int savedCameraX = in.readInt();
            int savedCameraY = in.readInt();
            // The last three reads are the hero's tile x, tile y and facing, evaluated left to
            // right in the array initialiser.
            GameCanvas.instance.spawnInfo = new int[]{savedMapId, savedCameraX, savedCameraY, in.readInt(), in.readInt(), in.readInt()};
        }
    }

    /**
     * A 10x15 map (160x240 pixels) fits and gets a 160x240 buffer. Any other map gets a 256x336
     * buffer, exactly 16 columns by 21 rows, so each visible tile has its own slot when the buffer
     * wraps.
     */
    private void initBuffer() {
        this.cameraX = 0;
        this.cameraY = 0;
        this.mapWidth = this.colCount << 4;
        this.mapHeight = this.rowCount << 4;
        this.tileSize = 16;
        this.viewWidth = 240;
        this.viewHeight = 320;
        // Both dimensions must be smaller than the screen; a map that is narrower than the screen
        // but taller still uses the wrapping buffer.
        if (240 > this.mapWidth && 320 > this.mapHeight) {
            this.buffer = Image.createImage(this.mapWidth, this.mapHeight);
            this.smallMap = true;
        } else {
            this.buffer = Image.createImage(this.viewWidth + this.tileSize, this.viewHeight + this.tileSize);
            this.smallMap = false;
        }

        this.bufferGraphics = this.buffer.getGraphics();
        this.refreshView();
    }

    /**
     * A negative header short means a map name and a tileset name follow; otherwise the previous
     * mapName and tileImage are kept. Next come the column and row counts, two bytes, then rows
     * times columns ints in row order, and finally a decor count byte followed by the decor
     * records.
     */
    protected final void loadMap(int id) {
        this.mapId = id;

        DataInputStream in;
        try {
            short header;
            if ((header = (in = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/map/").append(id).append(".map").toString()))).readShort()) < 0) {
                this.mapName = GameUtils.readString(in);
                String tileSetName = GameUtils.readString(in);
                this.tileImage = GameUtils.loadPng((new StringBuffer()).append("/map/").append(tileSetName).toString());
            }

            this.colCount = in.readShort();
            this.rowCount = in.readShort();
            // the first byte is overwritten by the second one
            int index = in.readByte();
            this.tileSize = in.readByte();
            this.map = new int[this.rowCount][this.colCount];

            for (int row = 0; row < this.rowCount; ++row) {
                for (index = 0; index < this.colCount; ++index) {
                    this.map[row][index] = in.readInt();
                }
            }

            // This count is a signed byte, so a value above 127 comes out negative and no decor is
            // added.
            int decorCount = in.readByte();

            for (index = 0; index < decorCount; ++index) {
                // Each record is an id byte and a flip byte, then x and y as shorts in map pixels.
                byte decorId = in.readByte();
                int flip = in.readByte();
                int x = in.readShort();
                int y = in.readShort();
                Decor.addDecor(decorId, x, y, flip);
            }

            in.close();
        } catch (Exception e) {
            // A read error is only printed, and initBuffer still runs with whatever sizes were
            // read.
            e.printStackTrace();
        }

        this.initBuffer();
    }

    /**
     * Draws the second layer of each visible cell. For example, cell 0x00120305 gives tile 2 (0x03
     * minus 1) with flip 1 here, while drawTileRange takes tile 4 with flip 2 from the same cell.
     */
    protected final void drawTiles(Graphics g) {
        if (smallMap) {
            // The loop bounds exceed any small map, so every cell is reached, and the negative
            // camera values shift the tiles to the centred position.
            for (int i = 0; i < 21 && i < rowCount; ++i) {
                for (int j = 0; j < 16 && j < colCount; ++j) {
                    int c;
                    if (i >= 0 && j >= 0 && (c = map[i][j]) != 0) {
                        // strip out flip data
                        int tx = (j << 4) - cameraX;
                        int ty = (i << 4) - cameraY;
                        int tile = ((c & 0xff00) >> 8) - 1;
                        int flip = (c & 0xf00000) >> 20;
                        if (tile > -1) {
                            GameUtils.drawTransformedRegion(g, tileImage, tx, ty, tile << 4, 0, 16, 16, flip);
                        }
                    }
                }
            }

        } else {
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }

            if (this.cameraY < 0) {
                this.cameraY = 0;
            }

            if (this.cameraX > this.mapWidth - 240) {
                this.cameraX = this.mapWidth - 240;
            }

            if (this.cameraY > this.mapHeight - 320) {
                this.cameraY = this.mapHeight - 320;
            }

            // Columns startCol to startCol+15 and rows startRow to startRow+20 cover a 240x320
            // view even when it straddles tile edges.
            int startCol = this.cameraX >> 4;
            int startRow = this.cameraY >> 4;
            int endCol = startCol + 15 + 1;
            int endRow = startRow + 20 + 1;

            for (int i = startRow; i < endRow && i < this.rowCount; ++i) {
                for (int j = startCol; j < endCol && j < this.colCount; ++j) {
                    int c;
                    if (i >= 0 && j >= 0 && (c = this.map[i][j]) != 0) {
                        // strip out flip data
                        int tx = (j << 4) - this.cameraX;
                        int ty = (i << 4) - this.cameraY;
                        int tile = ((c & 0xff00) >> 8) - 1;
                        int flip = (c & 0xf00000) >> 20;

                        if (tile > -1) {
                            GameUtils.drawTransformedRegion(g, this.tileImage, tx, ty, tile << 4, 0, 16, 16, flip);
                        }
                    }

                }
            }
        }
    }

    public final synchronized void paint(Graphics g) {
        if (this.smallMap) {
            // The unary minus applies before the shift, so a width of 160 gives -80 >> 1 = -40 and
            // the buffer is drawn at x 40. An odd margin rounds toward minus infinity: -81 >> 1 =
            // -41.
            this.cameraX = -(240 - this.mapWidth) >> 1;
            this.cameraY = -(320 - this.mapHeight) >> 1;
            g.drawImage(this.buffer, -this.cameraX, -this.cameraY, 0);
        } else {
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }

            if (this.cameraY < 0) {
                this.cameraY = 0;
            }

            if (this.cameraX > this.mapWidth - 240) {
                this.cameraX = this.mapWidth - 240;
            }

            if (this.cameraY > this.mapHeight - 320) {
                this.cameraY = this.mapHeight - 320;
            }

            int startCol = this.cameraX >> 4;
            int startRow = this.cameraY >> 4;
            int endCol = (this.cameraX + this.viewWidth) >> 4;
            int endRow = (this.cameraY + this.viewHeight) >> 4;
            // When the column range changes, only the columns added on the side it moved toward
            // are drawn, across the new rows, and then the new range is recorded.
            if (startCol != this.firstTileX || endCol != this.lastTileX) {
                if (endCol > this.lastTileX) {
                    this.drawTileRange(this.lastTileX + 1, startRow, endCol, endRow);
                } else if (startCol < this.firstTileX) {
                    this.drawTileRange(startCol, startRow, this.firstTileX - 1, endRow);
                }

                this.firstTileX = startCol;
                this.lastTileX = endCol;
            }

            // Rows are handled the same way using the new column range, so a diagonal move fills
            // both strips.
            if (startRow != this.firstTileY || endRow != this.lastTileY) {
                if (endRow > this.lastTileY) {
                    this.drawTileRange(startCol, this.lastTileY + 1, endCol, endRow);
                } else if (startRow < this.firstTileY) {
                    this.drawTileRange(startCol, startRow, endCol, this.firstTileY - 1);
                }

                this.firstTileY = startRow;
                this.lastTileY = endRow;
            }

            // the buffer wraps around, so the view may be split into up to four parts
            int bufferWidth = this.buffer.getWidth();
            int bufferHeight = this.buffer.getHeight();
            // A map pixel's slot in the buffer is its coordinate modulo the buffer size, which
            // matches where drawTileRange put each tile. For example, with width 256 and cameraX
            // 100, srcX is 100 and srcEndX is 84, so the view wraps: 156 pixels come from buffer x
            // 100 to screen 0, and 84 pixels come from buffer x 0 to screen 156.
            int srcX = this.cameraX % bufferWidth;
            int srcY = this.cameraY % bufferHeight;
            int srcEndX = (this.cameraX + this.viewWidth) % bufferWidth;
            int srcEndY = (this.cameraY + this.viewHeight) % bufferHeight;
            // cameraX 16 gives srcX 16 and srcEndX 0, which counts as a wrap whose second piece
            // has zero width.
            boolean noWrapX = srcX <= srcEndX;
            boolean noWrapY = srcY <= srcEndY;
            if (noWrapX && noWrapY) {
                this.drawClip(g, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
            } else {
                if (noWrapY) {
                    int firstWidth = bufferWidth - srcX;
                    this.drawClip(g, srcX, srcY, firstWidth, this.viewHeight, 0, 0);
                    this.drawClip(g, 0, srcY, srcEndX, this.viewHeight, firstWidth, 0);
                } else if (noWrapX) {
                    int firstHeight = bufferHeight - srcY;
                    this.drawClip(g, srcX, srcY, this.viewWidth, firstHeight, 0, 0);
                    this.drawClip(g, srcX, 0, this.viewWidth, srcEndY, 0, firstHeight);
                } else {
                    int firstWidth = bufferWidth - srcX;
                    int firstHeight = bufferHeight - srcY;
                    this.drawClip(g, srcX, srcY, firstWidth, firstHeight, 0, 0);
                    this.drawClip(g, 0, srcY, srcEndX, firstHeight, firstWidth, 0);
                    this.drawClip(g, srcX, 0, firstWidth, srcEndY, 0, firstHeight);
                    this.drawClip(g, 0, 0, srcEndX, srcEndY, firstWidth, firstHeight);
                }

            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer offset so that buffer point
     * (srcX, srcY) lands on (destX, destY). The clip is left set, so after paint the Graphics is
     * clipped to the last piece drawn.
     */
    private void drawClip(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
    }


    /**
     * Each call moves the camera a quarter of the remaining distance, along the hero's facing axis
     * and toward one side only. Facing 0 moves cameraY down until the hero is viewOffset above the
     * bottom edge, and facing 1 raises it until the hero is viewOffset below the top. Facings 2
     * and 3 do the same on x. Nothing is clamped here; paint clamps the camera later.
     */
    protected final void followTarget() {
        switch (GameCanvas.hero.facing) {
            case 0:
                if (this.cameraY > GameCanvas.hero.y - (320 - this.viewOffset)) {
                    // Subtraction binds before the shift: with cameraY 300 and hero y 500 the
                    // target is 220, so the camera moves 80 >> 2 = 20 to 280. A gap under 4 pixels
                    // gives a step of 0.
                    this.cameraY -= this.cameraY - (GameCanvas.hero.y - (320 - this.viewOffset)) >> 2;
                    return;
                }
                break;
            case 1:
                if (this.cameraY < GameCanvas.hero.y - this.viewOffset) {
                    this.cameraY += GameCanvas.hero.y - this.viewOffset - this.cameraY >> 2;
                    return;
                }
                break;
            case 2:
                if (this.cameraX > GameCanvas.hero.x - (240 - this.viewOffset)) {
                    this.cameraX -= this.cameraX - (GameCanvas.hero.x - (240 - this.viewOffset)) >> 2;
                    return;
                }
                break;
            case 3:
                if (this.cameraX < GameCanvas.hero.x - this.viewOffset) {
                    this.cameraX += GameCanvas.hero.x - this.viewOffset - this.cameraX >> 2;
                    return;
                }
        }
    }

    /**
     * Clamps the camera for large maps, resets the tile range to the current view and draws all of
     * it. Small maps keep the default range, which drawTileRange replaces with the whole map.
     */
    private void refreshView() {
        if (!this.smallMap) {
            if (this.cameraX < 0) {
                this.cameraX = 0;
            }

            if (this.cameraY < 0) {
                this.cameraY = 0;
            }

            if (this.cameraX > this.mapWidth - this.viewWidth) {
                this.cameraX = this.mapWidth - this.viewWidth;
            }

            if (this.cameraY > this.mapHeight - this.viewHeight) {
                this.cameraY = this.mapHeight - this.viewHeight;
            }

            this.firstTileX = this.cameraX >> 4;
            this.firstTileY = this.cameraY >> 4;
            this.lastTileX = (this.cameraX + this.viewWidth) >> 4;
            this.lastTileY = (this.cameraY + this.viewHeight) >> 4;
        }

        this.drawTileRange(this.firstTileX, this.firstTileY, this.lastTileX, this.lastTileY);
    }

    /**
     * Draws the buffer layer of an inclusive cell range, clipped to the map, into each cell's
     * wrapped slot in the buffer. Source tiles lie side by side in one row of tileImage, at x
     * equal to the tile index times 16.
     */
    private void drawTileRange(int startCol, int startRow, int endCol, int endRow) {
        int bufferCols = this.buffer.getWidth() >> 4;
        int bufferRows = this.buffer.getHeight() >> 4;
        if (this.smallMap) {
            startCol = 0;
            startRow = 0;
            endCol = this.colCount;
            endRow = this.rowCount;
        }

        for (int row = startRow; row <= endRow && row < this.rowCount; ++row) {
            // A negative start column ends the loop at once, so that row draws nothing.
            for (int i = startCol; i > -1 && i <= endCol && i < this.colCount; ++i) {
                int c;
                if (i >= 0 && row >= 0 && (c = this.map[row][i]) != 0) {
                    // strip out flip data
                    int flip = (c & 0xf0000) >> 16;

                    int tileIndex;
                    if ((tileIndex = (c & 0xff) - 1) > -1) {
                        // draw at the wrapped position inside the buffer
                        int sx = i % bufferCols << 4;
                        int sy = row % bufferRows << 4;
                        GameUtils.drawTransformedRegion(this.bufferGraphics, tileImage, sx, sy,
                                tileIndex << 4, 0, tileSize, tileSize, flip);
                    }
                }
            }
        }
    }
}
