import javax.microedition.lcdui.Graphics;

/**
 * The controller that the MIDlet creates. It holds the video poker's own state and the calls that
 * GameLogic makes; the names that mean the same as in Game are Game's members.
 */
final class AppController extends Game {
    // loop, scene and layout
    static int sceneStep, pendingScene, stateFlags, menuTarget, savedState, scrollTick, scrollY, tickerX;
    static int xOffset = -21;
    static Graphics canvas;
    static int pictureType, doubleResultTicks, messageType, messageTicks, messageTicks2, pendingSound, prizeAmount, entryFee, handsPlayed;
    static boolean inAnim, buttonActive, showHelp, helpShown;
    static boolean needTutorial = true;
    static String winMsg, continueOption, saveOption, exitOption, leftLabel, rightLabel;

    // sprites and fonts
    static BSprite titleImg, imgWin, imgLose, imgBack, cardSheet, imgFrame, imgPaytable, imgFooter, decorFrames, levelButtons, textFont, bigFont;
    static AnimSprite dealerAnim, dealerAnimA, dealerAnimB, betAnim, bonusAnim, revealAnim, holdSprite, coinAnim, flashAnim, jokerAnim, cursorAnim, countdownAnim;
    static AnimSprite[] dealerAnims = new AnimSprite[5], cardAnims = new AnimSprite[5];

    // cards, holds and bets
    static int[] hand = new int[5], prevHand = new int[5], evalHand = new int[5], dealtCards = new int[5], holdStates = new int[5];
    static int[] deck = new int[55], deckOrder = new int[55], shuffled = new int[55], specialStates = new int[3];
    static boolean[] nextToBomb = new boolean[5];
    // the pointer over the five cards, and over the bet one / bet max / deal buttons
    static int[] cardCursorX = { 25, 46, 67, 88, 109 }, cardCursorY = { 132, 132, 132, 132, 132 };
    static int[] buttonCursorX = { 20, 64, 108 }, buttonCursorY = { 150, 150, 150 };
    static int deckPos, cursor, cursorMode, betCount, betUnit, betIndex = 1, paytableStart, paytableCount, flags;
    // Credits per bet unit for hand slots 0..16 (five aces, royal flush, four wilds, wild royal,
    // five of a kind, four 2s-4s, straight flush, four aces, four of a kind, full house, flush,
    // four 5s-Ks, straight, three of a kind, two pair, jacks or better, tens or better); 0 is off.
    // With wild cards; with the lowest rank wild (every hand holds a wild card, so there is no plain
    // royal flush or four of a kind); with no wild card (so no five aces).
    static int[] wildPayouts = { 1000, 800, 200, 25, 15, 0, 9, 0, 5, 3, 2, 0, 2, 1, 0, 0, 0 };
    static int[] lowWildPayouts = { 1000, 0, 100, 20, 12, 0, 8, 0, 0, 3, 2, 0, 2, 1, 0, 0, 0 };
    static int[] plainPayouts = { 0, 800, 0, 0, 0, 0, 50, 0, 25, 9, 6, 0, 4, 3, 2, 1, 1 };
    // the simulated rivals' chance in percent of making each hand
    static int[] oddsTable = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 7, 13, 21, 0 };
    static int[] handNameIds = { 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171 };
    static int[] paytableMap = new int[17], payouts;

    // per hand result and animation counters
    static int winIndex, winAmount, bonusWin, savedWin, doubleResult, doubleStep, doubleCount, pushTicks, drawIndex, drawTicks, countUp, countdownTicks, revealCount, bombTicks;
    static boolean doubleOk, doubleLost, skipAnim, skipFlip, revealStarted;
    static long startTime;

    // modes, rounds and rivals
    static int gameMode, winType, rivalIndex, leftIdx, rightIdx, playerTotal, dealerTotal, animTick, resultTicks, roundNum, maxRoundsA, maxRoundsB, bonusLevel, variant;
    static int[] resultTypes = new int[4], resultCounts = new int[4];
    static boolean playerLeads, playerWon, keepBet, freePlay, resetFlag;

    // the floor's records, money and debug
    static AnimSprite[] levels;
    static int levelIndex, levelNum, savedMoney, cheatFlags;
    static boolean debugMode;
    static int[] debugHand = { 0, 8, 0, 9, 0, 10, 0, 11, 0, 12 };

    AppController() {
        // Game's constructor has already run when this body starts, so screen is already the
        // offscreen image's graphics.
        canvas = screen;
    }

    /** The shared load steps, and the poker's names for the fonts and sheets they load. */
    static void runSceneStep(int n) {
        // runStep loads only what is still null, so a repeat call keeps the loaded fonts and
        // sheets, and the aliases below point at the same objects.
        runStep(n);
        textFont = font;
        bigFont = numFont;
        decorFrames = iconSheet;
        levelButtons = sheet;
        // characterSprite exists only after load step 4, and the countdown is built once on its
        // frames.
        if (countdownAnim == null && characterSprite != null) {
            countdownAnim = new AnimSprite(characterSprite.frames, 64, 80, null);
        }
    }

    static void setClip(int x, int y, int w, int h) {
        setClipRect(x, y, w, h);
    }

    static void releaseResource(BSprite sprite) {
        freeSprite(sprite);
    }

    static boolean isPressed(int mask) {
        return isKeyPressed(mask);
    }

    static boolean isLocked(int mask) {
        return isKeyPressed(mask);
    }

    static void showDialog(String[] items, int x, int y, int w, int h, int[] params, int id) {
        openMenu(items, x, y, w, h, params, id);
    }

    static void clearDialog() {
        resetMenu();
    }

    static void setView(int view) {
        loadResources(view);
    }

    static void beginPlay() {
        clearPending();
    }

    static void setGameState(int mode) {
        setDisplayMode(mode);
    }

    /** A new series: the rules ticker starts again. */
    static void resetTicker() {
        tickerX = 0;
    }

    static boolean isTransitionDone() {
        return true;
    }

    static void refresh(boolean a, boolean b) {
        instance.repaint();
    }

    /** Records the settled hand's result for game slot target; -1 (free play) records nothing. */
    static void changeScene(int target) {
        // A negative target, which free play passes, skips the save.
        if (target >= 0) {
            saveResult(target);
        }
    }

    /** The result dialog's labels; the series' prize is paid when it was won. */
    static void loadMenu() {
        prepareResultMenu();
        continueOption = continueLabel;
        saveOption = saveLabel;
        exitOption = exitLabel;
        // This is the floor object's record: a duel (gameMode 2) pays values[2], any other series
        // pays values[7], and values[6] is the entry fee.
        int[] settings = levels[levelIndex].values;
        prizeAmount = gameMode == 2 ? settings[2] : settings[7];
        entryFee = settings[6];
        // The prize is added here, so loadMenu must run only once per settled series or it pays
        // again.
        if (playerWon) {
            player.chips += prizeAmount;
        }
    }

    /** The next rival of a duel chain sits down (state 229). */
    static void nextRival() {
        // The rival index runs 0..3 and wraps.
        variant = (variant + 1) % 4;
        state = 229;
    }

    /** A popup takes over the key that opened it. */
    static void showPopup(int type) {
        clearPending();
    }

    static void initMenu() {
        resetMenu();
    }

    static void resetGame() {
        resetMenu();
    }

    /** The statistics of video poker: each settled hand's result; duel and tournament points are no money. */
    static void recordHandStats(int delta) {
        // Poker's statistics page: [0] hands, [1] wins, [2] losses (a zero delta counts as a
        // loss), [4] net money, [5] win percent, [6] best single win.
        int[] stats = tables[1];
        ++stats[0];
        ++stats[delta > 0 ? 1 : 2];
        // stats[0] was raised first, so this never divides by zero; 3 wins in 4 hands give 75.
        stats[5] = stats[1] * 100 / stats[0];
        // Only money play (gameMode 0) adds to net and best, because duel and tournament deltas
        // are points.
        if (gameMode == 0) {
            stats[4] += delta;
            stats[6] = Math.max(stats[6], delta);
        }
    }

    /** Out of free play, no table of the floor can be afforded any more. */
    static boolean isGameOver() {
        // Free play never ends the career.
        return !freePlay && isBroke();
    }

    /** A better rank shows the rank screen (state 124), which comes back to a new hand. */
    static boolean reachedNewRank() {
        if (!hasUnlock()) {
            return false;
        }
        // The rank screen returns to state 202, a new hand.
        Game.returnState = 202;
        playMode = 0;
        return true;
    }

    static void saveProgress() {
        writeSave();
    }

    static void resetStats() {
        handsPlayed = 0;
    }

    /** The table's minimum stake is out of reach: back to the floor. */
    static void returnToFloor() {
        GameLogic.releaseSprites();
        endGame();
    }
}
