/*
 * Plays the floor's roulette through the running game. The MIDlet is started once, and each test
 * resets chips and state, enters object 0 and waits for state 301, the betting screen. One test
 * plays a whole round by keys; the others call Game.resolveSpot, placeChip, endRound and rivalBet
 * directly to check which pockets a spot covers and what it pays. Pending payouts are kept per
 * pocket as the stake times the payout plus the stake, so a straight bet of 10 on pocket 4 holds
 * 360 there.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RouletteTest {
    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    /** Sits at the floor's single-zero roulette (object 0), ready to bet. */
    @Before
    public void sitAtTheTable() {
        Game.player.chips = 1000;
        Game.state = 1;
        Game.resetMenu();
        Play.enter(0);
        assertTrue(Play.until(301, 10));
        Play.frames(1);
    }

    static int[] covered(int type, int col, int depth) {
        // Fills Game.coveredPockets and betCategory for one spot, given as a bet type, a column
        // and a depth on the layout.
        Game.resolveSpot(type, col, depth);
        return Game.coveredPockets;
    }

    @Test
    public void aWholeRoundTakesTheChipSpinsAndPays() {
        int spins = Game.tables[2][0];
        // DOWN, DOWN and FIRE open the chip panel; RIGHT picks a chip of twice the minimum bet,
        // and FIRE places it straight up on pocket 4, with 36 times the chip pending there.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertTrue(Game.chipPanel);
        Play.press(Play.RIGHT);
        int chip = Game.chipValue;
        assertEquals(2 * Game.rouletteValues[4], chip);
        Play.press(Play.FIRE);
        assertEquals(1000 - chip, Game.player.chips);
        assertEquals(1, Game.coveredPockets.length);
        int number = Game.coveredPockets[0];
        assertEquals(4, number);
        assertEquals(chip * 36, Game.player.pending[number]);
        Play.press(Play.SOFT_LEFT);
        // SOFT_LEFT spins (302); at 303 the pocket is known, recorded in the history and the spin
        // count, and paid.
        assertEquals(302, Game.state);
        assertTrue(Play.until(303, 400));
        Play.frames(1);
        assertEquals(Game.pocket, Game.pocketHistory[0]);
        assertEquals(1, Game.historyCount);
        assertEquals(spins + 1, Game.tables[2][0]);
        assertEquals(1000 - chip + (Game.pocket == number ? chip * 36 : 0), Game.player.chips);
        assertTrue(Play.until(301, 100));
        // Back at the bet, the round count is 2 and the last round's pending amounts are cleared.
        assertEquals(2, Game.rouletteRound);
        assertEquals(0, Game.player.pending[number]);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        int before = Game.player.chips;
        Play.press(Play.SOFT_RIGHT);
        assertEquals(305, Game.state);
        // The two FIRE presses place a new chip; leaving with SOFT_RIGHT before the spin raises
        // the chips again and opens the standings of four seats (305).
        assertTrue(Game.player.chips > before);
        assertEquals(4, Game.standingKinds.length);
        Play.press(Play.FIRE);
        assertEquals(3, Game.state);
    }

    @Test
    public void eachBetCoversItsPocketsAndPaysByTheStandardOdds() {
        // Type 2 is the number grid: column 0 at depth 0 is pocket 1, column 1 the split 1-2,
        // depth 1 the split 1-4, column 5 the street 1-3, and column 1 with depth 1 the corner 1,
        // 2, 4, 5.
        assertArrayEquals(new int[] { 1 }, covered(2, 0, 0));
        assertEquals(0, Game.betCategory);
        assertArrayEquals(new int[] { 1, 2 }, covered(2, 1, 0));
        assertArrayEquals(new int[] { 1, 4 }, covered(2, 0, 1));
        assertArrayEquals(new int[] { 1, 2, 3 }, covered(2, 5, 0));
        assertArrayEquals(new int[] { 1, 2, 4, 5 }, covered(2, 1, 1));
        assertEquals(3, Game.betCategory);
        assertArrayEquals(new int[] { 31, 32, 33, 34, 35, 36 }, covered(2, 5, 21));
        assertArrayEquals(new int[] { 7, 8, 9, 10, 11, 12 }, covered(1, 1, 0));
        // Type 3 at depth 1 covers twelve pockets from 13, type 4 at column 0 a twelve ending in
        // 34, and type 5 eighteen pockets, from 1 at depth 2 and from 2 at depth 3.
        assertEquals(12, covered(3, 0, 1).length);
        assertEquals(13, Game.coveredPockets[0]);
        assertEquals(5, Game.betCategory);
        assertEquals(34, covered(4, 0, 0)[11]);
        assertEquals(18, covered(5, 0, 2).length);
        assertEquals(1, Game.coveredPockets[0]);
        assertEquals(6, Game.betCategory);
        assertEquals(2, covered(5, 0, 3)[0]);
        assertArrayEquals(new int[] { 0 }, covered(0, 0, 0));
        // With the double zero, pocket 37 is the second zero, and column 1 of type 0 covers both
        // zeros.
        Game.singleZero = false;
        assertArrayEquals(new int[] { 0, 37 }, covered(0, 1, 0));
        assertArrayEquals(new int[] { 37 }, covered(0, 2, 0));
        Game.singleZero = true;
        // Payouts in order: straight, split, street, corner, six line, twelve and even chance; the
        // pending amount is the chip times the payout plus one, so a corner of 10 holds 90.
        int[] payouts = { 35, 17, 11, 8, 5, 2, 1 };
        int[][] spots = { { 2, 0, 0 }, { 2, 1, 0 }, { 2, 5, 0 }, { 2, 1, 1 }, { 2, 5, 1 }, { 4, 1, 0 }, { 5, 0, 0 } };
        for (int i = 0; i < spots.length; ++i) {
            Unit seat = new Unit(1000, true);
            Game.resolveSpot(spots[i][0], spots[i][1], spots[i][2]);
            Game.placeChip(seat, 10);
            assertEquals(10 * (payouts[i] + 1), seat.pending[Game.coveredPockets[0]]);
        }
    }

    @Test
    public void endRoundPaysTheWinningPocketToEverySeat() {
        Unit rival = Game.rivals[0];
        int rivalMoney = rival.chips;
        // 360 on the winning pocket is a chip of 10 straight up at 36 times; the delta is the
        // amount back less the round's bet, 360 - 10 = 350.
        rival.pending[17] = 360;
        rival.roundBet = 10;
        Game.player.pending[17] = 0;
        Game.player.pending[5] = 72;
        Game.player.roundBet = 2;
        Game.pocket = 17;
        rival.endRound();
        Game.player.endRound();
        assertEquals(rivalMoney + 360, rival.chips);
        assertEquals(350, rival.delta);
        // The player's stake was taken when it was placed, so a loss leaves the chips at 1000 and
        // only the delta shows -2.
        assertEquals(-2, Game.player.delta);
        assertEquals(1000, Game.player.chips);
        assertEquals(0, Game.player.pending[5]);
        Game.rivalBet(rival, 50);
        assertTrue(rival.roundBet > 0);
        int sum = 0;
        for (int i = 0; i < 38; ++i) {
            sum += rival.pending[i];
        }
        // Each bet spreads 36 times its stake over its pockets, for example a split of 10 holds
        // 180 on each of two pockets, 360 in all, so the rival's pending amounts sum to roundBet *
        // 36.
        assertEquals(rival.roundBet * 36, sum);
    }

    /** Sits at the single-zero tournament (object 15): $100 fee, $1000 prize, ten rounds. */
    static int sitAtTheTournament() {
        Game.unlockedLevel = 3;
        Game.player.chips = 10000;
        Game.state = 1;
        Play.enter(15);
        assertTrue(Play.until(301, 10));
        Play.frames(1);
        // The entry fee, rouletteValues[6], is taken as the player sits down, and the chips left
        // after it are returned.
        assertEquals(10000 - Game.rouletteValues[6], Game.player.chips);
        return Game.player.chips;
    }

    @Test
    public void aTournamentPaysItsPrizeToTheBestWinnerAfterAllItsRounds() {
        int sat = sitAtTheTournament();
        int rounds = Game.rouletteValues[8];
        for (int round = 1; round <= rounds; ++round) {
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            Play.press(Play.SOFT_LEFT);
            // Each round places a chip with FIRE, FIRE, spins, and then forces the pocket to the
            // first covered one, so every round is a straight win of 35 units net; the last round
            // ends in the standings, 305.
            Game.pocket = Game.coveredPockets[0];
            assertTrue(Play.until(round < rounds ? 301 : 305, 600));
        }
        assertEquals(4, Game.standingKinds[0]);
        int won = Game.standingAmounts[0];
        assertEquals(rounds * 35 * Game.rouletteValues[4], won);
        // The chips end at what was left after the fee, plus the winnings, plus the prize
        // rouletteValues[7].
        assertEquals(sat + won + Game.rouletteValues[7], Game.player.chips);
    }

    @Test
    public void aTournamentEndedEarlyRanksWhatEachSeatWonAndPaysNoPrize() {
        int sat = sitAtTheTournament();
        // Leaving at once ends the tournament with no prize and no money change, and every seat
        // stands at 0.
        Play.press(Play.SOFT_RIGHT);
        assertEquals(305, Game.state);
        assertEquals(sat, Game.player.chips);
        for (int i = 0; i < 4; ++i) {
            assertEquals(0, Game.standingAmounts[i]);
        }
    }
}
