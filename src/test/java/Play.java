import org.microemu.app.Headless;

/** Starts the MIDlet as the phone does, then steps the game's frames and presses its keys. */
final class Play {
    /**
     * Negative codes stand for the phone's arrow, fire and soft keys. Number keys are pressed as
     * their characters, as in press('1').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet in MicroEmulator, stops its loop thread, and steps it to the main menu. */
    static void start(String... options) {
        // The options come first, then the class-loader flag and the MIDlet class name last. The
        // system class loader makes the Game fields that tests read the same ones the MIDlet runs
        // on.
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "GloftMNCA";
        Headless.main(args);
        // With the loop thread stopped, frames advance only through runFrame calls here. The fixed
        // seed makes every run deal the same cards.
        Game.pause();
        Game.rng.setSeed(1);
        // Allows at most 40 frames to reach the main menu (state 1).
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
        GloftMNCA.app.keyPressed(code);
        Game.runFrame();
    }

    /** Runs frames until the state is reached; false if it never is. */
    static boolean until(int state, int frames) {
        for (int i = 0; i < frames && Game.state != state; ++i) {
            Game.runFrame();
        }
        return Game.state == state;
    }

    /** From the main menu to the floor, then FIRE on floor object i, as a player enters it. */
    static void enter(int object) {
        Game.setMainMenu();
        choose(0);
        until(3, 10);
        Game.selectObject(object);
        frames(80);
        press(FIRE);
    }

    /** A hand row of Game.hands holding cards of the given ranks (1 the ace). */
    static int[] hand(int... ranks) {
        // Card i takes suit i mod 4 in bits 4..5 and the rank in the low bits. Index 16 holds the
        // card count. For example, hand(1, 13) gives {0x01, 0x1D, ..., [16] = 2}.
        int[] hand = new int[19];
        for (int i = 0; i < ranks.length; ++i) {
            hand[i] = (i % 4) << 4 | ranks[i];
        }
        hand[16] = ranks.length;
        return hand;
    }

    /** Chooses main menu entry n. */
    static void choose(int n) {
        for (int i = 0; i < n; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }
}
