import javax.microedition.midlet.MIDlet;

public class GloftMNCA extends MIDlet {
    static GloftMNCA instance;
    static AppController m_app;

    public GloftMNCA() {
        this.instance = this;
        this.m_app = new AppController();
    }
    public final void startApp() {
        m_app.start();
    }
    /**
     * pauseApp calls notifyPaused after pausing the controller; startApp restarts it.
     */
    public final void pauseApp() {
        AppController.pause();
        notifyPaused();
    }
    /**
     * destroyApp calls notifyDestroyed itself, so cleanup in AppController.destroy must finish
     * before returning.
     */
    public final void destroyApp(boolean unconditional) {
        AppController.destroy();
        notifyDestroyed();
    }
}
