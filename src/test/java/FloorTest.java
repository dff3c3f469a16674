/*
 * Checks moving along the floor after play is chosen from the main menu: the camera, area locks,
 * and entering and leaving games at floor objects. Each test starts at object 0 of area 0 in state
 * 3. right() presses RIGHT and gives the camera 20 frames per step.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FloorTest {
    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    /** From the main menu, play shows the floor at its first object. */
    @Before
    public void playFromTheMenu() {
        // Level and object are reset before the menu, so each test starts at object 0 with only
        // area 0 open.
        Game.unlockedLevel = 0;
        Game.currentSprite = 0;
        Game.state = 1;
        Game.setMainMenu();
        Play.press(Play.FIRE);
        Play.frames(4);
        assertEquals(3, Game.state);
    }

    /** Moves right and waits for the camera to stop. */
    static void right(int times) {
        for (int i = 0; i < times; ++i) {
            Play.press(Play.RIGHT);
            Play.frames(20);
        }
    }

    @Test
    public void movesToAMachineAndEntersItsGame() {
        right(2);
        assertEquals(2, Game.currentSprite);
        // Object 2 is a machine: FIRE starts AppController at state 200 with level index 2, and 30
        // frames later its card sheet is loaded.
        assertEquals(2, Game.sprites[2].values[1]);
        assertTrue(Game.sprites[2].lines.length >= 2);
        Play.press(Play.FIRE);
        assertEquals(200, Game.state);
        assertEquals(2, AppController.levelIndex);
        assertEquals(0, AppController.gameMode);
        Play.frames(30);
        assertTrue(AppController.state > 200);
        assertNotNull(AppController.cardSheet);
    }

    @Test
    public void aLockedAreaEndsTheFloorUntilItOpens() {
        right(4);
        assertEquals(4, Game.currentSprite);
        assertEquals(0, Game.selectedArea);
        // At object 4, the last of area 0, the view sits 128 before areaEnds[0]. RIGHT then shows
        // message state 7, whose text begins with string 48 of group 4, and FIRE after 21 frames
        // returns to state 3.
        assertEquals(Game.areaEnds[0] - 128, Game.slideOffset);
        Play.press(Play.RIGHT);
        assertEquals(7, Game.state);
        assertTrue(Game.messageText.startsWith(Game.getString(4, 48)));
        Play.frames(21);
        Play.press(Play.FIRE);
        assertEquals(3, Game.state);
        assertEquals(4, Game.currentSprite);
        // Once level 1 is open, the same move reaches object 5 in area 1, and slideOffset follows
        // cameraX past the end of area 0.
        Game.unlockedLevel = 1;
        right(1);
        assertEquals(5, Game.currentSprite);
        assertEquals(1, Game.selectedArea);
        assertEquals(Game.cameraX, Game.slideOffset);
        assertTrue(Game.slideOffset >= Game.areaEnds[0]);
    }

    @Test
    public void leavingAGameReturnsToTheFloorWithTheMoneyKept() {
        right(1);
        // Object 1 is the free table: state 8 with bets from 5 to 100. Forcing state 9 leaves it,
        // keeping the chips and clearing cardSprite.
        Play.press(Play.FIRE);
        assertEquals(8, Game.state);
        assertEquals(5, Game.lowBet);
        assertEquals(100, Game.highBet);
        Game.player.chips = 777;
        Game.state = 9;
        Play.frames(1);
        assertEquals(3, Game.state);
        assertEquals(777, Game.player.chips);
        assertNull(Game.cardSprite);
        assertEquals(1, Game.currentSprite);
    }
}
