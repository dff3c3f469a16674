/*
 * Tests career progress across the floor, poker duels, saving and menus, using PokerTest's helpers
 * to sit at objects and play a series. The MIDlet is started once with user.home pointed at a new
 * temporary directory and the "--rms file" option, so saved records land there and can be read
 * back after a restart. cheatFlags is set to 8 around each series and reset to 0 afterwards, so
 * later tests play normally.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    @BeforeClass
    public static void startWithAFileRecordStore() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("career").toString());
        Play.start("--rms", "file");
    }

    /** Plays the rival's video poker duel of the floor object, every hand a royal flush. */
    static void winPokerDuel(int rival) {
        AppController.cheatFlags = 8;
        PokerTest.sitAt(rival);
        PokerTest.playSeries();
        AppController.cheatFlags = 0;
        assertTrue(AppController.playerWon);
        // After the won series, FIRE leads to state 124, where the later steps check the area
        // unlock.
        Play.press(Play.FIRE);
        assertEquals(124, Game.state);
    }

    @Test
    public void winningADuelOpensTheNextAreaAndTheSaveOutlivesARestart() {
        Game.newCareer();
        winPokerDuel(4);
        Play.frames(2);
        assertEquals(1, Game.unlockedLevel);
        // FIRE is pressed up to 10 times while state 124 lasts, to get back to floor state 3.
        for (int i = 0; i < 10 && Game.state == 124; ++i) {
            Play.press(Play.FIRE);
            Play.frames(2);
        }
        assertEquals(3, Game.state);
        Play.press(Play.RIGHT);
        Play.frames(20);
        assertEquals(5, Game.currentSprite);
        assertEquals(1, Game.selectedArea);
        int money = Game.player.chips;
        // Destroying the app and zeroing the level and chips in memory means the checks after the
        // restart pass only if those values come back from the store.
        GloftMNCA.instance.destroyApp(true);
        Game.unlockedLevel = 0;
        Game.player.chips = 0;
        Play.start("--rms", "file");
        assertEquals(1, Game.state);
        assertEquals(1, Game.unlockedLevel);
        assertEquals(money, Game.player.chips);
        assertEquals(1, Game.tables[3][3]);
    }

    @Test
    public void goingBrokeOffersANewCareerOrTheMainMenu() {
        Game.setMainMenu();
        Play.choose(0);
        assertTrue(Play.until(3, 10));
        // Zero chips on the floor turn both state and menuId to 13; FIRE takes the first choice, a
        // new career at START_MONEY and level 0.
        Game.player.chips = 0;
        Play.frames(1);
        assertEquals(13, Game.state);
        assertEquals(13, Game.menuId);
        Play.press(Play.FIRE);
        assertEquals(3, Game.state);
        assertEquals(Game.START_MONEY, Game.player.chips);
        assertEquals(0, Game.unlockedLevel);
        // The offer is checked again with 2 chips; DOWN and FIRE take its second choice, back to
        // main menu state 1.
        Game.player.chips = 2;
        Play.frames(1);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals(1, Game.state);
    }

    @Test
    public void beatingTheLastRivalShowsTheEndingThenTheMainMenu() {
        Game.setMainMenu();
        Play.choose(0);
        assertTrue(Play.until(3, 10));
        // These fields fake the result screen of a won duel against the last rival (charIndex 3 at
        // level 3), entered with timer 0.
        Game.playMode = 2;
        Game.charIndex = 3;
        Game.unlockedLevel = 3;
        Game.won = true;
        Game.shownRank = Game.rankIndex = 0;
        Game.timer = 0;
        Game.state = 124;
        Play.frames(30);
        assertTrue(Game.timer > 3 && Game.timer < 60);
        // The run of up to 70 frames passes if the wait succeeds or the timer reads 61. Three more
        // frames reach storyStage 18 with a portrait loaded, and FIRE leads to main menu state 1
        // at floor object 0.
        assertTrue(Play.until(-1, 70) || Game.timer == 61);
        Play.frames(3);
        assertEquals(18, Game.storyStage);
        assertNotNull(Game.portraitSprite);
        Play.press(Play.FIRE);
        assertEquals(1, Game.state);
        assertEquals(0, Game.currentSprite);
    }

    @Test
    public void onlyARivalsDuelOpensAnAreaWhicheverResultChoiceIsTaken() {
        Game.newCareer();
        Game.unlockedLevel = 2;
        // a machine's won series (object 11) opens nothing
        AppController.cheatFlags = 8;
        PokerTest.sitAt(11);
        PokerTest.playSeries();
        assertTrue(AppController.playerWon);
        Play.press(Play.FIRE);
        for (int i = 0; i < 10 && Game.state == 124; ++i) {
            Play.press(Play.FIRE);
            Play.frames(2);
        }
        assertEquals(3, Game.state);
        assertEquals(2, Game.unlockedLevel);
        // Mona's won duel (object 14) left with Exit opens Diamond Club, then the main menu shows
        PokerTest.sitAt(14);
        PokerTest.playSeries();
        AppController.cheatFlags = 0;
        assertTrue(AppController.playerWon);
        // The two '8' presses move to the result menu's other choice before FIRE; the unlock to
        // level 3 still happens, and state 1 shows the game went to the main menu.
        Play.press('8');
        Play.press('8');
        Play.press(Play.FIRE);
        assertEquals(1, Game.state);
        assertEquals(3, Game.unlockedLevel);
    }
}
