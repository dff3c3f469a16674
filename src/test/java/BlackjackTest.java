/*
 * Drives the blackjack table of the running MIDlet with Play's key presses and frame steps, and
 * reads and forces the shared static fields of Game. The MIDlet is started once for the class.
 * Before each test, sitAtTheFreeTable puts the player at floor object 1 in betting state 100. The
 * deal helpers press FIRE and, while the state is 109, overwrite the freshly dealt hands in
 * Game.hands. They then wait for state 105 and past the left rival's turn, so a test fixes its
 * cards while the deck still supplies any later draws. finishRound waits through state 112 and
 * back to 100, then reads the player's settled result.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BlackjackTest {
    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    /** Sits at the floor's free blackjack table (object 1), ready to bet. */
    @Before
    public void sitAtTheFreeTable() {
        // The 1000 chips set here are what aWholeRound expects to find in seatData[1][1] after
        // entering.
        Game.player.chips = 1000;
        // Forcing state 1 and resetting the menu before each entry stops a test from starting
        // wherever the previous test left the game.
        Game.state = 1;
        Game.resetMenu();
        Play.enter(1);
        assertTrue(Play.until(100, 40));
    }

    /** Deals, then gives the player and the dealer these cards instead. */
    static void deal(int[] player, int[] dealer) {
        deal(player, dealer, null);
    }

    /** The same, with the left rival seated and holding these cards too. */
    static void deal(int[] player, int[] dealer, int[] rival) {
        if (rival != null) {
            // Writing code 0 into the left seat's first slot before dealing is what makes that
            // seat take part in the round.
            Game.seatData[0][0] = 0;
        }
        Play.press(Play.FIRE);
        assertEquals(109, Game.state);
        // Hands are replaced only once FIRE has reached state 109, so the dealt cards are
        // overwritten before play starts in state 105. Index 2 is the player's first hand, 6 the
        // dealer's and 0 the left rival's.
        Game.hands[2] = player;
        Game.hands[6] = dealer;
        if (rival != null) {
            Game.hands[0] = rival;
        }
        Game.bubblePending = false;
        assertTrue(Play.until(105, 60));
        // the seated rivals before the player play first
        Play.frames(1);
        // The wait is capped at 300 frames while seatIndex is 0, so a seated rival can finish its
        // play before the test presses keys.
        for (int i = 0; i < 300 && Game.seatIndex == 0; ++i) {
            Play.frames(1);
        }
    }

    /** Plays on until the next betting, and returns the player's result of the round. */
    static int finishRound() {
        // Both waits must pass: 112 after the dealer's play, then 100 at the next betting. By then
        // seatData[1][3] holds the player's net result for the round, e.g. +bet for a win or
        // -bet/2 after surrender.
        assertTrue(Play.until(112, 200));
        assertTrue(Play.until(100, 200));
        return Game.seatData[1][3];
    }

    @Test
    public void aWholeRoundOfTheFreeTable() {
        assertEquals(1000, Game.seatData[1][1]);
        int played = Game.tables[0][0];
        int bet = Game.seatData[1][2];
        // In betting, RIGHT raises the bet by one lowBet step, e.g. 10 to 15 with lowBet 5.
        Play.press(Play.RIGHT);
        assertEquals(bet + Game.lowBet, Game.seatData[1][2]);
        Play.press(Play.FIRE);
        assertTrue(Play.until(105, 60));
        // Unlike deal, this waits until seatIndex is 1, the player's seat, before RIGHT stands.
        for (int i = 0; i < 300 && Game.seatIndex != 1; ++i) {
            Play.frames(1);
        }
        Play.press(Play.RIGHT);
        int result = finishRound();
        // Settlement writes the seat's chips back to player.chips, so both hold 1000 plus the
        // result, e.g. 1010 after a 10-chip win. tables[0][0] counts one more round played, and
        // Game.round becomes 1.
        assertEquals(1000 + result, Game.seatData[1][1]);
        assertEquals(Game.seatData[1][1], Game.player.chips);
        assertEquals(played + 1, Game.tables[0][0]);
        assertEquals(1, Game.round);
    }

    @Test
    public void totalsCountAcesHighUntilTheyBust() {
        // Play.hand builds a hand from ranks. Ace and 6 count the ace as 11 for 17 and set bit
        // 1024 in slot 18; adding a 9 drops the ace to 1 for 16 and clears the bit. Two aces and a
        // 9 give 11+1+9 = 21, and 13, 12 and an ace give 10+10+1 = 21.
        Game.hands[0] = Play.hand(1, 6);
        assertEquals(17, Animation.computeHandTotal(0));
        assertTrue((Game.hands[0][18] & 1024) != 0);
        Game.hands[0] = Play.hand(1, 6, 9);
        assertEquals(16, Animation.computeHandTotal(0));
        assertEquals(0, Game.hands[0][18] & 1024);
        Game.hands[0] = Play.hand(1, 1, 9);
        assertEquals(21, Animation.computeHandTotal(0));
        Game.hands[0] = Play.hand(13, 12, 1);
        assertEquals(21, Animation.computeHandTotal(0));
    }

    @Test
    public void theDealerDrawsTo17AndStandsOnAnySeventeen() {
        // Dealer 10+6 = 16 must draw, so it ends at 17 or more with at least three cards, and slot
        // 17 holds that total. The second deal gives an ace and a 6, a soft 17, which stands on
        // two cards.
        deal(Play.hand(10, 9), Play.hand(10, 6));
        Play.press(Play.RIGHT);
        assertTrue(Play.until(112, 200));
        assertTrue(Animation.computeHandTotal(6) >= 17);
        assertTrue(Game.hands[6][16] >= 3);
        assertEquals(Animation.computeHandTotal(6), Game.hands[6][17]);
        // The return of this wait is not checked, but the next deal still needs betting state 100.
        Play.until(100, 200);
        deal(Play.hand(10, 9), Play.hand(1, 6));
        Play.press(Play.RIGHT);
        assertTrue(Play.until(112, 200));
        assertEquals(2, Game.hands[6][16]);
        assertEquals(17, Game.hands[6][17]);
    }

    @Test
    public void settlementPaysWinsBlackjacksAndPushesAndTakesLossesAndBusts() {
        int bet = Game.seatData[1][2];
        // Table 0's counters are cloned so the end of the test can check how each one changed over
        // the five rounds.
        int[] stats = (int[]) Game.tables[0].clone();
        // Player 19 against dealer 18 wins +bet, 17 against 18 loses -bet, and 18 against 18
        // pushes for 0.
        deal(Play.hand(10, 9), Play.hand(10, 8));
        Play.press(Play.RIGHT);
        assertEquals(bet, finishRound());
        deal(Play.hand(10, 7), Play.hand(10, 8));
        Play.press(Play.RIGHT);
        assertEquals(-bet, finishRound());
        deal(Play.hand(10, 8), Play.hand(10, 8));
        Play.press(Play.RIGHT);
        assertEquals(0, finishRound());
        int[] natural = Play.hand(1, 13);
        // Flag bits 32 and 256 are set on the ace-13 hand before dealing. It must then pay
        // bet*3/2, e.g. 15 on a bet of 10, or 7 on a bet of 5 after integer division.
        natural[18] = 32 | 256;
        deal(natural, Play.hand(10, 8));
        assertEquals(bet * 3 / 2, finishRound());
        deal(Play.hand(10, 6), Play.hand(10, 7));
        // Before each hit, the card at cardCursor is forced to a 10, so 16 becomes 26 on the first
        // hit and the loop ends. FIRE is the hit key here.
        while (Animation.computeHandTotal(2) <= 21) {
            Game.deck[Game.cardCursor] = 10;
            Play.press(Play.FIRE);
            Play.until(105, 60);
            Play.frames(1);
        }
        assertEquals(-bet, finishRound());
        // The five rounds raise counter 0 by five and counters 3, 4 and 5 by one each.
        assertEquals(stats[0] + 5, Game.tables[0][0]);
        assertEquals(stats[4] + 1, Game.tables[0][4]);
        assertEquals(stats[3] + 1, Game.tables[0][3]);
        assertEquals(stats[5] + 1, Game.tables[0][5]);
    }

    @Test
    public void splitMakesTwoHandsThatPlayAndSettleApart() {
        int[] pair = Play.hand(8, 8), rivalPair = Play.hand(8, 8);
        // Both pairs get flag 2 in slot 18. The rival is given 1000 chips so it can afford its own
        // split.
        pair[18] = rivalPair[18] = 2;
        Game.seatData[0][1] = 1000;
        deal(pair, Play.hand(10, 7), rivalPair);
        // the rival before the player split its own pair
        assertTrue(Game.hasSplit[0]);
        // DOWN splits: the second 8 moves to hand 3, and each hand draws up to two cards.
        Play.press(Play.DOWN);
        assertTrue(Game.hasSplit[1]);
        assertEquals(2, Game.splitCount);
        assertEquals(8, Game.hands[3][0] & 15);
        assertEquals(2, Game.hands[3][16]);
        assertTrue(Play.until(105, 60));
        Play.frames(1);
        // Hand 2 is played first; RIGHT stands it and moves play to hand 3.
        assertEquals(2, Game.handIndex);
        assertEquals(2, Game.hands[2][16]);
        Play.press(Play.RIGHT);
        Play.frames(1);
        assertEquals(3, Game.handIndex);
        Play.press(Play.RIGHT);
        int bet = Game.seatData[1][2];
        int result = finishRound();
        // The expected net mirrors settlement against the dealer's 17: a bust or a total under 17
        // loses bet, above 17 wins bet, and 17 pushes. For example, 18 and 22 give bet - bet = 0.
        int expected = 0;
        for (int h = 2; h <= 3; ++h) {
            int total = Animation.computeHandTotal(h);
            expected += total > 21 || total < 17 ? -bet : total > 17 ? bet : 0;
        }
        assertEquals(expected, result);
    }

    @Test
    public void doubleTakesOneCardForTwiceTheBet() {
        int bet = Game.seatData[1][2];
        deal(Play.hand(6, 5), Play.hand(10, 7));
        // UP doubles 6+5 = 11: exactly one card is drawn for three in all, bit 256 is set, and the
        // result is doubled, e.g. 21 against 17 gives +2*bet.
        Play.press(Play.UP);
        assertTrue(Game.doubledDown[2]);
        assertEquals(3, Game.hands[2][16]);
        assertTrue((Game.hands[2][18] & 256) != 0);
        int total = Animation.computeHandTotal(2);
        int result = finishRound();
        assertEquals(total > 17 ? 2 * bet : total == 17 ? 0 : -2 * bet, result);
    }

    @Test
    public void surrenderGivesHalfTheBetBackOnTheFirstDecisionOnly() {
        int bet = Game.seatData[1][2];
        deal(Play.hand(10, 6), Play.hand(10, 10));
        // LEFT on the first decision surrenders into state 110 and settles at -bet/2. Java
        // division truncates toward zero, so a bet of 5 loses 2.
        Play.press(Play.LEFT);
        assertEquals(110, Game.state);
        assertTrue(Game.halfPayout);
        assertEquals(-bet / 2, finishRound());
        deal(Play.hand(2, 3), Play.hand(10, 10));
        Play.press(Play.FIRE);
        assertTrue(Play.until(105, 60));
        Play.frames(1);
        // After a hit, LEFT leaves state 105 unchanged and no half payout is set.
        Play.press(Play.LEFT);
        assertEquals(105, Game.state);
        assertFalse(Game.halfPayout);
    }

    /** Sits at floor object i instead, with the given money. */
    static void sitAt(int object, int money) {
        // Unlike the per-test setup, this does not reset the menu, and entering a challenge object
        // takes tableFee from the chips at once.
        Game.player.chips = money;
        Game.state = 1;
        Play.enter(object);
        assertTrue(Play.until(100, 40));
    }

    @Test
    public void aChallengeEndsWithTheResultMenuWonOrLost() {
        // playMode 3: the first lost round loses the challenge; its fee stays paid
        sitAt(8, 1000);
        // Object 8 runs playMode 3: 17 loses to 19, state 113 ends the challenge unwon, and result
        // menu 15 opens.
        assertEquals(3, Game.playMode);
        assertEquals(1000 - Game.tableFee, Game.player.chips);
        deal(Play.hand(10, 7), Play.hand(10, 9));
        Play.press(Play.RIGHT);
        assertTrue(Play.until(113, 300));
        assertFalse(Game.won);
        assertTrue(Play.until(-1, 100) || Game.menuOpen);
        assertEquals(15, Game.menuId);
        Play.press(Play.FIRE);
        assertEquals(3, Game.state);
        assertEquals(1000 - Game.tableFee, Game.player.chips);
        // playMode 4: still holding chips after the last round wins the prize
        sitAt(12, 1000);
        assertEquals(4, Game.playMode);
        // Setting round to maxRounds - 1 makes this push the last round, so still holding chips
        // wins: 1000 - fee + prize.
        Game.round = Game.maxRounds - 1;
        deal(Play.hand(10, 8), Play.hand(10, 8));
        Play.press(Play.RIGHT);
        assertTrue(Play.until(113, 300));
        assertTrue(Game.won);
        Play.until(-1, 100);
        assertTrue(Game.menuOpen);
        assertEquals(1000 - Game.tableFee + Game.tablePrize, Game.player.chips);
    }

    @Test
    public void seatsBetOnlyTheirChipsAndTheTournamentSummaryShowsTheRound() {
        // the player's split takes two of five chips' worth: no chips are left to double a hand
        Game.seatData[1][2] = 2 * Game.lowBet;
        Game.seatData[1][1] = 5 * Game.lowBet;
        int[] pair = Play.hand(8, 8);
        pair[18] = 2;
        deal(pair, Play.hand(10, 7));
        Play.press(Play.DOWN);
        assertTrue(Play.until(105, 60));
        Play.frames(1);
        assertEquals(4 * Game.lowBet, (Game.extraBets + 1) * Game.seatData[1][2]);
        Play.press(Play.UP);
        assertFalse(Game.doubledDown[2]);
        Play.press(Play.RIGHT);
        Play.frames(1);
        Play.press(Play.RIGHT);
        assertTrue(finishRound() >= -4 * Game.lowBet);
        // a rival whose chips are its bet keeps its pair whole and never goes below 0
        Play.frames(1);
        // Chips equal to the bet leave nothing for a second bet, so the rival's split is refused
        // and its chips stay at or above 0.
        Game.seatData[0][1] = Game.seatData[0][2] = 5 * Game.lowBet;
        int[] rivalPair = Play.hand(8, 8);
        rivalPair[18] = 2;
        deal(Play.hand(10, 9), Play.hand(10, 7), rivalPair);
        Play.press(Play.RIGHT);
        finishRound();
        assertFalse(Game.hasSplit[0]);
        assertTrue(Game.seatData[0][1] >= 0);
        // the multi-table tournament's summary after round 1 holds the chips of round 1
        Game.unlockedLevel = Math.max(Game.unlockedLevel, 1);
        sitAt(5, 1000);
        assertEquals(0, Game.gameMode);
        deal(Play.hand(10, 9), Play.hand(10, 7));
        Play.press(Play.RIGHT);
        assertTrue(Play.until(112, 200));
        // Each seat's code is looked up in tourCodes, and the matching tourAmounts entry must
        // equal that seat's chips. The player's chips must equal startChips plus round 1's result.
        for (int seat = 0; seat < 3; ++seat) {
            int code = Game.seatData[seat][0];
            for (int i = 0; i < Game.tourCodes.length; ++i) {
                if (Game.tourCodes[i] == code) {
                    assertEquals(Game.seatData[seat][1], Game.tourAmounts[i]);
                }
            }
        }
        assertEquals(Game.startChips + Game.seatData[1][3], Game.seatData[1][1]);
    }
}
