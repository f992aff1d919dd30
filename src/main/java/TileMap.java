import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    // Tile map and scratch
    public static int startCol;
    public static int startRow;

    static boolean ready = true;
    public static byte[] tiles;
    public static byte[] solid;
    public static int mapWidth;
    public static int mapHeight;
    private static int pixelHeight;
    private static int pixelWidth;
    private static int imageCount;
    private static Image[] tileSheets;
    public static int[] sheetCols;
    public static int[] sheetStart;

    private static int tileCount;
    public static int[] tileSheet;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;

    // Entry points: a door's attribute picks one by id
    public static int entryCount;
    /**
     * One x, y pixel pair per entry.
     */
    static short[] entryPos;
    static byte[] entryIds;

    // Object zones: column and object count per zone, then y/type/spawned triples
    private static int zoneCount;
    public static byte[] zoneTable;
    public static byte[][] zoneObjects;
    public static byte[] colorTable;

    // Map rendering
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static int lastCellX;
    private static int lastCellY;
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    public static int tileOffset;
    private static boolean needsFullRedraw;
    static int tileIndex;
    static int srcColX;
    static int srcRowY;
    private static int cellIndex;
    private static int cellX;
    private static int cellY;
    private static int drawOffsetX;
    private static int drawOffsetY;
    static int sheetIndex;

    private static int remainderW;  // buffer width right of bufferOffsetX
    private static int remainderH;  // buffer height below bufferOffsetY
    private static int tileCols;    // tiles to draw horizontally
    private static int tileRows;    // tiles to draw vertically
    // Screen shake
    private static byte shakeOffset;
    private static byte shakeTimer;
    private static byte dirX;   // -1 no scroll, 0/1 direction
    private static byte dirY;

    // Depth-sorted draw list, linked through objNext
    public static short[] objX;
    public static short[] objY;
    static short[] objDepth;
    public static byte[] objSheet;
    public static short[] objSrcX;
    public static short[] objSrcY;
    public static byte[] objW;
    public static byte[] objH;
    public static byte[] objFlags;
    public static byte[] objNext;
    /**
     * Never exceeds 64, because insertObject refuses more.
     */
    public static byte objectCount;
    /**
     * Index of the list head; objNext gives each following entry.
     */
    public static byte firstObject;

    private static short frameX;
    private static short frameY;
    private static byte frameW;
    private static byte frameH;
    private static byte anchorX;
    private static byte anchorY;
    private static byte variant;
    private static int frameIndex;
    static int spareL;
    static int spareM;
    static int spareN;
    static int spareO;

    // Game object pools
    public static Sprite[] objectPool;
    static int spareQ;
    static int spareR;
    static int spareS;
    static int spareT;
    static int spareU;
    static int spareV;
    static short[] scratchA = new short[5];
    static short[] scratchB = new short[5];
    private static short[] objectData;

    public static void unload() {
        solid = null;
        tiles = null;
        sheetCols = null;
        sheetStart = null;
        tileSheet = null;
        entryIds = null;
        entryPos = null;
        zoneTable = null;
        zoneObjects = null;
        colorTable = null;

        // Requires load and initPool to have run, since tileSheets and objectPool are read without
        // null checks.
        for (int sheetIdx = 0; sheetIdx < tileSheets.length; sheetIdx++) {
            Image img = tileSheets[sheetIdx];
            for (int slotIdx = 0; slotIdx < GameUi.imageCount; slotIdx++) {
                if (GameUi.images[slotIdx] == img) {
                    GameUi.images[slotIdx] = null;
                    System.gc();
                    break;
                }
            }
        }
        tileSheets = null;

        for (int poolIdx = 0; poolIdx < 48; poolIdx++) {
            Sprite s = objectPool[poolIdx];
            s.primaryAnim = null;
            s.secondaryAnim = null;
            s.tertiaryAnim = null;
            s.extraAnim = null;
        }
        objectPool = null;
        buffer = null;

        objX = null;
        objY = null;
        objDepth = null;
        objSheet = null;
        objSrcX = null;
        objSrcY = null;
        objW = null;
        objH = null;
        objFlags = null;
        objNext = null;

        System.gc();
    }

    public static void load(String mapPath) {
        try {
            byte[] data = GameUi.loadResource(mapPath);
            int pos = 0;
            imageCount = data[pos++];

            tileSheets = new Image[imageCount];
            sheetCols = new int[imageCount];
            sheetStart = new int[imageCount];

            // Load tile sheet images
            tileCount = 0;
            // Each sheet header is a path string followed by a slot string. The advance assumes a
            // 2-byte header and one byte per character.
            for (int i = 0; i < imageCount; i++) {
                String imgPath = GameUi.readString(data, pos);
                pos += 2 + imgPath.length();

                String slotStr = GameUi.readString(data, pos);
                pos += 2 + slotStr.length();

                // Load the image into its slot, then take it from the cache
                int slotNum = GameUi.loadImage(imgPath, Byte.parseByte(slotStr));
                tileSheets[i] = GameUi.images[slotNum];

                sheetCols[i] = tileSheets[i].getWidth() / 16;

                sheetStart[i] = tileCount;
                // Tile ids are global across sheets: a 128x64 sheet holds 8 x 4 = 32 tiles, so the
                // next sheet starts at 32. Any width or height past a multiple of 16 is dropped.
                tileCount += (tileSheets[i].getHeight() / 16) * sheetCols[i];
            }

            // Build tile-to-sheet lookup
            tileSheet = new int[tileCount];

            int sheet = 0;
            for (int i = 0; i < tileCount; i++) {
                // Walks the sheets in order, so each id maps to the last sheet whose start it has
                // reached.
                if (sheet < imageCount - 1 && i == sheetStart[sheet + 1]) {
                    sheet++;
                }
                tileSheet[i] = sheet;
            }

            // Read map dimensions
            mapWidth = data[pos++];
            mapHeight = data[pos++];
            pixelWidth = mapWidth << 4;   // tileWidth * mapWidth
            pixelHeight = mapHeight << 4; // tileHeight * mapHeight

            // Read tile data
            tiles = new byte[mapWidth * mapHeight];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = data[pos++];
            }

            // Read object zones
            zoneCount = data[pos++];
            zoneTable = new byte[zoneCount << 1];
            zoneObjects = new byte[zoneCount][];
            for (int i = 0; i < zoneCount << 1; ) {
                zoneTable[i++] = data[pos++];  // column
                zoneTable[i++] = data[pos++];  // object count
            }

            // Read object tiles for each zone
            for (int i = 0; i < zoneCount; i++) {
                zoneObjects[i] = new byte[zoneTable[(i << 1) + 1] * 3];
                int k = 0;
                while (k < zoneTable[(i << 1) + 1] * 3) {
                    zoneObjects[i][k++] = data[pos++];  // Y
                    zoneObjects[i][k++] = data[pos++];  // TYPE
                    // Type 14 is the player's start: it starts marked spawned, so it is never
                    // created, and its zone's column and its y are kept as startCol and startRow.
                    if (data[pos - 1] == 14) { // type 14 records its position and is never spawned
                        zoneObjects[i][k++] = 1;
                        startCol = zoneTable[i << 1];
                        startRow = data[pos - 2];
                    } else {
                        zoneObjects[i][k++] = 0;
                    }
                }
            }

            // Read entry points
            entryCount = data[pos++] & 0xFF;
            entryPos = new short[entryCount << 1];
            entryIds = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryIds[i] = data[pos++];
                entryPos[i << 1] = (short) (data[pos++] << 4);  // col * 16 = px
                entryPos[(i << 1) + 1] = (short) (data[pos++] << 4);
            }

            // Read collision bitmap (1 bit per tile)
            solid = new byte[((mapWidth * mapHeight) >> 3) + 1];
            // A short file leaves the remaining bits 0, meaning not solid. The extra byte holds
            // the bits past the last full byte.
            for (int i = 0; i < solid.length && pos < data.length; i++) {
                solid[i] = data[pos++];
            }

            // Load the .col file of each sheet into the color table
            colorTable = new byte[256];
            // Entry 255 belongs to the empty tile id, which no sheet colours.
            colorTable[255] = -64;
            // A second pass over the sheet headers, starting just after the count byte.
            int namePos = 1;
            for (int i = 0; i < imageCount; i++) {
                String imgPath = GameUi.readString(data, namePos);
                namePos += 2 + imgPath.length();

                byte[] colors = GameUi.loadResource(imgPath + ".col");

                // Copy into color table at the sheet's first tile index
                System.arraycopy(colors, 0, colorTable, sheetStart[i], colors.length);
                namePos += 2 + GameUi.readString(data, namePos).length();
            }

            // Create buffer
            buffer = Image.createImage(224, 192);
            bufferGraphics = buffer.getGraphics();
            lastCellX = -1;
            lastCellY = -1;
            bufferOffsetX = 0;
            bufferOffsetY = 0;
            needsFullRedraw = true;
        } catch (Exception e) {
            // Map loading failed
        }
    }

    public static void render(Graphics g) {
        int camX = cameraX;
        int camY = cameraY;

        // Screen shake
        if (shakeTimer > 0) {
            shakeTimer--;
            if ((shakeTimer & 1) == 1) {
                // The offset alternates sign and shrinks as the timer runs down. From 32 it goes
                // 15, -15, 14, -14 and so on, ending -1, 0, so the shake always finishes
                // unshifted.
                shakeOffset = (byte) ((shakeTimer - 1) >> 1);
            } else {
                shakeOffset = (byte) ((-(shakeTimer - 1)) >> 1);
            }
        }

        // Both directions reset to -1 every frame, so the edge drawing below runs only in a frame
        // where the camera cell changed.
        dirY = -1;
        dirX = dirY;

        // Apply the shake offset
        g.translate(0, -shakeOffset);

        // Tile the camera is on
        cellX = camX / 16;
        cellY = camY / 16;

        // Get draw offset for region drawing
        drawOffsetX = -(camX % 16);
        drawOffsetY = -(camY % 16);

        if (needsFullRedraw) {
            // Redraw the entire buffer
            needsFullRedraw = false;
            lastCellX = cellX;
            lastCellY = cellY;
            // Resets the ring so the buffer's top-left holds the camera's cell, matching the
            // cellIndex computed below.
            bufferOffsetY = 0;
            bufferOffsetX = 0;

            int py = 0;
            int px = 0;

            Graphics bufGfx = bufferGraphics;
            bufGfx.setColor(0xFF000000);

            // Map index of the top-left visible tile
            cellIndex = cellX + cellY * mapWidth;

            int w;
            int h;

            // Buffer size when drawing into the back buffer, else the viewport size
            if (bufGfx == bufferGraphics) {
                // 15 by 13 is one more tile than the buffer holds. The extra column and row fall
                // outside w and h and are skipped below.
                tileCols = 15;
                tileRows = 13;
                w = buffer.getWidth();
                h = buffer.getHeight();
            } else {
                tileCols = 14;
                tileRows = 12;
                w = 208;
                h = 176;
            }

            for (int row = 0; row < tileRows; row++) {
                int rowStart = cellIndex;  // Save map index row start for next row
                if (cellIndex >= tiles.length) {
                    break;
                }

                for (int col = 0; col < tileCols; col++) {
                    // Clip each tile to the target
                    if (row == 0) {
                        bufGfx.setClip(px, 0, 16, py + 16);
                    } else if (row >= tileRows - 2) {
                        if (py >= h) {
                            // Stop once below the target
                            break;
                        }
                        bufGfx.setClip(px, py, 16, h - py);
                    } else {
                        bufGfx.setClip(px, py, 16, 16);    // Mid tile
                    }

                    drawTile: {
                        if (px > w - 16) {
                            if (px >= w) {
                                break drawTile;
                            }
                            bufGfx.clipRect(px, py, w - col, 16);
                        }

                        // Get the tile offset for map
                        tileIndex = tiles[cellIndex] & 0xFF;

                        // Tile id 255 marks an empty cell and is filled black, so usable tile ids
                        // are 0-254.
                        if (tileIndex != 255) {
                            // Slot of image needed to draw tile
                            sheetIndex = tileSheet[tileIndex];
                            // Tile index within its sheet
                            tileOffset = tileIndex - sheetStart[sheetIndex];
                            // Source y from the tile's row in the sheet
                            srcRowY = (tileOffset / sheetCols[sheetIndex]) << 4;
                            // Source x from the tile's column in the sheet
                            srcColX = (tileOffset % sheetCols[sheetIndex]) << 4;

                            bufGfx.drawRegion(tileSheets[sheetIndex], srcColX, srcRowY, 16,
                                    16, 0, px, py, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Fill empty tiles with black
                            bufGfx.fillRect(px, py, 16, 16);
                        }
                    }

                    px += 16;     // Update tile X
                    cellIndex++;  // Update map X
                }

                px = 0;  // Reset tile X
                cellIndex = rowStart + mapWidth;  // Reset map X
                py += 16;  // Update tile Y
            }

            // Draw from virtual buffer
            g.drawImage(buffer, drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            // If the camera has moved, change the bufferOffset.
            // Then draw where the new edges are.
            if (cellX != lastCellX || cellY != lastCellY) {
                if (lastCellX < cellX) {
                    // Move right
                    bufferOffsetX += 16;
                    if (bufferOffsetX >= 224) {
                        bufferOffsetX -= 224;
                    }
                    dirX = 1;
                } else if (lastCellX > cellX) {
                    // Move left
                    bufferOffsetX -= 16;
                    if (bufferOffsetX < 0) {
                        bufferOffsetX += 224;
                    }
                    dirX = 0;
                }

                if (lastCellY < cellY) {
                    // Move down
                    bufferOffsetY += 16;
                    if (bufferOffsetY >= 192) {
                        bufferOffsetY -= 192;
                    }
                    dirY = 1;
                } else if (lastCellY > cellY) {
                    // Move up
                    bufferOffsetY -= 16;
                    if (bufferOffsetY < 0) {
                        bufferOffsetY += 192;
                    }
                    dirY = 0;
                }

                lastCellX = cellX;
                lastCellY = cellY;

                if (dirY > -1) {
                    // Draw the newly exposed row
                    int cellStartY = cellY + 11 * dirY;
                    int x = bufferOffsetX;
                    // Buffer rows form a ring of 12 slots. After a move down the offset has
                    // advanced one slot, so the new bottom map row (cellY + 11) goes in the slot
                    // 176 px past the offset, the one that held the old top row. Moving up (dirY
                    // 0) fills the slot at the offset itself with row cellY.
                    int y = bufferOffsetY + 176 * dirY;

                    if (y >= 192) {
                        y -= 192;
                    }

                    cellIndex = cellX + cellStartY * mapWidth;
                    for (int n = 0; n < 14; n++) {
                        drawCell(cellIndex, x, y);
                        if ((x += 16) >= 224) {
                            x -= 224;
                        }
                        cellIndex++;
                    }
                }

                if (dirX > -1) {
                    // Draw the newly exposed column
                    int cellStartX = cellX + 13 * dirX;
                    // Buffer columns form the same ring of 14 slots. Moving right puts map column
                    // cellX + 13 in the slot 208 px past the offset; moving left fills the slot at
                    // the offset with column cellX.
                    int x = bufferOffsetX + 208 * dirX;
                    int y = bufferOffsetY;

                    if (x >= 224) {
                        x -= 224;
                    }

                    cellIndex = cellStartX + cellY * mapWidth;
                    for (int n = 0; n < 12; n++) {
                        drawCell(cellIndex, x, y);
                        if ((y += 16) >= 192) {
                            y -= 192;
                        }
                        cellIndex += mapWidth;
                    }
                }
            }
        }

        // ##########
        // # RENDER #
        // ##########
        remainderW = 224 - bufferOffsetX;
        remainderH = 192 - bufferOffsetY;
        GameCanvas.clipToPlayfield(g);

        // Top left
        g.drawRegion(buffer, bufferOffsetX, bufferOffsetY,
                remainderW, remainderH,
                0, drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
        // Top right
        g.drawRegion(buffer, 0, bufferOffsetY,
                bufferOffsetX, remainderH,
                0, drawOffsetX + remainderW, drawOffsetY, Graphics.TOP | Graphics.LEFT);
        // Bottom left
        g.drawRegion(buffer, bufferOffsetX, 0,
                remainderW, bufferOffsetY,
                0, drawOffsetX, remainderH + drawOffsetY, Graphics.TOP | Graphics.LEFT);
        // Bottom right
        g.drawRegion(buffer, 0, 0,
                bufferOffsetX, bufferOffsetY,
                0, remainderW + drawOffsetX, remainderH + drawOffsetY, Graphics.TOP | Graphics.LEFT);

        // Render objects
        byte obj = firstObject;

        for (int n = 0; n < objectCount; n++) {
            // Flag 2 takes the image from the map's tile sheets, otherwise from GameUi.images.
            // Flag 8 draws it mirrored (transform 2).
            Image img = (objFlags[obj] & 2) == 0 ? GameUi.images[objSheet[obj]]
                    : tileSheets[objSheet[obj]];
            g.setClip(0, 0, 208, 176);
            if ((objFlags[obj] & 8) == 0) {
                g.drawRegion(img, objSrcX[obj], objSrcY[obj], objW[obj], objH[obj], 0, objX[obj],
                        objY[obj], Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(img, objSrcX[obj], objSrcY[obj], objW[obj], objH[obj], 2, objX[obj],
                        objY[obj], Graphics.TOP | Graphics.LEFT);
            }

            obj = objNext[obj];
        }

        // Unwind shake offset
        g.translate(0, shakeOffset);
    }

    private static void drawCell(int cell, int px, int py) {
        if (cell >= tiles.length) {
            return;
        }

        bufferGraphics.setClip(px, py, 16, 16);
        tileIndex = tiles[cell] & 0xFF;
        if (tileIndex != 255) {
            sheetIndex = tileSheet[tileIndex];
            tileOffset = tileIndex - sheetStart[sheetIndex];
            srcRowY = (tileOffset / sheetCols[sheetIndex]) << 4;
            srcColX = (tileOffset % sheetCols[sheetIndex]) << 4;

            bufferGraphics.drawRegion(tileSheets[sheetIndex], srcColX, srcRowY, 16, 16, 0, px, py,
                    20);
        } else {
            bufferGraphics.fillRect(px, py, 16, 16);
        }
    }

    public static boolean isSolid(int col, int row) {
        tileOffset = row * mapWidth + col;
        // Bit n of the row-major map is bit n % 8 of byte n / 8, lowest bit first. Example: with
        // mapWidth 20, (10, 2) is bit 50, which is byte 6, bit 2. No bounds check is made.
        if ((solid[tileOffset >> 3] & (1 << (tileOffset % 8))) != 0) {
            return true;
        }
        return false;
    }

    public static Image buildMinimap() {
        // One pixel per tile. Solid tiles are drawn 2x3, so neighbours overlap.
        Image img = Image.createImage(mapWidth + 1, mapHeight + 2);

        Graphics g = img.getGraphics();
        g.setColor(0xFFA0A0A0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());

        g.setColor(0xFF202020);
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (isSolid(col, row)) {
                    g.fillRect(col, row, 2, 3);
                }
            }
        }

        for (int i = 0; i < zoneTable.length; i += 2) {
            for (int j = 0; j < zoneObjects[i >> 1].length; j += 3) {
                // Objects marked -1 are skipped; load itself writes only 0 or 1.
                if (zoneObjects[i >> 1][j + 2] == -1) {
                    continue;
                }

                int objX = zoneTable[i];
                int objY = zoneObjects[i >> 1][j];

                switch (zoneObjects[i >> 1][j + 1]) {
                    case -118:
                    case -100:
                    case -99:
                    case -98:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                        g.setColor(0xFF7F7FFF);
                        g.fillRect(objX, objY, 2, 2);
                        break;

                    case 13:
                        g.setColor(0xFF00FF00);
                        g.fillRect(objX - 1, objY - 2, 2, 4);
                        g.fillRect(objX - 1, objY, 4, 2);
                        break;

                    case 16:
                        g.setColor(0xFF00FF00);
                        g.fillRect(objX - 1, objY, 2, 3);
                        break;

                    case 17:
                        g.setColor(0xFF00FF00);
                        g.fillRect(objX, objY - 1, 2, 3);
                        break;

                    case 18:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                        g.setColor(0xFFFF0000);
                        g.fillRect(objX - 1, objY, 2, 3);
                        break;

                    case 19:
                    case 21:
                    case 23:
                    case 25:
                    case 27:
                        g.setColor(0xFFFF0000);
                        g.fillRect(objX, objY - 1, 2, 3);
                        break;

                    case 48:
                        g.setColor(0xFFFF00FF);
                        g.fillRect(objX, objY, 2, 2);
                        break;

                    default:
                        break;
                }
            }
        }

        g.setColor(0xFFFFFFFF);
        g.fillRect(GameState.player.posX / 16, (GameState.player.posY / 16) + 1, 2, 2);

        return img;
    }

    // Scroll towards the sprite's pixel position
    public static void centerOn(Sprite target) {
        scrollTo(target.posX, target.posY);
    }

    public static void scrollTo(int px, int py) {
        // Centres on the 208x176 view and clamps against it. On a map smaller than the view the
        // lower clamp runs last and keeps the target at 0.
        scrollX = px - (208 >> 1);
        scrollY = py - (176 >> 1);

        // Constrain @ map edges
        if (scrollX > pixelWidth - 208) {
            scrollX = pixelWidth - 208;
        }

        if (scrollY > pixelHeight - 176) {
            scrollY = pixelHeight - 176;
        }

        if (scrollX < 0) {
            scrollX = 0;
        }

        if (scrollY < 0) {
            scrollY = 0;
        }

        // Get delta of dest, current pos, max pixel delta
        tileOffset = (scrollX - cameraX) >> 1;
        if (tileOffset > 4) {
            tileOffset = 4;
        } else if (tileOffset < -4) {
            tileOffset = -4;
        }

        cameraX += tileOffset;

        tileOffset = (scrollY - cameraY) >> 1;
        if (tileOffset > 4) {
            tileOffset = 4;
        } else if (tileOffset < -4) {
            tileOffset = -4;
        }

        cameraY += tileOffset;
    }

    public static int insertFrame(short objX, short objY, short frameRef, byte sheetIdx, int insertPos, byte flags, boolean mirrored) {
        // Entry 2n of frameRefs gives the base frame set and 2n+1 the frame number. Each frame
        // takes 6 bytes: x, y, w, h, anchor x, anchor y.
        sheetIndex = GameUi.frameRefs[frameRef << 1];
        frameIndex = GameUi.frameRefs[(frameRef << 1) + 1] * 6;

        variant = sheetIdx;                     // get actual req variant
        if (sheetIdx > 4) {
            // Variants 5-8 reuse sets 3-0 and are drawn mirrored. For example, variant 6 uses set
            // base + 2 with flag 8.
            sheetIdx = (byte) (8 - sheetIdx);  // 0-4 mirror
        }

        // Frame sets 45 and 47 are never mirrored
        if (sheetIndex == 45 || sheetIndex == 47) {
            sheetIdx = 0;
            variant = 0;
        }

        // Get main frame
        frameX = (short) (GameUi.frameData[sheetIndex + sheetIdx][frameIndex++] & 0xFF);
        frameY = (short) (GameUi.frameData[sheetIndex + sheetIdx][frameIndex++] & 0xFF);
        frameW = GameUi.frameData[sheetIndex + sheetIdx][frameIndex++];
        frameH = GameUi.frameData[sheetIndex + sheetIdx][frameIndex++];
        anchorX = GameUi.frameData[sheetIndex + sheetIdx][frameIndex++];
        anchorY = GameUi.frameData[sheetIndex + sheetIdx][frameIndex];

        // Mirror when the variant is past 4 or when requested
        if (variant > 4 || mirrored) {
            // When mirrored, the anchor is measured from the right edge: frameW 20 with anchorX 6
            // puts the left edge at objX - 14. The unadjusted objY is passed as the sort depth.
            return insertObject((short) (objX - (frameW - anchorX)), (short) (objY - anchorY), objY,
                    (byte) (sheetIndex + sheetIdx), frameX, frameY, frameW, frameH, insertPos,
                    (byte) (flags | 8));
        } else {
            return insertObject((short) (objX - anchorX), (short) (objY - anchorY), objY,
                    (byte) (sheetIndex + sheetIdx), frameX, frameY, frameW, frameH, insertPos,
                    flags);
        }
    }

    public static int insertObject(short objX, short objY, short objDepth, byte sheetIdx, short srcX, short srcY, byte w, byte h, int insertPos, byte flags) {
        if (objectCount == 64) {
            return -1;
        }

        if (objX >= 208 || objX + w < 0 || objY >= 176 || objY + h < 0) {
            return -1;
        }

        TileMap.objX[objectCount] = objX;
        TileMap.objY[objectCount] = objY;
        TileMap.objDepth[objectCount] = objDepth;
        TileMap.objSheet[objectCount] = sheetIdx;
        TileMap.objSrcX[objectCount] = srcX;
        TileMap.objSrcY[objectCount] = srcY;
        objW[objectCount] = w;
        objH[objectCount] = h;
        objFlags[objectCount] = flags;

        // Walk linked list to find insertion point
        byte prevObj = -1;
        byte curObj = firstObject;
        int iterCount = 0;

        // -1: insert sorted by depth
        if (insertPos == -1) {
            // Using >= walks past equal depths, so a new object is drawn after, and on top of,
            // those already listed at the same depth.
            while (iterCount < objectCount && objDepth >= TileMap.objDepth[curObj]) {
                prevObj = curObj;
                curObj = objNext[curObj];
                iterCount++;
            }
            // Make new element pointing to node we stopped at
            objNext[objectCount] = curObj;

            // If not inserting at front of list
            if (prevObj != -1) {
                // Set previous of insertion point to new element
                objNext[prevObj] = objectCount;
            } else {
                firstObject = objectCount;  // new element 1st, make new 1st
            }
            objectCount++;
        } else {
            // Insert at the given position
            while (iterCount < insertPos) {
                prevObj = curObj;
                curObj = objNext[curObj];
                iterCount++;
            }

            if (prevObj == -1) {  // if inserting at front of list
                objNext[objectCount] = firstObject;  // next of new element = first element
                firstObject = objectCount; // new element first, so make new first
            } else {
                // Insert between two already-there nodes
                objNext[objectCount] = curObj; // next of new = dest for next
                objNext[prevObj] = objectCount; // next of prev = new
            }
            objectCount++;
        }

        // Returns the number of objects ahead of the new one. It returns -1 when the list already
        // holds 64 or the object lies wholly outside the 208x176 view.
        return iterCount;
    }

    public static void initPool() {
        objectPool = new Sprite[48];
        for (int i = 0; i < 48; i++) {
            objectPool[i] = new Sprite();
        }
    }

    private static void spawnZoneObjects(int zone, int minY, int maxY, int column) {
        int pos = 0;

        try {
            // Zone objects must be sorted by y: the scan skips to the first y at or above minY and
            // spawns until maxY. Running off the end of the zone throws, which ends the scan and
            // is caught below.
            while (zoneObjects[zone][pos] < minY) {
                pos += 3;
            }

            while (zoneObjects[zone][pos] < maxY) {
                if (zoneObjects[zone][pos + 2] == 0) {
                    // Marks the object spawned so later scans of this zone skip it. With the pool
                    // full it stays unmarked and a later scan tries again.
                    if (allocObject(zoneObjects[zone][pos + 1],
                            column,
                            zoneObjects[zone][pos],
                            zone, pos, true) != null) {
                        zoneObjects[zone][pos + 2] = 1;
                    }
                }

                pos += 3;
            }
        } catch (Exception e) {
            // Reached the end of the zone
        }
    }

    public static void spawnObjectsInView(boolean isWarp) {
        // Tile extents of viewport
        int firstCol = cameraX / 16;
        int firstRow = cameraY / 16;
        // Example: camera x 40 gives firstCol 2 and endCol 17, and padding then lowers firstCol to
        // 1. endRow is clamped to the map but endCol is not.
        int endCol = firstCol + 14 + 1;
        int endRow = firstRow + 14;

        // Pad rows adjacent to viewport
        if (firstCol != 0) {
            firstCol--;
        }

        if (firstRow != 0) {
            firstRow--;
        }

        if (endRow >= mapHeight) {
            endRow = mapHeight - 1;
        }

        // On warp, spawn every zone in the column range, otherwise only the edges
        if (isWarp) {
            // Zones must be sorted by column, because the loop stops at the first zone past
            // endCol.
            for (int entry = 0; entry < zoneTable.length; entry += 2) {
                int zone = entry >> 1;
                if (zoneTable[entry] < firstCol || zoneTable[entry] > endCol) {
                    if (zoneTable[entry] > endCol) {
                        return;
                    }
                } else {
                    spawnZoneObjects(zone, firstRow, endRow, zoneTable[entry]);
                }
            }
        } else {
            // Outside a warp, only zones in the two edge columns are scanned whole. Inner zones
            // spawn just the objects lying on firstRow or endRow.
            for (int entry = 0; entry < zoneTable.length; entry += 2) {
                int zone = entry >> 1;

                // Zones on the left or right edge column of the view
                if (zoneTable[entry] == firstCol || zoneTable[entry] == endCol) {
                    spawnZoneObjects(zone, firstRow, endRow, zoneTable[entry]);
                }

                // Inside the view, spawn only objects on the top and bottom edge rows
                if (zoneTable[entry] > firstCol && zoneTable[entry] < endCol) {
                    // Column of the zone
                    byte column = zoneTable[entry];

                    int pos = 0;

                    // The scan stops once y passes endRow, so the zone must be sorted by y here as
                    // well.
                    while (pos < zoneObjects[zone].length && zoneObjects[zone][pos] <= endRow) {
                        if (zoneObjects[zone][pos] == firstRow || zoneObjects[zone][pos] == endRow) {
                            if (zoneObjects[zone][pos + 2] == 0) {
                                if (allocObject(zoneObjects[zone][pos + 1], column,
                                        zoneObjects[zone][pos], zone, pos, true) != null) {
                                    zoneObjects[zone][pos + 2] = 1;
                                }
                            }
                        }

                        pos += 3;
                    }
                }

                if (zoneTable[entry] > endCol) {
                    return;
                }
            }
        }
    }

    public static Sprite allocObject(int typeId, int worldX, int worldY, int zoneIdx, int itemIdx, boolean fromZone) {
        // Types 95 and 96 never get a sprite.
        if (typeId == 95 || typeId == 96) {
            return null;
        }

        int dataOff = typeId & 255;  // type index into object data

        // Takes the first inactive of the 48 slots and returns null when every slot is active.
        for (int slot = 0; slot < 48; slot++) {
            if (!objectPool[slot].active) {
                // Example: type 10 reads shorts 80-87.
                int base = dataOff << 3;  // 8 shorts per type
                objectPool[slot].active = true;
                objectPool[slot].flags = objectData[base + 4];
                objectPool[slot].category = (byte) objectData[base + 3];
                objectPool[slot].counter = 0;
                objectPool[slot].attribute = (byte) objectData[base + 7];

                if (fromZone) {
                    // Tile position plus offset: high byte x, low byte y
                    objectPool[slot].fixedX = (worldX << 4) + (objectData[base + 6] >> 8) << 8;
                    objectPool[slot].fixedY = (worldY << 4) + (objectData[base + 6] & 255) << 8;
                    objectPool[slot].zoneIndex = (byte) zoneIdx;
                    objectPool[slot].itemIndex = (byte) itemIdx;
                    objectPool[slot].typeId = (byte) dataOff;
                } else {
                    // Absolute pixel position
                    objectPool[slot].fixedX = worldX << 8;
                    objectPool[slot].fixedY = worldY << 8;
                    objectPool[slot].zoneIndex = -1;
                    objectPool[slot].itemIndex = -1;
                    objectPool[slot].typeId = -1;
                }

                objectPool[slot].posX = objectPool[slot].fixedX >> 8;
                objectPool[slot].posY = objectPool[slot].fixedY >> 8;

                if (objectData[base] != -1) {
                    objectPool[slot].primaryAnim.start(
                            (byte) objectData[base],
                            (byte) objectData[base + 5]);
                }
                if (objectData[base + 1] != -1) {
                    objectPool[slot].secondaryAnim.start(
                            (byte) objectData[base + 1],
                            (byte) objectData[base + 5]);
                }
                if (objectData[base + 2] != -1) {
                    objectPool[slot].tertiaryAnim.start(
                            (byte) objectData[base + 2],
                            (byte) objectData[base + 5]);
                }

                // Flag 0x80 adds an extra animation
                if ((objectPool[slot].flags & 128) != 0) {
                    // A new Animation is allocated each time a type with this flag is spawned.
                    objectPool[slot].extraAnim = new Animation(Animation.sharedData);
                    objectPool[slot].extraAnim.start((byte) 7, (byte) 2);
                }

                return objectPool[slot];
            }
        }

        return null;
    }

    public static void applyEntry(Sprite sprite, int entryIdx) {
        // Ids compare unsigned. The first match wins, and no match leaves the target unchanged.
        int id = entryIdx & 255;

        for (int n = 0; n < entryIds.length; n++) {
            if ((entryIds[n] & 255) == id) {
                sprite.targetX = entryPos[n << 1];
                sprite.targetY = entryPos[(n << 1) + 1];
                return;
            }
        }
    }

    // Explosion at a world position with screen shake
    public static void triggerQuake(int worldX, int worldY) {
        GameUi.playEffect(2);
        Sprite.applyBlast(worldX, worldY);
        // 32 frames of shake, counted down in render.
        shakeTimer = 32;

        // Nine type-10 sprites with staggered delays: the centre one at 0, three within 16 px at
        // 3-6, and five within 24 px at 5-8.
        // With the pool full a sprite is not made and its explosion is skipped.
        Sprite blast = allocObject(10, worldX, worldY, -1, -1, false);
        if (blast != null) {
            blast.secondaryAnim.delay = 0;
        }

        for (int n = 0; n < 3; n++) {
            blast = allocObject(
                    10,
                    worldX + GameUi.randomRange(-16, 16),
                    worldY + GameUi.randomRange(-16, 16),
                    -1,
                    -1,
                    false);
            if (blast != null) {
                blast.secondaryAnim.delay = (byte) GameUi.randomRange(3, 6);
            }
        }

        for (int n = 0; n < 5; n++) {
            blast = allocObject(
                    10,
                    worldX + GameUi.randomRange(-24, 24),
                    worldY + GameUi.randomRange(-24, 24),
                    -1,
                    -1,
                    false);
            if (blast != null) {
                blast.secondaryAnim.delay = (byte) GameUi.randomRange(5, 8);
            }
        }

        GameState.pendingX = -1;
        GameState.pendingY = -1;
    }

    // obj.bin: 8 little-endian shorts per type: 0-2 animations, 3 and 7 copied to the sprite,
    // 4 flags, 5 animation argument, 6 packed x/y offset
    public static void loadObjectData() {
        byte[] data = GameUi.loadResource("obj.bin");
        objectData = new short[data.length >> 1];
        for (int i = 0; i < data.length; i += 2) {
            // The low byte comes first: bytes 0x34, 0x12 give 0x1234. The file length must be
            // even.
            objectData[i >> 1] = (short) (((data[i + 1] << 8) & 65280) | (data[i] & 255));
        }
    }
}
