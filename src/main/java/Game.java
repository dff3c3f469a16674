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
    static int tuneId = -1, displayMode;

    // casino floor
    static int currentSprite, previousSprite, cursorX, selectedSlot, slideOffset, scrollIndex;
    static int[] slotPos;
    static long lastScrollTime;
    static Unit player;

    // blackjack
    static int charType, chances, lastBet, savedChips, variant, charIndex, defaultBet, lowBet, highBet, maxRounds, payoutBase, fallbackBet, round, cardCursor, activeSeat, multiplierLevel, handIndex, seatIndex, bubbleAnim, dealIndex, splitSeat, dealerTotal, splitCount, moveCount, blinkTimer, arrowHand, movingCard, messageIcon, payoutOffset, slideX, unlockedLevel, rankIndex;
    static int[] iconFrames, resultCodes, resultAmounts, tourCodes, tourAmounts;
    static int[] cardValues = { 0, 11, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10 };
    // table layout: chip markers per seat 0..2, cards per hand 0..6 and per seat 0..3
    static int[] seatX = { 100, 56, 8 }, seatY = { 88, 76, 88 };
    static int[] cardX = { 96, 106, 34, 66, 4, 14, 50, 0 }, cardSpread = { 20, 20, 24, 24, 20, 20, 40, 0 };
    static int[] cardY = { 56, 92, 56, 18 }, cardStepY = { 2, 0, 2, 0 }, clipOffsetY = new int[4], clipExtraHeight = { 26, 26, 26, 26 };
    static boolean[] marks, holdFlags, stickyFlags, doubled;
    static int[][] hands, seatData = new int[4][4];
    static byte[] deck = new byte[52];
    static Random rng = new Random(), random = rng;
    static int entryMoney, tourTable, tourTables, shownRank = 2;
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
    static int[] maxSpread, maxDamage, baseDamage, multipliers, multiplierIndex, targets;
    static String[] nameTable;
    // the four rivals' money, also their places in the ranking
    static int[] hpTable = { 500, 1000, 2000, 5000 };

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
        // the shoe: one deck, each card (suit << 4) | rank, rank 1 the ace
        for (int card = 0; card < 52; ++card) {
            deck[card] = (byte) (card / 13 << 4 | card % 13 + 1);
        }
        BSprite.initCaches(new int[] { 256 });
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
                boolean rankShown = timer == 2;
                Animation.showCharacterScreen();
                if (rankShown && (timer != 2 || state != 124)) {
                    shownRank = rankIndex;
                }
                break;
            case 312:
                // the next table of a tournament: two new rivals, the player keeps the chips
                for (int seat = 0; seat < 3; seat += 2) {
                    seatData[seat][0] = (2 * tourTable + seat / 2) % 4;
                    seatData[seat][1] = defaultBet;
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
            if (charType != 3 && charType != 4) {
                seat[2] = Math.max(lowBet, Math.min(seat[2], Math.min(seat[1], highBet)));
            }
            placeRivalBets();
        }
        if (charType != 3 && charType != 4) {
            if (isKeyPressed(16 | 4096) && seat[2] != lowBet) {
                seat[2] = Math.max(lowBet, seat[2] - lowBet);
            }
            if (isKeyPressed(64 | 8192) && seat[1] - seat[2] >= lowBet && seat[2] != highBet) {
                seat[2] = Math.min(highBet, seat[2] + lowBet);
            }
        }
        Animation.drawBoard();
        Animation.drawBidBubbles(-1);
        Animation.layoutLabels();
        Animation.drawPanel();
        if (isKeyPressed(32 | 16384) && seat[1] >= seat[2]) {
            dealRound();
        } else if (isKeyPressed(32768)) {
            if (autoPlay) {
                autoPlayStep();
            }
            endGame();
        }
    }

    /** The rivals' bets: a random amount from lowBet to highBet that their chips allow. */
    static void placeRivalBets() {
        for (int seat = 0; seat < 3; seat += 2) {
            int bet = lowBet + (rng.nextInt() >>> 1) % (highBet - lowBet + 1) / lowBet * lowBet;
            seatData[seat][2] = Math.max(0, Math.min(bet, seatData[seat][1]));
        }
    }

    /** Starts a round: shuffles, hands out the eight cards in deal order and deals from 109. */
    static void dealRound() {
        ++round;
        for (int h = 0; h < 7; ++h) {
            hands[h] = new int[19];
            holdFlags[h] = stickyFlags[h] = marks[h] = false;
        }
        for (int seat = 0; seat < 4; ++seat) {
            doubled[seat] = false;
            seatData[seat][3] = 0;
        }
        handIndex = moveCount = splitCount = 0;
        halfPayout = specialHand = dealerMove = false;
        leftSeatPlaying = seatData[0][0] >= 0;
        rightSeatPlaying = seatData[2][0] >= 0;
        Animation.shuffleCards();
        for (int dealt = 0; dealt < 8; ++dealt) {
            if (seatData[dealt % 4][0] >= 0) {
                int[] hand = hands[dealt % 4 * 2];
                hand[hand[16]++] = deck[cardCursor++];
            }
        }
        for (int h = 0; h < 7; h += 2) {
            if (hands[h][16] == 2) {
                if (Animation.computeHandTotal(h) == 21) {
                    hands[h][18] |= 32 | (h < 6 ? 256 : 0);
                    hands[h][17] = 21;
                }
                if (h < 6 && cardValues[hands[h][0] & 15] == cardValues[hands[h][1] & 15]) {
                    hands[h][18] |= 2;
                }
            }
        }
        bubblePending = (hands[2][18] & 32) != 0;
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
        Animation.drawBidBubbles(-2);
        if (seatIndex == 1) {
            Animation.layoutActionIcons();
            Animation.drawActionPanel();
            int[] hand = hands[handIndex];
            boolean canRaise = moveCount == 0 && seatData[1][1] >= seatData[1][2] * (2 + multiplierLevel);
            if (isKeyPressed(32 | 16384)) {
                hit(false);
            } else if (isKeyPressed(64 | 8192)) {
                stand();
            } else if (isKeyPressed(4 | 1024) && canRaise) {
                doubleDown();
            } else if (isKeyPressed(256 | 2048) && canRaise && (hand[18] & 2) != 0 && splitCount != 2) {
                split();
            } else if (isKeyPressed(16 | 4096) && moveCount == 0 && !doubled[1] && Animation.canSurrender()) {
                // surrender: half the bet back
                marks[handIndex] = halfPayout = true;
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
        if (lastCard || total >= 21) {
            hand[18] |= 256;
            hand[17] = total;
        }
        specialHand = total > 21;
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
        holdFlags[handIndex] = true;
        hands[handIndex][18] |= 256;
        state = advanceTurn();
    }

    /** Double: twice the bet, one card, then the hand stands. */
    static void doubleDown() {
        stickyFlags[handIndex] = true;
        hit(true);
    }

    /** Splits the pair into this seat's two hands; each gets a second card. */
    static void split() {
        int[] hand = hands[handIndex], second = hands[handIndex + 1];
        doubled[seatIndex] = true;
        splitCount = 2;
        second[0] = hand[1];
        second[1] = deck[cardCursor++];
        second[16] = 2;
        hand[16] = 1;
        hand[18] &= ~2;
        hit(false);
        moveCount = 0;
    }

    /** A rival plays its hand by the strategy tables that the help shows. */
    static void rivalMove() {
        int[] hand = hands[handIndex];
        int total = Animation.computeHandTotal(handIndex);
        int up = cardValues[hands[6][1] & 15];
        int column = up == 11 ? 9 : up - 2;
        int first = cardValues[hand[0] & 15];
        int code;
        if ((hand[18] & 2) != 0 && hand[16] == 2 && !doubled[seatIndex] && ruleTableC[(first == 11 ? 0 : 11 - first) * 10 + column] == 1) {
            split();
            return;
        } else if ((hand[18] & 1024) != 0 && total <= 20) {
            code = ruleTableB[(20 - Math.max(total, 13)) * 10 + column];
        } else {
            code = ruleTableA[(17 - Math.max(8, Math.min(17, total))) * 10 + column];
        }
        if (code == 4 || code == 5) {
            stand();
        } else if (code == 2 && hand[16] == 2 && seatData[seatIndex][1] >= 2 * seatData[seatIndex][2]) {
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
        specialHand = total > 21;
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
            for (int h = seat * 2; h <= seat * 2 + (doubled[seat] ? 1 : 0); ++h) {
                int bet = seatData[seat][2] * (stickyFlags[h] ? 2 : 1);
                int total = Animation.computeHandTotal(h);
                boolean natural = (hands[h][18] & 32) != 0;
                int won = marks[h] ? -bet / 2
                        : total > 21 ? -bet
                        : natural && !dealerNatural ? bet * 3 / 2
                        : dealerNatural && !natural ? -bet
                        : dealer > 21 || total > dealer ? bet
                        : total < dealer ? -bet : 0;
                result += won;
                if (seat == 1) {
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
        }
        payoutOffset = timer = 0;
        state = 112;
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
        } else if (state < 300) {
            GameLogic.updateGame();
            // a free player who cannot pay the stake, or back pressed while the machine waits
            if ((AppController.stateFlags & 8) != 0 || displayMode == 1 && GameLogic.isBusy() && isKeyPressed(32768)) {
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
                    count = (rng.nextInt() >>> 1) % 5;
                }
                counting = true;
                runStep(step);
                GameRenderer.drawProgress(step * 16 / 10, 16);
                if (++step > 10) {
                    step = 0;
                    counting = false;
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
                Animation.advanceScreen();
                break;
            case 13:
                GameRenderer.drawHeaderGradient(14);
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
                defaultBet = 10 * lowBet;
                fallbackBet = lowBet;
                // values[2] is the number of tables of a tournament: more than one is the
                // multi-table tournament (gameMode 0), else one table (gameMode 1)
                tourTables = values[2];
                gameMode = tourTables > 1 ? 0 : 1;
                tourTable = 0;
                tourCodes = new int[] { 4, 0, 1, 2, 3 };
                tourAmounts = new int[] { defaultBet, defaultBet, defaultBet, defaultBet, defaultBet };
                chances = 1;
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
                charType = AppController.gameMode == 2 ? 2 : 1;
                chances = 1;
                autoPlay = false;
            }
            if (choice == 1) {
                writeSave();
            }
            if (choice == 2) {
                endGame();
                state = 1;
            } else if (charType == 2 && won || hasUnlock()) {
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

    static void newCareer() {
        player.hp = START_MONEY;
        unlockedLevel = charIndex = storyStage = shownHints = 0;
        shownRank = 2;
        tables = new int[][] { new int[9], new int[7], new int[7], new int[7] };
        currentSprite = previousSprite = 0;
        writeSave();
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
            out.writeInt(shownRank);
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
    static void setState(int mode) {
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
        if (handIndex < 6 && total >= 21) {
            hand[18] |= 256;
        }
        if ((hand[18] & 256) != 0) {
            hand[17] = total;
            moveCount = 0;
            Animation.updateActiveSeat();
        }
        return handIndex > 6 ? 114 : 105;
    }

    /** The next round's betting; the free table's rivals come and go. */
    static void startRound() {
        Animation.clearRandomCards();
        Animation.pickRandomCards();
        timer = 0;
        state = 100;
    }

    /** A round can start while the player's money covers the table minimum and rounds remain. */
    static boolean canBet() {
        return (autoPlay ? seatData[1][1] : player.hp) >= lowBet && (maxRounds == 0 || round < maxRounds);
    }

    /** The free table's chips no longer cover its minimum: save and go back to the floor. */
    static void autoNextRound() {
        writeSave();
        endGame();
    }

    /** The free table plays with the bankroll itself: the chips go back to it after each hand. */
    static void autoPlayStep() {
        player.hp = seatData[1][1];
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
            player.hp += payoutBase;
        }
        if (charType == 2 && won) {
            ++tables[3][3];
        } else if (charType == 1 && won) {
            ++tables[3][2];
        }
    }

    static void saveResult(int mode) {
        writeSave();
    }

    /**
     * True when the player's money now ranks above a rival that the rank screen has not shown.
     * rankIndex is the player's place among the rivals (0 the first); sequenceKinds/Prices are
     * the standings that the rank screen draws.
     */
    static boolean hasUnlock() {
        sequenceKinds = new int[] { 4, 0, 1, 2, 3 };
        sequencePrices = new int[] { player.hp, hpTable[0], hpTable[1], hpTable[2], hpTable[3] };
        sortStandings(sequenceKinds, sequencePrices);
        for (rankIndex = 0; sequenceKinds[rankIndex] != 4; ++rankIndex) {
        }
        return rankIndex < shownRank;
    }

    /** Sorts standings by money, the richest first; codes follow their amounts. */
    static void sortStandings(int[] codes, int[] amounts) {
        for (int i = 1; i < codes.length; ++i) {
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
        charIndex = (charIndex + 1) % 4;
        frozen = false;
        step = 0;
        state = 8;
    }

    /**
     * The tournament standings take this table's chips; after the table's last round the next
     * table follows (state 312 after the banner), or the tournament ends.
     */
    static void nextTournamentRound() {
        for (int seat = 0; seat < 3; ++seat) {
            for (int i = 0; i < tourCodes.length; ++i) {
                if (tourCodes[i] == seatData[seat][0]) {
                    tourAmounts[i] = seatData[seat][1];
                }
            }
        }
        sortStandings(tourCodes, tourAmounts);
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

    static int colFor(int a, int b) { return 0; }
    static int rowFor(int a, int b) { return 0; }
    static void drawResultPanel(Graphics g, Object d) { }
    static int getBitMask(int a, int b) { return 0; }
    static void initBanner() { }
    static void loadBackground() { }
    static void resolveAttack(int a, int b, int c) { }
    static void setBubbleState(int a, int b, int c) { }
    static void setStage(int s) { }
    static void showSprite(int i) { }
    static void startMode(int m) { }
}
