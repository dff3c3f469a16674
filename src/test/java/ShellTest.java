/*
 * Checks the game's shell outside the casino floor; the MIDlet starts once for the class, and each
 * test goes back to the main menu first. The tests cover the main menu, the pause and resume of
 * the loop thread, paging through the strategy and statistics screens by key, and reading sprites,
 * fonts, numbers and strings from the resources.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShellTest {
    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    @Before
    public void backToTheMainMenu() {
        Game.setMainMenu();
    }

    @Test
    public void startShowsLoadingThenMainMenuAndPausesAndResumes() {
        assertEquals(1, Game.state);
        assertTrue(Game.menuOpen);
        assertEquals(Game.getString(2, 10), Game.menuItems[0]);
        assertEquals(4, Game.menuItems.length);
        assertNotNull(Game.font);
        // pauseApp clears Game.thread and startApp starts a live one; Game.pause then stops it
        // again so that only the tests step the frames.
        GloftMNCA.instance.pauseApp();
        assertNull(Game.thread);
        GloftMNCA.instance.startApp();
        assertTrue(Game.thread.isAlive());
        Game.pause();
        assertEquals(1, Game.state);
    }

    @Test
    public void strategyPagesTurnBothWaysAndReturnToTheMenu() {
        Play.choose(1);
        assertEquals(5, Game.state);
        Play.frames(1);
        // The strategy pages run from 6 to 8 and wrap both ways: LEFT twice from 7 gives 6 then 8,
        // and RIGHT from 8 gives 6.
        assertEquals(6, Game.strategyPage);
        Play.press(Play.RIGHT);
        assertEquals(7, Game.strategyPage);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals(8, Game.strategyPage);
        Play.press(Play.RIGHT);
        assertEquals(6, Game.strategyPage);
        Play.press(Play.SOFT_RIGHT);
        Play.frames(2);
        assertEquals(1, Game.state);
        assertTrue(Game.menuOpen);
    }

    @Test
    public void statisticsPagesShowEveryTableAndPage() {
        Play.choose(2);
        assertEquals(6, Game.state);
        assertEquals(0, Game.titleId);
        Play.press(Play.DOWN);
        assertEquals(1, Game.tablePage);
        Play.press(Play.DOWN);
        // Table 0 has two pages and DOWN stops at the last; RIGHT moves to the next table at page
        // 0, and LEFT twice from table 1 wraps to table 3.
        assertEquals(1, Game.tablePage);
        Play.press(Play.RIGHT);
        assertEquals(1, Game.tableIndex);
        assertEquals(0, Game.tablePage);
        assertEquals(14, Game.titleId);
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals(3, Game.tableIndex);
        assertEquals(30, Game.titleId);
        Play.press(Play.SOFT_RIGHT);
        assertEquals(1, Game.state);
        assertTrue(Game.menuOpen);
    }

    @Test
    public void resourcesReadBackThroughBSprite() {
        BSprite cards = Game.loadSprite(146);
        assertTrue(cards.animFrameCount.length >= 28);
        assertTrue(cards.getModuleWidth(52, 0) > 0);
        BSprite font = Game.loadFont(101);
        assertTrue(font.getStringWidth("Hello") > font.getStringWidth("Hi"));
        // Both reads are little-endian: bytes FE FF make the short 0xFFFE, which is -2, and 1, 5,
        // 1, 1 make 0x01010501, the flags word GenResources writes.
        assertEquals(-2, Game.readShort(new byte[] { (byte) 0xFE, (byte) 0xFF }, 0));
        assertEquals(0x01010501, Game.readInt(new byte[] { 1, 5, 1, 1 }, 0));
        assertTrue(Game.getString(3, 53).length() > 0);
        // An id with no string gives an empty string; formatText puts the argument in place of the
        // %0 marker.
        assertEquals("", Game.getString(3, 9999));
        String open = Game.formatText(Game.getString(3, 95), new String[] { "Gold Hall" });
        assertTrue(open.indexOf("Gold Hall") >= 0 && open.indexOf("%0") < 0);
        assertEquals(4, Game.getString(2, 135).indexOf('\n') >= 0 ? 4 : 0);
    }
}
