/*
 * Runs the MIDlet lifecycle: the constructor builds the canvas and starts its thread, startApp
 * shows it and clears the static paused flag, pauseApp hides it and sets the flag, and destroyApp
 * releases it and drops both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

    public static MainCanvas mainCanvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(mainCanvas);
        MainCanvas.paused = false;
    }

    public final void pauseApp() {
        if (mainCanvas != null)
            mainCanvas.hideNotify();
        notifyPaused();
        MainCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (mainCanvas != null)
            MainCanvas.release();
        // Clearing the statics lets the null checks above skip the release if destroyApp runs
        // again, for example through quit.
        mainCanvas = null;
        if (display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(false);
    }

    public S() {
        display = Display.getDisplay(this);
        try {
            mainCanvas = new MainCanvas(this);
            MainCanvas.thread.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
