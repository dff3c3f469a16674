/*
 * Starts the MIDlet, takes main-menu choice 3, and checks that the game loop stopped and the
 * emulator's current MIDlet changed.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Play.start();
        Game.player.chips = 1234;
        Play.choose(3);
        assertFalse(Game.running);
        assertNotSame(GloftMNCA.instance, MIDletBridge.getCurrentMIDlet());
    }
}
