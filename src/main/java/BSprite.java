/*
 * Loads a packed sprite resource and draws it to a MIDP Graphics. The resource holds image
 * modules, frames built from module records and animations built from frame records. Drawing
 * supports horizontal and vertical flips and can cache decoded module images in ring buffers
 * shared between sprites. The same object also acts as a bitmap font: frame 0 lists one module
 * record per glyph, charMap maps characters to glyph indices, and the text methods measure, wrap,
 * page and draw strings with inline palette and glyph escapes. load must run first. Drawing goes
 * from animation record to frame to module records, recursing into nested frames, and ends in
 * drawModuleImage, which decodes run-length pixels through the selected palette into the shared
 * static pixelBuffer; measuring reports through static textWidth and textHeight, and static
 * textStart and textEnd limit which characters measureLayout and drawText process.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BSprite {
    // ---------------------------------------
    // Sprite data object (frame, animation)
    // ---------------------------------------
    int moduleCount;            // Number of graphics modules
    byte[] moduleWidth;          // Modules' width
    byte[] moduleHeight;        // Modules' height
    byte[] frameModuleCount;    // Number of modules in frame
    /**
     * Counted in records, so a module record's byte offset is (moduleStart[frame] + id) * 6.
     */
    short[] moduleStart;         // Indices of first modules in the module records list
    byte[] moduleRecords;     // Modules' parameters
    byte[] animFrameCount;      // Number of frames in each animation
    short[] animStart;          // Indices of first frames in the sprite frame list
    /**
     * Indexed in 5-byte records through animStart, so record (animStart[a] + frameIdx) * 5 belongs
     * to animation a.
     */
    byte[] frameRecords;      // Numbers, origins and coordinate offsets of sprite frames
    int[][] palettes;            // Palette list
    int paletteCount;           // Number of palettes
    /**
     * Selects both the palette used to decode pixels and the row of imageCache that is consulted;
     * text escapes change it while a string is drawn.
     */
    private int paletteIndex;            // Palette to use
    /**
     * Set by load when any color has an alpha nibble other than 0xF, and passed to
     * Image.createRGBImage so alpha is processed only when needed.
     */
    boolean hasTransparency = false;
    // --------------------------
    // Image data object
    // --------------------------
    short compression;
    byte[] pixelData;        // Pointer to image binary data
    short[] pixelOffsets;   // Array of offsets to the binary data for each image
    /**
     * Indexed [palette][module]; setCacheSlot allocates it, and while it is null every draw
     * decodes the module again.
     */
    Image[][] imageCache;      // Pre-decoded images
    /**
     * Outputs of the measure methods, shared by all instances, so they must be read right after
     * the call that set them.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Extra gap between text lines; it stays zero until computeLineHeight sets it.
     */
    private int lineHeight = 0;
    /**
     * Maps a character code from 0 to 255 to a glyph index among frame 0's module records; only
     * font sprites use it.
     */
    byte[] charMap;
    /**
     * Scratch output of decodeImage shared by all sprites; each decode overwrites it, and its size
     * caps a module at 8192 pixels.
     */
    static int[] pixelBuffer = new int[8192];
    // Character range of the string to process (-1 for the whole string)
    static int textStart = -1, textEnd = -1;

    // Image cache shared between sprites
    private int cacheSlot = -1;
    /**
     * For each cache slot, the sprite that owns each ring entry; null marks a free entry.
     */
    private static BSprite[][] cacheOwners;
    /**
     * For each slot and entry, the palette and module pair of the owner's imageCache cell held
     * there, used to clear that cell on eviction.
     */
    private static int[][][] cacheCoords;
    /**
     * For each slot, the ring position that the next addToCache writes to.
     */
    private static int[] cacheCursor;

    /**
     * Parses the resource from startPosition in a fixed order, advancing a running position. Each
     * table is preceded by a short count and is skipped when the count is not positive. A version
     * or flags value other than the expected constants only prints an error, and parsing goes on.
     * Any exception ends loading silently, leaving the fields filled so far.
     */
    final void load(byte[] data, int startPosition) {
        try {
            System.gc();            // free memory
            // Load sprite data
            int position = startPosition;
            short version = Game.readShort(data, position);
            position += 2;
            if (version != 991) {
                System.out.println("ERROR: Invalid BSprite version !");
            }
            int flags = Game.readInt(data, position);
            position += 4;
            if (flags != 16844033) {
                System.out.println("ERROR: Invalid BSprite flags !");
            }
            // Module table: one width byte and one height byte per module, read unsigned later, so
            // sizes run from 0 to 255.
            moduleCount = Game.readShort(data, position);
            position += 2;
            if (moduleCount > 0) {
                moduleWidth = new byte[moduleCount];
                moduleHeight = new byte[moduleCount];
                for (int m = 0; m < moduleCount; m++) {
                    moduleWidth[m] = data[position++];
                    moduleHeight[m] = data[position++];
                }

            }
            short recordCount = Game.readShort(data, position);
            position += 2;
            if (recordCount > 0) {
                // Each module record is 6 bytes: a module or nested-frame index, a short X, a
                // short Y and a flags byte, as read by getModuleX, getModuleY and drawModule.
                moduleRecords = new byte[recordCount * 6];
                System.arraycopy(data, position, moduleRecords, 0, moduleRecords.length);
                position += moduleRecords.length;
            }
            short frameCount = Game.readShort(data, position);
            position += 2;
            if (frameCount > 0) {
                frameModuleCount = new byte[frameCount];
                moduleStart = new short[frameCount];
                // Each frame entry is a count byte, one skipped byte and a short index of the
                // frame's first module record.
                for (int k = 0; k < frameCount; k++) {
                    frameModuleCount[k] = data[position++];
                    position++;
                    moduleStart[k] = Game.readShort(data, position);
                    position += 2;
                }
                // Skips a further 4 bytes per frame that this class does not keep.
                position += frameCount << 2;
            }
            short frameRecordCount = Game.readShort(data, position);
            position += 2;
            if (frameRecordCount > 0) {
                // Each frame record is 5 bytes: frame index, the frame time returned by getFrameTime,
                // signed X offset, signed Y offset, flip flags in the low 4 bits.
                frameRecords = new byte[frameRecordCount * 5];
                System.arraycopy(data, position, frameRecords, 0, frameRecords.length);
                position += frameRecords.length;
            }
            short animCount = Game.readShort(data, position);
            position += 2;
            if (animCount > 0) {
                this.animFrameCount = new byte[animCount];
                animStart = new short[animCount];

                // Animation entries use the same 4-byte layout as frame entries: frame count, a
                // skipped byte, then the index of the first frame record.
                for (int k = 0; k < animCount; k++) {
                    this.animFrameCount[k] = data[position++];
                    position++;
                    animStart[k] = Game.readShort(data, position);
                    position += 2;
                }
            }
            // A sprite without modules has no palettes or pixels, so loading stops here after the
            // frame and animation tables.
            if (moduleCount <= 0) {
                System.out.println(new StringBuffer().append("WARNING: sprite with num modules = ").append(moduleCount).toString());
                System.gc();
                return;
            }
            // Load palettes
            short paletteFlags = Game.readShort(data, position);
            position += 2;
            paletteCount = data[position++] & 0xFF;
            int colorCount = data[position++] & 0xFF;
            // Always has room for 16 palettes, while paletteCount comes from one unsigned byte.
            palettes = new int[16][];
            for (int i = 0; i < paletteCount; i++) {
                palettes[i] = new int[colorCount];
                // Colors are decoded only for this one palette format value; for any other value
                // each palette stays zero-filled.
                if (paletteFlags == 17476) {
                    for (int colorIdx = 0; colorIdx < colorCount; colorIdx++) {
                        // Each color is a 16-bit value with its low byte first.
                        int cl = data[position++] & 0xFF;
                        cl += (data[position++] & 0xFF) << 8;
                        if ((cl & 61440) != 61440) {
                            hasTransparency = true;
                        }
                        // Expands 4 bits per channel to 8 by repeating each nibble, so 0xF84C
                        // becomes 0xFF8844CC.
                        palettes[i][colorIdx] = (cl & 0xF000) << 16 | (cl & 0xF000) << 12 | (cl & 0xF00) << 12 | (cl & 0xF00) << 8 | (cl & 0xF0) << 8 | (cl & 0xF0) << 4 | (cl & 0x0F) << 4 | cl & 0x0F;
                    }

                }
            }
            // Load pixel data
            compression = Game.readShort(data, position);
            position += 2;
            // Pixel blocks are length-prefixed per module. The first pass only sums the lengths
            // and records each module's offset, so pixelData can be allocated once at its exact
            // size.
            if (moduleCount > 0) {
                pixelOffsets = new short[moduleCount];
                int total = 0;
                int scan = position;
                for (int k = 0; k < moduleCount; k++) {
                    short len = Game.readShort(data, scan);
                    scan += 2;
                    // Stored as a short and read back with & 0xFFFF, so offsets up to 65535
                    // survive.
                    pixelOffsets[k] = (short) total;
                    scan += len;
                    total += len;
                }

                pixelData = new byte[total];
                // The second pass walks the same blocks again from the original position and
                // copies each block to its recorded offset.
                for (int k = 0; k < moduleCount; k++) {
                    short len = Game.readShort(data, position);
                    position += 2;
                    System.arraycopy(data, position, pixelData, pixelOffsets[k] & 0xFFFF, len);
                    position += len;
                }
            }
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the time of a frame record within the given animation.
     */
    final int getFrameTime(int animation, int frameIdx) {
        // Byte 1 of the 5-byte record for the animation's frameIdx-th frame, read unsigned.
        return frameRecords[(animStart[animation] + frameIdx) * 5 + 1] & 0xFF;
    }

    final int getAnimFrameCount(int animation) {
        return animFrameCount[animation] & 0xFF;
    }

    private int getFrameModuleCount(int frame) {
        return frameModuleCount[frame] & 0xFF;
    }

    /**
     * Computes the screen rectangle of one animation frame into bounds as left, top, right,
     * bottom. The record's X and Y offsets are folded into the origin only when flag 32 is set:
     * added when that axis is flipped and subtracted otherwise. The record's flip bits are XORed
     * with flags, so a flipped record inside a flipped call cancels out.
     */
    final void computeAnimFrameBounds(int[] bounds, int animation, int frameIdx, int x, int y, int flags, int originX, int originY) {
        int recordIdx = (animStart[animation] + frameIdx) * 5;
        int frameIndex = frameRecords[recordIdx] & 0xFF;
        if ((flags & 32) != 0) {
            originX = (flags & 1) != 0 ? originX + frameRecords[recordIdx + 2] : originX - frameRecords[recordIdx + 2];
            originY = (flags & 2) != 0 ? originY + frameRecords[recordIdx + 3] : originY - frameRecords[recordIdx + 3];
        }
        computeBounds(bounds, frameIndex, x, y, flags ^ frameRecords[recordIdx + 4] & 0xF, originX, originY);
    }

    /**
     * Unions the rectangles of every module record in the frame, using bounds as scratch, then
     * places the union relative to x, y and the origin. Example: modules spanning 2 to 10
     * horizontally with originX 0 and no flip give sx = -2, so the box runs from x + 2 to x + 10;
     * with bit 1 set, sx = 10 and the box mirrors to x - 10 to x - 2.
     */
    final void computeBounds(int[] bounds, int frame, int x, int y, int flags, int originX, int originY) {
        int left = 255, top = 255, width = 0, height = 0;
        int moduleCount = frameModuleCount[frame] & 0xFF;
        for (int k = 0; k < moduleCount; k++) {
            getModuleBounds(bounds, frame, k);
            if (bounds[0] < left) {
                left = bounds[0];
            }
            if (bounds[1] < top) {
                top = bounds[1];
            }
            // Right and bottom edges are tracked as width and height measured from the current
            // left and top.
            if (bounds[2] > left + width) {
                width = bounds[2] - left;
            }
            if (bounds[3] > top + height) {
                height = bounds[3] - top;
            }
        }
        int sx = (flags & 1) != 0 ? originX + (left + width) : originX - left;
        int sy = (flags & 2) != 0 ? originY + (top + height) : originY - top;
        bounds[0] = x - sx;
        bounds[1] = y - sy;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    private int getModuleX(int frame, int id) {
        // X and Y are signed shorts at bytes 1 and 3 of the module record, relative to the frame
        // origin.
        return Game.readShort(moduleRecords, (moduleStart[frame] + id) * 6 + 1);
    }

    private int getModuleY(int frame, int id) {
        return Game.readShort(moduleRecords, (moduleStart[frame] + id) * 6 + 3);
    }

    /**
     * Looks up the module the record references, then reads that module's width from the module
     * table.
     */
    final int getModuleWidth(int frame, int id) {
        int m = moduleRecords[(moduleStart[frame] + id) * 6] & 0xFF;
        return moduleWidth[m] & 0xFF;
    }

    final int getModuleHeight(int frame, int id) {
        int moduleIndex = moduleRecords[(moduleStart[frame] + id) * 6] & 0xFF;
        return moduleHeight[moduleIndex] & 0xFF;
    }

    private void getModuleBounds(int[] bounds, int frame, int moduleIndex) {
        bounds[0] = getModuleX(frame, moduleIndex);
        bounds[1] = getModuleY(frame, moduleIndex);
        bounds[2] = bounds[0] + getModuleWidth(frame, moduleIndex);
        bounds[3] = bounds[1] + getModuleHeight(frame, moduleIndex);
    }

    /**
     * Fills bounds with the rectangle of raw module moduleIndex placed at x, y, with no frame
     * record involved.
     */
    final void setBounds(int[] bounds, int moduleIndex, int x, int y) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + (moduleWidth[moduleIndex] & 0xFF);
        bounds[3] = y + (moduleHeight[moduleIndex] & 0xFF);
    }

    /**
     * Draws one animation frame. The record's offset moves the origin according to the flip bits,
     * and the frame is drawn at x, y shifted back by that origin. The record's own flip bits are
     * XORed into flags.
     */
    final void drawFrame(Graphics g, int animation, int frameIdx, int x, int y, int flags, int originX, int originY) {
        int record = (animStart[animation] + frameIdx) * 5;
        int frame = frameRecords[record] & 0xFF;
        int offX = (flags & 1) != 0 ? originX + frameRecords[record + 2] : originX - frameRecords[record + 2];
        int offY = (flags & 2) != 0 ? originY + frameRecords[record + 3] : originY - frameRecords[record + 3];
        drawFrameModules(g, frame, x - offX, y - offY, flags ^ frameRecords[record + 4] & 0xF, offX, offY);
    }

    /**
     * Draws the module records in stored order, so later records paint over earlier ones.
     */
    final void drawFrameModules(Graphics g, int frame, int x, int y, int flags, int originX, int originY) {
        int moduleCount = frameModuleCount[frame] & 0xFF;
        for (int k = 0; k < moduleCount; k++) {
            drawModule(g, frame, k, x, y, flags, originX, originY);
        }
    }

    /**
     * Draws one module record. Bit 16 of the record flags marks a reference to another frame,
     * which is drawn recursively with the flips combined; otherwise the index names an image
     * module. When an axis is flipped, the record offset is subtracted instead of added, and the
     * module's width or height is also subtracted so its far edge lands where its near edge would
     * be.
     */
    private void drawModule(Graphics g, int frame, int moduleIdx, int x, int y, int flags, int originX, int originY) {
        int moduleRecord = (moduleStart[frame] + moduleIdx) * 6;
        // Get module flags
        int moduleFlags = moduleRecords[moduleRecord + 5] & 0xFF;
        int idx = moduleRecords[moduleRecord] & 0xFF;
        int moduleX = (flags & 1) != 0 ? x - Game.readShort(moduleRecords, moduleRecord + 1) : x + Game.readShort(moduleRecords, moduleRecord + 1);
        int moduleY = (flags & 2) != 0 ? y - Game.readShort(moduleRecords, moduleRecord + 3) : y + Game.readShort(moduleRecords, moduleRecord + 3);
        if ((moduleFlags & 16) != 0) {
            drawFrameModules(g, idx, moduleX, moduleY, flags ^ moduleFlags & 0xF, originX, originY);
        } else {
            if ((flags & 1) != 0) {
                moduleX -= moduleWidth[idx] & 0xFF;
            }
            if ((flags & 2) != 0) {
                moduleY -= moduleHeight[idx] & 0xFF;
            }
            drawModuleImage(g, idx, moduleX, moduleY, flags ^ moduleFlags & 0xF);
        }
    }

    final void drawModuleImage(Graphics g, int moduleIdx, int x, int y, int flags) {
        int width = moduleWidth[moduleIdx] & 0xFF;
        int height = moduleHeight[moduleIdx] & 0xFF;
        // Culls horizontally only: modules lying wholly left of 0, or starting past a screen width
        // that depends on Game.wideScreen, are skipped before any decoding.
        if ((x + width < 0) || (x > (Game.wideScreen ? 242 : 128))) {
            return;
        }
        if ((width > 0) && (height > 0)) {
            Image spriteImage = null;
            // A cache hit requires setCacheSlot to have allocated imageCache for this palette.
            if ((imageCache != null) && (imageCache[paletteIndex] != null)) {
                spriteImage = imageCache[paletteIndex][moduleIdx];
            }
            if (spriteImage == null) {
                int[] data;
                if ((data = decodeImage(moduleIdx)) == null) {
                    System.out.println("DecodeImage() FAILED !");
                    return;
                }
                // The decoded pixels sit in the shared pixelBuffer, and only its first
                // width*height entries form the image.
                spriteImage = Image.createRGBImage(data, width, height, hasTransparency);
                // Only sprites joined to a cache slot keep the image; addToCache may evict another
                // sprite's entry to make room.
                if (cacheSlot != -1) {
                    imageCache[paletteIndex][moduleIdx] = spriteImage;
                    addToCache(moduleIdx);
                }
            }
            // Bit 1 is a horizontal flip and bit 2 a vertical one; TRANS_MIRROR_ROT180 gives the
            // vertical mirror.
            if ((flags & 1) != 0) {
                if ((flags & 2) != 0) {
                    // Rotating 180 degrees is the same as flipping both axes.
                    g.drawRegion(spriteImage, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0);
                } else {
                    g.drawRegion(spriteImage, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                }
            } else if ((flags & 2) != 0) {
                g.drawRegion(spriteImage, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            } else {
                g.drawImage(spriteImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Expands a module's run-length pixels through the current palette into pixelBuffer and
     * returns that shared array. It returns null when pixel data or the palette is missing, or
     * when the module is larger than the buffer, for example 100 x 90 = 9000 > 8192.
     */
    private int[] decodeImage(int moduleIndex) {
        if (pixelData != null && pixelOffsets != null) {
            int width = moduleWidth[moduleIndex] & 0xFF;
            int height = moduleHeight[moduleIndex] & 0xFF;
            if (width * height > BSprite.pixelBuffer.length) {
                System.out.println(new StringBuffer().append("ERROR: sizeX x sizeY > temp.length (").append(width).append(" x ").append(height).append(" = ").append(width * height).append(" > ").append(BSprite.pixelBuffer.length).append(") !!!").toString());
                return null;
            }
            int[] data = BSprite.pixelBuffer;
            int[] palette;
            if ((palette = palettes[paletteIndex]) == null) {
                return null;
            }
            byte[] pixels = pixelData;
            int position = pixelOffsets[moduleIndex] & 0xFFFF;
            int dataIdx = 0;
            int total = width * height;
            // Pixels are decoded only for this compression value. A byte above 127 starts a run of
            // that value minus 128 copies of the palette color named by the next byte, so 0x83
            // 0x05 writes palette[5] three times. A byte up to 127 is one pixel's palette index.
            if (compression == 10225) {
                for (; dataIdx < total;) {
                    int currentPixel;
                    if ((currentPixel = pixels[position++] & 0xFF) > 127) {
                        int color = palette[pixels[position++] & 0xFF];
                        for (currentPixel -= 128; currentPixel-- > 0;) {
                            data[dataIdx++] = color;
                        }
                    } else {
                        data[dataIdx++] = palette[currentPixel];
                    }
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Not range-checked; the index must be below paletteCount for decoding and caching to work.
     */
    final void setPaletteIndex(int idx) {
        paletteIndex = idx;
    }

    final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Must be called on a font sprite before text layout relies on the gap between lines; the gap
     * is half of module 0's height.
     */
    final void computeLineHeight() {
        lineHeight = (moduleHeight[0] & 0xFF) >> 1;
    }

    static int getTextWidth() {
        return textWidth;
    }

    /**
     * Honours textStart and textEnd as measureLayout does, so only that range is measured when
     * they are set.
     */
    final int getStringWidth(String text) {
        measureLayout(text);
        return textWidth;
    }

    /**
     * Measures text into textWidth and textHeight, using this sprite as a font, over the textStart
     * to textEnd range or the whole string. A glyph advances by its module width minus the glyph
     * record's X, plus the spacing held in record 0's X, minus 1. Example: width 6, X 0 and
     * spacing 1 give 6 per glyph. The final spacing is removed once at the end.
     */
    final void measureLayout(String text) {
        textWidth = 0;
        textHeight = moduleHeight[0] & 0xFF;
        int lineWidth = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int k = start; k < end; k++) {
            char ch;
            // A '~' introduces a palette digit, which is skipped here because palettes do not
            // change width.
            if ((ch = text.charAt(k)) == 126) {
                k++;
            } else {
                if (ch > 32) {
                    // Codes above 255 fall back to charMap[0], because charMap covers only 256
                    // entries.
                    if (ch > 255) {
                        ch = 0;
                    }
                    int index;
                    if (charMap != null) {
                        index = charMap[ch] & 0xFF;
                    } else {
                        System.out.println("ERROR: _map_char is null !!!");
                        break;
                    }
                    ch = (char) index;
                } else if (ch == 32) {
                    // A space advances half of module 0's width plus the spacing, minus 1 unless
                    // this sprite is Game.singlePaletteFont.
                    lineWidth += (moduleWidth[0] & 0xFF) / 2 + Game.readShort(moduleRecords, 1);
                    if (this == Game.singlePaletteFont) {
                        continue;
                    }
                    lineWidth--;
                    continue;
                } else if (ch == 10) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += lineHeight + (moduleHeight[0] & 0xFF) - 2;
                    continue;
                } else if (ch == 9) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    textHeight += lineHeight + (moduleHeight[0] & 0xFF) - 3;
                    continue;
                } else if (ch == 1) {
                    k++;
                    continue;
                } else {
                    if (ch != 2) {
                        continue;
                    }
                    k++;
                    ch = text.charAt(k);
                }
                int c = ch;
                // Glyph indices past frame 0's record count, or records pointing past the module
                // table, fall back to glyph 0 so measuring stays in range.
                if (ch >= getFrameModuleCount(0)) {
                    System.out.println(new StringBuffer().append("Character not available: c = ").append(c).toString());
                    c = 0;
                }
                int m;
                if ((m = moduleRecords[c * 6] & 0xFF) >= moduleCount) {
                    System.out.println(new StringBuffer().append("Character module not available: c = ").append(c).append("  m = ").append(m).toString());
                    m = 0;
                    c = 0;
                }
                lineWidth += (moduleWidth[m] & 0xFF) - Game.readShort(moduleRecords, c * 6 + 1) + Game.readShort(moduleRecords, 1);
                lineWidth--;
            }
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        // Removes the spacing added after the last glyph; an empty result stays 0.
        if (textWidth > 0) {
            textWidth -= Game.readShort(moduleRecords, 1);
        }
    }

    /**
     * Works like measureLayout but switches fonts. A '`' plus a digit selects this sprite for 0 or
     * fonts[n-1] otherwise, with the digit clamped to the range 0 to fonts.length. A '~' plus a
     * digit sets the current font's palette, capped at 1, or 0 when this sprite is
     * Game.singlePaletteFont. It measures the whole string, ignoring textStart and textEnd, and
     * takes line gaps and the final spacing from whichever font is current.
     */
    final void measureMarkup(BSprite[] fonts, String text) {
        if (fonts == null) {
            return;
        }
        BSprite font = fonts[0];
        textWidth = 0;
        textHeight = font.moduleHeight[0] & 0xFF;
        int lineWidth = 0;
        for (int k = 0; k < text.length(); k++) {
            int ch;
            if ((ch = text.charAt(k)) == 126) {
                k++;
                // Sets the palette on the font object itself, so the change persists after
                // measuring.
                font.paletteIndex = text.charAt(k) - 48;
                if (this == Game.singlePaletteFont) {
                    font.paletteIndex = 0;
                } else if (font.paletteIndex > 1) {
                    font.paletteIndex = 1;
                }
            } else if (ch == 96) {
                k++;
                if ((ch = text.charAt(k) - 48) < 0) {
                    ch = 0;
                }
                if (ch > fonts.length) {
                    ch = fonts.length;
                }
                if (ch == 0) {
                    font = this;
                } else {
                    font = fonts[ch - 1];
                }
            } else {
                if (ch > 32) {
                    ch = font.charMap[ch] & 0xFF;
                } else {
                    if (ch == 32) {
                        lineWidth += (font.moduleWidth[0] & 0xFF) / 2 + Game.readShort(font.moduleRecords, 1);
                        if (font == Game.singlePaletteFont) {
                            continue;
                        }
                        lineWidth--;
                        continue;
                    } else if (ch == 10) {
                        if (lineWidth > textWidth) {
                            textWidth = lineWidth;
                        }
                        lineWidth = 0;
                        textHeight += font.lineHeight + (font.moduleHeight[0] & 0xFF) - 2;
                        continue;
                    } else if (ch == 9) {
                        if (lineWidth > textWidth) {
                            textWidth = lineWidth;
                        }
                        lineWidth = 0;
                        textHeight += font.lineHeight + (font.moduleHeight[0] & 0xFF) - 3;
                        continue;
                    }
                }
                int c = ch;
                int m = font.moduleRecords[c * 6] & 0xFF;
                lineWidth += (font.moduleWidth[m] & 0xFF) - Game.readShort(font.moduleRecords, c * 6 + 1) + Game.readShort(font.moduleRecords, 1);
                lineWidth--;
            }
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth > 0) {
            textWidth -= Game.readShort(font.moduleRecords, 1);
        }
    }

    // Draw text on graphic context
    final void drawText(Graphics g, String text, int x, int y, int alignment) {
        // Subtracting record 0's Y cancels the glyph offset, so y is the top of the text.
        int resX = x, resY = y - Game.readShort(moduleRecords, 3);
        // The text is measured only when one of these alignment bits is set, and the right/center
        // and bottom/center shifts then use the measured size. Measuring follows textStart and
        // textEnd, so a line drawn from a longer string is aligned by its own width.
        if ((alignment & 43) != 0) {
            measureLayout(text);
            if ((alignment & Graphics.RIGHT) != 0) {
                resX -= textWidth;
            } else if ((alignment & Graphics.HCENTER) != 0) {
                resX -= textWidth >> 1;
            }
            if ((alignment & Graphics.BOTTOM) != 0) {
                resY -= textHeight;
            } else if ((alignment & Graphics.VCENTER) != 0) {
                resY -= textHeight >> 1;
            }
        }
        x = resX;
        y = resY;
        // In-string palette escapes change paletteIndex while drawing, and it is restored at the
        // end.
        int oldPaletteIndex = paletteIndex;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int k = start; k < end; k++) {
            char ch;
            if ((ch = text.charAt(k)) == 126) {
                k++;
                // The digit after '~' becomes the palette, forced to 0 for Game.singlePaletteFont
                // and capped at 1 otherwise, so '~1' switches to palette 1.
                paletteIndex = text.charAt(k) - 48;
                if (this == Game.singlePaletteFont) {
                    paletteIndex = 0;
                } else if (paletteIndex > 1) {
                    paletteIndex = 1;
                }
            } else {
                if (ch > 32) {
                    if (ch > 255) {
                        ch = 0;
                    }
                    int index;
                    if (charMap != null) {
                        index = charMap[ch] & 0xFF;
                    } else {
                        System.out.println("ERROR: _map_char is null !!!");
                        break;
                    }
                    ch = (char) index;
                } else if (ch == 32) {
                    resX += (moduleWidth[0] & 0xFF) / 2 + Game.readShort(moduleRecords, 1);
                    if (this == Game.singlePaletteFont) {
                        continue;
                    }
                    resX--;
                    continue;
                } else if (ch == 10) {
                    // A newline returns to the aligned start x; bit 64 of alignment selects a gap
                    // 2 pixels tighter, the same as the tab gap.
                    resX = x;
                    if ((alignment & 64) != 0) {
                        resY += lineHeight + (moduleHeight[0] & 0xFF) - 4;
                    } else {
                        resY += lineHeight + (moduleHeight[0] & 0xFF) - 2;
                    }
                    continue;
                } else if (ch == 9) {
                    resX = x;
                    resY += lineHeight + (moduleHeight[0] & 0xFF) - 4;
                    continue;
                } else if (ch == 1) {
                    k++;
                    // Control code 1 takes the next char's raw code as the palette index, without
                    // clamping.
                    paletteIndex = text.charAt(k);
                    continue;
                } else {
                    if (ch != 2) {
                        continue;
                    }
                    k++;
                    ch = text.charAt(k);
                }
                int c = ch;
                if (ch >= getFrameModuleCount(0)) {
                    System.out.println(new StringBuffer().append("Character not available: c = ").append(c).toString());
                    c = 0;
                }
                int m;
                if ((m = moduleRecords[c * 6] & 0xFF) >= moduleCount) {
                    System.out.println(new StringBuffer().append("Character module not available: c = ").append(c).append("  m = ").append(m).toString());
                    m = 0;
                    c = 0;
                }
                // Each glyph is record c of frame 0, drawn unflipped with origin 0.
                drawModule(g, 0, c, resX, resY, 0, 0, 0);
                resX += (moduleWidth[m] & 0xFF) - Game.readShort(moduleRecords, c * 6 + 1) + Game.readShort(moduleRecords, 1);
                resX--;
            }
        }
        paletteIndex = oldPaletteIndex;
    }

    // Draw wrapped text on graphic context
    final int drawWrappedText(Graphics g, String text, int x, int y, int width, int alignment) {
        // Use wrapped text + page number feature
        return layoutWrappedText(g, text, x, y, width, 0, 160, alignment);
    }

    /**
     * Draw wrapped text
     */
    final int layoutWrappedText(Graphics g, String text, int x, int y, int width, int page, int linesPerPage, int alignment) {
        // Returns the page count, or 0 when page is negative or width is not positive.
        if (page < 0) {
            return 0;
        }
        if (width <= 0) {
            return 0;
        }
        if (linesPerPage < 0) {
            linesPerPage = 0;
        }
        // Holds back 4 pixels of width as a margin before wrapping.
        width -= 4;
        int lineWidth = 0;
        int lineCount = 0;
        int len = text.length();
        // Holds up to 100 break positions, each the index of the space or newline that ends a
        // line; the last entry is the text length.
        int[] lineBreaks = new int[100];
        int lineStart = 0;
        int wordWidth = 0;
        for (int k = 0; k < len; k++) {
            int breakAt = k;
            // At each space and at the last char, measures the segment since the previous break
            // candidate and adds it to the running line width. If that exceeds width, the line
            // breaks at the previous candidate and the new line starts with just this segment.
            // Example: width 50, running width 40 and a 15-pixel segment give 55, so a break is
            // recorded and the running width becomes 15.
            if (text.charAt(k) == 32 || k == len - 1) {
                textStart = lineStart;
                textEnd = k == len - 1 ? k + 1 : k;
                measureLayout(text);
                wordWidth += textWidth;
                if (wordWidth > width) {
                    lineBreaks[lineCount++] = lineStart;
                    wordWidth = textWidth;
                }
                lineStart = breakAt;
            }
            // A newline measures the rest of the segment and records an extra break first if it
            // overflows. It then always breaks at the newline and starts a fresh line.
            if (text.charAt(k) == 10) {
                // Line feed; wrap current line
                textStart = lineStart;
                textEnd = k + 1;
                measureLayout(text);
                lineWidth = wordWidth + textWidth;

                if (lineWidth > width) {
                    lineBreaks[lineCount++] = lineStart;
                }
                lineBreaks[lineCount++] = breakAt;
                lineStart = breakAt;
                wordWidth = 0;
            }
        }
        lineBreaks[lineCount++] = len;
        // Line pitch here is module 0's height plus lineHeight, with no further adjustment.
        int lineSpace = (moduleHeight[0] & 0xFF) + lineHeight;
        int totalHeight = lineCount * lineSpace;
        // Pages round up: 7 lines at 3 per page gives (6 / 3) + 1 = 3 pages.
        int pageCount = linesPerPage == 0 ? 1 : ((lineCount - 1) / linesPerPage) + 1;
        textHeight = totalHeight;
        if ((alignment & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        } else if ((alignment & Graphics.VCENTER) != 0) {
            y -= textHeight >> 1;
        }
        // With no paging, the text goes to one drawText call. Otherwise only the lines of the
        // requested page are drawn, each from just after the previous break up to its own break,
        // placed by k % linesPerPage so every page starts at y.
        if (linesPerPage == 0) {
            drawText(g, text, x, y, alignment & 13);
        } else {
            int firstLine = page * linesPerPage;
            int endLine = ((page + 1) * linesPerPage) < lineCount ? (page + 1) * linesPerPage : lineCount;
            for (int k = firstLine; k < endLine; k++) {
                textStart = k > 0 ? lineBreaks[k - 1] + 1 : 0;
                textEnd = lineBreaks[k];
                drawText(g, text, x, y + (k % linesPerPage) * lineSpace, alignment & 13);
            }
        }
        // The shared range must be reset, or later measureLayout and drawText calls would process
        // only this slice.
        textStart = -1;
        textEnd = -1;
        return pageCount;
    }

    // Draw multi-line text
    final void drawMultilineText(Graphics g, String text, int x, int y, int alignment) {
        // Draws each newline-separated line with its own drawText call, so alignment applies per
        // line; lineBreaks holds at most 100 lines.
        int lineCount = 0;
        int len = text.length();
        int[] lineBreaks = new int[100];
        for (int k = 0; k < len; k++) {
            if (text.charAt(k) == 10) {
                // Line feed; record line break
                lineBreaks[lineCount++] = k;
            }
        }
        lineBreaks[lineCount++] = len;
        int lineSpace = lineHeight + (moduleHeight[0] & 0xFF) - 2;
        // BOTTOM and VCENTER shift y only by the span from the first line to the last: 3 lines at
        // pitch 10 with VCENTER move up by 10.
        if ((alignment & Graphics.BOTTOM) != 0) {
            y -= lineSpace * (lineCount - 1);
        } else if ((alignment & Graphics.VCENTER) != 0) {
            y -= (lineSpace * (lineCount - 1)) >> 1;
        }
        for (int k = 0; k < lineCount; k++) {
            // Each line runs from just after the previous newline to the next one, so the newline
            // itself is never drawn.
            textStart = k > 0 ? lineBreaks[k - 1] + 1 : 0;
            textEnd = lineBreaks[k];
            drawText(g, text, x, y + k * lineSpace, alignment);
        }
        textStart = -1;
        textEnd = -1;
    }

    // Image cache methods
    public static void initCaches(int[] cache) {
        // cache[k] is the capacity of slot k; this must run before any sprite calls setCacheSlot
        // with index k.
        cacheOwners = new BSprite[cache.length][];
        cacheCoords = new int[cache.length][][];
        cacheCursor = new int[cache.length];
        // Create cache arrays
        for (int k = 0; k < cache.length; k++) {
            cacheOwners[k] = new BSprite[cache[k]];
            cacheCoords[k] = new int[cache[k]][];
            for (int j = 0; j < cache[k]; j++) {
                cacheCoords[k][j] = new int[2];
            }
        }
    }

    /**
     * Gives up this sprite's ring entries so eviction no longer touches it; the images already in
     * its own imageCache remain.
     */
    public final void releaseCache() {
        if (cacheSlot == -1) {
            return;
        }
        for (int k = 0; k < cacheOwners[cacheSlot].length; k++) {
            if (cacheOwners[cacheSlot][k] == this) {
                cacheOwners[cacheSlot][k] = null;
            }
        }
        cacheSlot = -1;
    }

    /**
     * Writes at the slot's cursor as a ring buffer: the previous owner's cached image at that
     * entry is dropped, then this sprite's palette and module are recorded. Example: with capacity
     * 3 and cursor 2, entry 2 is written and the cursor wraps to 0. cacheSlot must be set.
     */
    private void addToCache(int moduleIndex) {
        int index = cacheCursor[cacheSlot];
        BSprite cur;
        if ((cur = cacheOwners[cacheSlot][index]) != null) {
            cur.imageCache[cacheCoords[cacheSlot][index][0]][cacheCoords[cacheSlot][index][1]] = null;
        }
        cacheOwners[cacheSlot][index] = this;
        cacheCoords[cacheSlot][index][0] = paletteIndex;
        cacheCoords[cacheSlot][index][1] = moduleIndex;
        // Increment cursor
        cacheCursor[cacheSlot] = (cacheCursor[cacheSlot] + 1) % cacheOwners[cacheSlot].length;
    }

    /**
     * On first use, allocates imageCache sized paletteCount by moduleCount, so load must already
     * have run; then joins the given slot. Images are cached only after this call.
     */
    public final void setCacheSlot(int slot) {
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        for (int k = 0; k < paletteCount; k++) {
            if (imageCache[k] == null) {
                imageCache[k] = new Image[moduleCount];
            }
        }
        cacheSlot = slot;
    }
}
