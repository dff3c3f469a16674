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
 * Roulette: 300 setup, 301 betting, 302 spin, 303 result, 304 next round, 305 standings.
 * Blackjack: 100 bet, 109 deal, 111 bubble, 103 deal done, 105 turn (the player's keys, a rival's
 *   or the dealer's play), 106 card move, 107 seat message, 110 surrender penalty, 114 settle,
 *   112 payout, 122 close-call message, 113 match result, 115 next round, 124 unlock and rank
 *   screen, 312 next table of a tournament.
 */
class Game extends Canvas implements Runnable {
    // menu ids; 1 and 3 are the one-text dialogs, 13 the game-over and 15 the result menu
    static final int MENU_MAIN = 0;
    static final int START_MONEY = 1000;

    // loop
    static Game instance;
    static Thread thread;
    /**
     * The loop thread reads this, and stopLoop may write it from another thread.
     */
    static volatile boolean running;
    static Image offscreen;
    /**
     * keyPressed ORs presses into keysLatched; each frame copies them into keys and clears the
     * latch.
     */
    static int keysLatched, keys;
    static int prevState;

    // graphics
    static Graphics screen;
    static boolean wideScreen, cameraActive, drawingBackground;
    static int cameraX, cameraY;
    static Image background;
    static BSprite floorSheet, bgSheet, cellSheet, introSheet, iconSheet, chipSheet, sheet, cursorIcon, bannerSheet, progressBar, textSheet;
    static BSprite barSprite, markerSprite, hudSprite, arrowSprite, tableSprite;
    static AnimSprite cursor, marker, listCursor, wheelSprite, menuPanel, croupierSprite, dealAnimSprite, cardSprite, selectSprite;
    static AnimSprite twentyOneBubble, blackjackBubble, resultSprite, characterSprite, portraitSprite, backdrop, bubbleSprite;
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
    static int state, step, timer, tickCount, frameCounter, nextState, returnState, resultNextState, storyStage, tipIndex, flags, options, menuMode, gameMode;
    static long frameDelay;
    static boolean paused, interrupted, frozen, needsRedraw, dirty, busy, showTip, sideFlag, autoPlay;
    static int tuneId = -1, displayMode;

    // casino floor
    static int currentSprite, previousSprite, cameraTargetX, selectedArea, slideOffset, scrollIndex;
    static int[] areaEnds;
    static long lastScrollTime;
    static Unit player;

    // blackjack
    static int playMode, chances, tableFee, savedChips, variant, charIndex, startChips, lowBet, highBet, maxRounds, tablePrize, fallbackBet, round, cardCursor, activeSeat, extraBets, handIndex, seatIndex, bubbleAnim, dealIndex, splitSeat, dealerTotal, splitCount, moveCount, blinkTimer, arrowHand, movingCard, messageIcon, payoutOffset, slideX, unlockedLevel, rankIndex;
    static int[] iconFrames, resultCodes, resultAmounts, tourCodes, tourAmounts;
    /**
     * Indexed by rank 1..13 (card & 15): the ace counts 11 and J, Q, K count 10; index 0 is
     * unused.
     */
    static int[] cardValues = { 0, 11, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10 };
    // table layout: chip markers per seat 0..2, cards per hand 0..6 and per seat 0..3
    static int[] seatX = { 100, 56, 8 }, seatY = { 88, 76, 88 };
    static int[] cardX = { 96, 106, 34, 66, 4, 14, 50, 0 }, cardSpread = { 20, 20, 24, 24, 20, 20, 40, 0 };
    static int[] cardY = { 56, 92, 56, 18 }, cardStepY = { 2, 0, 2, 0 }, clipOffsetY = new int[4], clipExtraHeight = { 26, 26, 26, 26 };
    static boolean[] surrendered, stood, doubledDown, hasSplit;
    /**
     * hands 0..5 are two per seat (seat * 2, and seat * 2 + 1 after a split), and 6 is the
     * dealer's. seatData[seat] holds [0] kind code (negative means empty), [1] chips, [2] bet, [3]
     * last round's result; seat 1 is the player, 0 and 2 are rivals, 3 is the dealer.
     */
    static int[][] hands, seatData = new int[4][4];
    static byte[] deck = new byte[52];
    static Random rng = new Random();
    static int entryMoney, tourTable, tourTables, shownRank = 2;
        static boolean bubblePending, busted, leftSeatPlaying, rightSeatPlaying, dealStarting, dealDone, highlightActive, moveStarting, dealerMove, messageVisible, gameLost, won, halfPayout, summaryAnimating, finalRound;

    // Basic strategy, dealer 2..9, T, A per row. 0 no split, 1 split, 2 double, 3 hit, 4 stand,
    // 6 surrender. Hard totals 17+ down to 8-.
    static byte[] hardStrategy = {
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
    static byte[] softStrategy = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 2, 2, 2, 2, 4, 4, 3, 3, 3,
        3, 2, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 2, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 3, 2, 2, 3, 3, 3, 3, 3,
        3, 3, 3, 2, 2, 3, 3, 3, 3, 3 };
    // Pairs A,A then 10,10 down to 2,2.
    static byte[] pairStrategy = {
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
    static int chipValue, maxChip, chipPanelX, chipPanelY, areaNumber, scrollX, scrollY, extraX, targetX, targetY, targetScreenX, targetScreenY, bubbleX, bubbleY, bubbleH, bubbleW, messageCount, messageIndex, bubbleIndex, bubbleTargetX, bubbleTargetY, rivalBubbleW, bubbleTimer, nextBubbleIndex, nextBubbleX, nextBubbleY, overlayMode, scrollFrame, spinPhase, popupTimer, popupType, rouletteRound, popupKind, listTop, listX, listState, historyCount, historyNext, introStep, introY, introMask, strategyStep, strategyPage;
    static boolean hasJoker, hasWild, bubbleActive, singleZero, introDone, chipPanel;
    static Unit[] rivals;
    static int pocket;
    static final int[] RED = { 1, 3, 5, 7, 9, 12, 14, 16, 18, 19, 21, 23, 25, 27, 30, 32, 34, 36 };
    // the pockets in wheel order, single zero and double zero (37 is 00)
    static final int[] WHEEL = { 0, 32, 15, 19, 4, 21, 2, 25, 17, 34, 6, 27, 13, 36, 11, 30, 8, 23, 10, 5, 24, 16, 33, 1, 20, 14, 31, 9, 22, 18, 29, 7, 28, 12, 35, 3, 26 };
    static final int[] WHEEL_00 = { 0, 28, 9, 26, 30, 11, 7, 20, 32, 17, 5, 22, 34, 15, 3, 24, 36, 13, 1, 37, 27, 10, 25, 29, 12, 8, 19, 31, 18, 6, 21, 33, 16, 4, 23, 35, 14, 2 };
    static int[] rivalKinds, rivalYs = { 50, 90, 130 }, rouletteValues, wheelPockets, pocketHistory, introX = { 30, 64, 98 }, standingAmounts, standingKinds;
    static int[][] colorTable = { { 0, 0x006600 } }, cellValues = new int[3][12];
    static boolean[][] blackCells = new boolean[3][12];
    // betting cells per bet type 0..5: zeros, six lines, numbers, dozens, columns, even chances
    static int[] columnX = { 54, 9, 9, 16, 18, 16 }, columnY = { 12, 9, 12, 48, 12, 24 };
    static boolean[] introVisible = { true, true, true };
    static Vector markerX = new Vector(), markerY = new Vector(), markerKind = new Vector();
    static Object resultData;
    static int betCategory, calledNumber, callerKind, spotType, spotCol, spotDepth;
    static boolean fixedCol;
    static int[] maxCol, maxDepth = { 0, 0, 22, 2, 0, 5 }, baseChip = new int[5], coveredPockets;
    // a rival's chip per bet category (straight, split, street, corner, line, dozen or column,
    // even chance): bigger on the outside bets
    static int[] multipliers = { 1, 2, 4 }, multiplierIndex = { 0, 0, 0, 0, 1, 2, 2 };
    // the four rivals' money, also their places in the ranking
    static int[] rivalChips = { 500, 1000, 2000, 5000 };

    // statistics pages and the saved career: blackjack, video poker, roulette, career
    static int[][] tables = { new int[9], new int[7], new int[7], new int[7] };
    static int[] tablePages = { 2, 1, 1, 1 };
    static final int[] TABLE_TITLES = { 0, 14, 22, 30 };
    static int tableIndex, tablePage, titleId;
    static int shownHints;

    Game() {
        instance = this;
        state = step = 0;
        setFullScreenMode(true);
        // The game always draws at 128x160; paint centres this image on the real display.
        offscreen = Image.createImage(128, 160);
        screen = offscreen.getGraphics();
        player = new Unit(START_MONEY, true);
        // the shoe: one deck, each card (suit << 4) | rank, rank 1 the ace
        for (int card = 0; card < 52; ++card) {
            // The suit goes to the high bits and the rank to the low four, so card 14 is 1 << 4 |
            // 2 = 18, and & 15 gives back rank 2.
            deck[card] = (byte) (card / 13 << 4 | card % 13 + 1);
        }
        BSprite.initCaches(new int[] { 256 });
    }

    // ---------------------------------------------------------------- roulette

    static void updateRoulette() {
        switch (state) {
            case 300:
                setupRoulette();
                break;
            case 301:
                bettingRoulette();
                break;
            case 302:
                spin();
                break;
            case 303:
                // The round settles only on the result's first frame.
                if (timer++ == 0) {
                    settleRoulette();
                }
                drawTable();
                ++scrollFrame;
                GameRenderer.drawResultBanner();
                // 16416 is FIRE's two bits. The result shows for at least 4 frames before a key
                // skips it, and for at most 31.
                if (timer > 30 || timer > 3 && isKeyPressed(16416)) {
                    state = 304;
                }
                break;
            case 304:
                // rouletteRound starts at 1, so values[8] rounds are spun. A broke player also
                // ends the game.
                if (rouletteRound >= rouletteValues[8] || player.chips <= 0) {
                    standings(rouletteRound >= rouletteValues[8]);
                    break;
                }
                player.reset();
                player.initSpotBets();
                for (int i = 0; i < rivals.length; ++i) {
                    rivals[i].reset();
                }
                ++rouletteRound;
                popupTimer = timer = overlayMode = 0;
                state = 301;
                break;
            case 305:
                GameRenderer.updateScene();
                if (isKeyPressed(16416 | 65536 | 32768)) {
                    endGame();
                }
                break;
        }
    }

    /** Seats the player and three rivals, and lays out the table and the wheel. */
    static void setupRoulette() {
        // The roulette sheets load once and stay for later tables.
        if (bgSheet == null) {
            bgSheet = loadSprite(114);
            cellSheet = loadSprite(116);
            introSheet = loadSprite(117);
            BSprite wheel = loadSprite(118), croupier = loadSprite(119);
            wheelSprite = new AnimSprite(wheel, 64, 96, null);
            menuPanel = new AnimSprite(wheel, 64, 96, null);
            croupierSprite = new AnimSprite(croupier, 0, 0, null);
            dealAnimSprite = new AnimSprite(croupier, 64, 70, null);
        }
        // cellValues[across][down]: 1 is at [0][0] and 36 at [2][11]. Every number starts black,
        // then the RED ones are cleared.
        for (int n = 1; n <= 36; ++n) {
            cellValues[(n - 1) % 3][(n - 1) / 3] = n;
            blackCells[(n - 1) % 3][(n - 1) / 3] = true;
        }
        for (int i = 0; i < RED.length; ++i) {
            blackCells[(RED[i] - 1) % 3][(RED[i] - 1) / 3] = false;
        }
        // The painted table depends on singleZero, so the previous image is dropped.
        background = null;
        wheelPockets = singleZero ? WHEEL : WHEEL_00;
        // Zero spots: single zero has only col 0. Double zero has 0, the split 0-00, and 00.
        maxCol = new int[] { singleZero ? 0 : 2, 5, 5, 0, 2, 0 };
        baseChip[4] = rouletteValues[4];
        rivals = new Unit[3];
        rivalKinds = new int[3];
        // >>> 1 keeps the value non-negative. One of the four rival kinds sits out.
        int skip = (rng.nextInt() >>> 1) % 4;
        for (int i = 0, kind = 0; i < 3; ++i, ++kind) {
            // The skipped kind is stepped over; skip 1 seats kinds 0, 2, 3.
            kind += kind == skip ? 1 : 0;
            rivals[i] = new Unit(kind);
            rivalKinds[i] = kind;
        }
        player.reset();
        player.initSpotBets();
        // The money after any entry fee was taken is the base that standings measures the player's
        // winnings from.
        setBalance(player.chips);
        pocketHistory = new int[12];
        historyNext = historyCount = listTop = listX = 0;
        spotType = 2;
        spotCol = spotDepth = 0;
        chipValue = rouletteValues[4];
        rouletteRound = popupType = 1;
        popupTimer = timer = overlayMode = 0;
        introStep = 0;
        // The intro starts below the screen and rises 8 px per frame.
        introY = 160;
        introDone = chipPanel = false;
        showSprite(0);
        chipPanelX = 104;
        chipPanelY = 128;
        state = 301;
    }

    /** The table, its chips, the croupier, the history and the top bar. */
    static void drawTable() {
        GameRenderer.updateScene();
        GameRenderer.drawMarkers();
        GameRenderer.drawCroupier();
        GameRenderer.drawHistory(screen);
        topLeftText = "$" + player.chips;
        topRightText = "$" + player.roundBet;
        GameRenderer.drawTopBar(screen);
    }

    /**
     * Betting: the rivals bet first; the d-pad moves the cursor over the spots, FIRE opens the
     * chip panel (LEFT/RIGHT lower and raise the chip, FIRE places it, UP closes it), the left
     * soft key spins and the right one ends the game with the standings.
     */
    static void bettingRoulette() {
        // Rivals bet once, on the first betting frame of each round.
        if (timer++ == 0) {
            popupKind = 1;
            for (int i = 0; i < rivals.length; ++i) {
                rivalBet(rivals[i], rivalYs[i]);
            }
        }
        // A table limit of 0 means the player's chips are the only cap.
        maxChip = Math.min(rouletteValues[5] > 0 ? rouletteValues[5] : player.chips, player.chips);
        chipValue = Math.min(chipValue, maxChip);
        if (chipPanel) {
            if (isKeyPressed(16 | 4096) && chipValue > 0) {
                // The chip moves in steps of the table's minimum chip, values[4].
                chipValue = Math.max(0, chipValue - rouletteValues[4]);
            } else if (isKeyPressed(64 | 8192) && chipValue < maxChip) {
                chipValue = Math.min(maxChip, chipValue + rouletteValues[4]);
            } else if (isKeyPressed(32 | 16384 | 2048) && chipValue > 0) {
                player.queueMarker(spotType, spotCol, spotDepth);
                placeChip(player, chipValue);
                player.placeBet(chipValue);
                chipPanel = false;
            } else if (isKeyPressed(4 | 1024)) {
                chipPanel = false;
            }
        } else if (isKeyPressed(32 | 16384)) {
            chipPanel = true;
        } else if (isKeyPressed(65536)) {
            popupKind = 2;
            // The winning pocket is chosen before the spin; the strip animation only runs until it
            // shows.
            pocket = (rng.nextInt() >>> 1) % wheelPockets.length;
            pocket = wheelPockets[pocket];
            spinPhase = listState = 1;
            timer = 0;
            state = 302;
            return;
        } else if (isKeyPressed(32768)) {
            standings(false);
            return;
        } else {
            moveCursor(isKeyPressed(16 | 4096) ? -1 : isKeyPressed(64 | 8192) ? 1 : 0, isKeyPressed(4 | 1024) ? -1 : isKeyPressed(256 | 2048) ? 1 : 0);
        }
        targetX = spotX(spotType, spotCol);
        targetY = spotY(spotType, spotDepth);
        // The table image is 210 high with 130 visible. A spot at y 200 scrolls to 120, clamped to
        // 80.
        scrollY = Math.max(0, Math.min(210 - 130, targetY - 80));
        resolveSpot(spotType, spotCol, spotDepth);
        // 36 / pockets - 1 gives 35:1 straight, 17:1 split, 11:1 street, 8:1 corner, 5:1 line, 2:1
        // dozen, 1:1 even chance.
        messages = new String[] { spotName(), 36 / coveredPockets.length - 1 + ":1" };
        messageCount = 2;
        bubbleW = 36;
        drawTable();
        GameRenderer.drawSpotCursor();
        GameRenderer.drawStatusBar(screen);
        if ((flags & 0x40000000) != 0) {
            GameRenderer.drawDialogText(screen);
        }
        GameRenderer.drawIntro();
        introY -= 8;
        GameRenderer.drawChipPanel();
    }

    /** The spot's pockets as the hint shows them: one number, or the first and the last. */
    static String spotName() {
        // Pocket 37 is shown as 00.
        String first = coveredPockets[0] == 37 ? "00" : "" + coveredPockets[0];
        return coveredPockets.length == 1 ? first : first + "-" + coveredPockets[coveredPockets.length - 1];
    }

    /** Moves the betting cursor one spot over the table: zeros, numbers, dozens, chances, columns, lines. */
    static void moveCursor(int dx, int dy) {
        // row is the bet type: 0 zeros, 1 lines, 2 number grid, 3 dozens, 4 columns, 5 even
        // chances. Grid col and depth count half cells.
        int row = spotType, col = spotCol + dx, depth = spotDepth + dy;
        // Above the grid are the zeros: grid cols 0..5 fold onto zero cols 0..2.
        if (row == 2 && depth < 0) {
            row = 0;
            col = singleZero ? 0 : Math.min(2, col / 2);
        } else if (row == 2 && depth > 22) {
            row = 4;
            col = Math.min(2, col / 2);
        } else if (row == 2 && col > 5) {
            row = 3;
            depth /= 8;
        } else if ((row == 0 || row == 4) && dy != 0 || row == 1 && dy < 0) {
            depth = row == 0 ? 0 : row == 4 && dy < 0 ? 22 : 0;
            col = row == 1 ? col / 2 : 2 * col;
            row = row == 4 && dy > 0 ? 1 : row == 1 ? 4 : 2;
        } else if (row == 3 && dx != 0) {
            row = dx > 0 ? 5 : 2;
            col = 5;
            depth = dx > 0 ? 2 * depth : 8 * depth;
        } else if (row == 5 && dx < 0) {
            row = 3;
            depth /= 2;
        }
        // Dozens and chances use only depth; zeros, lines and columns use only col.
        if (row == 3 || row == 5) {
            col = 0;
        } else if (row != 2) {
            depth = 0;
        }
        spotType = row;
        // The clamp holds the cursor on the table after each move.
        spotCol = Math.max(0, Math.min(row == 2 || row == 1 ? 5 : maxCol[row], col));
        spotDepth = Math.max(0, Math.min(row == 2 ? 22 : row == 3 ? 2 : row == 5 ? 5 : 0, depth));
    }

    /** A rival bets: its chip goes on the table, and a straight bet is called out. */
    static void rivalBet(Unit rival, int y) {
        // A broke rival sits the round out.
        if (rival.chips <= 0) {
            return;
        }
        int before = rival.roundBet;
        rival.placeRandomBet();
        // The chip is what placeRandomBet added, spread over the last resolved spot's pockets.
        placeChip(rival, rival.roundBet - before);
        // -1 means no straight bet to call out.
        if (calledNumber != -1) {
            bubbleTexts = new String[] { (calledNumber == 37 ? "00" : "" + calledNumber) + "!" };
            bubbleIndex = 0;
            bubbleTargetX = 120;
            bubbleTargetY = y;
            rivalBubbleW = 24;
            nextBubbleIndex = -1;
            flags |= 0x40000000;
        }
    }

    /** The last resolved spot's pockets each pay the chip back 36 / pockets times. */
    static void placeChip(Unit seat, int chip) {
        for (int i = 0; i < coveredPockets.length; ++i) {
            // Each pocket holds what the seat gets back if it wins: a chip of 10 on a split adds
            // 180 to both pockets. Multiplying first keeps 5 on a line at 30.
            seat.pending[coveredPockets[i]] += chip * 36 / coveredPockets.length;
        }
        // This counts the player's chips placed, for the statistics.
        tables[2][3] += seat == player ? 1 : 0;
    }

    /** The wheel turns, then the strip of pockets runs until the winning one stops under the marker. */
    static void spin() {
        GameRenderer.drawSpinScreen();
        listCursor.x = 64;
        listCursor.y = 24;
        ++timer;
        if (spinPhase == 1 && timer > 15) {
            // The strip scrolls 5 px per frame over 15 px cells, so one pocket every 3 frames.
            listX -= 5;
            if (listX <= -15) {
                listX = 0;
                listTop = (listTop + 1) % wheelPockets.length;
            }
            // The strip stops only after 60 frames, on a cell boundary, with the winning pocket
            // three cells in, under the marker.
            if (timer > 60 && listX == 0 && wheelPockets[(listTop + 3) % wheelPockets.length] == pocket) {
                spinPhase = 2;
                listState = 0;
                timer = 0;
            }
        } else if (spinPhase == 2 && timer > 10) {
            timer = 0;
            state = 303;
        }
    }

    /** Pays every seat on the winning pocket and records it in the history. */
    static void settleRoulette() {
        // The stake is taken before endRound, so a round without the player's bet adds no
        // statistics.
        int bets = player.roundBet;
        player.endRound();
        for (int i = 0; i < rivals.length; ++i) {
            rivals[i].endRound();
        }
        // The last 12 pockets are kept in a ring; historyCount stops at 12.
        pocketHistory[historyNext] = pocket;
        historyNext = (historyNext + 1) % pocketHistory.length;
        historyCount = Math.min(historyCount + 1, pocketHistory.length);
        String number = pocket == 37 ? "00" : "" + pocket;
        // One token per digit, so 00 gives two.
        tokens = new String[number.length()];
        for (int i = 0; i < tokens.length; ++i) {
            tokens[i] = number.substring(i, i + 1);
        }
        // A zero result shows as +$0.
        statusText = (player.delta < 0 ? "-$" : "+$") + Math.abs(player.delta);
        overlayMode = 3;
        scrollFrame = 0;
        dealAnimSprite.reset();
        if (bets > 0) {
            int[] stats = tables[2];
            ++stats[0];
            // A zero delta counts as a loss. [0] rounds, [1] wins, [2] losses, [4] net, [5] win
            // percent, [6] best.
            ++stats[player.delta > 0 ? 1 : 2];
            stats[4] += player.delta;
            stats[5] = stats[1] * 100 / stats[0];
            stats[6] = Math.max(stats[6], player.delta);
        }
    }

    /**
     * The game ends: the standings of the table. A tournament ranks each seat by what it won or
     * lost here, and pays its prize to the best one only when all its rounds were played.
     */
    static void standings(boolean allPlayed) {
        // chips on the table that were not spun go back to their seats
        Unit[] seats = { player, rivals[0], rivals[1], rivals[2] };
        for (int i = 0; i < seats.length; ++i) {
            seats[i].chips += seats[i].roundBet;
            seats[i].roundBet = 0;
        }
        standingKinds = new int[] { 4, rivals[0].kind, rivals[1].kind, rivals[2].kind };
        standingAmounts = new int[] { player.chips, rivals[0].chips, rivals[1].chips, rivals[2].chips };
        // In a tournament each seat is ranked by winnings: the player against entry money, a rival
        // against its kind's start. A kind-2 rival with 2600 stands at 600.
        if (rouletteValues[3] > 0) {
            standingAmounts[0] -= entryMoney;
            for (int i = 1; i < 4; ++i) {
                standingAmounts[i] -= rivalChips[standingKinds[i]];
            }
        }
        sortStandings(standingKinds, standingAmounts);
        // The sort is stable and the player is listed first, so a tie with a rival still gives the
        // player the prize.
        if (rouletteValues[3] > 0 && allPlayed && standingKinds[0] == 4) {
            player.chips += rouletteValues[7];
            ++tables[3][2];
        }
        resultData = standingKinds;
        overlayMode = 1;
        state = 305;
    }

    // ---------------------------------------------------------------- blackjack

    static void updateBlackjack() {
        switch (state) {
            case 100:
                betting();
                break;
            case 103:
                // the deal is done: dealer's blackjack ends every hand at once
                dealDone = false;
                // Bit 32 marks a natural and 256 a finished hand. A dealer natural finishes every
                // hand with its total.
                if ((hands[6][18] & 32) != 0) {
                    for (int h = 0; h < 6; ++h) {
                        hands[h][18] |= 256;
                        hands[h][17] = Animation.computeHandTotal(h);
                    }
                }
                handIndex = 0;
                Animation.updateActiveSeat();
                timer = 0;
                state = 105;
                break;
            case 105:
                turn();
                break;
            case 106:
                Animation.finishCardMove();
                break;
            case 107:
                Animation.showMessage(messageText, 105);
                break;
            case 109:
                Animation.dealStep();
                break;
            case 110:
                Animation.flashPenalty();
                break;
            case 111:
                Animation.animateBubble();
                break;
            case 112:
                Animation.animatePayout();
                break;
            case 113:
                Animation.animateResult();
                break;
            case 114:
                settle();
                break;
            case 115:
                startRound();
                break;
            case 122:
                Animation.showMessage(resultText, resultNextState);
                break;
            case 124:
                // shownRank updates once the rank screen leaves its step at timer 2.
                boolean rankShown = timer == 2;
                Animation.showCharacterScreen();
                if (rankShown && (timer != 2 || state != 124)) {
                    shownRank = rankIndex;
                }
                break;
            case 312:
                // the next table of a tournament: two new rivals, the player keeps the chips
                for (int seat = 0; seat < 3; seat += 2) {
                    // Seats 0 and 2 take rivals by table: table 0 gets kinds 0 and 1, table 1 gets
                    // 2 and 3, table 2 gets 0 and 1 again. Both start with fresh startChips.
                    seatData[seat][0] = (2 * tourTable + seat / 2) % 4;
                    seatData[seat][1] = startChips;
                }
                round = 0;
                state = 115;
                break;
        }
    }

    /** Betting: LEFT/RIGHT lower and raise the bet, FIRE deals, back leaves the table. */
    static void betting() {
        int[] seat = seatData[1];
        if (timer == 0) {
            timer = 1;
            if (playMode != 3 && playMode != 4) {
                // The carried bet is clamped to the table and the chips; with chips under lowBet
                // it stays lowBet, and the deal check below refuses it.
                seat[2] = Math.max(lowBet, Math.min(seat[2], Math.min(seat[1], highBet)));
            }
            placeRivalBets();
        }
        if (playMode != 3 && playMode != 4) {
            if (isKeyPressed(16 | 4096) && seat[2] != lowBet) {
                seat[2] = Math.max(lowBet, seat[2] - lowBet);
            }
            // A raise needs chips for one more step of lowBet.
            if (isKeyPressed(64 | 8192) && seat[1] - seat[2] >= lowBet && seat[2] != highBet) {
                seat[2] = Math.min(highBet, seat[2] + lowBet);
            }
        }
        Animation.drawBoard();
        Animation.drawBetBubbles(-1);
        Animation.layoutBetIcons();
        Animation.drawBetPanel();
        if (isKeyPressed(32 | 16384) && seat[1] >= seat[2]) {
            dealRound();
        } else if (isKeyPressed(32768)) {
            // At the free table the seat's chips go back to the bankroll before leaving.
            if (autoPlay) {
                autoPlayStep();
            }
            endGame();
        }
    }

    /** The rivals' bets: a random amount from lowBet to highBet that their chips allow. */
    static void placeRivalBets() {
        for (int seat = 0; seat < 3; seat += 2) {
            // A random multiple of lowBet from lowBet to highBet: with 10 and 50, r % 41 floors to
            // 0..40, giving bets 10..50. lowBet must not be 0.
            int bet = lowBet + (rng.nextInt() >>> 1) % (highBet - lowBet + 1) / lowBet * lowBet;
            // Capped by the rival's chips, so a broke rival bets 0.
            seatData[seat][2] = Math.max(0, Math.min(bet, seatData[seat][1]));
        }
    }

    /** Starts a round: shuffles, hands out the eight cards in deal order and deals from 109. */
    static void dealRound() {
        ++round;
        for (int h = 0; h < 7; ++h) {
            // A hand holds 16 card slots, [16] count, [17] final total, [18] flags (2 pair, 16
            // bubble, 32 natural, 256 done, 1024 soft).
            hands[h] = new int[19];
            stood[h] = doubledDown[h] = surrendered[h] = false;
        }
        for (int seat = 0; seat < 4; ++seat) {
            hasSplit[seat] = false;
            seatData[seat][3] = 0;
        }
        handIndex = moveCount = splitCount = extraBets = 0;
        halfPayout = busted = dealerMove = false;
        leftSeatPlaying = seatData[0][0] >= 0;
        rightSeatPlaying = seatData[2][0] >= 0;
        Animation.shuffleCards();
        // Two passes over seats 0..3; seat 3 is the dealer's hand 6. Empty seats get no card and
        // take none from the shoe.
        for (int dealt = 0; dealt < 8; ++dealt) {
            if (seatData[dealt % 4][0] >= 0) {
                int[] hand = hands[dealt % 4 * 2];
                hand[hand[16]++] = deck[cardCursor++];
            }
        }
        for (int h = 0; h < 7; h += 2) {
            if (hands[h][16] == 2) {
                if (Animation.computeHandTotal(h) == 21) {
                    // A player natural is done at once; the dealer's is left for state 103.
                    hands[h][18] |= 32 | (h < 6 ? 256 : 0);
                    hands[h][17] = 21;
                }
                // A pair is equal by value, so 10 and K can split.
                if (h < 6 && cardValues[hands[h][0] & 15] == cardValues[hands[h][1] & 15]) {
                    hands[h][18] |= 2;
                }
            }
        }
        bubblePending = (hands[2][18] & 32) != 0;
        // Seat 3 is active during the deal.
        activeSeat = 3;
        dealIndex = timer = 0;
        dealStarting = true;
        dealDone = false;
        state = 109;
    }

    /** The turn of the current hand: the player's keys, a rival's strategy or the dealer's play. */
    static void turn() {
        int next = advanceTurn();
        if (next != 105) {
            state = next;
            return;
        }
        activeSeat = seatIndex;
        Animation.drawAllHands();
        Animation.drawBetBubbles(-2);
        if (seatIndex == 1) {
            Animation.layoutActionIcons();
            Animation.drawActionPanel();
            int[] hand = hands[handIndex];
            // A double or split must come first and be covered: chips at least the bet times (2 +
            // extra bets), so 40 for a bet of 20 with none.
            boolean canRaise = moveCount == 0 && seatData[1][1] >= seatData[1][2] * (2 + extraBets);
            if (isKeyPressed(32 | 16384)) {
                hit(false);
            } else if (isKeyPressed(64 | 8192)) {
                stand();
            } else if (isKeyPressed(4 | 1024) && canRaise) {
                doubleDown();
            } else if (isKeyPressed(256 | 2048) && canRaise && (hand[18] & 2) != 0 && splitCount != 2) {
                split();
            } else if (isKeyPressed(16 | 4096) && moveCount == 0 && !hasSplit[1] && Animation.canSurrender()) {
                // surrender: half the bet back
                surrendered[handIndex] = halfPayout = true;
                hand[18] |= 256;
                timer = 0;
                state = 110;
            }
        } else if (++timer > 6) {
            timer = 0;
            if (seatIndex == 3) {
                dealerPlay();
            } else {
                rivalMove();
            }
        }
    }

    /** Moves the next card of the shoe to the current hand; a bust ends the hand with a message. */
    static void hit(boolean lastCard) {
        int[] hand = hands[handIndex];
        movingCard = deck[cardCursor++];
        hand[hand[16]++] = movingCard;
        ++moveCount;
        int total = Animation.computeHandTotal(handIndex);
        // A double's card, or 21 or more, ends the hand.
        if (lastCard || total >= 21) {
            hand[18] |= 256;
            hand[17] = total;
        }
        busted = total > 21;
        // reaching 21 with a hit shows the player's bubble
        if (total == 21 && seatIndex == 1) {
            hand[18] |= 16;
            bubblePending = true;
        }
        dealerMove = false;
        moveStarting = true;
        timer = 0;
        state = 106;
    }

    static void stand() {
        stood[handIndex] = true;
        hands[handIndex][18] |= 256;
        state = advanceTurn();
    }

    /** Double: twice the bet, one card, then the hand stands. */
    static void doubleDown() {
        doubledDown[handIndex] = true;
        // extraBets counts the player's bets beyond the first
        if (seatIndex == 1) {
            ++extraBets;
        }
        hit(true);
    }

    /** Splits the pair into this seat's two hands; each gets a second card. */
    static void split() {
        int[] hand = hands[handIndex], second = hands[handIndex + 1];
        hasSplit[seatIndex] = true;
        // splitCount is the player's: a rival's split leaves the player's split open
        if (seatIndex == 1) {
            splitCount = 2;
            ++extraBets;
        }
        // The new hand takes the pair's second card plus a fresh one. The first hand drops to one
        // card and the hit gives it a second.
        second[0] = hand[1];
        second[1] = deck[cardCursor++];
        second[16] = 2;
        hand[16] = 1;
        // The pair flag is cleared, so there is no resplit.
        hand[18] &= ~2;
        hit(false);
        // moveCount returns to 0, so the first split hand may still double.
        moveCount = 0;
    }

    /** A rival plays its hand by the strategy tables that the help shows. */
    static void rivalMove() {
        int[] hand = hands[handIndex];
        int total = Animation.computeHandTotal(handIndex);
        int up = cardValues[hands[6][1] & 15];
        // Strategy column from the dealer's up card (hands[6][1]): 2..9 map to 0..7, ten to 8, ace
        // to 9.
        int column = up == 11 ? 9 : up - 2;
        int first = cardValues[hand[0] & 15];
        int code;
        // a split or a double needs chips that cover every bet of the seat with the new one
        int[] seat = seatData[seatIndex];
        // The chips must cover the bets plus the new one: 2 bets unsplit, 3 after a split, 4 if
        // the first split hand doubled.
        boolean covered = seat[1] >= seat[2] * (hasSplit[seatIndex] ? doubledDown[seatIndex * 2] ? 4 : 3 : 2);
        // Pair row: aces row 0, tens row 1, down to twos row 9.
        if ((hand[18] & 2) != 0 && hand[16] == 2 && !hasSplit[seatIndex] && covered && pairStrategy[(first == 11 ? 0 : 11 - first) * 10 + column] == 1) {
            split();
            return;
        } else if ((hand[18] & 1024) != 0 && total <= 20) {
            // Soft row: A,9 (20) is row 0 and A,2 (13) is row 7.
            code = softStrategy[(20 - Math.max(total, 13)) * 10 + column];
        } else {
            // Hard row: totals clamped to 8..17, with 17 at row 0 and 8 or less at row 9.
            code = hardStrategy[(17 - Math.max(8, Math.min(17, total))) * 10 + column];
        }
        // Any other code, 6 included, hits, as does a double without two cards or cover.
        if (code == 4 || code == 5) {
            stand();
        } else if (code == 2 && hand[16] == 2 && covered) {
            doubleDown();
        } else {
            hit(false);
        }
    }

    /** The dealer shows the hole card and draws to 17, then the last move is shown. */
    static void dealerPlay() {
        int[] hand = hands[6];
        int total;
        while ((total = Animation.computeHandTotal(6)) < 17) {
            hand[hand[16]++] = deck[cardCursor++];
        }
        hand[17] = total;
        hand[18] |= 256;
        busted = total > 21;
        dealerMove = moveStarting = true;
        timer = 0;
        state = 106;
    }

    /** Settles every seat into seatData[seat][3] and its chips, then the payout shows. */
    static void settle() {
        int dealer = hands[6][17];
        boolean dealerNatural = (hands[6][18] & 32) != 0;
        for (int seat = 0; seat < 3; ++seat) {
            if (seatData[seat][0] < 0) {
                continue;
            }
            int result = 0;
            // A seat's hands are seat * 2, and seat * 2 + 1 when split.
            for (int h = seat * 2; h <= seat * 2 + (hasSplit[seat] ? 1 : 0); ++h) {
                int bet = seatData[seat][2] * (doubledDown[h] ? 2 : 1);
                int total = Animation.computeHandTotal(h);
                boolean natural = (hands[h][18] & 32) != 0;
                // Surrender comes first, then bust, so a player bust loses even to a dealer bust.
                // A natural pays 3:2 by integer math: a bet of 15 wins 22, and its surrender loses
                // 7.
                int won = surrendered[h] ? -bet / 2
                        : total > 21 ? -bet
                        : natural && !dealerNatural ? bet * 3 / 2
                        : dealerNatural && !natural ? -bet
                        : dealer > 21 || total > dealer ? bet
                        : total < dealer ? -bet : 0;
                result += won;
                if (seat == 1) {
                    // [0] hands, [1] wins, [2] losses, [3] pushes, [4] naturals, [5] busts, [6]
                    // net, [7] win percent, [8] best.
                    int[] stats = tables[0];
                    ++stats[0];
                    ++stats[won > 0 ? 1 : won < 0 ? 2 : 3];
                    stats[4] += natural ? 1 : 0;
                    stats[5] += total > 21 ? 1 : 0;
                    stats[6] += won;
                    stats[7] = stats[1] * 100 / stats[0];
                    stats[8] = Math.max(stats[8], won);
                }
            }
            seatData[seat][3] = result;
            seatData[seat][1] += result;
            // the tournament's standings take this round's chips before its summary shows
            for (int i = 0; i < tourCodes.length; ++i) {
                if (tourCodes[i] == seatData[seat][0]) {
                    tourAmounts[i] = seatData[seat][1];
                }
            }
        }
        sortStandings(tourCodes, tourAmounts);
        payoutOffset = timer = 0;
        state = 112;
    }

    // ---------------------------------------------------------------- lifecycle and main loop

    /** Shows the canvas and starts the loop; after a pause it resumes. */
    public void start() {
        Display.getDisplay(GloftMNCA.instance).setCurrent(this);
        // Only one loop runs; stopLoop clears thread so start() can begin a new one.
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
        // stopLoop can be reached from the loop itself (the main menu's quit), which must not join
        // its own thread.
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
            // Frames last at least 66 ms. frameDelay lengthens only the next frame.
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
        // keys holds this frame's presses only; each press counts for one frame.
        keys = keysLatched;
        keysLatched = 0;
        if (menuOpen) {
            menuInput();
        }
        screen.setClip(0, 0, 128, 160);
        if (needsRedraw) {
            needsRedraw = false;
            screen.setColor(0);
            screen.fillRect(0, 0, 128, 160);
        }
        if (state < 100) {
            updateShell();
        } else if (menuOpen) {
            // a game waits under its open menu
        } else if (state < 200 || state == 312) {
            updateBlackjack();
        } else if (state >= 300) {
            updateRoulette();
        } else if (state < 300) {
            GameLogic.updateGame();
            // a free player who cannot pay the stake, or back pressed while the machine waits for a bet
            if ((AppController.stateFlags & 8) != 0 || displayMode == 1 && state == 203 && GameLogic.isBusy() && isKeyPressed(32768)) {
                AppController.stateFlags &= ~8;
                GameLogic.releaseSprites();
                endGame();
            }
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
                    // The tip is chosen once per start-up.
                    tipIndex = (rng.nextInt() >>> 1) % 5;
                }
                showTip = true;
                runStep(step);
                GameRenderer.drawProgress(step * 16 / 10, 16);
                // Steps 0..10 take 11 frames; runStep loads in steps 0..4.
                if (++step > 10) {
                    step = 0;
                    showTip = false;
                    kindNames = new String[] { getString(4, 0), getString(4, 1), getString(4, 2), getString(4, 3) };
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
                Animation.loadTableStep();
                break;
            case 13:
                GameRenderer.drawHeaderGradient(14);
                break;
            case 9:
                endGame();
                break;
            case 7:
                GameRenderer.drawMessageScreen(screen);
                // The message holds for 20 frames before a key leaves it.
                if (frameCounter > 20 && keys != 0) {
                    state = 3;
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
            // LEFT wraps back by adding length - 1.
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
        GameRenderer.drawStatistics();
        if (isKeyDown(32768)) {
            setMainMenu();
        }
    }

    // ---------------------------------------------------------------- casino floor

    /** Loads the floor: its art, then its objects from floor.bin, one AnimSprite.load record each. */
    static void loadFloor() {
        if (step == 0) {
            floorSheet = loadSprite(112);
            chipSheet = loadSprite(113);
        } else if (step == 1) {
            byte[] data = readResource("/floor.bin");
            BSprite objects = loadSprite(126);
            // Each object is a 31-byte record; a trailing partial record is ignored.
            sprites = new AnimSprite[data.length / 31];
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = new AnimSprite();
                sprites[i].frames = objects;
                sprites[i].load(data, i * 31);
                sprites[i].setAnim(sprites[i].values[0]);
            }
            AppController.levels = sprites;
            // Four areas of 256 px each; an object's x must be under 1024 for areaOf.
            areaEnds = new int[] { 256, 512, 768, 1024 };
        }
        areaNumber = selectedArea + 1;
        GameRenderer.drawProgress(step * 8, 16);
        if (++step > 2) {
            step = 0;
            selectObject(currentSprite);
            slideOffset = cameraTargetX;
            state = 3;
        }
    }

    /** The area that holds floor position x; area k ends at areaEnds[k]. */
    static int areaOf(int x) {
        int area = 0;
        // x must be below the last end, or the index runs past areaEnds.
        while (x >= areaEnds[area]) {
            ++area;
        }
        return area;
    }

    /** Selects floor object i and aims the camera at it, inside its area. */
    static void selectObject(int i) {
        previousSprite = currentSprite;
        currentSprite = i;
        selectedArea = areaOf(sprites[i].x);
        int[] bounds = sprites[i].getBounds();
        int areaStart = selectedArea == 0 ? 0 : areaEnds[selectedArea - 1];
        // The camera centres on the object, held inside its area: an object centred at 300 in area
        // 1 gives 236, raised to 256.
        cameraTargetX = Math.max(areaStart, Math.min(areaEnds[selectedArea] - 128, (bounds[0] + bounds[2]) / 2 - 64));
        scrollIndex = 0;
        lastScrollTime = 0L;
    }

    /** LEFT/RIGHT move through the objects and into the open areas, FIRE enters, back saves and leaves. */
    static void updateFloor() {
        if (isBroke()) {
            loadResources(14);
            resetMenu();
            openMenu(new String[] { getString(3, 56), getString(3, 58) }, 36, 32, 80, 84, new int[] { 100, 0, 5 }, 13);
            return;
        }
        if (!busy) {
            int next = currentSprite + (isKeyPressed(16 | 4096) ? -1 : isKeyPressed(64 | 8192) ? 1 : 0);
            // Moving is allowed only onto objects in open areas.
            if (next != currentSprite && next >= 0 && next < sprites.length && areaOf(sprites[next].x) <= unlockedLevel) {
                selectObject(next);
            } else if (next > currentSprite && next < sprites.length) {
                // a locked area: the notice names it
                messageText = getString(4, 47 + areaOf(sprites[next].x)) + ": " + getString(4, 29);
                frameCounter = 0;
                state = 7;
            } else if (isKeyPressed(32 | 16384)) {
                enterObject(sprites[currentSprite].values);
            } else if (isKeyPressed(32768)) {
                writeSave();
                state = 1;
                return;
            }
        }
        // The camera slides at most 16 px per frame; input waits until it arrives.
        slideOffset += Math.max(-16, Math.min(16, cameraTargetX - slideOffset));
        busy = slideOffset != cameraTargetX;
        cameraX = slideOffset;
        GameRenderer.drawGameScreen();
    }

    /** Starts the game of the selected object with the values of its record. */
    static void enterObject(int[] values) {
        // This counts tables entered (kinds 0..3).
        tables[3][6] += values[1] < 4 ? 1 : 0;
        areaNumber = variant = selectedArea + 1;
        AppController.levelIndex = currentSprite;
        AppController.levelNum = areaNumber;
        step = 0;
        // values[1]: 0 roulette, 1 blackjack, 2 video poker, 3 rival duel.
        switch (values[1]) {
            case 0:
                singleZero = values[2] == 0;
                rouletteValues = values;
                // A tournament takes its entry fee, values[6], up front.
                if (values[3] > 0) {
                    player.chips -= values[6];
                }
                state = 300;
                break;
            case 1:
                playMode = values[3];
                lowBet = values[4];
                highBet = values[5];
                tableFee = values[6];
                tablePrize = values[7];
                maxRounds = values[8];
                charIndex = selectedArea;
                autoPlay = playMode == 0;
                frozen = false;
                // Each blackjack seat starts with ten minimum bets.
                startChips = 10 * lowBet;
                fallbackBet = lowBet;
                // values[2] is the number of tables of a tournament: more than one is the
                // multi-table tournament (gameMode 0), else one table (gameMode 1)
                tourTables = values[2];
                gameMode = tourTables > 1 ? 0 : 1;
                tourTable = 0;
                tourCodes = new int[] { 4, 0, 1, 2, 3 };
                tourAmounts = new int[] { startChips, startChips, startChips, startChips, startChips };
                chances = 1;
                state = 8;
                break;
            case 2:
            case 3:
                // A rival (type 3) plays a video poker duel: GameLogic reads settings[1] == 3, the
                // rival's type, to give the duel the rival's rule code {1, 56, 16, 58}[variant].
                AppController.variant = selectedArea;
                AppController.bonusLevel = values[1] == 3 ? 1 : 0;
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
        // Digits map to bits 0..9; * to bit 17 and # to bit 18.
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
            // getGameAction may throw on an invalid code, which then maps to no key.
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
            // Only the high direction and FIRE bits are kept here.
            pressedKeys = mask & ~1023;
        }
        // ORed in, so several presses within one frame all count.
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
            // Id and choice are read before resetMenu, because menuChosen may open another menu.
            int id = menuId, choice = menuIndex;
            resetMenu();
            menuChosen(id, choice);
        }
        // The game under the menu never sees the keys the menu used.
        keys = 0;
    }

    static void menuChosen(int id, int choice) {
        if (id == 13) {
            // game over: start the career anew, or quit to the main menu
            if (choice == 0) {
                newCareer();
                state = 3;
            } else {
                state = 1;
            }
        } else if (id == 15) {
            // result: continue, save, exit; a won duel or a better rank shows the unlock screen first
            if (state >= 200) {
                // video poker's series: its rival and outcome
                won = AppController.playerWon;
                charIndex = AppController.variant;
                playMode = AppController.gameMode == 2 ? 2 : 1;
                // Career [3] counts duels won, [2] other series won.
                tables[3][playMode == 2 ? 3 : 2] += won ? 1 : 0;
                chances = 1;
                autoPlay = false;
            }
            if (choice == 1) {
                writeSave();
            }
            if (choice == 2) {
                // a won rival duel opens the next area, or ends the story, as the unlock screen does
                if (playMode == 2 && won) {
                    // Beating the last rival (3) ends the story (stage 18); any other opens the
                    // next area.
                    if (charIndex == 3) {
                        storyStage = 18;
                    } else {
                        unlockedLevel = Math.max(unlockedLevel, charIndex + 1);
                    }
                }
                endGame();
                state = 1;
            } else if (playMode == 2 ? won : hasUnlock()) {
                returnState = 9;
                timer = 0;
                state = 124;
            } else {
                endGame();
            }
        } else if (id == MENU_MAIN) {
            switch (choice) {
                case 0:
                    state = 2;
                    break;
                case 1:
                    prevState = 1;
                    state = 5;
                    break;
                case 2:
                    recordCareer();
                    tableIndex = tablePage = 0;
                    state = 6;
                    break;
                case 3:
                    // destroy saves before the MIDlet ends.
                    destroy();
                    GloftMNCA.instance.notifyDestroyed();
                    break;
            }
        }
    }

    static void newCareer() {
        player.chips = START_MONEY;
        unlockedLevel = charIndex = storyStage = shownHints = 0;
        shownRank = 2;
        tables = new int[][] { new int[9], new int[7], new int[7], new int[7] };
        selectObject(0);
        slideOffset = cameraTargetX;
        writeSave();
    }

    static void drawMenu() {
        GameRenderer.drawMenuBox(screen, menuX, menuY, menuW, menuH);
        // A single item shows as wrapped text, without a cursor.
        if (menuItems.length == 1) {
            font.setPaletteIndex(0);
            font.drawWrappedText(screen, menuItems[0], menuX + menuW / 2, menuY + 6, menuW - 8, 17);
            return;
        }
        // Rows 14 px apart, centred in the box: 4 items start 21 px above its middle.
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
            // read returns -1 at the end, which stops the loop.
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
        // The first 256 bytes are the character map, and the sprite data follows them.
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
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | data[offset + 3] << 24;
    }

    /** Shared load steps 0..10: fonts, then the interface sheets; a loaded piece stays loaded. */
    static void runStep(int n) {
        switch (n) {
            // Each piece loads only while null, so repeating a step costs nothing. Names set
            // together share one object.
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
                    backdrop = new AnimSprite(loadSprite(120), 0, 56, null);
                }
                break;
        }
    }

    // ---------------------------------------------------------------- text

    /** String (section, index) of the text tables /text0.txt../text4.txt; never null. */
    static String getString(int section, int index) {
        if (strings[section] == null) {
            Vector lines = new Vector();
            // A missing file throws inside the try, leaving a table of one empty line.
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
                // A literal backslash-n in the text becomes a line break.
                table[i] = replace((String) lines.elementAt(i), "\\n", "\n");
            }
            strings[section] = table;
        }
        // An index out of range gives "" instead of throwing.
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

    /** Plays /snd<id>.wav if it is there; no sound file or device never stops the game. */
    static void playSound(int id, int loops) {
        try {
            InputStream in = Game.class.getResourceAsStream("/snd" + id + ".wav");
            if (in != null) {
                // Any failure of the media API is caught, so sound never stops the game.
                Player player = Manager.createPlayer(in, "audio/x-wav");
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    /** Starts tune id unless it is the one playing. */
    static void playTune(int id) {
        // The tune that is already playing is not restarted.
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

    /**
     * The career's page of the statistics: rivals beaten (each opens an area, the last ends the
     * story), areas open, money now and best.
     */
    static void recordCareer() {
        int[] career = tables[3];
        // Areas open is unlockedLevel + 1, so level 2 gives 3. Rivals beaten counts one more once
        // the story has ended.
        career[0] = career[1] = unlockedLevel;
        ++career[1];
        career[0] += storyStage == 18 ? 1 : 0;
        career[4] = player.chips;
        career[5] = Math.max(career[5], player.chips);
    }

    /** Keeps the career in the record store: money, areas, rival, story, hints and statistics. */
    static void writeSave() {
        // The career page is refreshed first, so the saved statistics are current.
        recordCareer();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order must match readSave field by field.
            out.writeInt(player.chips);
            out.writeInt(unlockedLevel);
            out.writeInt(charIndex);
            out.writeInt(storyStage);
            out.writeInt(shownHints);
            out.writeInt(shownRank);
            for (int t = 0; t < tables.length; ++t) {
                for (int i = 0; i < tables[t].length; ++i) {
                    out.writeInt(tables[t][i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("GloftMNCA", true);
            // The career is kept in record 1: added the first time, overwritten after.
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
                // A short record stops with an exception partway, leaving the fields not read as
                // they were.
                player.chips = in.readInt();
                unlockedLevel = in.readInt();
                charIndex = in.readInt();
                storyStage = in.readInt();
                shownHints = in.readInt();
                shownRank = in.readInt();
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

    /** The display mode: 2 while a loading bar shows, 1 in play. */
    static void setDisplayMode(int mode) {
        displayMode = mode;
    }

    // ---------------------------------------------------------------- casino floor, tables and career

    /**
     * Ends the current hand when it stands, busts or reaches 21 (not the dealer's, who plays at
     * once), moves on to the next hand in play and returns the state to go on with: 105, or 114
     * when every hand and the dealer are done.
     */
    static int advanceTurn() {
        int[] hand = hands[handIndex];
        int total = Animation.computeHandTotal(handIndex);
        // Only seat hands end at 21 here; the dealer plays out in dealerPlay.
        if (handIndex < 6 && total >= 21) {
            hand[18] |= 256;
        }
        if ((hand[18] & 256) != 0) {
            hand[17] = total;
            moveCount = 0;
            // updateActiveSeat moves handIndex on; past the dealer's hand 6 the round settles.
            Animation.updateActiveSeat();
        }
        return handIndex > 6 ? 114 : 105;
    }

    /** The next round's betting; the free table's rivals come and go. */
    static void startRound() {
        Animation.unseatRandomRivals();
        Animation.seatRandomRivals();
        timer = 0;
        state = 100;
    }

    /** A round can start while the player's money covers the table minimum and rounds remain. */
    static boolean canBet() {
        // The free table checks the seat's chips, the others the bankroll. A maxRounds of 0 means
        // no limit.
        return (autoPlay ? seatData[1][1] : player.chips) >= lowBet && (maxRounds == 0 || round < maxRounds);
    }

    /** The free table's chips no longer cover its minimum: save and go back to the floor. */
    static void autoNextRound() {
        writeSave();
        endGame();
    }

    /** The free table plays with the bankroll itself: the chips go back to it after each hand. */
    static void autoPlayStep() {
        player.chips = seatData[1][1];
    }

    static void redrawTable() {
        refreshScreen();
    }

    /** The next frame starts from a cleared screen and redraws all of it. */
    static void refreshScreen() {
        needsRedraw = true;
    }

    /** After a round's end: timers restart; a final round announced on the summary is played. */
    static void onStateChanged() {
        timer = 0;
        payoutOffset = 0;
        // A final round announced on the payout summary goes straight to the next round.
        if (finalRound && state == 112) {
            finalRound = false;
            state = 115;
        }
        clearPending();
    }

    /** The bankroll at the table's start. */
    static void setBalance(int amount) {
        entryMoney = amount;
    }

    /** Settles a challenge on the bankroll: a win pays the prize. */
    static void applyWinnings() {
        if (won) {
            player.chips += tablePrize;
        }
        if (playMode == 2 && won) {
            ++tables[3][3];
        } else if (playMode == 1 && won) {
            ++tables[3][2];
        }
    }

    static void saveResult(int mode) {
        writeSave();
    }

    /**
     * True when the player's money now ranks above a rival that the rank screen has not shown.
     * rankIndex is the player's place among the rivals (0 the first); standingKinds/Prices are
     * the standings that the rank screen draws.
     */
    static boolean hasUnlock() {
        // The player is code 4 against the four rivals' starting money. With 1000, against 500,
        // 1000, 2000 and 5000, the player stays ahead of the equal rival and places 2, the initial
        // shownRank.
        standingKinds = new int[] { 4, 0, 1, 2, 3 };
        standingAmounts = new int[] { player.chips, rivalChips[0], rivalChips[1], rivalChips[2], rivalChips[3] };
        sortStandings(standingKinds, standingAmounts);
        for (rankIndex = 0; standingKinds[rankIndex] != 4; ++rankIndex) {
        }
        // True only for a place better than the last one shown.
        return rankIndex < shownRank;
    }

    /** Sorts standings by money, the richest first; codes follow their amounts. */
    static void sortStandings(int[] codes, int[] amounts) {
        for (int i = 1; i < codes.length; ++i) {
            // Insertion sort, moving only on strictly more, so equal amounts keep their order.
            for (int j = i; j > 0 && amounts[j] > amounts[j - 1]; --j) {
                int code = codes[j], amount = amounts[j];
                codes[j] = codes[j - 1];
                amounts[j] = amounts[j - 1];
                codes[j - 1] = code;
                amounts[j - 1] = amount;
            }
        }
    }

    static void prepareResultMenu() {
        continueLabel = getString(3, 63);
        saveLabel = getString(3, 202);
        exitLabel = getString(3, 203);
        clearPending();
    }

    static void prepareGameOverMenu() {
        clearPending();
    }

    /** The view that a menu sits on; 14 is the game-over screen (state 13), the game is left. */
    static void loadResources(int view) {
        if (view == 14) {
            Animation.releaseSprites();
            GameLogic.releaseSprites();
            state = 13;
        }
    }

    /** A duel chain goes on: the next rival sits down and the table loads again. */
    static void nextOpponent() {
        // The rival index runs 0..3 and wraps.
        charIndex = (charIndex + 1) % 4;
        frozen = false;
        step = 0;
        state = 8;
    }

    /**
     * After the summary of a tournament's round: after the table's last round the next
     * table follows (state 312 after the banner), or the tournament ends.
     */
    static void nextTournamentRound() {
        // More rounds remain at this table while the chips cover the minimum.
        if (round < maxRounds && seatData[1][1] >= lowBet) {
            state = 115;
        } else if (++tourTable < tourTables && seatData[1][1] >= lowBet) {
            summaryAnimating = true;
            resultSprite = characterSprite;
            resultSprite.setAnim(4);
            resultSprite.x = 64;
            resultSprite.y = 80;
            resultSprite.frameIndex = 0;
        } else {
            won = tourCodes[0] == 4;
            state = 113;
        }
        onStateChanged();
    }

    /** Leaves a game: frees its sprites and returns to the floor, with the player's money kept. */
    static void endGame() {
        Animation.releaseSprites();
        GameLogic.releaseSprites();
        resetMenu();
        // Saved here, so money won at the table is kept.
        writeSave();
        state = 3;
    }

    static void clearArea(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    static void drawPanelBackground(Graphics g, int x, int y, int w, int h) {
        clearArea(g, x, y, w, h);
    }

    /** Table x of bet spot (type, col); the zeros, the number grid and its edge, the side bets. */
    static int spotX(int type, int col) {
        switch (type) {
            case 0:
                // Coordinates are on the 92x210 table image, at cell centres: grid col 2, depth 4
                // gives 27, 64, the centre of the cell drawn at 18, 58.
                return singleZero ? 27 : 13 + 14 * col;
            case 1:
                return 4 + 9 * col;
            case 2:
                return 9 + 9 * col;
            case 4:
                return 9 + 18 * col;
            default:
                return type == 3 ? 64 : 82;
        }
    }

    /** Table y of bet spot (type, depth). */
    static int spotY(int type, int depth) {
        switch (type) {
            case 0:
                return 26;
            case 1:
                return 200;
            case 2:
                return 40 + 6 * depth;
            case 3:
                return 58 + 48 * depth;
            default:
                return type == 4 ? 184 : 46 + 24 * depth;
        }
    }

    /**
     * The pockets that bet spot (type, col, depth) covers go to coveredPockets, its category to
     * betCategory: 0 straight, 1 split, 2 street, 3 corner, 4 line, 5 dozen or column, 6 even
     * chance. The number grid has 3 numbers across (col 0, 2, 4; odd = between two) and 12 down
     * (depth 0, 2 .. 22; odd = between two); col 5 is its edge: a street, or a line between two.
     */
    static void resolveSpot(int type, int col, int depth) {
        Vector covered = new Vector();
        int category = 0;
        for (int n = 1; n <= 36; ++n) {
            int across = (n - 1) % 3, down = (n - 1) / 3;
            boolean in;
            switch (type) {
                // Six lines of two rows each: col 0 is 1..6, col 5 is 31..36.
                case 1:
                    in = down / 2 == col;
                    break;
                // An even col and depth is a straight and an odd one a split; both odd is a
                // corner. Col 5 is a street, or a line of 6 at an odd depth: col 1, depth 1 gives
                // 1, 2, 4, 5.
                case 2:
                    in = (col == 5 || Math.abs(2 * across - col) <= 1) && Math.abs(2 * down - depth) <= 1;
                    break;
                // Dozen depth 0..2 covers rows 0-3, 4-7, 8-11.
                case 3:
                    in = down / 4 == depth;
                    break;
                case 4:
                    in = across == col;
                    break;
                // Depth 0..5: 1-18, even, red, black, odd, 19-36.
                case 5:
                    int red = 0;
                    for (int i = 0; i < RED.length; ++i) {
                        red |= RED[i] == n ? 1 : 0;
                    }
                    int[] chance = { n <= 18 ? 1 : 0, 1 - n % 2, red, 1 - red, n % 2, n > 18 ? 1 : 0 };
                    in = chance[depth] == 1;
                    break;
                default:
                    in = false;
            }
            if (in) {
                covered.addElement(new Integer(n));
            }
        }
        // Zero col 0 is 0, col 2 is 00 (37), col 1 is both.
        if (type == 0) {
            covered.addElement(new Integer(col == 2 ? 37 : 0));
            if (col == 1) {
                covered.addElement(new Integer(37));
            }
        }
        coveredPockets = new int[covered.size()];
        for (int i = 0; i < coveredPockets.length; ++i) {
            coveredPockets[i] = ((Integer) covered.elementAt(i)).intValue();
        }
        int[] categories = { 0, 1, 2, 3, 0, 4, 0, 0, 0, 0, 0, 5 };
        // By count: 1 straight, 2 split, 3 street, 4 corner, 6 line, 12 dozen or column, 18 even
        // chance.
        betCategory = coveredPockets.length == 18 ? 6 : categories[coveredPockets.length - 1];
    }

    /** The result overlay: the standings of the table. */
    static void drawResultPanel(Graphics g, Object standings) {
        g.setClip(0, 0, 128, 160);
        clearArea(g, 10, 20, 108, 40 + 10 * standingKinds.length);
        g.setColor(0xffffff);
        g.drawRect(10, 20, 108, 40 + 10 * standingKinds.length);
        font.setPaletteIndex(1);
        font.drawText(g, getString(3, 71), 64, 24, 17);
        GameRenderer.drawStandingsTable(12);
        clearArea(g, 0, 140, 128, 20);
        smallFont.drawText(g, getString(3, 53), 64, 150, 33);
    }

    /** One bit per group and entry: group 2 holds the seat kinds 0..4. */
    static int getBitMask(int group, int index) {
        // Group 2, index 4 is bit 20.
        return 1 << (group * 8 + index);
    }

    /** The message banner draws through the image cache. */
    static void initBanner() {
        bannerSheet.setCacheSlot(0);
    }

    /** Paints the roulette table's betting cells once into an image. */
    static void loadBackground() {
        background = Image.createImage(92, 210);
        Graphics g = background.getGraphics();
        g.setColor(colorTable[0][1]);
        g.fillRect(0, 0, 92, 210);
        for (int row = 0; row <= (singleZero ? 0 : 2); row += 2) {
            GameRenderer.drawBetCell(g, 27 * row / 2, 20, 0, row, 0, false);
        }
        for (int c = 0; c < 12; ++c) {
            for (int r = 0; r < 3; ++r) {
                GameRenderer.drawBetCell(g, 18 * r, 34 + 12 * c, 2, 2 * r, 2 * c, false);
            }
        }
        for (int i = 0; i < 6; ++i) {
            if (i < 3) {
                GameRenderer.drawBetCell(g, 18 * i, 178, 4, i, 0, false);
                GameRenderer.drawBetCell(g, 56, 34 + 48 * i, 3, 0, i, false);
            }
            GameRenderer.drawBetCell(g, 74, 34 + 24 * i, 5, 0, i, false);
        }
    }

    /** A rival's bubble closes; a next one (index at x, y) follows unless index is negative. */
    static void setBubbleState(int index, int x, int y) {
        if (index >= 0) {
            bubbleIndex = index;
            bubbleTargetX = x;
            bubbleTargetY = y;
            flags |= 0x40000000;
        }
    }

    /** The floor starts again at area stage's first object. */
    static void setStage(int stage) {
        currentSprite = previousSprite = 0;
        // The floor starts on the first object in an area at or past stage, else on the last
        // object.
        while (currentSprite < sprites.length - 1 && areaOf(sprites[currentSprite].x) < stage) {
            ++currentSprite;
        }
        selectedArea = stage;
    }

    /** No table or machine of the floor takes the player's money any more. */
    static boolean isBroke() {
        for (int i = 0; i < sprites.length; ++i) {
            // Only roulette, blackjack and poker count, each by its minimum values[4]; duels
            // don't.
            if (sprites[i].values[1] <= 2 && player.chips >= sprites[i].values[4]) {
                return false;
            }
        }
        return true;
    }

    /** The intro's step: the next seat's player walks to the table with its chip. */
    static void showSprite(int step) {
        introVisible[step] = true;
        // Each intro step shows the seat's kind together with the player's (4).
        introMask = getBitMask(2, step < rivalKinds.length ? rivalKinds[step] : 4) | getBitMask(2, 4);
    }

    /** After the ending, mode 1: the career is saved and the game starts again at the main menu. */
    static void startMode(int mode) {
        writeSave();
        state = mode;
    }
}
