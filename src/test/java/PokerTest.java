/*
 * Drives the video poker machines through the running game. The MIDlet is started once for the
 * class, and each test resets chips, cheat flags, state and menu before sitting at a floor machine
 * and waiting for the bet state 203. The helpers build on each other: sitAt reaches the bet,
 * playHand bets, deals and draws, and collect or pick settles a double-up offer; playSeries
 * repeats hands until the result dialog. payFor skips the deal by writing five cards into
 * AppController.hand and running one frame of state 211. All tests share the static game state, so
 * a machine or rule changed by one test stays changed for later tests unless it is put back.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PokerTest {
    @BeforeClass
    public static void startMidlet() {
        Play.start();
        // Set once for the class and never reset by freshMoney, so it holds in every test.
        Game.unlockedLevel = 3;
    }

    @Before
    public void freshMoney() {
        // Each test starts from 1000 chips, no cheat flags and main menu state 1, the state
        // Play.start stepped to; the chip sums asserted later count from this 1000.
        Game.player.chips = 1000;
        AppController.cheatFlags = 0;
        Game.state = 1;
        Game.resetMenu();
    }

    /** Enters machine i from the floor and waits for the bet (203), closing hint dialogs. */
    static void sitAt(int object) {
        Play.enter(object);
        // Hint dialogs can open on the way in, and FIRE closes them; the loop gives up after 200
        // frames so that the assert below reports a machine that never reaches the bet.
        for (int i = 0; i < 200 && Game.state != 203; ++i) {
            if (Game.menuOpen) {
                Play.press(Play.FIRE);
            }
            Play.frames(1);
        }
        assertEquals(203, Game.state);
    }

    /**
     * Bets one unit and deals ('1'; a hint dialog first is closed), keeps the held cards and
     * draws ('8', FIRE), then waits for the next bet, the double-up offer or a dialog.
     */
    static void playHand() {
        // First reach the bet, closing any open dialog, in up to five rounds of 100 frames.
        for (int i = 0; i < 5 && Game.state != 203; ++i) {
            while (Game.menuOpen) {
                Play.press(Play.FIRE);
            }
            Play.until(203, 100);
        }
        // The '1' press is repeated while still in 203, because a dialog that opened first takes
        // the key instead of the bet.
        for (int i = 0; i < 5 && Game.state == 203; ++i) {
            while (Game.menuOpen) {
                Play.press(Play.FIRE);
            }
            Play.press('1');
        }
        // 209 is the state where the dealt cards wait for holds; on failure the message shows the
        // state that was reached.
        assertTrue("state " + Game.state, Play.until(209, 200));
        Play.frames(10);
        Play.press('8');
        Play.press(Play.FIRE);
        // No assert here: the loop stops at the next bet, the double-up offer 215 or an open
        // dialog, whichever comes first within 400 frames, and the caller checks which one it was.
        for (int i = 0; i < 400 && Game.state != 203 && Game.state != 215 && !Game.menuOpen; ++i) {
            Play.frames(1);
        }
    }

    /** Declines a double-up offer and collects. */
    static void collect() {
        if (Game.state == 215) {
            // Key '6' then FIRE declines the offer, the same keys the free-play test presses
            // before it waits for 203.
            Play.press('6');
            Play.press(Play.FIRE);
            Play.until(203, 200);
        }
    }

    /** Plays hands until the series ends with the result dialog. */
    static void playSeries() {
        // Up to 30 hands are played; menu 15 is the result dialog that ends a tournament or a
        // duel.
        for (int hand = 0; hand < 30 && !(Game.menuOpen && Game.menuId == 15); ++hand) {
            playHand();
            collect();
            // SOFT_LEFT is pressed, at most 300 times, until the next bet or the result dialog
            // shows.
            for (int i = 0; i < 300 && Game.state != 203 && !(Game.menuOpen && Game.menuId == 15); ++i) {
                Play.press(Play.SOFT_LEFT);
            }
        }
        assertTrue(Game.menuOpen);
        assertEquals(15, Game.menuId);
    }

    @Test
    public void aHandOfFreePlayTakesTheStakeAndPaysThePaytable() {
        sitAt(2);
        assertEquals(0, AppController.gameMode);
        assertSame(AppController.plainPayouts, AppController.payouts);
        // Flag 8 makes the dealt hand settle in slot 1, the slot that payFor gives for a suited
        // ten to ace.
        AppController.cheatFlags = 8;
        playHand();
        assertEquals(1, AppController.winIndex);
        // The stake is bet count times bet unit; with the 800 paid for slot 1, a stake of 5 wins
        // 4000.
        int stake = AppController.betCount * AppController.betUnit;
        assertEquals(800 * stake, AppController.winAmount);
        assertEquals(215, Game.state);
        Play.press('6');
        Play.press(Play.FIRE);
        // free play goes on to a new hand, as blackjack's free table does, with no rank screen
        for (int i = 0; i < 200 && Game.state != 203; ++i) {
            assertNotEquals(124, Game.state);
            Play.frames(1);
        }
        assertEquals(203, Game.state);
        // The stake leaves the chips at the bet and the win comes back on collecting: for a stake
        // of 5, 1000 - 5 + 4000 = 4995.
        assertEquals(1000 - stake + 800 * stake, Game.player.chips);
        assertTrue(Game.tables[1][0] > 0);
    }

    /** A card of GameLogic's deck: rank 0..12 is 2..A. */
    static int card(int suit, int rank) {
        // The suit sits at bit 8 and up, the rank below it: card(2, 5), the seven of suit 2, is
        // 512 + 5 = 517.
        return (suit << 8) + rank;
    }

    /** The slot that the machine pays for these five cards (state 211 settles the drawn hand). */
    static int payFor(int... cards) {
        // The array itself becomes the hand; callers that reuse their cards pass a copy.
        AppController.hand = cards;
        Game.state = 211;
        Play.frames(1);
        return AppController.winIndex;
    }

    @Test
    public void theHandChecksDecideEachPayoutWithAndWithoutWildCards() {
        sitAt(2);
        // Ranks 8 to 12 of one suit are ten to ace. The full house below of sevens over fours
        // (ranks 5 and 2) settles in slot 9, not in the three of a kind slot 13.
        assertEquals(1, payFor(card(0, 8), card(0, 9), card(0, 10), card(0, 11), card(0, 12)));
        assertEquals(6, payFor(card(1, 3), card(1, 4), card(1, 5), card(1, 6), card(1, 7)));
        assertEquals(8, payFor(card(0, 9), card(1, 9), card(2, 9), card(3, 9), card(0, 0)));
        assertEquals(9, payFor(card(0, 5), card(1, 5), card(2, 5), card(0, 2), card(1, 2)));
        assertEquals(10, payFor(card(2, 0), card(2, 3), card(2, 5), card(2, 8), card(2, 11)));
        assertEquals(12, payFor(card(0, 3), card(1, 4), card(2, 5), card(3, 6), card(0, 7)));
        assertEquals(13, payFor(card(0, 7), card(1, 7), card(2, 7), card(3, 0), card(0, 11)));
        assertEquals(14, payFor(card(0, 4), card(1, 4), card(2, 9), card(3, 9), card(0, 12)));
        // Rank 10 is a queen, so this pair pays at slot 15; the pair of tens below (rank 8) pays
        // only once the rule digits are changed.
        assertEquals(15, payFor(card(0, 10), card(1, 10), card(2, 2), card(3, 5), card(0, 7)));
        // a machine with the rule of tens or better (digit 2) pays a pair of tens
        int[] values = AppController.levels[AppController.levelIndex].values;
        // values[9] holds the machine's rule digits; they are swapped, reloaded and checked, then
        // put back and reloaded, so that the rest of the test sees the machine as it was.
        int code = values[9];
        values[9] = 12;
        GameLogic.loadRules();
        assertEquals(16, payFor(card(0, 8), card(1, 8), card(2, 2), card(3, 5), card(0, 7)));
        values[9] = code;
        GameLogic.loadRules();
        // Ace high with no pair pays nothing: the slot is -1 and winAmount is minus the stake.
        assertEquals(-1, payFor(card(0, 0), card(1, 3), card(2, 5), card(3, 8), card(0, 11)));
        assertEquals(-AppController.betUnit * AppController.betCount, AppController.winAmount);
        // deuces wild (machine 6): two deuces and three kings, a deuce in a royal flush
        AppController.levelIndex = 6;
        GameLogic.loadRules();
        // Two wild deuces with three kings (rank 11) make five of a kind, slot 4; one deuce
        // completes the suited ten to ace as slot 3.
        assertEquals(4, payFor(card(0, 0), card(1, 0), card(2, 11), card(3, 11), card(0, 11)));
        assertEquals(3, payFor(card(1, 0), card(0, 9), card(0, 10), card(0, 11), card(0, 12)));
        assertEquals(AppController.wildPayouts[3] * AppController.betUnit * AppController.betCount, AppController.winAmount);
    }

    @Test
    public void everyHandThatAFloorMachineListsPays() {
        sitAt(2);
        AppController.betCount = 1;
        // a sample of each hand; the deuce is a wild card on every wild machine
        int[][] samples = {
            { card(0, 12), card(1, 12), card(2, 12), card(3, 12), card(1, 0) },
            { card(0, 8), card(0, 9), card(0, 10), card(0, 11), card(0, 12) },
            { card(0, 0), card(1, 0), card(2, 0), card(3, 0), card(0, 11) },
            { card(1, 0), card(0, 9), card(0, 10), card(0, 11), card(0, 12) },
            { card(1, 0), card(0, 11), card(1, 11), card(2, 11), card(3, 11) },
            { card(0, 3), card(0, 4), card(0, 5), card(0, 6), card(0, 7) },
            { card(0, 7), card(1, 7), card(2, 7), card(3, 7), card(0, 11) },
            { card(0, 3), card(1, 3), card(2, 3), card(0, 7), card(1, 7) },
            { card(0, 1), card(1, 7), card(2, 7), card(0, 11), card(1, 11) },
            { card(2, 1), card(2, 4), card(2, 7), card(2, 9), card(2, 11) },
            { card(0, 2), card(1, 3), card(2, 4), card(3, 5), card(0, 6) },
            { card(0, 5), card(1, 5), card(2, 5), card(3, 11), card(0, 1) },
            { card(0, 1), card(1, 5), card(2, 5), card(3, 11), card(0, 12) },
            { card(0, 4), card(1, 4), card(2, 9), card(3, 9), card(0, 12) },
            { card(0, 10), card(1, 10), card(2, 2), card(3, 5), card(0, 7) } };
        // the footer's rules that name a hand: jacks or better, tens or better, five aces
        int[] ruleNames = { 176, 177, 182 }, ruleSlots = { 15, 16, 0 };
        // values[1] is the type column of floor.bin, where 2 marks a video poker machine; the
        // object's index is used as its levelIndex.
        for (int object = 0; object < Game.sprites.length; ++object) {
            if (Game.sprites[object].values[1] != 2) {
                continue;
            }
            AppController.levelIndex = object;
            GameLogic.loadRules();
            boolean[] paid = new boolean[17];
            for (int i = 0; i < samples.length; ++i) {
                int slot = payFor((int[]) samples[i].clone());
                // A miss returns -1, which is folded into index 16 but ORs in false, so it never
                // marks a slot; a hit marks its slot only when winAmount is above zero.
                paid[slot < 0 ? 16 : slot] |= slot >= 0 && AppController.winAmount > 0;
            }
            // Every hand the machine's paytable lists must be paid by at least one sample.
            for (int i = 0; i < AppController.paytableCount; ++i) {
                assertTrue("machine " + object + " hand " + AppController.paytableMap[i], paid[AppController.paytableMap[i]]);
            }
            String[] lines = Game.sprites[object].lines;
            for (int i = 0; i < lines.length; ++i) {
                for (int k = 0; k < ruleNames.length; ++k) {
                    // Footer strings 176, 177 and 182 pair with slots 15, 16 and 0, so a machine
                    // that names one of these rules must have paid that slot.
                    if (lines[i].equals(Game.getString(3, ruleNames[k]))) {
                        assertTrue("machine " + object + " rule " + lines[i], paid[ruleSlots[k]]);
                    }
                }
            }
        }
    }

    /** Plays a winning hand, accepts the double-up and picks a card of the given rank against the dealer's. */
    static int doubleUp(int dealerRank, int pickedRank) {
        // Flag 8 forces the winning deal, and it is cleared again right after the hand so that it
        // does not carry into later hands.
        AppController.cheatFlags = 8;
        playHand();
        AppController.cheatFlags = 0;
        return pick(dealerRank, pickedRank);
    }

    /** At the double-up offer (215), accepts it and picks a card of the given rank against the dealer's. */
    static int pick(int dealerRank, int pickedRank) {
        assertEquals(215, Game.state);
        Play.press('4');
        Play.press(Play.FIRE);
        // 218 is the pick state. After 20 frames the dealer's card 0 and the card under the cursor
        // are overwritten, so the ranks passed in decide the outcome.
        assertTrue(Play.until(218, 200));
        Play.frames(20);
        AppController.dealtCards[0] = card(0, dealerRank);
        AppController.dealtCards[AppController.cursor] = card(1, pickedRank);
        // savedWin is read before the pick, so the return value is the amount at stake in this
        // round.
        int stake = AppController.savedWin;
        Play.press(Play.FIRE);
        assertTrue(Play.until(232, 300));
        return stake;
    }

    @Test
    public void doubleUpWinsDoublesLosesOrPushes() {
        sitAt(2);
        // A dealer's two against a king wins: the result is 0 and savedWin becomes 2 * win.
        int win = doubleUp(0, 11);
        assertEquals(0, AppController.doubleResult);
        assertEquals(2 * win, AppController.savedWin);
        assertTrue(Play.until(215, 300));
        Play.press('6');
        Play.press(Play.FIRE);
        // FIRE is pressed until the bet shows again, to pass whatever screens follow the collect.
        while (Game.state != 203) {
            Play.press(Play.FIRE);
        }
        int money = Game.player.chips;
        doubleUp(11, 0);
        assertEquals(1, AppController.doubleResult);
        assertTrue(Play.until(203, 300));
        // A lost double-up loses the whole win, so the chips end only the stake below where they
        // started.
        assertEquals(money - AppController.betUnit * AppController.betCount, Game.player.chips);
        money = Game.player.chips;
        win = doubleUp(5, 5);
        assertEquals(2, AppController.doubleResult);
        // A push (5 against 5) hands back the hand's win, not twice it.
        assertEquals(money - AppController.betUnit * AppController.betCount + win, Game.player.chips);
        // five wins in a row pay the last announced amount, 32 times the hand's win
        assertTrue(Play.until(203, 300));
        money = Game.player.chips;
        win = doubleUp(0, 11);
        // Four more wins follow the first, each doubling, so 2^5 = 32 times the hand's win is
        // paid.
        for (int round = 1; round < 5; ++round) {
            assertTrue(Play.until(215, 300));
            pick(0, 11);
        }
        assertTrue(Play.until(203, 300));
        assertEquals(money - AppController.betUnit * AppController.betCount + 32 * win, Game.player.chips);
    }

    @Test
    public void thePaytableOpensAndClosesWithKeyZero() {
        sitAt(2);
        Play.press('0');
        // 227 is the paytable screen; pressing '0' again returns to the bet within 40 frames.
        assertTrue(Play.until(227, 20));
        Play.press('6');
        assertEquals(2, AppController.betIndex);
        Play.press('0');
        assertTrue(Play.until(203, 40));
    }

    @Test
    public void ruleCodesChooseThePaytableAndFlags() {
        sitAt(2);
        AppController.levelIndex = 11;
        GameLogic.loadRules();
        // Each machine's rule codes set a flag mask and pick one of the payout arrays; machine 4's
        // mask also changes with variant 1.
        assertEquals(0x20 | 0x10, AppController.flags);
        assertSame(AppController.wildPayouts, AppController.payouts);
        AppController.levelIndex = 13;
        GameLogic.loadRules();
        assertEquals(0x100 | 0x01 | 0x08, AppController.flags);
        assertSame(AppController.lowWildPayouts, AppController.payouts);
        AppController.levelIndex = 4;
        AppController.variant = 1;
        GameLogic.loadRules();
        assertEquals(0x01 | 0x80, AppController.flags);
    }

    @Test
    public void aTournamentAndADuelEndWithTheResultDialog() {
        // Object 6 is a tournament machine (mode 1); its floor record has an entry fee of 50,
        // which is taken on sitting down.
        sitAt(6);
        assertEquals(1, AppController.gameMode);
        assertEquals(1000 - 50, Game.player.chips);
        playSeries();
        // Keys '8', '8' and FIRE on the result dialog return to the main menu, state 1.
        Play.press('8');
        Play.press('8');
        Play.press(Play.FIRE);
        assertEquals(1, Game.state);
        // Object 4 is the area's rival, so sitting there starts a duel, mode 2.
        sitAt(4);
        assertEquals(2, AppController.gameMode);
        assertEquals(0, AppController.variant);
        playSeries();
    }

    @Test
    public void goingBrokeOpensTheGameOverDialogAndBackLeaves() {
        sitAt(2);
        // SOFT_RIGHT at the bet leaves to the floor (state 3) and drops the card sheet.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(3, Game.state);
        assertNull(AppController.cardSheet);
        Game.player.chips = 5;
        Game.state = 1;
        sitAt(2);
        // With 5 chips, at most 20 hands are played until a dialog opens, and it must be the game
        // over dialog 13, with the state also 13.
        for (int hand = 0; hand < 20 && !Game.menuOpen; ++hand) {
            playHand();
            collect();
            Play.frames(30);
        }
        assertTrue(Game.menuOpen);
        assertEquals(13, Game.menuId);
        assertEquals(13, Game.state);
    }
}
