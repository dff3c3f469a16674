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
    static int pictureType, betDisplay, messageType, messageTicks, messageTicks2, pendingSound, winFrame, loseFrame, countTimes;
    static boolean inAnim, buttonActive, needTutorial, showHelp, helpShown;
    static String winMsg, optionA, optionB, optionC, leftLabel, rightLabel;

    // sprites and fonts
    static BSprite titleImg, imgWin, imgLose, imgBack, cardSheet, imgFrame, imgPaytable, imgFooter, decorFrames, levelButtons, textFont, bigFont;
    static AnimSprite dealerAnim, dealerAnimA, dealerAnimB, betAnim, bonusAnim, revealAnim, holdSprite, coinAnim, flashAnim, jokerAnim, cursorAnim, countdownAnim;
    static AnimSprite[] dealerAnims = new AnimSprite[5], cardAnims = new AnimSprite[5];

    // cards, holds and bets
    static int[] hand = new int[5], prevHand = new int[5], evalHand = new int[5], dealtCards = new int[5], holdStates = new int[5];
    static int[] deck = new int[55], deckOrder = new int[55], shuffled = new int[55], specialStates = new int[3];
    static boolean[] cardBonus = new boolean[5];
    static int[] cursorXa = new int[5], cursorYa = new int[5], cursorXb = new int[3], cursorYb = new int[3];
    static int deckPos, cursor, cursorMode, betCount, betUnit, betIndex = 1, paytableStart, paytableCount, flags;
    static int[] paytableMap = new int[17], payouts, payoutsA = new int[17], payoutsB = new int[17], payoutsC = new int[17], handNameIds = new int[17], oddsTable = new int[17];

    // per hand result and animation counters
    static int winIndex, winAmount, bonusWin, savedWin, doubleResult, doubleStep, loseCount, loseStreak, drawIndex, drawTicks, countUp, countdownTicks, revealCount, holdTicks;
    static boolean doubleOk, doubleLost, skipAnim, skipFlip, revealStarted;
    static long startTime;

    // modes, rounds and rivals
    static int gameMode, winType, curHand, leftIdx, rightIdx, playerTotal, dealerTotal, animTick, resultTicks, roundNum, maxRoundsA, maxRoundsB, bonusLevel, variant;
    static int[] resultTypes = new int[4], resultCounts = new int[4];
    static boolean bankerLead, playerWon, keepBet, freePlay, resetFlag;

    // the floor's records, money and debug
    static AnimSprite[] levels;
    static int levelIndex, levelNum, savedMoney, cheatFlags;
    static boolean debugMode;
    static int[] debugHand = new int[10];

    AppController() {
        canvas = screen;
    }

    /** The shared load steps, and the poker's names for the fonts and sheets they load. */
    static void runSceneStep(int n) {
        runStep(n);
        textFont = font;
        bigFont = numFont;
        decorFrames = iconSheet;
        levelButtons = sheet;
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

    static void beginPlay() { }
    static void setGameState(int s) { }
    static void updateDisplay() { }
    static boolean isTransitionDone() { return true; }
    static void refresh(boolean a, boolean b) { }
    static void changeScene(int target) { }
    static void loadMenu() { }
    static void hideMenu() { }
    static void showPopup(int type) { }
    static void initMenu() { }
    static void resetGame() { }
    static void addBalance(int delta) { }
    static boolean isGameOver() { return false; }
    static boolean isOutOfMoney() { return false; }
    static void saveProgress() { }
    static void resetStats() { }
    static void restartRound() { }
}
