import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main class: canvas, main loop, keys, resources, text, sound, menus and the state of the shell
 * screens, the casino floor, blackjack and roulette. Every member is static; the one instance is
 * the AppController that the MIDlet creates.
 *
 * One state number, state:
 *   0 start-up loading   1 main menu        2 floor loading    3 casino floor
 *   5 strategy help      6 statistics       7 message screen   8 blackjack loading
 *   9 back to the floor  13 game-over menu  15 result menu
 *   1xx blackjack (Animation), 2xx video poker (GameLogic), 3xx roulette (GameRenderer, Unit)
 */
class Game extends Canvas implements Runnable {
    // menu ids; 1 and 3 are the one-text dialogs, 13 the game-over and 15 the result menu
    static final int MENU_MAIN = 0;
    static final int START_MONEY = 1000;

    // loop
    static Game instance;
    static Thread thread;
    static volatile boolean running;
    static Image offscreen;
    static int keysLatched, keys;
    static int prevState;

    // graphics
    static Graphics screen;
    static boolean wideScreen, cameraActive, drawingBackground;
    static int cameraX, cameraY;
    static Image background;
    static BSprite anim, bgSheet, cellSheet, introSheet, iconSheet, chipSheet, sheet, cursorIcon, bannerSheet, progressBar, textSheet;
    static BSprite barSprite, markerSprite, hudSprite, arrowSprite, tableSprite;
    static AnimSprite cursor, marker, listCursor, menuSprite, menuPanel, popupSprite, dealAnimSprite, cardSprite, selectSprite;
    static AnimSprite spriteLeft, spriteRight, resultSprite, characterSprite, portraitSprite, backdrop, bubbleSprite;
    static AnimSprite[] sprites;

    // text
    static BSprite font, smallFont, bigFont, numFont, singlePaletteFont;
    static String[][] strings = new String[5][];
    static String statusText, messageText, topLeftText, topRightText, longestLine, lastMessage, continueLabel, saveLabel, exitLabel, resultText;
    static String[] messages, kindNames, tokens, bubbleTexts;
    static String[] messageLines = new String[4];
    static int boxWidth, boxHeight;

    // input
    static int pressedKeys;
    static boolean inputLocked, menuOpen, noInput;

    // menus
    static String[] menuItems;
    static int menuX, menuY, menuW, menuH, menuId, menuIndex;
    static int[] menuParams;

    // state
    static int state, step, timer, tickCount, frameCounter, nextState, returnState, resultNextState, storyStage, count, flags, options, menuMode, gameMode;
    static long frameDelay;
    static boolean paused, interrupted, frozen, needsRedraw, dirty, busy, counting, sideFlag, autoPlay;
    static int tuneId = -1;

    // casino floor
    static int currentSprite, previousSprite, cursorX, selectedSlot, slideOffset, scrollIndex;
    static int[] slotPos;
    static long lastScrollTime;
    static Unit player;

    // blackjack
    static int charType, chances, lastBet, savedChips, variant, charIndex, defaultBet, lowBet, highBet, maxRounds, payoutBase, fallbackBet, round, cardCursor, activeSeat, multiplierLevel, handIndex, seatIndex, bubbleAnim, dealIndex, splitSeat, dealerTotal, splitCount, moveCount, blinkTimer, arrowHand, movingCard, messageIcon, payoutOffset, slideX, unlockedLevel, rankIndex;
    static int[] iconFrames, resultCodes, resultAmounts, seatX, seatY, cardValues, cardX, cardSpread, cardY, clipOffsetY, clipExtraHeight, cardStepY, tourCodes, tourAmounts;
    static boolean[] marks, holdFlags, stickyFlags, doubled;
    static int[][] hands, seatData;
    static byte[] deck;
    static Random rng = new Random(), random = rng;
    static boolean bubblePending, specialHand, leftSeatPlaying, rightSeatPlaying, dealStarting, dealDone, highlightActive, moveStarting, dealerMove, messageVisible, gameLost, won, halfPayout, summaryAnimating, finalRound;

    // Basic strategy, dealer 2..9, T, A per row. 0 no split, 1 split, 2 double, 3 hit, 4 stand,
    // 6 surrender. Hard totals 17+ down to 8-.
    static byte[] ruleTableA = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 3, 3, 6, 6, 6,
        4, 4, 4, 4, 4, 3, 3, 3, 6, 3,
        4, 4, 4, 4, 4, 3, 3, 3, 3, 3,
        4, 4, 4, 4, 4, 3, 3, 3, 3, 3,
        3, 3, 4, 4, 4, 3, 3, 3, 3, 3,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 3,
        2, 2, 2, 2, 2, 2, 2, 2, 3, 3,
        3, 2, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
    // Soft totals A,9 down to A,2.
    static byte[] ruleTableB = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 2, 2, 2, 2, 4, 4, 3, 3, 3,
        3, 2, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 3, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 3, 2, 2, 3, 3, 3, 3, 3 };
    // Pairs A,A then 10,10 down to 2,2.
    static byte[] ruleTableC = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 0, 1, 1, 0, 0,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1, 1, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };

    // roulette
    static int money, bet, cursorX2, cursorY2, column, scrollX, scrollY, extraX, targetX, targetY, targetX0, targetY0, bubbleX, bubbleY, bubbleH, bubbleW, messageCount, messageIndex, bubbleIndex, bubbleTargetX, bubbleTargetY, bubbleSpeed, bubbleTimer, bubbleSeqA, bubbleSeqB, bubbleSeqC, overlayMode, scrollFrame, spinPhase, popupTimer, popupType, popupCount, popupKind, listTop, listX, listState, numCount, levelTop, introStep, introY, introMask, menuStep, menuSel;
    static boolean hasJoker, hasWild, bubbleActive, singleZero, introDone;
    static int[] cellIndices, cellYs, popupCounts, listItems, levels, columnX, columnY, introX, sequencePrices, sequenceKinds;
    static int[][] colorTable, cellValues;
    static boolean[][] cellFlags;
    static boolean[] introVisible;
    static Vector markerX = new Vector(), markerY = new Vector(), markerKind = new Vector();
    static Vector queuedRows = markerX, queuedCols = markerY, queuedKinds = markerKind;
    static Object resultData;
    static int activeUnit, attackerIndex, pendingTarget, pendingOwner, statRow, statCol, statDepth;
    static boolean fixedSpread;
    static int[] maxSpread, maxDamage, hpTable, baseDamage, multipliers, multiplierIndex, targets;
    static String[] nameTable;

    // statistics pages and the saved career: blackjack, video poker, roulette, career
    static int[][] tables = { new int[9], new int[7], new int[7], new int[7] };
    static int[] tablePages = { 2, 1, 1, 1 };
    static final int[] TABLE_TITLES = { 0, 14, 22, 30 };
    static int tableIndex, tablePage, titleId;
    static int shownHints;

    Game() {
        instance = this;
        setFullScreenMode(true);
        offscreen = Image.createImage(128, 160);
        screen = offscreen.getGraphics();
        player = new Unit(START_MONEY, true);
        BSprite.initCaches(new int[] { 256 });
    }

    // ---------------------------------------------------------------- lifecycle and main loop

    /** Shows the canvas and starts the loop; after a pause it resumes. */
    public void start() {
        Display.getDisplay(GloftMNCA.instance).setCurrent(this);
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Stops the loop; start() resumes it with all state kept. */
    static void pause() {
        stopLoop();
        stopTune();
    }

    /** Stops the loop and saves the career; returns when the loop has ended. */
    static void destroy() {
        stopLoop();
        stopTune();
        writeSave();
    }

    static void stopLoop() {
        Thread t = thread;
        running = false;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            runFrame();
            repaint();
            serviceRepaints();
            long wait = Math.max(frameDelay, 66L) - (System.currentTimeMillis() - begin);
            frameDelay = 0L;
            if (wait > 0L) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One frame: take the keys pressed since the last frame, run the state, draw into screen. */
    static void runFrame() {
        keys = keysLatched;
        keysLatched = 0;
        if (menuOpen) {
            menuInput();
        }
        screen.setClip(0, 0, 128, 160);
        if (state < 100) {
            updateShell();
        } else if (state >= 200 && state < 300) {
            GameLogic.updateGame();
        }
        if (menuOpen) {
            screen.setClip(0, 0, 128, 160);
            drawMenu();
        }
        ++tickCount;
        ++frameCounter;
        ++AppController.scrollTick;
        keys = 0;
    }

    static void updateShell() {
        switch (state) {
            case 0:
                // start-up: the shared load steps, then the saved career, then the main menu
                if (step == 0) {
                    count = (rng.nextInt() >>> 1) % 5;
                }
                counting = true;
                runStep(step);
                GameRenderer.drawProgress(step * 16 / 10, 16);
                if (++step > 10) {
                    step = 0;
                    counting = false;
                    readSave();
                    setMainMenu();
                }
                break;
            case 1:
                if (!menuOpen) {
                    setMainMenu();
                }
                GameRenderer.drawHeaderGradient(14);
                break;
            case 2:
                loadFloor();
                break;
            case 3:
                updateFloor();
                break;
            case 5:
                GameRenderer.drawStrategyMenu();
                break;
            case 6:
                updateStatistics();
                break;
            case 8:
                Animation.advanceScreen();
                break;
            case 9:
                endGame();
                break;
            case 7:
                GameRenderer.drawMessageScreen(screen);
                if (frameCounter > 20 && isKeyPressed(16416 | 65536)) {
                    setMainMenu();
                }
                break;
        }
    }

    static void setMainMenu() {
        state = 1;
        openMenu(new String[] { getString(2, 10), getString(2, 11), getString(2, 12), getString(2, 13) }, 24, 44, 80, 72, null, MENU_MAIN);
    }

    static void updateStatistics() {
        if (isKeyDown(4096 | 8192)) {
            tableIndex = (tableIndex + (isKeyDown(4096) ? tables.length - 1 : 1)) % tables.length;
            tablePage = 0;
        }
        if (isKeyDown(1024) && tablePage > 0) {
            --tablePage;
        }
        if (isKeyDown(2048) && tablePage < tablePages[tableIndex] - 1) {
            ++tablePage;
        }
        titleId = TABLE_TITLES[tableIndex];
        GameRenderer.drawScrollList();
        if (isKeyDown(32768)) {
            setMainMenu();
        }
    }

    // ---------------------------------------------------------------- casino floor

    /** Loads the floor: its art, then its objects from floor.bin, one AnimSprite.load record each. */
    static void loadFloor() {
        if (step == 0) {
            anim = loadSprite(112);
            chipSheet = loadSprite(113);
        } else if (step == 1) {
            byte[] data = readResource("/floor.bin");
            BSprite objects = loadSprite(126);
            sprites = new AnimSprite[data.length / 31];
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = new AnimSprite();
                sprites[i].frames = objects;
                sprites[i].load(data, i * 31);
                sprites[i].setAnim(sprites[i].values[0]);
            }
            AppController.levels = sprites;
            slotPos = new int[] { 256, 512, 768, 1024 };
        }
        column = selectedSlot + 1;
        GameRenderer.drawProgress(step * 8, 16);
        if (++step > 2) {
            step = 0;
            selectObject(currentSprite);
            slideOffset = cursorX;
            state = 3;
        }
    }

    /** The area that holds floor position x; area k ends at slotPos[k]. */
    static int areaOf(int x) {
        int area = 0;
        while (x >= slotPos[area]) {
            ++area;
        }
        return area;
    }

    /** Selects floor object i and aims the camera at it, inside its area. */
    static void selectObject(int i) {
        previousSprite = currentSprite;
        currentSprite = i;
        selectedSlot = areaOf(sprites[i].x);
        int[] bounds = sprites[i].getBounds();
        int areaStart = selectedSlot == 0 ? 0 : slotPos[selectedSlot - 1];
        cursorX = Math.max(areaStart, Math.min(slotPos[selectedSlot] - 128, (bounds[0] + bounds[2]) / 2 - 64));
        scrollIndex = 0;
        lastScrollTime = 0L;
    }

    /** LEFT/RIGHT move through the objects and into the open areas, FIRE enters, back saves and leaves. */
    static void updateFloor() {
        if (!busy) {
            int next = currentSprite + (isKeyPressed(16 | 4096) ? -1 : isKeyPressed(64 | 8192) ? 1 : 0);
            if (next != currentSprite && next >= 0 && next < sprites.length && areaOf(sprites[next].x) <= unlockedLevel) {
                selectObject(next);
            } else if (isKeyPressed(32 | 16384)) {
                enterObject(sprites[currentSprite].values);
            } else if (isKeyPressed(32768)) {
                writeSave();
                state = 1;
                return;
            }
        }
        slideOffset += Math.max(-16, Math.min(16, cursorX - slideOffset));
        busy = slideOffset != cursorX;
        cameraX = slideOffset;
        GameRenderer.drawGameScreen();
    }

    /** Starts the game of the selected object with the values of its record. */
    static void enterObject(int[] values) {
        column = variant = selectedSlot + 1;
        AppController.levelIndex = currentSprite;
        AppController.levelNum = column;
        step = 0;
        switch (values[1]) {
            case 0:
                singleZero = values[2] == 0;
                popupCounts = values;
                state = 300;
                break;
            case 1:
                charType = values[3];
                lowBet = values[4];
                highBet = values[5];
                lastBet = values[6];
                payoutBase = values[7];
                maxRounds = values[8];
                charIndex = selectedSlot;
                autoPlay = charType == 0;
                frozen = false;
                state = 8;
                break;
            case 2:
            case 3:
                // A rival (type 3) plays a video poker duel: GameLogic reads settings[1] == 3, the
                // rival's type, to give the duel the rival's rule code {1, 56, 16, 58}[variant].
                AppController.variant = selectedSlot;
                AppController.bonusLevel = values[1] == 3 || values[3] == 2 ? 1 : 0;
                AppController.gameMode = AppController.bonusLevel > 0 ? 2 : values[3];
                AppController.maxRoundsA = AppController.maxRoundsB = values[8];
                AppController.freePlay = AppController.gameMode == 0;
                AppController.keepBet = false;
                AppController.sceneStep = 0;
                state = 200;
                break;
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        if (w != 128 || h != 160) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        g.drawImage(offscreen, (w - 128) / 2, (h - 160) / 2, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- keys

    /**
     * Digits 0-9 are bits 0-9. The d-pad and FIRE add their digit bit (2/4/6/8/5) to 1024, 4096,
     * 8192, 2048, 16384; the left soft key is 65536 and the right one 32768.
     */
    protected void keyPressed(int code) {
        int mask = 0;
        if (code >= 48 && code <= 57) {
            mask = 1 << (code - 48);
        } else if (code == -6 || code == -21) {
            mask = 65536;
        } else if (code == -7 || code == -22) {
            mask = 32768;
        } else if (code == 42 || code == 35) {
            mask = code == 42 ? 1 << 17 : 1 << 18;
        } else {
            int action = 0;
            try {
                action = getGameAction(code);
            } catch (IllegalArgumentException e) {
            }
            switch (action) {
                case UP: mask = 4 | 1024; break;
                case DOWN: mask = 256 | 2048; break;
                case LEFT: mask = 16 | 4096; break;
                case RIGHT: mask = 64 | 8192; break;
                case FIRE: mask = 32 | 16384; break;
            }
            pressedKeys = mask & ~1023;
        }
        keysLatched |= mask;
    }

    /** True when a key of the mask was pressed since the last frame; each press counts once. */
    static boolean isKeyPressed(int mask) {
        return (keys & mask) != 0;
    }

    static boolean isKeyDown(int mask) {
        return isKeyPressed(mask);
    }

    static void clearPending() {
        keys = 0;
        keysLatched = 0;
    }

    // ---------------------------------------------------------------- menus

    /** Opens a menu box; params are the menu's own data and id says what its choice does. */
    static void openMenu(String[] items, int x, int y, int w, int h, int[] params, int id) {
        menuItems = items;
        menuX = x;
        menuY = y;
        menuW = w;
        menuH = h;
        menuParams = params;
        menuId = id;
        menuIndex = 0;
        menuOpen = inputLocked = noInput = true;
        clearPending();
    }

    static void resetMenu() {
        menuItems = null;
        menuOpen = inputLocked = noInput = false;
    }

    static void menuInput() {
        if (isKeyPressed(1024 | 4)) {
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
        }
        if (isKeyPressed(2048 | 256)) {
            menuIndex = (menuIndex + 1) % menuItems.length;
        }
        if (isKeyPressed(16416 | 65536)) {
            int id = menuId, choice = menuIndex;
            resetMenu();
            menuChosen(id, choice);
        }
        keys = 0;
    }

    static void menuChosen(int id, int choice) {
        if (id == MENU_MAIN) {
            switch (choice) {
                case 0:
                    state = 2;
                    break;
                case 1:
                    prevState = 1;
                    state = 5;
                    break;
                case 2:
                    tableIndex = tablePage = 0;
                    state = 6;
                    break;
                case 3:
                    destroy();
                    GloftMNCA.instance.notifyDestroyed();
                    break;
            }
        }
    }

    static void drawMenu() {
        GameRenderer.drawTopBar(screen, menuX, menuY, menuW, menuH);
        if (menuItems.length == 1) {
            font.setPaletteIndex(0);
            font.drawWrappedText(screen, menuItems[0], menuX + menuW / 2, menuY + 6, menuW - 8, 17);
            return;
        }
        int rowY = menuY + menuH / 2 - 7 * (menuItems.length - 1);
        for (int i = 0; i < menuItems.length; ++i, rowY += 14) {
            if (i == menuIndex) {
                GameRenderer.drawHighlightBand(rowY);
                GameRenderer.drawCursorAt(menuX + 2, rowY - 3, 14);
            }
            font.setPaletteIndex(i == menuIndex ? 1 : 0);
            font.drawText(screen, menuItems[i], menuX + menuW / 2, rowY, 3);
        }
        font.setPaletteIndex(0);
    }

    /** The state that opened the strategy help. */
    static int getNextState() {
        return prevState;
    }

    // ---------------------------------------------------------------- resources

    static byte[] readResource(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads sprite resource id (/id.bsp) into a BSprite that draws through the image cache. */
    static BSprite loadSprite(int id) {
        return loadSprite(id, 0);
    }

    /** Fonts carry their 256-byte character map before the sprite. */
    static BSprite loadFont(int id) {
        BSprite font = loadSprite(id, 256);
        font.computeLineHeight();
        return font;
    }

    static BSprite loadSprite(int id, int offset) {
        byte[] data = readResource("/" + id + ".bsp");
        BSprite sprite = new BSprite();
        sprite.load(data, offset);
        if (offset == 256) {
            sprite.charMap = new byte[256];
            System.arraycopy(data, 0, sprite.charMap, 0, 256);
        }
        sprite.setCacheSlot(0);
        return sprite;
    }

    static BSprite loadImage(int id) {
        return loadSprite(id);
    }

    static void freeSprite(BSprite sprite) {
        if (sprite != null) {
            sprite.releaseCache();
        }
    }

    static void releaseProgress(BSprite sprite) {
        freeSprite(sprite);
    }

    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }

    /** Shared load steps 0..10: fonts, then the interface sheets; a loaded piece stays loaded. */
    static void runStep(int n) {
        switch (n) {
            case 0:
                if (font == null) {
                    font = bigFont = loadFont(100);
                    smallFont = loadFont(101);
                    numFont = textSheet = singlePaletteFont = loadFont(103);
                }
                break;
            case 1:
                if (iconSheet == null) {
                    iconSheet = hudSprite = cursorIcon = arrowSprite = loadSprite(108);
                    cursor = new AnimSprite(iconSheet, 0, 0, null);
                    marker = new AnimSprite(iconSheet, 0, 0, null);
                    listCursor = new AnimSprite(iconSheet, 0, 0, null);
                }
                break;
            case 2:
                if (sheet == null) {
                    sheet = barSprite = loadSprite(109);
                }
                break;
            case 3:
                if (markerSprite == null) {
                    markerSprite = loadSprite(110);
                }
                break;
            case 4:
                if (characterSprite == null) {
                    characterSprite = new AnimSprite(loadSprite(111), 64, 80, null);
                }
                break;
        }
    }

    // ---------------------------------------------------------------- text

    /** String (section, index) of the text tables /text0.txt../text4.txt; never null. */
    static String getString(int section, int index) {
        if (strings[section] == null) {
            Vector lines = new Vector();
            byte[] data = readResource("/text" + section + ".txt");
            String text = "";
            try {
                text = new String(data, "UTF-8");
            } catch (Exception e) {
            }
            int start = 0;
            for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                lines.addElement(text.substring(start, end));
            }
            lines.addElement(text.substring(start));
            String[] table = new String[lines.size()];
            for (int i = 0; i < table.length; ++i) {
                table[i] = replace((String) lines.elementAt(i), "\\n", "\n");
            }
            strings[section] = table;
        }
        return index >= 0 && index < strings[section].length ? strings[section][index] : "";
    }

    static String getText(int section, int index) {
        return getString(section, index);
    }

    /** Replaces %0, %1... with the arguments. */
    static String formatText(String text, String[] args) {
        for (int i = 0; i < args.length; ++i) {
            text = replace(text, "%" + i, args[i]);
        }
        return text;
    }

    static String replace(String text, String from, String to) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        for (int at; (at = text.indexOf(from, start)) >= 0; start = at + from.length()) {
            out.append(text.substring(start, at)).append(to);
        }
        return out.append(text.substring(start)).toString();
    }

    // ---------------------------------------------------------------- sound

    static Player tune;

    /** Plays /snd<id>.wav if it is there; no sound file or device never stops the game. */
    static void playSound(int id, int loops) {
        try {
            InputStream in = Game.class.getResourceAsStream("/snd" + id + ".wav");
            if (in != null) {
                Player player = Manager.createPlayer(in, "audio/x-wav");
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    /** Starts tune id unless it is the one playing. */
    static void playTune(int id) {
        if (id != tuneId) {
            stopTune();
            tuneId = id;
            playSound(id, 1);
        }
    }

    static void stopTune() {
        tuneId = -1;
    }

    // ---------------------------------------------------------------- saving

    /** Keeps the career in the record store: money, areas, rival, story, hints and statistics. */
    static void writeSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(player.hp);
            out.writeInt(unlockedLevel);
            out.writeInt(charIndex);
            out.writeInt(storyStage);
            out.writeInt(shownHints);
            for (int t = 0; t < tables.length; ++t) {
                for (int i = 0; i < tables[t].length; ++i) {
                    out.writeInt(tables[t][i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GloftMNCA", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("GloftMNCA", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                player.hp = in.readInt();
                unlockedLevel = in.readInt();
                charIndex = in.readInt();
                storyStage = in.readInt();
                shownHints = in.readInt();
                for (int t = 0; t < tables.length; ++t) {
                    for (int i = 0; i < tables[t].length; ++i) {
                        tables[t][i] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- drawing helpers

    static void setClipRect(int x, int y, int w, int h) {
        screen.setClip(x, y, w, h);
    }

    static void setState(int mode) {
    }

    // ---------------------------------------------------------------- casino floor, tables and career

    static int advanceTurn() { return 0; }
    static void applyWinnings() { }
    static void autoNextRound() { }
    static void autoPlayStep() { }
    static boolean canBet() { return true; }
    static void clearArea(Graphics g, int x, int y, int w, int h) { }
    static int colFor(int a, int b) { return 0; }
    static int rowFor(int a, int b) { return 0; }
    static void drawPanelBackground(Graphics g, int x, int y, int w, int h) { }
    static void drawResultPanel(Graphics g, Object d) { }
    /** Leaves a game: frees its sprites and returns to the floor, with the player's money kept. */
    static void endGame() {
        Animation.releaseSprites();
        GameLogic.releaseSprites();
        resetMenu();
        writeSave();
        state = 3;
    }

    static int getBitMask(int a, int b) { return 0; }
    static boolean hasUnlock() { return false; }
    static void initBanner() { }
    static void loadBackground() { }
    static void loadResources(int id) { }
    static void nextOpponent() { }
    static void nextTournamentRound() { }
    static void onStateChanged() { }
    static void prepareGameOverMenu() { }
    static void prepareResultMenu() { }
    static void redrawTable() { }
    static void refreshScreen() { }
    static void resolveAttack(int a, int b, int c) { }
    static void saveResult(int mode) { }
    static void setBalance(int v) { }
    static void setBubbleState(int a, int b, int c) { }
    static void setStage(int s) { }
    static void showSprite(int i) { }
    static void startMode(int m) { }
    static void startRound() { }
}
