/*
 * Static drawing routines for a 128x160 MIDP screen: a table menu with a scrolling description
 * panel, a loading bar, a paged blackjack-style strategy chart, roulette pocket strips and win
 * history, bet-table cells, speech bubbles, banners, and status and chip panels. Every method
 * reads and writes static fields on Game (screen, fonts, sprite sheets, scroll offsets, counters),
 * so the class holds no state of its own. Several draws also advance that shared state as a side
 * effect: menu paging timers, strategy page and step, bubble and popup timers, the intro step, and
 * pressedKeys. They therefore expect one call per frame. Higher-level screens build on the small
 * box helpers near the end (drawRoundedBox, drawCellBox, drawFramedRect) and on
 * drawTextBubbleAnchored.
 */
import javax.microedition.lcdui.Graphics;

public final class GameRenderer {
    /**
     * Draws one frame of the selection screen. It first fixes animations: the previously selected
     * sprite goes back to its base animation values[0], and the selected one runs animation
     * values[0] + 1 unless Game.busy forces it back to base. It then paints the floor, the in-view
     * sprites with the camera on, the side pointer, the black top and bottom bars with the chip
     * count and area name, and the selected entry's text panel.
     */
    public static void drawGameScreen() {
        AnimSprite selected = Game.sprites[Game.currentSprite];
        if (Game.currentSprite != Game.previousSprite) {
            // Only the sprite that lost the selection is reset, so any other sprite keeps whatever
            // animation it already has.
            Game.sprites[Game.previousSprite].setAnim(Game.sprites[Game.previousSprite].values[0]);
        }
        // setAnim is called only when the index differs, not on every frame.
        if (selected.animIndex != 1 + selected.values[0]) {
            selected.setAnim(1 + selected.values[0]);
        }
        // Runs after the highlight step above, so while busy the selected sprite ends this frame
        // on its base animation, not the highlighted one.
        if (Game.busy) {
            selected.setAnim(selected.values[0]);
        }
        // The floor sheet's x is -slideOffset, so the floor slides horizontally. The pointer
        // positions below subtract the same offset to stay aligned with it.
        Game.floorSheet.drawFrameModules(Game.screen, 0, -Game.slideOffset, 0, 0, 0, 0);
        // The camera applies only while the sprites paint.
        Game.cameraActive = true;
        if (Game.sprites != null) {
            int paintCount = Game.sprites.length;
            // The clip is opened to the whole screen so sprites are not cut by a clip left over
            // from earlier drawing.
            Game.setClipRect(0, 0, 128, 160);
            for (int paintIndex = 0; paintIndex < paintCount; ++paintIndex) {
                if (Game.sprites[paintIndex].isInView()) {
                    Game.sprites[paintIndex].paint(Game.screen);
                }
            }
        }
        Game.cameraActive = false;
        // bounds is filled on first use and then read as left, top, right, bottom: x takes index 0
        // or 2, and y is the midpoint of 1 and 3.
        if (selected.bounds == null) {
            selected.getBounds();
        }
        int[] bounds = selected.bounds;
        // The pointer is skipped for entries whose values[1] is 4 and while busy. Example: bounds
        // {10, 40, 30, 60} with slideOffset 0 puts the right-edge pointer at x 34, y 50.
        if (Game.sprites[Game.currentSprite].values[1] != 4 && !Game.busy) {
            // When the camera is at the selected area's right limit, the pointer sits on the left
            // edge. Otherwise it sits 4 pixels past the right edge.
            if (Game.cameraTargetX == Game.areaEnds[Game.selectedArea] - 128) {
                Game.cursor.setAnim(14);
                Game.cursor.x = bounds[0] - Game.slideOffset;
            } else {
                Game.cursor.setAnim(15);
                Game.cursor.x = bounds[2] - Game.slideOffset + 4;
            }
            Game.cursor.y = (bounds[1] + bounds[3]) / 2;
            Game.cursor.paint(Game.screen);
        }
        // The top bar covers rows 0 to 10 and the bottom panel rows 127 to 159. Both get a
        // one-pixel separator line in the accent color at rows 11 and 127.
        Game.screen.setColor(0);
        Game.screen.fillRect(0, 0, 128, 11);
        Game.screen.fillRect(0, 127, 128, 33);
        Game.screen.setColor(10596833);
        Game.screen.drawLine(0, 11, 128, 11);
        Game.screen.drawLine(0, 127, 128, 127);
        Game.font.setPaletteIndex(0);
        Game.font.drawText(Game.screen, new StringBuffer().append("$").append(Game.player.chips).toString(), 0, 2, 20);
        // Area names sit in string table 4 from index 47, one per selectedArea.
        Game.font.drawText(Game.screen, Game.getString(4, 47 + Game.selectedArea), 127, 2, 24);
        // The description uses palette 0 for body lines and palette 1 for its title line.
        drawMenuEntry(selected, Game.font, 0, 1);
    }

    public static void drawMenuEntry(AnimSprite sprite, BSprite font, int normalPalette, int titlePalette) {
        if (sprite.lines != null) {
            if (sprite.values[1] == 3 || sprite.values[1] == 4) {
                if (sprite.lines.length > 0) {
                    font.setPaletteIndex(titlePalette);
                    font.drawText(Game.screen, sprite.lines[0], 64, 128, 17);
                }
                for (int line = 1; line < sprite.lines.length; ++line) {
                    if (line - Game.scrollIndex >= 1 && line - Game.scrollIndex <= 2) {
                        font.setPaletteIndex(normalPalette);
                        // 161 - 33 is 128, so the two visible body lines land at y 139 and 150.
                        font.drawText(Game.screen, sprite.lines[line], 64, 161 + 11 * (line - Game.scrollIndex) - 33, 17);
                    }
                }
            } else {
                // The icon module is picked as 2 - values[1]. For example, values[1] of 0 selects
                // module 2 and values[1] of 2 selects module 0.
                int iconIndex = 2 - sprite.values[1];
                int iconHeight = Game.chipSheet.getModuleHeight(0, iconIndex);
                int iconWidth = Game.chipSheet.getModuleWidth(0, iconIndex);
                // Centers the icon vertically with y = 123 + (33 - iconHeight) / 2. For example,
                // an icon 15 pixels tall lands at y 132.
                Game.chipSheet.drawFrameModules(Game.screen, iconIndex, 2, 160 + (33 - iconHeight) / 2 - 33 - 4, 0, 0, 0);
                if (sprite.lines.length > 0) {
                    font.setPaletteIndex(titlePalette);
                    font.drawText(Game.screen, sprite.lines[0], 4 + iconWidth, 131, 20);
                }
                for (int line = 1; line < sprite.lines.length; ++line) {
                    if (line - Game.scrollIndex >= 1 && line - Game.scrollIndex <= 2) {
                        font.setPaletteIndex(normalPalette);
                        // Resets the clip for each line, so an earlier narrow clip cannot hide the
                        // text.
                        Game.screen.setClip(0, 0, 128, 160);
                        // 164 - 33 is 131, so with the icon layout the body lines sit at y 140 and
                        // 149, one line of 9 pixels apart.
                        font.drawText(Game.screen, sprite.lines[line], 4 + iconWidth, 164 + 9 * (line - Game.scrollIndex) - 33, 20);
                    }
                }
            }
            // Palette 0 is left selected so later text drawn with this font is not tinted like the
            // title.
            font.setPaletteIndex(normalPalette);
            // Long descriptions page through two lines every 1.5 seconds
            if (sprite.lines.length > 3) {
                // A zero timestamp means paging has not started: the first call only records the
                // time and does not advance.
                if (Game.lastScrollTime != 0L) {
                    if (System.currentTimeMillis() - Game.lastScrollTime <= 1500L) {
                        // Returning keeps the old timestamp, so the 1.5-second interval is
                        // measured from the last advance and not from the last frame.
                        return;
                    }
                    Game.scrollIndex += 2;
                    // Wraps once the window would start at or past the last line. For example,
                    // with 6 lines scrollIndex goes 0, 2, 4, and then 6 is at least 5, so it
                    // resets to 0.
                    if (Game.scrollIndex >= sprite.lines.length - 1) {
                        Game.scrollIndex = 0;
                    }
                }
                Game.lastScrollTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Draws a loading screen for step current out of total and does nothing when current is past
     * total. It shows two outline frames, an optional tip or, in state 8 with sideFlag, a notice,
     * a four-segment graphic bar, a thin fill bar and the area name. The bar image is loaded on
     * first use and released when loading completes.
     */
    static void drawProgress(int current, int total) {
        if (current > total) {
            return;
        }
        Game.setDisplayMode(2);
        Game.screen.setColor(0);
        Game.screen.fillRect(0, 0, 128, 160);
        Game.screen.setColor(42636);
        Game.screen.drawRect(9, 120, 110, 8);
        Game.screen.drawRect(11, 122, 106, 4);
        if (Game.showTip) {
            Game.font.setPaletteIndex(1);
            // Tips come from string table 2 starting at index 147, chosen by tipIndex.
            Game.font.drawWrappedText(Game.screen, Game.getString(2, 147 + Game.tipIndex), 64, 60, 128, 3);
            Game.font.setPaletteIndex(0);
        } else {
            if (Game.sideFlag && Game.state == 8) {
                Game.font.setPaletteIndex(1);
                Game.font.drawWrappedText(Game.screen, Game.getString(3, 201), 64, 80, 128, 33);
                Game.font.setPaletteIndex(0);
            }
        }
        Game.clearPending();
        // The image stays in Game.progressBar across calls and is dropped only at completion,
        // below.
        if (Game.progressBar == null) {
            Game.progressBar = Game.loadImage(102);
        }
        Game.screen.setColor(0);
        // Clears the strip behind the segments so a segment that is no longer drawn does not leave
        // old pixels.
        Game.screen.fillRect(0, 106, 128, 13);
        // A total below 16 would make total / 16 zero and divide by zero on the next line, so
        // current is scaled with it.
        if (total < 16) {
            // Example: current 3 of total 8 becomes 6 of 16.
            current = current * 16 / total;
            total = 16;
        }
        // step counts sixteenths of progress and each segment covers four of them. Example: total
        // 100 gives total / 16 = 6, and current 50 gives step 8 and fullSegments 2.
        int step = current / (total / 16);
        int fullSegments = step / 4;
        for (int segment = 0; segment < 4; ++segment) {
            // Segments past the partial one are not drawn and stay black from the clear above.
            if (segment <= fullSegments) {
                // Each segment is tinted with the palette matching its position, 0 to 3.
                Game.progressBar.setPaletteIndex(segment);
                if (segment != fullSegments) {
                    Game.progressBar.drawFrameModules(Game.screen, 0, 9 + 32 * segment, 106, 0, 0, 0);
                } else {
                    // The partial segment uses frame step & 3, the number of quarters filled. With
                    // step 8 this is frame 0.
                    Game.progressBar.drawFrameModules(Game.screen, step & 3, 9 + 32 * segment, 106, 0, 0, 0);
                }
            }
        }
        // Scales progress to the 102-pixel inner width. For example, 50 of 100 fills 51 pixels.
        int barWidth = 102 * current / total;
        Game.screen.setColor(65412);
        Game.screen.fillRect(12, 123, barWidth, 3);
        if (Game.smallFont != null) {
            // areaNumber counts from 1 and string table 1 from 0, hence the minus one.
            Game.smallFont.drawText(Game.screen, Game.getString(1, 0 + Game.areaNumber - 1), 64, 138, 17);
        }
        if (current >= total) {
            // Reached when current equals total. The next call with a fresh load reloads image
            // 102.
            Game.releaseProgress(Game.progressBar);
            Game.progressBar = null;
        }
    }

    /**
     * The clip is set to the same rectangle and left in place after return, so any drawing that
     * follows is confined to it until someone resets the clip.
     */
    static void fillClippedRect(int color, int x, int y, int width, int height) {
        Game.screen.setColor(color);
        Game.setClipRect(x, y, width, height);
        Game.screen.fillRect(x, y, width, height);
    }

    /**
     * Fills a 12-pixel band from y - 6 to y + 5. Its lines sit at y - 6 and y + 6, so the lower
     * line falls just below the fill.
     */
    static final void drawHighlightBand(int y) {
        Game.screen.setColor(22874);
        Game.screen.fillRect(0, y - 6, 128, 12);
        Game.screen.setColor(65535);
        Game.screen.drawLine(0, y - 6, 128, y - 6);
        Game.screen.drawLine(0, y + 6, 128, y + 6);
    }

    /**
     * Clears the screen, draws the title from string table 2 except in state 13, and adds the icon
     * at the bottom right. White rules go at rows 13 and 147. Each row between them is filled with
     * the color value equal to its row number. In RGB packing that is a blue channel rising from
     * 14 to 146, a vertical dark-to-blue gradient.
     */
    static void drawHeaderGradient(int titleId) {
        Game.screen.setColor(0);
        Game.screen.fillRect(0, 0, 128, 160);
        if (Game.state != 13) {
            Game.font.setPaletteIndex(1);
            Game.font.drawText(Game.screen, Game.getString(2, titleId), 64, 3, 17);
        }
        Game.iconSheet.drawFrameModules(Game.screen, 11, 113, 159, 0, 0, 0);
        Game.screen.setColor(16777215);
        Game.screen.fillRect(0, 13, 128, 1);
        Game.screen.fillRect(0, 147, 128, 1);
        for (int row = 14; row < 147; ++row) {
            Game.screen.setColor(0 + row);
            Game.screen.fillRect(0, row, 128, 1);
        }
    }

    /**
     * Runs the strategy chart as a three-step machine on strategyStep. Step 0 opens on page 6 and
     * moves to step 1. Step 1 redraws the chart and reads keys on every call. Step 2 resets to
     * step 0 and hands control to getNextState. strategyPage % 3 selects the table: page 6 is hard
     * totals, 7 soft hands and 8 pairs.
     */
    static void drawStrategyMenu() {
        if (Game.strategyStep == 0) {
            Game.strategyPage = 6;
            Game.strategyStep = 1;
        } else {
            if (Game.strategyStep == 1) {
                int tableOffset = 0;
                // Row count matches the table shown. Page index 1 (strategyPage 7) has 8 soft rows plus
                // a header, giving 9. The other pages have 10 rows plus a header, giving 11.
                int rowCount = (Game.strategyPage % 3 == 1) ? 9 : 11;
                // drawHeaderGradient clears the whole screen, so the chart is fully redrawn on
                // each call.
                drawHeaderGradient(137);
                Game.smallFont.setPaletteIndex(0);
                Game.smallFont.drawText(Game.screen, Game.getString(2, 138), 62, 3, 17);
                Game.iconSheet.drawFrameModules(Game.screen, 15, 64, 7, 0, 0, 0);
                int columnX = 47;
                int rowY = 38;
                // Column headers run 2 to 9 at x 47 to 103 in steps of 8, leaving columnX at 111
                // for "T" and 119 for "A".
                for (int cardValue = 2; cardValue < 10; ++cardValue) {
                    Game.smallFont.drawText(Game.screen, new StringBuffer().append("").append(cardValue).toString().toUpperCase(), columnX, 38, 3);
                    columnX += 8;
                }
                Game.smallFont.drawText(Game.screen, "T", columnX, 38, 3);
                Game.smallFont.drawText(Game.screen, "A", columnX + 8, 38, 3);
                switch (Game.strategyPage % 3) {
                    case 0:
                        // Ten rows, 17 down to 8, at y 46 to 118. The end rows are labelled "17+"
                        // and "8-".
                        for (int handValue = 17; handValue > 7; --handValue) {
                            rowY += 8;
                            Game.smallFont.setPaletteIndex(0);
                            if (handValue == 17) {
                                Game.smallFont.drawText(Game.screen, "17+", 34, rowY, 3);
                            } else {
                                if (handValue == 8) {
                                    Game.smallFont.drawText(Game.screen, "8-", 34, rowY, 3);
                                } else {
                                    Game.smallFont.drawText(Game.screen, new StringBuffer().append("").append(handValue).toString(), 34, rowY, 3);
                                }
                            }
                            Game.smallFont.setPaletteIndex(0);
                            // Each row reads ten table bytes, one per dealer column, and
                            // tableOffset moves on by 10. So this table is read for 100 entries,
                            // the soft table for 80 and the pair table for 100.
                            drawColorCodes(47, rowY, Game.hardStrategy, tableOffset);
                            tableOffset += 10;
                        }
                        break;
                    case 1:
                        // Soft hands run from A,9 down to A,2, which is 8 rows.
                        for (int handValue = 9; handValue > 1; --handValue) {
                            rowY += 8;
                            Game.smallFont.setPaletteIndex(0);
                            Game.smallFont.drawText(Game.screen, new StringBuffer().append("A,").append(handValue).toString(), 34, rowY, 3);
                            Game.smallFont.setPaletteIndex(0);
                            drawColorCodes(47, rowY, Game.softStrategy, tableOffset);
                            tableOffset += 10;
                        }
                        break;
                    case 2:
                        // Pairs run from A,A (handValue 11) down to 2,2, which is 10 rows.
                        for (int handValue = 11; handValue > 1; --handValue) {
                            rowY += 8;
                            Game.smallFont.setPaletteIndex(0);
                            if (handValue == 11) {
                                Game.smallFont.drawText(Game.screen, "A,A", 34, rowY, 3);
                            } else {
                                Game.smallFont.drawText(Game.screen, new StringBuffer().append("").append(handValue).append(",").append(handValue).toString(), 34, rowY, 3);
                            }
                            Game.smallFont.setPaletteIndex(0);
                            drawColorCodes(47, rowY, Game.pairStrategy, tableOffset);
                            tableOffset += 10;
                        }
                        break;
                }
                Game.screen.setColor(7829367);
                Game.screen.drawRect(6, 26, 110, 16);
                Game.screen.fillRect(43, 26, 80, 8);
                // A gray gutter left of the row labels, (rowCount - 1) * 8 + 1 pixels tall. With
                // 11 rows it spans y 42 to 122.
                Game.screen.fillRect(17, 42, 8, (rowCount - 1) * 8 + 1);
                int lineX = 25;
                Game.screen.drawLine(25, 42, 25, 42 + 8 * (rowCount - 1));
                lineX += 18;
                // Eleven vertical lines from x 43 to 123, each 8 * (rowCount + 1) - 1 tall. With
                // 11 rows they span y 26 to 121.
                for (int column = 1; column < 12; ++column) {
                    Game.screen.drawLine(lineX, 26, lineX, 26 + (8 * (rowCount + 1) - 1));
                    lineX += 8;
                }
                int lineY = 42;
                // Horizontal lines at y 42, 50, and so on, one per row. With 11 rows the last one
                // is at y 122.
                for (int row = 0; row < rowCount; ++row) {
                    Game.screen.drawLine(25, lineY, 123, lineY);
                    lineY += 8;
                }
                String code = "";
                int color = 0;
                String label = "";
                switch (Game.strategyPage % 3) {
                    case 0:
                    case 1:
                        // Each of the four legend entries needs 12 pixels for its swatch plus its
                        // label width, and the space left over is split into five equal gaps. For
                        // example, labels totalling 40 pixels give (128 - 88) / 5 = 8.
                        int gap = (128 - (48 + Game.smallFont.getStringWidth(Game.getString(3, 204)) + Game.smallFont.getStringWidth(Game.getString(3, 205)) + Game.smallFont.getStringWidth(Game.getString(3, 206)) + Game.smallFont.getStringWidth(Game.getString(3, 207)))) / 5;
                        int legendX = gap;
                        // Each code and color pair here matches what drawColorCodes paints for
                        // table values 3, 4 or 5, 2 and 6, so the legend explains the cells.
                        for (int entry = 0; entry < 4; ++entry) {
                            switch (entry) {
                                case 0:
                                    code = Game.getString(3, 208);
                                    color = 13350401;
                                    label = Game.getString(3, 204);
                                    break;
                                case 1:
                                    code = Game.getString(3, 209);
                                    color = 3236863;
                                    label = Game.getString(3, 205);
                                    break;
                                case 2:
                                    code = Game.getString(3, 210);
                                    color = 16711680;
                                    label = Game.getString(3, 206);
                                    break;
                                case 3:
                                    code = Game.getString(3, 211);
                                    color = 10027184;
                                    label = Game.getString(3, 207);
                                    break;
                            }
                            Game.screen.setColor(7829367);
                            Game.screen.drawRect(legendX, 124, 10, 10);
                            Game.screen.setColor(color);
                            Game.screen.fillRect(legendX + 1, 125, 9, 9);
                            Game.smallFont.setPaletteIndex(0);
                            Game.smallFont.drawText(Game.screen, code, legendX + 5 + 0, 128, 3);
                            legendX += 12;
                            Game.smallFont.setPaletteIndex(0);
                            Game.smallFont.drawText(Game.screen, label, legendX, 128, 6);
                            legendX += BSprite.getTextWidth();
                            legendX += gap;
                        }
                        break;
                    case 2:
                        // The pair page has two legend entries, 24 pixels of swatches, and splits
                        // the leftover space into three gaps.
                        int pairGap = (128 - (24 + Game.smallFont.getStringWidth(Game.getString(0, 12)) + Game.smallFont.getStringWidth(Game.getString(0, 13)))) / 3;
                        int pairX = pairGap;
                        for (int pairEntry = 0; pairEntry < 2; ++pairEntry) {
                            switch (pairEntry) {
                                case 0:
                                    code = Game.getString(0, 40);
                                    color = 65280;
                                    label = Game.getString(0, 12);
                                    break;
                                case 1:
                                    code = Game.getString(0, 41);
                                    color = 16711680;
                                    label = Game.getString(0, 13);
                                    break;
                            }
                            Game.screen.setColor(7829367);
                            Game.screen.drawRect(pairX, 124, 10, 10);
                            Game.screen.setColor(color);
                            Game.screen.fillRect(pairX + 1, 125, 9, 9);
                            Game.smallFont.setPaletteIndex(0);
                            Game.smallFont.drawText(Game.screen, code, pairX + 5, 128, 3);
                            pairX += 12;
                            Game.smallFont.setPaletteIndex(0);
                            Game.smallFont.drawText(Game.screen, label, pairX, 128, 6);
                            pairX += BSprite.getTextWidth();
                            pairX += pairGap;
                        }
                }
                Game.smallFont.setPaletteIndex(0);
                Game.smallFont.drawText(Game.screen, Game.getString(2, 136), 83, 30, 3);
                // The side label is vertically centered on the rows: with 11 rows, y = 42 + 40 + 8
                // = 90.
                Game.smallFont.drawText(Game.screen, Game.getString(2, 135), 21, 42 + ((rowCount - 1) * 8 >> 1) + 8, 67);
                // Page titles follow string 139 in order, one per strategyPage from 6 to 8.
                Game.smallFont.drawText(Game.screen, Game.getString(2, 139 + Game.strategyPage - 6), 24, 34, 67);
                Animation.drawPageArrows();
                // Shows the page as 1 to 3 out of 3.
                Game.smallFont.drawText(Game.screen, new StringBuffer().append(Game.strategyPage - 5).append("/3").toString(), 108, 3, 20);
                // Pages 6..8 wrap around in both directions
                if (Game.isKeyDown(4096)) {
                    // The pre-decrement writes strategyPage before the comparison, and the
                    // assignment keeps the decremented value unless it dropped below 6. For
                    // example, 6 becomes 5 and then wraps to 8.
                    Game.strategyPage = --Game.strategyPage < 6 ? 8 : Game.strategyPage;
                }
                if (Game.isKeyDown(8192)) {
                    Game.strategyPage = ++Game.strategyPage > 8 ? 6 : Game.strategyPage;
                }
                if (Game.isKeyDown(32768)) {
                    // Leaving only sets step 2. The handover to the next state happens on the
                    // following call.
                    Game.strategyStep = 2;
                }
            } else {
                if (Game.strategyStep == 2) {
                    // Resetting to step 0 makes the next visit start again on page 6.
                    Game.strategyStep = 0;
                    Game.state = Game.getNextState();
                }
            }
        }
    }

    /**
     * Paints ten 8x8 cells from x leftward-centered, each 8 pixels apart, reading table[offset]
     * through table[offset + 9]. Each byte is mapped to a code string and color. Values 0 and 1
     * use the pair-page legend entries, 2, 3 and 6 each have their own entry, and 4 and 5 share
     * one. offset is a local copy, so the caller advances its own offset separately.
     */
    private static void drawColorCodes(int x, int y, byte[] table, int offset) {
        String code = "";
        int color = 0;
        for (int cell = 0; cell < 10; ++cell) {
            byte value = table[offset++];
            switch (value) {
                case 0:
                    code = Game.getString(0, 41);
                    color = 16711680;
                    break;
                case 1:
                    code = Game.getString(0, 40);
                    color = 65280;
                    break;
                case 2:
                    code = Game.getString(3, 210);
                    color = 16711680;
                    break;
                case 3:
                    code = Game.getString(3, 208);
                    color = 13350401;
                    break;
                case 4:
                case 5:
                    code = Game.getString(3, 209);
                    color = 3236863;
                    break;
                case 6:
                    code = Game.getString(3, 211);
                    color = 10027184;
                    break;
                default:
                    new StringBuffer().append("Strategy table drawing error Hard table, val : ").append(value).toString();
            }
            Game.screen.setColor(color);
            // The square covers x - 4 to x + 3, centered on the point where the code text is
            // drawn.
            Game.screen.fillRect(x - 4, y - 4, 8, 8);
            Game.smallFont.drawText(Game.screen, code, x + 0, y, 3);
            x += 8;
        }
    }

    /**
     * Same as drawTextBubbleAnchored with the text placed 4 pixels below the box top.
     */
    static void drawTextBubble(Graphics g, String text, BSprite font, int x, int y, int width, int minHeight, int arrow) {
        drawTextBubbleAnchored(g, text, font, x, y, width, minHeight, 4, arrow);
    }

    /**
     * Draws a bordered box sized to multi-line text, with an optional pointer. The width gets 2
     * pixels of padding, plus 5 more for pointer styles -1 and -2. The height is derived from the
     * number of lines. minHeight only ever raises the height, so callers pass -1 to keep the
     * computed value. Null text draws nothing.
     */
    static void drawTextBubbleAnchored(Graphics g, String text, BSprite font, int x, int y, int width, int minHeight, int textOffset, int arrow) {
        int height;
        if (text == null) {
            return;
        }
        width += 2;
        int lineCount = 1;
        // height is borrowed as the character index while counting newline characters, then
        // overwritten below with the real height.
        for (height = 0; height < text.length(); ++height) {
            if (text.charAt(height) == '\n') {
                ++lineCount;
            }
        }
        // Adds the font's line gap between lines, the unsigned first byte of pixelBuffer per line,
        // and 7 pixels of margin. For example, a gap of 2, a byte of 8 and 3 lines give 4 + 24 + 7
        // = 35.
        height = font.getLineHeight() * (lineCount - 1) + (font.pixelBuffer[0] & 255) * lineCount + 7;
        if (minHeight > height) {
            height = minHeight;
        }
        if (arrow == -1 || arrow == -2) {
            // The extra width is added before the box and text are placed, so the text stays
            // centered in the widened box.
            width += 5;
        }
        drawCellBox(g, x, y, width, height, false);
        font.drawMultilineText(g, text, x + width / 2, y + textOffset, 17);
        // Arrow -1 and 0 put a pointer on the left edge, -2 and 1 on the right edge, and 2 or 3
        // draw no pointer. Each pointer is centered vertically on the box height.
        switch (arrow) {
            case -1:
                Game.cursorIcon.drawFrameModules(Game.screen, 6, x - 4, y + (height - 9) / 2, 0, 0, 0);
                break;
            case -2:
                Game.cursorIcon.drawFrameModules(Game.screen, 7, x + width, y + (height - 9) / 2 + 1, 0, 0, 0);
                break;
            case 0:
                Game.cursorIcon.drawFrameModules(Game.screen, 2, x - 5, y + (height - 7) / 2, 0, 0, 0);
                break;
            case 1:
                Game.cursorIcon.drawFrameModules(Game.screen, 3, x + width - 1, y + (height - 7) / 2, 0, 0, 0);
                break;
            case 2:
            case 3:
                break;
        }
    }

    static void drawCursorAt(int x, int y, int anim) {
        Game.cursor.setAnim(anim);
        placeCursor(x, y);
    }

    /**
     * Resets the clip to the full screen first, so the cursor is never cut off by an earlier clip.
     */
    private static void placeCursor(int x, int y) {
        Game.cursor.x = x;
        Game.cursor.y = y;
        Game.screen.setClip(0, 0, 128, 160);
        Game.cursor.paint(Game.screen);
    }

    /**
     * Converts the target's world position to screen coordinates by subtracting the scroll and
     * adding 2 to y. The results are stored in Game.targetScreenX and targetScreenY, where
     * drawStatusBar later places its message bubble. The extra 39 pixels on x (30 + 9) match the
     * offset drawMarkers adds to its chips.
     */
    static void drawSpotCursor() {
        Game.targetScreenX = Game.targetX - Game.scrollX;
        Game.targetScreenY = Game.targetY - Game.scrollY + 2;
        Game.marker.x = Game.targetScreenX + 30 + 9;
        Game.marker.y = Game.targetScreenY;
        Game.screen.setClip(0, 0, 128, 160);
        Game.marker.setAnim(2);
        Game.marker.paint(Game.screen);
    }

    /**
     * Draws the bottom status strip, then the message bubble in state 301, then the round popup.
     * The clip is narrowed only while the panel background is drawn and is restored to the full
     * screen before any text.
     */
    static void drawStatusBar(Graphics g) {
        g.setClip(0, 146, 128, 14);
        Game.drawPanelBackground(g, 0, 144, 128, 16);
        g.setColor(10596833);
        g.drawLine(0, 146, 128, 146);
        g.setClip(0, 0, 128, 160);
        Game.font.setPaletteIndex(0);
        // Within each 80 frames, statusText shows for the first 40 and string 144 of table 3 for
        // the rest. Without a status text, only string 144 is shown.
        if (Game.statusText != null && Game.frameCounter % 80 < 40) {
            Game.font.drawText(g, Game.statusText, 64, 150, 17);
        } else {
            Game.font.drawText(g, Game.getString(3, 144), 64, 150, 17);
        }
        // bubbleActive is set by drawDialogText, so this bubble stays hidden while a dialog bubble
        // is up.
        if (Game.messageCount != 0 && Game.state == 301 && !Game.bubbleActive) {
            String text = "";
            if (Game.messageCount != 0) {
                // The bubble starts 49 pixels right of the target and is 10 pixels tall per
                // message, centered on the target. For example, 3 messages give a height of 30 and
                // y = targetScreenY - 20.
                Game.bubbleX = Game.targetScreenX + 15 + 30 + 9 - 5;
                Game.bubbleH = Game.messageCount * 10;
                Game.bubbleY = Game.targetScreenY - 5 - Game.bubbleH / 2;
            }
            // Newlines go only between messages, so the bubble counts exactly messageCount lines.
            for (int index = 0; index < Game.messageCount; ++index) {
                text = new StringBuffer().append(text).append(Game.messages[index]).toString();
                if (index < Game.messageCount - 1) {
                    text = new StringBuffer().append(text).append("\n").toString();
                }
            }
            // Near the right edge the bubble flips to the left of the target
            if (Game.bubbleX > 88) {
                // Example: bubbleX 100 and bubbleW 40 move the bubble to x 40. Its pointer
                // switches to style -2, on the right edge, so it still faces the target.
                Game.bubbleX = Game.bubbleX - Game.bubbleW - 20;
                drawTextBubbleAnchored(Game.screen, text, Game.smallFont, Game.bubbleX, Game.bubbleY + 5 - 1, Game.bubbleW, -1, 2, -2);
            } else {
                drawTextBubbleAnchored(Game.screen, text, Game.smallFont, Game.bubbleX, Game.bubbleY + 5 - 1, Game.bubbleW, -1, 2, -1);
            }
            // Every tenth frame messageIndex steps through 0 to messageCount - 1 and wraps. For
            // example, with 3 messages it goes 0, 1, 2, 0. Resetting frameCounter to 1 also
            // restarts the status-text blink cycle above.
            if (Game.frameCounter % 10 == 0) {
                Game.messageIndex = (Game.messageIndex + 1 < Game.messageCount) ? Game.messageIndex + 1 : 0;
                Game.frameCounter = 1;
            }
        }
        // The popup stays up while popupTimer is at most 10. Each call increments it, so from 0 it
        // shows on 11 frames. drawSpinScreen sets the timer back to 0.
        if ((Game.popupType == 1 || Game.popupType == 2) && Game.popupTimer <= 10) {
            drawCellBox(g, 2, 130, 74, 14, false);
            Game.font.setPaletteIndex(0);
            // Reads as a label, then " : round/total", with rouletteValues[8] as the total. The
            // label is string 70 of table 3 in round 1 and string 10 of table 4 after that. x 39
            // is the middle of the 74-pixel box that starts at x 2.
            Game.font.drawText(g, new StringBuffer().append("").append(((Game.rouletteRound == 1) ? Game.getString(3, 70) : Game.getString(4, 10))).append(" : ").append(Game.rouletteRound).append("/").append(Game.rouletteValues[8]).toString(), 39, 133, 17);
            ++Game.popupTimer;
        }
    }

    /**
     * The clip is left at the top bar's 13 rows after return, so later drawing must set its own
     * clip.
     */
    static void drawTopBar(Graphics g) {
        g.setClip(0, 0, 128, 13);
        g.setColor(0);
        g.fillRect(0, 0, 128, 13);
        g.setColor(10596833);
        g.drawLine(0, 12, 128, 12);
        Game.font.setPaletteIndex(0);
        Game.font.drawText(g, Game.topLeftText, 10, 3, 20);
        Game.font.drawText(g, Game.topRightText, 118, 3, 24);
        // Each area's frames are 47 apart in the sheet. For example, area 2 uses frames 88 and 89
        // for the two corners.
        Game.sheet.drawFrameModules(g, 41 + (Game.areaNumber - 1) * 47, 0, 0, 0, 0, 0);
        Game.sheet.drawFrameModules(g, 42 + (Game.areaNumber - 1) * 47, 128, 0, 0, 0, 0);
    }

    /**
     * Draws the table scene below the top bar: the background image, three bgSheet layers and up
     * to three rival figures, all shifted by scrollX and scrollY. The background is loaded on
     * first use. Game.drawingBackground is true only while this runs.
     */
    static void drawScene() {
        if (Game.background == null) {
            Game.loadBackground();
        }
        Game.drawingBackground = true;
        Game.screen.setClip(0, 13, 128, 147);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner goes at (39 -
        // scrollX, -scrollY).
        Game.screen.drawImage(Game.background, 39 - Game.scrollX, -Game.scrollY, 20);
        Game.bgSheet.drawFrameModules(Game.screen, 0, 30 - Game.scrollX, 200 - Game.scrollY + 12, 0, 0, 0);
        Game.bgSheet.drawFrameModules(Game.screen, 1, 30 - Game.scrollX, 100 - Game.scrollY - 40, 0, 0, 0);
        // extraX adds a horizontal shift for this layer only. drawCroupier applies the same shift
        // to the croupier.
        Game.bgSheet.drawFrameModules(Game.screen, 7, -Game.scrollX + Game.extraX, -Game.scrollY, 0, 0, 0);
        for (int slot = 0; slot < 3; ++slot) {
            int cellIndex = Game.rivalKinds[slot];
            // A negative kind means the slot is empty. Otherwise the kind picks every second cell
            // frame, so kind 3 draws frame 6.
            if (cellIndex >= 0) {
                Game.cellSheet.drawFrameModules(Game.screen, cellIndex * 2, 140 - Game.scrollX, Game.rivalYs[slot] - 25 - Game.scrollY, 0, 0, 0);
            }
        }
        Game.drawingBackground = false;
    }

    /**
     * Shows messageText alone for the first 20 frames. After that it loads the banner image on
     * first use, initializes it once, and adds the banner, a title and a prompt that is on for 3
     * frames out of every 6. Once the banner is up, the text moves to the small font at y 91.
     */
    static void drawMessageScreen(Graphics g) {
        Game.drawPanelBackground(g, 0, 0, 128, 160);
        Game.font.setPaletteIndex(0);
        if (Game.frameCounter <= 20) {
            Game.font.drawWrappedText(g, Game.messageText, 64, 100, 128, 17);
            return;
        }
        if (Game.bannerSheet == null) {
            Game.bannerSheet = Game.loadImage(107);
            Game.initBanner();
        }
        Game.bannerSheet.drawFrameModules(Game.screen, 0, 72, 50, 0, 0, 0);
        Game.font.drawText(g, Game.getString(3, 57), 64, 17, 17);
        Game.smallFont.drawWrappedText(g, Game.messageText, 64, 91, 128, 17);
        // Blinking prompt
        if (Game.frameCounter % 6 < 3) {
            Game.smallFont.drawText(g, Game.getString(3, 53), 64, 150, 33);
        }
    }

    static void drawDialogText(Graphics g) {
        // The flag is set before any check, so it stays true outside state 301 or when the index
        // is out of range. Only the timeout path below clears it.
        Game.bubbleActive = true;
        if (Game.state == 301) {
            if (Game.bubbleIndex >= Game.bubbleTexts.length || Game.bubbleIndex < 0) {
                return;
            }
            // Arrow 1 puts the pointer on the bubble's right edge. The position is the world
            // target minus scroll.
            drawTextBubble(g, Game.bubbleTexts[Game.bubbleIndex], Game.smallFont, Game.bubbleTargetX - Game.scrollX, Game.bubbleTargetY - Game.scrollY, Game.rivalBubbleW, -1, 1);
            ++Game.bubbleTimer;
            // After 21 calls the bubble closes. Clearing 0x40000000 from flags, a fresh four-slot
            // text array and setBubbleState with the queued index and position hand over to the
            // next bubble.
            if (Game.bubbleTimer > 20) {
                Game.flags &= 0xbfffffff;
                Game.bubbleTimer = 0;
                Game.bubbleTexts = new String[4];
                Game.setBubbleState(Game.nextBubbleIndex, Game.nextBubbleX, Game.nextBubbleY);
                Game.bubbleActive = false;
            }
        }
    }

    /**
     * Stacks sheet frames for the chip-betting panel at chipPanelX and chipPanelY, each offset by
     * 47 per area. It then prints the chip value 4 pixels above the panel. Setting pressedKeys to
     * -1 at the end means a pressed frame shows only on the frame after a key press is recorded.
     */
    static void drawChipPanel() {
        Game.sheet.drawFrameModules(Game.screen, 28 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
        // Button frames are offset by 47 per area, so each area number selects its own set. Key
        // code 2048 shows the pressed frame.
        Game.sheet.drawFrameModules(Game.screen, (Game.pressedKeys == 2048 ? 10 : 2) + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
        Game.font.setPaletteIndex(0);
        // A joker takes precedence over a wild card, which takes precedence over the normal
        // frames.
        if (Game.hasJoker) {
            Game.sheet.drawFrameModules(Game.screen, 13 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
        } else {
            if (Game.hasWild) {
                Game.sheet.drawFrameModules(Game.screen, 10 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
            } else {
                // With the chip at its maximum, the third frame is fixed. Otherwise it shows
                // pressed state for key 8192.
                if (Game.chipValue == Game.maxChip) {
                    Game.sheet.drawFrameModules(Game.screen, 12 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
                    Game.sheet.drawFrameModules(Game.screen, 37 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
                    Game.sheet.drawFrameModules(Game.screen, 22 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
                } else {
                    Game.sheet.drawFrameModules(Game.screen, 12 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
                    Game.sheet.drawFrameModules(Game.screen, 37 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
                    Game.sheet.drawFrameModules(Game.screen, ((Game.pressedKeys == 8192) ? 23 : 24) + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
                }
            }
        }
        // With a chip of 0, frame 25 replaces the key-4096 button.
        if (Game.chipValue == 0) {
            Game.sheet.drawFrameModules(Game.screen, 25 + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
        } else {
            // While a joker is held, this button is not drawn.
            if (!Game.hasJoker) {
                Game.sheet.drawFrameModules(Game.screen, ((Game.pressedKeys == 4096) ? 27 : 26) + (Game.areaNumber - 1) * 47, Game.chipPanelX, Game.chipPanelY, 0, 0, 0);
            }
        }
        Game.textSheet.drawText(Game.screen, new StringBuffer().append("$").append(Game.chipValue).toString(), Game.chipPanelX, Game.chipPanelY - 4, 17);
        Game.pressedKeys = -1;
    }

    /**
     * markerX, markerY and markerKind are parallel Vectors read at the same index, so the two
     * others must hold at least markerX.size() elements. Each chip is offset by the same 39 pixels
     * as drawSpotCursor.
     */
    static void drawMarkers() {
        Game.screen.setClip(0, 0, 128, 160);
        for (int index = 0; index < Game.markerX.size(); ++index) {
            int x = ((Integer) Game.markerX.elementAt(index)).intValue();
            int y = ((Integer) Game.markerY.elementAt(index)).intValue();
            byte kind = ((Byte) Game.markerKind.elementAt(index)).byteValue();
            // Kind 4 uses frame 12, which equals 8 + 4, but sits 2 pixels lower than the other
            // kinds. For example, kind 2 draws frame 10 at y - scrollY + 1.
            if (kind == 4) {
                Game.cellSheet.drawFrameModules(Game.screen, 12, x - Game.scrollX + 30 + 9, y - Game.scrollY + 3, 0, 0, 0);
            } else {
                Game.cellSheet.drawFrameModules(Game.screen, 8 + kind, x - Game.scrollX + 30 + 9, y - Game.scrollY + 1, 0, 0, 0);
            }
        }
    }

    static void updateScene() {
        // Masking with -2049 clears only bit 0x800 of flags before the scene is drawn.
        Game.flags &= -2049;
        drawScene();
        switch (Game.overlayMode) {
            case 0:
                break;
            case 1:
                // Only overlay mode 1 adds the result panel. Mode 0 and other values draw the
                // scene alone.
                Game.drawResultPanel(Game.screen, Game.resultData);
                break;
        }
    }

    /**
     * Draws a black band with white edge lines centered on row 80. While animating and scrollFrame
     * is below half the height, the band's half-height equals scrollFrame, so the band opens
     * outward. After that it is drawn at full size. For example, with height 25 and scrollFrame 5
     * it fills rows 75 to 84. At full size it fills rows 68 to 92.
     */
    static void drawBanner(Graphics g, boolean animate, int height) {
        if (Game.scrollFrame < height >> 1 && animate) {
            g.setColor(0);
            g.fillRect(0, 80 - Game.scrollFrame, 128, Game.scrollFrame << 1);
            g.setColor(16777215);
            g.drawLine(0, 80 - Game.scrollFrame, 128, 80 - Game.scrollFrame);
            g.drawLine(0, 80 + Game.scrollFrame, 128, 80 + Game.scrollFrame);
        } else {
            g.setColor(0);
            g.fillRect(0, 80 - (height >> 1), 128, height);
            g.setColor(16777215);
            g.drawLine(0, 80 - (height >> 1), 128, 80 - (height >> 1));
            g.drawLine(0, 80 + (height >> 1), 128, 80 + (height >> 1));
        }
    }

    /**
     * In spin phase 2 the wheel shows only its first frame as a still image and the menu panel is
     * hidden. In phases 0 and 1 both animate. The pocket strip appears in every phase except 0.
     */
    static void drawSpinScreen() {
        Game.screen.setClip(0, 0, 128, 160);
        Game.screen.setColor(0);
        Game.screen.fillRect(0, 0, 128, 160);
        Game.screen.setColor(16777215);
        Game.font.setPaletteIndex(0);
        Game.smallFont.drawText(Game.screen, Game.getString(3, 147), 64, 7, 17);
        if (Game.spinPhase != 2) {
            Game.wheelSprite.paint(Game.screen);
            Game.menuPanel.paint(Game.screen);
        } else {
            Game.wheelSprite.frames.drawFrameModules(Game.screen, 0, Game.wheelSprite.x, Game.wheelSprite.y, 0, 0, 0);
        }
        if (Game.spinPhase != 0) {
            drawPocketStrip(0, 0);
        }
        // Clears the round popup timer, so drawStatusBar can show its popup again once the spin
        // screen is left.
        if (Game.popupTimer != 0) {
            Game.popupTimer = 0;
        }
    }

    /**
     * Draws a white-framed window 104x44 pixels wide and clips to it. Pockets 15 pixels wide are
     * laid out from wheelPockets[listTop], shifted by listX. A white line at y 52 crosses the
     * strip, and the list cursor is drawn on top after the clip is widened again.
     */
    private static void drawPocketStrip(int offsetX, int offsetY) {
        Game.screen.setColor(16777215);
        Game.screen.fillRect(10 + offsetX, 28 + offsetY, 108, 48);
        Game.screen.setColor(0);
        Game.screen.fillRect(12 + offsetX, 30 + offsetY, 104, 44);
        Game.screen.setClip(12 + offsetX, 30 + offsetY, 104, 44);
        // Near the end of the list the strip wraps around to the start
        if (Game.listTop >= Game.wheelPockets.length - 1 - 10) {
            for (int index = Game.listTop; index < Game.wheelPockets.length; ++index) {
                drawPocket(Game.wheelPockets[index], Game.listX + (index - Game.listTop) * 15 + offsetX, 30 + offsetY, 15, 44, 2);
            }
            for (int index = 0; index < Game.listTop; ++index) {
                drawPocket(Game.wheelPockets[index], Game.listX + (Game.wheelPockets.length - Game.listTop + index) * 15 + offsetX, 30 + offsetY, 15, 44, 2);
            }
        } else {
            // Here listTop is at most length - 12, so the ten pockets read stay inside the array.
            for (int index = 0; index < 10; ++index) {
                drawPocket(Game.wheelPockets[Game.listTop + index], Game.listX + index * 15 + offsetX, 30 + offsetY, 15, 44, 2);
            }
        }
        Game.screen.setColor(16777215);
        Game.screen.fillRect(10 + offsetX, 52 + offsetY, 108, 2);
        Game.screen.setClip(offsetX, offsetY, 128, 160);
        // List state 0 shows frame 81 as a still cursor. Any other state lets the cursor animate.
        if (Game.listState == 0) {
            Game.listCursor.frames.drawFrameModules(Game.screen, 81, Game.listCursor.x, Game.listCursor.y, 0, 0, 0);
        } else {
            Game.listCursor.paint(Game.screen);
        }
    }

    private static void drawPocket(int number, int x, int y, int width, int height, int borderWidth) {
        // 0 and 37 (double zero) are green, the rest red or black
        if (number == 0 || number == 37) {
            Game.screen.setColor(810516);
        } else {
            // Pockets 1 to 36 map into a 3x12 color grid at [(n - 1) % 3][(n - 1) / 3]. For
            // example, 14 maps to [1][4].
            if (!Game.blackCells[(number - 1) % 3][(number - 1) / 3]) {
                Game.screen.setColor(16711680);
            } else {
                Game.screen.setColor(0);
            }
        }
        Game.screen.fillRect(x, y, width, height);
        Game.screen.setColor(16777215);
        // Leaves a white divider of borderWidth pixels down the pocket's left edge.
        Game.screen.fillRect(x, y, borderWidth, height);
        Game.font.setPaletteIndex(0);
        // 37 is drawn as two "0" digits 6 pixels apart around the center, rather than the number
        // itself.
        if (number == 37) {
            Game.font.drawText(Game.screen, Integer.toString(0), x + width / 2 - 3 + 1, y + 5 + 2, 1);
            Game.font.drawText(Game.screen, Integer.toString(0), x + width / 2 + 3 + 1, y + 5 + 2, 1);
        } else {
            Game.font.drawText(Game.screen, Integer.toString(number), x + width / 2 + 1, y + 5 + 2, 1);
        }
    }

    static void drawHistory(Graphics g) {
        Game.smallFont.drawText(Game.screen, Game.getString(3, 153), 14, 22, 33);
        g.setClip(0, 0, 128, 160);
        // The framed box at x 1 to 27 and y 24 to 144 is the column the entries are drawn into,
        // starting at y 32.
        drawFramedRect(g, 1, 24, 26, 120);
        // When the history is full, it is drawn as a ring starting at historyNext. Otherwise the
        // first historyNext entries are drawn in order.
        if (Game.historyCount == Game.pocketHistory.length) {
            // Example: 10 slots, full, with historyNext 3 draws entries 3 to 9 at y 32 to 92 and
            // then entries 0 to 2 at y 102 to 122.
            for (int index = Game.historyNext; index < Game.pocketHistory.length; ++index) {
                drawHistoryEntry(g, index, 32 + (index - Game.historyNext) * 10);
            }
            for (int index = 0; index < Game.historyNext; ++index) {
                drawHistoryEntry(g, index, 32 + (Game.pocketHistory.length - Game.historyNext) * 10 + index * 10);
            }
        } else {
            for (int index = 0; index < Game.historyNext; ++index) {
                drawHistoryEntry(g, index, 32 + index * 10);
            }
        }
    }

    /**
     * Draws one 10-pixel history row with white lines above and below. 0 and 37 get a green fill
     * labelled "0" or "00". Red numbers get a red fill.
     */
    private static void drawHistoryEntry(Graphics g, int index, int y) {
        g.setColor(16777215);
        g.drawLine(4, y - 1, 24, y - 1);
        g.drawLine(4, y - 1 + 10, 24, y - 1 + 10);
        if (Game.pocketHistory[index] == 37 || Game.pocketHistory[index] == 0) {
            g.setColor(810516);
            g.fillRect(4, y, 21, 9);
            if (Game.pocketHistory[index] == 0) {
                Game.font.drawText(g, String.valueOf(0), 14, y + 1, 17);
            } else {
                Game.font.drawText(g, "00", 14, y + 1, 17);
            }
        } else {
            // Black numbers get no fill and show on the black column from drawFramedRect. They are
            // drawn at x 23 with anchor 24, while red numbers use x 5 with anchor 20, so the two
            // colors sit at different positions in the column.
            if (Game.blackCells[(Game.pocketHistory[index] - 1) % 3][(Game.pocketHistory[index] - 1) / 3]) {
                g.setColor(0);
                Game.font.drawText(g, String.valueOf(Game.pocketHistory[index]), 23, y + 1, 24);
            } else {
                g.setColor(16711680);
                g.fillRect(4, y, 21, 9);
                Game.font.drawText(g, String.valueOf(Game.pocketHistory[index]), 5, y + 1, 20);
            }
        }
    }

    /**
     * The fill starts one pixel in, at (x + 1, y + 1), but keeps the full width and height. The
     * rounded border is drawn one pixel shorter. A highlighted box gets a second ring inset by 2
     * pixels in color 65535.
     */
    private static void drawRoundedBox(Graphics g, int fillColor, int borderColor, int x, int y, int width, int height, boolean highlighted) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width, height);
        g.setColor(borderColor);
        g.drawRoundRect(x, y, width, height - 1, 2, 2);
        if (highlighted) {
            g.setColor(65535);
            g.drawRoundRect(x + 2, y + 2, width - 4, height - 1 - 4, 2, 2);
        }
    }

    private static void drawCellBox(Graphics g, int x, int y, int width, int height, boolean highlighted) {
        drawRoundedBox(g, 0, 16777215, x, y, width, height, highlighted);
    }

    /**
     * Gives a three-ring bevel: dark outlines at the edge and 2 pixels in, and a light ring
     * between them.
     */
    private static void drawFramedRect(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(5397132);
        g.drawRect(x, y, width, height);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(15715319);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Draws one bet-table cell chosen by type. Its size comes from columnX and columnY at that
     * type. A dimmed cell has 0xb2b2b2 ORed into each color, which lifts every channel to at least
     * 0xb2. For example, black becomes 0xb2b2b2 and red becomes 0xffb2b2. Types with no case only
     * set the font palette.
     */
    static void drawBetCell(Graphics g, int x, int y, int type, int row, int col, boolean dimmed) {
        Game.font.setPaletteIndex(0);
        int cellW = Game.columnX[type];
        int cellH = Game.columnY[type];
        int blackColor = 0;
        int redColor = 16711680;
        int fillColor = Game.colorTable[0][1];
        if (dimmed) {
            blackColor |= 0xb2b2b2;
            redColor |= 0xb2b2b2;
            fillColor |= 0xb2b2b2;
        }
        switch (type) {
            case 0:
                // With a single zero the cell spans the full width, otherwise 0 and 00 share it
                int zeroWidth = 54;
                int extraWidth = 0;
                // With two zeros each zero cell is 28 pixels wide (27 + 1), and extraWidth shifts
                // the "00" label's center.
                if (!Game.singleZero) {
                    zeroWidth = 27;
                    extraWidth = 1;
                    zeroWidth++;
                }
                // With a single zero only row 0 draws, one 54-pixel cell labelled "0" at its
                // center, x + 27.
                if (Game.singleZero) {
                    if (row == 0) {
                        g.setColor(16777215);
                        g.drawRect(x, y, zeroWidth, 12);
                        g.setColor(fillColor);
                        g.fillRect(x + 1, y + 1, zeroWidth - 1, 11);
                        Game.font.drawText(g, "0", x + (zeroWidth >> 1), y + 3, 1);
                    }
                } else if ((row & 1) == 0) {
                    if (row == 0) {
                        g.setColor(16777215);
                        g.drawRect(x, y, zeroWidth, 12);
                        g.setColor(fillColor);
                        g.fillRect(x + 1, y + 1, zeroWidth - 1, 11);
                        Game.font.drawText(g, "0", x + (zeroWidth >> 1), y + 3, 1);
                    } else {
                        g.setColor(16777215);
                        g.drawRect(x, y, zeroWidth, 12);
                        g.setColor(fillColor);
                        g.fillRect(x + 1, y + 1, zeroWidth - 1, 11);
                        Game.font.drawText(g, "00", x + ((zeroWidth + extraWidth) >> 1), y + 3, 1);
                    }
                }
                break;
            case 2:
                // Only cells with an even row and an even column draw here. Halving both gives the
                // grid position, so row 4 and column 6 read cellValues[2][3] and blackCells[2][3].
                if ((col & 1) == 0 && (row & 1) == 0) {
                    g.setColor(16777215);
                    g.drawRect(x, y, 18, 12);
                    int value = Game.cellValues[row >> 1][col >> 1];
                    g.setColor(blackColor);
                    if (!Game.blackCells[row >> 1][col >> 1]) {
                        // A number that is not marked black is drawn on red.
                        g.setColor(redColor);
                    }
                    g.fillRect(x + 1, y + 1, 17, 11);
                    Game.font.drawText(g, new StringBuffer().append("").append(value).toString(), x + 0 + cellW, y + 3, 1);
                }
                break;
            case 3:
                g.setColor(16777215);
                g.drawRect(x, y, cellW, cellH);
                g.setColor(fillColor);
                g.fillRect(x + 1, y + 1, cellW - 1, cellH - 1);
                // Draws frame 6 at the fixed point (8, 76), whatever the cell's x and y.
                Game.bgSheet.drawFrameModules(g, 6, 8, 76, 0, 0, 0);
                break;
            case 4:
                g.setColor(16777215);
                g.drawRect(x, y, cellW, cellH);
                g.setColor(fillColor);
                g.fillRect(x + 1, y + 1, cellW - 1, cellH - 1);
                // Column labels count from 1: row 0 shows "C1".
                Game.font.drawText(g, new StringBuffer().append("C").append(row + 1).toString(), x + (cellW >> 1), y + 3, 1);
                break;
            case 5:
                g.setColor(16777215);
                g.drawRect(x, y, cellW, cellH);
                g.setColor(fillColor);
                g.fillRect(x + 1, y + 1, cellW - 1, cellH - 1);
                Game.bgSheet.drawFrameModules(g, 6, 8, 76, 0, 0, 0);
                break;
        }
    }

    /**
     * Runs while the intro is not done and introStep is below 3. It draws the current step's
     * sprite when visible, plus chip frames 8 to 12 for each bit 0 to 4 set in introMask, at fixed
     * offsets around the sprite.
     */
    static void drawIntro() {
        if (!Game.introDone && Game.introStep < 3) {
            Game.screen.setClip(0, 0, 128, 160);
            if (Game.introVisible[Game.introStep]) {
                Game.introSheet.drawFrameModules(Game.screen, 0, Game.introX[Game.introStep], Game.introY, 0, 0, 0);
            }
            if ((Game.introMask & Game.getBitMask(2, 0)) != 0) {
                Game.cellSheet.drawFrameModules(Game.screen, 8, Game.introX[Game.introStep] - 8, Game.introY - 6, 0, 0, 0);
            }
            if ((Game.introMask & Game.getBitMask(2, 1)) != 0) {
                Game.cellSheet.drawFrameModules(Game.screen, 9, Game.introX[Game.introStep] - 4, Game.introY - 6, 0, 0, 0);
            }
            if ((Game.introMask & Game.getBitMask(2, 2)) != 0) {
                Game.cellSheet.drawFrameModules(Game.screen, 10, Game.introX[Game.introStep] + 7, Game.introY - 6, 0, 0, 0);
            }
            if ((Game.introMask & Game.getBitMask(2, 3)) != 0) {
                Game.cellSheet.drawFrameModules(Game.screen, 11, Game.introX[Game.introStep] + 10, Game.introY - 6, 0, 0, 0);
            }
            if ((Game.introMask & Game.getBitMask(2, 4)) != 0) {
                Game.cellSheet.drawFrameModules(Game.screen, 12, Game.introX[Game.introStep] - 6, Game.introY - 6, 0, 0, 0);
            }
            // introY is only read here apart from this reset. Once it goes below 0 it restarts at
            // 160, the next step begins, and after step 2 the intro ends.
            if (Game.introY < 0) {
                Game.introY = 160;
                ++Game.introStep;
                if (Game.introStep == 3) {
                    Game.introDone = true;
                } else {
                    Game.showSprite(Game.introStep);
                }
            }
        }
    }

    /**
     * Skipped entirely while the player has no chips. The deal animation is clipped to rows 67 to
     * 91 around the banner and stops being drawn once it finishes. Overlay mode 3 adds the winning
     * number on top.
     */
    static void drawResultBanner() {
        if (Game.player.chips != 0) {
            Game.screen.setClip(0, 0, 128, 160);
            drawBanner(Game.screen, true, 25);
            if (!Game.dealAnimSprite.isAnimDone()) {
                Game.screen.setClip(0, 67, 128, 25);
                Game.dealAnimSprite.paint(Game.screen);
            }
            Game.screen.setClip(0, 0, 128, 160);
            if (Game.overlayMode == 3) {
                drawWinningNumber();
            }
        }
    }

    /**
     * Redraws the banner at full size, then lays out tokens 7 pixels apart starting at 64 - count
     * * 9 / 2. y rises from 80 to 74 as scrollFrame goes from 0 to 3. For example, two tokens at
     * scrollFrame 2 sit at x 55 and 62, y 76.
     */
    private static void drawWinningNumber() {
        drawBanner(Game.screen, false, 25);
        int count = Game.tokens.length;
        Game.screen.setClip(0, 67, 128, 25);
        for (int index = 0; index < count; ++index) {
            Game.textSheet.drawText(Game.screen, Game.tokens[index], 64 + index * 7 - (count * 9 >> 1), 80 - ((Game.scrollFrame * 2 > 6) ? 6 : (Game.scrollFrame * 2)), 20);
        }
    }

    /**
     * Positions the croupier from the scroll and extraX. With popupKind 0 it draws the sprite's
     * first frame as a still image. Otherwise it plays the animation with a speech bubble: bit 1
     * gives string 148 at width 40 and takes precedence over bit 2, which gives string 152 at
     * width 50. Once the animation finishes, nothing is drawn.
     */
    static void drawCroupier() {
        String text = "";
        Game.croupierSprite.x = 25 - Game.scrollX + Game.extraX;
        Game.croupierSprite.y = 100 - Game.scrollY;
        Game.screen.setClip(0, 0, 128, 160);
        if (Game.popupKind != 0) {
            if (!Game.croupierSprite.isAnimDone()) {
                Game.croupierSprite.paint(Game.screen);
                int width = 0;
                if ((Game.popupKind & 1) != 0) {
                    text = Game.getString(3, 148);
                    width = 40;
                } else {
                    if ((Game.popupKind & 2) != 0) {
                        text = Game.getString(3, 152);
                        width = 50;
                    }
                }
                // Arrow 0 points left from the bubble, which is placed 40 pixels above the
                // croupier.
                drawTextBubble(Game.screen, text, Game.smallFont, 30, Game.croupierSprite.y - 40, width, -1, 0);
            }
        } else {
            Game.croupierSprite.frames.drawFrameModules(Game.screen, 0, Game.croupierSprite.x, Game.croupierSprite.y, 0, 0, 0);
        }
    }

    /**
     * Rows are 10 pixels apart from y 30 + offsetY, for example "1 .   name" with "$amount" on the
     * right. standingKinds is indexed alongside standingAmounts, so it must be at least as long.
     */
    static void drawStandingsTable(int offsetY) {
        for (int index = 0; index < Game.standingAmounts.length; ++index) {
            // Entries of kind 4 blink
            if (Game.standingKinds[index] != 4 || Game.frameCounter % 4 < 2) {
                Game.font.setPaletteIndex((Game.standingKinds[index] == 4) ? 1 : 0);
                Game.font.drawText(Game.screen, new StringBuffer().append("").append(index + 1).append(" .   ").append(((Game.standingKinds[index] == 4) ? Game.getString(4, 4) : Game.kindNames[Game.standingKinds[index]])).toString(), 20, 30 + index * 10 + offsetY, 20);
                Game.font.drawText(Game.screen, new StringBuffer().append("$").append(Game.standingAmounts[index]).toString(), 108, 30 + index * 10 + offsetY, 24);
            }
        }
    }

    /**
     * Shows up to 7 rows of tables[tableIndex] per page, starting at entry 7 * tablePage. Labels
     * come from string table 0 after titleId. Up and down arrows appear when an earlier or later
     * page exists according to tablePages.
     */
    static void drawStatistics() {
        drawHeaderGradient(134);
        Game.font.setPaletteIndex(0);
        Game.font.drawText(Game.screen, Game.getString(0, Game.titleId), 64, 22, 17);
        Game.iconSheet.drawFrameModules(Game.screen, 15, 64, 25, 0, 0, 0);
        for (int row = 0; row < Game.tables[Game.tableIndex].length; ++row) {
            // Example: 10 entries on page 1 pass only rows 0 to 2, which show entries 7 to 9.
            if (row < 7 && row < Game.tables[Game.tableIndex].length - 7 * Game.tablePage) {
                String label = Game.getString(0, Game.titleId + 1 + 7 * Game.tablePage + row);
                Game.font.drawText(Game.screen, label, 20, row * 13 + 42, 20);
                String valueText = "";
                // Trailing spaces in the label select the value format: two for percent, one for money
                if (label.endsWith("  ")) {
                    valueText = new StringBuffer().append(valueText).append(Game.tables[Game.tableIndex][row + 7 * Game.tablePage]).append("%").toString();
                } else {
                    if (label.endsWith(" ")) {
                        // Money values print the sign before the dollar sign: -250 becomes
                        // "-$250".
                        if (Game.tables[Game.tableIndex][row + 7 * Game.tablePage] < 0) {
                            valueText = new StringBuffer().append(valueText).append("-").toString();
                        }
                        valueText = new StringBuffer().append(valueText).append("$").append(Math.abs(Game.tables[Game.tableIndex][row + 7 * Game.tablePage])).toString();
                    } else {
                        valueText = new StringBuffer().append(valueText).append(Game.tables[Game.tableIndex][row + 7 * Game.tablePage]).toString();
                    }
                }
                Game.font.drawText(Game.screen, valueText, 108, row * 13 + 42, 24);
            }
        }
        if (Game.tablePage > 0) {
            Game.iconSheet.drawFrameModules(Game.screen, 24, 64, 37, 0, 0, 0);
        }
        if (Game.tablePage < Game.tablePages[Game.tableIndex] - 1) {
            Game.iconSheet.drawFrameModules(Game.screen, 25, 64, 128, 0, 0, 0);
        }
    }

    /**
     * Draws a black box with a colored rounded border, and centers string 35 of table 2 in palette
     * 1 with its top 4 pixels above the box.
     */
    static void drawMenuBox(Graphics g, int x, int y, int width, int height) {
        drawRoundedBox(g, 0, 3368550, x, y, width, height, false);
        Game.font.setPaletteIndex(1);
        Game.font.drawText(Game.screen, Game.getString(2, 35), 64, y - 4, 17);
    }
}
