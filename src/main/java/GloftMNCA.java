/*
 * MIDlet lifecycle shim that keeps itself and one AppController in statics and forwards start,
 * pause and destroy to it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftMNCA extends MIDlet {
    static GloftMNCA instance;
    static AppController app;

    public GloftMNCA() {
        instance = this;
        app = new AppController();
    }
    public final void startApp() {
        app.start();
    }
    public final void pauseApp() {
        AppController.pause();
        notifyPaused();
    }
    public final void destroyApp(boolean unconditional) {
        // Cleanup precedes notifyDestroyed, which declares the MIDlet already destroyed.
        AppController.destroy();
        notifyDestroyed();
    }
}
