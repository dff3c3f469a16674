import org.microemu.app.Headless;

/** Starts the MIDlet as the phone does, then steps the game's frames and presses its keys. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet in MicroEmulator, stops its loop thread, and steps it to the main menu. */
    static void start() {
        Headless.main(new String[] { "--appclassloader", "system", "GloftMNCA" });
        Game.pause();
        Game.rng.setSeed(1);
        for (int i = 0; i < 40 && Game.state != 1; ++i) {
            Game.runFrame();
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; ++i) {
            Game.runFrame();
        }
    }

    /** Presses a key and runs the frame that reads it. */
    static void press(int code) {
        GloftMNCA.m_app.keyPressed(code);
        Game.runFrame();
    }

    /** Chooses main menu entry n. */
    static void choose(int n) {
        for (int i = 0; i < n; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }
}
