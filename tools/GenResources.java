/*
 * GenResources: makes the game's sprite files, src/main/resources/<id>.bsp, in BSprite's format.
 * The art is blank placeholder art: every module is a 1-pixel outline rectangle with a clear inside,
 * so that layouts can be seen. The fonts are real glyphs, drawn from a JDK font (SansSerif) without
 * antialiasing. Run it from the repo root with JDK 17:
 *
 *     java tools/GenResources.java
 *
 * File layout (little-endian, read by BSprite.load): version 991, flags 0x01010501, modules (w, h),
 * module records (module, x, y, flags), frames (count, 0, first record) plus 4 zero bytes each,
 * anim-frames (frame, time, dx, dy, flags), animations (count, 0, first anim-frame), palette format
 * 0x4444, P palettes of C ARGB4444 colours, compression 10225, then per module a length and its pixels
 * (byte b <= 127: one pixel of colour b; b >= 128: a run of b - 128 pixels of the colour in the next byte).
 *
 * Every animation is one anim-frame of time 0 (so isAnimDone() is true at once); animation a shows
 * frame a mod F. Frame f draws module f mod N at 0,0, except where noted. Outline colours keep blue 0,
 * because GameRenderer reads the blue byte of pixelBuffer[0], the first pixel of the last decoded
 * module, as a glyph height.
 *
 * A font file is a 256-byte charMap followed by the sprite. The loader does load(data, 256), copies
 * data[0..255] into charMap and calls computeLineHeight(). Frame 0 holds 95 records: record i is glyph
 * i (char 32 + i) and uses module i. Record 0's X (1) is the letter spacing; module 0 is the blank space.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GenResources {
    static final Path DIR = Paths.get("src/main/resources");
    // Outline colour of palette p (blue nibble 0): yellow, red, green, orange.
    static final int[] OUTLINE = {0xFFF0, 0xFF00, 0xF0F0, 0xFF80};
    // Colour 0: clear, except for the full-screen backgrounds (112, 115), which are opaque green.
    static int paper = 0;

    public static void main(String[] args) throws IOException {
        // Rendering runs with no display, so text can be drawn to a BufferedImage on a machine
        // without a screen.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(DIR);
        // Table of ids. box(id, frames, anims, palettes, module width, height, ...): what each is for
        font(100, Font.PLAIN, 9);   // main font (Game.font, AppController.textFont)
        font(101, Font.PLAIN, 7);   // small font (tables, bubbles, strategy chart)
        font(103, Font.BOLD, 10);   // number / big font
        box(102, 4, 1, 4, 32, 13);  // loading progress bar segments, palette = segment
        box(104, 1, 1, 4, 48, 56);  // rival portrait, palette = rival
        box(105, 1, 1, 1, 128, 20); // video poker footer
        box(106, 1, 1, 1, 96, 64);  // ending picture
        box(107, 1, 1, 1, 56, 40);  // casino banner
        box(108, 82, 16, 1, 7, 7);  // interface: cursors (anims 2, 8, 14, 15), arrows 24/25, soft key 23
        box(109, 188, 1, 1, 16, 12); // casino button / HUD sheet, 4 blocks of 47 (41/42 = top-bar ends)
        box(110, 88, 1, 1, 8, 8);   // blackjack markers, 4 blocks of 22
        box(111, 24, 6, 1, 32, 32); // character / result sprite
        // 112 casino floor background: 2 rows of 8 tiles of 128x58 covering x 0..1023, y 11..126
        int[][][] floor = {new int[16][]};
        // Tile i sits at x = (i mod 8) * 128, y = 11 + (i / 8) * 58. For example, tile 9 is at
        // 128, 69.
        for (int i = 0; i < 16; i++) floor[0][i] = new int[] {0, (i % 8) * 128, 11 + (i / 8) * 58};
        // write reads paper for colour 0 of every palette, so it must be set back to 0 after each
        // background.
        paper = 0xF040;
        write(id(112), null, new int[][] {{128, 58}}, outlines(new int[][] {{128, 58}}), floor, 1, 1, OUTLINE, 2);
        paper = 0;
        // 113 footer chip icons: frame 0 holds records 0..2 (modules 0..2); frames 1, 2 draw modules 1, 2
        int[][] chips = {{20, 20}, {16, 16}, {12, 12}};
        write(id(113), null, chips, outlines(chips),
                new int[][][] {{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}}, {{1, 0, 0}}, {{2, 0, 0}}}, 1, 1, OUTLINE, 2);
        box(114, 8, 1, 1, 64, 40); // roulette background sheet
        paper = 0xF040;
        // 115 blackjack table, 128x160 in three records (drawn at -4,-15)
        int[][] table = {{128, 64}, {128, 32}};
        write(id(115), null, table, outlines(table),
                new int[][][] {{{0, 0, 0}, {0, 0, 64}, {1, 0, 128}}}, 1, 1, OUTLINE, 2);
        paper = 0;
        box(116, 16, 1, 1, 10, 10);  // roulette cell sheet
        box(117, 1, 1, 1, 32, 32);   // intro sheet
        box(118, 1, 1, 1, 96, 20);   // menu sprite / panel
        box(119, 1, 1, 1, 32, 24);   // popup / deal sprite
        box(120, 1, 1, 1, 128, 48);  // backdrop
        for (int i = 121; i <= 125; i++) box(i, 1, 1, 1, 40, 20); // speech bubbles, one per casino area
        // Six modules for 16 frames, so frame f shows module f mod 6.
        box(126, 16, 16, 1, 24, 20, 32, 24, 16, 24, 20, 16); // floor objects: tables, machines, rivals, signs
        floor();
        box(142, 1, 1, 1, 24, 24);   // video poker dealer animation
        box(143, 1, 1, 1, 96, 32);   // video poker title
        box(144, 1, 1, 1, 64, 24);   // video poker win picture
        box(145, 35, 13, 1, 20, 14); // video poker button panel
        box(146, 189, 28, 1, 19, 26); // card sheet: 0..51 faces, 52 back
        box(148, 1, 1, 1, 120, 40);  // video poker frame
        box(149, 1, 1, 1, 120, 48);  // video poker pay table
        box(150, 3, 3, 1, 24, 16);   // bet animation
        box(151, 2, 2, 1, 32, 16);   // bonus animation
        box(152, 1, 1, 1, 64, 24);   // video poker lose picture
    }

    /**
     * floor.bin: the casino floor's objects, one 31-byte AnimSprite.load record each (3 free bytes,
     * then x, y, values[0..11] as little-endian shorts). Four areas of 256 pixels, in x order.
     * Columns: x, type, values[2..10]. Types: 0 roulette (v2 0 single / 1 double zero), 1 blackjack (v2
     * tables of a tournament),
     * 2 video poker (v9 rule digits; mode 0 or 1, the duel is the rival's), 3 the area's rival (v2
     * prize, v3 bet unit, v7 win type), 4 a sign. v3 mode, v4 min bet or bet unit, v5 max bet, v6
     * entry fee, v7 prize, v8 rounds.
     */
    static void floor() throws IOException {
        // A row is {x, type, v2..v10}. Its index in this array is the object's index in
        // Game.sprites and levelIndex.
        int[][] objects = {
            {16, 0, 0, 0, 5, 100, 0, 0, 10}, {64, 1, 0, 0, 5, 100}, {112, 2, 0, 0, 5, 0, 0, 0, 0, 1},
            {160, 4}, {208, 3, 500, 10, 10, 0, 0, 2, 5},
            {272, 1, 2, 1, 10, 100, 50, 500, 3}, {320, 2, 0, 1, 10, 0, 50, 500, 5, 3},
            {368, 0, 1, 0, 10, 200, 0, 0, 10}, {416, 1, 0, 3, 20, 20, 50, 300, 5}, {464, 3, 1000, 20, 20, 0, 0, 1, 5},
            {528, 1, 0, 2, 20, 200, 0, 1000, 5}, {576, 2, 0, 1, 20, 0, 100, 800, 5, 73, 1},
            {624, 1, 0, 4, 25, 25, 100, 500, 5}, {672, 2, 0, 0, 25, 0, 0, 0, 0, 458, 2}, {720, 3, 2000, 50, 50, 0, 0, 2, 5},
            {784, 0, 0, 1, 25, 500, 100, 1000, 10}, {832, 2, 0, 0, 50, 0, 0, 0, 0, 964},
            {880, 1, 0, 1, 50, 500, 200, 2000, 5}, {928, 4}, {976, 3, 5000, 100, 100, 0, 0, 1, 5}};
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int[] ob : objects) {
            // The record is 3 + 2 + 2 + 12 * 2 = 31 bytes. y is always 60.
            o.write(new byte[3], 0, 3);
            s16(o, ob[0]);
            s16(o, 60);
            // For example, type 2 has base animation 4, and 5 is shown when selected.
            s16(o, 2 * ob[1]); // base animation; the selected one is the next
            // values[1] receives the type and values[2..10] the row's columns. Short rows are
            // padded with 0.
            for (int v = 1; v < 11; v++) s16(o, v < ob.length ? ob[v] : 0);
            s16(o, 0);
        }
        Files.write(DIR.resolve("floor.bin"), o.toByteArray());
    }

    static Path id(int id) {
        return DIR.resolve(id + ".bsp");
    }

    /** A sprite of outline modules (w, h pairs); frame f draws module f mod N. */
    static void box(int id, int frames, int anims, int pals, int... wh) throws IOException {
        int[][] mods = new int[wh.length / 2][];
        for (int m = 0; m < mods.length; m++) mods[m] = new int[] {wh[2 * m], wh[2 * m + 1]};
        int[][][] fr = new int[frames][][];
        for (int f = 0; f < frames; f++) fr[f] = new int[][] {{f % mods.length, 0, 0}};
        write(id(id), null, mods, outlines(mods), fr, anims, pals, OUTLINE, 2);
    }

    /** Pixels of a 1-pixel outline (colour 1) with a clear inside (colour 0). */
    static byte[][] outlines(int[][] mods) {
        byte[][] pix = new byte[mods.length][];
        for (int m = 0; m < mods.length; m++) {
            int w = mods[m][0], h = mods[m][1];
            pix[m] = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pix[m][y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
        }
        return pix;
    }

    /** A font from a JDK font: glyph modules as wide as their ink plus 1, all of the cell height. */
    static void font(int id, int style, int size) throws IOException {
        Font font = new Font("SansSerif", style, size);
        // Each glyph is drawn on a 64x64 canvas at baseline 16, 40, with room for ascent and
        // descent.
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        boolean[][][] ink = new boolean[95][64][64];
        // top and bottom span the ink of every glyph, so all glyphs share one cell height.
        int top = 64, bottom = -1;
        for (int c = 33; c <= 126; c++) {
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, 64, 64);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf((char) c), 16, 40);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    if ((im.getRGB(x, y) & 0xFF) > 127) {
                        ink[c - 32][y][x] = true;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
        }
        int h = bottom - top + 1;
        int[][] mods = new int[95][];
        byte[][] pix = new byte[95][];
        for (int i = 1; i < 95; i++) {
            int x0 = 64, x1 = -1;
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++)
                    if (ink[i][y][x]) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                    }
            // For example, ink in columns 17..21 gives w = 6, with column 0 clear and ink in
            // columns 1..5. A glyph without ink gets w = 2 and stays blank.
            int w = x1 < x0 ? 2 : x1 - x0 + 2; // column 0 stays clear: gap, and a clear top-left pixel
            mods[i] = new int[] {w, h};
            pix[i] = new byte[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 1; x < w && x1 >= x0; x++)
                    pix[i][y * w + x] = (byte) (ink[i][top + y][x0 + x - 1] ? 1 : 0);
        }
        // Space: advance is moduleWidth[0] / 2, so module 0 is twice the JDK's space, about an 'n'.
        mods[0] = new int[] {Math.max(mods['n' - 32][0], 2 * fm.charWidth(' ')), h};
        pix[0] = new byte[mods[0][0] * h];
        int[][][] frame = {new int[95][]};
        // Only record 0 has X = 1, the letter spacing.
        for (int i = 0; i < 95; i++) frame[0][i] = new int[] {i, i == 0 ? 1 : 0, 0};
        byte[] charMap = new byte[256];
        // Characters outside 33..126 keep map entry 0, the space module.
        for (int c = 33; c <= 126; c++) charMap[c] = (byte) (c - 32);
        // Palette 0: white ink; palette 1: orange highlight.
        write(id(id), charMap, mods, pix, frame, 0, 2, new int[] {0xFFFF, 0xFF80}, 2);
        System.out.println(id + ": SansSerif " + (style == Font.BOLD ? "bold " : "plain ") + size
                + ", cell height " + h + ", space module " + mods[0][0]);
    }

    /**
     * Writes one sprite file. frames[f] = records {module, x, y}; animation a shows frame a mod F.
     * Palette p has colour 0 = paper (0x0000, clear, unless set) and colour 1 = ink[p % ink.length].
     */
    static void write(Path path, byte[] prefix, int[][] mods, byte[][] pix, int[][][] frames, int anims,
            int pals, int[] ink, int colours) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (prefix != null) o.write(prefix);
        s16(o, 991);
        // The two shorts give the bytes 01 05 01 01, which read as the int 0x01010501.
        s16(o, 0x0501);
        s16(o, 0x0101);
        s16(o, mods.length);
        for (int[] m : mods) {
            // Width and height are one byte each. The pixel count is capped at 8192.
            if (m[0] > 255 || m[1] > 255 || m[0] * m[1] > 8192) throw new IllegalStateException(path + " module too big");
            o.write(m[0]);
            o.write(m[1]);
        }
        int records = 0;
        for (int[][] f : frames) records += f.length;
        s16(o, records);
        for (int[][] f : frames)
            for (int[] r : f) {
                // The module index is one byte, so a sprite can use at most 256 modules.
                o.write(r[0]);
                s16(o, r[1]);
                s16(o, r[2]);
                o.write(0);
            }
        s16(o, frames.length);
        int start = 0;
        for (int[][] f : frames) {
            // Records per frame is one byte. The frame's first record is a short.
            o.write(f.length);
            o.write(0);
            s16(o, start);
            start += f.length;
        }
        o.write(new byte[4 * frames.length]);
        s16(o, anims); // one anim-frame per animation: frame a mod F, time 0, dx = dy = 0, flags 0
        for (int a = 0; a < anims; a++) o.write(new byte[] {(byte) (a % frames.length), 0, 0, 0, 0});
        s16(o, anims);
        // Animation a has one anim-frame, starting at anim-frame a.
        for (int a = 0; a < anims; a++) {
            o.write(1);
            o.write(0);
            s16(o, a);
        }
        s16(o, 0x4444);
        o.write(pals);
        o.write(colours);
        for (int p = 0; p < pals; p++) {
            s16(o, paper);
            s16(o, ink[p % ink.length]);
        }
        s16(o, 10225);
        int total = 0;
        for (byte[] px : pix) {
            byte[] d = rle(px);
            // Each module's run data is prefixed with its byte length. All of it together must fit
            // in 65535.
            s16(o, d.length);
            o.write(d);
            total += d.length;
        }
        if (total > 65535) throw new IllegalStateException(path + " pixel data too big");
        Files.write(path, o.toByteArray());
    }

    /** 7-bit index + RLE: single pixels as their index, runs as (128 + length, index), length <= 127. */
    static byte[] rle(byte[] px) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < px.length;) {
            int n = 1;
            while (i + n < px.length && px[i + n] == px[i] && n < 127) n++;
            if (n == 1) {
                o.write(px[i]);
            } else {
                o.write(128 + n);
                o.write(px[i]);
            }
            i += n;
        }
        return o.toByteArray();
    }

    static void s16(ByteArrayOutputStream o, int v) {
        // Little-endian, low byte first. Only the low 16 bits are kept.
        o.write(v & 0xFF);
        o.write((v >> 8) & 0xFF);
    }
}
