package IceEscape;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.CrateGameCanvas;

/**
 * The start the host calls. The first startApp creates the one canvas, and every startApp shows
 * it.
 */
public class MyMIDlet extends MIDlet {

    public static CrateGameCanvas canvas;
    public static MyMIDlet midlet;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            canvas = new CrateGameCanvas();
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The host hides the canvas while it destroys the MIDlet, and hideNotify calls this again
     * then: only the first call notifies.
     */
    public static void quit() {
        if (midlet != null) {
            MyMIDlet destroyed = midlet;
            midlet = null;
            destroyed.notifyDestroyed();
        }
    }
}
